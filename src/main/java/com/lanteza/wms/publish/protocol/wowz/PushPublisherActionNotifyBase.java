/*
 * No-op implementation of every IPushPublisherActionNotify callback, so a listener can extend it
 * and override only the events it needs; each method ignores its arguments and returns at once.
 */
package com.lanteza.wms.publish.protocol.wowz;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;

public class PushPublisherActionNotifyBase implements IPushPublisherActionNotify {

	public PushPublisherActionNotifyBase()
	{
	}
	
	public void onConnectStart(INetConnection connection){
	}

	public void onConnectSuccess(INetConnection connection){
	}

	public void onConnectFailure(INetConnection connection){
	}

	/**
	 * The reply callbacks discard the RequestFunction and AMF parameters; a subclass that needs
	 * the server's reply must override them.
	 */
	public void onHandshakeResult(INetConnection connection, RequestFunction function, AMFDataList params){
	}

	public void onConnect(INetConnection connection, RequestFunction function, AMFDataList params){
	}

	public void onStreamCreate(INetConnection connection, RequestFunction function, AMFDataList params){
	}

	public void onStreamOnPlayStatus(INetConnection connection, RequestFunction function, AMFDataList params){
	}

	public void onStreamOnStatus(INetConnection connection, RequestFunction function, AMFDataList params){
	}

	public void onPublish(INetConnection connection){
	}
	
	public void onUnPublish(INetConnection connection) {
	}
	
}
