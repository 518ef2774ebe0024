/*
 * Writes one AMF packet to an output stream as a WOWZ chunk. The timecode is computed against the
 * last absolute timecode held in the AMFObj, and that state is updated on every call. Output is
 * written only when the stream reports protocol 4; the session frames each chunk with sendStart, a
 * header, the payload and sendStop.
 */
package com.lanteza.wms.util;

import android.util.Log;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class StreamUtils
{

	public static final String TAG = "StreamUtils";

	// write a packet to the output stream as a WOWZ chunk
	public static int packetOutput(OutputStream outStm, IMediaStream mediaStream, AMFPacket amf, long timecode,
			AMFObj amfObj, byte medpkt[], int audcap)
	{
		// Delegates with isRTP set to true.
		return packetOutput(outStm, mediaStream, amf, timecode, amfObj, medpkt, audcap, true);
		
	}
	
	// write a packet to the output stream as a WOWZ chunk
	public static int packetOutput(OutputStream outStm, IMediaStream mediaStream, AMFPacket amf, long timecode,
			AMFObj amfObj, byte medpkt[], int audcap, boolean isRTP)
	{
		int bytesSent = 0;
		try
		{
			byte[] data = amf.getData();
			int protocol = WOWZUtils.getProtocol(outStm);
			
			int cid = amfObj.getId();
			int src = mediaStream.getSrc();
			int size = 0;
		
			if (data != null)
				size = data.length;
			
			int type = amf.getType();
			
			boolean isRelative = true;
			// The timecode is sent as a delta from the previous absolute value, unless this is the
			// object's first packet or time went backwards. Example: a previous value of 1000 and
			// a timecode of 1040 send a relative 40, while a timecode of 900 sends an absolute
			// 900.
			if (amfObj.isNew() || timecode < amfObj.getAbsTimecode())
			{
				isRelative = false;
			}
			long outTimecode = (isRelative) ? timecode - amfObj.getAbsTimecode() : timecode;
			// The stored absolute timecode and the new flag are updated before the protocol check,
			// so they change even when nothing is written.
			amfObj.setAbsTimecodeLong(timecode);
			amfObj.setNew(false);
			if (protocol == 4)
			{
				WOWZSession session = WOWZUtils.getWOWZSession(outStm);
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = outTimecode;
				header.isTimecodeAbs = !isRelative;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();

				amfObj.setSize(size);
				amfObj.setType(type);
				// An absolute header stores 0 as the cached timecode and records that the last
				// send was absolute.
				amfObj.setTimecode((isRelative) ? outTimecode : 0);
				amfObj.setLastSentAbsTimecode(!isRelative);
				amfObj.setSrc(src);

				bytesSent += session.sendStart(outStm);
				bytesSent += session.writeHeader(outStm, header);
				// An empty or null payload still produces a start marker, a header and a stop
				// marker.
				if (size > 0)
				{
					outStm.write(data, 0, size);
					bytesSent += size;
				}
				// The return value counts the header, framing and payload bytes written.
				bytesSent += session.sendStop(outStm);

			}
		}
		catch (Exception e)
		{
			Log.e(FLVUtils.replace(30, "MkrdcnQqok{"), FLVUtils.replace(3, "eevrH}}z~x-")+e.toString());
			e.printStackTrace();
			// On any exception the session's send is aborted, so a partial chunk is not left open,
			// and the bytes counted so far are still returned.
			WOWZSession session = WOWZUtils.getWOWZSession(outStm);
			if (session != null)
				session.abortSend();
		}
		return (bytesSent);
	}
}
