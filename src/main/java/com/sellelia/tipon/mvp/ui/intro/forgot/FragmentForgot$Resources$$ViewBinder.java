/*
 * Fills a FragmentForgot.Resources holder with colors, one drawable and strings read from the
 * context's resources when bind runs, so the fragment can use them afterward as plain fields.
 */
package com.sellelia.tipon.mvp.ui.intro.forgot;

import android.content.res.Resources;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class FragmentForgot$Resources$$ViewBinder<T extends FragmentForgot.Resources> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The context comes from the bind source, so the values follow that context's configuration,
    // such as its locale, at the moment bind runs.
    Resources res = finder.getContext(source).getResources();
    target.colorTransparent = res.getColor(R.color.transparent);
    target.colorGreen = res.getColor(R.color.green);
    target.colorWhite = res.getColor(R.color.white);
    target.drawableEmailRegister = res.getDrawable(R.drawable.ic_email_register);
    target.stringError = res.getString(R.string.fragment_forgot_error);
    target.stringRequired = res.getString(R.string.fragment_forgot_required_message);
    target.stringServerDown = res.getString(R.string.fragment_forgot_server_down);
    target.stringNoConnection = res.getString(R.string.fragment_forgot_no_connection);
    target.stringInvalidEmailError = res.getString(R.string.fragment_forgot_invalid_email);
    target.stringEmailError = res.getString(R.string.fragment_forgot_email_error);
    target.stringConfirmEmail = res.getString(R.string.fragment_forgot_confirm_email);
    target.stringConfirmationSent = res.getString(R.string.fragment_forgot_confirmation_sent);
    target.stringConfirmationSentAgain = res.getString(R.string.fragment_forgot_confirmation_sent_message);
    target.stringPasswordMailSent = res.getString(R.string.fragment_forgot_password_mail_sent);
    target.stringPasswordEmailCheck = res.getString(R.string.fragment_forgot_password_mail_check);
    target.stringSweetAlertAccept = res.getString(R.string.sweet_alert_ok_action);
    target.stringMailInboxSpam = res.getString(R.string.fragment_forgot_check_mail);
  }

  /**
   * Nothing is released because the holder keeps only values and a drawable, not views; its fields
   * keep what bind last stored.
   */
  @Override public void unbind(T target) {
  }
}
