/*
 * Loads the four relation icons from the source's context resources into a ViewHolder.Resources
 * object, one drawable per field.
 */
package com.sellelia.tipon.mvp.ui.suggest.friends.recyclerview;

import android.content.res.Resources;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class SuggestedFriendsAdapter$ViewHolder$Resources$$ViewBinder<T extends SuggestedFriendsAdapter.ViewHolder.Resources> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    Resources res = finder.getContext(source).getResources();
    target.imageNothing = res.getDrawable(R.drawable.ic_nothing_search);
    target.imageFriend = res.getDrawable(R.drawable.ic_expand_friend);
    target.imageBlock = res.getDrawable(R.drawable.ic_block_search);
    target.imageWait = res.getDrawable(R.drawable.ic_request_search);
  }

  /**
   * Nothing is released here, so the drawables stay on the target after unbinding.
   */
  @Override public void unbind(T target) {
  }
}
