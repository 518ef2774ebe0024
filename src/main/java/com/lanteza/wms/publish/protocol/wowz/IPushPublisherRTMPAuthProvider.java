/*
 * Pluggable authentication for a push publisher: init binds it to a PublishStreamWOWZ,
 * addAuthQueryString extends the stream URI, and handleConnectResponse reacts to the connect
 * reply.
 */
package com.lanteza.wms.publish.protocol.wowz;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IPushPublisherRTMPAuthProvider {
	void init(PublishStreamWOWZ publisher);
	String addAuthQueryString(String uri);
	void handleConnectResponse(RequestFunction request,AMFDataList params);
	
	String getUserName();
	void setUserName(String userName);
	String getPassword();
	void setPassword(String password);
	
	PublishStreamWOWZ getPublisher();
}
