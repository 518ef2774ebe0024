/*
 * Relays between the activity and the Interactor: methods marked FromView forward to the
 * interactor, and the PresenterModel callbacks forward to the view. onCheckAppVersion works
 * synchronously, reading the interactor's result and passing it to versionEnabled in the same
 * call.
 */
package com.sellelia.tipon.mvp.ui.intro.splash;

import com.sellelia.tipon.mvp.base.mvp.BasePresenter;
import com.sellelia.tipon.mvp.base.reference.FromInteractor;
import com.sellelia.tipon.mvp.base.reference.FromView;

import java.io.File;

class Presenter extends BasePresenter<ViewModel, Interactor> implements PresenterModel {

    public Presenter(ViewModel viewModel) {
        super(viewModel);
    }

    @Override
    public Interactor startInteractor() {
        return new Interactor(this, this.context);
    }

    @FromView
    public void loadViewData() {
        interactor.loadData();
    }

    @FromView
    public void prepareWelcomeVideo() {
        // The view's context is used to find or copy the video file in app-private storage.
        interactor.prepareVideo(viewModel.getViewContext());
    }

    @FromView
    public void onCheckLogin() {
        interactor.checkLogin();
    }

    @FromInteractor
    @Override
    public void videoReady(File videoFile) {
        viewModel.playVideo(videoFile);
    }

    @FromInteractor
    @Override
    public void isLogin(boolean login) {
        viewModel.isLogin(login);
    }

    public void onCheckAppVersion() {
        viewModel.versionEnabled(interactor.checkAppVersion());
    }
}
