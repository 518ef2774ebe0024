/*
 * Builds an MPEG-2 transport stream by hand and feeds it to StreamParserMPEG2, recording each
 * frame its handler receives. The stream holds a PAT, a PMT with one video and one AAC stream,
 * then PES packets split into 188-byte TS packets. The helpers append to the shared ts buffer in
 * call order, and cc numbers every packet. A second test checks that StreamParserMPEG2 and
 * RTPDePacketizerMPEGTS map stream types to the same codec ids.
 */
package com.lanteza.wms.streamparser.mpeg2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.streamparser.model.IStreamParserFrameHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Robolectric hosts android.util.Log, which the parser calls
@RunWith(RobolectricTestRunner.class)
public class StreamParserMPEG2Test
{
	static final int VIDEO_PID = 0x100, AUDIO_PID = 0x101, PMT_PID = 0x1000;
	final ByteArrayOutputStream ts = new ByteArrayOutputStream();
	final List<String> frames = new ArrayList<String>();
	/**
	 * One continuity counter for all PIDs, kept modulo 16 when written.
	 */
	int cc = 0;

	void packet(int pid, boolean start, byte[] payload, int off, int len)
	{
		byte[] p = new byte[188];
		Arrays.fill(p, (byte)0xFF);
		p[0] = 0x47;
		p[1] = (byte)((start ? 0x40 : 0) | (pid >> 8));
		p[2] = (byte)pid;
		// A payload shorter than 184 bytes needs an adaptation field (0x30) to pad the packet; a
		// full 184-byte payload goes without one (0x10).
		p[3] = (byte)((len < 184 ? 0x30 : 0x10) | (cc++ & 0x0F));
		if (len < 184)
		{
			// The adaptation field fills the gap: for a 135-byte payload its length is 48, so
			// bytes 5..52 are a zero flags byte and 0xFF stuffing, and the payload starts at 53.
			p[4] = (byte)(183 - len);
			// With 183 bytes of payload the field is only its length byte (0), leaving no room for
			// a flags byte.
			if (len < 183)
				p[5] = 0;
		}
		// The payload is right-aligned so it ends at the packet's last byte.
		System.arraycopy(payload, off, p, 188 - len, len);
		ts.write(p, 0, 188);
	}

	void section(int pid, int... bytes)
	{
		// The leading zero byte is the pointer field, so the section starts right after it.
		byte[] b = new byte[bytes.length + 1];
		for (int i = 0; i < bytes.length; i++)
			b[i + 1] = (byte)bytes[i];
		packet(pid, true, b, 0, b.length);
	}

	static void timestamp(ByteArrayOutputStream out, int prefix, long t)
	{
		// Splits the 33-bit time into 3, 15 and 15 bits, each group followed by a marker bit of 1;
		// prefix is 2 for a lone PTS, 3 for a PTS followed by a DTS, and 1 for the DTS.
		out.write((prefix << 4) | (int)((t >> 29) & 0x0E) | 1);
		out.write((int)(t >> 22));
		out.write((int)((t >> 14) & 0xFE) | 1);
		out.write((int)(t >> 7));
		out.write((int)((t << 1) & 0xFE) | 1);
	}

