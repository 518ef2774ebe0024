package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The WOWZ framing of one connection. Each message goes out as sendStart, writeHeader, the body and
 * sendStop; those steps hold a lock, so messages of several threads don't mix. The first message
 * is preceded by a START protocol message, and every SENDMSGINFO_MSG_INTERVAL messages or
 * SENDMSGINFO_TIME_INTERVAL milliseconds an INFO message tells the peer how many messages and body
 * bytes were sent, which the peer checks against what it received.
 */
public class WOWZSession
{
	private final ReentrantLock sendLock = new ReentrantLock();
	private boolean startSent = false;
	private long lastInfoTime = 0;
	private int messagesSinceInfo = 0;
	private long messagesSent = 0;
	private long bytesSent = 0;
	private long messagesReceived = 0;
	private long bytesReceived = 0;

	public int getHeaderSize(int flags)
	{
		int size = WOWZUtils.MIN_HEADER_SIZE;
		if ((flags & WOWZHeader.FLAG_LONGSIZE) != 0)
			size += 1;
		if ((flags & WOWZHeader.FLAG_LONGTIMECODE) != 0)
			size += 8;
		else if ((flags & WOWZHeader.FLAG_TIMECODE) != 0)
			size += 4;
		if ((flags & WOWZHeader.FLAG_SRC) != 0)
			size += 4;
		return size;
	}

