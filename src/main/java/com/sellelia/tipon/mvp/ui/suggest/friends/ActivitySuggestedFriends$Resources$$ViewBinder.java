/*
 * Fills the activity's Resources holder with the error title, no-connection and server-down
 * strings, read from the Context behind source. unbind has nothing to clear because only strings
 * are set.
 */
package com.sellelia.tipon.mvp.ui.suggest.friends;

import android.content.res.Resources;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class ActivitySuggestedFriends$Resources$$ViewBinder<T extends ActivitySuggestedFriends.Resources> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    Resources res = finder.getContext(source).getResources();
    target.stringError = res.getString(R.string.error);
    target.stringNoConnection = res.getString(R.string.no_connection);
    target.stringServerDown = res.getString(R.string.server_down_2);
  }

  @Override
  public void unbind(T target) {
  }
}
