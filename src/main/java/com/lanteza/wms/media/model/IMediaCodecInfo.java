package com.lanteza.wms.media.model;

/**
 * Interface used to describe codec configurations for audio and video codecs.
 */
public interface IMediaCodecInfo
{
	/**
	 * Set the media type constant
	 */
	public void setType(int packetType);

	public int getType();

	/**
	 * Returns true if this codec is an audio codec
	 */
	public boolean isAudio();

	/**
	 * Returns true if this codec is a video codec
	 */
	public boolean isVideo();

	/**
	 * Returns the codec id
	 */
	public int getCodecId();

	/**
	 * Set the codec id
	 */
	public void setCodecId(int codecId);

	/**
	 * Returns the codec configuration
	 */
	public byte[] getCodecConfig();

	/**
	 * Set the codec configuration
	 */
	public void setCodecConfig(byte[] codecConfig);

	/**
	 * Serialize the codec information onto a buffer.
	 * @param buf The buffer to serialize onto.
	 * @param offset The start offset of the buffer.
	 * @return The end offset of the buffer.
	 */
	public int serialize(byte[] buf, int offset);

	/**
	 * Returns the expected size of this object when serialized
	 * @return The size of buffer in bytes
	 */
	public int getSerializeSize();

	/**
	 * Deserialize the codec information from a buffer.
	 * @param buf The buffer to deserialize from.
	 * @param offset The offset in the buffer.
	 * @param length The length of the buffer.
	 * @return The end offset of the buffer.
	 */
	public int deserialize(byte[] buf, int offset, int length);
}
