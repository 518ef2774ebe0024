/*
 * Fetches the top contacts list with a single GET and forwards the JSON reply to responseTopList,
 * or the error to errorTipList, on the presenter. Nothing is returned to the caller.
 */
package com.sellelia.tipon.mvp.ui.suggest.friends;

import android.content.Context;

import com.sellelia.tipon.mvp.base.mvp.BaseInteractor;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;

import org.json.JSONObject;

class Interactor extends BaseInteractor<PresenterModel> {

    public Interactor(PresenterModel presenterModel, Context context) {
        super(presenterModel, context);
    }

    /**
     * The request has no parameters or query; the path alone selects the list.
     */
    public void topListRequest() {
        Projectile
                .start()
                .method(Method.GET)
                .target("/contacts/top-list")
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        presenterModel.responseTopList(response);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        presenterModel.errorTipList(error);
                    }
                })
                .fire();
    }
}
