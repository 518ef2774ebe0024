/*
 * Demultiplexes an MPEG-2 transport stream into whole audio and video frames for an
 * IStreamParserFrameHandler. processChunk walks the input in 188-byte packets: PID 0 goes to
 * parsePAT, which records the PMT PID; packets on that PID go to parsePMT, which picks one audio
 * and one video elementary PID and their codecs; packets on the picked PIDs have their PES headers
 * decoded and their payload collected. For audio each PES unit becomes one frame, while for video
 * a unit start with a new PTS closes the current frame, so a frame is delivered only once a later
 * one begins or flush is called. All selection and partial-frame state lives in fields across
 * calls, so chunks must arrive in stream order, the PAT and PMT must be seen before any media is
 * collected, and flush ends the stream.
 */
package com.lanteza.wms.streamparser.mpeg2;

import android.util.Log;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.streamparser.model.IStreamParserFrameHandler;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashSet;
import java.util.Set;

public class StreamParserMPEG2
{
    public static final String TAG = "";
    /**
     * Every transport packet is this many bytes; processChunk steps through its input by this
     * amount and sizes each payload as this length minus the header and adaptation field bytes.
     */
    public static final int TS_PACKETLEN = 188;
           
    /**
     * Each row pairs a PMT stream_type with the codec constant reported for it;
     * streamTypeToVideoCodec scans the rows in order and the first matching row wins. Two stream
     * types share the MPEG-2 codec constant.
     */
    public static final int[][] STREAMTYPES_VIDEO = {
    	{IVHost.STREAMTYPE_VIDEO1_MPEG2, IVHost.CODEC_VIDEO_MPEG2},
    	{IVHost.STREAMTYPE_VIDEO2_MPEG2, IVHost.CODEC_VIDEO_MPEG2},
    	{IVHost.STREAMTYPE_VIDEO_H264, IVHost.CODEC_VIDEO_H264},
    	{IVHost.STREAMTYPE_VIDEO_MPEG4, IVHost.CODEC_VIDEO_MPEG4},
    };
    
    /**
     * Same layout as the video table, used by streamTypeToAudioCodec; two rows each map to the MP3
     * and AAC codec constants, and the EAC3 stream type maps to CODEC_AUDIO_AC3 just like the AC3
     * one.
     */
    public static final int[][] STREAMTYPES_AUDIO = {
    	{IVHost.STREAMTYPE_AUDIO_MP3_1, IVHost.CODEC_AUDIO_MP3},
    	{IVHost.STREAMTYPE_AUDIO_MP3_2, IVHost.CODEC_AUDIO_MP3},
    	{IVHost.STREAMTYPE_AUDIO_AAC_1, IVHost.CODEC_AUDIO_AAC},
    	{IVHost.STREAMTYPE_AUDIO_AAC_2, IVHost.CODEC_AUDIO_AAC},
    	{IVHost.STREAMTYPE_AUDIO_AC3_ATSC, IVHost.CODEC_AUDIO_AC3},
    	{IVHost.STREAMTYPE_AUDIO_EAC3_ATSC, IVHost.CODEC_AUDIO_AC3},
    };
	
    /**
     * Set by parsePAT: an entry for program number 0 stores its PID in patPid, any other entry
     * stores it in pmtPid, so with several programs in one PAT the last listed one decides which
     * PMT is read. Only pmtPid is consulted by processChunk; while it is -1 no PMT packet is
     * parsed.
     */
    private int patPid = -1;
    private int pmtPid = -1;

	private boolean debugEnabled = false;
    
	/**
	 * The elementary PIDs whose packets are collected into frames; both stay -1 until parsePMT
	 * selects a stream, and while -1 no media packet matches them.
	 */
	private int videoPid = -1;
    private int audioPid = -1;

    /**
     * When 0 or more, parsePMT selects only the stream with exactly this PID and ignores the
     * language and first-found rules; -1 turns the preference off.
     */
    private int preferredVideoPid = -1;
    private int preferredAudioPid = -1;

	/**
	 * Three-letter language code compared case-insensitively with the ISO 639 descriptors of each
	 * audio stream in the PMT; consulted only when no preferred audio PID is set. null means no
	 * language preference.
	 */
	private String audioLanguage = null;
    /**
     * Program whose PMT entries are considered; -1 accepts every program. When it is 0 or more, a
     * later PMT may also move an already chosen audio or video PID to a different stream of that
     * program.
     */
    private int programNumber = -1;

	/**
	 * Keys already reported in the log, so each program and each elementary PID is announced once
	 * however often the PMT repeats.
	 */
	private Set<Integer> programsSeen = new HashSet<>();
	private Set<Integer> pidsSeen = new HashSet<>();
	
	/**
	 * Lets the first-found audio rule in parsePMT pick a stream whose codec value is 1; when false
	 * such a stream is passed over in favour of a later acceptable one.
	 */
	private boolean acceptUnknownAudio = false;
	/**
	 * Codec constants taken from the stream-type tables when a PID is first selected, then passed
	 * to the frame handler with every frame.
	 */
	private int videoCodec = -1;
    private int audioCodec = -1;
	
    /**
     * Non-direct video mode holds the first packets of a new frame here, together with its
     * timestamps, until processChunk can decide where the frame boundary falls; pendingBuffer is
     * null whenever nothing is held.
     */
    private byte pendingBuffer[] = null;
    private int pendingLength = 0;
    private int pendingPackets = 0;
    private long pendingPts = 0;
    private long pendingDts = 0;
    private int pendingFlags = 0;
    
    private boolean keyFrameOnly = false;

	/**
	 * When true, video packets go straight into frameBuffer; when false they pass through the
	 * pending buffer first, which lets bytes ahead of the first start code in the new unit's
	 * payload be added to the frame being closed.
	 */
	private boolean directVideoOutput = false;
    
	/**
	 * Added to every PTS and DTS decoded from a PES header before it is stored, shifting all frame
	 * timestamps passed to the handler by the same amount.
	 */
	private long ptsOffset = 0;
	/**
	 * Enables the System.out traces of packet and PES header fields in processChunk.
	 */
	private boolean verbose = false;

	/**
	 * Used to merge PES units that share a timestamp: a unit start begins a new video frame only
	 * when its PTS differs from previousTimestamp, the PTS at the last frame start, or when more
	 * than maxFrameRepeats starts in a row have shared it. A start without a PTS leaves
	 * currentTimestamp unchanged, so it counts as a repeat.
	 */
	private long previousTimestamp = -1;
	private long currentTimestamp = -1;
	private int frameRepeatCounter = 0;
	/**
	 * With 30, the counter is reset to 0 at each new frame and rises by one per repeating start;
	 * the 31st repeat raises it to 31, and the 32nd sees 31 > 30 and forces a new frame.
	 */
	private int maxFrameRepeats = 30;

    /**
     * True once startVideoFrame has begun a frame in frameBuffer; flushVideoFrame is only called
     * while it is set, so bytes appended before the first frame start are dropped when that frame
     * starts.
     */
    private boolean frameStarted = false;
	
	/**
	 * Receiver of finished frames; when null, frames are still assembled and then discarded when
	 * flushed.
	 */
	private IStreamParserFrameHandler frameHandler = null;
	public IStreamParserFrameHandler getFrameHandler() {
		return frameHandler;
	}
	
	public void setFrameHandler(IStreamParserFrameHandler frameHandler) {
		this.frameHandler = frameHandler;
	}

    /**
     * Linear search of STREAMTYPES_AUDIO; returns -1 for a stream type with no row, which parsePMT
     * reads as not audio before trying the video table.
     */
    public static int streamTypeToAudioCodec(int streamType) {
    	int audioCodec = -1;
    	for(int i=0; i<STREAMTYPES_AUDIO.length; i++)
    	{
    		if (streamType == STREAMTYPES_AUDIO[i][0]) {
    			audioCodec = STREAMTYPES_AUDIO[i][1];
    			break;
    		}
    	}
    	return audioCodec;
    }
    
