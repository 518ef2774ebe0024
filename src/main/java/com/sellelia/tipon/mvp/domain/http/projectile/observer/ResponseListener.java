/*
 * Callback getting a JSONObject for a success or for an error.
 */
package com.sellelia.tipon.mvp.domain.http.projectile.observer;

import org.json.JSONObject;

public interface ResponseListener {

    void onResponse(JSONObject respuesta);

    void onError(JSONObject respuesta);
}
