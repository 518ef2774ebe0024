/*
 * Binds FragmentSearchFriend's no-results card, its message text and the results list to views in
 * an inflated layout, and releases them again. bind looks up each id as required and casts it to
 * the field's type, so a missing view fails at bind time with the field name in its message.
 * unbind nulls the same three fields once the view is gone.
 */
package com.sellelia.tipon.old.fragment;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class FragmentSearchFriend$$ViewBinder<T extends FragmentSearchFriend> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_search_no_results, "field 'cardNoResults'");
    target.cardNoResults = finder.castView(view, R.id.card_search_no_results, "field 'cardNoResults'");
    view = finder.findRequiredView(source, R.id.tv_search_no_results, "field 'tvNoResults'");
    target.tvNoResults = finder.castView(view, R.id.tv_search_no_results, "field 'tvNoResults'");
    view = finder.findRequiredView(source, R.id.rv_search_friend, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.rv_search_friend, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.cardNoResults = null;
    target.tvNoResults = null;
    target.mRecyclerView = null;
  }
}
