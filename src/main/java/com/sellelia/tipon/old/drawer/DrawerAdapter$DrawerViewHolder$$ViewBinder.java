/*
 * Wires the drawer row holder's view fields to the row's child views and clears them again. bind
 * looks up each id in source through the finder, which requires the view to exist, then casts it
 * to the field's type. The quoted string names the field for failure messages. unbind nulls the
 * same six fields so the holder keeps no view references.
 */
package com.sellelia.tipon.old.drawer;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class DrawerAdapter$DrawerViewHolder$$ViewBinder<T extends com.sellelia.tipon.old.drawer.DrawerAdapter.DrawerViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_item, "field 'icon'");
    target.icon = finder.castView(view, R.id.iv_item, "field 'icon'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'title'");
    target.title = finder.castView(view, R.id.tv_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.tv_notification_count, "field 'notification'");
    target.notification = finder.castView(view, R.id.tv_notification_count, "field 'notification'");
    view = finder.findRequiredView(source, R.id.tv_description, "field 'description'");
    target.description = finder.castView(view, R.id.tv_description, "field 'description'");
    view = finder.findRequiredView(source, R.id.ll_description, "field 'llDescription'");
    target.llDescription = finder.castView(view, R.id.ll_description, "field 'llDescription'");
    // The divider is stored as a plain View, so it needs no cast step.
    view = finder.findRequiredView(source, R.id.view_line, "field 'line'");
    target.line = view;
  }

  @Override public void unbind(T target) {
    target.icon = null;
    target.title = null;
    target.notification = null;
    target.description = null;
    target.llDescription = null;
    target.line = null;
  }
}
