/*
 * Connects the update screen's version text and update button to the activity. Both fields are
 * looked up as required views, and the button gets a click listener that calls onUpdateClicked and
 * a touch listener that forwards to onTouch.
 */
package com.sellelia.tipon.mvp.ui.suggest.update;

import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellelia.tipon.R;

public class ActivityUpdate$$ViewBinder<T extends ActivityUpdate> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_version, "field 'tvVersion'");
    target.tvVersion = finder.castView(view, R.id.tv_version, "field 'tvVersion'");
    view = finder.findRequiredView(source, R.id.btn_update, "field 'fbUpdate', method 'onUpdateClicked', and method 'onTouch'");
    target.fbUpdate = finder.castView(view, R.id.btn_update, "field 'fbUpdate'");
    // The debouncing wrapper drops repeated clicks that come in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUpdateClicked(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // The returned value decides whether the button's own touch handling, and so its click,
        // still runs.
        return target.onTouch(p0, p1);
      }
    });
  }

  @Override public void unbind(T target) {
    target.tvVersion = null;
    target.fbUpdate = null;
  }
}
