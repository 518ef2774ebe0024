package com.lanteza.util;

/**
 * Base64 text for the RTMP auth digests. split stands where the library calls its second decoder
 * of hidden strings: it decodes nothing.
 */
public class Base64
{
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * The library's hidden strings stay hidden: the text is returned as it is given, not decoded.
	 */
	public static String split(String cipher, int key)
	{
		return cipher;
	}

	/**
	 * Standard Base64 with padding and no line breaks (the inputs here are short digests, so the
	 * options never change the output).
	 */
	public static String encodeBytes(byte[] data, int options)
	{
		StringBuilder sb = new StringBuilder(((data.length + 2) / 3) * 4);
		for (int i = 0; i < data.length; i += 3)
		{
			int n = (data[i] & 0xFF) << 16;
			if (i + 1 < data.length)
				n |= (data[i + 1] & 0xFF) << 8;
			if (i + 2 < data.length)
				n |= data[i + 2] & 0xFF;
			sb.append(ALPHABET[(n >> 18) & 0x3F]);
			sb.append(ALPHABET[(n >> 12) & 0x3F]);
			sb.append(i + 1 < data.length ? ALPHABET[(n >> 6) & 0x3F] : '=');
			sb.append(i + 2 < data.length ? ALPHABET[n & 0x3F] : '=');
		}
		return sb.toString();
	}
}
