package com.lanteza.wms.transport.model;

/**
 * Makes a new, unconnected transport link for each connection attempt.
 */
public interface IConnectionFactory
{
	public IConnectionConnection createConnection();
}
