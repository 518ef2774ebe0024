package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.ArrayList;
import java.util.List;

public class RTPPacket
{
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	protected long timeoffset = 0;
	protected int size = 0;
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

	public void write(RTPTrack outTrk, long timecode, boolean detectFirst)
	{
		
	}

	public byte[] toArray()
	{
		byte[] data = null;

		int nFrags = fragments.size();
		if (nFrags <= 0)
			return data;
		
		// a single fragment starting at offset 0 is returned without copying
		if (nFrags == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0)
				data = fragment.getBuffer();
		}
		
		if (data == null)
		{
			int offset = 0;
			data = new byte[size];
			for(IPacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, offset, fragment.getLen());
				offset += fragment.getLen();
			}
		}
		return data;
	}

	public void h264StartCodesToLengths()
	{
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