	/**
	 * Null while the bytes don't yet hold a whole header.
	 */
	public WOWZHeader parseHeader(byte[] data, int off, int len)
	{
		if (len < 1 || len < getHeaderSize(data[off]))
			return null;
		WOWZHeader header = new WOWZHeader();
		int flags = data[off] & 0xFF;
		header.flags = flags;
		header.isTimecodeAbs = (flags & WOWZHeader.FLAG_TIMECODEABS) != 0;
		header.isProtocol = (flags & WOWZHeader.FLAG_PROTOCOL) != 0;
		int pos = off + 1;
		header.cid = BufferUtils.byteArrayToInt(data, pos, 2);
		header.type = data[pos + 2] & 0xFF;
		pos += 3;
		int sizeLen = (flags & WOWZHeader.FLAG_LONGSIZE) != 0 ? 4 : 3;
		header.size = BufferUtils.byteArrayToInt(data, pos, sizeLen);
		pos += sizeLen;
		int timecodeLen = (flags & WOWZHeader.FLAG_LONGTIMECODE) != 0 ? 8 : (flags & WOWZHeader.FLAG_TIMECODE) != 0 ? 4 : 0;
		header.timecode = BufferUtils.byteArrayToLong(data, pos, timecodeLen);
		pos += timecodeLen;
		if ((flags & WOWZHeader.FLAG_SRC) != 0)
			header.src = BufferUtils.byteArrayToInt(data, pos, 4);
		return header;
	}

	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		int flags = header.flags;
		byte[] bytes = new byte[getHeaderSize(flags)];
		bytes[0] = (byte)flags;
		BufferUtils.intToByteArray(header.cid, bytes, 1, 2);
		bytes[3] = (byte)header.type;
		int pos = 4;
		int sizeLen = (flags & WOWZHeader.FLAG_LONGSIZE) != 0 ? 4 : 3;
		BufferUtils.intToByteArray(header.size, bytes, pos, sizeLen);
		pos += sizeLen;
		int timecodeLen = (flags & WOWZHeader.FLAG_LONGTIMECODE) != 0 ? 8 : (flags & WOWZHeader.FLAG_TIMECODE) != 0 ? 4 : 0;
		BufferUtils.longToByteArray(header.timecode, bytes, pos, timecodeLen);
		pos += timecodeLen;
		if ((flags & WOWZHeader.FLAG_SRC) != 0)
			BufferUtils.intToByteArray(header.src, bytes, pos, 4);
		try
		{
			out.write(bytes);
		}
		catch (IOException e)
		{
			abortSend();
			throw e;
		}
		if (!header.isProtocol)
		{
			messagesSent++;
			bytesSent += header.size;
		}
		return bytes.length;
	}

	public int sendStart(OutputStream out) throws IOException
	{
		// a message that an error left unfinished no longer holds the lock
		while (sendLock.isHeldByCurrentThread())
			sendLock.unlock();
		sendLock.lock();
		if (startSent)
			return 0;
		startSent = true;
		lastInfoTime = System.currentTimeMillis();
		try
		{
			return writeProtocolMessage(out, new byte[] {WOWZUtils.PROTOCOL_MSG_START, WOWZUtils.VERSION_1});
		}
		catch (IOException e)
		{
			abortSend();
			throw e;
		}
	}

	public int sendStop(OutputStream out) throws IOException
	{
		try
		{
			int bytes = 0;
			messagesSinceInfo++;
			long now = System.currentTimeMillis();
			if (messagesSinceInfo >= WOWZUtils.SENDMSGINFO_MSG_INTERVAL || now - lastInfoTime >= WOWZUtils.SENDMSGINFO_TIME_INTERVAL)
			{
				byte[] info = new byte[14];
				info[0] = WOWZUtils.PROTOCOL_MSG_INFO;
				info[1] = WOWZUtils.PROTOCOL_MSG_INFO_DIRECTION_SEND;
				BufferUtils.longToByteArray(messagesSent, info, 2, 4);
				BufferUtils.longToByteArray(bytesSent, info, 6, 8);
				bytes = writeProtocolMessage(out, info);
				messagesSinceInfo = 0;
				lastInfoTime = now;
			}
			out.flush();
			return bytes;
		}
		finally
		{
			if (sendLock.isHeldByCurrentThread())
				sendLock.unlock();
		}
	}

	/**
	 * Releases the send lock that a failed write left held by this thread, so other threads can send.
	 */
	public void abortSend()
	{
		if (sendLock.isHeldByCurrentThread())
			sendLock.unlock();
	}

	private int writeProtocolMessage(OutputStream out, byte[] body) throws IOException
	{
		WOWZHeader header = new WOWZHeader();
		header.isProtocol = true;
		header.isTimecodeAbs = true;
		header.size = body.length;
		header.updateFlags();
		int bytes = writeHeader(out, header);
		out.write(body);
		return bytes + body.length;
	}

	/**
	 * Called with the header and the first bytes of every received message; counts the messages and
	 * body bytes that INFO messages are checked against.
	 */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] data, int off, int len)
	{
		if (!header.isProtocol)
		{
			messagesReceived++;
			bytesReceived += header.size;
		}
		return new WOWZProtocolMsgResponse();
	}

	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] data, int off, int len)
	{
		int msgType = len > 0 ? data[off] : WOWZUtils.PROTOCOL_MSG_UNKNOWN;
		if (msgType == WOWZUtils.PROTOCOL_MSG_START && len >= 2)
		{
			if (data[off + 1] != WOWZUtils.VERSION_1)
				return new WOWZProtocolMsgResponse(WOWZUtils.PROTOCOL_MSGRESPONSE_KILLCONNECTION, "version " + data[off + 1]);
			return new WOWZProtocolMsgResponse();
		}
		if (msgType == WOWZUtils.PROTOCOL_MSG_INFO && len >= 14)
		{
			if (data[off + 1] == WOWZUtils.PROTOCOL_MSG_INFO_DIRECTION_SEND)
			{
				long messages = BufferUtils.byteArrayToLong(data, off + 2, 4);
				long bytes = BufferUtils.byteArrayToLong(data, off + 6, 8);
				if (messages != (messagesReceived & 0xFFFFFFFFL) || bytes != bytesReceived)
					return new WOWZProtocolMsgResponse(WOWZUtils.PROTOCOL_MSGRESPONSE_KILLCONNECTION, "sent " + messages + "/" + bytes + ", received " + messagesReceived + "/" + bytesReceived);
			}
			return new WOWZProtocolMsgResponse();
		}
		return new WOWZProtocolMsgResponse(WOWZUtils.PROTOCOL_MSGRESPONSE_ERROR, "protocol message " + msgType);
	}
}
