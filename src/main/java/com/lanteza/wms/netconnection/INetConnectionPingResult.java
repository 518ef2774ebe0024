package com.lanteza.wms.netconnection;

/**
 * Receives the answer to a ping, or its time-out (ok false).
 */
public interface INetConnectionPingResult
{
	public void onResult(INetConnection conn, long sentTime, int pingId, boolean ok);
}
