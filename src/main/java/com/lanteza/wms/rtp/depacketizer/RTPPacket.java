/*
 * Holds one media frame as an ordered list of byte-range fragments, along with its sequence
 * number, RTP timecode, millisecond timecode and composition offset, and turns it into an
 * FLV-style AMF packet on an RTPTrack's stream. addFragment and clearFragments keep size equal to
 * the sum of the fragment lengths, and toArray, getBytes and write all rely on that total. For
 * H.264, Annex-B fragments are gathered first. h264StartCodesToLengths then rewrites them as
 * length-prefixed NAL units in one fragment, and write's frame-type detection walks those 4-byte
 * lengths.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacket
{
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	protected long timeoffset = 0;
	/**
	 * Total bytes across the fragments. setSize and incSize change it without touching the list,
	 * and toArray allocates exactly this many bytes.
	 */
	protected int size = 0;
	/**
	 * With these defaults, write takes the video branch and, with codec 7, the five-byte H.264
	 * prefix.
	 */
	protected int type = 9;
	protected int codec = 7;
	protected int frameType = 0;
	protected boolean debugLog = false;
	
	protected boolean isRTPPacketDebug = false;
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	protected boolean sendCodecConfigChanges = false;
	
	
	public RTPPacket()
	{
		
	}

	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}
	
	public byte[] getBytes(int len)
	{
		// Copies at most min(len, size) bytes from the fragments in order, cutting the last
		// fragment it reaches; returns null when that count is zero or less. Example: fragments of
		// 4 and 6 bytes with len 7 give 4 bytes, then 3.
		int bytesOut = Math.min(len, size);
		if (bytesOut <= 0)
			return null;

		int remain = bytesOut;
		byte[] data = new byte[bytesOut];
		int offset = 0;
		for(IPacketFragment fragment : fragments)
		{
			int dstLen = remain;
			if (dstLen > fragment.getLen())
				dstLen = fragment.getLen();
			
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, offset, dstLen);
			offset += dstLen;
			remain -= dstLen;
			
			if (offset >= len)
				break;
		}
		
		return data;
	}
	
	@Override
	public RTPPacket clone()
	{
		RTPPacket packet = new RTPPacket();
		packet.seq = this.seq;
		packet.timecode = this.timecode;
		packet.timecodeMillis = this.timecodeMillis;
		packet.timeoffset = this.timeoffset;
		packet.size = this.size;
		packet.type = this.type;
		packet.codec = this.codec;
		packet.frameType = this.frameType;
		packet.debugLog = this.debugLog;
		packet.isRTPPacketDebug = this.isRTPPacketDebug;
		packet.nalUnitFilter = this.nalUnitFilter;
		packet.isISliceKey = this.isISliceKey;
		packet.isAllISliceKey = this.isAllISliceKey;
		packet.getProperties = this.getProperties;
		packet.fixH264WrappingProblems = this.fixH264WrappingProblems;
		// The list is new but holds the same fragment objects, so the clone shares its bytes with
		// this packet.
		packet.fragments.addAll(this.fragments);
		return packet;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}
	
	public IPacketFragment getFirstFragment()
	{
		IPacketFragment data = null;
		if (fragments.size() > 0)
			data = fragments.get(0);
		
		return data;
	}
	
	public IPacketFragment getLastFragment()
	{
		IPacketFragment data = null;
		int n = fragments.size();
		if (n > 0)
			data = fragments.get(n-1);
		
		return data;
	}

	public long getSeq()
	{
		return seq;
	}
	public void setSeq(long seq)
	{
		this.seq = seq;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public int getSize()
	{
		return size;
	}
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public void incSize(int size)
	{
		this.size += size;
	}
	
	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}
	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
	
	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}
 	
	public void addFragment(int index, PacketFragment fragment)
	{
		fragments.add(index, fragment);
		size += fragment.getLen();
	}
	
	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}
	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}
	
	public void write(RTPTrack outTrk, long timecode)
	{
		write(outTrk, timecode, false);
	}

	/**
	 * Writes the payload to the track's stream as an FLV-style packet. H.264 payloads hold NAL units
	 * with 4-byte lengths (see h264StartCodesToLengths); with detectFirst the frame type comes from
	 * the first slice NAL unit (IDR: key frame), else from frameType.
	 */
	public void write(RTPTrack outTrk, long timecode, boolean detectFirst)
	{
		// payload may be the fragment's own buffer (see toArray); it is only read here and copied
		// into a new array.
		byte[] payload = toArray();
		if (payload == null || outTrk == null || outTrk.getStream() == null)
			return;
		int prefix = 1;
		int firstByte;
		if (type == 9)
		{
			int ft = frameType;
			if (detectFirst && codec == 7)
			{
				// Each step reads a 4-byte length at pos and skips that many bytes plus the length
				// itself; the first NAL type from 1 to 5 decides. Example: 00 00 00 05 65 gives
				// 0x65 & 0x1F = 5, so ft = 1; type 1 gives 2.
				for (int pos = 0; pos + 4 < payload.length; pos += 4 + BufferUtils.byteArrayToInt(payload, pos, 4))
				{
					int nalType = payload[pos + 4] & 0x1F;
					if (nalType >= 1 && nalType <= 5)
					{
						ft = (nalType == 5) ? 1 : 2;
						break;
					}
				}
			}
			// Frame type goes in the high nibble and codec in the low nibble; e.g. ft 1 with codec
			// 7 gives 0x17.
			firstByte = (ft << 4) | codec;
			// H.264 frames take the header byte, a packet-type byte and three bytes of composition
			// offset.
			if (codec == 7)
				prefix = 5;
		}
		else
		{
			// For other types the codec goes in the high nibble with all four low bits set; codec
			// 10 adds one packet-type byte.
			firstByte = (codec << 4) | 0x0F;
			if (codec == 10)
				prefix = 2;
		}
		byte[] data = new byte[prefix + payload.length];
		data[0] = (byte)firstByte;
		if (prefix > 1)
			data[1] = 1; // a frame, not codec config
		// timeoffset fills the three bytes after the packet-type byte.
		if (prefix == 5)
			BufferUtils.longToByteArray(timeoffset, data, 2, 3);
		System.arraycopy(payload, 0, data, prefix, payload.length);
		outTrk.getStream().addPacket(new AMFPacket(type, timecode, data));
	}

	public byte[] toArray()
	{
		byte[] data = null;

		int nFrags = fragments.size();
		if (nFrags <= 0)
			return data;
		
		// a single fragment that covers its whole buffer is returned without copying
		if (nFrags == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			// Callers then get the fragment's own array, so writing to it changes the packet.
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				data = fragment.getBuffer();
		}
		
		if (data == null)
		{
			int offset = 0;
			// Otherwise copies every fragment into a new array of size bytes, which relies on size
			// matching the fragment lengths.
			data = new byte[size];
			for(IPacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, offset, fragment.getLen());
				offset += fragment.getLen();
			}
		}
		return data;
	}

	/**
	 * Turns an Annex-B payload (NAL units after 00 00 01 or 00 00 00 01 start codes) into NAL units
	 * with 4-byte big-endian lengths, held in one fragment.
	 */
	public void h264StartCodesToLengths()
	{
		byte[] data = toArray();
		if (data == null)
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
		int nalStart = -1;
		int i = 0;
		// Runs up to and including data.length so the last NAL unit is flushed at end of input;
		// bytes before the first start code are dropped because nalStart is still -1.
		while (i <= data.length)
		{
			boolean startCode = i + 2 < data.length && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
			if (startCode || i == data.length)
			{
				if (nalStart >= 0)
				{
					int nalEnd = i;
					// a zero before the next start code belongs to a 4-byte start code
					while (startCode && nalEnd > nalStart && data[nalEnd - 1] == 0)
						nalEnd--;
					// Example: 00 00 00 01 67 AA 00 00 01 68 BB becomes 00 00 00 02 67 AA 00 00 00
					// 02 68 BB.
					byte[] length = new byte[4];
					BufferUtils.intToByteArray(nalEnd - nalStart, length, 0, 4);
					out.write(length, 0, 4);
					out.write(data, nalStart, nalEnd - nalStart);
				}
				if (i == data.length)
					break;
				// Skips the three start-code bytes, so the NAL unit begins right after them.
				i += 3;
				nalStart = i;
			}
			else
				i++;
		}
		// With no start code found, the fragments are left unchanged.
		if (nalStart < 0)
			return;
		byte[] lengths = out.toByteArray();
		clearFragments();
		addFragment(new PacketFragment(lengths, 0, lengths.length));
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}
}