    /**
     * Linear search of STREAMTYPES_VIDEO, returning -1 when the stream type has no row.
     */
    public static int streamTypeToVideoCodec(int streamType) {
    	int videoCodec = -1;
    	for(int i=0; i<STREAMTYPES_VIDEO.length; i++)
    	{
    		if (streamType == STREAMTYPES_VIDEO[i][0]) {
    			videoCodec = STREAMTYPES_VIDEO[i][1];
    			break;
    		}
    	}
    	return videoCodec;
    }

    /**
     * One audio PES unit being assembled: the bytes so far, their count, the unit's PTS, and
     * whether a unit start has been seen. The array is reused for the next unit, so a handler that
     * keeps a frame must copy it.
     */
    byte audioBuffer[] = null;
    int audioLength = 0;
    long audioPts = 0;
    boolean audioFrameStarted = false;

    /**
     * Appends one packet's audio payload to the current unit, growing the array when the bytes
     * would not fit.
     */
    final void writeAudioData(int continuityCounter,byte[] buffer, int offset, int len) {
    	// bytes before the first PES start belong to no frame
    	if (!audioFrameStarted)
    		return;
    	// Growth keeps at least minBufferGrowth spare bytes: with 3000 bytes held, a 3100-byte
    	// array and 184 new bytes, the new array is max(3184, 5048) = 5048 bytes and the held
    	// bytes are copied over.
    	if (audioBuffer == null || audioLength + len > audioBuffer.length) {
    		byte newBuffer[] = new byte[Math.max(audioLength + len, audioLength + minBufferGrowth)];
    		if (audioBuffer != null)
    			System.arraycopy(audioBuffer, 0, newBuffer, 0, audioLength);
    		audioBuffer = newBuffer;
    	}
    	System.arraycopy(buffer, offset, audioBuffer, audioLength, len);
    	audioLength += len;
    }

    /**
     * Passes the assembled unit with its PTS to the handler when it holds any bytes, then clears
     * it; afterwards writeAudioData ignores data until startAudioFrame runs again.
     */
    final void flushAudioFrame()
    {
    	if (audioLength > 0 && frameHandler != null)
    		frameHandler.onAudioFrame(audioCodec, audioPts, audioBuffer, 0, audioLength);
    	audioLength = 0;
    	audioFrameStarted = false;
    }

    /**
     * Begins a new audio unit; flags carries the PES payload length computed by processChunk and
     * serves only as a size hint, and the DTS is not kept.
     */
    final void startAudioFrame(int flags, long pts, long dts) {
    	audioPts = pts;
    	audioLength = 0;
    	audioFrameStarted = true;
    	// A hint of 0, as produced for a PES packet length of 0 or one shorter than its header,
    	// leaves the array as it is and relies on writeAudioData to grow it.
    	if (flags > 0 && (audioBuffer == null || audioBuffer.length < flags))
    		audioBuffer = new byte[flags];
    }

    /**
     * Hands on the audio and video frames still held: call it at the end of the stream.
     */
    public void flush() {
    	// The pending packets must become the current frame before the final flush or they would
    	// be lost; flushPendingVideo itself emits the frame that was open before them.
    	flushPendingVideo();
    	if (frameStarted)
    		flushVideoFrame();
    	// Cleared so later data is not treated as part of a frame until a new unit start begins
    	// one.
    	frameStarted = false;
    	// Audio is flushed last; its state is independent of the video path.
    	flushAudioFrame();
    }

    // the frame whose start waits in the pending buffer becomes the current frame
    private void flushPendingVideo() {
    	// Nothing to do when no frame start is waiting.
    	if (pendingBuffer == null)
    		return;
    	if (frameStarted)
    		flushVideoFrame();
    	// Unlike the two-packet split in processChunk, the whole pending content goes into the new
    	// frame without a start code search; hint 0 keeps the existing array or creates a
    	// 10240-byte one.
    	startVideoFrame(0, pendingPts, pendingDts);
    	frameStarted = true;
    	appendVideoData(-1, pendingBuffer, 0, pendingLength);
    	// Clearing the pending state lets processChunk append the following packets directly to
    	// frameBuffer.
    	pendingBuffer = null;
    	pendingPackets = 0;
    	pendingLength = 0;
    }

    /**
     * The video frame being assembled; like the audio array it is reused after each delivery, so
     * handlers must copy frames they keep.
     */
    byte frameBuffer[] = null;
    int frameLength = 0;
    /**
     * 10240 bytes, the size frameBuffer gets when it is first created without a size hint.
     */
    int initialBufferSize = 1024 * 10;
    /**
     * Minimum number of bytes added whenever the audio or the video array has to grow.
     */
    int minBufferGrowth = 2048; 
    long framePts = 0;
    long frameDts = 0;
    
    /**
     * Delivers the frame with DTS before PTS in the handler's argument order, then empties it;
     * frameStarted is left to the callers.
     */
    final void flushVideoFrame() {
       	if (frameLength > 0 && frameHandler != null)
       		frameHandler.onVideoFrame(videoCodec, frameDts, framePts, frameBuffer, 0, frameLength);
        frameLength = 0;
    }

    /**
     * Starts a new video frame and records its timestamps; any bytes still in frameBuffer are
     * discarded, so callers flush first when they need them.
     */
    final void startVideoFrame(int flags, long pts, long dts) {
    	this.framePts = pts;
    	this.frameDts = dts;
		// A positive size hint, the PES payload length, replaces a smaller array with one of
		// exactly that size; a zero hint only ensures an array exists.
		if (flags > 0) {
			if (frameBuffer == null || (frameBuffer.length < flags)) {
				frameBuffer = new byte[flags];
			}
    	}
		else {
			if (frameBuffer == null)
				frameBuffer = new byte[initialBufferSize];
		}
    	frameLength = 0;

    }
    
    private final void continueFrame(int continuityCounter) {
    }
    
    /**
     * Appends bytes to frameBuffer at frameLength, creating or enlarging the array first.
     */
    final void appendVideoData(int continuityCounter, byte[] buffer, int offset, int len) {
        if (this.frameBuffer == null)
        	this.frameBuffer = new byte[initialBufferSize];
        
        // The array grows by the shortfall or by minBufferGrowth, whichever is larger: a
        // 10240-byte array holding 10200 bytes that receives 184 more is short by 144, so it
        // becomes 10240 + 2048 = 12288 bytes.
        if (frameLength + len > frameBuffer.length) {
        	int size = Math.max(frameLength + len - frameBuffer.length, minBufferGrowth);
        	byte newBuffer[] = new byte[frameBuffer.length + size];
        	System.arraycopy(this.frameBuffer, 0, newBuffer, 0, frameLength);
        	frameBuffer = newBuffer;
        }
       	System.arraycopy(buffer, offset, this.frameBuffer, frameLength, len);
       	frameLength += len;
    }

    /**
     * Reads the program loop of a PAT section; size is the loop length in bytes, which
     * processChunk computes as section_length minus the 5 header bytes after that field and the
     * 4-byte CRC.
     */
    public void parsePAT(byte[] buffer,int start,int size) {
		try {
    		// Each entry is 4 bytes, a 16-bit program number and a 13-bit PID masked from the next
    		// 16 bits; a section_length of 13 gives size 4 and one entry.
    		int pats = size/4;

    		int position = 0;
    		for(int i=0;i<pats;i++) {
    			int programNumber = BufferUtils.byteArrayToInt(buffer,start+position, 2);
    			position += 2;
    			int pmt_pid = BufferUtils.byteArrayToInt(buffer,start+position, 2) & 0x1FFF;
    			position += 2;

    			// Program number 0 carries the network PID rather than a PMT PID.
    			if (programNumber == 0) {
    				patPid = pmt_pid;
    			}
    			else {
    				// Overwritten by each later program entry.
    				this.pmtPid = pmt_pid;
    			}
    		}
		}
		catch (Exception e) {
            // A truncated section stops the loop; PIDs read before the failure stay set.
            Log.e(Base64.split("", 3233),FLVUtils.replace(6, "")+e.toString());         
		}
    }

