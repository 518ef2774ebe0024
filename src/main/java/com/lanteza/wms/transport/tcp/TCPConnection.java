/*
 * Host, port, net connection and listener must be set before connect, which blocks through the
 * TCP, TLS and WOWZ handshakes. The listener hears onSessionCreate as soon as the socket is open,
 * then either onConnect or, when the server is not WOWZ, onSessionDestroy. The socket and session
 * are published under this object's lock so that disconnect and getSession can be called from
 * other threads. When the reader thread ends, it reports onDisconnect and then onSessionDestroy.
 */
package com.lanteza.wms.transport.tcp;

import android.util.Log;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.NetConnectionHandshake;
import com.lanteza.wms.netconnection.NetConnectionProcessData;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.transport.model.IConnectionActionNotify;
import com.lanteza.wms.transport.model.IConnectionConnection;
import com.lanteza.wms.transport.model.IConnectionSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A WOWZ link over TCP (TLS when secure). connect opens the socket, makes the handshake and returns;
 * a reader thread then reports the handshake to the net connection, feeds the received bytes to
 * the message pump, and reports the disconnect.
 */
public class TCPConnection implements IConnectionConnection
{
	public static final String TAG = "TCPConnection";

	private String host = null;
	private int port = 0;
	private boolean secure = false;
	private int connectTimeout = 6000;
	private INetConnection netConnection = null;
	private IConnectionActionNotify listener = null;
	private TCPSession session = null;
	private Socket socket = null;

	public boolean connect()
	{
		Socket s = null;
		try
		{
			// The socket is created unconnected so that the connect timeout below also applies to
			// TLS links.
			s = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			s.connect(new InetSocketAddress(host, port), connectTimeout);
			s.setTcpNoDelay(true);
			// The same timeout bounds the reads of the handshake, so a silent server fails connect
			// instead of hanging; it is cleared once the handshake is done.
			s.setSoTimeout(connectTimeout);
			if (secure)
			{
				SSLSocket ssl = (SSLSocket) s;
				ssl.startHandshake();
				// startHandshake checks the certificate chain but not the name, so the host is
				// checked here. A mismatch is an IOException, which the catch below turns into a
				// closed socket and false.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession()))
					throw new SSLPeerUnverifiedException("certificate does not match " + host);
			}
			TCPSession newSession = new TCPSession(s.getOutputStream());
			synchronized (this)
			{
				socket = s;
				session = newSession;
			}
			if (listener != null)
				listener.onSessionCreate(newSession, netConnection);

			int version = NetConnectionHandshake.clientHandshake(s.getInputStream(), s.getOutputStream());
			if (version == WOWZUtils.VERSION_NOTSUPPORTED)
			{
				Log.w(TAG, "no WOWZ server at " + host + ":" + port);
				s.close();
				if (listener != null)
					listener.onSessionDestroy(newSession, netConnection);
				return false;
			}
			// Zero means no read timeout, so the reader can wait for data indefinitely.
			s.setSoTimeout(0);
			newSession.setProtocol(4);
			// The transport session frames its messages with the net connection's WOWZ session,
			// the same object that counts its sent and received messages.
			newSession.setWowzSession(netConnection.getWowzSession());
			netConnection.setProtocol(4);
			netConnection.setHandshake(version);
			netConnection.setConnectionSession(newSession);
			if (listener != null)
				listener.onConnect(newSession, netConnection);

			// The reader starts only after the net connection holds its protocol, handshake
			// version and session.
			Reader reader = new Reader(s.getInputStream(), newSession);
			reader.setDaemon(true);
			reader.start();
			return true;
		}
		catch (IOException e)
		{
			Log.w(TAG, "connect " + host + ":" + port + ": " + e);
			if (s != null)
			{
				try
				{
					s.close();
				}
				catch (IOException ce)
				{
					// closing anyway
				}
			}
			return false;
		}
	}

	class Reader extends Thread
	{
		private InputStream in;
		private TCPSession readerSession;

		Reader(InputStream in, TCPSession readerSession)
		{
			this.in = in;
			this.readerSession = readerSession;
		}

		@Override
		public void run()
		{
			INetConnection conn = netConnection;
			try
			{
				// The handshake result is reported from this thread, with a null message and null
				// values.
				INetConnectionCallResult handshakeResult = conn.getHandshakeResult();
				if (handshakeResult != null)
					handshakeResult.onResult(conn, null, null);

				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) >= 0)
				{
					// Each read is appended to the session's buffer before parsing, so a message
					// split across reads is parsed once its remaining bytes arrive.
					readerSession.addData(buffer, 0, n);
					conn.incrementTotalInBytes(n);
					conn.setLastValidateTime(System.currentTimeMillis());
					NetConnectionProcessData.processNextRequest(conn, readerSession, new ArrayList());
					conn.packetComplete();
				}
			}
			catch (IOException e)
			{
				// the link is gone
			}
			finally
			{
				// This runs on end of stream and on any read error, including the one that
				// disconnect causes.
				readerSession.close();
				if (listener != null)
				{
					listener.onDisconnect(readerSession, conn);
					listener.onSessionDestroy(readerSession, conn);
				}
			}
		}
	}

	public void disconnect()
	{
		Socket s;
		synchronized (this)
		{
			s = socket;
		}
		if (s != null)
		{
			try
			{
				// Closing the socket makes the reader's blocked read throw, which ends the reader
				// and reports the disconnect.
				s.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public synchronized IConnectionSession getSession()
	{
		return session;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection nc)
	{
		this.netConnection = nc;
	}

	public boolean isSecure()
	{
		return secure;
	}

	public void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(int value)
	{
		this.connectTimeout = value;
	}

	public void setActionListener(IConnectionActionNotify listener)
	{
		this.listener = listener;
	}
}
