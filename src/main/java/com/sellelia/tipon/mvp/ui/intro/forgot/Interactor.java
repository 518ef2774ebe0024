/*
 * Sends the three network requests of the forgot-password screen through the Projectile builder
 * and hands each result to the PresenterModel: an email availability check, a password-reset POST
 * and a confirmation-mail resend. All three call noActiveAuth, and each routes success and error
 * through its own callbacks on the model.
 */
package com.sellelia.tipon.mvp.ui.intro.forgot;

import android.content.Context;
import android.util.Base64;

import com.sellelia.tipon.mvp.base.mvp.BaseInteractor;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;

import org.json.JSONObject;

class Interactor extends BaseInteractor<PresenterModel> {

    public Interactor(PresenterModel presenterModel, Context context) {
        super(presenterModel, context);
    }

    public void emailExist(String email) {
        Projectile.start()
                .method(Method.GET)
                .target("/users/email/{email}/available")
                .param("email", email)
                .noActiveAuth()
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The email argument is captured and passed back with the response so the
                        // model knows which address was checked.
                        presenterModel.onEmailExistsResponse(response, email);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        presenterModel.onEmailExistsError(error);
                    }
                }).fire();
    }

    public void resetPassword(JSONObject requestData) {
        // Builds a Basic Authorization header from a fixed string encoded with Base64; NO_WRAP
        // keeps the value on one line, since a line break would corrupt the header.
        String encodedBasicAuthentication = Base64.encodeToString(("CLIENT_ID:CLIENT_SECRET").getBytes(), Base64.NO_WRAP);
        Projectile.start()
                .method(Method.POST)
                .target("/users/forgotpass")
                .header("Authorization", "Basic " + encodedBasicAuthentication)
                .body(requestData)
                .noActiveAuth()
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        presenterModel.onResetPasswordResponse(response);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        // Errors reach the same callback as successes, so onResetPasswordResponse
                        // has to tell them apart from the JSON itself.
                        presenterModel.onResetPasswordResponse(error);
                    }
                }).fire();
    }

    public void resendEmail(String email) {
        Projectile.start()
                .method(Method.PUT)
                .target("/send-mail")
                .query("email", email)
                .noActiveAuth()
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        presenterModel.onResendEmailResponse(response);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        // The error body is dropped and an empty JSONObject is passed, so the
                        // callback sees no details of the failure.
                        presenterModel.onResendEmailResponse(new JSONObject());
                    }
                }).fire();
    }
}
