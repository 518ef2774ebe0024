package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;

import java.util.List;

/**
 * A media stream: the local source whose packets are published, or the stream that a connection
 * created on the server, which receives its status callbacks.
 */
public interface IMediaStream
{
	/**
	 * The stream id sent in message headers.
	 */
	public int getSrc();

	public INetConnection getClient();

	public void setNetConnection(INetConnection conn);

	public AMFObj getRespAMFDataObj();

	/**
	 * The recent packets, their sequence numbers rising.
	 */
	public List<AMFPacket> getPlayPackets();

	public boolean isPublishAudioReady();

	public boolean isPublishVideoReady();

	public AMFPacket getOnMetaData(long timecode);

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public void handleCallback(RequestFunction function);

	public void registerOnStatus(IMediaStreamCallback callback);

	public void registerOnPlayStatus(IMediaStreamCallback callback);
}
