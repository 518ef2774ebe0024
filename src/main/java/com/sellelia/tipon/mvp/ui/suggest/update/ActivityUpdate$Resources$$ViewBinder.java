/*
 * Reads the three button colors from the source's context resources into an
 * ActivityUpdate.Resources object as color ints.
 */
package com.sellelia.tipon.mvp.ui.suggest.update;

import android.content.res.Resources;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class ActivityUpdate$Resources$$ViewBinder<T extends ActivityUpdate.Resources> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    Resources res = finder.getContext(source).getResources();
    target.colorTransparent = res.getColor(R.color.transparent);
    target.colorBlueLogoTipon = res.getColor(R.color.blue_logo_tipon);
    target.colorWhite = res.getColor(R.color.white);
  }

  /**
   * Colors are plain ints, so there is nothing to release on unbind.
   */
  @Override public void unbind(T target) {
  }
}
