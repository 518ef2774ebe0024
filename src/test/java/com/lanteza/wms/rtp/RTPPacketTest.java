/*
 * Checks how RTPPacket joins byte fragments into one payload, turns H.264 Annex B start codes into
 * 4-byte lengths, and writes the result into a MediaStream as one FLV video packet. Each test
 * builds a packet from PacketFragment slices and compares the bytes it gives back.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.MediaStream;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class RTPPacketTest
{
	@Test
	public void reassemblesPayloadFragments()
	{
		byte[] received = {9, 9, 1, 2, 3, 4, 9};
		RTPPacket packet = new RTPPacket(7, 90000);
		// Only bytes 2..4 of the buffer, {1, 2, 3}, go into the packet; the 9s around them must
		// not.
		packet.addFragment(new PacketFragment(received, 2, 3));
		packet.addFragment(new PacketFragment(new byte[] {5, 6}, 0, 2));
		// Inserting at index 0 puts this byte before the fragments already added, so the six bytes
		// read 0,1,2,3,5,6.
		packet.addFragment(0, new PacketFragment(new byte[] {0}, 0, 1));
		assertEquals(6, packet.getSize());
		assertArrayEquals(new byte[] {0, 1, 2, 3, 5, 6}, packet.toArray());
		// getBytes(4) gives the first four bytes of the joined payload.
		assertArrayEquals(new byte[] {0, 1, 2, 3}, packet.getBytes(4));
		assertArrayEquals(packet.toArray(), packet.clone().toArray());
	}

	@Test
	public void singleFragmentOfALargerBufferGivesOnlyItsBytes()
	{
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(new byte[] {1, 2, 3, 4}, 0, 2));
		assertArrayEquals(new byte[] {1, 2}, packet.toArray());
	}

	@Test
	public void writesAnnexBPayloadAsFlvKeyFrame()
	{
		RTPPacket packet = new RTPPacket(1, 3000);
		packet.addFragment(new PacketFragment(new byte[] {0, 0, 0, 1, 0x09, (byte)0xF0, 0, 0, 1, 0x65, (byte)0x88, 0}, 0, 12));
		packet.h264StartCodesToLengths();
		// The 4-byte start code before the two-byte NAL becomes length 2, and the 3-byte one
		// before the three-byte NAL becomes the 4-byte length 3, so the payload grows from 12 to
		// 13 bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0x09, (byte)0xF0, 0, 0, 0, 3, 0x65, (byte)0x88, 0}, packet.toArray());

		MediaStream stream = new MediaStream();
		packet.setTimeoffset(33);
		packet.write(new RTPTrack(stream), 1000, true);
		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(1, packets.size());
		AMFPacket flv = packets.get(0);
		assertTrue(FLVUtils.isVideoKeyFrame(flv));
		assertEquals(33, FLVUtils.getVideoTimecodeOffset(flv));
		assertEquals(1000, flv.getAbsTimecode());
		// The first five bytes of the FLV data are the video tag header, so the rest must equal
		// the length-prefixed payload.
		assertArrayEquals(packet.toArray(), Arrays.copyOfRange(flv.getData(), 5, flv.getSize()));
	}
}
