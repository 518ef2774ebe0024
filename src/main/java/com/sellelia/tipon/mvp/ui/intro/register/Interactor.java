/*
 * Sends the registration form as a POST to the register endpoint, with the stored referrer as a
 * query parameter and a Basic Authorization header. The JSON reply or error goes back to the
 * presenter through its PresenterModel callbacks, so all screen decisions stay in the presenter.
 */
package com.sellelia.tipon.mvp.ui.intro.register;

import android.content.Context;
import android.util.Base64;

import com.sellelia.tipon.mvp.base.mvp.BaseInteractor;
import com.sellelia.tipon.mvp.domain.Constants;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import org.json.JSONObject;

class Interactor extends BaseInteractor<PresenterModel> {

    private PreferencesManager preferencesManager = new PreferencesManager();

    public Interactor(PresenterModel presenterModel, Context context) {
        super(presenterModel, context);
    }

    public void registerRequest(JSONObject parameters) {
        String credentials = "CLIENT_ID:CLIENT_SECRET";
        // NO_WRAP keeps the encoded value on one line, because a line break inside the
        // Authorization header value would corrupt the request header.
        final String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        Projectile.start().method(Method.POST)
                .target("/register")
                .query(Constants.RegisterConstants.REFERRER, preferencesManager.getReferrer())
                .header("Authorization", "Basic " + base64EncodedCredentials)
                .body(parameters)
                .noActiveAuth()
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both callbacks route to the presenter given to the constructor, which
                        // turns the reply into a view call.
                        presenterModel.registerResponse(response);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        presenterModel.registerError(error);
                    }
                }).fire();
    }
}