	void pes(int pid, int streamId, long pts, long dts, byte[] es)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int headerLen = dts >= 0 ? 10 : 5;
		b.write(0); b.write(0); b.write(1); b.write(streamId);
		// The PES length counts everything after the length field: the three flag and
		// header-length bytes, the 5 or 10 timestamp bytes and the payload; for the 300-byte frame
		// that is 313.
		int length = 3 + headerLen + es.length;
		b.write(length >> 8); b.write(length);
		b.write(0x80); b.write(dts >= 0 ? 0xC0 : 0x80); b.write(headerLen);
		timestamp(b, dts >= 0 ? 3 : 2, pts);
		if (dts >= 0)
			timestamp(b, 1, dts);
		b.write(es, 0, es.length);
		byte[] all = b.toByteArray();
		// Example: the 300-byte frame makes 319 bytes, sent as a 184-byte packet with the start
		// flag and a 135-byte one padded by an adaptation field.
		for (int off = 0; off < all.length; off += 184)
			packet(pid, off == 0, all, off, Math.min(184, all.length - off));
	}

	static byte[] es(int size, int fill)
	{
		byte[] b = new byte[size];
		Arrays.fill(b, (byte)fill);
		// Every frame starts with a 4-byte start code and 0x65 so text() can check that a
		// delivered frame begins where it should.
		b[0] = 0; b[1] = 0; b[2] = 0; b[3] = 1; b[4] = 0x65;
		return b;
	}

	// the frame's size and fill byte, after checking its start code
	static String text(byte[] frame, int len)
	{
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65}, Arrays.copyOf(frame, 5));
		// Gives, for example, "300x1": the length and the last byte, which is the frame's fill
		// value.
		return len + "x" + frame[len - 1];
	}

	@Test
	public void parsesH264AndAacFramesWithTimestamps()
	{
		parsesFramesWithTimestamps(0x1B, 7);
	}

	// MPEG-2 video (stream type 0x02): the frames carry its codec id, 11
	@Test
	public void reportsTheVideoCodecOfTheStream()
	{
		parsesFramesWithTimestamps(0x02, 11);
	}

	void parsesFramesWithTimestamps(int videoStreamType, int videoCodec)
	{
		byte[] a = es(300, 1), b = es(40, 2), c = es(250, 3), aac1 = es(90, 4), aac2 = es(60, 5);
		// PAT: section length 13 counts the bytes after it, and program 1 points to PMT_PID.
		section(0, 0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0 | (PMT_PID >> 8), PMT_PID & 0xFF, 0, 0, 0, 0);
		// PMT: PCR on VIDEO_PID, the video stream on 0x100 with the given type and AAC (0x0F) on
		// 0x101, none with descriptors.
		section(PMT_PID, 0x02, 0xB0, 23, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0,
			videoStreamType, 0xE1, 0x00, 0xF0, 0, 0x0F, 0xE1, 0x01, 0xF0, 0, 0, 0, 0, 0);
		pes(VIDEO_PID, 0xE0, 93000, 90000, a);
		pes(AUDIO_PID, 0xC0, 90500, -1, aac1);
		pes(VIDEO_PID, 0xE0, 96000, 93000, b);
		pes(VIDEO_PID, 0xE0, 99000, 96000, c);
		pes(AUDIO_PID, 0xC0, 92420, -1, aac2);

		StreamParserMPEG2 parser = new StreamParserMPEG2();
		parser.setFrameHandler(new IStreamParserFrameHandler()
		{
			public void onAudioFrame(int srcIndex, long tmsPts, byte[] buf, int sampleSyncInfo, int len)
			{
				frames.add("audio " + srcIndex + " " + tmsPts + " " + text(buf, len));
			}

			public void onVideoFrame(int srcIndex, long tmsDts, long tmsPts, byte[] buf, int nalSyncInfo, int len)
			{
				frames.add("video " + srcIndex + " " + tmsDts + " " + tmsPts + " " + text(buf, len));
			}
		});
		byte[] bytes = ts.toByteArray();
		// processChunk must report the whole input as consumed; flush then hands over what is
		// still buffered.
		assertEquals(bytes.length, parser.processChunk(bytes, 0, bytes.length));
		parser.flush();

		// Timestamps come back unchanged in 90 kHz units, video as DTS then PTS; aac1 arrives
		// before b but is expected after it, and audio index 10 is the AAC codec id from the table
		// below.
		assertEquals(Arrays.asList(
			"video " + videoCodec + " 90000 93000 " + text(a, a.length),
			"video " + videoCodec + " 93000 96000 " + text(b, b.length),
			"audio 10 90500 " + text(aac1, aac1.length),
			"video " + videoCodec + " 96000 99000 " + text(c, c.length),
			"audio 10 92420 " + text(aac2, aac2.length)), frames);
	}

	@Test
	public void mapsStreamTypesToCodecIds()
	{
		int[] types = {0x02, 0x80, 0x1B, 0x10, 0x03, 0x04, 0x0F, 0x11, 0x81, 0x87, 0x06};
		int[] video = {11, 11, 7, 10, -1, -1, -1, -1, -1, -1, -1};
		int[] audio = {-1, -1, -1, -1, 2, 2, 10, 10, 1, 1, -1};
		for (int i = 0; i < types.length; i++)
		{
			int[] got = {StreamParserMPEG2.streamTypeToVideoCodec(types[i]), StreamParserMPEG2.streamTypeToAudioCodec(types[i]),
				RTPDePacketizerMPEGTS.streamTypeToVideoCodec(types[i]), RTPDePacketizerMPEGTS.streamTypeToAudioCodec(types[i])};
			// Both parsers must give the same pair; -1 marks a type that is not video, or not
			// audio.
			assertArrayEquals("type " + types[i], new int[] {video[i], audio[i], video[i], audio[i]}, got);
		}
	}
}
