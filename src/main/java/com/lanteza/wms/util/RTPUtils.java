/*
 * Builds H.264 decoder configuration records from an SPS and a list of PPS units. It can also wrap
 * such a record in an FLV-style AVC sequence-header video tag.
 */
package com.lanteza.wms.util;

import java.util.Iterator;
import java.util.List;

public class RTPUtils
{
  public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList,byte[] profile)
  {
	 byte[] out=null;
	byte[] buffer = formatH264CodecConfig(sps, ppsList,profile);
	if (buffer != null)
	{
		// Five header bytes go before the record. 0x17 is the FLV key-frame flag (1) combined with
		// codec id 7, which is H.264. The next byte, 0, marks a sequence header, and three zero
		// bytes follow for the composition time.
		out = new byte[5 + buffer.length];
		out[0] = (byte) 0x17;
		out[1] = 0; // AVC sequence header, not a NAL unit
		out[2] = 0;
		out[3] = 0;
		out[4] = 0;
		System.arraycopy(buffer,0,out,5,buffer.length);
	}
		return out;
  }	
  public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList,byte[] profile)
  {
	// The eight fixed bytes are the version, three profile bytes, 0xFF, 0xE1 and a two-byte SPS
	// length. One more byte holds the PPS count, and each PPS adds two length bytes. Example: an
	// SPS of 10 bytes and one PPS of 4 bytes give 8+10+1+(4+2) = 25 bytes.
	int outlen = 8 + sps.length + 1;
	Iterator<byte[]> it = ppsList.iterator();
	while(it.hasNext())
	{
		byte[] pps = it.next();
		outlen += (pps.length+2);
	}

	byte[] out = new byte[outlen];
	int pos=0;
	
	out[pos++] = 1; // version
	// if profile is present copy the profile flags from there
	boolean profilePresent = false;
	if (profile!=null && profile.length>=3)
	{
		profilePresent = true;
		out[pos++] = profile[0];
		out[pos++] = profile[1];
		out[pos++] = profile[2];
	}
	if (!profilePresent)
	{
		// Without a usable profile array, the profile, compatibility and level bytes come from
		// sps[1..3]. The SPS must then be at least 4 bytes long.
		out[pos++] = sps[1];
		out[pos++] = sps[2];
		out[pos++] = sps[3];
	}
	// In the AVC configuration record, 0xFF sets 4-byte NAL length fields and 0xE1 declares
	// exactly one SPS.
	out[pos++] = (byte)0xFF;
	out[pos++] = (byte)0xE1;
	out[pos++] = (byte) ((sps.length >> 8) & 0xFF);
	out[pos++] = (byte) (sps.length & 0xFF);
	System.arraycopy(sps,0,out,pos,sps.length);
	pos += sps.length;

	// The PPS count is stored in one byte, so a list longer than 255 would wrap.
	out[pos++] = (byte) (ppsList.size() & 0xFF);
	it = ppsList.iterator();
	while(it.hasNext())
	{
		byte[] pps = it.next();
		out[pos+0] = (byte) ((pps.length >> 8) & 0xFF);
		out[pos+1] = (byte) (pps.length & 0xFF);
		System.arraycopy(pps,0,out,pos+2,pps.length);
		pos += (2+pps.length);
	}
	
	return out;
  }
}
