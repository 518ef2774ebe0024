package com.lanteza.util;

/**
 * Big-endian reads and writes of integers in byte arrays.
 */
public class BufferUtils
{
	public static int byteArrayToInt(byte[] b, int off)
	{
		return byteArrayToInt(b, off, 4);
	}

	public static int byteArrayToInt(byte[] b, int off, int len)
	{
		return (int)byteArrayToLong(b, off, len);
	}

	public static long byteArrayToLong(byte[] b, int off, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (b[off + i] & 0xFF);
		return value;
	}

	/**
	 * Writes the low len bytes of the value.
	 */
	public static void intToByteArray(int v, byte[] b, int off, int len)
	{
		longToByteArray(v, b, off, len);
	}

	public static void longToByteArray(long v, byte[] b, int off, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			b[off + i] = (byte)(v & 0xFF);
			v >>= 8;
		}
	}
}
