package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The AMF0 values of one message body, one after the other. Nested in another value it is sent as a
 * strict array.
 */
public class AMFDataList extends AMFDataArray
{
	public AMFDataList()
	{
	}

	/**
	 * Parses the values that follow each other in the range; parsing stops at the end of the range or
	 * at the first value that can't be read, keeping those before it.
	 */
	public AMFDataList(byte[] b, int off, int len)
	{
		ByteBuffer in = ByteBuffer.wrap(b, off, len);
		try
		{
			while (in.hasRemaining())
				items.add(deserialize(in));
		}
		catch (RuntimeException e)
		{
			// a truncated or unknown value ends the list
		}
	}

	public AMFData remove(int index)
	{
		return items.remove(index);
	}

	/**
	 * Null when the item is not a string.
	 */
	public String getString(int index)
	{
		AMFData data = items.get(index);
		return (data != null && data.getType() == 2) ? (String)data.getValue() : null;
	}

	/**
	 * 0 when the item is not a number.
	 */
	public int getInt(int index)
	{
		AMFData data = items.get(index);
		return (data != null && data.getType() == 0) ? ((Double)data.getValue()).intValue() : 0;
	}

	/**
	 * Null when the index is out of range or the item is not an object.
	 */
	public AMFDataObj getObject(int index)
	{
		if (index < 0 || index >= items.size() || !(items.get(index) instanceof AMFDataObj))
			return null;
		return (AMFDataObj)items.get(index);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bytes);
			for (AMFData item : items)
				(item == null ? new AMFDataItem() : item).serialize(out);
		}
		catch (IOException e)
		{
			// a byte array stream does not throw
		}
		return bytes.toByteArray();
	}
}
