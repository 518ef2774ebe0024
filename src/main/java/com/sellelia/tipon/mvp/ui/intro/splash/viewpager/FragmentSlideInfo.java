/*
 * Shows one intro slide: the text arrives through the fragment arguments and is drawn in a single
 * TextView. newInstance stores the text, onCreate reads it back, and onViewCreated sets it on the
 * view and then styles it. The styling compares the text with four string resources, loaded into
 * an inner Resources object that getBaseResources creates. The matching branch builds a regular
 * white span for the whole text plus bold white spans for that slide's key words, and passes them
 * to LinkSpanBuilder. Text that matches none of the four stays plain.
 */
package com.sellelia.tipon.mvp.ui.intro.splash.viewpager;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.BindString;

import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.mvp.BasePresenter;
import com.sellelia.tipon.mvp.base.ui.BaseFragment;
import com.sellelia.tipon.mvp.base.ui.BaseResources;
import com.sellelia.tipon.mvp.utils.Linkspan.LinkSpan;
import com.sellelia.tipon.mvp.utils.Linkspan.LinkSpanBuilder;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

public class FragmentSlideInfo extends BaseFragment {

    /**
     * The text goes into the arguments under the key "text", which onCreate reads back, so the key
     * must be the same in both places.
     */
    public static FragmentSlideInfo newInstance(String text) {

        Bundle args = new Bundle();
        args.putString("text", text);
        FragmentSlideInfo fragment = new FragmentSlideInfo();
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Bound by the generated FragmentSlideInfo$$ViewBinder to R.id.tv_background_row_viewpager.
     */
    @Bind(R.id.tv_background_row_viewpager) TextView tvInformation;


    /**
     * Holds the color and strings that the generated FragmentSlideInfo$Resources$$ViewBinder
     * fills, so the styling code compares and styles against localized values.
     */
    class Resources implements BaseResources {

        @BindColor(R.color.white) int colorTextWhite;

        @BindString(R.string.image_fragment_slide_one_text) String slideOneText;
        @BindString(R.string.image_fragment_slide_two_text) String slideTwoText;
        @BindString(R.string.image_fragment_slide_three_text) String slideThreeText;
        @BindString(R.string.image_fragment_slide_four_text) String slideFourText;
        @BindString(R.string.chat_slider) String stringChat;
        @BindString(R.string.secure_slider) String stringSecure;
        @BindString(R.string.snaps_slider) String stringSnap;
        @BindString(R.string.photos_slider) String stringPhotos;
        @BindString(R.string.video_slider) String stringVideo;

        @BindString(R.string.audio_slider) String stringAudio;
        @BindString(R.string.sell_slider) String stringSell;
        @BindString(R.string.destroy_slider) String stringDestroy;
        @BindString(R.string.share_slider) String stringShare;
        @BindString(R.string.broadcast_slider) String stringBroadcast;
        @BindString(R.string.event_slider) String stringEvent;
        @BindString(R.string.tokens_slider) String stringTokens;
        @BindString(R.string.image_fragment_slide_one_text_header) String stringWelcome;

    }

    /**
     * Assigned only in getBaseResources; buildSpannableString reads it, so that method has to run
     * before onViewCreated.
     */
    private Resources resources;
    private String text;

    private int position;


    @Override
    public int getViewLayout() {
        // The layout must contain tv_background_row_viewpager, because the binder needs that view.
        return R.layout.fragment_slide_image;
    }

    @Override
    public BasePresenter startPresenter() {
        // No presenter: this fragment only displays the text it is given.
        return null;
    }

    @Override
    public BaseResources getBaseResources() {
        // A new Resources object is made on each call, and it replaces the one
        // buildSpannableString reads.
        resources = new Resources();
        return resources;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, text stays null, and buildSpannableString would then throw on
        // text.equals, so always create the fragment through newInstance.
        Bundle args = this.getArguments();
        if (args != null) {
            text = args.getString("text");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The plain text is set first, so a text that matches none of the slide strings still
        // shows unstyled.
        tvInformation.setText(text);
        buildSpannableString(text);

        // Alpha is reset to fully opaque here, whatever value the view had before.
        tvInformation.setAlpha(1f);

    }

    /**
     * Chooses a branch by exact string equality with the resource texts, so the caller must pass
     * the same localized string, for example resources.slideTwoText, to get that slide's spans.
     * Only the first matching branch runs.
     */
    private void buildSpannableString(String text) {

        // The base span covers the whole text in regular Roboto and white, and it is added before
        // the word spans in every branch.
        LinkSpan mainLink = new LinkSpan(text)
                .setTypeface(TypeFace.tfRobotoRegular)
                .setUnderlined(false)
                .setClickable(false)
                .setTextColor(resources.colorTextWhite);

        // Slide one adds the welcome header span, which sets bold but no typeface, unlike the chat
        // and secure spans that use Roboto Bold.
        if (text.equals(resources.slideOneText)){
            LinkSpan welcome = new LinkSpan(resources.stringWelcome)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);
            LinkSpan chat = new LinkSpan(resources.stringChat)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);
            LinkSpan secure = new LinkSpan(resources.stringSecure)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);

            // The builder gets the base span and then the word spans; if the slide text does not
            // contain a word's string, that span has nothing to mark in it.
            LinkSpanBuilder.on(tvInformation)
                    .addLink(mainLink)
                    .addLink(welcome)
                    .addLink(chat)
                    .addLink(secure)
                    .build();
        }
        else if (text.equals(resources.slideTwoText)){
            // Slide two marks five words: snaps, photos, video, audio and sell, giving six spans
            // with the base.
            LinkSpan snaps = new LinkSpan(resources.stringSnap)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);
            LinkSpan photos = new LinkSpan(resources.stringPhotos)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);
            LinkSpan videos = new LinkSpan(resources.stringVideo)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);
            LinkSpan audios = new LinkSpan(resources.stringAudio)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);
            LinkSpan sells = new LinkSpan(resources.stringSell)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);

            LinkSpanBuilder.on(tvInformation)
                    .addLink(mainLink)
                    .addLink(snaps)
                    .addLink(photos)
                    .addLink(videos)
                    .addLink(audios)
                    .addLink(sells)
                    .build();
        }
        else if (text.equals(resources.slideThreeText)){
            // Slide three marks only the destroy and share words.
            LinkSpan destroy = new LinkSpan(resources.stringDestroy)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);
            LinkSpan share = new LinkSpan(resources.stringShare)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);

            LinkSpanBuilder.on(tvInformation)
                    .addLink(mainLink)
                    .addLink(destroy)
                    .addLink(share)
                    .build();
        }
        else if (text.equals(resources.slideFourText)){
            // Slide four marks the broadcast, event and tokens words, all in the same bold white
            // style.
            LinkSpan broadcast = new LinkSpan(resources.stringBroadcast)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);
            LinkSpan event = new LinkSpan(resources.stringEvent)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);

            LinkSpan tokens = new LinkSpan(resources.stringTokens)
                    .setTypeface(TypeFace.tfRobotoBold)
                    .setUnderlined(false)
                    .setClickable(false)
                    .setBold(true)
                    .setTextColor(resources.colorTextWhite);

            // As in the other branches, the base span comes first, followed by this slide's three
            // word spans.
            LinkSpanBuilder.on(tvInformation)
                    .addLink(mainLink)
                    .addLink(broadcast)
                    .addLink(event)
                    .addLink(tokens)
                    .build();
        }

    }

}