    /**
     * Walks the elementary stream loop of one PMT section and picks the audio and video PIDs.
     * start points just past program_info_length, sectionOffset is that length so the program
     * descriptors are skipped, and bodyLength counts descriptors plus stream loop, so offset runs
     * from sectionOffset up to bodyLength.
     */
    public void parsePMT(int programNumber,byte[] buffer,int start,int bodyLength,int sectionOffset)
    {
		try {
    		int offset = sectionOffset;
    		// Local to one call, so the first-found rules pick the first suitable stream within
    		// this section only.
    		int videoPidFound = -1;
    		int audioPidFound = -1;
    		while(true) {
    			// Each loop entry: 1-byte stream_type, 13-bit PID, 10-bit es_info_length, then
    			// that many descriptor bytes.
    			int stream_type = buffer[start + offset] &0xFF;
    			offset++;

				// the elementary_PID of this stream.
    			int elementary_pid = BufferUtils.byteArrayToInt(buffer,start + offset, 2) & 0x1FFF;
    			offset += 2;

				// the (es_Info)length of bytes following in this descriptor.
    			int es_info_length = BufferUtils.byteArrayToInt(buffer,start + offset, 2) & 0x03FF;
    			offset +=2;
               
    			// Collects the lowercased language codes of this stream's descriptors, used for
    			// audioLanguage matching and for the log line.
    			Set<String> languageSet = new HashSet<>();
    			String languagesLog = "";
    			if (es_info_length > 0) {
					int es_offset = 0;
					// scan the descriptors for ISO 639 language tags
					while(true) {
						// Each descriptor needs at least 2 bytes, tag and length; the scan stops
						// once the descriptor lengths add up to es_info_length. The enclosing loop
						// runs only once.
						while((es_offset+2) <= es_info_length) {
							int es_tag = buffer[start + offset + es_offset] & 0xFF;
							es_offset++;

							int es_len = buffer[start + offset + es_offset] & 0xFF;
							es_offset++;

							if (es_tag == 10 && es_len >= 3) {	// ISO_639_languageTag
								String lang = null;
								try {
                                    // The first 3 descriptor bytes form the code, decoded with the
                                    // platform default charset and lowercased to match
                                    // audioLanguage.toLowerCase().
                                    lang = new String(buffer, start + offset + es_offset, 3);
								}
								catch (Exception e) {}

								if (lang != null) {
									lang = lang.toLowerCase();
									languageSet.add(lang);
		                             if (languagesLog.length() > 0)
		                                 languagesLog += "";
		                             languagesLog += lang;
								}
							}
							// Moves past the whole descriptor body whatever its tag, including any
							// bytes of a language descriptor beyond its first code.
							es_offset+=es_len;

							if (es_offset >= es_info_length) {
				    			break;
							}
						}
						break;
					}

					// The stream loop continues after the descriptors whether or not any were
					// language tags.
					offset += es_info_length;
    			}

    			if (languagesLog.length() <= 0)
					languagesLog = Base64.split("", 1595);

				if (debugEnabled) {
    	            Log.i(FLVUtils.replace(114, ""),Base64.split("", 15)+Integer.toHexString(elementary_pid)+FLVUtils.replace(2, "")+Integer.toHexString(stream_type)+Base64.split("", 413)+languagesLog);
				}

    			Integer program_key = new Integer(programNumber);
    			Integer pid_key = new Integer(elementary_pid);
    			
    			// Streams of other programs are skipped entirely; only the program itself is
    			// logged once below.
    			boolean programMatch = (this.programNumber < 0 || this.programNumber == programNumber); 
    			
    			// Logs whether the program matches the configured programNumber, once per program
    			// number.
    			if (!programsSeen.contains(program_key)) {
    	            Log.i(Base64.split("", 583),Base64.split("", 73)+(programMatch ? Base64.split("", 35) : Base64.split("", 5))+Base64.split("", 319)+Integer.toHexString(programNumber)+FLVUtils.replace(20, "")+(this.programNumber >= 0 ? FLVUtils.replace(104, "") + Integer.toHexString(this.programNumber) : FLVUtils.replace(1599, ""))+"");
    	            programsSeen.add(program_key);
    			}
    			
                if (programMatch)
                {
                    // Audio is tried first; a stream type found in neither table falls through to
                    // the unknown-type log.
                    int mpeg_audio_codec = streamTypeToAudioCodec(stream_type);
                    int mpeg_video_codec = streamTypeToVideoCodec(stream_type);

                    if (mpeg_audio_codec >= 0)
                    {
                    	boolean selected = false;                    	
                    	// Selection order: a preferred PID excludes every other stream; otherwise
                    	// a language match; otherwise the first acceptable audio stream in this
                    	// section.
                    	if (preferredAudioPid >= 0) {
                    		// select the pid
	                    	if (preferredAudioPid == elementary_pid) {
		                    	selected = true;
		                    	audioPidFound = elementary_pid;
	                    	}
                    	}
                    	else if (audioLanguage != null) {
							// Every audio stream carrying the language is selected, so with
							// several matches and a fixed programNumber the last one processed
							// replaces an earlier choice.
							if (languageSet.contains(audioLanguage.toLowerCase()))
                    		{
		                    	selected = true;
		                    	audioPidFound = elementary_pid;
                    		}
                        }
                    	else 
                        {                	
                    		// audioPidFound is set by the first acceptable stream, so later audio
                    		// streams in the section are not selected by this rule.
                    		if (audioPidFound < 0)
                    		{
                    			// codec 1 is only taken when acceptUnknownAudio is set
                    			if (mpeg_audio_codec != 1 || acceptUnknownAudio)
                    			{		                    				
			                    	selected = true;
			                    	audioPidFound = elementary_pid;
                    			}
                    		}
                    	}

                        if (selected)
                        {
                        	// Only with a fixed programNumber may a selected stream replace a
                        	// different audio PID already in use; this takes the new PID and logs
                        	// the change.
                        	if (this.programNumber >= 0 && this.audioPid >= 0 && this.audioPid != elementary_pid) {
		            			Log.i(FLVUtils.replace(3, ""),Base64.split("", 3)+Integer.toHexString(programNumber)+Base64.split("", 94)+Integer.toHexString(elementary_pid)+FLVUtils.replace(-3, "")+(preferredAudioPid >= 0 ? Base64.split("", 5)+Integer.toHexString(preferredAudioPid) : audioLanguage != null ? Base64.split("", 5)+audioLanguage : FLVUtils.replace(793, ""))+Base64.split("", 1037)+FLVUtils.audioCodecToString(mpeg_audio_codec)+""+stream_type+Base64.split("", 4)+languagesLog);
	                            this.audioPid = elementary_pid;
                        	}
                        	else if (this.audioPid == -1) {
	        	                pidsSeen.add(pid_key);
	        	                
	        	    			Log.i(Base64.split("", -97),FLVUtils.replace(131, "")+Integer.toHexString(programNumber)+Base64.split("", 3)+Integer.toHexString(elementary_pid)+FLVUtils.replace(2915, "")+(preferredAudioPid >= 0 ? FLVUtils.replace(725, "")+Integer.toHexString(preferredAudioPid) : audioLanguage != null ? Base64.split("", 91)+audioLanguage : Base64.split("", 6))+Base64.split("", 2173)+FLVUtils.audioCodecToString(mpeg_audio_codec)+""+stream_type+FLVUtils.replace(7, "")+languagesLog);
	        	                
	    		                // The first audio selection records codec and PID; without a fixed
	    		                // programNumber this choice then holds for every later PMT.
	    		                this.audioCodec = mpeg_audio_codec;
	                            this.audioPid = elementary_pid;
	                        }	                        	
                        	
                        }
                        
                    	// Logs every other audio PID of a matching program once; the first
                    	// selection has already added its PID.
                    	if (!pidsSeen.contains(pid_key)) {
                            Log.i(Base64.split("", 4),FLVUtils.replace(96, "")+Integer.toHexString(programNumber)+Base64.split("", 4)+Integer.toHexString(elementary_pid)+Base64.split("", 6)+(preferredAudioPid >= 0 ? Base64.split("", -12)+Integer.toHexString(preferredAudioPid) : audioLanguage != null ? FLVUtils.replace(76, "")+audioLanguage : Base64.split("", -46))+Base64.split("", 6)+FLVUtils.audioCodecToString(mpeg_audio_codec)+""+stream_type+Base64.split("", 825)+languagesLog);
                            pidsSeen.add(pid_key);
                    	}

                    }
                    else if (mpeg_video_codec >= 0) {
                    	boolean selected = false;                    	
                    	
                        // A preferred video PID selects only that stream; otherwise the first
                        // video stream in the section is selected.
                        if (preferredVideoPid >= 0) {
	                    	if (preferredVideoPid == elementary_pid) {
		                    	selected = true;
		                    	videoPidFound = elementary_pid;
	                    	}
                        }
    					else if(videoPidFound < 0){
	                    	selected = true;
	                    	videoPidFound = elementary_pid;
                        }	                    		

                        if (selected) {
                        	// Same replacement rule as for audio: with a fixed programNumber a
                        	// newly selected stream takes over from a different video PID.
                        	if (this.programNumber >= 0 && this.videoPid >= 0 && this.videoPid != elementary_pid) {
		            			Log.i(Base64.split("", 185),FLVUtils.replace(2065, "")+Integer.toHexString(programNumber)+FLVUtils.replace(1281, "")+Integer.toHexString(elementary_pid)+Base64.split("", 4)+(preferredVideoPid >= 0 ? FLVUtils.replace(1665, "")+Integer.toHexString(preferredVideoPid) : FLVUtils.replace(29, ""))+Base64.split("", 37)+FLVUtils.videoCodecToString(mpeg_video_codec)+""+stream_type);
	                            this.videoPid = elementary_pid;
                        	}
                        	else if (this.videoPid == -1) {		                    		
		            			Log.i(FLVUtils.replace(-34, ""),Base64.split("", 1275)+Integer.toHexString(programNumber)+Base64.split("", 152)+Integer.toHexString(elementary_pid)+Base64.split("", 59)+(preferredVideoPid >= 0 ? FLVUtils.replace(35, "")+Integer.toHexString(preferredVideoPid) : Base64.split("", -64))+Base64.split("", 35)+FLVUtils.videoCodecToString(mpeg_video_codec)+""+stream_type);

	        	                pidsSeen.add(pid_key);

	    		                // The first video selection records the codec and PID.
	    		                this.videoCodec = mpeg_video_codec;
	                            this.videoPid = elementary_pid;
                        	}                        	
                        }

                    	if (!pidsSeen.contains(pid_key)) {
                            Log.i(Base64.split("", 5),Base64.split("", 885)+Integer.toHexString(programNumber)+FLVUtils.replace(2145, "")+Integer.toHexString(elementary_pid)+Base64.split("", 79)+(preferredVideoPid >= 0 ? Base64.split("", 109)+Integer.toHexString(preferredVideoPid) : FLVUtils.replace(3, ""))+Base64.split("", 961)+FLVUtils.videoCodecToString(mpeg_video_codec)+""+stream_type);
                            pidsSeen.add(pid_key);
                    	}
                    }
                    else {
    	            	// Stream types in neither table are only logged, once per PID.
    	            	if (!pidsSeen.contains(pid_key)) {
    		            	Log.i(FLVUtils.replace(5, ""),Base64.split("", 243)+Integer.toHexString(programNumber)+FLVUtils.replace(-2, "")+Integer.toHexString(elementary_pid)+Base64.split("", 1479)+stream_type);	                            
    	            		pidsSeen.add(pid_key);
    	            	}
                    }
                }

    			// Example: section_length 23 with no program descriptors and two streams without
    			// descriptors gives bodyLength 23 - 9 - 4 = 10; the first entry ends at offset 5,
    			// the second at 10, where the loop stops.
    			if (offset >= bodyLength)
    				break;
    		}
		}
		catch (Exception e) {
            // An out-of-range read on a truncated section ends the walk; selections already made
            // stay in place.
            Log.e(FLVUtils.replace(247, ""),Base64.split("", 59)+e.toString());
		}

    	return;
    }

