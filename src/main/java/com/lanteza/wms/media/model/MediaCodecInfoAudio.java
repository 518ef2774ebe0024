/*
 * Holds the audio parameters of a codec description (sample frequency, channel count, samples per
 * frame and object type) on top of the type, codec id and configuration bytes kept by
 * MediaCodecInfoBase. The binary form is the base record followed by four 4-byte integers.
 * serialize, deserialize and getSerializeSize must therefore stay in step with the base class and
 * with each other, and deserialize expects bytes written in that same field order. deepCopy,
 * equals and hashCode each chain to the base class first and then cover the same four fields.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	/**
	 * Sets type to 8, the value isAudio in the base class tests for, so a new object reports
	 * itself as audio.
	 */
	public MediaCodecInfoAudio()
	{
		super();
		type = 8;
	}

	/**
	 * Overload used by equals(Object). It compares the base fields first, including the
	 * codecConfig bytes by content, so two objects with matching audio settings but different
	 * config bytes are unequal.
	 */
	public boolean equals(MediaCodecInfoAudio mediaCodecInfo)
	{
		return super.equals(mediaCodecInfo) &&
				this.audioSampleFrequency == mediaCodecInfo.audioSampleFrequency &&
				this.audioChannels == mediaCodecInfo.audioChannels &&
				this.audioSamplesPerFrame == mediaCodecInfo.audioSamplesPerFrame &&
				this.audioObjectType == mediaCodecInfo.audioObjectType;
	}

	public boolean equals(Object obj)
	{
		return obj instanceof MediaCodecInfoAudio && equals((MediaCodecInfoAudio)obj);
	}

	/**
	 * Mixes in the same four fields that equals compares, so equal objects also hash equal.
	 */
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + audioSampleFrequency;
		result = 31 * result + audioChannels;
		result = 31 * result + audioSamplesPerFrame;
		result = 31 * result + audioObjectType;
		return result;
	}

	/**
	 * The base copy duplicates the codecConfig array, so the copy and the source never share it;
	 * the audio fields are plain ints.
	 */
	public void deepCopy(MediaCodecInfoAudio mediaCodecInfo)
	{
		super.deepCopy(mediaCodecInfo);
		audioSampleFrequency = mediaCodecInfo.audioSampleFrequency;
		audioChannels = mediaCodecInfo.audioChannels;
		audioSamplesPerFrame = mediaCodecInfo.audioSamplesPerFrame;
		audioObjectType = mediaCodecInfo.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	/**
	 * Base size plus four 4-byte fields. With a 40-byte codecConfig that is 52 + 16 = 68 bytes.
	 */
	public int getSerializeSize()
	{
		return super.getSerializeSize() + 16;
	}

	/**
	 * Writes the base record first and continues from the offset it returns. buf needs
	 * getSerializeSize() free bytes from offset.
	 */
	public int serialize(byte buf[], int offset)
	{
		int serializeOffset = offset;
		serializeOffset = super.serialize(buf, serializeOffset);

		BufferUtils.intToByteArray(audioSampleFrequency, buf, serializeOffset, 4);
		serializeOffset += 4;
		BufferUtils.intToByteArray(audioChannels, buf, serializeOffset, 4);
		serializeOffset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, serializeOffset, 4);
		serializeOffset += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, serializeOffset, 4);
		serializeOffset += 4;

		return serializeOffset;
	}

	/**
	 * Allocates exactly getSerializeSize() bytes, so the returned array holds one complete record
	 * and nothing more.
	 */
	public byte[] serialize()
	{
		byte[] ret = new byte[getSerializeSize()];
		serialize(ret, 0);
		return ret;
	}

	/**
	 * Reads the fields in the order serialize writes them and returns the offset just past the
	 * last one, so a caller can keep reading from there.
	 */
	public int deserialize(byte buf[], int offset, int length)
	{
		int serializeOffset = offset;
		serializeOffset = super.deserialize(buf, serializeOffset, length);

		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;

		return serializeOffset;
	}

	public String toString()
	{
		// For codec ids 10 and 2 the object type is shown as a profile name through AACUtils; for
		// any other id it is printed as a plain number.
		return String.format(FLVUtils.replace(5, ""),
				FLVUtils.audioCodecToString(codecId),
				audioChannels, audioSampleFrequency, audioSamplesPerFrame,
				(codecId == 10 || codecId == 2) ?
						AACUtils.profileObjectTypeToString(audioObjectType) : Integer.toString(audioObjectType));
	}

	public String toCodecsStr()
	{
		// Default result for any codec id not matched by a case below.
		String ret = Base64.split("", 205);
		switch(getCodecId())
		{
			case 0: ret = Base64.split("", 3);			break;
			case 1: ret = Base64.split("", 4);			break;
			case 2:
				ret = Base64.split("", 405) + getAudioObjectType();		break;
			case 3: ret = Base64.split("", -119);			break;
			case 4: ret = Base64.split("", 111);			break;
			case 5: ret = Base64.split("", 3);			break;
			case 6: ret = FLVUtils.replace(1827, "");		break;
			case 7: ret = Base64.split("", -2);			break;
			case 8: ret = Base64.split("", -27);			break;
			case 9: ret = Base64.split("", -3);			break;
			// Ids 2 and 15 always append the object type. Id 10 appends it only when it is
			// positive and otherwise uses a fixed string, so an unset type of 0 is never appended
			// here.
			case 10:
				ret = (getAudioObjectType() > 0) ? Base64.split("", 6) + getAudioObjectType() : FLVUtils.replace(825, "");	break;
			case 11: ret = Base64.split("", 103);			break;
			case 15: ret = FLVUtils.replace(2, "") + getAudioObjectType();	break;
		}

		return ret;
	}
}
