package com.lanteza.util;

/**
 * A range of bytes inside a buffer.
 */
public interface IPacketFragment
{
	public byte[] getBuffer();

	public int getOffset();

	public int getLen();
}
