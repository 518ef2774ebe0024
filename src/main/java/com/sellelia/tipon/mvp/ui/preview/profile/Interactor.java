/*
 * Sends the profile preview's network requests through the Projectile builder and returns each
 * JSON reply or error to the presenter through the matching PresenterModel callback, so each
 * request method has a response and error pair on the presenter side. Nothing is returned to the
 * caller; results arrive only through the listener callbacks. It also removes local friend records
 * through the shared SQLite instance when the presenter's handling of a contact action calls for
 * it.
 */
package com.sellelia.tipon.mvp.ui.preview.profile;

import android.content.Context;

import com.sellelia.tipon.mvp.base.mvp.BaseInteractor;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.database.SQLite;

import org.json.JSONObject;

class Interactor extends BaseInteractor<PresenterModel> {

    /**
     * Database handle taken once in the constructor; only deleteContact and deleteManageFriend use
     * it.
     */
    private SQLite sqLite;

    public Interactor(PresenterModel presenterModel, Context context) {
        super(presenterModel, context);
        sqLite = SQLite.getInstance();
    }

    /**
     * Asks for the user's public images in the gallery named general, capped at 2 by the limit
     * query, which matches the two slots the presenter fills. The {uid} placeholder in the path is
     * filled from the uid param.
     */
    public void previewImageRequest(String uid) {
        Projectile
                .start()
                .method(Method.GET)
                .target("/users/{uid}/galleries/name/general/medias")
                .param("uid", uid)
                .query("access", "public")
                .query("type", "image")
                .query("limit", 2)
                .query("status", "invite")
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        presenterModel.previewImageResponse(response);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        presenterModel.previewImageError(error);
                    }
                })
                .fire();
    }

    /**
     * The presenter reads status_request and friend_user_uid from this reply to decide the new
     * relation and any local deletion.
     */
    public void contactAction(JSONObject body) {
        Projectile
                .start()
                .method(Method.POST)
                .target("/contacts/")
                .body(body)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        presenterModel.contactActionResponse(response);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        presenterModel.contactActionError(error);
                    }
                })
                .fire();
    }

    /**
     * First of two buy steps: creates a transaction whose reply (uid, user_to, amount) the
     * presenter feeds straight into buyProfile.
     */
    public void proposeBuyProfile(JSONObject body) {
        Projectile
                .start()
                .method(Method.POST)
                .target("/contacts/transactions/")
                .body(body)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        presenterModel.proposeBuyProfileResponse(response);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        presenterModel.proposeBuyProfileError(error);
                    }
                })
                .fire();
    }

    /**
     * Second buy step: commits the transaction whose uid replaces the {uid_transactions}
     * placeholder in the path.
     */
    public void buyProfile(String uid, JSONObject body) {
        Projectile
                .start()
                .method(Method.PUT)
                .target("/contacts/transactions/{uid_transactions}/committed")
                .param("uid_transactions", uid)
                .body(body)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        presenterModel.buyProfileResponse(response);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        presenterModel.buyProfileError(error);
                    }
                })
                .fire();
    }

    /**
     * Removes the local friend row for uid; the presenter calls it after a block or unfriend
     * reply.
     */
    public void deleteContact(String uid) {
        sqLite.deleteFriend(uid);
    }

    /**
     * Removes uid from the manage table; the presenter calls it after a deny reply.
     */
    public void deleteManageFriend(String uid) {
        sqLite.deleteFromManageTable(uid);
    }
}
