/*
 * Holds the settings for one styled, clickable span of text. A span either matches a literal text
 * or a regex Pattern, and may carry text to prepend and append. It also stores colour, highlight
 * alpha, underline, typeface, bold, clickability and click and long-click callbacks. Setters
 * return this so calls can be chained, and the getters expose every field to whatever applies the
 * span.
 */
package com.sellelia.tipon.mvp.utils.Linkspan;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.regex.Pattern;

public class LinkSpan {
    public interface OnClickListener{

        /**
        * Called when a piece of text marked as a link is clicked.
        *
        * @param rawText The clicked text
        */
        void onClick(String rawText);
    }
    public interface OnLongClickListener{

        /**
        * Called when a piece of text marked as a link is long-clicked.
        *
        * @param rawText The clicked text
        */
        void onLongClick(String rawText);
    }


    public static final int DEFAULT_COLOR = Color.parseColor("#33B5E5");
    /**
     * Initial highlightAlpha. setHighlightAlpha stores any float without a range check.
     */
    private static final float DEFAULT_ALPHA = 0.2f;

    private String text;
    private String prependedText;
    private String appendedText;
    private Pattern pattern;

    /**
     * Starts at 0, not DEFAULT_COLOR, and nothing in this class substitutes the default.
     */
    private int textColor = 0;
    private float highlightAlpha = DEFAULT_ALPHA;
    private boolean underlined = true;
    private Typeface typeface = Typeface.DEFAULT;
    private boolean clickable = true;
    private boolean bold = false;

    private LinkSpan.OnClickListener clickListener;
    private LinkSpan.OnLongClickListener longClickListener;

    /**
     * Text and pattern are alternatives: each constructor and setter for one of them nulls the
     * other, so at most one of them is ever non-null.
     */
    public LinkSpan(String text) {
        this.text = text;
        this.pattern = null;
    }

    public LinkSpan(Pattern pattern) {
        this.pattern = pattern;
        this.text = null;
    }

    /**
     * Field-by-field copy. The strings, Pattern, Typeface and both listeners are shared by
     * reference, so the copy calls the same listener objects as the original.
     */
    public LinkSpan(LinkSpan linkSpan){
        text = linkSpan.getText();
        prependedText = linkSpan.getPrependedText();
        appendedText = linkSpan.getAppendedText();
        pattern = linkSpan.getPattern();
        clickListener = linkSpan.getClickListener();
        longClickListener = linkSpan.getLongClickListener();
        textColor = linkSpan.getTextColor();
        highlightAlpha = linkSpan.getHighlightAlpha();
        underlined = linkSpan.isUnderlined();
        typeface = linkSpan.getTypeface();
        clickable = linkSpan.isClickable();
        bold = linkSpan.isBold();
    }

    public LinkSpan setText(String text) {
        this.text = text;
        this.pattern = null;
        return this;
    }

    /**
     * Prepended and appended text start null, and setText and setPattern leave them unchanged.
     */
    public LinkSpan setPrependedText(String text) {
        this.prependedText = text;
        return this;
    }

    public LinkSpan setAppendedText(String text) {
        this.appendedText = text;
        return this;
    }

    public LinkSpan setPattern(Pattern pattern) {
        this.pattern = pattern;
        this.text = null;
        return this;
    }

    public LinkSpan setOnClickListener(LinkSpan.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public LinkSpan setOnLongClickListener(LinkSpan.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
        return this;
    }

    public LinkSpan setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public LinkSpan setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    public LinkSpan setHighlightAlpha(float alpha) {
        this.highlightAlpha = alpha;
        return this;
    }

    public LinkSpan setTypeface(Typeface typeface) {
        this.typeface = typeface;

        return this;
    }

    public LinkSpan setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public LinkSpan setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public String getText() {
        return text;
    }

    public String getPrependedText() {
        return prependedText;
    }

    public String getAppendedText() {
        return appendedText;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getHighlightAlpha() {
        return highlightAlpha;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isBold() {
        return bold;
    }

    public LinkSpan.OnClickListener getClickListener() {
        return clickListener;
    }

    public LinkSpan.OnLongClickListener getLongClickListener() {
        return longClickListener;
    }
}
