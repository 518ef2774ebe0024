package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Receives the calls that the server makes under a registered name.
 */
public interface INetConnectionCallback
{
	public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params);
}
