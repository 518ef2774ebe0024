/*
 * View operations the presenter calls to show each outcome of the forgot-password flow, including
 * validation flags from the form check.
 */
package com.sellelia.tipon.mvp.ui.intro.forgot;

import com.sellelia.tipon.mvp.base.ui.BaseViewModel;

import java.util.EnumSet;

interface ViewModel extends BaseViewModel {
    void showEmailSent();
    void showConfirmationSent();
    void showEmailNotExistError();
    void showUnconfirmedEmailLayout();
    void showUnconfirmedEmailDialog();
    void showError(EnumSet<Utils.ErrorFlag> errors);
}
