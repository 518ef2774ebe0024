/*
 * Shared state and binary layout for codec descriptions: a media type, a codec id, an optional
 * configuration byte array, and a version byte read back during deserialization. Subclasses call
 * serialize and deserialize here first and then append their own fields after the returned offset.
 * This record's layout therefore decides where the subclass fields start.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize, from the leading byte of the record; subclasses read it to decide
	 * which later fields are present.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{
	}

	/**
	 * Copies the array contents rather than the reference, so later changes to one object's bytes
	 * don't show in the other. A null source config leaves this one null.
	 */
	public void deepCopy(MediaCodecInfoBase mediaCodecInfo)
	{
		this.type = mediaCodecInfo.type;
		this.codecId = mediaCodecInfo.codecId;

		this.codecConfig = null;
		if(mediaCodecInfo.codecConfig != null)
		{
			this.codecConfig = new byte[mediaCodecInfo.codecConfig.length];
			System.arraycopy(mediaCodecInfo.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase mediaCodecInfo)
	{
		return mediaCodecInfo != null &&
				this.type == mediaCodecInfo.type &&
				this.codecId == mediaCodecInfo.codecId &&
				Arrays.equals(this.codecConfig, mediaCodecInfo.codecConfig);

	}

	public boolean equals(Object obj)
	{
		return obj instanceof MediaCodecInfoBase && equals((MediaCodecInfoBase)obj);
	}

	/**
	 * Hashes the config by content with Arrays.hashCode, matching the Arrays.equals comparison
	 * used by equals.
	 */
	public int hashCode()
	{
		int result = 17;
		result = 31 * result + type;
		result = 31 * result + codecId;
		result = 31 * result + ((codecConfig == null) ? 0 : Arrays.hashCode(codecConfig));
		return result;
	}

	public void setType(int packetType)
	{
		type = packetType;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte [] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	/**
	 * A fixed 12-byte header (1 version byte, 4 for type, 4 for codec id, 3 for the config length)
	 * plus the config bytes. A null config costs only the header.
	 */
	public int getSerializeSize()
	{
		return ((codecConfig != null)?codecConfig.length:0) + 3 + 9;
	}

	public int serialize(byte buf[], int offset)
	{
		int serializeOffset = offset;
		// Always writes 2 as the leading version byte, which deserialize reads back into version.
		buf[serializeOffset++] = (2);
		BufferUtils.intToByteArray(type, buf, serializeOffset, 4);
		serializeOffset += 4;
		BufferUtils.intToByteArray(codecId, buf, serializeOffset, 4);
		serializeOffset += 4;

		if(codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, buf, serializeOffset, 3);
			serializeOffset += 3;
			System.arraycopy(codecConfig, 0, buf, serializeOffset, codecConfig.length);
			serializeOffset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buf, serializeOffset, 3);
			serializeOffset += 3;
		}

		return serializeOffset;
	}

	/**
	 * A stored length of 0 allocates no array. The returned offset points just past the config
	 * bytes, where a subclass continues reading.
	 */
	public int deserialize(byte buf[], int offset, int length)
	{
		int serializeOffset = offset;
		version = buf[serializeOffset++];
		type = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;
		codecId = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;

		int codecInfoSize = BufferUtils.byteArrayToInt(buf, serializeOffset, 3);
		serializeOffset += 3;

		if(codecInfoSize > 0)
		{
			codecConfig = new byte[codecInfoSize];
			System.arraycopy(buf, serializeOffset, codecConfig, 0, codecInfoSize);
			serializeOffset += codecInfoSize;
		}

		return serializeOffset;
	}

	public String toCodecsStr()
	{
		return Base64.split("",-6);
	}

}
