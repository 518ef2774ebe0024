package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An AMF0 ECMA array: an object that is sent with its member count.
 */
public class AMFDataMixedArray extends AMFDataObj
{
	public int getType()
	{
		return 8;
	}

	protected void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(8);
		out.writeInt(members.size());
		serializeMembers(out);
	}
}
