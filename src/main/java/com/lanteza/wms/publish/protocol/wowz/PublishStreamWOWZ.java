/*
 * Publishes a local media stream to a remote server over an RTMP-style connection, and reconnects
 * it when the connection drops. A Reconnector thread builds a new NetConnection and connection
 * through the factory, retrying with a growing delay. On success it starts an IdleEventGenerator
 * thread, which calls onIdle on a fixed rhythm. The handshake, connect, createStream and onStatus
 * result handlers chain the setup calls in that order. Once the status handler marks the stream as
 * publishing, each idle tick pulls queued packets from the source stream and writes them to the
 * session output stream, sending metadata and codec config first. The lock object guards shared
 * state, the listener set is guarded by its own monitor, and registered listeners hear about every
 * connect, stream and publish event.
 */
package com.lanteza.wms.publish.protocol.wowz;

import android.util.Log;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.publish.model.PublishStreamBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.transport.model.IConnectionActionNotify;
import com.lanteza.wms.transport.model.IConnectionConnection;
import com.lanteza.wms.transport.model.IConnectionFactory;
import com.lanteza.wms.transport.model.IConnectionSession;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives session callbacks as an IConnectionActionNotify, and onDisconnect is what drives
 * automatic reconnection.
 */
public class PublishStreamWOWZ extends PublishStreamBase implements IConnectionActionNotify {

	public static final String TAG = "";
	public static final String CURRENTFLASHVERSION = "";
	public static final String CURRENTFMLEVERSION = "";

	/**
	 * The connection and netConnection fields are replaced together, and only after a successful
	 * connect in Reconnector; other threads read them through the locked getters.
	 */
	private IConnectionConnection connection = null;
	private IConnectionFactory connectionFactory = null;
	private INetConnection netConnection = null;
	
	private String dstApplicationName = null;
    private String dstAppInstanceName = null;
    private String dstStreamName = null;
    private String connectionQueryStr = null;
    /**
     * Sent as the flash-version entry of the connect object that HandshakeResult builds.
     */
    private String connectionFlashVersion = FLVUtils.replace(1377, "");
    private boolean secure = false;
    
    /**
     * The single monitor for publishing, the stream and connection references, the reconnect flags
     * and the last timecodes. getLock hands it out to callers.
     */
    private Object lock = new Object();

    /**
     * When true and the instance name equals the fixed default, HandshakeResult leaves the
     * instance off the application name it connects to.
     */
    private boolean removeDefaultAppInstance = false;

	private String connectionSwfURL = "";
	private String connectionPageURL = "";
	/**
	 * Key that TEA.decrypt uses on a secure token returned in the connect result; if it is empty,
	 * the token is not answered.
	 */
	private String secureTokenSharedSecret = "";

	private boolean debugLog = false;
	private String logPrefix = "";

	/**
	 * Created in init when a username is set, or injected through setAuthProvider. It may rewrite
	 * the connect query string and it sees every connect response.
	 */
	private IPushPublisherRTMPAuthProvider authProvider = null;

	private String username = null;
	private String password = null;
	/**
	 * When non-null, sent as an extra argument of the publish call in StreamCreateResult.
	 */
	private String howToPublish = null;
		
	/**
	 * These three flags pick which optional calls ConnectResult makes before createStream; only
	 * the release call is on by default.
	 */
	private boolean sendFCPublish = false;
	private boolean sendFCAnnounce = false;
	private boolean sendReleaseStream = true;

	/**
	 * Milliseconds given to each new connection as its connect timeout.
	 */
	private int connectTimeout = 6000;
	private long connectLastSuccess = -1;
	/**
	 * Minimum gap in milliseconds between connect attempts. It grows by a tenth after each
	 * failure, up to 10000.
	 */
	private int reconnectDelay = 3000;
	
	/**
	 * Set while a Reconnector runs, so that overlapping disconnect events start only one retry
	 * thread.
	 */
	private boolean reconnecting = false;
	/**
	 * Cleared by disconnect. This stops both the retry loop and any reconnect on the next
	 * onDisconnect.
	 */
	private boolean connectEnabled = true;
	/**
	 * Set again on every reconnect, so metadata is sent once at the start of each new session.
	 */
	private boolean metaDataPending = true;

	private long packetCount = 0;	
	private long lastMediaTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastAudioTimecode = -1;
	private long lastDataTimecode = -1;
	private long connectLastAttempt = -1;

	private IMediaStream srcStream = null;
	private IMediaStream dstStream = null;
	
	private boolean publishing = false;


	/**
	 * idleInc is the sleep in milliseconds between idle-thread wake-ups; idleEventInc is the
	 * minimum gap between two onIdle calls.
	 */
	private int idleInc = 25;
	private int idleEventInc = 75;
	private IdleEventGenerator idleEventGenerator = null;
	private boolean verboseLog = false;

	private long lastSendTime = 0;
	/**
	 * When above zero, the first media timecode is rounded down to a multiple of this value to
	 * form timecodeOffset.
	 */
	private long timecodeGranularity = 0;
	private boolean traceErrors = false;

	/**
	 * With relative timecodes on and no granularity, packet timecodes are sent unchanged.
	 * Otherwise timecodeOffset is subtracted from them.
	 */
	private boolean useRelativeTimecode = true;
	/**
	 * Number of consecutive negative-timecode packets after which the connection is reset, when
	 * resetOnZeroTimecode is on.
	 */
	private int zeroTimecodeLimit = 30;
	private boolean resetOnZeroTimecode = true;
	private boolean sendMetaData = true;
	
    /**
     * Guarded by its own monitor rather than lock, so adding or removing a listener never waits on
     * the send path.
     */
    private Set<IPushPublisherActionNotify> actionListeners = new HashSet<IPushPublisherActionNotify>();

	/**
	 * Per-session send state. resetSendState restores these values before each connect attempt.
	 */
	protected long timecodeOffset = -1;
	protected boolean waitForKeyFrame = true;
	protected long lastSeq = -1;
	protected boolean isFirstVideoSend = true;
	protected boolean isFirstAudioSend = true;
	protected boolean sendDataStart = true;
	protected int totalPacketsZeroTimecode = 0;
    protected boolean publishVideo = true;
    protected boolean publishAudio = true;

