/*
 * Callbacks the interactor uses to hand the register reply or error to the presenter.
 */
package com.sellelia.tipon.mvp.ui.intro.register;

import com.sellelia.tipon.mvp.base.mvp.BasePresenterModel;

import org.json.JSONObject;

interface PresenterModel extends BasePresenterModel {

    void registerResponse(JSONObject jsonObject);

    void registerError(JSONObject jsonObject);
}
