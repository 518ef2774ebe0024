/*
 * Copies the four row views of a suggested-friend item into the matching ViewHolder fields and
 * clears them again. bind looks each view up by id in source and casts it to the field's declared
 * type. The quoted text names the field in the error raised when a required view is missing.
 */
package com.sellelia.tipon.mvp.ui.suggest.friends.recyclerview;

import android.view.View;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class SuggestedFriendsAdapter$ViewHolder$$ViewBinder<T extends SuggestedFriendsAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.civ_profile, "field 'civProfile'");
    target.civProfile = finder.castView(view, R.id.civ_profile, "field 'civProfile'");
    view = finder.findRequiredView(source, R.id.tv_username, "field 'tvUsername'");
    target.tvUsername = finder.castView(view, R.id.tv_username, "field 'tvUsername'");
    view = finder.findRequiredView(source, R.id.tv_state, "field 'tvState'");
    target.tvState = finder.castView(view, R.id.tv_state, "field 'tvState'");
    view = finder.findRequiredView(source, R.id.iv_state_relation, "field 'ivStateRelation'");
    target.ivStateRelation = finder.castView(view, R.id.iv_state_relation, "field 'ivStateRelation'");
  }

  /**
   * Only the view references are cleared, so the holder object itself can be bound again later.
   */
  @Override public void unbind(T target) {
    target.civProfile = null;
    target.tvUsername = null;
    target.tvState = null;
    target.ivStateRelation = null;
  }
}
