/*
 * Drives the WOWZ message layer in both directions. send() and StreamUtils.packetOutput write
 * messages into wire through one sending session, and headers() parses that buffer again.
 * receive() feeds the bytes in chunks to a NetConnection, whose callbacks append to seen while any
 * replies it sends land in replies. JUnit builds a fresh instance for each test, so these buffers
 * and seen start empty every time.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.transport.tcp.TCPSession;
import com.lanteza.wms.util.StreamUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Robolectric hosts android.util.Log, which the message pump calls
@RunWith(RobolectricTestRunner.class)
public class WOWZMessageTest
{
	/**
	 * Holds everything the sender writes; tests read it with headers() or feed it to a receiver.
	 */
	final ByteArrayOutputStream wire = new ByteArrayOutputStream();
	/**
	 * Initialized after wire, so it writes into that buffer.
	 */
	final TCPSession sender = session(wire);
	final List<String> seen = new ArrayList<String>();
	/**
	 * Collects the output of the receiver's session, such as the ping answer.
	 */
	final ByteArrayOutputStream replies = new ByteArrayOutputStream();

	static TCPSession session(ByteArrayOutputStream out)
	{
		// Each session gets its own WOWZSession, so sender and receiver do not share one.
		TCPSession session = new TCPSession(out);
		session.setProtocol(4);
		session.setWowzSession(new WOWZSession());
		return session;
	}

	// the headers on the wire: cid/type/timecode(a: absolute)/src/size, protocol messages left out
	static List<String> headers(byte[] bytes)
	{
		// A fresh WOWZSession decodes the buffer from its start.
		WOWZSession session = new WOWZSession();
		List<String> result = new ArrayList<String>();
		for (int pos = 0; pos < bytes.length; )
		{
			WOWZHeader h = session.parseHeader(bytes, pos, bytes.length - pos);
			// Steps past header plus body; the header size depends on the flags, so a wrong size
			// would misalign every later header.
			pos += session.getHeaderSize(h.flags) + h.size;
			if (!h.isProtocol)
				result.add(h.cid + "/" + h.type + "/" + h.timecode + (h.isTimecodeAbs ? "a" : "") + "/" + h.src + "/" + h.size);
		}
		return result;
	}

	void send(int cid, int type, int src, AMFData... values)
	{
		// The AMFObj gives the channel id, and the values become the body in order.
		ResponseFunction function = new ResponseFunction(null, new AMFObj(cid));
		function.setType(type);
		function.setSrc(src);
		for (AMFData value : values)
			function.addBody(value);
		function.write(sender.getOutputStream(), true, 128);
	}

	static AMFDataObj info(String code)
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("code", new AMFDataItem(code));
		return obj;
	}

	@Test
	public void writesMediaPacketsAsWowzMessages()
	{
		AMFObj channel = new AMFObj(8);
		IMediaStream stream = new MediaStream(null, 1);
		byte[] frame = {0x27, 1, 0, 0, 0, 5};
		// START protocol message (9 bytes), header with timecode and stream id (15), body
		assertEquals(9 + 15 + 6, StreamUtils.packetOutput(sender.getOutputStream(), stream, new AMFPacket(9, 1000, frame), 1000, channel, null, 0));
		StreamUtils.packetOutput(sender.getOutputStream(), stream, new AMFPacket(9, 1040, frame), 1040, channel, null, 0);
		StreamUtils.packetOutput(sender.getOutputStream(), stream, new AMFPacket(8, 900, new byte[] {(byte)0xAF, 1}), 900, channel, null, 0);
		// The second video packet carries the delta 1040-1000 = 40, while the audio packet is
		// written absolute at 900.
		assertEquals(Arrays.asList("8/9/1000a/1/6", "8/9/40/1/6", "8/8/900a/1/2"), headers(wire.toByteArray()));
		byte[] bytes = wire.toByteArray();
		// The first frame body starts at 9 + 15 = 24.
		assertArrayEquals(frame, Arrays.copyOfRange(bytes, 24, 30));
	}

	NetConnection receiver()
	{
		NetConnection conn = new NetConnection();
		conn.setConnectionSession(session(replies));
		// Records the length of the fourth value, the string argument after name, id and null.
		conn.registerCallback("onNotify", new INetConnectionCallback()
		{
			public void onCallback(INetConnection c, RequestFunction f, AMFDataList params)
			{
				seen.add("callback " + params.getString(3).length());
			}
		});
		return conn;
	}

	void receive(NetConnection conn, byte[] bytes, int step)
	{
		TCPSession session = (TCPSession)conn.getConnectionSession();
		// Each chunk is added and processing is tried at once, so a message cut across chunks must
		// be held until its remaining bytes arrive.
		for (int off = 0; off < bytes.length; off += step)
		{
			session.addData(bytes, off, Math.min(step, bytes.length - off));
			NetConnectionProcessData.processNextRequest(conn, session, new ArrayList());
		}
	}

	@Test
	public void splitsReceivedBytesAndDispatchesResultsAndCallbacks()
	{
		NetConnection conn = receiver();
		conn.call("createStream", new INetConnectionCallResult()
		{
			public void onResult(INetConnection c, RequestFunction f, AMFDataList params)
			{
				seen.add("result " + params.getInt(3));
			}
		});
		// Creates stream 1 on this connection, so a message with src 1 can reach its onStatus
		// handler.
		IMediaStream stream = conn.getStreams().getStream(conn, 1, true);
		stream.registerOnStatus(new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream s, RequestFunction f, AMFDataList params)
			{
				seen.add("status " + s.getSrc() + " " + params.getObject(3).getString("code"));
			}
		});

		// the result's name is a hidden (empty) string in the pump, so the result is named so here
		send(3, 20, 0, new AMFDataItem(""), new AMFDataItem(2), new AMFDataItem(), new AMFDataItem(1));
		send(3, 20, 0, new AMFDataItem("onNotify"), new AMFDataItem(0), new AMFDataItem(), new AMFDataItem("hi"));
		send(5, 20, 1, new AMFDataItem("onStatus"), new AMFDataItem(0), new AMFDataItem(), info("started"));
		byte[] bytes = wire.toByteArray();
		// 40-byte chunks cut the messages in mid-body.
		receive(conn, bytes, 40);
		// The result carrying transaction id 2 reached the createStream handler, which read 1 from
		// index 3.
		assertEquals(Arrays.asList("result 1", "callback 2", "status 1 started"), seen);

		// a result is handed on once
		receive(conn, bytes, bytes.length);
		assertEquals(Arrays.asList("result 1", "callback 2", "status 1 started", "callback 2", "status 1 started"), seen);
	}

	@Test
	public void longMessageArrivesByteByByte()
	{
		char[] text = new char[700];
		Arrays.fill(text, 'x');
		send(3, 20, 0, new AMFDataItem("onNotify"), new AMFDataItem(0), new AMFDataItem(), new AMFDataItem(new String(text)));
		send(3, 20, 0, new AMFDataItem("onNotify"), new AMFDataItem(0), new AMFDataItem(), new AMFDataItem("end"));
		receive(receiver(), wire.toByteArray(), 1);
		// A long body followed by a short one, delivered one byte at a time, both arrive whole and
		// in order.
		assertEquals(Arrays.asList("callback 700", "callback 3"), seen);
	}

	@Test
	public void answersPingRequestWithItsTimestamp()
	{
		NetConnection conn = receiver();
		ResponseFunction ping = new ResponseFunction(null, new AMFObj(2));
		ping.setType(4);
		ping.addBytes(new byte[] {0, 6, 0, 0, 0x30, 0x39});
		ping.write(sender.getOutputStream(), true, 128);
		// All bytes go in one chunk, and packetComplete() is called before replies is read.
		receive(conn, wire.toByteArray(), 1000);
		conn.packetComplete();

		byte[] bytes = replies.toByteArray();
		// One reply on channel 2, type 4, with absolute timecode 0, src 0 and a 6-byte body.
		assertEquals(Arrays.asList("2/4/0a/0/6"), headers(bytes));
		// The reply keeps the four trailing bytes of the request and changes the leading value
		// from 6 to 7.
		assertArrayEquals(new byte[] {0, 7, 0, 0, 0x30, 0x39}, Arrays.copyOfRange(bytes, bytes.length - 6, bytes.length));
	}

	@Test
	public void closesTheConnectionWhenMessagesWereLost()
	{
		final boolean[] closed = {false};
		// close() is overridden to record the call, so the test sees it without closing anything.
		NetConnection conn = new NetConnection()
		{
			public void close()
			{
				closed[0] = true;
			}
		};
		conn.setConnectionSession(session(new ByteArrayOutputStream()));
		conn.registerCallback("onNotify", new INetConnectionCallback()
		{
			public void onCallback(INetConnection c, RequestFunction f, AMFDataList params)
			{
				seen.add("callback");
			}
		});
		// an INFO protocol message telling of 5 messages sent, none of which came, then a message
		// that the closed connection no longer hands on
		byte[] info = {0x03, 0, 0, 0, 0, 0, 14, 2, 1, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 50};
		wire.write(info, 0, info.length);
		send(3, 20, 0, new AMFDataItem("onNotify"), new AMFDataItem(0), new AMFDataItem(), new AMFDataItem("hi"));
		// The loss report and the message are fed in a single chunk.
		receive(conn, wire.toByteArray(), wire.size());
		assertTrue(closed[0]);
		assertEquals(Arrays.asList(), seen);
	}
}
