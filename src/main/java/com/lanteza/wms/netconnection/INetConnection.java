/*
 * Declares the contract for one client connection. It covers remote calls and connect requests
 * with result callbacks, pings, chunk sizes and object encoding, and leftover bytes and partial
 * request functions held between packets. It also counts bytes in and out and links the connection
 * to its media streams, session objects and a lock object. Callers see only these methods; no
 * state or default behavior is defined here.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transport.model.IConnectionSession;

import java.util.List;
import java.util.Map;

public interface INetConnection
{

	public INetConnectionCallResult getHandshakeResult();

	public void setHandshakeResult(INetConnectionCallResult handshakeResult);

	/**
	 * Unlike call, a connect request takes an AMF object of connection arguments ahead of the
	 * extra arguments.
	 */
	public void callConnect(INetConnectionCallResult result, AMFDataObj args, Object... arguments);

	public void call(String functionName, INetConnectionCallResult result, Object... arguments);

	/**
	 * This overload ties the call to a given media stream rather than only to the connection.
	 */
	public void call(String functionName, IMediaStream stream, INetConnectionCallResult result, Object... arguments);

	public int ping(INetConnectionPingResult result);

	/**
	 * Reports the outcome of a ping identified by timeToken, with timedOut marking whether it
	 * expired.
	 */
	public void handlePingResult(int timeToken, boolean timedOut);

	public void clearPartialFunctions();

	public Map getPartialFunctions();

	public void setPartialFunctions(Map partialFunctions);

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public int getSendChunkSize();

	public void setSendChunkSize(int sendChunkSize);

	public int getObjectEncoding();

	public NetConnectionCallResults getCallResults();

	public int getHandshake();

	public void setHandshake(int handshake);

	public void registerCallback(String name, INetConnectionCallback callback);

	public void unregisterCallback(String name);

	public boolean isLeftOverData();

	public byte[] getLeftOverData();

	/**
	 * Keeps leftOverLength bytes of leftOverData starting at leftOverBase; the four-argument
	 * overload also records an id that getLeftOverCID returns.
	 */
	public void setLeftOverData(byte[] leftOverData, int leftOverBase, int leftOverLength);

	public void setLeftOverData(byte[] leftOverData, int leftOverBase, int leftOverLength, int leftOverCID);

	public int getLeftOverCID();

	public void clearLeftOverData();

	/**
	 * Stores an incomplete request function under its dts key; the whole map is exposed and
	 * replaceable through the getter and setter above.
	 */
	public void addPartialFunction(Integer dts, RequestFunction reqFunc);

	public void packetComplete();

	public INetConnectionPublisher getPublishHandler();

	public void setPublishHandler(INetConnectionPublisher publishHandler);

	public int getNetConnectionId();

	public void setNetConnectionId(int protocolId);

	public int getClientId();

	public void setClientId(int protocolId);

	public AMFObj getResponseAMFObj(int cid);

	public List getReqAMFObjs();

	public ResponseFunctions getRespFunctions();

	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public int getRespAFMIndex(IMediaStream stream);

	public void handleCallback(RequestFunction function);

	public MediaStreamMap getStreams();

	public void addPublishStreams(IMediaStream stream);

	public void removePublishStreams(IMediaStream stream);

	public int getProtocol();

	public void setProtocol(int protocol);

	public long getNextConfirmBytesReceived();

	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived);

	public long incrementNextConfirmBytesReceived();

	public long getTotalInBytes();

	/**
	 * The byte counters are long, so totals past the int range don't wrap.
	 */
	public long incrementTotalInBytes(long byteCount);

	public long getTotalOutBytes();

	public long incrementTotalOutBytes(long byteCount);

	public WOWZSession getWowzSession();

	public void setWowzSession(WOWZSession wowzSession);

	public void close();

	public void checkLastIdlePing();

	public void checkPingTimeout();

	public void setLastValidateTime(long lastValidateTime);

	/**
	 * Exposes a plain Object that callers can use for synchronized blocks on this connection.
	 */
	public Object getLock();

	public IConnectionSession getConnectionSession();

	public void setConnectionSession(IConnectionSession connectionSession);

}
