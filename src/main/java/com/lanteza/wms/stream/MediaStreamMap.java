/*
 * Looks streams up by id; only the create flag makes a MediaStream, so the two-argument form may
 * return null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.netconnection.INetConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * The streams of a connection by stream id.
 */
public class MediaStreamMap
{
	private Map<Integer, IMediaStream> streams = new HashMap<Integer, IMediaStream>();

	public IMediaStream getStream(INetConnection conn, int id)
	{
		return getStream(conn, id, false);
	}

	public synchronized IMediaStream getStream(INetConnection conn, int id, boolean create)
	{
		IMediaStream stream = streams.get(id);
		if (stream == null && create)
		{
			// Later lookups of this id return the same instance.
			stream = new MediaStream(conn, id);
			streams.put(id, stream);
		}
		return stream;
	}
}
