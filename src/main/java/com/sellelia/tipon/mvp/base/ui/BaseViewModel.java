/*
 * Callbacks a view exposes: its Android Context, showing and hiding progress, and reporting
 * connection or server errors.
 */
package com.sellelia.tipon.mvp.base.ui;

import android.content.Context;

public interface BaseViewModel {
    Context getViewContext();

    void internetConnectionError();

    void showProgress();

    void hideProgress();

    void serverError();
}
