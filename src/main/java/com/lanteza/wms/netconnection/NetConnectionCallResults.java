package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The calls waiting for their result, by transaction id.
 */
public class NetConnectionCallResults
{
	private Map<Integer, INetConnectionCallResult> pending = new HashMap<Integer, INetConnectionCallResult>();

	public synchronized void add(int transactionId, INetConnectionCallResult result)
	{
		pending.put(transactionId, result);
	}

	/**
	 * Hands a result message (transaction id at index 1) to the call that waits for it, once; results
	 * that no call waits for are dropped.
	 */
	public void handleResult(INetConnection conn, RequestFunction function, AMFDataList list)
	{
		if (list.size() < 2)
			return;
		AMFData txn = list.get(1);
		if (txn == null || txn.getType() != 0)
			return;
		INetConnectionCallResult result;
		synchronized (this)
		{
			result = pending.remove(((Double)txn.getValue()).intValue());
		}
		if (result != null)
			result.onResult(conn, function, list);
	}
}
