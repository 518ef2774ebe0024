/*
 * Callback that receives a room string with its JSON payload.
 */
package com.sellelia.tipon.old.network.socketio;

import org.json.JSONObject;

public interface onMessage {
    void onMessage(String room, JSONObject data);
}
