package com.sellelia.tipon.mvp.utils.Linkspan;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Styles the text of a TextView with LinkSpans. Each link is looked up in the text: a pattern
 * styles every match, a literal text every occurrence. A literal text that is not in the text yet
 * is appended to it, so links added to an empty TextView make up its text in the order they were
 * added. Links added later are drawn over earlier ones.
 */
public class LinkSpanBuilder {

    private final TextView textView;
    private final List<LinkSpan> links = new ArrayList<>();

    private LinkSpanBuilder(TextView textView) {
        this.textView = textView;
    }

    public static LinkSpanBuilder on(TextView textView) {
        return new LinkSpanBuilder(textView);
    }

    public LinkSpanBuilder addLink(LinkSpan link) {
        links.add(link);
        return this;
    }

    public void build() {
        CharSequence current = textView.getText();
        SpannableStringBuilder text = new SpannableStringBuilder(current == null ? "" : current);
        LinkSpan firstClickable = null;

        for (LinkSpan link : links) {
            Pattern pattern = link.getPattern();
            String literal = link.getText();
            if (pattern == null) {
                if (literal == null || literal.isEmpty()) {
                    continue;
                }
                if (text.toString().indexOf(literal) < 0) {
                    if (text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1))
                            && !Character.isWhitespace(literal.charAt(0))) {
                        text.append(' ');
                    }
                    text.append(literal);
                }
                pattern = Pattern.compile(Pattern.quote(literal));
            }
            Matcher matcher = pattern.matcher(text.toString());
            while (matcher.find()) {
                if (matcher.end() > matcher.start()) {
                    applyLink(text, link, matcher.start(), matcher.end());
                }
            }
            if (link.isClickable() && firstClickable == null) {
                firstClickable = link;
            }
        }

        textView.setText(text);
        if (firstClickable != null) {
            int color = firstClickable.getTextColor() == 0 ? LinkSpan.DEFAULT_COLOR : firstClickable.getTextColor();
            textView.setHighlightColor(Color.argb(Math.round(firstClickable.getHighlightAlpha() * 255),
                    Color.red(color), Color.green(color), Color.blue(color)));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void applyLink(SpannableStringBuilder text, LinkSpan link, int start, int end) {
        text.setSpan(new StyleSpan(link), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (link.isClickable()) {
            text.setSpan(new ClickSpan(link, text.subSequence(start, end).toString()), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Colour (DEFAULT_COLOR when none is set), underline, bold and typeface of one link.
     */
    private static class StyleSpan extends MetricAffectingSpan {

        private final LinkSpan link;

        StyleSpan(LinkSpan link) {
            this.link = link;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(link.getTextColor() == 0 ? LinkSpan.DEFAULT_COLOR : link.getTextColor());
            paint.setUnderlineText(link.isUnderlined());
            updateMeasureState(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            Typeface typeface = link.getTypeface();
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
            paint.setFakeBoldText(link.isBold());
        }
    }

    /**
     * Passes a tap to the link's listener. It draws nothing itself, so the link keeps its style.
     */
    private static class ClickSpan extends ClickableSpan {

        private final LinkSpan link;
        private final String clickedText;

        ClickSpan(LinkSpan link, String clickedText) {
            this.link = link;
            this.clickedText = clickedText;
        }

        @Override
        public void onClick(View widget) {
            if (link.getClickListener() != null) {
                link.getClickListener().onClick(clickedText);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
        }
    }
}
