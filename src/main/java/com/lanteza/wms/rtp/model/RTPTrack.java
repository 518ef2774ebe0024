package com.lanteza.wms.rtp.model;

import com.lanteza.wms.stream.MediaStream;

/**
 * The output of a depacketized RTP track: the stream its frames are written to.
 */
public class RTPTrack
{
	private MediaStream stream;

	public RTPTrack(MediaStream stream)
	{
		this.stream = stream;
	}

	public MediaStream getStream()
	{
		return stream;
	}
}
