/*
 * Creates a new TCPConnection on each createConnection call, so callers never receive a shared
 * instance from here.
 */
package com.lanteza.wms.transport.tcp;

import com.lanteza.wms.transport.model.IConnectionConnection;
import com.lanteza.wms.transport.model.IConnectionFactory;

public class TCPConnectionFactory implements IConnectionFactory
{
	public IConnectionConnection createConnection()
	{
		return new TCPConnection();
	}
}