	/**
	 * Tracks whether onPublish was sent, so that each onPublish is matched by a single
	 * onUnPublish.
	 */
	protected boolean sentOnPublish = false;
	/**
	 * -1 means no chunk size has been sent on the current session, which forces setChunkSize to
	 * send one.
	 */
	private int sentChunkSize = -1;

	/**
	 * Must run after the credentials, host, port, names and secure flag are set. logPrefix is
	 * built here once, so later setter calls do not change it.
	 */
	public void init() {

		if (username != null && username.length() > 0) {
			PushPublishRTMPAuthProviderAdobe ap = new PushPublishRTMPAuthProviderAdobe();
			ap.setUserName(username);
			ap.setPassword(password);
			ap.init(this);
			authProvider = ap;
		}
		// The instance name and query string are appended only when they are non-empty, so a
		// missing instance adds nothing to the prefix.
		logPrefix = (secure ? Base64.split("", 6) : Base64.split("", -13))+host+""+port+""+dstApplicationName+(dstAppInstanceName != null && dstAppInstanceName.length() > 0 ? "" + dstAppInstanceName : "")+""+dstStreamName+(connectionQueryStr != null && connectionQueryStr.length() > 0 ? "" + connectionQueryStr : "");
	}

	/**
	 * Runs on the IdleEventGenerator thread. The publishing flag is read under lock, but packets
	 * are sent outside it, and idle pings run on every tick even before publishing starts.
	 */
	public void onIdle() {
		boolean publishing = false;
		synchronized (lock) {
			publishing = this.publishing;
		}
		if (publishing)
			sendPlayPackets();

		idleTick();
	}

	/**
	 * Builds a type-18 data message stamped with the given timecode for the destination stream. It
	 * uses the stream's data response object, or a fresh AMFObj(3) when there is none. It returns
	 * null if anything throws, and callers then skip the write.
	 */
	public ResponseFunction getDataStart(IMediaStream stream, long timecode) {
		ResponseFunction data = null;
		try {
			AMFObj respAMFDataObj = stream.getRespAMFDataObj();
			if (respAMFDataObj == null)
				respAMFDataObj = new AMFObj(3);

			data = new ResponseFunction(stream.getClient(), respAMFDataObj);
			data.createSeekMessage(Base64.split("", 130));
			data.setSrc(stream.getSrc());
			data.setType(18);
			data.setTimecode(timecode);

			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(FLVUtils.replace(64, ""), new AMFDataItem(FLVUtils.replace(1575, "")));

			data.addBody(statusObj);
		}
		catch (Exception ex) {
			Log.e(Base64.split("", 207), Base64.split("", 3) + getLogPrefix() + Base64.split("", 6) + ex.toString());
			if (this.traceErrors)
				ex.printStackTrace();
		}

		return data;
	}


	private final String getLogPrefix() {
		return logPrefix;
	}

	// tells the server the chunk size of what it receives, when it changes
	private final void setChunkSize(int chunkSize) {
		INetConnection conn = getNetConnection();
		// Nothing is sent when the size is unchanged or there is no session. The message therefore
		// goes out only at the start of a session, after resetSendState sets -1, or when the
		// connection's send chunk size changes.
		if (chunkSize == sentChunkSize || conn == null || conn.getConnectionSession() == null)
			return;
		// The new size travels as a four-byte body, filled by BufferUtils from offset 0.
		byte[] size = new byte[4];
		BufferUtils.intToByteArray(chunkSize, size, 0, 4);
		ResponseFunction function = new ResponseFunction(conn);
		function.setType(1);
		function.addBytes(size);
		function.write(conn.getConnectionSession().getOutputStream(), true, chunkSize);
		sentChunkSize = chunkSize;
	}

	/**
	 * Writes one packet at the already-adjusted timecode through StreamUtils.packetOutput, and
	 * returns the byte count it reports.
	 */
	protected int sendPacket(OutputStream out, long timecode, AMFPacket amfPacket, AMFObj respAMFObj, IMediaStream stream) {
		if (debugLog) {
	        Log.i(Base64.split("", 1215), FLVUtils.replace(3, "") + amfPacket.getType() + Base64.split("", -114) + amfPacket.getAbsTimecode());
		}
		int totalBytesSent = 0;
		
		totalBytesSent += StreamUtils.packetOutput(out, stream, amfPacket, timecode, respAMFObj, null, 0);
		
		return totalBytesSent;
	}
	
