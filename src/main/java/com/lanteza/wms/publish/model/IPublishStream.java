/*
 * Contract for a publish stream: set host and port, then connect or disconnect, with an optionally
 * forced connection reset.
 */
package com.lanteza.wms.publish.model;

public interface IPublishStream {

	public void setHost(String host);
	public String getHost();
	public void setPort(int port);
	public int getPort();

	public void connect();
	public void disconnect();

	public void resetConnection();
	public void resetConnection(boolean force);
	
}
