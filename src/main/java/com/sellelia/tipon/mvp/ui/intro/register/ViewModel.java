/*
 * Register-specific view calls the presenter makes to report validation failures, duplicate
 * accounts or success.
 */
package com.sellelia.tipon.mvp.ui.intro.register;

import com.sellelia.tipon.mvp.base.ui.BaseViewModel;

import java.util.EnumSet;

interface ViewModel extends BaseViewModel {
    void showErrorExists(EnumSet<Utils.ExistsFlag> exists);

    void showErrorValidation(EnumSet<Utils.ErrorFlag> errors);

    void showSuccessRegister();
}