	/**
	 * Reconnector calls this under lock before each new connection. The new session then waits for
	 * a video key frame, recomputes the timecode offset, and resends codec config, the data start
	 * message and the chunk size.
	 */
	private final void resetSendState() {
		timecodeOffset = -1;
		waitForKeyFrame = true;
		lastSeq = -1;
		isFirstVideoSend = true;
		isFirstAudioSend = true;
		sendDataStart = true;
		totalPacketsZeroTimecode = 0;
		sentChunkSize = -1;
	}

	
	/**
	 * Sends every queued source packet not yet sent on this session. It skips video up to the
	 * first key frame, rebases timecodes, inserts metadata and codec config before the first
	 * media, and counts packets as they go out.
	 */
	private final void sendPlayPackets() {
		IMediaStream stream = null;
		IMediaStream dstStream = null;
		OutputStream out = null;
		boolean audioVideoReady = false;
		// Takes a snapshot of the streams and output under lock, so the rest of the pass works on
		// consistent references.
		synchronized (lock) {
			stream = srcStream;
			dstStream = this.dstStream;
			out = netConnection.getConnectionSession().getOutputStream();

			// A track counts as ready when it is disabled or its stream reports it ready. For
			// example, with audio off and video ready, the check passes.
			audioVideoReady = stream != null && ((publishAudio && stream.isPublishAudioReady()) || !publishAudio) && ((publishVideo && stream.isPublishVideoReady()) || !publishVideo);
		}

		if (!audioVideoReady || out == null || stream == null)
			return;

		int recvPacketCount = 0;
		List<AMFPacket> packets = stream.getPlayPackets();
		if (packets == null || (recvPacketCount = packets.size()) <= 0)
			return;

		int bytesSent = 0;
		long firstSeq = packets.get(0).getSeq();
		int offset = 0;
		// The offset is the index just after the last sent sequence, assuming sequence numbers
		// rise by one per list entry. For example, with lastSeq 104 and firstSeq 100 the offset is
		// 5, so sending resumes at sequence 105.
		if (lastSeq == -1) {
			offset = 0;
		}
		else
			offset = (int)(lastSeq - firstSeq + 1);
		
		// A negative offset means the list now starts past lastSeq + 1, so the pass starts from
		// the head of the list.
		if (offset < 0) {
			offset = 0;
		}
		
    	if (offset >= recvPacketCount)
    		return;

		// Computed once per session, from the absolute timecodes of audio (8) and video (9)
		// packets only.
		if (timecodeOffset == -1) {
			for (int i = offset; i < recvPacketCount; i++) {
				AMFPacket packet = packets.get(i);
				int packetType = packet.getType();
				if (packetType != 9 && packetType != 8)
					continue;
				
				if (timecodeGranularity > 0) {
					long packetTime = packet.getAbsTimecode();
					// For example, with granularity 1000 and packet time 12345, the offset becomes
					// 12345 - 345 = 12000.
					timecodeOffset = packetTime - (packetTime % timecodeGranularity);
					if (traceErrors)
						Log.i(FLVUtils.replace(407, ""), FLVUtils.replace(1677, "") + getLogPrefix() + Base64.split("", 5) + timecodeOffset);
				}
				else
					timecodeOffset = packet.getAbsTimecode();
			}
		}
		
    	// Until some audio or video packet has arrived, nothing is sent at all, not even data
    	// packets.
    	if (timecodeOffset < 0)
    		return;

    	AMFObj audioRespObj = netConnection.getRespAMFAudioObj(dstStream);
		AMFObj videoRespObj = netConnection.getRespAMFVideoObj(dstStream);
		AMFObj dataRespObj = netConnection.getRespAMFDataObj(dstStream);
		int chunkSize = netConnection.getSendChunkSize();
		// Checked on every pass, so a changed send chunk size reaches the server before the next
		// packet.
		setChunkSize(chunkSize);

		AMFPacket lastRecvAMFPacket = packets.get(recvPacketCount-1);
		long lastPacketAbsTimecode = lastRecvAMFPacket.getAbsTimecode();
		
		for (int i = offset; i < recvPacketCount; i++) {
	    	AMFPacket packet = packets.get(i);
	    	int packetType = packet.getType();
	    	// lastSeq advances even for packets that are skipped below, so dropped packets are
	    	// never revisited.
	    	lastSeq = packet.getSeq();
	    	
	    	boolean isKeyFrame = true;
	    	// Only video packets are held back. Audio and data keep isKeyFrame true and go out
	    	// before the first key frame.
	    	if (waitForKeyFrame && packetType == 9) {
	    		isKeyFrame = false;
	    		if (FLVUtils.isVideoKeyFrame(packet)) {
	    			isKeyFrame = true;
	    			waitForKeyFrame = false;
	    		}
	    		else if (verboseLog)
	    	        Log.i(Base64.split("", 583), FLVUtils.replace(6, "") + getLogPrefix() + Base64.split("", 425) + packetType + FLVUtils.replace(4, ""));
	    	}
	    	
	    	// wait until the first key frame is received before sending any data
	    	if (!isKeyFrame)
	    		continue;

	    	long packetAbsTimecode = packet.getAbsTimecode();
	    	long timecode = packetAbsTimecode;
	    	// For example, with offset 12000, a packet at 12345 is sent at timecode 345.
	    	if (!useRelativeTimecode || timecodeGranularity>0)
	    		timecode -= timecodeOffset;
	    	
	    	// Negative results are skipped and counted. The reset fires only when the count
	    	// exactly reaches the limit, and the break leaves the rest of this list unsent.
	    	if (timecode < 0) {
				if (verboseLog) {
			        Log.i(FLVUtils.replace(4, ""), Base64.split("", 105) + getLogPrefix() + Base64.split("", 33) + packetType + FLVUtils.replace(-25, "") + timecode + Base64.split("", -105) + timecodeOffset + FLVUtils.replace(3481, "") + packet.getAbsTimecode());
				}

				totalPacketsZeroTimecode++;
	    		if (totalPacketsZeroTimecode == zeroTimecodeLimit) {
	    	        Log.w(FLVUtils.replace(915, ""), FLVUtils.replace(-66, "") + getLogPrefix() + Base64.split("", -49) + packetType + Base64.split("", -53) + totalPacketsZeroTimecode);
	    	        if (resetOnZeroTimecode) {
			    		Log.w(Base64.split("", 32), FLVUtils.replace(697, "") + getLogPrefix() + FLVUtils.replace(102, ""));
	    	        	resetConnection();
	    	        	break;
	    	        }
	    		}
	    		continue;
	    	}
    		// Any packet with a usable timecode ends the current run of negative ones.
    		totalPacketsZeroTimecode = 0;

	    	// Metadata taken at this packet's time precedes the first sendable packet of the
	    	// session, preceded once by the data start message. If this throws, metaDataPending
	    	// stays set and the next packet retries.
	    	if (metaDataPending && sendMetaData) {
				try {
		        	AMFPacket metaData = stream.getOnMetaData(packetAbsTimecode);		
		        	if (metaData != null && metaData.getSize() > 0 && metaData.getData() != null) {
		        		if (sendDataStart) {
							ResponseFunction dataStartData = getDataStart(dstStream, timecode);

							if (dataStartData != null)
								bytesSent += dataStartData.write(out, true, chunkSize);

							sendDataStart = false;
						}

		        		bytesSent += sendPacket(out, timecode, metaData, dataRespObj, dstStream);
		        		metaDataPending = false;
		        	}
				}
				catch (Exception ex) {
					Log.e(FLVUtils.replace(3, ""), Base64.split("", 6) + ex.toString());
					if (traceErrors)
						ex.printStackTrace();
				}
	    	}
	    	
	    	AMFObj respObj = null;
	    	
			switch(packet.getType()) {
			    case 8:
			    	// The codec config precedes the first audio packet only. The flag clears even
			    	// when no config packet exists, so the lookup is not repeated.
			    	if (isFirstAudioSend) {
			    		AMFPacket audioCodec = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
			    		if (audioCodec != null) {
					        if (verboseLog)
					        	Log.i(Base64.split("", 697), Base64.split("", 6) + getLogPrefix() + FLVUtils.replace(81, "") + "" + Base64.split("", 88) + timecode + FLVUtils.replace(3599, "") + audioCodec.getSize());
					        bytesSent += sendPacket(out, timecode, audioCodec, audioRespObj, dstStream);
			    		}
			    		isFirstAudioSend = false;
			    	}
			    	synchronized (lock) {
			    		lastAudioTimecode = timecode;
			    	}
			    	respObj = audioRespObj;
			        break;
			    case 9:
			    	// Same rule for video: at most one config lookup per session, done at the
			    	// first video packet that gets through the key-frame check.
			    	if (isFirstVideoSend) {
			    		AMFPacket videoCodec = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
			    		if (videoCodec != null) {
					        if (verboseLog)
					        	Log.i(Base64.split("", 459), Base64.split("", 113) + getLogPrefix() + Base64.split("", 6) + "" + FLVUtils.replace(3, "") + timecode + FLVUtils.replace(243, "") + videoCodec.getSize());

					        bytesSent += sendPacket(out, timecode, videoCodec, videoRespObj, dstStream);
			    		}
			    		isFirstVideoSend = false;
			    	}
			    	synchronized (lock) {
			    		lastVideoTimecode = timecode;
			    	}
			    	respObj = videoRespObj;
			        break;
			    // Both data types share the data response object and the one-time data start
			    // message.
			    case 15:
			    case 18:
			    	synchronized (lock) {
			    		lastDataTimecode = timecode;
			    	}
			    	
					if (sendDataStart) {
						ResponseFunction dataStartData = getDataStart(dstStream, timecode);

						if (dataStartData != null)
							bytesSent += dataStartData.write(out, true, chunkSize);

						sendDataStart = false;
					}		    	
			    	
			    	respObj = dataRespObj;
			        break;
			}

			if (verboseLog) {
	        	Log.i(FLVUtils.replace(667, ""), FLVUtils.replace(50, "") + getLogPrefix() + FLVUtils.replace(-43, "") + packet.getType() + FLVUtils.replace(127, "") + timecode + Base64.split("", 387) + packet.getSize());
			}

	    	// Other packet types reach here with a null response object.
	    	bytesSent += sendPacket(out, timecode, packet, respObj, dstStream);
	    	synchronized (lock) {
	    		packetCount++;
	    	}
		}
	}
	
	
	// pings the server when it has been quiet, and times out unanswered pings
	private final void idleTick() {
		INetConnection conn = getNetConnection();
		if (conn == null)
			return;
		conn.checkLastIdlePing();
		conn.checkPingTimeout();
	}
	
	
	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	/**
	 * Returns how long to wait before the next attempt. For example, with reconnectDelay 3300 and
	 * the last attempt 1000 ms ago, it returns 2300. It returns 0 if nothing has been tried, the
	 * delay is off, or the clock did not advance.
	 */
	public int getReconnectDelay(long curTime) {
		synchronized (lock) {
			if (connectLastAttempt < 0 || reconnectDelay <= 0)
				return 0;

			long attemptDelta = curTime - connectLastAttempt;

			if (attemptDelta > 0 && attemptDelta < reconnectDelay)
				return (int)(reconnectDelay - attemptDelta);
		}
		
		return 0;
	}

