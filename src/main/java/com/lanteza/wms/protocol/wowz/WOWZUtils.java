/*
 * Static helpers for a WOWZ session. The two version checks compare 64 bytes of an incoming
 * handshake against a fixed pattern held in NetConnectionHandshake. The two stream helpers read
 * the protocol or the session from an output stream only when it is an IConnectionOutputStream.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.wms.netconnection.NetConnectionHandshake;
import com.lanteza.wms.transport.model.IConnectionOutputStream;

import java.io.OutputStream;

public class WOWZUtils {

	public static final String TAG = "WOWZSession";

	public static final int VERSION_NOTSUPPORTED = 0;
	public static final int VERSION_1 = 1;

	public static final int TYPE_SERVER = 0;
	public static final int TYPE_CLIENT = 0;

	public static final int MIN_FIRSTCHUNK_SIZE	= 512;
	public static final int MIN_HEADER_SIZE		= 7;
	public static final int MAX_HEADER_SIZE		= 20;

	public static final int PROTOCOL_MSG_UNKNOWN = -1;
	public static final int PROTOCOL_MSG_START = 0x01;
	public static final int PROTOCOL_MSG_INFO = 0x02;
	public static final int PROTOCOL_MSG_INFO_DIRECTION_SEND = 0x01;
	public static final int PROTOCOL_MSG_INFO_DIRECTION_RECV = 0x02;

	public static final int PROTOCOL_MSGRESPONSE_OK = 0x00;
	public static final int PROTOCOL_MSGRESPONSE_ERROR = 0x01;
	public static final int PROTOCOL_MSGRESPONSE_KILLCONNECTION = 0x02;

	public static final int SENDMSGINFO_TIME_INTERVAL = 2500;
	public static final int SENDMSGINFO_MSG_INTERVAL = 250;

	// returns version number
	public static int getWOWZClientVersion(byte[] data, int idx)
	{	
		// Reads data[idx] through data[idx+63], so the caller must supply at least 64 bytes from
		// idx or an ArrayIndexOutOfBoundsException results; the first mismatching byte returns
		// VERSION_NOTSUPPORTED at once.
		for(int i=0;i<64;i++)
		{
			if (NetConnectionHandshake.clientHandshakeRTMPFLASH10_wowz1[i] != data[idx+i])
				return VERSION_NOTSUPPORTED;
		}
		return VERSION_1;
	}

	// returns version number
	public static int getWOWZServerVersion(byte[] data, int idx)
	{	
		for(int i=0;i<64;i++)
		{
			if (NetConnectionHandshake.clientHandshakeRTMPFMS3_wowz1[i] != data[idx+i])
				return VERSION_NOTSUPPORTED;
		}
		return VERSION_1;
	}

	public static int getProtocol(OutputStream os)
	{
		if (os instanceof IConnectionOutputStream)
		{
			IConnectionOutputStream cos = (IConnectionOutputStream)os;
			return cos.getProtocol();
		}
		// Any other stream type, including null because instanceof is false for null, yields the
		// fixed value 4.
		return 4;
	}
	
    public static WOWZSession getWOWZSession(OutputStream os)
    {
		if (os instanceof IConnectionOutputStream)
		{
			IConnectionOutputStream cos = (IConnectionOutputStream)os;
			return cos.getWOWZSession();
		}
		return null;
    }
}
