package com.sellelia.tipon.mvp.base.mvp;

import android.content.Context;

import com.sellelia.tipon.mvp.base.ui.BaseViewModel;
import com.sellelia.tipon.old.utils.NetworkState;

/**
 * UI logic of a screen. The view's context is taken before the interactor is started, so
 * startInteractor can hand it on, and so a view that keeps its context in getViewContext has it
 * set once the presenter exists.
 */
public abstract class BasePresenter<V extends BaseViewModel, I extends BaseInteractor> {

    protected V viewModel;
    protected I interactor;
    protected Context context;

    public BasePresenter(V viewModel) {
        this.viewModel = viewModel;
        this.context = viewModel.getViewContext();
        this.interactor = startInteractor();
    }

    public abstract I startInteractor();

    public boolean checkInternetConnection() {
        return NetworkState.isNetworkConnected(context);
    }
}
