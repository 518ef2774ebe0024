package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An AMF0 object: named values in the order they were put.
 */
public class AMFDataObj extends AMFData
{
	protected Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();

	public int getType()
	{
		return 3;
	}

	public Object getValue()
	{
		return members;
	}

	public void put(String name, AMFData value)
	{
		members.put(name, value);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	/**
	 * Null when the member is missing or is not a string.
	 */
	public String getString(String name)
	{
		AMFData data = members.get(name);
		return (data != null && data.getType() == 2) ? (String)data.getValue() : null;
	}

	/**
	 * 0 when the member is missing or is not a number.
	 */
	public int getInt(String name)
	{
		AMFData data = members.get(name);
		return (data != null && data.getType() == 0) ? ((Double)data.getValue()).intValue() : 0;
	}

	protected void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(3);
		serializeMembers(out);
	}

	protected void serializeMembers(DataOutputStream out) throws IOException
	{
		for (Map.Entry<String, AMFData> member : members.entrySet())
		{
			writeKey(out, member.getKey());
			AMFData value = member.getValue();
			(value == null ? new AMFDataItem() : value).serialize(out);
		}
		out.writeShort(0);
		out.writeByte(9);
	}
}