    /**
     * Parses as many whole 188-byte packets as fit in count bytes from offset and returns the
     * number of bytes consumed, a multiple of 188; a trailing partial packet is left for the
     * caller to put in front of the next chunk. Packets skipped by a bounds check are still
     * counted.
     */
    public int processChunk(byte[] buffer, int offset, int count)
{
        int position = 0;
        for(; (position + TS_PACKETLEN) <= count; position+=TS_PACKETLEN)
        {
	        byte sync = buffer[offset + position + 0];

			int pid = 0;

	    			boolean transport_error  = (buffer[offset + position + 1] & 0x80) == 0x80;
                    boolean payload_unit_start_indicator = (buffer[offset + position + 1] & 0x40) == 0x40;
                    boolean transport_priority  = (buffer[offset + position + 1] & 0x20) == 0x20;
	    			// The PID is the low 5 bits of byte 1 followed by byte 2: bytes 0x41 0x00 give
	    			// the payload_unit_start_indicator and PID 0x100.
	    			pid = ((buffer[offset + position + 1] & 0x1f) << 8) + (buffer[offset + position + 2] & 0xff);
    	    		        
                    Integer pid_key = new Integer(pid);
    	    		
                    // Byte 3 holds scrambling control in bits 7-6, adaptation_field_control in
                    // bits 5-4 and the continuity counter in bits 3-0; the masks remove the sign
                    // extension of the shifted byte.
                    int scrambling_control = (buffer[offset + position + 3] >> 6) & 0x03;
                    int adaptation_field_control = (buffer[offset + position + 3] >> 4) & 0x03;
                    int continuity_counter = buffer[offset + position + 3] & 0x0F;

                    int payloadOffset = 4;
                    // Bit 1 of adaptation_field_control means an adaptation field follows; its
                    // length in byte 4 counts the bytes after that length byte.
                    if ((adaptation_field_control & 0x02) == 0x02) {
                        int adaptation_field_len = buffer[offset + position + 4] & 0xFF;
                        // A length reaching past the packet end drops the packet.
                        if (5 + adaptation_field_len > TS_PACKETLEN)
                        	continue;
                        // With a zero-length field the payload starts right after the length byte.
                        payloadOffset = 5;
                        if (adaptation_field_len > 0) {
                        	int adaptation_flags = buffer[offset + position + 5] & 0xFF;
                                boolean discontinuity_indicator = (buffer[offset + position + 5] & 0x80) == 0x80;                        	
                                boolean random_access_indicator = (buffer[offset + position + 5] & 0x40) == 0x40;  
                                boolean elementary_stream_priority_indicator = (buffer[offset + position + 5] & 0x20) == 0x20;                        	
                                boolean pcr_flag = (buffer[offset + position + 5] & 0x10) == 0x10;
                                boolean opcr_flag = (buffer[offset + position + 5] & 0x08) == 0x08;
                                boolean splicing_point_flag = (buffer[offset + position + 5] & 0x04) == 0x04;
                                boolean transport_private_data_flag = (buffer[offset + position + 5] & 0x02) == 0x02;
                                boolean adaptation_field_extension_flag = (buffer[offset + position + 5] & 0x01) == 0x01;
                                
                                long pcrb = 0;
                                int pcre = 0;
                                long opcrb = 0;
                                int opcre = 0;
                                int splice_countdown = 0;
                                
                                int fieldOffset = 6;
                                if (pcr_flag) {                                	
                                	// The PCR base is the top 33 bits of 5 bytes, hence the shift
                                	// by 7 that drops 6 reserved bits and the first extension bit;
                                	// the 9-bit extension is masked from bytes 4 and 5.
                                	pcrb = (BufferUtils.byteArrayToLong(buffer,offset + position + fieldOffset, 5) >> 7);
                                	pcre = (((int)BufferUtils.byteArrayToLong(buffer,offset + position + (fieldOffset+4), 2)) & 0x01FF);
                                	fieldOffset+=6;
                                }
                                if (opcr_flag) {                                	
                                	opcrb = (BufferUtils.byteArrayToLong(buffer,offset + position + fieldOffset, 5) >> 7);
                                	fieldOffset+=4;
                                	opcre = (((int)BufferUtils.byteArrayToLong(buffer,offset + position + fieldOffset, 2)) & 0x01FF);
                                	fieldOffset+=2;
                                }
                                if (splicing_point_flag) {
                                	splice_countdown = buffer[offset + position + fieldOffset] & 0xFF;
                                	fieldOffset++;
                                }
                                if (transport_private_data_flag) {
                                	int transport_private_data_length = buffer[offset + position + fieldOffset] & 0xFF;
                                	fieldOffset++;
                                	byte [] transport_private_data = new byte[transport_private_data_length];
                                	try {
										System.arraycopy(buffer,offset+position+fieldOffset,transport_private_data,0,transport_private_data.length);
									}
									catch (Exception e) {
									}
                                      
                                      fieldOffset+=transport_private_data_length;
                                }
                                // The extension is read only while the offset is still inside the
                                // declared field; either way the payload offset comes from the
                                // declared length below.
                                if (adaptation_field_extension_flag && fieldOffset < 5 + adaptation_field_len) {
                                	int adaptation_field_extension_len = buffer[offset + position + fieldOffset] & 0xFF;
                                	fieldOffset++;
                                	fieldOffset+=adaptation_field_extension_len;                                	
                                }
                        	
                        	// The payload starts after the declared field length, however many
                        	// optional fields were decoded.
                        	payloadOffset = 5 + adaptation_field_len;
                        }
                    }

                    // Bit 0 of adaptation_field_control means the packet carries payload; packets
                    // without it are only checked for the adaptation field.
                    if ((adaptation_field_control & 0x01) == 0x01) {
	                    if (pid == 0) {
	                    	if (payloadOffset >= TS_PACKETLEN)
	                    		continue;
	                    	// The pointer_field gives the number of bytes before the section
	                    	// starts in this payload.
	                    	int pointer_field = (buffer[offset + position + payloadOffset]&0xFF);
	                    	payloadOffset += 1 + pointer_field;
	                    	// The 8 fixed bytes from table_id through last_section_number must lie
	                    	// inside this packet.
	                    	if (payloadOffset + 8 > TS_PACKETLEN)
	                    		continue;

	                    	int table_id = buffer[offset + position + payloadOffset] & 0xff;
	                        payloadOffset += 1;

	                        boolean section_syntax_indicator = (buffer[offset + position + payloadOffset] & 0x80) == 0x80;
	                        int section_length = ((int) (buffer[offset + position + payloadOffset] & 0x0F) << 8) + ((int) buffer[offset + position + payloadOffset+1] & 0xFF);
	                        payloadOffset += 2;

	                        int transport_stream_id = BufferUtils.byteArrayToInt(buffer,offset + position + payloadOffset, 2);
	                        payloadOffset += 2;

	                        int flags = buffer[offset + position + payloadOffset] >> 1;
	                        int version_number = (flags & 0x1F);
	                        boolean current_next_indicator = ((buffer[offset + position + payloadOffset] & 0x01) == 1);
	                        payloadOffset += 1;

	                        int section_number = buffer[offset + position + payloadOffset]  & 255;
	                        payloadOffset += 1;

	                        int last_section_number = buffer[offset + position + payloadOffset] & 255;
	                        payloadOffset += 1;

	                        int bodyLength = (TS_PACKETLEN - payloadOffset);
	                        
							// section_length counts from after its own field, so minus 5 header
							// bytes and the 4-byte CRC leaves the program loop length.
							parsePAT(buffer,offset + position + payloadOffset,section_length-9);
	                   }
	                   else if (pmtPid >= 0 && pid == pmtPid) {
	                    	if (payloadOffset >= TS_PACKETLEN)
	                    		continue;
	                    	int pointer_field = (buffer[offset + position + payloadOffset]&0xFF);
	                    	payloadOffset += 1 + pointer_field;
	                    	// The 12 fixed bytes from table_id through program_info_length must
	                    	// lie inside this packet.
	                    	if (payloadOffset + 12 > TS_PACKETLEN)
	                    		continue;

	                    	int table_id = buffer[offset + position + payloadOffset] & 0xff;
	                        payloadOffset += 1;

	                        boolean section_syntax_indicator = (buffer[offset + position + payloadOffset] & 0x80) == 0x80;
	                        // Masked to 10 bits.
	                        int section_length = ((((int) (buffer[offset + position + payloadOffset] & 0x0F) << 8) + ((int) buffer[offset + position + payloadOffset+1] & 0xFF)) & 0x03FF);
	                        payloadOffset += 2;

	                        int sectionStart = payloadOffset;

	                        int program_number = BufferUtils.byteArrayToInt(buffer,offset + position + payloadOffset, 2);
	                        payloadOffset += 2;

	                        int flags = buffer[offset + position + payloadOffset] >> 1;
	                        int version_number = (flags & 0x1F);
	                        boolean current_next_indicator = (((buffer[offset + position + payloadOffset] & 0x01) == 1));
	                        payloadOffset += 1;

	                        int section_number = buffer[offset + position + payloadOffset] & 255;
	                        payloadOffset += 1;

	                        int last_section_number = buffer[offset + position + payloadOffset] & 255;
	                        payloadOffset += 1;

	                        int PCR_PID = (BufferUtils.byteArrayToInt(buffer,offset + position + payloadOffset, 2) & 0x01fff);
	                        payloadOffset += 2;

	                        int program_info_length = (BufferUtils.byteArrayToInt(buffer,offset + position + payloadOffset, 2) & 0x03ff);
	                        payloadOffset += 2;

	                        // Comes to 9: program number, version, the two section numbers, PCR
	                        // PID and program_info_length.
	                        int headerLength = payloadOffset - sectionStart;
	                        int bodyLength = (TS_PACKETLEN - payloadOffset);

	                        // table_id 2 is a program map section; the body excludes the header and the 4 byte CRC,
	                        // and the program descriptors are skipped by starting at program_info_length
	                        if (table_id == 2)
		                        parsePMT(program_number,buffer,offset + position + payloadOffset,section_length-headerLength-4,program_info_length);
                    	}
                        else if ((videoPid >= 0 && pid == videoPid) || (audioPid >= 0 && pid == audioPid)) {
                            // Without a PES header in this packet the whole rest of the packet
                            // counts as payload.
                            int payloadLength = TS_PACKETLEN-(payloadOffset);

                            if (verbose) {
	                            if (pid == audioPid)
	                                System.out.println(FLVUtils.replace(125, ""));
	                            else if (pid == videoPid)
	                                System.out.println(Base64.split("", -87));
	                            else
	                                System.out.println(Base64.split("", 21));
                            }

                            long pts = -1;
                            long dts = -1;
                            
                            // Only a packet with the unit start flag carries a PES header; it also
                            // ends the previous unit.
                            if (payload_unit_start_indicator) {
                                
                                // Counts bytes before the 00 00 01 prefix; these are the tail of
                                // the previous unit and are appended to it before the header is
                                // read. The scan stops 3 bytes before the packet end.
                                int pesStartSequence = 0;
                                int scanOffset = payloadOffset;
								// scan for the start sequence
		              		    while(scanOffset<TS_PACKETLEN-3 && (buffer[offset + position + scanOffset]!=0 || buffer[offset + position + scanOffset+1]!=0 || buffer[offset + position + scanOffset+2]!=0x01))
		              		    {
		              		    	scanOffset++;
		              		    	pesStartSequence++;
		              		    }
		              		    // complete the pending frame
	              		    	if (pesStartSequence > 0) {
	                              	if (pid == audioPid)
	                              		writeAudioData(continuity_counter,buffer, offset + position + payloadOffset, pesStartSequence);
	                              	else if (pid == videoPid)
	                              		appendVideoData(continuity_counter,buffer, offset + position + payloadOffset, pesStartSequence);
	              		    	}
	              		    	// From here the offset points at the start code prefix.
	              		    	payloadOffset = scanOffset;
								
                                try {
                                // The 3-byte 0x000001 prefix, read as one value.
                                int pesStreamId = BufferUtils.byteArrayToInt(buffer,offset + position + payloadOffset,3);
                                payloadOffset += 3;

                                // Stream Id:
                                // Audio Streams: (0xC0-0xDF)
                                // Video Streams: (0xE0-0xEF)
                                // ECM Stream: 0xF0
                                // EMM Stream: 0xF1
                                // DSMCC Stream: 0xF2
                                // 13522 Stream: 0xF3
                                // H.222.1 type A: 0xF4
                                // H.222.1 type B: 0xF5
                                // H.222.1 type C: 0xF6
                                // H.222.1 type D: 0xF7
                                // H.222.1 type E: 0xF8
                                // Ancillary Stream: 0xF9
                                // Padding Stream: 0xBE
                                // Private Stream1 (Audio): 0xBD
                                // Private Stream2(Nav Data): 0xBF
                                int streamId = buffer[offset + position + payloadOffset] & 0xFF;
                                payloadOffset += 1;

                                // The PES packet length counts the bytes after this field; 0 is
                                // allowed for video and is clamped below.
                                int pesPacketLength = BufferUtils.byteArrayToInt(buffer,offset + position + payloadOffset,2);
                                payloadOffset += 2;

                                int pesScramblingControl = (buffer[offset + position + payloadOffset] >> 4) & 0x03;
                                boolean pesHasPriority = (buffer[offset + position + payloadOffset] & 0x08) == 0x08;
                                boolean pesDataAlignmentIndicator = (buffer[offset + position + payloadOffset] & 0x04) == 0x04;
                                boolean pesHasCopyright = (buffer[offset + position + payloadOffset] & 0x02) == 0x02;
                                boolean pesIsOriginal = (buffer[offset + position + payloadOffset] & 0x01) == 0x01;
                                payloadOffset += 1;

                                int pesFlags = buffer[offset + position + payloadOffset] & 255;
                                // The second flag byte: bits 7-6 say whether PTS or PTS and DTS
                                // follow, then ESCR, ES rate, trick mode, copy info, CRC and
                                // extension flags.
                                int pesPtsDtsFlags = (buffer[offset + position + payloadOffset] >> 6) & 0x03;
                                boolean pesHasESCR = (buffer[offset + position + payloadOffset] & 0x20) == 0x20;
                                boolean pesHasEsRate = (buffer[offset + position + payloadOffset] & 0x10) == 0x10;
                                boolean pesHasDsmTrickMode = (buffer[offset + position + payloadOffset] & 0x08) == 0x08;
                                boolean pesHasAdditionalCopyInfo = (buffer[offset + position + payloadOffset] & 0x04) == 0x04;
                                boolean pesHasCRC = (buffer[offset + position + payloadOffset] & 0x02) == 0x02;
                                boolean pesHasExtension = (buffer[offset + position + payloadOffset] & 0x01) == 0x01;
                                payloadOffset += 1;

                                int pesHeaderDataLen = buffer[offset + position + payloadOffset]&0xFF;
                                payloadOffset += 1;

                                // A header longer than what remains of this packet skips the
                                // packet, after its leading bytes were already added to the
                                // previous unit.
                                if (payloadOffset + pesHeaderDataLen > TS_PACKETLEN)
                                	continue;

                                // The 2 flag bytes and the header-length byte plus the header
                                // data; a PES length of 1000 with 5 header data bytes leaves 1000
                                // - 8 = 992 payload bytes, later used as the frame size hint.
                                int dataOffset = 3+pesHeaderDataLen;
                                
                                payloadLength = pesPacketLength-dataOffset;	// payload length - the header length, given in the field above
                                if (payloadLength < 0)
                                	payloadLength = 0;
                                
	    							// Start of the optional header fields, kept to check the
	    							// parsed length against pesHeaderDataLen at the end.
	    							int pesOffset = payloadOffset;
	                              
                                if (verbose) {
                                    System.out.println(Base64.split("", 16)+Integer.toHexString(pesFlags));
                                    System.out.println(FLVUtils.replace(605, "")+pesStreamId);
                                    System.out.println(Base64.split("", 1925)+Integer.toHexString(streamId));
                                    System.out.println(Base64.split("", 39)+payloadLength);
                                    System.out.println(FLVUtils.replace(6, "")+pesScramblingControl);
                                    System.out.println(FLVUtils.replace(66, "")+pesHasPriority);
                                    System.out.println(Base64.split("", 969)+pesDataAlignmentIndicator);
                                    System.out.println(FLVUtils.replace(1581, "")+pesHasCopyright);
                                    System.out.println(Base64.split("", 6)+pesIsOriginal);
                                    System.out.println(Base64.split("", 14)+pesPtsDtsFlags);
                                    System.out.println(Base64.split("", 1683)+pesHasESCR);
                                    System.out.println(FLVUtils.replace(-90, "")+pesHasEsRate);
                                    System.out.println(FLVUtils.replace(-73, "")+pesHasDsmTrickMode);
                                    System.out.println(FLVUtils.replace(96, "")+pesHasAdditionalCopyInfo);
                                    System.out.println(Base64.split("", 2107)+pesHasCRC);
                                    System.out.println(FLVUtils.replace(1647, "")+pesHasExtension);
                                    System.out.println(Base64.split("", 39)+pesHeaderDataLen);
                                    if (pesHeaderDataLen > 0) {
                                      byte pesHeaderData[] = new byte[pesHeaderDataLen];
                              		  try {
										System.arraycopy(buffer, offset + position + payloadOffset,pesHeaderData,0,pesHeaderData.length);
									}
									catch (Exception e) {
									}
                                      System.out.println(Base64.split("", 4)+DebugUtils.formatBytes(pesHeaderData));
                                    }
                                }

                                // flag bit 1: PTS present, bit 0: DTS present
                                if ((pesPtsDtsFlags & 0x02) == 0x02) {
                                  // The 33-bit timestamp is spread over 5 bytes with marker bits:
                                  // 3 bits of the first byte, then 8, 7, 8 and 7. Bytes 21 00 07
                                  // D8 61 build 0, then 3, 984 and 126000, which is 1.4 seconds on
                                  // the 90 kHz clock.
                                  long pb = ((buffer[offset + position + payloadOffset] >> 1) & 0x07);
                                  pb <<= 8;
                                  pb += (buffer[offset + position + payloadOffset + 1] & 0xFF);
                                  pb <<= 7;
                                  pb += ((buffer[offset + position + payloadOffset + 2] >> 1) & 0x7F);
                                  pb <<= 8;
                                  pb += (buffer[offset + position + payloadOffset + 3] & 0xFF);
                                  pb <<= 7;
                                  pb += ((buffer[offset + position + payloadOffset + 4] >> 1) & 0x7F);
                                  payloadOffset += 5;
                                  pts = pb+ptsOffset;
	    
                                  // The DTS uses the same 5-byte layout and follows the PTS.
                                  if ((pesPtsDtsFlags & 0x01) == 0x01) {
	                                    long pd = ((buffer[offset + position + payloadOffset] >> 1) & 0x07);
	                                    pd <<= 8;
	                                    pd += (buffer[offset + position + payloadOffset + 1] & 0xFF);
	                                    pd <<= 7;
	                                    pd += ((buffer[offset + position + payloadOffset + 2] >> 1) & 0x7F);
	                                    pd <<= 8;
	                                    pd += (buffer[offset + position + payloadOffset + 3] & 0xFF);
	                                    pd <<= 7;
	                                    pd += ((buffer[offset + position + payloadOffset + 4] >> 1) & 0x7F);
	                                    payloadOffset += 5;
	                                    dts = pd+ptsOffset;
	                                  }
	                                  else
	                                    dts = pts;	// without a DTS, decoding time is the presentation time
                                }
	                              
                                if (verbose)
                                	System.out.println(Base64.split("", 56)+Integer.toHexString(pid)+FLVUtils.replace(199, "")+pesPtsDtsFlags+Base64.split("", 5)+pts+FLVUtils.replace(10, "")+dts);

                                int escr = 0;
                                if (pesHasESCR) {
                                    // The 6-byte ESCR: 2 reserved bits, then 3, 15 and 15 base
                                    // bits separated by marker bits, and a 9-bit extension.
                                    byte escr_bytes[] = new byte[6];
                              		try {
										System.arraycopy(buffer, offset + position + payloadOffset,escr_bytes,0,escr_bytes.length);
									}
									catch (Exception e) {
									}
                                	payloadOffset+=escr_bytes.length;

                                    BitReader bitreader = new BitReader(escr_bytes);
                                    bitreader.skip(2);
                                    escr = bitreader.getInt(3);
                                    escr <<= 15;
                                    bitreader.skip(1);
                                    escr += bitreader.getInt(15);
                                    escr <<= 15;
                                    bitreader.skip(1);
                                    escr += bitreader.getInt(15);
                                    bitreader.skip(1);
                                    int escrExtension = bitreader.getInt(9);
                                }
                                if (verbose)
                                	System.out.println(FLVUtils.replace(-61, "")+escr);


                                int esRate = 0;
                                if (pesHasEsRate) {
                                     // 22-bit ES rate between two marker bits in 3 bytes.
                                     esRate = (BufferUtils.byteArrayToInt(buffer,offset + position + payloadOffset, 3) >> 1) & 0x3FFFFF;
                                     payloadOffset+=3;
                                }
                                if (verbose)
                                	System.out.println(Base64.split("", 105)+esRate);

                                
                                if (pesHasDsmTrickMode) {
									// skip trick fields
                                	payloadOffset+=1;
								}
                                if (pesHasAdditionalCopyInfo) {
									// skip additional copy info
                                	payloadOffset+=1;
								}
                                int pesCRC = 0;
								// The 2-byte CRC field.
								if (pesHasCRC) {
									// read the crc value
								    pesCRC = BufferUtils.byteArrayToInt(buffer,offset + position + payloadOffset,2);
								    payloadOffset +=2;
								}
                                if (verbose)
                                	System.out.println(FLVUtils.replace(156, "")+pesCRC);

                                byte pesExtensionPrivateData[] = null;
                                boolean pesHasExtensionPrivateData = false;
    
                                byte pesExtensionPackData[] = null;
                            	boolean pesHasExtensionPackData = false;
	                              
                                int pesProgramPacketSequenceCounter = 0;
                            	boolean pesHasProgramPacketSequenceCounter = false;

                            	int pesPStdBufferScale = 0;
                            	int pesPStdBufferSize = 0;
                            	boolean pesHasPStdBuffer = false;
	                              
								byte pesExtension2Data[] = null;
                            	boolean pesHasExtension2 = false;
	                              
    
            	                // Extension flag byte: private data, pack header, sequence
            	                // counter, P-STD buffer and second extension.
            	                if (pesHasExtension) {
            	                    pesHasExtensionPrivateData = (buffer[offset + position + payloadOffset] & 0x80) == 0x80;
            	                    pesHasExtensionPackData = (buffer[offset + position + payloadOffset] & 0x40) == 0x40;
            	                    pesHasProgramPacketSequenceCounter = (buffer[offset + position + payloadOffset] & 0x20) == 0x20;
            	                    pesHasPStdBuffer = (buffer[offset + position + payloadOffset] & 0x10) == 0x10;
            	                    pesHasExtension2 = (buffer[offset + position + payloadOffset] & 0x01) == 0x01;
	    	                        payloadOffset += 1;

            	                    if (pesHasExtensionPrivateData) {
		                            	// The private data field is a fixed 16 bytes.
		                            	pesExtensionPrivateData = new byte[16];
		                            	try {
											System.arraycopy(buffer,offset+position+payloadOffset,pesExtensionPrivateData,0,pesExtensionPrivateData.length);
										}
										catch (Exception e) {
										}
	    	                            payloadOffset+=pesExtensionPrivateData.length;
	    	                        }    	                            
            	                    if (pesHasExtensionPackData) {
		                            // The pack header field is preceded by its own 1-byte length.
		                            int pack_field_length = buffer[offset + position + payloadOffset] &0xFF;
		                            payloadOffset += 1;

		                            pesExtensionPackData = new byte[pack_field_length];
		                            if (pack_field_length > 0) {
		                              	try {
		    								System.arraycopy(buffer, offset + position + payloadOffset,pesExtensionPackData,0,pesExtensionPackData.length);
		    							}
		    							catch (Exception e) {
		    							}
                                    	payloadOffset+=pesExtensionPackData.length;
		                            }
            	                    }
            	                    if (pesHasProgramPacketSequenceCounter) {
										// program packet sequence counter fields
		                              	pesProgramPacketSequenceCounter = buffer[offset + position + payloadOffset] &0x7F;
		                              	payloadOffset += 1;

		                              	pesPStdBufferScale = buffer[offset + position + payloadOffset] &0x3F;
		                              	payloadOffset += 1;
                                	}
            	                    if (pesHasPStdBuffer) {
                              			// P-STD buffer fields
		                              	pesPStdBufferSize = buffer[offset + position + payloadOffset] &0x1F;
		                              	boolean shift = (buffer[offset + position + payloadOffset] & 0x20)==0x20; 
	                              		if (shift)
	                              			pesPStdBufferSize<<=10;
	                              		else
	                              			pesPStdBufferSize<<=7;
		                              	
		                              	payloadOffset += 1;
									}
            	                    if (pesHasExtension2) {
		                              	// The second extension has a 7-bit length.
		                              	int extension2len = buffer[offset + position + payloadOffset] &0x7F;
		                              	payloadOffset += 1;
		                              	
		                              	pesExtension2Data = new byte[extension2len];
		                              	if (extension2len > 0) {
											try {
												System.arraycopy(buffer,offset+position+payloadOffset,pesExtension2Data,0,pesExtension2Data.length);
											}
											catch (Exception e) {
											}
	    	                              	payloadOffset+=pesExtension2Data.length;
		                              	}
                                	}
                                }
    
                                if (verbose) {
                                    System.out.println(Base64.split("", 146)+pesHasExtensionPrivateData);
                                    System.out.println(FLVUtils.replace(475, "")+(pesExtensionPrivateData == null ? FLVUtils.replace(68, "") : ""+pesExtensionPrivateData.length+FLVUtils.replace(1927, "")+DebugUtils.formatBytesShort(pesExtensionPrivateData)));
                                    
                                    System.out.println(Base64.split("", 4)+pesHasExtensionPackData);
                                    System.out.println(FLVUtils.replace(6, "")+(pesExtensionPackData == null ? FLVUtils.replace(34, "") : ""+pesExtensionPackData.length+FLVUtils.replace(6, "")+DebugUtils.formatBytesShort(pesExtensionPackData)));
              
                                    System.out.println(FLVUtils.replace(935, "")+pesHasProgramPacketSequenceCounter);
                                    System.out.println(FLVUtils.replace(41, "")+pesProgramPacketSequenceCounter);
                                    System.out.println(FLVUtils.replace(1025, "")+pesPStdBufferScale);

                                    System.out.println(FLVUtils.replace(-11, "")+pesHasPStdBuffer);
                                    System.out.println(Base64.split("", 98)+pesPStdBufferSize);

                                    System.out.println(Base64.split("", 2499)+pesHasExtension2);
                                    System.out.println(Base64.split("", 27)+(pesExtension2Data == null ? FLVUtils.replace(455, "") : ""+pesExtension2Data.length+FLVUtils.replace(61, "")+DebugUtils.formatBytesShort(pesExtension2Data)));
                                }

                                // The optional fields above are decoded one by one, so any
                                // difference from the declared size is corrected here: the payload
                                // begins pesHeaderDataLen bytes after pesOffset. Only an overrun
                                // is logged.
                                if ((payloadOffset - (pesOffset)) != pesHeaderDataLen) {
									// the parsed header length does not match pesHeaderDataLen
                                    if ((payloadOffset - (pesOffset)) > pesHeaderDataLen)
                                    	Log.w(Base64.split("", -25),FLVUtils.replace(32, "")+(payloadOffset - pesOffset)+""+pesHeaderDataLen);
	                                  
                                    // trust the declared header length
		                            payloadOffset = pesOffset + pesHeaderDataLen;
                                }
                                }
                                catch (IndexOutOfBoundsException e) {
                                	// A read beyond the input array drops this packet; no frame is
                                	// closed or opened for it.
                                	continue;
                                }
                            }
                            else {
                            	// Continuation packets carry no timestamps.
                            	pts = -1;
                            	dts = -1;
                            }

                            // Each audio PES unit becomes one frame: a unit start delivers the
                            // previous unit and opens the next, then the rest of the packet is
                            // appended.
                            if (pid == audioPid) {
                            	if (payload_unit_start_indicator) {
		                            // complete the pending frame
                            		flushAudioFrame();
                            		// payloadLength, the PES payload size, preallocates the array.
                            		startAudioFrame(payloadLength,pts,dts);
            	                }
                            	writeAudioData(continuity_counter,buffer, offset + position + payloadOffset, TS_PACKETLEN-payloadOffset);
                            }
                            else if (pid == videoPid)
                            {
                            	// Continuation packets and starts without PTS keep the last known
                            	// timestamp.
                            	if (pts >= 0)
                            		currentTimestamp = pts;
                            	
                            	// a new frame starts while the last one, held in one packet, still waits in the pending buffer
                            	if (!directVideoOutput && pendingBuffer != null && payload_unit_start_indicator && ((frameRepeatCounter > maxFrameRepeats) || previousTimestamp != currentTimestamp))
                            		flushPendingVideo();

                            	// Direct mode: a unit start with a new timestamp, or after too
                            	// many repeats, closes the current frame and opens one with this
                            	// unit's PTS and DTS; a repeating start is merged into the current
                            	// frame.
                            	if (directVideoOutput)
                            	{
	            	                if (payload_unit_start_indicator) {	            	                	
	            	                    // complete the pending frame                            
	            	                	if ((frameRepeatCounter > maxFrameRepeats) || previousTimestamp != currentTimestamp) {
		                            		if (frameStarted)
		                            			flushVideoFrame();
			                            	// Zero-length PES packets pass a size hint of 0,
			                            	// keeping the existing array.
			                            	startVideoFrame(payloadLength,pts,dts);
			                            	frameStarted = true;
			                            	previousTimestamp = currentTimestamp;
			                            	frameRepeatCounter=0;
	            	                	}
	            	                	else {
	            	                		// Repeating starts only raise the counter; their bytes
	            	                		// are appended below to the frame already open.
	            	                		if(frameStarted)
	            	                    		continueFrame(payloadLength);

	            	                		frameRepeatCounter++;
	            	                	}
	            	                }
	            	                // Every payload of the video PID is appended in this mode,
	            	                // including those before the first frame start, which
	            	                // startVideoFrame then discards.
	            	                appendVideoData(continuity_counter,buffer, offset + position + payloadOffset, TS_PACKETLEN-payloadOffset);
                            	}
                            	else if (pendingBuffer != null) {
                            		try {
		            		    		// Two payloads are at most 2 × 184 = 368 bytes, within the
		            		    		// 1024-byte array.
		            		    		System.arraycopy(buffer, offset + position + payloadOffset, pendingBuffer, pendingLength, TS_PACKETLEN-payloadOffset);
                            		}
                            		catch (Exception e) {
                            		}
		            		    	pendingLength+=TS_PACKETLEN-payloadOffset;
		    						pendingPackets++;
		    						
		    						// pendingPackets reaches 2 on this second packet, so the split
		    						// runs now.
		    						if (pendingPackets >= 2) {
		    						    int nal_marker = 0;
		    						    for(int i=0; i < (pendingLength-2); i++) {
		    						    	// Finds the first 00 00 01; a zero just before it is
		    						    	// taken as part of a 4-byte start code. Example: a
		    						    	// match at index 5 with byte 4 equal to 0 gives a
		    						    	// marker of 4, so bytes 0 to 3 close the current
		    						    	// frame.
		    						    	if (pendingBuffer[i+0]==0 && pendingBuffer[i+1]==0 && pendingBuffer[i+2]==1) {
		    						    		nal_marker = i;
		    						    		if (i > 0 && pendingBuffer[i-1]==0)
		    						    			nal_marker--;

		    						    		// Bytes before the start code go to the open frame,
		    						    		// if any, before it is delivered.
		    						    		if (nal_marker > 0 && frameStarted) {
		                         					appendVideoData(-1,pendingBuffer, 0, nal_marker);
		    						    		}
		    							    	
		    						        	if (frameStarted)
		    						        		flushVideoFrame();
		    						        	    
	                         					// The new frame takes the timestamps stored with its
	                         					// first packet.
	                         					startVideoFrame(0, pendingPts, pendingDts);
	                         					frameStarted = true;
			    		                        	
	                         					appendVideoData(-1,pendingBuffer, nal_marker, pendingLength-nal_marker);
				    							break;
		    						    	}
		    						    }
		                				// Pending state is cleared whether or not a start code was
		                				// found, so later packets append directly to frameBuffer.
		                				pendingBuffer = null;
		                				pendingPackets = 0;
		                				pendingLength = 0;
		    						}
                            	}
                            	else {
		            	            	// Non-direct mode, nothing pending: a unit start with a
		            	            	// new timestamp, or after too many repeats, opens a
		            	            	// pending buffer with this packet's payload and its PTS
		            	            	// and DTS instead of writing to frameBuffer.
		            	            	if (payload_unit_start_indicator) {
			            	                    // complete the pending frame                            
			            	                	if ((frameRepeatCounter > maxFrameRepeats) || previousTimestamp != currentTimestamp) {
				                            		pendingFlags = payloadLength;
				                            		pendingPts = pts;
				                            		pendingDts = dts;
				                            		// A fresh array for each frame start, sized for the
				                            		// two packets it will hold.
				                            		pendingBuffer = new byte[1024];
				                            		pendingPackets = 0;
				                            		pendingLength = 0;
				                            		try {
				    	            		    		System.arraycopy(buffer, offset + position + payloadOffset, pendingBuffer, pendingLength, TS_PACKETLEN-payloadOffset);
				                            		}
				                            		catch (Exception e) {
				                            		}
				    	            		    	pendingLength+=TS_PACKETLEN-payloadOffset;
				    								pendingPackets++;

				    								// The timestamp and repeat counter are reset as in
				    								// direct mode, so the next unit start is compared
				    								// with this frame's PTS.
				    								previousTimestamp = currentTimestamp;
				    								frameRepeatCounter=0;
				            	                }
				            	                else
				            	                {
				            	                	if(frameStarted)
				            	                		continueFrame(0);

				            	                	// A repeating start stays in the current frame.
				            	                	frameRepeatCounter++;
				            	                }
				            	            }
		                            // Continuation packets and repeating starts are appended to
		                            // the open frame; a packet that just opened a pending frame
		                            // was copied into the pending buffer instead.
		                            if (pendingBuffer == null) {
		            	                appendVideoData(-1,buffer, offset + position + payloadOffset, TS_PACKETLEN-payloadOffset);
		                            }
            	                }
                            }
                        }

                   }
		    }
        // Bytes consumed; position stops at the last whole packet boundary.
        return position;
       }
}
