/*
 * Fills the activity's Resources holder. bind takes the resources from the finder's context and
 * copies four colors and eight strings into the holder's fields. The activity reads them for
 * button styling, slide texts and the storage-permission dialog. unbind does nothing, so the
 * values stay set.
 */
package com.sellelia.tipon.mvp.ui.intro.splash;

import android.content.Context;
import android.content.res.Resources;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class ActivitySplash$Resources$$ViewBinder<T extends ActivitySplash.Resources> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    // getColor with a single id returns the color as a packed ARGB int, which is the form
    // setBackgroundColor and setTextColor take later.
    target.colorBlueTipon = res.getColor(R.color.blue_logo_tipon);
    target.colorTransparent = res.getColor(R.color.transparent);
    target.colorWhite = res.getColor(R.color.white);
    target.colorGreen = res.getColor(R.color.green);
    target.slideOneText = res.getString(R.string.fragment_slide_info_image_slide_one);
    target.slideTwoText = res.getString(R.string.fragment_slide_info_image_slide_two);
    target.slideThreeText = res.getString(R.string.fragment_slide_info_image_slide_three);
    target.slideFourText = res.getString(R.string.fragment_slide_info_image_slide_four);
    target.stringPermissionStorageTitle = res.getString(R.string.permission_storage_title);
    target.stringPermissionStorageExplanation = res.getString(R.string.permission_storage_explanation);
    target.stringPermissionSettings = res.getString(R.string.permission_settings);
    target.stringPermissionCancel = res.getString(R.string.permission_cancel);
  }

  @Override public void unbind(T target) {
  }
}
