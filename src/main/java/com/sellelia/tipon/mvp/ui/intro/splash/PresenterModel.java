/*
 * Callbacks the Interactor uses to report the ready video file and the login state to the
 * presenter.
 */
package com.sellelia.tipon.mvp.ui.intro.splash;

import com.sellelia.tipon.mvp.base.mvp.BasePresenterModel;

import java.io.File;

interface PresenterModel extends BasePresenterModel{
    void videoReady(File videoFile);

    void isLogin(boolean login);
}
