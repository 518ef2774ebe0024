/*
 * Fills a FragmentSlideInfo.Resources object from the Android resources of the context that the
 * finder gets from the source. It reads one color and seventeen strings, and each field gets the
 * value named in its matching annotation. Unbinding does nothing, because nothing here holds a
 * view.
 */
package com.sellelia.tipon.mvp.ui.intro.splash.viewpager;

import android.content.Context;
import android.content.res.Resources;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class FragmentSlideInfo$Resources$$ViewBinder<T extends FragmentSlideInfo.Resources> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    Context context = finder.getContext(source);
    // Every value below comes from this one Resources lookup, so all of them follow the context's
    // current configuration, such as its locale.
    Resources res = context.getResources();

    // The one color here; FragmentSlideInfo applies it to every span it builds.
    target.colorTextWhite = res.getColor(R.color.white);

    // The four slide texts read in the next lines are what FragmentSlideInfo compares its argument
    // against to pick a slide branch.
    target.slideOneText = res.getString(R.string.image_fragment_slide_one_text);
    target.slideTwoText = res.getString(R.string.image_fragment_slide_two_text);
    target.slideThreeText = res.getString(R.string.image_fragment_slide_three_text);
    target.slideFourText = res.getString(R.string.image_fragment_slide_four_text);
    // These words are the bold parts inside the slide texts, grouped in the fragment by the slide
    // they belong to.
    target.stringChat = res.getString(R.string.chat_slider);
    target.stringSecure = res.getString(R.string.secure_slider);
    target.stringSnap = res.getString(R.string.snaps_slider);
    target.stringPhotos = res.getString(R.string.photos_slider);
    target.stringVideo = res.getString(R.string.video_slider);

    target.stringAudio = res.getString(R.string.audio_slider);
    target.stringSell = res.getString(R.string.sell_slider);
    target.stringDestroy = res.getString(R.string.destroy_slider);
    target.stringShare = res.getString(R.string.share_slider);
    target.stringBroadcast = res.getString(R.string.broadcast_slider);
    target.stringEvent = res.getString(R.string.event_slider);
    target.stringTokens = res.getString(R.string.tokens_slider);

    // This header string is used only by the first slide's branch.
    target.stringWelcome = res.getString(R.string.image_fragment_slide_one_text_header);
  }

  /**
   * Left empty because the fields hold plain values rather than views.
   */
  @Override public void unbind(T target) {
  }
}
