package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Parses a video codec configuration
	 * @param codecId The codec id
	 * @param codecConfig The codec configuration bytes
	 * @return The codec configuration object, or null if the codec is not supported
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		ICodecConfigInfoVideo ret = null;

		switch (codecId)
		{
			case 7:
				ret = H264Utils.decodeAVCC(codecConfig);
				break;
		}

		return ret;
	}
}
