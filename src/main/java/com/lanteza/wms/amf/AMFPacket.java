package com.lanteza.wms.amf;

/**
 * One FLV-style media or data message (type 8 audio, 9 video, 18/15 data) with its absolute
 * timecode and its sequence number in the stream it belongs to.
 */
public class AMFPacket
{
	private int type;
	private long absTimecode;
	private byte[] data;
	private long seq = 0;

	public AMFPacket(int type, long absTimecode, byte[] data)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.data = data;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getSize()
	{
		return data == null ? 0 : data.length;
	}

	public int getFirstByte()
	{
		return data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		return data[1] & 0xFF;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
