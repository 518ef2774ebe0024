/*
 * Builds H.264 SPS bitstreams by hand with the Sps writer and wraps them with RTPUtils into an AVC
 * configuration record or an FLV codec-config packet. It then checks what CodecConfigInfoUtils
 * parses back out. Other tests read fields of raw FLV packet bodies through FLVUtils and
 * round-trip codec info objects.
 */
package com.lanteza.wms.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.util.RTPUtils;

import org.junit.Test;

import java.util.Arrays;

public class MediaFormatTest
{
	// writes an SPS bit by bit
	static class Sps
	{
		StringBuilder bits = new StringBuilder();

		/**
		 * Appends the low n bits of value, highest first; n = 0 appends nothing.
		 */
		Sps u(int value, int n)
		{
			for (int i = n - 1; i >= 0; i--)
				bits.append((value >> i) & 1);
			return this;
		}

		Sps ue(int value)
		{
			// Exp-Golomb code: value+1 in len bits after len-1 zeros, e.g. for ue(2), 3 is '11'
			// with len 2, giving '011'; ue(0) gives '1'.
			int len = 32 - Integer.numberOfLeadingZeros(value + 1);
			return u(0, len - 1).u(value + 1, len);
		}

		byte[] bytes()
		{
			// The stop bit '1' comes first, then zero padding up to a byte boundary.
			bits.append('1');
			while (bits.length() % 8 != 0)
				bits.append('0');
			byte[] b = new byte[bits.length() / 8];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte)Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
			return b;
		}
	}

	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	// Baseline 3.1, 1280x720, 30 frames/s
	static byte[] sps720()
	{
		// Width and height come from the macroblock counts minus one: ue(79) gives 80*16 = 1280
		// and ue(44) gives 45*16 = 720; the frame rate is 60 / (2*1) = 30.
		return new Sps().u(0x67, 8).u(66, 8).u(0xC0, 8).u(31, 8).ue(0).ue(0).ue(2).ue(1).u(0, 1).ue(79).ue(44)
			.u(1, 1).u(1, 1).u(0, 1).u(1, 1).u(0, 4).u(1, 1).u(1, 32).u(60, 32).u(1, 1).bytes();
	}

	@Test
	public void buildsAvcConfigRecordAndCodecConfigPacket()
	{
		byte[] sps = sps720();
		byte[] avcc = RTPUtils.formatH264CodecConfig(sps, Arrays.asList(PPS), null);
		// The profile, compatibility and level bytes 66, 0xC0 and 31 are copied from the SPS
		// written above, followed by a two-byte SPS length.
		assertArrayEquals(new byte[] {1, 66, (byte)0xC0, 31, (byte)0xFF, (byte)0xE1, 0, (byte)sps.length}, Arrays.copyOf(avcc, 8));
		// After the SPS come one PPS, its two-byte length 4, then its bytes.
		assertArrayEquals(new byte[] {1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80}, Arrays.copyOfRange(avcc, 8 + sps.length, avcc.length));

		byte[] packet = RTPUtils.formatH264CodecConfigPacket(sps, Arrays.asList(PPS), null);
		// FLVUtils reads this packet as codec config, not as a key frame.
		assertArrayEquals(new byte[] {0x17, 0, 0, 0, 0}, Arrays.copyOf(packet, 5));
		AMFPacket config = new AMFPacket(9, 0, packet);
		assertTrue(FLVUtils.isVideoCodecConfig(config));
		assertFalse(FLVUtils.isVideoKeyFrame(config));
	}

	@Test
	public void inspectsFlvPackets()
	{
		AMFPacket key = new AMFPacket(9, 40, new byte[] {0x17, 1, 0, 0, 40, 0, 0, 0, 1});
		AMFPacket inter = new AMFPacket(9, 80, new byte[] {0x27, 1, (byte)0xFF, (byte)0xFF, (byte)0xF6, 0});
		AMFPacket aacConfig = new AMFPacket(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10});
		assertTrue(FLVUtils.isVideoKeyFrame(key));
		assertFalse(FLVUtils.isVideoKeyFrame(inter));
		assertEquals(7, FLVUtils.getVideoCodec(key));
		assertEquals(FLVUtils.FLV_PFRAME, FLVUtils.getVideoFrameType(inter));
		// The offset is the signed 24-bit value in bytes 2 to 4: 0,0,40 gives 40 and FF FF F6
		// gives -10.
		assertEquals(40, FLVUtils.getVideoTimecodeOffset(key));
		assertEquals(-10, FLVUtils.getVideoTimecodeOffset(inter));
		assertTrue(FLVUtils.isAudioCodecConfig(aacConfig));
		// The audio codec is the high nibble (0xAF gives 10), while the video codec is the low
		// nibble (0x17 gives 7).
		assertEquals(10, FLVUtils.getAudioCodec(aacConfig));
		assertFalse(FLVUtils.isVideoKeyFrame(new int[] {9, 6, 0, 0x17, 0}));
	}

	@Test
	public void videoCommandFrameIsNoKeyFrame()
	{
		// frame type 5 (video info/command) with the Sorenson codec: the frame type has four bits
		AMFPacket command = new AMFPacket(9, 0, new byte[] {0x52, 0});
		assertEquals(5, FLVUtils.getVideoFrameType(command));
		assertFalse(FLVUtils.isVideoKeyFrame(command));
	}

	@Test
	public void serializesCodecInfoAndParsesAvcc()
	{
		MediaCodecInfoVideo video = (MediaCodecInfoVideo)CodecConfigInfoUtils.parseCodecConfigInfoVideo(7,
			RTPUtils.formatH264CodecConfig(sps720(), Arrays.asList(PPS), null));
		// Frame and display sizes match because this SPS writes no cropping and no aspect ratio.
		assertEquals("1280x720 1280x720 66 31 30.0", describe(video));

		MediaCodecInfoVideo videoCopy = new MediaCodecInfoVideo();
		// deserialize returns the offset just past what it read, which at offset 0 equals the
		// size.
		assertEquals(video.getSerializeSize(), videoCopy.deserialize(video.serialize(), 0, video.getSerializeSize()));
		assertTrue(video.equals(videoCopy));
		assertEquals(1, new java.util.HashSet<Object>(Arrays.asList(video, videoCopy)).size());

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecId(10);
		audio.setCodecConfig(new byte[] {0x12, 0x10});
		audio.setAudioSampleFrequency(44100);
		audio.setAudioChannels(2);
		audio.setAudioSamplesPerFrame(1024);
		audio.setAudioObjectType(2);
		MediaCodecInfoAudio audioCopy = new MediaCodecInfoAudio();
		audioCopy.deserialize(audio.serialize(), 0, audio.getSerializeSize());
		assertTrue(audio.equals(audioCopy));
		assertTrue(audioCopy.isAudio());
	}

	@Test
	public void deserializeAtAnOffsetKeepsTheFrameRate()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setFrameRate(25.0);
		byte[] buf = new byte[10 + video.getSerializeSize()];
		video.serialize(buf, 10);
		MediaCodecInfoVideo copy = new MediaCodecInfoVideo();
		// Reading from offset 10 returns 10 + size, the end of buf.
		assertEquals(buf.length, copy.deserialize(buf, 10, video.getSerializeSize()));
		assertEquals(25.0, copy.getFrameRate(), 0);
	}

	@Test
	public void appliesCroppingAndSampleAspectRatio()
	{
		// High 4.0, 1920x1088 cropped to 1080, sample aspect 4:3, 30000/1001 frames/s
		byte[] sps = new Sps().u(0x67, 8).u(100, 8).u(0, 8).u(40, 8).ue(0).ue(1).ue(0).ue(0).u(0, 1).u(0, 1)
			.ue(0).ue(0).ue(2).ue(4).u(0, 1).ue(119).ue(67).u(1, 1).u(1, 1)
			.u(1, 1).ue(0).ue(0).ue(0).ue(4)
			.u(1, 1).u(1, 1).u(14, 8).u(0, 3).u(1, 1).u(1001, 32).u(60000, 32).u(0, 1).bytes();
		ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(7,
			RTPUtils.formatH264CodecConfig(sps, Arrays.asList(PPS), null));
		// The 1088 rows less the cropping ue(4) times 2 give 1080; the 4:3 sample aspect widens
		// 1920 to 2560; 60000 / (2*1001) rounds to 29.97.
		assertEquals("1920x1080 2560x1080 100 40 29.97", describe(info));
	}

	static String describe(ICodecConfigInfoVideo info)
	{
		// Rounds the frame rate to two decimals, e.g. 29.97003 becomes 29.97.
		return info.getFrameWidth() + "x" + info.getFrameHeight() + " " + info.getDisplayWidth() + "x" + info.getDisplayHeight()
			+ " " + info.getProfile() + " " + info.getLevel() + " " + Math.round(info.getFrameRate() * 100) / 100.0;
	}
}
