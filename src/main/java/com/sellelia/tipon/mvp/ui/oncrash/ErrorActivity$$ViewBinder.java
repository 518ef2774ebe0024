/*
 * Wires the two buttons of ErrorActivity's layout: the restart button calls restart and the close
 * button calls close, each through a debouncing click listener. Both views are required, and
 * unbind has nothing to release.
 */
package com.sellelia.tipon.mvp.ui.oncrash;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellelia.tipon.R;

public class ErrorActivity$$ViewBinder<T extends ErrorActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_restart_app, "method 'restart'");
    // The DebouncingOnClickListener drops quick repeat taps, so the restart or close action is not
    // started twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.restart(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_close_app, "method 'close'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.close(p0);
      }
    });
  }

  /**
   * Empty, because the listeners are attached to the views and no field on the target is set.
   */
  @Override public void unbind(T target) {
  }
}
