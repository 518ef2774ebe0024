/*
 * Connects ActivitySuggestedFriends to its layout. It looks up the contacts RecyclerView and
 * stores it in rvListContacts, and wires the ready bar to onReadyClicked through a debouncing
 * listener that drops rapid repeat taps. If a required view is absent, findRequiredView throws an
 * error that names the quoted field or method. unbind clears only the RecyclerView reference.
 */
package com.sellelia.tipon.mvp.ui.suggest.friends;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellelia.tipon.R;

public class ActivitySuggestedFriends$$ViewBinder<T extends ActivitySuggestedFriends> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rv_list_contacts, "field 'rvListContacts'");
    target.rvListContacts = finder.castView(view, R.id.rv_list_contacts, "field 'rvListContacts'");
    view = finder.findRequiredView(source, R.id.ll_bottom_ready, "method 'onReadyClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onReadyClicked(view);
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.rvListContacts = null;
  }
}
