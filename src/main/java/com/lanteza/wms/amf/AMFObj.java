/*
 * Tracks one chunk channel's header fields and the reassembly of a message body. addChunk stores a
 * piece and incByteContainerLevel counts bytes as a separate step, so a caller must raise the
 * level for each piece itself. isByteContainerFull compares that level with size, and
 * clearByteContainer starts the next message.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one message channel (chunk id): the header of the last message sent or received on
 * it, its timecodes, and the pieces of the message being received.
 */
public class AMFObj
{
	private int id;
	private int objectEncoding;
	/**
	 * Length of the message body in bytes; the container counts as full once the level reaches it,
	 * so with size 0 it is full at once.
	 */
	private int size = 0;
	private int type = 0;
	private int src = 0;
	/**
	 * timecode holds the value last set, while absTimecode is a running sum that incAbsTimecode
	 * grows by each delta: 1000 plus 40 gives 1040.
	 */
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private boolean longTimecode = false;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();
	/**
	 * Bytes counted for the current message; only incByteContainerLevel raises this count,
	 * addChunk does not.
	 */
	private int byteContainerLevel = 0;

	public AMFObj(int cid)
	{
		this(cid, 0);
	}

	public AMFObj(int cid, int objectEncoding)
	{
		this.id = cid;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	/**
	 * Starts a new list, so a list taken by getChunks before stays whole.
	 */
	public void clearByteContainer()
	{
		chunks = new ArrayList<AMFObjChunk>();
		byteContainerLevel = 0;
	}

	/**
	 * Keeps a reference to the caller's buffer without copying it, so those bytes must stay
	 * unchanged until the chunks are taken.
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		chunks.add(new AMFObjChunk(buffer, offset, len));
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerFull()
	{
		return byteContainerLevel >= size;
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}
}
