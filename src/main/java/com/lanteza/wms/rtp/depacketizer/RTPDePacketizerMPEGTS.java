package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.vhost.IVHost;

public class RTPDePacketizerMPEGTS
{
	// ACCESS POINT
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 	0x02;				//	ISO/IEC 13818-2 Video, ITU-T Rec. H.262	
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 	0x80;				//	DigiCipher II video	
	public static final int STREAMTYPE_VIDEO_H264 = 	0x1B;				//	H.264
	public static final int STREAMTYPE_VIDEO_MPEG4 = 	0x10;				//	ISO/IEC 14496-2 Visual
	
	// pairs of {stream type, video codec}
	public static final int[][] STREAMTYPES_VIDEO = 
		{
			{STREAMTYPE_VIDEO1_MPEG2, IVHost.CODEC_VIDEO_MPEG2},
			{STREAMTYPE_VIDEO2_MPEG2, IVHost.CODEC_VIDEO_MPEG2},
			{STREAMTYPE_VIDEO_H264, IVHost.CODEC_VIDEO_H264},
			{STREAMTYPE_VIDEO_MPEG4, IVHost.CODEC_VIDEO_MPEG4},
		};
	
	public static final int STREAMTYPE_AUDIO_MP3_1 = 	0x03;				// ISO/IEC 11172-3 Audio
	public static final int STREAMTYPE_AUDIO_MP3_2 = 	0x04;				// ISO/IEC 13818-3 Audio
	public static final int STREAMTYPE_AUDIO_AAC_1 = 	0x0F;				// ISO/IEC 13818-7 Audio with ADTS transport syntax
	public static final int STREAMTYPE_AUDIO_AAC_2 = 	0x11;				// ISO/IEC 14496-3 Audio with LATM transport syntax	
	public static final int STREAMTYPE_AUDIO_AC3_ATSC = 0x81;			// ATSC A/52 AC-3 audio
	public static final int STREAMTYPE_AUDIO_EAC3_ATSC= 0x87;			// ATSC A/52 E-AC3 audio
	
	// pairs of {stream type, audio codec}
	public static final int[][] STREAMTYPES_AUDIO = 
		{
			{STREAMTYPE_AUDIO_MP3_1, IVHost.CODEC_AUDIO_MP3},
			{STREAMTYPE_AUDIO_MP3_2, IVHost.CODEC_AUDIO_MP3},
			{STREAMTYPE_AUDIO_AAC_1, IVHost.CODEC_AUDIO_AAC},
			{STREAMTYPE_AUDIO_AAC_2, IVHost.CODEC_AUDIO_AAC},
			{STREAMTYPE_AUDIO_AC3_ATSC, IVHost.CODEC_AUDIO_AC3},
			{STREAMTYPE_AUDIO_EAC3_ATSC, IVHost.CODEC_AUDIO_AC3},
		};

	// PROGRAMMING
	public static final int STREAMTYPE_PRIVATE_DATA = 	0x06;				// pes packets containing private data
	
	
	public static int streamTypeToAudioCodec(int type)
	{
		for(int i = 0; i < STREAMTYPES_AUDIO.length;i++)
		{
			if (type == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	public static int streamTypeToVideoCodec(int type)
	{
		for(int i = 0; i < STREAMTYPES_VIDEO.length;i++)
		{
			if (type == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}
}
