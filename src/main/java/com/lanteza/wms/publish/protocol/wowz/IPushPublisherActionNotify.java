/*
 * Listener for push-publisher events: connection start, success and failure; server replies such
 * as handshake, connect, stream creation and stream status, each passed with its RequestFunction
 * and AMF parameter list; and publish or unpublish.
 */
package com.lanteza.wms.publish.protocol.wowz;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;

public interface IPushPublisherActionNotify {

	void onConnectStart(INetConnection connection);
	void onConnectSuccess(INetConnection connection);
	void onConnectFailure(INetConnection connection);

	void onHandshakeResult(INetConnection connection, RequestFunction function, AMFDataList params);
	void onConnect(INetConnection connection, RequestFunction function, AMFDataList params);
	void onStreamCreate(INetConnection connection, RequestFunction function, AMFDataList params);
	void onStreamOnPlayStatus(INetConnection connection, RequestFunction function, AMFDataList params);
	void onStreamOnStatus(INetConnection connection, RequestFunction function, AMFDataList params);

	void onPublish(INetConnection connection);
	void onUnPublish(INetConnection connection);
}
