package com.sellelia.tipon.mvp.base.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the views' request body builders. A subclass sets json to a new object and fills it with
 * add.
 */
public abstract class BaseJSON {

    protected JSONObject json = new JSONObject();

    protected void add(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
