/*
 * Callbacks through which the interactor returns server replies to the presenter. The email-exists
 * reply also carries the email for the later reset request.
 */
package com.sellelia.tipon.mvp.ui.intro.forgot;

import com.sellelia.tipon.mvp.base.mvp.BasePresenterModel;

import org.json.JSONObject;

interface PresenterModel extends BasePresenterModel {
    void onEmailExistsResponse(JSONObject jsonObject, String email);
    void onEmailExistsError(JSONObject jsonObject);
    void onResetPasswordResponse(JSONObject jsonObject);
    void onResendEmailResponse(JSONObject jsonObject);
}
