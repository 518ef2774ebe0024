/*
 * Keeps incoming bytes in one growable array, guarded by the session's monitor. addData appends at
 * receivedLength, and getData copies from the front and shifts the rest down. The read, delivered
 * and written counters are kept under that same lock. Outgoing bytes go through the inner
 * SessionOutputStream, which serializes writers on the raw stream and then counts the bytes. A
 * write that throws closes the raw stream instead of reporting the error.
 */
package com.lanteza.wms.transport.tcp;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.transport.model.IConnectionOutputStream;
import com.lanteza.wms.transport.model.IConnectionSession;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A transport session over an output stream (a socket's): writes go straight out, received bytes
 * wait in a buffer (addData) until the message pump takes them (getData).
 */
public class TCPSession implements IConnectionSession
{
	private final OutputStream out;
	private final SessionOutputStream outputStream = new SessionOutputStream();
	/**
	 * Holds the undelivered bytes in arrival order from index 0; addData may enlarge it and
	 * nothing shrinks it.
	 */
	private byte[] received = new byte[8192];
	private int receivedLength = 0;
	private long bytesWritten = 0;
	private long bytesRead = 0;
	private long bytesDelivered = 0;
	private int protocol = 0;
	private WOWZSession wowzSession = null;

	public TCPSession(OutputStream out)
	{
		this.out = out;
	}

	/**
	 * Bytes received from the peer.
	 */
	public synchronized void addData(byte[] data, int offset, int length)
	{
		if (receivedLength + length > received.length)
		{
			// Doubles the array, or grows to the exact need if that is larger: with 8000 of 8192
			// held, 500 more gives 16384 and 20000 more gives 28000.
			byte[] grown = new byte[Math.max(received.length * 2, receivedLength + length)];
			System.arraycopy(received, 0, grown, 0, receivedLength);
			received = grown;
		}
		System.arraycopy(data, offset, received, receivedLength, length);
		receivedLength += length;
		bytesRead += length;
	}

	public synchronized int getData(byte[] buffer, int offset, int length)
	{
		int n = Math.min(length, receivedLength);
		System.arraycopy(received, 0, buffer, offset, n);
		// Moves the unread tail to index 0, so each call copies everything still buffered; with
		// nothing buffered n is 0 and nothing moves.
		System.arraycopy(received, n, received, 0, receivedLength - n);
		receivedLength -= n;
		bytesDelivered += n;
		return n;
	}

	public synchronized int getDataLenth()
	{
		return receivedLength;
	}

	public synchronized long getBytesWritten()
	{
		return bytesWritten;
	}

	public synchronized long getBytesPendingDelivery()
	{
		return receivedLength;
	}

	public synchronized long getBytesRead()
	{
		return bytesRead;
	}

	public synchronized long getBytesDelivered()
	{
		return bytesDelivered;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	/**
	 * A failed write closes the session.
	 */
	public void write(byte[] data, int offset, int length)
	{
		try
		{
			// Goes through SessionOutputStream so the write is serialized and counted; the caller
			// never sees the IOException.
			outputStream.write(data, offset, length);
		}
		catch (IOException e)
		{
			close();
		}
	}

	public void close()
	{
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession session)
	{
		this.wowzSession = session;
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	class SessionOutputStream extends OutputStream implements IConnectionOutputStream
	{
		public void write(int b) throws IOException
		{
			write(new byte[] {(byte)b}, 0, 1);
		}

		public void write(byte[] data, int offset, int length) throws IOException
		{
			// Locks the raw stream rather than the session, so concurrent writers cannot
			// interleave chunks while addData and the getters stay unblocked; the counter is
			// updated afterwards under the session lock.
			synchronized (out)
			{
				out.write(data, offset, length);
			}
			synchronized (TCPSession.this)
			{
				bytesWritten += length;
			}
		}

		public void flush() throws IOException
		{
			out.flush();
		}

		public int getProtocol()
		{
			return protocol;
		}

		public WOWZSession getWOWZSession()
		{
			return wowzSession;
		}
	}
}
