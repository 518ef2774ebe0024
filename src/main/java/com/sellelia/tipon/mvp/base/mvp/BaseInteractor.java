package com.sellelia.tipon.mvp.base.mvp;

import android.content.Context;

/**
 * Business logic of a screen. Results go back through the presenter model it was built with.
 */
public abstract class BaseInteractor<P extends BasePresenterModel> {

    protected P presenterModel;
    protected Context context;

    public BaseInteractor(P presenterModel, Context context) {
        this.presenterModel = presenterModel;
        this.context = context;
    }
}
