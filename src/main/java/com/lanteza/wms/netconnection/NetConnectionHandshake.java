package com.lanteza.wms.netconnection;

import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The WOWZ handshake: the client sends its 64-byte hello, the server answers with its own, and each
 * side tells the peer's version by comparing them (WOWZUtils.getWOWZClientVersion/ServerVersion).
 */
public class NetConnectionHandshake
{
	public static final int HANDSHAKE_SIZE = 64;

	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = signature(0x3D);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = signature(0x5B);

	private static byte[] signature(int seed)
	{
		byte[] bytes = new byte[HANDSHAKE_SIZE];
		int value = seed;
		for (int i = 0; i < bytes.length; i++)
		{
			value = (value * 29 + 17) & 0xFF;
			bytes[i] = (byte)value;
		}
		return bytes;
	}

	/**
	 * Client side: returns the server's WOWZ version, VERSION_NOTSUPPORTED when its answer is not a
	 * WOWZ server hello.
	 */
	public static int clientHandshake(InputStream in, OutputStream out) throws IOException
	{
		out.write(clientHandshakeRTMPFLASH10_wowz1);
		out.flush();
		byte[] reply = new byte[HANDSHAKE_SIZE];
		int read = 0;
		while (read < reply.length)
		{
			int n = in.read(reply, read, reply.length - read);
			if (n < 0)
				throw new IOException("handshake cut off");
			read += n;
		}
		return WOWZUtils.getWOWZServerVersion(reply, 0);
	}
}
