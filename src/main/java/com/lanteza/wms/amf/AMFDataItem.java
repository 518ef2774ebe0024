/*
 * Wraps one scalar AMF value as a marker type and a boxed Java value, and writes it in the
 * encoding its type calls for. A null String, Date or byte array passed to its constructor becomes
 * an AMF null (type 5).
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * A scalar AMF0 value. Numbers are always held as Double.
 */
public class AMFDataItem extends AMFData
{
	private int type;
	private Object value;

	/**
	 * The reader uses this for null and undefined, which carry no value.
	 */
	AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public AMFDataItem()
	{
		this(5, null);
	}

	public AMFDataItem(double value)
	{
		this(0, Double.valueOf(value));
	}

	public AMFDataItem(int value)
	{
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this(1, Boolean.valueOf(value));
	}

	public AMFDataItem(String value)
	{
		this(value == null ? 5 : 2, value);
	}

	public AMFDataItem(Date value)
	{
		this(value == null ? 5 : 11, value);
	}

	/**
	 * AMF0 has no byte array: it goes out as an AMF3 ByteArray (marker 17).
	 */
	public AMFDataItem(byte[] value)
	{
		this(value == null ? 5 : 17, value);
	}

	public int getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}

	protected void serialize(DataOutputStream out) throws IOException
	{
		switch (type)
		{
			case 0:
				out.writeByte(0);
				out.writeDouble((Double)value);
				break;
			case 1:
				out.writeByte(1);
				out.writeByte(((Boolean)value) ? 1 : 0);
				break;
			case 2:
			{
				byte[] bytes = ((String)value).getBytes(UTF8);
				// A string whose UTF-8 form is longer than 65535 bytes goes out as a long string
				// (marker 12) with a 32-bit length, and it reads back as type 2.
				if (bytes.length > 0xFFFF)
				{
					out.writeByte(12);
					out.writeInt(bytes.length);
				}
				else
				{
					out.writeByte(2);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case 11:
				out.writeByte(11);
				out.writeDouble(((Date)value).getTime());
				out.writeShort(0);
				break;
			case 17:
			{
				byte[] bytes = (byte[])value;
				out.writeByte(17);
				out.writeByte(0x0C);
				// The length is shifted left and the low bit set to mark an inline value, so 5
				// bytes give a U29 of 11.
				writeU29(out, (bytes.length << 1) | 1);
				out.write(bytes);
				break;
			}
			// Null, undefined and any other type are written as the marker byte alone.
			default:
				out.writeByte(type);
				break;
		}
	}
}
