package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Receives the result of a call: the whole result list (name, transaction id, command object,
 * info...).
 */
public interface INetConnectionCallResult
{
	public void onResult(INetConnection conn, RequestFunction function, AMFDataList params);
}
