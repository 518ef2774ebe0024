/*
 * Reads bit fields from a byte array through one bit cursor that skip and getInt both move
 * forward.
 */
package com.lanteza.util;

/**
 * Reads bit fields most significant bit first.
 */
public class BitReader
{
	private byte[] buffer;
	private int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int getInt(int bits)
	{
		int value = 0;
		for (int i = 0; i < bits; i++)
		{
			// Takes byte bitPos/8 and counts bits from its top; reading past the end of the array
			// throws ArrayIndexOutOfBoundsException.
			int bit = (buffer[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
			value = (value << 1) | bit;
			bitPos++;
		}
		return value;
	}
}
