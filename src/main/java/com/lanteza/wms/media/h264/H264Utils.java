/*
 * Extracts video parameters from an H.264 AVC decoder configuration record. decodeAVCC takes the
 * first SPS from the record, strips its emulation prevention bytes, and walks it with a BitReader
 * through parseSPS and parseVUI. These must read every field in order, because each Exp-Golomb
 * field has a variable length. The results go into a MediaCodecInfoVideo, and profile and level
 * numbers also have text forms.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;

public class H264Utils
{
	/**
	 * Sample aspect ratios as width and height, indexed by aspect_ratio_idc minus one for idc 1 to
	 * 16.
	 */
	private static final int[][] SAMPLE_ASPECT_RATIOS = {
		{1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
		{80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}
	};

	/**
	 * Reads an AVC decoder configuration record and its first SPS: frame size after cropping,
	 * display size after the sample aspect ratio, profile, level and the VUI frame rate. Null when
	 * the record can't be read.
	 */
	public static MediaCodecInfoVideo decodeAVCC(byte[] avcc)
	{
		try
		{
			// The record needs version 1 and at least one SPS, counted in the low five bits of
			// byte 5. Bytes 6 and 7 hold the first SPS length, and its NAL unit starts at byte 8.
			if (avcc == null || avcc.length < 8 || avcc[0] != 1 || (avcc[5] & 0x1F) < 1)
				return null;
			int spsLength = BufferUtils.byteArrayToInt(avcc, 6, 2);
			byte[] rbsp = removeEmulationPrevention(avcc, 8, spsLength);

			MediaCodecInfoVideo info = new MediaCodecInfoVideo();
			info.setCodecId(7);
			info.setCodecConfig(avcc);
			parseSPS(new BitReader(rbsp), info);
			return info;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static byte[] removeEmulationPrevention(byte[] data, int offset, int length)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		int zeros = 0;
		for (int i = offset; i < offset + length; i++)
		{
			int b = data[i] & 0xFF;
			// Drops a 3 that follows two zero bytes, so 00 00 03 01 becomes 00 00 01, and restarts
			// the zero count.
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = (b == 0) ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}

	/**
	 * Reads n leading zero bits, then a one, then n bits added to 2^n - 1; for example 00111 reads
	 * as 3 + 3 = 6.
	 */
	private static int readUE(BitReader bits)
	{
		int leadingZeros = 0;
		while (bits.getInt(1) == 0)
			leadingZeros++;
		return (1 << leadingZeros) - 1 + (leadingZeros > 0 ? bits.getInt(leadingZeros) : 0);
	}

	/**
	 * Maps the unsigned code to a signed value: 1 to 1, 2 to -1, 3 to 2, 4 to -2.
	 */
	private static int readSE(BitReader bits)
	{
		int value = readUE(bits);
		return (value & 1) != 0 ? (value + 1) / 2 : -(value / 2);
	}

	private static void parseSPS(BitReader bits, MediaCodecInfoVideo info)
	{
		bits.skip(8); // NAL unit header
		int profile = bits.getInt(8);
		bits.skip(8); // constraint flags
		info.setVideoProfile(profile);
		info.setVideoLevel(bits.getInt(8));
		readUE(bits); // seq_parameter_set_id

		int chromaFormat = 1;
		boolean separateColourPlanes = false;
		// Only these profiles carry chroma format, bit depths and scaling lists; all other
		// profiles keep chroma format 1 (4:2:0).
		if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
			|| profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135)
		{
			chromaFormat = readUE(bits);
			if (chromaFormat == 3)
				separateColourPlanes = bits.getInt(1) == 1;
			readUE(bits); // bit_depth_luma_minus8
			readUE(bits); // bit_depth_chroma_minus8
			bits.skip(1); // qpprime_y_zero_transform_bypass_flag
			if (bits.getInt(1) == 1) // seq_scaling_matrix_present_flag
			{
				// Each present scaling list is skipped by reading its delta codes. The first six
				// lists are 4x4 with 16 entries and the rest are 8x8 with 64, and a list stops
				// early once next becomes 0.
				int lists = chromaFormat != 3 ? 8 : 12;
				for (int i = 0; i < lists; i++)
				{
					if (bits.getInt(1) == 0)
						continue;
					int size = i < 6 ? 16 : 64;
					int last = 8;
					int next = 8;
					for (int j = 0; j < size && next != 0; j++)
					{
						next = (last + readSE(bits) + 256) % 256;
						last = next == 0 ? last : next;
					}
				}
			}
		}
		readUE(bits); // log2_max_frame_num_minus4
		int pocType = readUE(bits);
		if (pocType == 0)
			readUE(bits); // log2_max_pic_order_cnt_lsb_minus4
		else if (pocType == 1)
		{
			bits.skip(1); // delta_pic_order_always_zero_flag
			readSE(bits); // offset_for_non_ref_pic
			readSE(bits); // offset_for_top_to_bottom_field
			int cycle = readUE(bits);
			for (int i = 0; i < cycle; i++)
				readSE(bits);
		}
		readUE(bits); // max_num_ref_frames
		bits.skip(1); // gaps_in_frame_num_value_allowed_flag
		// Width comes in macroblocks and height in map units, which are doubled when frameMbsOnly
		// is 0.
		int widthInMbs = readUE(bits) + 1;
		int heightInMapUnits = readUE(bits) + 1;
		int frameMbsOnly = bits.getInt(1);
		if (frameMbsOnly == 0)
			bits.skip(1); // mb_adaptive_frame_field_flag
		bits.skip(1); // direct_8x8_inference_flag

		// For example, 120 macroblocks by 68 units with frameMbsOnly 1 gives 1920x1088 before
		// cropping.
		int width = widthInMbs * 16;
		int height = (2 - frameMbsOnly) * heightInMapUnits * 16;
		if (bits.getInt(1) == 1) // frame_cropping_flag
		{
			int cropUnitX = 1;
			// Crop offsets count in chroma units, so a 4:2:0 progressive frame crops 2 luma pixels
			// per unit across and 2 down; a bottom offset of 4 takes 1088 to 1080.
			int cropUnitY = 2 - frameMbsOnly;
			if (chromaFormat != 0 && !separateColourPlanes)
			{
				cropUnitX = chromaFormat == 3 ? 1 : 2;
				cropUnitY *= chromaFormat == 1 ? 2 : 1;
			}
			// Java evaluates the two reads left to right, so this line reads the left then right
			// offset and the next line reads top then bottom; only their sums are used.
			width -= cropUnitX * (readUE(bits) + readUE(bits));
			height -= cropUnitY * (readUE(bits) + readUE(bits));
		}
		info.setVideoWidth(width);
		info.setVideoHeight(height);
		// Display size starts equal to the frame size; only the width changes, and only when the
		// VUI gives a sample aspect ratio.
		info.setDisplayWidth(width);
		info.setDisplayHeight(height);

		if (bits.getInt(1) == 1) // vui_parameters_present_flag
			parseVUI(bits, info, width);
	}

	private static void parseVUI(BitReader bits, MediaCodecInfoVideo info, int width)
	{
		if (bits.getInt(1) == 1) // aspect_ratio_info_present_flag
		{
			int idc = bits.getInt(8);
			int sarWidth = 0;
			int sarHeight = 0;
			if (idc == 255)
			{
				sarWidth = bits.getInt(16);
				sarHeight = bits.getInt(16);
			}
			else if (idc >= 1 && idc <= SAMPLE_ASPECT_RATIOS.length)
			{
				sarWidth = SAMPLE_ASPECT_RATIOS[idc - 1][0];
				sarHeight = SAMPLE_ASPECT_RATIOS[idc - 1][1];
			}
			// Unknown or zero ratios leave the display width as it is; idc 14 (4:3) on a width of
			// 1440 gives 1920.
			if (sarWidth > 0 && sarHeight > 0)
				info.setDisplayWidth(width * sarWidth / sarHeight);
		}
		// These fields are read only to reach the timing info, which comes after them.
		if (bits.getInt(1) == 1) // overscan_info_present_flag
			bits.skip(1);
		if (bits.getInt(1) == 1) // video_signal_type_present_flag
		{
			bits.skip(4);
			if (bits.getInt(1) == 1) // colour_description_present_flag
				bits.skip(24);
		}
		if (bits.getInt(1) == 1) // chroma_loc_info_present_flag
		{
			readUE(bits);
			readUE(bits);
		}
		if (bits.getInt(1) == 1) // timing_info_present_flag
		{
			// Each 32-bit field is read as two 16-bit halves into a long, because getInt builds an
			// int and 32 bits with the top bit set would turn negative.
			long unitsInTick = ((long)bits.getInt(16) << 16) | bits.getInt(16);
			long timeScale = ((long)bits.getInt(16) << 16) | bits.getInt(16);
			// The frame rate is time_scale over twice num_units_in_tick, so 60000 over 2 x 1001
			// gives about 29.97; a zero tick leaves the rate unset.
			if (unitsInTick > 0)
				info.setFrameRate(timeScale / (2.0 * unitsInTick));
		}
	}

	public static String profileIDCToString(int profile)
	{
		switch (profile)
		{
			case 66:
				return "Baseline";
			case 77:
				return "Main";
			case 88:
				return "Extended";
			case 100:
				return "High";
			case 110:
				return "High 10";
			case 122:
				return "High 4:2:2";
			case 244:
				return "High 4:4:4";
			default:
				return Integer.toString(profile);
		}
	}

	/**
	 * level_idc is ten times the level, 9 meaning 1b.
	 */
	public static String levelIDCToString(int level)
	{
		// For example, 31 gives "3.1".
		if (level == 9)
			return "1b";
		return (level / 10) + "." + (level % 10);
	}
}
