package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

import java.io.ByteArrayOutputStream;

/**
 * One received message: its header values and the body bytes collected so far.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	public RequestFunction()
	{
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		data.write(buffer, offset, len);
	}

	public boolean isPartial()
	{
		return data.size() < size;
	}

	public byte[] getData()
	{
		return data.toByteArray();
	}

	/**
	 * The body parsed as AMF0 values; an AMF3 command or data message (17, 15) starts with a 0 byte
	 * that is skipped. Null when there is no body.
	 */
	public AMFDataList getMessage()
	{
		byte[] bytes = data.toByteArray();
		if (bytes.length == 0)
			return null;
		int offset = ((type == 17 || type == 15) && bytes[0] == 0) ? 1 : 0;
		return new AMFDataList(bytes, offset, bytes.length - offset);
	}
}
