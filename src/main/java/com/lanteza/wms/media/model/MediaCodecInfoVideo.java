/*
 * Describes a video codec: coded frame size, display size, profile, level and frame rate, layered
 * on the type, codec id and configuration bytes kept by MediaCodecInfoBase. It also answers the
 * ICodecConfigInfoVideo getters from these same fields. Serialization writes the base record, then
 * six 4-byte integers, then the frame rate as the 8-byte bit pattern of the double. deserialize
 * reads the frame rate only when the record's version byte and the given length allow it.
 * deepCopy, equals and hashCode all chain to the base class and then cover the same seven fields.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0;

	/**
	 * Sets type to 9, the value isVideo in the base class tests for.
	 */
	public MediaCodecInfoVideo()
	{
		super();
		type = 9;
	}

	public void deepCopy(MediaCodecInfoVideo mediaCodecInfo)
	{
		super.deepCopy(mediaCodecInfo);
		videoWidth = mediaCodecInfo.videoWidth;
		videoHeight = mediaCodecInfo.videoHeight;
		displayWidth = mediaCodecInfo.displayWidth;
		displayHeight = mediaCodecInfo.displayHeight;
		videoProfile = mediaCodecInfo.videoProfile;
		videoLevel = mediaCodecInfo.videoLevel;
		frameRate = mediaCodecInfo.frameRate;
	}

	/**
	 * frameRate is compared with ==, so both sides must hold exactly the same double value to
	 * match.
	 */
	public boolean equals(MediaCodecInfoVideo mediaCodecInfo)
	{
		return super.equals(mediaCodecInfo) &&
				this.videoWidth == mediaCodecInfo.videoWidth &&
				this.videoHeight == mediaCodecInfo.videoHeight &&
				this.displayWidth == mediaCodecInfo.displayWidth &&
				this.displayHeight == mediaCodecInfo.displayHeight &&
				this.videoProfile == mediaCodecInfo.videoProfile &&
				this.videoLevel == mediaCodecInfo.videoLevel &&
				this.frameRate == mediaCodecInfo.frameRate;
	}

	public boolean equals(Object obj)
	{
		return obj instanceof MediaCodecInfoVideo && equals((MediaCodecInfoVideo)obj);
	}

	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + videoWidth;
		result = 31 * result + videoHeight;
		result = 31 * result + displayWidth;
		result = 31 * result + displayHeight;
		result = 31 * result + videoProfile;
		result = 31 * result + videoLevel;
		// Splits the frame rate's 64-bit pattern into its high and low 32-bit halves and mixes
		// each in like an int field, in line with the frameRate check in equals.
		long f = Double.doubleToLongBits(frameRate);
		result = 31 * result + (int)(f >>> 32);
		result = 31 * result + (int)(f & 0xFFFFFFFF);
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	/**
	 * Base size plus six 4-byte ints (24) and the 8-byte frame rate. With a 40-byte codecConfig
	 * that is 52 + 32 = 84 bytes.
	 */
	public int getSerializeSize()
	{
		return super.getSerializeSize() + 24 + 8;
	}

	public int serialize(byte buf[], int offset)
	{
		int serializeOffset = offset;
		serializeOffset = super.serialize(buf, serializeOffset);

		BufferUtils.intToByteArray(videoWidth, buf, serializeOffset, 4);
		serializeOffset += 4;
		BufferUtils.intToByteArray(videoHeight, buf, serializeOffset, 4);
		serializeOffset += 4;
		BufferUtils.intToByteArray(displayWidth, buf, serializeOffset, 4);
		serializeOffset += 4;
		BufferUtils.intToByteArray(displayHeight, buf, serializeOffset, 4);
		serializeOffset += 4;
		BufferUtils.intToByteArray(videoProfile, buf, serializeOffset, 4);
		serializeOffset += 4;
		BufferUtils.intToByteArray(videoLevel, buf, serializeOffset, 4);
		serializeOffset += 4;

		// Stores the raw IEEE 754 bits, so deserialize can rebuild the exact double with
		// Double.longBitsToDouble.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buf, serializeOffset, 8);
		serializeOffset += 8;

		return serializeOffset;
	}

	public byte[] serialize()
	{
		byte[] ret = new byte[getSerializeSize()];
		serialize(ret, 0);
		return ret;
	}

	/**
	 * Relies on the version set by the base deserialize, so the base call must come before the
	 * frame-rate check below.
	 */
	public int deserialize(byte buf[], int offset, int length)
	{
		int serializeOffset = offset;
		serializeOffset = super.deserialize(buf, serializeOffset, length);

		videoWidth = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;
		videoHeight = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;
		displayWidth = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;
		displayHeight = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;
		videoProfile = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;
		videoLevel = BufferUtils.byteArrayToInt(buf, serializeOffset, 4);
		serializeOffset += 4;

		// the frame rate is only present from serialization version 2 on
		if(version > 1)
		{
			// Reads the frame rate only if its 8 bytes fit within offset + length. Otherwise
			// frameRate keeps its current value and the returned offset stops after the level
			// field. For example, a 36-byte record with an empty config ends at 36, and 36 + 8 =
			// 44 exceeds it, so the read is skipped.
			if(serializeOffset + 8 <= offset + length)
			{
				frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, serializeOffset, 8));
				serializeOffset += 8;
			}
		}

		return serializeOffset;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public String toString()
	{
		// For codec id 7, profile and level are turned into names through H264Utils; for any other
		// id they are printed as plain numbers.
		return String.format(Base64.split("", 5),
				FLVUtils.videoCodecToString(codecId), (codecId != 7) ? String.valueOf(videoProfile) : H264Utils.profileIDCToString(videoProfile),
				(codecId != 7) ? String.valueOf(videoLevel) : H264Utils.levelIDCToString(videoLevel), videoWidth, videoHeight,
				displayWidth, displayHeight, frameRate);
	}

	public String toCodecsStr()
	{
		// Default result for codec ids with no case below.
		String ret = Base64.split("", 1961);

		switch(getCodecId())
		{
			case 2: 	ret = FLVUtils.replace(238, "");				break;
			case 3: 	ret = Base64.split("", 1037);					break;
			case 4: 	ret = FLVUtils.replace(575, "");				break;
			case 5: 	ret = FLVUtils.replace(95, "");					break;
			case 6: 	ret = Base64.split("", 47);						break;
			// When both level and profile are positive, the profile and the level are appended in
			// that order with no separator, so profile 100 and level 31 give the prefix followed
			// by 10031. If either one is 0 or less, a fixed fallback string is used.
			case 7: 	int level = getVideoLevel();
						int profile = getVideoProfile();
						ret = (level > 0 && profile > 0) ? FLVUtils.replace(875, "") + profile + "" + level : FLVUtils.replace(11, "");	break;
			case 8: 	ret = Base64.split("", 74);						break;
			case 9:		ret = FLVUtils.replace(87, "");					break;
			case 10:	ret = FLVUtils.replace(-24, "");				break;
			case 11: 	ret = Base64.split("", 83);						break;
		}

		return ret;
	}

	/**
	 * These interface getters return the same fields as the videoXxx accessors, so both views of
	 * the object always agree.
	 */
	@Override
	public int getFrameWidth() {
		return videoWidth;
	}

	@Override
	public int getFrameHeight() {
		return videoHeight;
	}

	@Override
	public int getProfile() {
		return videoProfile;
	}

	@Override
	public int getLevel() {
		return videoLevel;
	}

	@Override
	public int getCodec() {
		return codecId;
	}
}
