package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One message to send: raw bytes and/or AMF0 values, written on a channel with an absolute
 * timecode.
 */
public class ResponseFunction
{
	private INetConnection conn;
	private AMFObj channel;
	private int src = 0;
	private int type = 20;
	private long timecode = 0;
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private AMFDataList body = null;

	/**
	 * A message on the connection's control channel (2).
	 */
	public ResponseFunction(INetConnection conn)
	{
		this(conn, conn.getResponseAMFObj(2));
	}

	public ResponseFunction(INetConnection conn, AMFObj channel)
	{
		this.conn = conn;
		this.channel = channel;
	}

	public void addBytes(byte[] data)
	{
		bytes.write(data, 0, data.length);
	}

	/**
	 * Starts the AMF body with a function name.
	 */
	public void createSeekMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * Writes the message through the stream's WOWZ session and returns the bytes written (0 when the
	 * stream has no session or fails). The framing sends a message whole, so the chunk size does not
	 * split it.
	 */
	public int write(OutputStream out, boolean flush, int chunkSize)
	{
		WOWZSession session = WOWZUtils.getWOWZSession(out);
		if (session == null)
			return 0;
		int bytesSent = 0;
		try
		{
			if (body != null)
			{
				byte[] amf = body.serialize();
				bytes.write(amf, 0, amf.length);
				body = null;
			}
			byte[] data = bytes.toByteArray();
			WOWZHeader header = new WOWZHeader();
			header.cid = channel.getId();
			header.timecode = timecode;
			header.isTimecodeAbs = true;
			header.size = data.length;
			header.type = type;
			header.src = src;
			header.updateFlags();

			// the channel's next relative timecode starts from this one
			channel.setAbsTimecodeLong(timecode);
			channel.setNew(false);

			bytesSent += session.sendStart(out);
			bytesSent += session.writeHeader(out, header);
			out.write(data);
			bytesSent += data.length;
			bytesSent += session.sendStop(out);
			if (flush)
				out.flush();
			if (conn != null)
				conn.incrementTotalOutBytes(bytesSent);
		}
		catch (IOException e)
		{
			session.abortSend();
			return 0;
		}
		return bytesSent;
	}
}
