/*
 * Login screen actions the Presenter calls beyond BaseViewModel: the next-screen switch and the
 * form, email and access error displays.
 */
package com.sellelia.tipon.mvp.ui.intro.login;

import com.sellelia.tipon.mvp.base.ui.BaseViewModel;

import java.util.EnumSet;

interface ViewModel extends BaseViewModel{

  void changeActivity(boolean firstTime);

  void showErrors(EnumSet<Utils.ErrorFlag> errors);

  void showFacebookMailError();

  void showUnconfirmedEmail(String email);

  void showAccessError();

}