	/**
	 * Blocks for the attempt and returns whether it succeeded.
	 */
	public boolean internalConnect(IConnectionConnection connection) {
        Log.i(FLVUtils.replace(-35, ""), "");
        return connection.connect();
	}
	
	/**
	 * Called by connect and onDisconnect. It starts a Reconnector only when connecting is enabled
	 * and none is running. Otherwise, if onPublish was sent, it sends one onUnPublish. Listeners
	 * are called outside the lock.
	 */
	public void tryToConnect() {
		boolean reconnect = false;
		boolean unpublish = false;
		synchronized (lock) {
			if (connectEnabled && !reconnecting) {
				reconnecting = true;
				reconnect = true;
			}
			else if (sentOnPublish) {
				sentOnPublish = false;
				unpublish = true;
			}
		}

		if (unpublish)
			notifyUnPublish(netConnection);

		if (reconnect) {
			Log.i(Base64.split("", 4), "");
			new Reconnector().start();
		}
	}
	
	/**
	 * Retries the connection until it succeeds, until disconnect clears connectEnabled, or until
	 * an exception ends the thread.
	 */
	class Reconnector extends Thread {

		@Override
		public void run() {

			boolean unpublish = false;
			Log.i(FLVUtils.replace(144, ""), "");
			try {
		        NetConnection newNetConnection = null;
		        IConnectionConnection newConnection = null;

		        // The new objects and the reset of per-session state happen together under lock,
		        // and the old idle thread is told to stop.
		        synchronized (lock) {
			        newNetConnection = new NetConnection();
			        newNetConnection.setHandshakeResult(new HandshakeResult());

			        // connectionFactory must be set before the first connect.
			        newConnection = connectionFactory.createConnection();
			        newConnection.setHost(host);
			        newConnection.setPort(port);
			        newConnection.setNetConnection(newNetConnection);
			        // Registering this object means the new connection's disconnect calls
			        // onDisconnect, which starts the next retry.
			        newConnection.setActionListener(PublishStreamWOWZ.this);
			        newConnection.setConnectTimeout(connectTimeout);
			        newConnection.setSecure(secure);

			        resetSendState();
			        metaDataPending = true;
					packetCount = 0;
					lastMediaTimecode = -1;
					lastVideoTimecode = -1;
					lastAudioTimecode = -1;
					lastDataTimecode = -1;
					
					publishing = false;

				    if (idleEventGenerator != null)
				    	idleEventGenerator.running = false;
				    
					if (sentOnPublish) {
						sentOnPublish = false;
						unpublish = true;
					}
		        }

		        if (unpublish)
					notifyUnPublish(newNetConnection);

		        Log.i(FLVUtils.replace(637, ""), "");

		        while (true) {
		        	long curTime = System.currentTimeMillis();
					// Sleeps only for whatever remains of reconnectDelay since the previous
					// attempt.
					int reconnectDelayMod = getReconnectDelay(curTime); 
					if (reconnectDelayMod > 0)
						sleep(reconnectDelayMod);

					curTime = System.currentTimeMillis();
					setConnectLastAttempt(curTime);

					// The attempt runs while holding lock, so anything else that takes lock waits
					// until connect returns or times out.
					synchronized (lock) {
						if (!connectEnabled) {
							reconnecting = false;
							return;
						}

						notifyConnectStart(newNetConnection);

						if (internalConnect(newConnection)) {
							// New connection objects are installed only on success, and a fresh
							// idle thread then drives sending and pings.
							setNetConnection(newNetConnection);
							setConnection(newConnection);
							setConnectLastSuccess(curTime);

							idleEventGenerator = new IdleEventGenerator();
							idleEventGenerator.setDaemon(true);
							idleEventGenerator.start();

						    reconnecting = false;

							notifyConnectSuccess(newNetConnection);
							return;
						}

						notifyConnectFailure(newNetConnection);
						
						// The delay grows by a tenth per failure: 3000, 3300, 3630, and so on. It
						// restarts at 3000 if it had been zero or less.
						if (reconnectDelay > 0) {
							reconnectDelay *= 1.1;
						}
						else {
							reconnectDelay = 3000;
						}
						
						if (reconnectDelay >= 10000) {
							reconnectDelay = 10000;
							Log.i(Base64.split("", 6), FLVUtils.replace(187, "") + getLogPrefix());
						}
					}
				}
			}
			catch (Exception ex) {
				Log.e(FLVUtils.replace(91, ""), FLVUtils.replace(119, "") + ex.toString() + FLVUtils.replace(-39, "") + getLogPrefix());
				synchronized (lock) {
					reconnecting = false;
				}
			}
		}
	}


