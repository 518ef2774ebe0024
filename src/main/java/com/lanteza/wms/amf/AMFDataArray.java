/*
 * Holds an ordered list of AMF values and serializes it as marker 10, a 32-bit count, and each
 * item in turn.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An AMF0 strict array.
 */
public class AMFDataArray extends AMFData
{
	protected List<AMFData> items = new ArrayList<AMFData>();

	public int getType()
	{
		return 10;
	}

	public Object getValue()
	{
		return items;
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public int size()
	{
		return items.size();
	}

	protected void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(10);
		out.writeInt(items.size());
		// A null entry goes out as an AMF null, so the count written above always matches the
		// number of values that follow.
		for (AMFData item : items)
			(item == null ? new AMFDataItem() : item).serialize(out);
	}
}
