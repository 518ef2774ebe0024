/*
 * Attaches every view field of FragmentGetProfile to its view in the inflated layout, and routes
 * taps and long presses on the three image buttons to the fragment's two handlers. bind looks each
 * resource id up in the source view through the Finder, casts the result to the field's type and
 * stores it in the target. unbind clears the same twenty fields, so the fragment keeps no view
 * references once its view is gone. ButterKnife.bind in the fragment's onCreateView leads here,
 * and ButterKnife.unbind in onDestroyView leads to unbind; the ids and fields here must stay in
 * step with the fragment's @Bind annotations.
 */
package com.sellelia.tipon.old.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class FragmentGetProfile$$ViewBinder<T extends FragmentGetProfile> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the fragment's inflated root view. Each field is filled in the order listed, and the
   * first id that cannot be found stops binding with an error that quotes the description string.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails rather than returning null, so after bind returns every field below
    // holds a real view.
    view = finder.findRequiredView(source, R.id.civ_profile, "field 'ivProfile'");
    target.ivProfile = finder.castView(view, R.id.civ_profile, "field 'ivProfile'");
    view = finder.findRequiredView(source, R.id.tv_username, "field 'tvUsername'");
    target.tvUsername = finder.castView(view, R.id.tv_username, "field 'tvUsername'");
    view = finder.findRequiredView(source, R.id.tv_user_status, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tv_user_status, "field 'tvStatus'");
    view = finder.findRequiredView(source, R.id.llCost, "field 'llCost'");
    target.llCost = finder.castView(view, R.id.llCost, "field 'llCost'");
    view = finder.findRequiredView(source, R.id.tv_cost, "field 'tvCost'");
    target.tvCost = finder.castView(view, R.id.tv_cost, "field 'tvCost'");
    view = finder.findRequiredView(source, R.id.iv_picture_icon, "field 'ivPictureIcon'");
    target.ivPictureIcon = finder.castView(view, R.id.iv_picture_icon, "field 'ivPictureIcon'");
    view = finder.findRequiredView(source, R.id.tv_photo_available, "field 'tvPhotoAvailable'");
    target.tvPhotoAvailable = finder.castView(view, R.id.tv_photo_available, "field 'tvPhotoAvailable'");
    view = finder.findRequiredView(source, R.id.iv_image_one, "field 'ivImageOne'");
    target.ivImageOne = finder.castView(view, R.id.iv_image_one, "field 'ivImageOne'");
    view = finder.findRequiredView(source, R.id.iv_image_two, "field 'ivImageTwo'");
    target.ivImageTwo = finder.castView(view, R.id.iv_image_two, "field 'ivImageTwo'");
    view = finder.findRequiredView(source, R.id.tv_cancel_request, "field 'tvRequestMessage'");
    target.tvRequestMessage = finder.castView(view, R.id.tv_cancel_request, "field 'tvRequestMessage'");
    view = finder.findRequiredView(source, R.id.ll_btn_two, "field 'llBtnTwo'");
    target.llBtnTwo = finder.castView(view, R.id.ll_btn_two, "field 'llBtnTwo'");
    view = finder.findRequiredView(source, R.id.et_message, "field 'etMessage'");
    target.etMessage = finder.castView(view, R.id.et_message, "field 'etMessage'");
    view = finder.findRequiredView(source, R.id.tv_type_relation, "field 'tvRelation'");
    target.tvRelation = finder.castView(view, R.id.tv_type_relation, "field 'tvRelation'");
    view = finder.findRequiredView(source, R.id.iv_relation_icon, "field 'ivRelation'");
    target.ivRelation = finder.castView(view, R.id.iv_relation_icon, "field 'ivRelation'");
    // This view serves one field and two listener methods, so its description names all three for
    // the error message.
    view = finder.findRequiredView(source, R.id.ib_button_one, "field 'ibButtonOne', method 'acctionForButtons', and method 'actionLongForButtons'");
    target.ibButtonOne = finder.castView(view, R.id.ib_button_one, "field 'ibButtonOne'");
    ((View) view).setOnClickListener(
        new butterknife.internal.DebouncingOnClickListener() {
          // DebouncingOnClickListener passes a tap to doClick but drops repeat taps that arrive
          // before the previous one has been handled, which keeps one tap from starting two server
          // requests.
          @Override public void doClick(View p0) {
            target.acctionForButtons(p0);
          }
        });
    ((View) view).setOnLongClickListener(
        new View.OnLongClickListener() {
          // The fragment's long-press handler always returns true, so the press is consumed and no
          // ordinary click follows it.
          @Override public boolean onLongClick(View p0) {
            return target.actionLongForButtons(p0);
          }
        });
    // The second button gets the same pair of handlers as the first, and the fragment tells the
    // buttons apart by view id.
    view = finder.findRequiredView(source, R.id.ib_button_two, "field 'ibButtonTwo', method 'acctionForButtons', and method 'actionLongForButtons'");
    target.ibButtonTwo = finder.castView(view, R.id.ib_button_two, "field 'ibButtonTwo'");
    ((View) view).setOnClickListener(
        new butterknife.internal.DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.acctionForButtons(p0);
          }
        });
    ((View) view).setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override public boolean onLongClick(View p0) {
            return target.actionLongForButtons(p0);
          }
        });
    // The third button is wired the same way, so all three share one click method and one
    // long-press method.
    view = finder.findRequiredView(source, R.id.ib_button_three, "field 'ibButtonThree', method 'acctionForButtons', and method 'actionLongForButtons'");
    target.ibButtonThree = finder.castView(view, R.id.ib_button_three, "field 'ibButtonThree'");
    ((View) view).setOnClickListener(
        new butterknife.internal.DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.acctionForButtons(p0);
          }
        });
    ((View) view).setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override public boolean onLongClick(View p0) {
            return target.actionLongForButtons(p0);
          }
        });
    // The button containers are bound separately from the buttons because the fragment hides or
    // re-margins whole containers.
    view = finder.findRequiredView(source, R.id.ll_btn_one, "field 'llBtnOne'");
    target.llBtnOne = finder.castView(view, R.id.ll_btn_one, "field 'llBtnOne'");
    view = finder.findRequiredView(source, R.id.ll_btn_three, "field 'llBtnThree'");
    target.llBtnThree = finder.castView(view, R.id.ll_btn_three, "field 'llBtnThree'");
    view = finder.findRequiredView(source, R.id.tv_block_user, "field 'tvBlockUser'");
    target.tvBlockUser = finder.castView(view, R.id.tv_block_user, "field 'tvBlockUser'");
  }

  /**
   * Only the fields are cleared here; the listeners set in bind are not removed and are dropped
   * together with the views.
   */
  @Override public void unbind(T target) {
    target.ivProfile = null;
    target.tvUsername = null;
    target.tvStatus = null;
    target.llCost = null;
    target.tvCost = null;
    target.ivPictureIcon = null;
    target.tvPhotoAvailable = null;
    target.ivImageOne = null;
    target.ivImageTwo = null;
    target.tvRequestMessage = null;
    target.llBtnTwo = null;
    target.etMessage = null;
    target.tvRelation = null;
    target.ivRelation = null;
    target.ibButtonOne = null;
    target.ibButtonTwo = null;
    target.ibButtonThree = null;
    target.llBtnOne = null;
    target.llBtnThree = null;
    target.tvBlockUser = null;
  }
}
