/*
 * Connects the view holder's ten widget fields to the views of one feed item and clears them again
 * on unbind. Each view is looked up by resource id and cast to the field's type. bind must run
 * before the holder reads any field; the holder constructor triggers it through ButterKnife.bind.
 */
package com.sellelia.tipon.old.streaming.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class BroadcastingFeedAdapter$BroadcastingFeedViewHolder$$ViewBinder<T extends BroadcastingFeedAdapter.BroadcastingFeedViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair looks up a view that must exist in source and then casts it. The quoted field name
   * only labels the error raised when an id is missing or its view has the wrong type, so every
   * listed id has to be present in the inflated layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.profile_picture, "field 'cimProfile'");
    target.cimProfile = finder.castView(view, R.id.profile_picture, "field 'cimProfile'");
    view = finder.findRequiredView(source, R.id.iv_streaming, "field 'ivThumbnail'");
    target.ivThumbnail = finder.castView(view, R.id.iv_streaming, "field 'ivThumbnail'");
    view = finder.findRequiredView(source, R.id.tv_title_broadcasting, "field 'tvTitleBroadcasting'");
    target.tvTitleBroadcasting = finder.castView(view, R.id.tv_title_broadcasting, "field 'tvTitleBroadcasting'");
    view = finder.findRequiredView(source, R.id.tv_viewers_number, "field 'tvViewersNumber'");
    target.tvViewersNumber = finder.castView(view, R.id.tv_viewers_number, "field 'tvViewersNumber'");
    view = finder.findRequiredView(source, R.id.rl_close, "field 'btnDeleteStreaming'");
    target.btnDeleteStreaming = finder.castView(view, R.id.rl_close, "field 'btnDeleteStreaming'");
    view = finder.findRequiredView(source, R.id.btn_tokens, "field 'btnTokens'");
    target.btnTokens = finder.castView(view, R.id.btn_tokens, "field 'btnTokens'");
    view = finder.findRequiredView(source, R.id.tv_tokens, "field 'tvTokens'");
    target.tvTokens = finder.castView(view, R.id.tv_tokens, "field 'tvTokens'");
    // The id here and in the holder's @Bind annotation must stay the same, or the lookup fails at
    // bind time.
    view = finder.findRequiredView(source, R.id.card_notification_settings, "field 'cvBroadCasting'");
    target.cvBroadCasting = finder.castView(view, R.id.card_notification_settings, "field 'cvBroadCasting'");
    view = finder.findRequiredView(source, R.id.tv_user_name, "field 'tvUsername'");
    target.tvUsername = finder.castView(view, R.id.tv_user_name, "field 'tvUsername'");
    view = finder.findRequiredView(source, R.id.tv_past_time, "field 'tvPastTime'");
    target.tvPastTime = finder.castView(view, R.id.tv_past_time, "field 'tvPastTime'");
  }

  /**
   * Nulls every bound field so the holder stops referencing the item's views; reading any of them
   * afterwards gives null until bind runs again.
   */
  @Override public void unbind(T target) {
    target.cimProfile = null;
    target.ivThumbnail = null;
    target.tvTitleBroadcasting = null;
    target.tvViewersNumber = null;
    target.btnDeleteStreaming = null;
    target.btnTokens = null;
    target.tvTokens = null;
    target.cvBroadCasting = null;
    target.tvUsername = null;
    target.tvPastTime = null;
  }
}
