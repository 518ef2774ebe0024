package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	/**
	 * Returns the frame width (in pixels)
	 */
	public int getFrameWidth();

	/**
	 * Returns the frame height (in pixels)
	 */
	public int getFrameHeight();

	/**
	 * Returns the display width (in pixels)
	 */
	public int getDisplayWidth();

	/**
	 * Returns the display height (in pixels)
	 */
	public int getDisplayHeight();

	/**
	 * Returns the profile id
	 */
	public int getProfile();

	/**
	 * Returns the level id
	 */
	public int getLevel();

	/**
	 * Returns the codec id
	 */
	public int getCodec();

	/**
	 * Returns the frame rate
	 */
	public double getFrameRate();

}
