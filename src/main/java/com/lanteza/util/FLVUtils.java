/*
 * Reads FLV tag fields from AMF packets and from int arrays of tag header values, and turns codec
 * codes into display text. Packet type 9 is treated as video, 8 as audio, and 18 or 15 as data. In
 * the first payload byte, the high nibble holds the frame type for video or the codec for audio,
 * and the low nibble holds the video codec. Packet-level checks test type and size first and then
 * pass the byte to the nibble helpers, while the metadata methods parse the payload as an AMF
 * list.
 */
package com.lanteza.util;

import android.util.Log;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	public static final String TAG = "";

	/**
	 * Indexes into the int[] tag arrays read by isVideoKeyFrame(int[]) and getFrameType(int[]);
	 * FLV_CHUNKHEADER_VALUESIZE also serves as the minimum payload length for reading a timecode
	 * offset.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;

	public static final int FLV_UFRAME = 0; // Undefined frame
	public static final int FLV_KFRAME = 1; // Key frame
	public static final int FLV_PFRAME = 2; // Predicted frame
	public static final int FLV_DFRAME = 3; // Disposable predicted frame

	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;

	public static String frameTypeToString(int frameType)
	{
		String codecStr = "";
		switch (frameType)
		{
			case FLV_KFRAME:
				codecStr = "";
				break;
			case FLV_PFRAME:
				codecStr = "";
				break;
			case FLV_DFRAME:
				codecStr = "";
				break;
			default:
				break;
		}
		return codecStr;
	}

	public static String audioCodecToString(int audioCodec)
	{
		// Codes without a case below, such as 12 to 14, keep this default text with the number
		// appended.
		String codecStr = replace(164, "") + audioCodec + "";

		switch (audioCodec)
		{
			case 0:
				codecStr = replace(55, "");
				break;
			case 1:
				codecStr = replace(3, "");
				break;
			case 2:
				codecStr = replace(-103, "");
				break;
			case 3:
				codecStr = replace(5, "");
				break;
			case 4:
				codecStr = Base64.split("", -111);
				break;
			case 5:
				codecStr = replace(49, "");
				break;
			case 6:
				codecStr = Base64.split("", 1785);
				break;
			case 7:
				codecStr = replace(5, "");
				break;
			case 8:
				codecStr = replace(4, "");
				break;
			case 9:
				codecStr = replace(495, "");
				break;
			case 10:
				codecStr = Base64.split("", 3);
				break;
			case 11:
				codecStr = Base64.split("", 6);
				break;
			case 15:
				codecStr = replace(3, "");
				break;
			default:
				break;
		}
		return codecStr;
	}

	public static String videoCodecToString(int videoCodec)
	{
		// Codes 0, 1 and anything above 11 keep this default text with the number appended.
		String codecStr = Base64.split("", -48) + videoCodec + "";
		
		switch (videoCodec)
		{
			case 2:
				codecStr = Base64.split("", 19);
				break;
			case 3:
				codecStr = replace(6, "");
				break;
			case 4:
				codecStr = Base64.split("", 13);
				break;
			case 5:
				codecStr = replace(3, "");
				break;
			case 6:
				codecStr = replace(147, "");
				break;
			case 7:
				codecStr = replace(3, "");
				break;
			case 8:
				codecStr = Base64.split("", 3);
				break;
			case 9:
				codecStr = Base64.split("", 1045);
				break;
			case 10:
				codecStr = replace(22, "");
				break;
			case 11:
				codecStr = Base64.split("", 6);
				break;
			default:
				break;
		}
		return codecStr;
	}
	
	/**
	 * A data packet matches only if its parsed list has at least two items and the first is a
	 * string (type 2); one optional leading name may be skipped, and the string at the resulting
	 * position must then match case-insensitively and still be followed by another item.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean result = false;
		int type = packet.getType();
		if (type == 18 || type == 15)
		{
			byte[] bytes = packet.getData();
			if (bytes != null && bytes.length > 0)
			{
				int offset = 0;
				// A single leading zero byte is skipped before the list is parsed.
				if (bytes[0] == 0)
					offset = 1;
				AMFDataList list = new AMFDataList(bytes, offset, bytes.length - offset);

				if (list.size() > 1)
				{
					if (list.get(0).getType() == 2)
					{
						offset = 0;
						if (list.getString(0).equals(replace(51, "")))
							offset++;
						if (list.size() > offset + 1)
						{
							if (list.get(offset).getType() == 2 && list.getString(offset).equalsIgnoreCase(replace(20, "")))
								result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * For video tags, frame type 1 means key frame, but for codec 7 the second byte must also be
	 * 1; a first byte of 0x17 with a second byte of 0 is therefore not a key frame.
	 */
	public static boolean isVideoKeyFrame(int[] tag)
	{
		boolean result = false;
		if (tag[FLV_CHUNKHEADER_ITYPE] == 9)
		{
			int framet = getFrameType(tag[FLV_CHUNKHEADER_FIRSTBYTE]);

			result = (framet == FLV_KFRAME);
			if (result)
			{
				int composit = tag[FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
				if (getVideoCodec(tag[FLV_CHUNKHEADER_FIRSTBYTE]) == 7 // AVC
					&& composit != 1)
					result = false;
			}
		}
		return result;
	}

	/**
	 * Only codecs 7, 8, 10 and 11 carry the offset; other codecs and non-video packets return 0.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		int videoTimecodeOffset = 0;

		if (packet.getType() == 9)
		{
			if (packet.getSize() >= FLV_CHUNKHEADER_VALUESIZE)
			{
				byte[] data = packet.getData();
				int codecid = getVideoCodec(data[0]);
				if(codecid==7 || codecid==11 || codecid==10 || codecid==8)
					videoTimecodeOffset = getVideoTimecodeOffset(data);
			}
		}

		return videoTimecodeOffset;
	}

	public static int getVideoFrameType(AMFPacket packet)
	{
		if (packet.getType() == 9 && packet.getSize() >= 1)
			return getFrameType(packet.getFirstByte());
		
		// Non-video or empty packets are reported as predicted frames, not as an error value.
		return FLVUtils.FLV_PFRAME;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		if (packet.getType() == 9 && packet.getSize() >= 1)
			return getVideoCodec(packet.getFirstByte());
		// -1 marks a packet that is not video or has no payload; getAudioCodec below does the same
		// for audio.
		return -1;
	}
	
	public static int getAudioCodec(AMFPacket packet)
	{
		if (packet.getType() == 8 && packet.getSize() >= 1)
			return getAudioCodec(packet.getFirstByte());
		return -1;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean result = false;

		// A config packet needs codec 10 or 9 in the high nibble of the first byte and a second
		// byte of 0.
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int packetType = packet.getSecondByte();
			int audioCodecID = FLVUtils.getAudioCodec(firstByte);
			switch (audioCodecID)
			{
				case 10:
				case 9:
					// AAC config 
					if (packetType == 0)
						result = true;
					break;
				default:
					break;
			}
		}

		return result;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean result = false;

		// Codecs 7, 10, 11 and 8 count as config packets when the second byte is 0, whatever the
		// frame type.
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int isKeyFrame = packet.getSecondByte();
			int videoCodecID = FLVUtils.getVideoCodec(firstByte);
			switch (videoCodecID)
			{
				case 7:
				case 10:
				case 11:
				case 8:
					if (isKeyFrame == 0)
						result = true;
					break;
				default:
					break;
			}

		}

		return result;
	}

	/**
	 * At least two bytes are required even for codecs other than 7, though only codec 7 consults
	 * the second byte.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean result = false;
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			boolean isKeyFrame = (getFrameType(firstByte) == FLV_KFRAME);
			result = isKeyFrame;

			if (result)
			{
				int isIFrame = packet.getSecondByte();
				if (getVideoCodec(firstByte) == 7)
					result = isIFrame == 1;
			}

		}
		return result;
	}

	public static int getFrameType(int[] tag)
	{
		return (tag[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x0F;
	}

	public static int getFrameType(int b)
	{
		return (b >> 4) & 0x0F;
	}

	public static int getAudioCodec(int b)
	{
		// A first byte of 0xAF gives 10; the low four bits are ignored here.
		return (b >> 4) & 0x0F; // 0..15 AAAALLSM
	}

	/**
	 * For 0x17 this gives codec 7, while getFrameType gives frame type 1.
	 */
	public static int getVideoCodec(int b)
	{
		return b & 0x0F;
	}

	/**
	 * The arithmetic shift sign-extends negative bytes, but the mask keeps only four bits: byte
	 * 0xAF (-81) shifts to -6 and masks to 10.
	 */
	public static int getFrameType(byte b)
	{
		return (b >> 4) & 0x0F;
	}

	public static int getVideoTimecodeOffset(byte[] data)
	{
		int videoTimecodeOffset = 0;
		if (data.length >= FLV_CHUNKHEADER_VALUESIZE)
		{
			int codecId = getVideoCodec(data[0]);
			if(codecId==7 || codecId==11 || codecId==10 || codecId==8)
			{
				// Reads three bytes starting at index 2 as a 24-bit value; if bit 23 is set, the
				// next step sign-extends it, so 0xFFFFFE becomes -2.
				videoTimecodeOffset = BufferUtils.byteArrayToInt(data, 2, 3);

				// if its a negative timecode, set it correctly
				if ((videoTimecodeOffset & 0x800000) == 0x800000)
					videoTimecodeOffset = videoTimecodeOffset | 0xff000000;
			}
		}
		return videoTimecodeOffset;
	}
	
	/**
	 * Returns the mixed array that follows the metadata name, or null when the payload is missing,
	 * too short, in another shape or fails to parse; parse errors are logged as warnings.
	 */
	public static AMFDataMixedArray extractDataFromOnMetaData(AMFPacket packet)
	{
		try
		{
			byte[] bytes = packet.getData();
			if (bytes == null)
				return null;
			if (bytes.length <= 0)
				return null;
			int offset = 0;
			if (bytes[0] == 0)
				offset = 1;
			AMFDataList list = new AMFDataList(bytes, offset, bytes.length - offset);
			if (list.size() <= 1)
				return null;

			if (list.get(0).getType() != 2)
				return null;

			// Removing the optional leading name shifts the list, so the checks below always look
			// at positions 0 and 1.
			if (list.getString(0).equals(replace(37, "")))
				list.remove(0);

			if (list.size() <= 1)
				return null;

			if (list.get(0).getType() != 2)
				return null;

			if (!list.getString(0).equalsIgnoreCase(replace(3481, "")))
				return null;

			// Type 8 is checked before the cast so the cast cannot fail on another AMF type.
			if (list.get(1).getType() != 8)
				return null;

			return (AMFDataMixedArray) list.get(1);
		}
		catch (Exception e)
		{
			Log.w(replace(105, ""), Base64.split("", 52) + e.toString());
		}

		return null;
	}
	
	// XOR-decodes a string with a key that increases per character
	public static String replace(int key, String value)
	{

		char[] chars = value.toCharArray();
		int length = chars.length;

		for (int index = 0; index != length; ++index)
		{
			// Precedence makes this (key & 95) ^ char, and key rises by one per character, so a
			// starting key of 100 XORs the first char with 68 and the next with 69.
			int decoded = key & 95 ^ chars[index];
			++key;
			chars[index] = (char) decoded;
		}

		// The result is interned, so equal outputs share one String instance.
		return (new String(chars, 0, length)).intern();
	}
	
}
