/*
 * Operations a socket service offers: connection control, emitting JSON events, dispatching event
 * data and a pause flag.
 */
package com.sellelia.tipon.old.services;

import org.json.JSONObject;

public interface InterfaceSocketService {

     boolean isConnected();
     void tryToConnect();
     void disconnect();
     void emmit(String event, JSONObject data);
     void callOnMessage(String event, String data);
     void setOnPause(boolean isPause);


}
