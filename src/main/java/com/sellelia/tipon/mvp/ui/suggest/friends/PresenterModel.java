/*
 * Callbacks the interactor uses to pass the top-list reply, or its error, back to the presenter.
 */
package com.sellelia.tipon.mvp.ui.suggest.friends;

import com.sellelia.tipon.mvp.base.mvp.BasePresenterModel;

import org.json.JSONObject;

interface PresenterModel extends BasePresenterModel {
    // Interactor
    void responseTopList(JSONObject response);
    void errorTipList(JSONObject error);
}
