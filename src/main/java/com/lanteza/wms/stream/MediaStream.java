package com.lanteza.wms.stream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream of a connection. As a source (new MediaStream()) it is fed packets with addPacket and
 * keeps the last WINDOW milliseconds of them, its codec config packets and its metadata, for a
 * publisher to read. As a stream created on the server it hands status callbacks on: command
 * messages to the onStatus callback, data messages to the onPlayStatus callback.
 */
public class MediaStream implements IMediaStream
{
	public static final long WINDOW = 5000;

	private INetConnection client = null;
	private int src = 0;
	private IMediaStreamCallback onStatus = null;
	private IMediaStreamCallback onPlayStatus = null;

	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private long nextSeq = 0;
	private AMFPacket onMetaData = null;
	private AMFPacket audioCodecConfig = null;
	private AMFPacket videoCodecConfig = null;
	private boolean audioReady = false;
	private boolean videoReady = false;

	public MediaStream()
	{
	}

	public MediaStream(INetConnection client, int src)
	{
		this.client = client;
		this.src = src;
	}

	/**
	 * Adds a packet of the source: codec config packets and metadata are kept aside, the others join
	 * the window. Audio is ready at its codec config (AAC) or first packet, video at its codec config
	 * (H.264) or first packet.
	 */
	public synchronized void addPacket(AMFPacket packet)
	{
		int type = packet.getType();
		if (type == 8 && packet.getSize() > 0)
		{
			if (FLVUtils.isAudioCodecConfig(packet))
			{
				audioCodecConfig = packet;
				audioReady = true;
				return;
			}
			audioReady |= FLVUtils.getAudioCodec(packet) != 10;
		}
		else if (type == 9 && packet.getSize() > 0)
		{
			if (FLVUtils.isVideoCodecConfig(packet))
			{
				videoCodecConfig = packet;
				videoReady = true;
				return;
			}
			videoReady |= FLVUtils.getVideoCodec(packet) != 7;
		}
		else if ((type == 18 || type == 15) && FLVUtils.isOnMetadataPacket(packet))
		{
			onMetaData = packet;
			return;
		}
		packet.setSeq(nextSeq++);
		packets.add(packet);
		long oldest = packet.getAbsTimecode() - WINDOW;
		while (packets.size() > 1 && packets.get(0).getAbsTimecode() < oldest)
			packets.remove(0);
	}

	public int getSrc()
	{
		return src;
	}

	public INetConnection getClient()
	{
		return client;
	}

	public void setNetConnection(INetConnection conn)
	{
		this.client = conn;
	}

	public AMFObj getRespAMFDataObj()
	{
		return client == null ? null : client.getRespAMFDataObj(this);
	}

	public synchronized List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>(packets);
	}

	public synchronized boolean isPublishAudioReady()
	{
		return audioReady;
	}

	public synchronized boolean isPublishVideoReady()
	{
		return videoReady;
	}

	public synchronized AMFPacket getOnMetaData(long timecode)
	{
		return onMetaData;
	}

	public synchronized AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return audioCodecConfig;
	}

	public synchronized AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return videoCodecConfig;
	}

	public void handleCallback(RequestFunction function)
	{
		int type = function.getType();
		IMediaStreamCallback callback = (type == 18 || type == 15) ? onPlayStatus : onStatus;
		AMFDataList params = function.getMessage();
		if (callback != null && params != null)
			callback.onCallback(this, function, params);
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		onStatus = callback;
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		onPlayStatus = callback;
	}
}
