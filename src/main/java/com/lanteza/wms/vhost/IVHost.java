/*
 * Holds numeric constants for audio and video codec ids, message content types and
 * transport-stream stream types. Other code compares against these values.
 */
package com.lanteza.wms.vhost;

/**
 * Constants for host related codecs and content types.
 * 
 */
public class IVHost
{
  /**
   * The audio codec ids follow the FLV SoundFormat numbering; for example, AAC is 10, Speex is 11
   * and 8 kHz MP3 is 14.
   */
  public static final int CODEC_AUDIO_PCM_BE = 0;
  public static final int CODEC_AUDIO_PCM_SWF = 1;
  public static final int CODEC_AUDIO_AC3 = 1;
  public static final int CODEC_AUDIO_MP3 = 2;
  public static final int CODEC_AUDIO_PCM_LE = 3;
 
  public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
  public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
  public static final int CODEC_AUDIO_NELLYMOSER = 6;
  public static final int CODEC_AUDIO_G711_ALAW = 7;
  public static final int CODEC_AUDIO_G711_MULAW = 8;
  public static final int CODEC_AUDIO_RESERVED = 9;
  public static final int CODEC_AUDIO_AAC = 10;
  public static final int CODEC_AUDIO_SPEEX = 11;
  public static final int CODEC_AUDIO_VORBIS = 9;
  public static final int CODEC_AUDIO_MP3_8 = 14;
  /**
   * The value -1 lies outside every codec id and signals that the codec is not known.
   */
  public static final int CODEC_AUDIO_UNKNOWN = -1;
  
  /** Constant used to represent the video codec h.263 **/
  public static final int CODEC_VIDEO_SPARK = 2;
  /** Constant used to represent the video codec Screen **/
  public static final int CODEC_VIDEO_SCREEN = 3;
  /** Constant used to represent the video codec VP6 **/
  public static final int CODEC_VIDEO_VP6 = 4;
  /** Constant used to represent the video codec VP6 Alpha (used with alpha channel) **/
  public static final int CODEC_VIDEO_VP6A = 5;
  /** Constant used to represent the video codec Screen V2 **/
  public static final int CODEC_VIDEO_SCREEN2 = 6;
  /** Constant used to represent the video codec H.264 **/
  public static final int CODEC_VIDEO_H264 = 7;

  /**
   * Ids 8 and above extend the FLV video CodecID range, which ends at 7 for H.264.
   */
  public static final int CODEC_VIDEO_VP8 = 8;
  public static final int CODEC_VIDEO_H263 = 9;
  public static final int CODEC_VIDEO_MPEG4 = 10;
  public static final int CODEC_VIDEO_MPEG2 = 11;
  
  public static final int CODEC_VIDEO_UNKNOWN = -1;


  /**
   * The content types match RTMP message type ids, such as 8 for audio, 9 for video and 18 for
   * AMF0 data.
   */
  public static final byte CONTENTTYPE_UKNOWN = 0;
  public static final byte CONTENTTYPE_SETCHUNKSIZE = 1;
  public static final byte CONTENTTYPE_WATCHDOG = 3;
  public static final byte CONTENTTYPE_BUFFERSIZE = 4;
  public static final byte CONTENTTYPE_ACKBANDWIDTH = 5;
  public static final byte CONTENTTYPE_SETBANDWIDTH = 6;
  public static final byte CONTENTTYPE_AUDIO = 8;
  public static final byte CONTENTTYPE_VIDEO = 9;
  public static final byte CONTENTTYPE_DATA0 = 18;
  /**
   * The unsuffixed names alias the AMF0 ids (18, 19 and 20), and the names ending in 3 are the
   * AMF3 variants (15, 16 and 17).
   */
  public static final byte CONTENTTYPE_DATA = CONTENTTYPE_DATA0;
  public static final byte CONTENTTYPE_DATA3 = 15;
  public static final byte CONTENTTYPE_SHAREDOBJECTS0 = 19;
  public static final byte CONTENTTYPE_SHAREDOBJECTS = CONTENTTYPE_SHAREDOBJECTS0;
  public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 16;
  public static final byte CONTENTTYPE_FUNCTION0 = 20;
  public static final byte CONTENTTYPE_FUNCTION = CONTENTTYPE_FUNCTION0;
  public static final byte CONTENTTYPE_FUNCTION3 = 17;
  /**
   * 22 is the aggregate message type, which carries several media messages in one packet.
   */
  public static final byte CONTENTTYPE_MEDIACHUNK = 22;
  public static final byte CONTENTTYPE_PLAYCALLBACK = 127;

  /**
   * These are MPEG-2 transport stream stream_type values as they appear in the program map table;
   * for example, 0x1b is H.264 and 0x0f is AAC in ADTS.
   */
  public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
  public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
  public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
  public static final int STREAMTYPE_PRIVATE_DATA = 0x06;
  public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
  public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
  public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
  public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;
  /**
   * 0x81 and 0x87 are the ATSC codes for AC-3 and E-AC-3 audio.
   */
  public static final int STREAMTYPE_AUDIO_AC3_ATSC = 0x81;
  public static final int STREAMTYPE_AUDIO_EAC3_ATSC = 0x87;
  /**
   * 0x11 is the second AAC stream type, AAC in LATM, as distinct from the ADTS form at 0x0f.
   */
  public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
}
