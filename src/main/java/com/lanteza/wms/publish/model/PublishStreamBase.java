package com.lanteza.wms.publish.model;

/**
 * Holds the server's host and port; connecting is left to the protocol's publisher.
 */
public abstract class PublishStreamBase implements IPublishStream
{
	protected String host = null;
	protected int port = 1935;

	public PublishStreamBase()
	{
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getHost()
	{
		return host;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}
}
