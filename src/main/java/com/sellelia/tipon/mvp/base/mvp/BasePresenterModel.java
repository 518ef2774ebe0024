package com.sellelia.tipon.mvp.base.mvp;

/**
 * Marker for the callbacks through which an Interactor hands its results back to its Presenter.
 */
public interface BasePresenterModel {
}
