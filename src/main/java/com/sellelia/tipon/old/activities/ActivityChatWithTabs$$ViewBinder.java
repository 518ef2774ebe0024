/*
 * Connects an activity's views to its fields: bind finds each required view by id in source, casts
 * it into the matching field of target, and for four of them attaches a click listener that
 * forwards to target.onClick. unbind clears the same sixteen fields so the target no longer
 * references those views.
 */
package com.sellelia.tipon.old.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellelia.tipon.R;

/**
 * T is bounded by ActivityChatWithTabs so the field writes below compile against that class's
 * declared field types.
 */
public class ActivityChatWithTabs$$ViewBinder<T extends ActivityChatWithTabs> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup; each result is cast and, where needed, given a
    // listener before the next lookup overwrites it.
    View view;
    // findRequiredView throws if the id is absent from source, and the quoted string names the
    // field in that error; castView likewise names the field if the view's type does not match.
    view = finder.findRequiredView(source, R.id.tab_slider, "field 'tabSlider'");
    target.tabSlider = finder.castView(view, R.id.tab_slider, "field 'tabSlider'");
    view = finder.findRequiredView(source, R.id.ll_root, "field 'llRoot'");
    target.llRoot = finder.castView(view, R.id.ll_root, "field 'llRoot'");
    view = finder.findRequiredView(source, R.id.rl_btn_tip, "field 'rlBtnTokensView' and method 'onClick'");
    target.rlBtnTokensView = finder.castView(view, R.id.rl_btn_tip, "field 'rlBtnTokensView'");
    // The debouncing listener drops a repeat click that arrives before it resets, so a quick
    // double tap calls onClick once; the clicked view p0 is passed on so onClick can switch on its
    // id.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.ll_btns_send, "field 'llBtnsSend'");
    target.llBtnsSend = finder.castView(view, R.id.ll_btns_send, "field 'llBtnsSend'");
    view = finder.findRequiredView(source, R.id.tip_in_chat_et_tokens, "field 'etTokensSend'");
    target.etTokensSend = finder.castView(view, R.id.tip_in_chat_et_tokens, "field 'etTokensSend'");
    view = finder.findRequiredView(source, R.id.tip_in_chat_tv_tokens, "field 'tvTokensSend'");
    target.tvTokensSend = finder.castView(view, R.id.tip_in_chat_tv_tokens, "field 'tvTokensSend'");
    // Accept and cancel both route to the same onClick as the tip button, so the target tells the
    // three apart only by view id.
    view = finder.findRequiredView(source, R.id.tip_in_chat_bnt_accept, "field 'btnAcceptTokens' and method 'onClick'");
    target.btnAcceptTokens = finder.castView(view, R.id.tip_in_chat_bnt_accept, "field 'btnAcceptTokens'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tip_in_chat_btn_cancel, "field 'btnCancelTokens' and method 'onClick'");
    target.btnCancelTokens = finder.castView(view, R.id.tip_in_chat_btn_cancel, "field 'btnCancelTokens'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // Views without a listener, like this one, are only looked up, cast and assigned.
    view = finder.findRequiredView(source, R.id.tip_in_chat_expandable_part, "field 'rlTokensChild'");
    target.rlTokensChild = finder.castView(view, R.id.tip_in_chat_expandable_part, "field 'rlTokensChild'");
    view = finder.findRequiredView(source, R.id.iv_chat_toolbar, "field 'ivChatToolbar'");
    target.ivChatToolbar = finder.castView(view, R.id.iv_chat_toolbar, "field 'ivChatToolbar'");
    view = finder.findRequiredView(source, R.id.tv_name_toolbar, "field 'tvNameToolbar'");
    target.tvNameToolbar = finder.castView(view, R.id.tv_name_toolbar, "field 'tvNameToolbar'");
    view = finder.findRequiredView(source, R.id.tv_state_toolbar, "field 'tvStateToolbar'");
    target.tvStateToolbar = finder.castView(view, R.id.tv_state_toolbar, "field 'tvStateToolbar'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.ll_profile, "field 'llProfile'");
    target.llProfile = finder.castView(view, R.id.ll_profile, "field 'llProfile'");
    view = finder.findRequiredView(source, R.id.tip_toolbar, "field 'tipToolbar'");
    target.tipToolbar = finder.castView(view, R.id.tip_toolbar, "field 'tipToolbar'");
    // The home button is the fourth and last view wired to onClick.
    view = finder.findRequiredView(source, R.id.ll_home_button, "field 'llHomeButton' and method 'onClick'");
    target.llHomeButton = finder.castView(view, R.id.ll_home_button, "field 'llHomeButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Nulls exactly the sixteen fields bind assigned; the listeners set on the views are not removed
   * here.
   */
  @Override public void unbind(T target) {
    target.tabSlider = null;
    target.llRoot = null;
    target.rlBtnTokensView = null;
    target.llBtnsSend = null;
    target.etTokensSend = null;
    target.tvTokensSend = null;
    target.btnAcceptTokens = null;
    target.btnCancelTokens = null;
    target.rlTokensChild = null;
    target.ivChatToolbar = null;
    target.tvNameToolbar = null;
    target.tvStateToolbar = null;
    target.toolbar = null;
    target.llProfile = null;
    target.tipToolbar = null;
    target.llHomeButton = null;
  }
}
