/*
 * Binds FragmentSlideInfo's tvInformation field to the required view
 * R.id.tv_background_row_viewpager when bind runs, and clears that field again when unbind runs.
 */
package com.sellelia.tipon.mvp.ui.intro.splash.viewpager;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class FragmentSlideInfo$$ViewBinder<T extends FragmentSlideInfo> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails here if the layout lacks this id, so the layout and the @Bind
    // annotation must agree.
    view = finder.findRequiredView(source, R.id.tv_background_row_viewpager, "field 'tvInformation'");
    target.tvInformation = finder.castView(view, R.id.tv_background_row_viewpager, "field 'tvInformation'");
  }

  @Override public void unbind(T target) {
    // Setting the field to null stops the fragment from holding the view after its views are torn
    // down.
    target.tvInformation = null;
  }
}
