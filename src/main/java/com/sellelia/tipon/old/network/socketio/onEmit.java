/*
 * Callback interface that receives a Message through onMessageLeave.
 */
package com.sellelia.tipon.old.network.socketio;

import com.sellelia.tipon.old.model.Message;

public interface onEmit {
    void onMessageLeave(Message messge);
}
