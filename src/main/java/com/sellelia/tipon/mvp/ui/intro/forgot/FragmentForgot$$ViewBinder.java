/*
 * Wires a FragmentForgot instance to its inflated layout. bind looks up six views by id and stores
 * them in the fragment's fields, then gives each of the two buttons a debounced click listener and
 * a touch listener that forward to the fragment's own handlers. unbind clears the stored view
 * fields so the fragment stops holding them.
 */
package com.sellelia.tipon.mvp.ui.intro.forgot;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellelia.tipon.R;

public class FragmentForgot$$ViewBinder<T extends FragmentForgot> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so binding fails here if the layout lacks the id; the description
    // string names the field in that failure.
    view = finder.findRequiredView(source, R.id.et_email, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.et_email, "field 'etEmail'");
    view = finder.findRequiredView(source, R.id.ll_email, "field 'llEmail'");
    target.llEmail = finder.castView(view, R.id.ll_email, "field 'llEmail'");
    view = finder.findRequiredView(source, R.id.tv_main_message, "field 'tvMainMessage'");
    target.tvMainMessage = finder.castView(view, R.id.tv_main_message, "field 'tvMainMessage'");
    view = finder.findRequiredView(source, R.id.tv_main_message_1, "field 'tvMainMessage1'");
    target.tvMainMessage1 = finder.castView(view, R.id.tv_main_message_1, "field 'tvMainMessage1'");
    view = finder.findRequiredView(source, R.id.tv_main_message_2, "field 'tvMainMessage2'");
    target.tvMainMessage2 = finder.castView(view, R.id.tv_main_message_2, "field 'tvMainMessage2'");
    view = finder.findRequiredView(source, R.id.ll_confirmation_email, "field 'llConfirmationEmail'");
    target.llConfirmationEmail = finder.castView(view, R.id.ll_confirmation_email, "field 'llConfirmationEmail'");
    view = finder.findRequiredView(source, R.id.btn_fancy_reset_password, "method 'onResetPasswordClicked' and method 'onTouch'");
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap calls onResetPasswordClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onResetPasswordClicked(p0);
      }
    });
    // The fragment's result is returned as is; because FragmentForgot.onTouch returns false, the
    // event goes on to the click listener.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(
        View p0,
        MotionEvent p1
      ) {
        return target.onTouch(p0, p1);
      }
    });
    // The send-email button gets the same pair of listeners, so both buttons write the same
    // touch-position fields in the fragment.
    view = finder.findRequiredView(source, R.id.btn_fancy_send_email, "method 'onSendMailClicked' and method 'onTouch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onSendMailClicked(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(
        View p0,
        MotionEvent p1
      ) {
        return target.onTouch(p0, p1);
      }
    });
  }

  /**
   * Only view fields are cleared; the listeners stay attached to the views themselves.
   */
  @Override public void unbind(T target) {
    target.etEmail = null;
    target.llEmail = null;
    target.tvMainMessage = null;
    target.tvMainMessage1 = null;
    target.tvMainMessage2 = null;
    target.llConfirmationEmail = null;
  }
}
