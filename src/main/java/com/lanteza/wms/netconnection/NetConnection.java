/*
 * Keeps the client-side state of one connection and builds its outgoing calls and pings. A call
 * takes a transaction id and stores its result handler in callResults. It then goes out as a
 * command message whose body is the name, the id, a null and the converted arguments. Incoming
 * calls reach handleCallback, which looks up a handler by the name in the first value. Pings store
 * their handler with the send time in pingResults; checkPingTimeout and checkLastIdlePing act only
 * when called, by comparing against the current time. Writes go straight to the current connection
 * session and do nothing while none is set.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transport.model.IConnectionSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client side of a WOWZ connection: calls and their results, callbacks by name, pings, the
 * state of received and sent channels, and the streams. Calls go out on channel 3; the data, audio
 * and video of a stream on its own three channels from 4 on; control messages on channel 2.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Transaction id reserved for connect; other calls that await a result take ids from 2 up.
	 */
	public static final int CONNECT_TRANSACTION = 1;
	public static final long IDLE_PING_INTERVAL = 30000;
	/**
	 * Bytes between acknowledgments: incrementNextConfirmBytesReceived moves the threshold
	 * 2,500,000 further each time, to 5,000,000 after the first call.
	 */
	public static final long CONFIRM_BYTES_WINDOW = 2500000;

	/**
	 * Guards the transaction and ping counters and lastValidateTime; getLock hands it out so other
	 * code can hold the same lock.
	 */
	private final Object lock = new Object();
	private INetConnectionCallResult handshakeResult = null;
	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private int nextTransaction = CONNECT_TRANSACTION + 1;
	private int nextPing = 1;
	/**
	 * Request functions stored by addPartialFunction under an Integer key; setPartialFunctions can
	 * swap the whole map.
	 */
	private Map partialFunctions = new HashMap();
	/**
	 * Both chunk sizes start at 128 bytes, and every write uses the current sendChunkSize.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private int handshake = 0;
	/**
	 * A copy of bytes not yet parsed, together with the channel id they belong to; null and -1
	 * when there are none.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	private INetConnectionPublisher publishHandler = null;
	private int netConnectionId = 0;
	private int clientId = 0;
	private List reqAMFObjs = new ArrayList();
	private Map<Integer, AMFObj> respAMFObjs = new HashMap<Integer, AMFObj>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private MediaStreamMap streams = new MediaStreamMap();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	private int protocol = 4;
	private long nextConfirmBytesReceived = CONFIRM_BYTES_WINDOW;
	private long totalInBytes = 0;
	private long totalOutBytes = 0;
	/**
	 * Set at construction, so the first idle ping can come 30 seconds after the object is made
	 * unless setLastValidateTime moves it.
	 */
	private long lastValidateTime = System.currentTimeMillis();
	private WOWZSession wowzSession = new WOWZSession();
	private IConnectionSession connectionSession = null;

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public void callConnect(INetConnectionCallResult result, AMFDataObj args, Object... arguments)
	{
		Object[] params = new Object[arguments.length + 1];
		params[0] = args;
		System.arraycopy(arguments, 0, params, 1, arguments.length);
		// connect always uses transaction 1, with the command object first and any further
		// arguments after it.
		send("connect", CONNECT_TRANSACTION, null, result, params);
	}

	public void call(String functionName, INetConnectionCallResult result, Object... arguments)
	{
		call(functionName, null, result, arguments);
	}

	/**
	 * Sends [name, transaction id, null, arguments...]; the transaction id is 0 when no result is
	 * awaited.
	 */
	public void call(String functionName, IMediaStream stream, INetConnectionCallResult result, Object... arguments)
	{
		// Without a result handler the id stays 0 and nothing is registered in callResults.
		int transaction = 0;
		if (result != null)
		{
			synchronized (lock)
			{
				transaction = nextTransaction++;
			}
		}
		send(functionName, transaction, stream, result, arguments);
	}

	private void send(String functionName, int transaction, IMediaStream stream, INetConnectionCallResult result, Object[] arguments)
	{
		// The handler is stored before the message is written, so it is already registered when a
		// reply can arrive.
		if (result != null)
			callResults.add(transaction, result);
		// Every call uses channel 3's AMFObj and message type 20; the message stream id is the
		// stream's src, or 0 for a call on the connection itself.
		ResponseFunction function = new ResponseFunction(this, getResponseAMFObj(3));
		function.setType(20);
		function.setSrc(stream == null ? 0 : stream.getSrc());
		function.createSeekMessage(functionName);
		function.addBody(new AMFDataItem((double)transaction));
		function.addBody(new AMFDataItem());
		// A null array from convertParams adds no arguments, leaving the body as name, id and
		// null.
		AMFData[] params = AMFUtils.convertParams(arguments);
		if (params != null)
		{
			for (AMFData param : params)
				function.addBody(param);
		}
		write(function);
	}

	private void write(ResponseFunction function)
	{
		// Reads the field once, so a concurrent setConnectionSession(null) can't change it between
		// the check and the write; with no session the message is dropped.
		IConnectionSession session = connectionSession;
		if (session != null)
			function.write(session.getOutputStream(), true, sendChunkSize);
	}

	/**
	 * Sends a ping request (user control event 6) and returns its id; the answer or the time-out
	 * goes to the result.
	 */
	public int ping(INetConnectionPingResult result)
	{
		int id;
		synchronized (lock)
		{
			id = nextPing++;
		}
		// The handler is stored with its send time before sending, which is what checkPingTimeout
		// compares against.
		pingResults.add(System.currentTimeMillis(), id, result);
		// The event is a 2-byte event type followed by the 4-byte ping id, both big-endian, so id
		// 1 gives 00 06 00 00 00 01; it is sent as message type 4.
		byte[] event = new byte[6];
		event[1] = 6;
		BufferUtils.intToByteArray(id, event, 2, 4);
		ResponseFunction function = new ResponseFunction(this);
		function.setType(4);
		function.addBytes(event);
		write(function);
		return id;
	}

	/**
	 * ok is true for an answer, false for a time-out.
	 */
	public void handlePingResult(int timeToken, boolean ok)
	{
		pingResults.handleResult(this, timeToken, ok);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	/**
	 * Pings the server when nothing was received for IDLE_PING_INTERVAL.
	 */
	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		// The check and the update happen together under the lock, so two threads can't both see
		// the interval as passed; the ping itself is sent outside the lock.
		synchronized (lock)
		{
			if (now - lastValidateTime < IDLE_PING_INTERVAL)
				return;
			lastValidateTime = now;
		}
		ping(null);
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		synchronized (lock)
		{
			this.lastValidateTime = lastValidateTime;
		}
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions = partialFunctions;
	}

	/**
	 * A second function under the same key replaces the first.
	 */
	public void addPartialFunction(Integer dts, RequestFunction reqFunc)
	{
		partialFunctions.put(dts, reqFunc);
	}

	/**
	 * The received data is processed: the responses it asked for are sent.
	 */
	public void packetComplete()
	{
		// Queued responses are written with the current send chunk size; with no session nothing
		// is written.
		IConnectionSession session = connectionSession;
		if (session != null)
			respFunctions.write(session.getOutputStream(), sendChunkSize);
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	/**
	 * Always 0, the AMF0 encoding.
	 */
	public int getObjectEncoding()
	{
		return 0;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public void registerCallback(String name, INetConnectionCallback callback)
	{
		// Each access to callbacks locks the map itself; registering a name again replaces its
		// handler.
		synchronized (callbacks)
		{
			callbacks.put(name, callback);
		}
	}

	public void unregisterCallback(String name)
	{
		synchronized (callbacks)
		{
			callbacks.remove(name);
		}
	}

	/**
	 * Hands a call of the server to the callback registered under its name.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// Messages without a string first value are ignored, and so are names with no handler; the
		// handler runs outside the map lock.
		if (params == null || params.size() == 0 || params.getString(0) == null)
			return;
		INetConnectionCallback callback;
		synchronized (callbacks)
		{
			callback = callbacks.get(params.getString(0));
		}
		if (callback != null)
			callback.onCallback(this, function, params);
	}

	public boolean isLeftOverData()
	{
		return leftOverData != null;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] leftOverData, int leftOverBase, int leftOverLength)
	{
		// Copies only the given slice, so the caller may reuse its buffer; a null buffer clears
		// the stored data. This form leaves leftOverCID as it was.
		this.leftOverData = null;
		if (leftOverData != null)
		{
			this.leftOverData = new byte[leftOverLength];
			System.arraycopy(leftOverData, leftOverBase, this.leftOverData, 0, leftOverLength);
		}
	}

	public void setLeftOverData(byte[] leftOverData, int leftOverBase, int leftOverLength, int leftOverCID)
	{
		setLeftOverData(leftOverData, leftOverBase, leftOverLength);
		this.leftOverCID = leftOverCID;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public void setNetConnectionId(int netConnectionId)
	{
		this.netConnectionId = netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Creates a channel's AMFObj on first use under the map's lock and returns that same object on
	 * later calls.
	 */
	public AMFObj getResponseAMFObj(int cid)
	{
		synchronized (respAMFObjs)
		{
			AMFObj obj = respAMFObjs.get(cid);
			if (obj == null)
			{
				obj = new AMFObj(cid);
				respAMFObjs.put(cid, obj);
			}
			return obj;
		}
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		return getResponseAMFObj(getRespAFMIndex(stream));
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		return getResponseAMFObj(getRespAFMIndex(stream) + 1);
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		return getResponseAMFObj(getRespAFMIndex(stream) + 2);
	}

	/**
	 * The first of the stream's three channels.
	 */
	public int getRespAFMIndex(IMediaStream stream)
	{
		// Sources 0 and 1 both map to channel 4, and each later source adds 3, so src 2 gives 7
		// for data, 8 for audio and 9 for video.
		int src = stream == null ? 0 : stream.getSrc();
		return 4 + 3 * Math.max(src - 1, 0);
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			publishStreams.add(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			publishStreams.remove(stream);
		}
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Not synchronized, unlike the byte totals below.
	 */
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTES_WINDOW;
		return nextConfirmBytesReceived;
	}

	public long getTotalInBytes()
	{
		return totalInBytes;
	}

	/**
	 * The byte totals lock on the object itself, not on lock.
	 */
	public synchronized long incrementTotalInBytes(long byteCount)
	{
		totalInBytes += byteCount;
		return totalInBytes;
	}

	public long getTotalOutBytes()
	{
		return totalOutBytes;
	}

	public synchronized long incrementTotalOutBytes(long byteCount)
	{
		totalOutBytes += byteCount;
		return totalOutBytes;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	/**
	 * Closes the session but leaves it set in connectionSession.
	 */
	public void close()
	{
		IConnectionSession session = connectionSession;
		if (session != null)
			session.close();
	}

	public Object getLock()
	{
		return lock;
	}

	public IConnectionSession getConnectionSession()
	{
		return connectionSession;
	}

	public void setConnectionSession(IConnectionSession connectionSession)
	{
		this.connectionSession = connectionSession;
	}
}