	/**
	 * Set on each new NetConnection. After the handshake it builds the connect command's object
	 * and sends it, with ConnectResult handling the reply.
	 */
	class HandshakeResult implements INetConnectionCallResult {
		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) {
            Log.i(FLVUtils.replace(-8, ""), "");

            notifyHandshakeResult(connection, function, params);
			AMFDataObj obj = new AMFDataObj();

			String appName = null;
			String appInstance = null;
			String connectionQueryStr = null;
			String tcUrl = null;
			String flashVersion = null;
			synchronized (lock) {
				appName = dstApplicationName;
				appInstance = dstAppInstanceName;
				
				// A fixed default instance name is used when none is configured.
				if (appInstance == null || appInstance.length() <= 0)
					appInstance = Base64.split("", 21);

				// The instance is appended unless removeDefaultAppInstance is on and the instance
				// equals that default.
				if (!removeDefaultAppInstance || !FLVUtils.replace(4, "").equals(appInstance))
					appName = appName + "" + appInstance;

				// The local query string starts empty, takes the configured one, and may then be
				// rewritten by authProvider before being prefixed for use.
				connectionQueryStr = "";

	            if (PublishStreamWOWZ.this.connectionQueryStr != null && PublishStreamWOWZ.this.connectionQueryStr.length() > 0) {
	                if (connectionQueryStr.length() > 0)
	                	connectionQueryStr += "";
	                
	                connectionQueryStr += PublishStreamWOWZ.this.connectionQueryStr; 
	            }
				
				if (authProvider != null) {
					connectionQueryStr = authProvider.addAuthQueryString(connectionQueryStr);
				}

				if (connectionQueryStr.length() > 0)
					connectionQueryStr = "" + connectionQueryStr;

				// The tcUrl is built from the connection parameters read under lock. This keeps it
				// consistent with the app name sent in the same object.
				tcUrl = FLVUtils.replace(129, "") + host + "" + port + "" + appName + connectionQueryStr;
				
				flashVersion = connectionFlashVersion;
			}

	        Log.i(Base64.split("", 119), FLVUtils.replace(35, "") + tcUrl);

			// Entries, in order: app name with query, flash version, swf URL, tcUrl, a false flag,
			// three fixed numbers, page URL and the integer 1.
			obj.put(FLVUtils.replace(4, ""), new AMFDataItem(appName + connectionQueryStr));
			obj.put(Base64.split("", 343), new AMFDataItem(flashVersion));
			obj.put(FLVUtils.replace(4, ""), new AMFDataItem(connectionSwfURL));
			obj.put(Base64.split("", -6), new AMFDataItem(tcUrl));
			obj.put(Base64.split("", 20), new AMFDataItem(false));
			obj.put(FLVUtils.replace(-82, ""), new AMFDataItem((double) 3191));
			obj.put(Base64.split("", 4), new AMFDataItem((double) 252));
			obj.put(Base64.split("", 49), new AMFDataItem(connectionPageURL));
			obj.put(Base64.split("", 165), new AMFDataItem((double)4096));
			obj.put(FLVUtils.replace(4, ""), new AMFDataItem(1));

			connection.callConnect(new ConnectResult(), obj);
		}
	}

    /**
     * Reads the info object at parameter index 3 and always passes the reply to authProvider. The
     * publish setup continues only for one specific result code.
     */
    class ConnectResult implements INetConnectionCallResult {
		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) {
			AMFDataObj info_obj = ModuleBase.getParamObj(params, 3);
			notifyConnect(netConnection, function, params);
			
			info_obj.getString(Base64.split("", 4));
			String code = info_obj.getString(Base64.split("", 157));

			Log.i(FLVUtils.replace(10, ""), FLVUtils.replace(-57, "") + code);
			if (debugLog)
				Log.i(Base64.split("", 371), FLVUtils.replace(115, "") + getLogPrefix() + FLVUtils.replace(26, "") + code);

            if (authProvider != null)
            	authProvider.handleConnectResponse(function, params);

			if (Base64.split("", 5).equals(code)) {

				// A secure token is answered only when a shared secret is set and decryption
				// yields a value; otherwise a warning is logged and setup continues.
				String secureToken = info_obj.getString(FLVUtils.replace(75, ""));
				if (secureToken != null) {
					if (secureTokenSharedSecret == null || secureTokenSharedSecret.length() == 0) {
						Log.w(Base64.split("", 6), "");
					}
					else {
						String decryptedToken = null;
						try {
							decryptedToken = TEA.decrypt(secureToken, secureTokenSharedSecret);
						} catch (Exception sx) {
							Log.w(FLVUtils.replace(85, ""), FLVUtils.replace(-77, "") + sx.toString());
						}

						if (decryptedToken == null) {
							Log.w(Base64.split("", 3), "");
						} else {
							Log.i(FLVUtils.replace(5, ""), Base64.split("", -51));
							connection.call(FLVUtils.replace(-16, ""), null, new AMFDataItem(decryptedToken));
						}
					}
				}
				
				// The client id from the reply is stored on the connection before any further
				// calls.
				int clientId = info_obj.getInt(FLVUtils.replace(1505, ""));
				connection.setClientId(clientId);
				
				if (debugLog) {
			        Log.i(Base64.split("", 90), Base64.split("", 3) + getLogPrefix() + Base64.split("", 45) + clientId);
			    }
				
				if (debugLog)
					Log.i(Base64.split("", 54), FLVUtils.replace(1421, "") + getLogPrefix() + FLVUtils.replace(14, "") + clientId);
				
				// Calls go out in this order: the optional release, FCPublish and FCAnnounce calls
				// with the stream name, then createStream, whose reply goes to StreamCreateResult.
				if (sendReleaseStream)
					connection.call(Base64.split("", -31), null, dstStreamName);

				if (sendFCPublish) {
					connection.registerCallback(FLVUtils.replace(441, ""), new FCPublishResult());
					connection.call(Base64.split("", 6), null, dstStreamName);
				}
				if (sendFCAnnounce) {
					connection.registerCallback(Base64.split("", 2205), new FCAnnounceResult());
					connection.call(Base64.split("", 132), null, dstStreamName);
				}
				connection.call(FLVUtils.replace(93, ""), new StreamCreateResult());
			}
		}
	}

    /**
     * Only logs the reply; registering it keeps the callback handled.
     */
    class FCPublishResult extends ModuleBase implements INetConnectionCallback {
		@Override
		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params) {
			Log.i(Base64.split("", 44), "");
		}
	}

    class FCAnnounceResult extends ModuleBase implements INetConnectionCallback {
		@Override
		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params) {
			Log.i(Base64.split("", -60), "");
		}
	}

	/**
	 * Takes the new stream id from parameter index 3, obtains the stream for it, stores it as the
	 * destination and adds it to netConnection's publish streams.
	 */
	class StreamCreateResult implements INetConnectionCallResult {
		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) {
			notifyStreamCreate(netConnection, function, params);
			Log.i(Base64.split("", 2), "");

			int streamId = params.getInt(3);
			
			IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
			setDstStream(stream);
			netConnection.addPublishStreams(stream);
			
			if (debugLog)
				Log.i(Base64.split("", 6), FLVUtils.replace(765, "") + getLogPrefix() + Base64.split("", 3) + stream);

			// Status handlers are registered before the publish call, so the publish reply is
			// caught. howToPublish, when set, adds a second argument to the call.
			if (stream != null) {
				stream.setNetConnection(connection);
				stream.registerOnStatus(new StreamOnStatus());
				stream.registerOnPlayStatus(new StreamOnPlayStatus());
				if (howToPublish != null)
					connection.call(Base64.split("", 363), stream, null, dstStreamName, howToPublish);
				else
					connection.call(Base64.split("", 285), stream, null, dstStreamName);
			}
		}
	}

	/**
	 * Logs the code from the info object at parameter index 1, if present; nothing else changes.
	 */
	class StreamOnPlayStatus implements IMediaStreamCallback {
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {
			Log.i(FLVUtils.replace(175, ""), "");

			notifyStreamOnPlayStatus(netConnection, function, params);
			
			AMFDataObj info_obj = params.getObject(1);
			if (info_obj != null) {
				String code = info_obj.getString(FLVUtils.replace(69, ""));
				Log.i(FLVUtils.replace(52, ""), Base64.split("", 5) + code);
			}
			
			Log.i(FLVUtils.replace(143, ""), "");
		}
	}

    /**
     * The info object at parameter index 3 is read only when more than three parameters arrived.
     * One specific code sets publishing, which lets onIdle start sending, and sends onPublish once
     * per publish.
     */
    class StreamOnStatus implements IMediaStreamCallback {
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {
			Log.i(FLVUtils.replace(4, ""), "");

			notifyStreamOnStatus(netConnection, function, params);

			boolean publishNotify = false;

			if (3 < params.size()) {
				// get the info object
				AMFDataObj info_obj = params.getObject(3);
				if (info_obj != null) {
					String code = info_obj.getString(FLVUtils.replace(56, ""));
					Log.i(Base64.split("", 26), Base64.split("", -26) + code);

					if (FLVUtils.replace(779, "").equals(code)) {
						synchronized (lock) {
							publishing = true;
							if (!sentOnPublish) {
								sentOnPublish = true;
								publishNotify = true;
							}
						}
					
						if (publishNotify)
							notifyPublish(netConnection);
					}
				}
			}
			
			Log.i(FLVUtils.replace(-48, ""), "");
		}
	}

	/**
	 * Calls onIdle at least idleEventInc ms apart and checks running around each sleep.
	 */
	class IdleEventGenerator extends Thread {
		
		/**
		 * Read and written under lock. Reconnector and disconnect set it false to stop the thread.
		 */
		boolean running = true;
		long lastIdleTime = -1;

		@Override
		public void run() {
			while (true) {
				long curTime = System.currentTimeMillis();
				boolean doIdle = false;
				// The first pass only records the time. With the defaults of 75 and 25, onIdle
				// then runs about every fourth wake-up, near every 100 ms.
				if (lastIdleTime < 0 || (curTime - lastIdleTime) > idleEventInc) {
					doIdle = lastIdleTime >= 0;
					lastIdleTime = curTime;
					if (doIdle) {
						try {
							// Exceptions from a tick are logged so that the thread keeps running.
							onIdle();
						}
						catch (Exception ex) {
							Log.e(FLVUtils.replace(26, ""), Base64.split("", 3355) + ex.toString());
						}
					}						
				}
				
				synchronized (lock) {
					if (!running)
						break;
				}

				try {
					sleep(PublishStreamWOWZ.this.idleInc);
				}
				catch (Exception e) {
					Log.e(Base64.split("", 3), FLVUtils.replace(61, "") + e.toString());
				}

				// Checking again after the sleep ends the thread within one sleep of a stop
				// request.
				synchronized (lock) {
					if (!running)
						break;
				}
			}
		}
	}

	@Override
	public void onSessionCreate(IConnectionSession session, INetConnection conn) {
        Log.i(Base64.split("", 22), FLVUtils.replace(495, "") + getLogPrefix());
	}

	@Override
	public void onSessionDestroy(IConnectionSession session, INetConnection conn) {
        Log.i(FLVUtils.replace(5, ""), Base64.split("", 4) + getLogPrefix());
	}

	@Override
	public void onConnect(IConnectionSession session, INetConnection conn) {
        Log.i(FLVUtils.replace(4, ""), FLVUtils.replace(4, "") + getLogPrefix());
	}

	/**
	 * A disconnect started by disconnect() finds connectEnabled false, so it does not reconnect;
	 * any other disconnect starts a retry.
	 */
	@Override
	public void onDisconnect(IConnectionSession session, INetConnection conn) {
		Log.i(Base64.split("", 21), Base64.split("", 5) + getLogPrefix());
		tryToConnect();
	}

	public INetConnection getNetConnection() {
		synchronized (lock) {
		return netConnection;
		}
	}

	public IConnectionConnection getConnection() {
		synchronized (lock) {
		return connection;
		}
	}
	
	public void setConnection(IConnectionConnection connection) {
		synchronized (lock) {
		this.connection = connection;
		}
	}

	public void setNetConnection(INetConnection netConnection) {
		synchronized (lock) {
		this.netConnection = netConnection;
		}
	}

	public String getDstApplicationName() {
		return dstApplicationName;
	}

	public void setDstApplicationName(String dstApplicationName) {
		this.dstApplicationName = dstApplicationName;
	}

	public String getDstAppInstanceName() {
		return dstAppInstanceName;
	}

	public void setDstAppInstanceName(String dstAppInstanceName) {
		this.dstAppInstanceName = dstAppInstanceName;
	}

	public String getDstStreamName() {
		return dstStreamName;
	}

	public void setDstStreamName(String dstStreamName) {
		this.dstStreamName = dstStreamName;
	}

	public String getConnectionQueryStr() {
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String connectionQueryStr) {
		this.connectionQueryStr = connectionQueryStr;
	}

	public String getConnectionFlashVersion() {
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String connectionFlashVersion) {
		this.connectionFlashVersion = connectionFlashVersion;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isRemoveDefaultAppInstance() {
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance) {
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}

	public String getConnectionSwfURL() {
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String connectionSwfURL) {
		this.connectionSwfURL = connectionSwfURL;
	}

	public String getConnectionPageURL() {
		return connectionPageURL;
	}

	public void setConnectionPageURL(String connectionPageURL) {
		this.connectionPageURL = connectionPageURL;
	}

	public String getSecureTokenSharedSecret() {
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret) {
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	/**
	 * Holding this monitor blocks sending, connect attempts and most state changes.
	 */
	public Object getLock() {
		return lock;
	}

	public IPushPublisherRTMPAuthProvider getAuthProvider() {
		return authProvider;
	}

	public void setAuthProvider(IPushPublisherRTMPAuthProvider authProvider) {
		this.authProvider = authProvider;
	}

	public String getHowToPublish() {
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish) {
		this.howToPublish = howToPublish;
	}

	public boolean isSendFCPublish() {
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish) {
		this.sendFCPublish = sendFCPublish;
	}

	public boolean isSendFCAnnounce() {
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce) {
		this.sendFCAnnounce = sendFCAnnounce;
	}

	public boolean isSendReleaseStream() {
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream) {
		this.sendReleaseStream = sendReleaseStream;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Re-enables connecting before trying, so it also undoes an earlier disconnect.
	 */
	@Override
	public void connect() {
		synchronized (lock) {
			connectEnabled = true;
		}
		tryToConnect();
	}


	/**
	 * connectEnabled is cleared and the idle thread stopped before the socket closes. The
	 * resulting onDisconnect then does not reconnect, and listeners get one onUnPublish if
	 * onPublish was sent.
	 */
	@Override
	public void disconnect() {
		IConnectionConnection connectionMod = null;
		boolean unpublish = false;
        Log.i(FLVUtils.replace(25, ""), "");
		synchronized (lock) {
			connectEnabled = false;
			connectionMod = connection;
		    if (idleEventGenerator != null)
		    	idleEventGenerator.running = false;

		    if (sentOnPublish) {
				sentOnPublish = false;
				unpublish = true;
			}
		}

		if (unpublish)
			notifyUnPublish(netConnection);

		if (connectionMod != null) {
			connectionMod.disconnect();
		}
	}

	@Override
	public void resetConnection() {
		resetConnection(false);
	}

	@Override
	public void resetConnection(boolean forceReconnect) {
		IConnectionConnection connectionMod = null;
		synchronized (lock) {
			connectionMod = connection;
			// Clearing the last attempt makes getReconnectDelay return 0, so the first retry
			// starts without waiting.
			if (forceReconnect)
				connectLastAttempt = -1;
		}
		if (connectionMod != null) {
			connectionMod.disconnect();
		}
	}	

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public IMediaStream getSrcStream() {
		return srcStream;
	}

	public void setSrcStream(IMediaStream stream) {
		srcStream = stream;
	}

	private final void setDstStream(IMediaStream stream) {
		synchronized (lock) {
			dstStream = stream;
		}
	}

    /**
     * The audio and video flags are read under lock in sendPlayPackets, so changing them affects
     * the next readiness check.
     */
    public boolean isPublishVideo() {
    	synchronized (lock) {
    		return publishVideo;
    	}
	}

	public void setPublishVideo(boolean publishVideo) {
		synchronized (lock) {
			this.publishVideo = publishVideo;
		}
	}

    public boolean isPublishAudio() {
    	synchronized (lock) {
    		return publishAudio;
    	}
	}

	public void setPublishAudio(boolean publishAudio) {
		synchronized (lock) {
			this.publishAudio = publishAudio;
		}
	}

	
	public void addActionListener(IPushPublisherActionNotify listener) {
		synchronized (actionListeners) {
			actionListeners.add(listener);
		}
	}

	public void removeActionListener(IPushPublisherActionNotify listener) {
		synchronized (actionListeners) {
			actionListeners.remove(listener);
		}
	}

    /**
     * Returns null when there are no listeners, so each notify method returns at once. Iterating a
     * copy lets listeners add or remove themselves during a callback.
     */
    private final List<IPushPublisherActionNotify> copyActionListeners() {
        List<IPushPublisherActionNotify> actionListenerList = null;
        synchronized (actionListeners) {
		    if (actionListeners.size() > 0) {
		    	actionListenerList = new ArrayList<IPushPublisherActionNotify>();
		        actionListenerList.addAll(actionListeners);
		    }
		}
        
        return actionListenerList;
    }

	/**
	 * Each notify method calls listeners on the caller's thread, outside the listener monitor.
	 * Some callers, such as the connect loop, are holding lock at the time.
	 */
	private final void notifyConnectStart(INetConnection connection) {
    	List<IPushPublisherActionNotify> actionListenerList = copyActionListeners();
        if (actionListenerList == null)
			return;
    	
		for(IPushPublisherActionNotify listener : actionListenerList)
			listener.onConnectStart(connection);
	}

	private final void notifyConnectSuccess(INetConnection connection) {
    	List<IPushPublisherActionNotify> actionListenerList = copyActionListeners();
        if (actionListenerList == null)
			return;
    	
		for(IPushPublisherActionNotify listener : actionListenerList)
			listener.onConnectSuccess(connection);
	}

	private final void notifyConnectFailure(INetConnection connection) {
    	List<IPushPublisherActionNotify> actionListenerList = copyActionListeners();
        if (actionListenerList == null)
			return;
    	
		for(IPushPublisherActionNotify listener : actionListenerList)
			listener.onConnectFailure(connection);
	}

	private final void notifyHandshakeResult(INetConnection connection, RequestFunction function, AMFDataList params) {
    	List<IPushPublisherActionNotify> actionListenerList = copyActionListeners();
        if (actionListenerList == null)
			return;
    	
		for(IPushPublisherActionNotify listener : actionListenerList)
			listener.onHandshakeResult(connection, function, params);
	}


	private final void notifyConnect(INetConnection connection, RequestFunction function, AMFDataList params) {
    	List<IPushPublisherActionNotify> actionListenerList = copyActionListeners();
        if (actionListenerList == null)
			return;
    	
		for(IPushPublisherActionNotify listener : actionListenerList)
			listener.onConnect(connection, function, params);
    }

	private final void notifyStreamCreate(INetConnection connection, RequestFunction function, AMFDataList params) {
    	List<IPushPublisherActionNotify> actionListenerList = copyActionListeners();
        if (actionListenerList == null)
			return;
    	
		for(IPushPublisherActionNotify listener : actionListenerList)
			listener.onStreamCreate(connection, function, params);
    }

	private final void notifyStreamOnPlayStatus(INetConnection connection, RequestFunction function, AMFDataList params) {
    	List<IPushPublisherActionNotify> actionListenerList = copyActionListeners();
        if (actionListenerList == null)
			return;
    	
		for(IPushPublisherActionNotify listener : actionListenerList)
			listener.onStreamOnPlayStatus(connection, function, params);
    }

	private final void notifyStreamOnStatus(INetConnection connection, RequestFunction function, AMFDataList params) {
    	List<IPushPublisherActionNotify> actionListenerList = copyActionListeners();
        if (actionListenerList == null)
			return;
    	
		for(IPushPublisherActionNotify listener : actionListenerList)
			listener.onStreamOnStatus(connection, function, params);
    }

	private final void notifyPublish(INetConnection connection) {
    	List<IPushPublisherActionNotify> actionListenerList = copyActionListeners();
        if (actionListenerList == null)
			return;
    	
		for(IPushPublisherActionNotify listener : actionListenerList)
			listener.onPublish(connection);
    }

	private final void notifyUnPublish(INetConnection connection) {
    	List<IPushPublisherActionNotify> actionListenerList = copyActionListeners();
        if (actionListenerList == null)
			return;
    	
		for(IPushPublisherActionNotify listener : actionListenerList)
			listener.onUnPublish(connection);
    }

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public IConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(IConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public int getIdleEventInc() {
		return idleEventInc;
	}

	/**
	 * The idle thread reads this on every pass without taking lock.
	 */
	public void setIdleEventInc(int idleEventInc) {
		this.idleEventInc = idleEventInc;
	}

	public int getIdleInc() {
		return idleInc;
	}

	public void setIdleInc(int idleInc) {
		this.idleInc = idleInc;
	}
}
