/*
 * Defines the common base of AMF0 values and the reading and writing helpers they share.
 * deserialize reads one value from a ByteBuffer by its marker byte and recurses into objects and
 * arrays. Each subclass writes itself through the protected serialize, and the public serialize
 * collects that output into a byte array. Strings are UTF-8 with a 16-bit or 32-bit byte length
 * before them.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * An AMF0 value. getType returns its AMF0 marker: 0 number, 1 boolean, 2 string, 3 object, 5 null,
 * 6 undefined, 8 ECMA array, 10 strict array, 11 date, 17 AMF3 value (only byte arrays here).
 */
public abstract class AMFData
{
	static final Charset UTF8 = Charset.forName("UTF-8");

	public abstract int getType();

	public abstract Object getValue();

	protected abstract void serialize(DataOutputStream out) throws IOException;

	/**
	 * Returns the value's whole encoding, marker byte included.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			serialize(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			// a byte array stream does not throw
		}
		return bytes.toByteArray();
	}

	/**
	 * Moves the buffer past the value it returns; a truncated buffer throws
	 * BufferUnderflowException and an unknown marker throws IllegalArgumentException.
	 */
	static AMFData deserialize(ByteBuffer in)
	{
		int marker = in.get() & 0xFF;
		switch (marker)
		{
			case 0:
				return new AMFDataItem(in.getDouble());
			case 1:
				return new AMFDataItem(in.get() != 0);
			case 2:
				return new AMFDataItem(readString(in, in.getShort() & 0xFFFF));
			// Marker 12, a long string, has a 32-bit length and comes back as an ordinary string
			// item of type 2.
			case 12:
				return new AMFDataItem(readString(in, in.getInt()));
			case 5:
			case 6:
				return new AMFDataItem(marker, null);
			// A typed object drops its class name and falls through to the object case, so it
			// comes back as a plain AMFDataObj.
			case 16:
				readString(in, in.getShort() & 0xFFFF); // class name of a typed object
			case 3:
				return readProperties(in, new AMFDataObj());
			case 8:
				in.getInt(); // the count is only a hint
				return readProperties(in, new AMFDataMixedArray());
			case 10:
			{
				AMFDataArray array = new AMFDataArray();
				int count = in.getInt();
				for (int i = 0; i < count; i++)
					array.add(deserialize(in));
				return array;
			}
			case 11:
			{
				Date date = new Date((long)in.getDouble());
				in.getShort(); // time zone, always 0
				return new AMFDataItem(date);
			}
			case 17:
			{
				// Only the AMF3 ByteArray marker 0x0C is read. Its U29 length carries the inline
				// flag in the low bit, which the shift drops, so 0x0B gives 5 bytes.
				if (in.get() != 0x0C)
					throw new IllegalArgumentException("AMF3 value other than a byte array");
				int len = readU29(in) >> 1;
				byte[] bytes = new byte[len];
				in.get(bytes);
				return new AMFDataItem(bytes);
			}
			default:
				throw new IllegalArgumentException("AMF0 marker " + marker);
		}
	}

	private static AMFDataObj readProperties(ByteBuffer in, AMFDataObj obj)
	{
		while (true)
		{
			String key = readString(in, in.getShort() & 0xFFFF);
			// The end marker is peeked with an absolute get, so the position stays put when it is
			// not 9; an empty key followed by anything else is kept as a member named by the empty
			// string.
			if (key.length() == 0 && (in.get(in.position()) & 0xFF) == 9)
			{
				in.get();
				return obj;
			}
			obj.put(key, deserialize(in));
		}
	}

	private static String readString(ByteBuffer in, int len)
	{
		byte[] bytes = new byte[len];
		in.get(bytes);
		return new String(bytes, UTF8);
	}

	/**
	 * Takes 7 bits from each byte while its top bit is set, and all 8 bits from a fourth byte; for
	 * example 0x81 0x00 reads as 128.
	 */
	private static int readU29(ByteBuffer in)
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = in.get() & 0xFF;
			if (i == 3)
				return (value << 8) | b;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				break;
		}
		return value;
	}

	/**
	 * Writes the shortest U29 form, so 300 becomes 0x82 0x2C.
	 */
	static void writeU29(DataOutputStream out, int value) throws IOException
	{
		if (value < 0x80)
			out.writeByte(value);
		else if (value < 0x4000)
		{
			out.writeByte(((value >> 7) & 0x7F) | 0x80);
			out.writeByte(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.writeByte(((value >> 14) & 0x7F) | 0x80);
			out.writeByte(((value >> 7) & 0x7F) | 0x80);
			out.writeByte(value & 0x7F);
		}
		else
		{
			out.writeByte(((value >> 22) & 0x7F) | 0x80);
			out.writeByte(((value >> 15) & 0x7F) | 0x80);
			out.writeByte(((value >> 8) & 0x7F) | 0x80);
			out.writeByte(value & 0xFF);
		}
	}

	/**
	 * Writes an object member name as a 16-bit byte length and the UTF-8 bytes, with no marker.
	 */
	static void writeKey(DataOutputStream out, String key) throws IOException
	{
		byte[] bytes = key.getBytes(UTF8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
