/*
 * Reads three colours and thirteen strings from the Resources of the context found through the
 * source, once per bind, into the holder's plain fields. Later configuration changes are not
 * picked up until the next bind.
 */
package com.sellelia.tipon.mvp.ui.intro.register;

import android.content.res.Resources;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

/**
 * Fills the fragment's Resources holder with colours and strings, read when bind runs.
 */
public class FragmentRegister$Resources$$ViewBinder<T extends FragmentRegister.Resources> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The source is the view passed to ButterKnife.bind, so its context supplies the resources.
    Resources res = finder.getContext(source).getResources();
    target.colorTransparent = res.getColor(R.color.transparent);
    target.colorGreen = res.getColor(R.color.green);
    target.colorWhite = res.getColor(R.color.white);
    target.stringError = res.getString(R.string.error);
    target.stringNoConnection = res.getString(R.string.no_connection);
    target.stringServerDown = res.getString(R.string.server_down_2);
    target.stringRequired6Char = res.getString(R.string.required_message6);
    target.stringRequired4Char = res.getString(R.string.required_message4);
    target.stringInvalidEmail = res.getString(R.string.invalid_email);
    target.stringPasswordStrength = res.getString(R.string.password_strength);
    target.stringPasswordMismatch = res.getString(R.string.password_mismatch);
    target.stringEmailExists = res.getString(R.string.fragment_register_email_exists);
    target.stringUsernameExists = res.getString(R.string.exits_user);
    target.stringSuccess = res.getString(R.string.success);
    target.stringRegisterSuccess = res.getString(R.string.fragment_register_success);
    target.stringOk = res.getString(R.string.sweet_alert_ok_action);
  }

  /**
   * Empty because the holder keeps only colour ints and strings, with no view references to
   * release.
   */
  @Override public void unbind(T target) {
  }
}
