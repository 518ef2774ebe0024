/*
 * Binds MainActivity's view fields for ButterKnife. bind looks up each required view id in the
 * source and casts it into the matching field; unbind sets the same ten fields back to null.
 * findRequiredView fails when an id is absent from the layout, and the quoted field name goes into
 * that error message.
 */
package com.sellelia.tipon.old.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.list = finder.castView(view, R.id.list, "field 'list'");
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawer'");
    target.mDrawer = finder.castView(view, R.id.drawer_layout, "field 'mDrawer'");
    view = finder.findRequiredView(source, R.id.fl_header_drawer, "field 'flHeaderDrawer'");
    target.flHeaderDrawer = finder.castView(view, R.id.fl_header_drawer, "field 'flHeaderDrawer'");
    view = finder.findRequiredView(source, R.id.tv_nav_username, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tv_nav_username, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tv_nav_description, "field 'tvDescription'");
    target.tvDescription = finder.castView(view, R.id.tv_nav_description, "field 'tvDescription'");
    view = finder.findRequiredView(source, R.id.civ_profile, "field 'ivUserImage'");
    target.ivUserImage = finder.castView(view, R.id.civ_profile, "field 'ivUserImage'");
    view = finder.findRequiredView(source, R.id.iv_navigation_background, "field 'ivNavigationBackground'");
    target.ivNavigationBackground = finder.castView(view, R.id.iv_navigation_background, "field 'ivNavigationBackground'");
    view = finder.findRequiredView(source, R.id.image_blur, "field 'imageBlur'");
    // Assigned without castView, so it holds the view exactly as found.
    target.imageBlur = view;
    view = finder.findRequiredView(source, R.id.tv_tokens_count, "field 'tvTokensAmount'");
    target.tvTokensAmount = finder.castView(view, R.id.tv_tokens_count, "field 'tvTokensAmount'");
  }

  /**
   * Must clear every field that bind sets, so the target keeps no references to the views after
   * unbinding.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.list = null;
    target.mDrawer = null;
    target.flHeaderDrawer = null;
    target.tvName = null;
    target.tvDescription = null;
    target.ivUserImage = null;
    target.ivNavigationBackground = null;
    target.imageBlur = null;
    target.tvTokensAmount = null;
  }
}
