/*
 * Shared state and parsing for auth providers: credentials, the publisher, and a lock that init
 * replaces with the publisher's own, so provider and publisher synchronize on the same object.
 * Also gives typed access to AMF reply parameters and splits query strings.
 */
package com.lanteza.wms.publish.protocol.wowz;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublisherRTMPAuthProvider {

	public static final String TAG = "PushPublishRTMPAuthProviderBase";

	protected PublishStreamWOWZ publisher = null;
	protected String userName = null;
	protected String password = null;
	protected Object lock = new Object();

	public static final int PARAM1 = 3;

	public PushPublishRTMPAuthProviderBase()
	{	
	}
	
	public void init(PublishStreamWOWZ publisher)
	{
		this.publisher = publisher;
		this.lock = publisher.getLock();
	}

	protected AMFDataObj getParamObj(AMFDataList params,int idx)
	{
		// Returns null when the list has no entry at idx; a non-object entry there causes a
		// ClassCastException.
		if (params.size()>idx)
			return (AMFDataObj)params.get(idx);
		return null;
	}
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public PublishStreamWOWZ getPublisher() {
		return publisher;
	}

	public Map<String, String> splitQueryStr(String queryStr) 
	{
		Map<String, String> map = new HashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] nameValuePairs = queryStr.split(FLVUtils.replace(48, ""));
			for(int i=0;i<nameValuePairs.length;i++)
			{
				String nameValuePair = nameValuePairs[i];
				// Splits at the first '=' only, so a value may itself contain '='; a pair without
				// '=' maps its name to null, and a duplicate name keeps the last value.
				int idx = nameValuePair.indexOf("=");
				if (idx >= 0)
				{
					String value = nameValuePair.substring(idx+1);
					map.put(nameValuePair.substring(0, idx), value);
				}
				else
					map.put(nameValuePair, null);
			}	
		}
		return map;
	}	
}
