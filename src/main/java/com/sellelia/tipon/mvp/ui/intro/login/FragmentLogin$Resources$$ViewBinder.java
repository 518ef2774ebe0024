/*
 * Copies the login fragment's colors and strings from the app resources into a
 * FragmentLogin.Resources holder, using the context that the finder gets from source. Until bind
 * runs, the holder's color fields stay 0 and its string fields stay null.
 */
package com.sellelia.tipon.mvp.ui.intro.login;

import android.content.Context;
import android.content.res.Resources;

import butterknife.ButterKnife;

import com.sellelia.tipon.R;

public class FragmentLogin$Resources$$ViewBinder<T extends FragmentLogin.Resources> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    // getColor returns a packed ARGB int, which the fragment passes straight to setBackgroundColor
    // and setTextColor.
    target.colorTransparent = res.getColor(R.color.transparent);
    target.colorFacebook = res.getColor(R.color.facebook_color);
    target.colorBlueLogoTipon = res.getColor(R.color.blue_logo_tipon);
    target.colorGreen = res.getColor(R.color.green);
    target.colorWhite = res.getColor(R.color.white);
    target.colorGrey = res.getColor(R.color.grey);
    // Each string is looked up once here, so later reads by the fragment see the values for the
    // configuration active at bind time.
    target.stringError = res.getString(R.string.fragment_login_error);
    target.stringTerms = res.getString(R.string.fragment_login_terms);
    target.stringPrivacy = res.getString(R.string.fragment_login_privacy);
    target.stringServerDown = res.getString(R.string.fragment_login_server_down);
    target.stringFacebook = res.getString(R.string.fragment_login_facebook);
    target.stringAccessError = res.getString(R.string.fragment_login_error_access);
    target.stringNoConnection = res.getString(R.string.fragment_login_no_connection);
    target.stringConfirmEmail = res.getString(R.string.fragment_login_confirm_email);
    target.stringFacebookEmailError = res.getString(R.string.fragment_login_facebook_email_error);
    target.stringDontPostFacebook = res.getString(R.string.fragment_login_dont_post);
    target.stringTermsConditions = res.getString(R.string.fragment_login_terms_conditions);
    target.stringForgotPassword = res.getString(R.string.fragment_login_password_forgot);
    target.stringRequired4Char = res.getString(R.string.fragment_login_require_message4);
    target.stringPasswordStrength = res.getString(R.string.fragment_login_paswword_strength);
  }

  /**
   * Clears nothing: the holder keeps plain values and no view references.
   */
  @Override public void unbind(T target) {
  }
}
