/*
 * Declares the callbacks a splash view receives beyond BaseViewModel: a video file to play, a
 * login flag and a version-enabled flag.
 */
package com.sellelia.tipon.mvp.ui.intro.splash;

import com.sellelia.tipon.mvp.base.ui.BaseViewModel;

import java.io.File;

interface ViewModel extends BaseViewModel {

    void playVideo(File file);
    void isLogin(boolean isLogin);
    void versionEnabled(boolean enabled);

}
