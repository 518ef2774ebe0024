/*
 * Connects the preview profile dialog's fields to the views in its inflated layout, and routes
 * clicks on the six action rows to the fragment's handler methods. bind looks up each view by
 * resource id in source, casts it to the field's type and stores it on the target. For the action
 * rows it also installs a click listener that calls the matching on...Action method. unbind clears
 * every field that bind set, so bind must run before any code that reads these fields.
 */
package com.sellelia.tipon.mvp.ui.preview.profile;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.library.CircularImageView;

public class FragmentPreviewProfile$$ViewBinder<T extends FragmentPreviewProfile> implements ButterKnife.ViewBinder<T> {

  /**
   * findRequiredView throws an exception naming the field when an id is absent from the layout, so
   * every id listed here must exist in the fragment's layout. The quoted description only feeds
   * that error message.
   */
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.civ_profile, "field 'civProfile'");
    target.civProfile = finder.castView(view, R.id.civ_profile, "field 'civProfile'");
    view = finder.findRequiredView(source, R.id.tv_username, "field 'tvUsername'");
    target.tvUsername = finder.castView(view, R.id.tv_username, "field 'tvUsername'");
    view = finder.findRequiredView(source, R.id.tv_state, "field 'tvState'");
    target.tvState = finder.castView(view, R.id.tv_state, "field 'tvState'");
    view = finder.findRequiredView(source, R.id.iv_relation_icon, "field 'ivRelationIcon'");
    target.ivRelationIcon = finder.castView(view, R.id.iv_relation_icon, "field 'ivRelationIcon'");
    view = finder.findRequiredView(source, R.id.tv_type_relation, "field 'tvTypeRelation'");
    target.tvTypeRelation = finder.castView(view, R.id.tv_type_relation, "field 'tvTypeRelation'");
    view = finder.findRequiredView(source, R.id.llCost, "field 'llCost'");
    target.llCost = finder.castView(view, R.id.llCost, "field 'llCost'");
    view = finder.findRequiredView(source, R.id.tv_cost, "field 'tvCost'");
    target.tvCost = finder.castView(view, R.id.tv_cost, "field 'tvCost'");
    view = finder.findRequiredView(source, R.id.til_message, "field 'tipMessage'");
    target.tipMessage = finder.castView(view, R.id.til_message, "field 'tipMessage'");
    view = finder.findRequiredView(source, R.id.et_message, "field 'etMessage'");
    target.etMessage = finder.castView(view, R.id.et_message, "field 'etMessage'");
    // viewDivide is declared as a plain View, so the found view is stored without a cast.
    view = finder.findRequiredView(source, R.id.view_divider, "field 'viewDivide'");
    target.viewDivide = view;
    view = finder.findRequiredView(source, R.id.ll_action_unblock, "field 'llActionUnblock' and method 'onUnblockAction'");
    target.llActionUnblock = finder.castView(view, R.id.ll_action_unblock, "field 'llActionUnblock'");
    // DebouncingOnClickListener drops a repeated click that arrives before it re-enables itself,
    // so a fast double tap triggers the action once. The handler receives the tapped view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUnblockAction(p0);
      }
    });
    // Same wiring as the unblock row. The listener goes on the found view, which is the same
    // object just stored in llActionBlock.
    view = finder.findRequiredView(source, R.id.ll_action_block, "field 'llActionBlock' and method 'onBlockAction'");
    target.llActionBlock = finder.castView(view, R.id.ll_action_block, "field 'llActionBlock'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBlockAction(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_action_send, "field 'llActionSend' and method 'onSendAction'");
    target.llActionSend = finder.castView(view, R.id.ll_action_send, "field 'llActionSend'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSendAction(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_action_delete, "field 'llActionDelete' and method 'onDeleteAction'");
    target.llActionDelete = finder.castView(view, R.id.ll_action_delete, "field 'llActionDelete'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDeleteAction(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_action_cancel, "field 'llActionCancel' and method 'onCancelAction'");
    target.llActionCancel = finder.castView(view, R.id.ll_action_cancel, "field 'llActionCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelAction(p0);
      }
    });
    // A click on the buy row only opens a confirmation alert in the fragment. The purchase request
    // is sent from that alert, not directly from this click.
    view = finder.findRequiredView(source, R.id.ll_action_buy, "field 'llActionBuy' and method 'onBuyAction'");
    target.llActionBuy = finder.castView(view, R.id.ll_action_buy, "field 'llActionBuy'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBuyAction(p0);
      }
    });
    // The preview section has a progress bar, two image slots and an empty-state row. The fragment
    // toggles their visibility when the preview image response arrives.
    view = finder.findRequiredView(source, R.id.pb_preview_image, "field 'pbPreviewImages'");
    target.pbPreviewImages = finder.castView(view, R.id.pb_preview_image, "field 'pbPreviewImages'");
    view = finder.findRequiredView(source, R.id.iv_preview_one, "field 'ivPreviewOne'");
    target.ivPreviewOne = finder.castView(view, R.id.iv_preview_one, "field 'ivPreviewOne'");
    view = finder.findRequiredView(source, R.id.iv_preview_two, "field 'ivPreviewTwo'");
    target.ivPreviewTwo = finder.castView(view, R.id.iv_preview_two, "field 'ivPreviewTwo'");
    view = finder.findRequiredView(source, R.id.ll_no_preview_images, "field 'llNoPreviewImages'");
    target.llNoPreviewImages = finder.castView(view, R.id.ll_no_preview_images, "field 'llNoPreviewImages'");
  }

  /**
   * Nulling every field lets code that runs after the layout is gone detect a missing view;
   * showPreviewImageResponse checks ivPreviewOne and ivPreviewTwo for null before using them. The
   * click listeners stay on the old views and are not removed here.
   */
  public void unbind(T target) {
    target.civProfile = null;
    target.tvUsername = null;
    target.tvState = null;
    target.ivRelationIcon = null;
    target.tvTypeRelation = null;
    target.llCost = null;
    target.tvCost = null;
    target.tipMessage = null;
    target.etMessage = null;
    target.viewDivide = null;
    target.llActionUnblock = null;
    target.llActionBlock = null;
    target.llActionSend = null;
    target.llActionDelete = null;
    target.llActionCancel = null;
    target.llActionBuy = null;
    target.pbPreviewImages = null;
    target.ivPreviewOne = null;
    target.ivPreviewTwo = null;
    target.llNoPreviewImages = null;
  }
}
