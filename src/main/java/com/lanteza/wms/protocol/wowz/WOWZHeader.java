package com.lanteza.wms.protocol.wowz;

/**
 * The header in front of each WOWZ message. On the wire: a flags byte, the channel id (2 bytes), the
 * type (1 byte) and the body size (3 bytes, or 4 with FLAG_LONGSIZE), then the timecode (4 or 8
 * bytes, left out when it is 0) and the stream id (4 bytes, left out when it is 0): from 7 to 20
 * bytes. The body follows whole.
 */
public class WOWZHeader
{
	public static final int FLAG_TIMECODEABS = 0x01;
	public static final int FLAG_PROTOCOL = 0x02;
	public static final int FLAG_TIMECODE = 0x04;
	public static final int FLAG_LONGTIMECODE = 0x08;
	public static final int FLAG_SRC = 0x10;
	public static final int FLAG_LONGSIZE = 0x20;

	public int cid = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public int size = 0;
	public int type = 0;
	public int src = 0;
	public int flags = 0;
	public boolean isProtocol = false;

	public WOWZHeader()
	{
	}

	/**
	 * Sets the flags from the other fields.
	 */
	public void updateFlags()
	{
		flags = 0;
		if (isTimecodeAbs)
			flags |= FLAG_TIMECODEABS;
		if (isProtocol)
			flags |= FLAG_PROTOCOL;
		if (timecode < 0 || timecode > 0xFFFFFFFFL)
			flags |= FLAG_LONGTIMECODE;
		else if (timecode != 0)
			flags |= FLAG_TIMECODE;
		if (src != 0)
			flags |= FLAG_SRC;
		if (size > 0xFFFFFF)
			flags |= FLAG_LONGSIZE;
	}
}
