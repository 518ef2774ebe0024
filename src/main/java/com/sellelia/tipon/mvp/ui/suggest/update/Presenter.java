/*
 * Links the update screen to its Interactor. It builds the Interactor from itself and the base
 * context, and passes the view's update click on to updateValidVersion.
 */
package com.sellelia.tipon.mvp.ui.suggest.update;

import com.sellelia.tipon.mvp.base.mvp.BasePresenter;
import com.sellelia.tipon.mvp.base.reference.FromView;

class Presenter extends BasePresenter<ViewModel, Interactor> implements PresenterModel {

    public Presenter(ViewModel viewModel) {
        super(viewModel);
    }

    @Override
    public Interactor startInteractor() {
        return new Interactor(this, context);
    }

    /** EVENT */

    @FromView
    public void onUpdateValidVersion() {
        interactor.updateValidVersion();
    }

}
