/*
 * Lifecycle callbacks that receive both the connection and its transport session when the session
 * opens, closes or goes idle.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.transport.model.IConnectionSession;

public interface INetConnectionIdle
{

	public void onSessionOpened(INetConnection wmsSession, IConnectionSession connSession);

	public void onSessionClosed(INetConnection wmsSession, IConnectionSession connSession);

	public void onIdle(INetConnection wmsSession, IConnectionSession connSession);

}
