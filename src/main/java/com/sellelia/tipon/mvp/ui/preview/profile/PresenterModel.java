/*
 * Callbacks the interactor uses to deliver each request's outcome to the presenter: one response
 * and one error method per request, each taking the raw JSON.
 */
package com.sellelia.tipon.mvp.ui.preview.profile;

import com.sellelia.tipon.mvp.base.mvp.BasePresenterModel;

import org.json.JSONObject;

interface PresenterModel extends BasePresenterModel {
    void previewImageError(JSONObject error);

    void previewImageResponse(JSONObject response);

    void contactActionError(JSONObject response);

    void contactActionResponse(JSONObject response);

    void proposeBuyProfileError(JSONObject error);

    void proposeBuyProfileResponse(JSONObject response);

    void buyProfileError(JSONObject error);

    void buyProfileResponse(JSONObject response);
}
