/*
 * Re-encodes a video file to H.264 video and AAC audio with MediaComposer, writing the result
 * beside the source. The caller runs init first, which sets the output path, source Uri and
 * listener and reads the source's info. It then runs startTranscode, which stores the rotation and
 * builds, configures and starts a fresh composer. The progressListener made in the constructor is
 * handed to each composer and reports progress and completion both as broadcasts and through the
 * listener from init, so that listener must be set before progress arrives. stopTranscode works
 * only after a composer has been created.
 */
package com.sellelia.tipon.old.media.compression;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;

import com.intel.inde.mp.AudioFormat;
import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.MediaComposer;
import com.intel.inde.mp.MediaFileInfo;
import com.intel.inde.mp.Uri;
import com.intel.inde.mp.VideoFormat;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.AudioFormatAndroid;
import com.intel.inde.mp.android.VideoFormatAndroid;
import com.intel.inde.mp.domain.Pair;
import com.sellelia.tipon.old.utils.ManageFolder;

import java.io.IOException;

public class VideoTranscoder {
	public static final String COMPRESSION_BROADCAST_ACTION = "com.sellelia.tipon.compression.BROADCAST";
	/**
	 * Values of the "type" extra that tell progress broadcasts apart from the finished one.
	 */
	public static final int COMPRESSION_EXTENDED_DATA_PROGRESS = 0;
	public static final int COMPRESSION_EXTENDED_DATA_FINISHED = 1;
	protected final String videoMimeType = "video/avc";
	protected final int videoFrameRate = 30;	
	protected final int videoIFrameInterval = 1;	
	protected final String audioMimeType = "audio/mp4a-latm";
	protected final int audioSampleRate = 48000;	
	protected final int audioChannelCount = 2;		
	/**
	 * 98304 equals the 16*6144 that configureAudioEncoder sets.
	 */
	protected final int audioBitRate = 98304;
	protected AndroidMediaObjectFactory factory;
	
	/**
	 * init replaces this default with a path beside the source.
	 */
	protected String dstMediaPath = ManageFolder.rootPath + "TipOn/Media/Videos/Sent/transcodedVideo.mp4";
	public static String TAG = "VideoTranscoder";
	private VideoTranscoderListener mCallback;
	private Context context;
	private int usedOrientation;
	/**
	 * Holds the start time in milliseconds, then the elapsed time once onMediaDone has run.
	 */
	long time;

	protected MediaFileInfo mediaFileInfo = null; 
	protected MediaComposer mediaComposer;
	protected Uri mediaUri1;
	protected long duration = 0;
	protected AudioFormat audioFormat = null;
	protected VideoFormat videoFormat = null;
	protected int videoWidthOut = 720;
	protected int videoHeightOut = 1280;	
	/**
	 * 3*1000 gives 3000, passed to setVideoBitRateInKBytes.
	 */
	protected int videoBitRateInKBytes = 3*1000;
	public IProgressListener progressListener;

	public interface VideoTranscoderListener {
		
		void videoTranscodeProgress(float percent);
		void onVideoTranscoded(String path);
	}
		
	public VideoTranscoder(Context ctx) {
		this.context = ctx;
		progressListener = new IProgressListener() {
	        @Override
	        public void onMediaStart() {	            
	        	time = System.currentTimeMillis();
	        }
	        
	        @Override
	        public void onMediaProgress(float progress) {
	            // Progress arrives as a fraction and is reported only when it passes lastProgress
	            // by more than one percentage point. From lastProgress 0, 0.015 gives 1.5 and is
	            // sent, setting lastProgress to 1; 0.02 gives 1, which is not above 1, so it is
	            // skipped; 0.021 gives 1.1 and is sent.
	            if ((progress*100) - lastProgress > 1) {
	            	lastProgress = (int)(progress * 100);
					Intent localIntent = new Intent(COMPRESSION_BROADCAST_ACTION)
						.putExtra("type", COMPRESSION_EXTENDED_DATA_PROGRESS)
						.putExtra("progress", progress);
					context.sendBroadcast(localIntent);		
					mCallback.videoTranscodeProgress(progress);
	            }
	        }
	        
	        @Override
	        public void onMediaDone() {
	        	time = (System.currentTimeMillis() - time);
				// The path sent is the one init computed, with "dcd" added.
				Intent localIntent = new Intent(COMPRESSION_BROADCAST_ACTION)
					.putExtra("type", COMPRESSION_EXTENDED_DATA_FINISHED)
					.putExtra("path", dstMediaPath);
				context.sendBroadcast(localIntent);		
				mCallback.onVideoTranscoded(dstMediaPath);	            
	        }
	        
	        @Override
	        public void onMediaPause() {
	        	
	        }

	        @Override
	        public void onMediaStop() {
	        	
	        }

	        @Override
	        public void onError(Exception exception) {	            
	        }
	    };		
	}
	
	 public void init(String sourcePath, VideoTranscoderListener mCallback) {
		// The output sits beside the source with "dcd" placed before the extension, so /a/clip.mp4
		// becomes /a/clipdcd.mp4. replace changes every occurrence. With any other extension,
		// "dcd" goes before the last extension, or at the end when there is none.
		dstMediaPath = android.net.Uri.parse(sourcePath).getPath();
		if (dstMediaPath.contains(".mp4"))
			dstMediaPath = dstMediaPath.replace(".mp4", "dcd.mp4");
		else if (dstMediaPath.contains(".3gp"))
			dstMediaPath = dstMediaPath.replace(".3gp", "dcd.3gp");
		else {
			int dot = dstMediaPath.lastIndexOf('.');
			dstMediaPath = dot > dstMediaPath.lastIndexOf('/')
					? dstMediaPath.substring(0, dot) + "dcd" + dstMediaPath.substring(dot)
					: dstMediaPath + "dcd";
		}
		 
		// The composer's Uri takes the raw source string, while the output path came from the
		// parsed path.
		mediaUri1 = new Uri(sourcePath);
		
		this.mCallback = mCallback;
		getFileInfo();
	}
	
	/**
	 * Reads the source's duration and formats into fields. Any exception is swallowed, leaving
	 * them at their earlier values.
	 */
	protected void getFileInfo() {		
		try {			
			mediaFileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(context));
			mediaFileInfo.setUri(mediaUri1);

			duration = mediaFileInfo.getDurationInMicroSec();
			audioFormat = (AudioFormat) mediaFileInfo.getAudioFormat();
			if (audioFormat == null) {}
			
			videoFormat = (VideoFormat) mediaFileInfo.getVideoFormat();
			if (videoFormat == null) {}
			
		} catch (Exception e) {
			if (e.getMessage() != null) {				
				e.getMessage();
			} else {				
				e.toString();
			}
		} 
	}
	
	protected void configureVideoEncoder(MediaComposer mediaComposer, int videoWidthOut, int videoHeightOut) {
		VideoFormatAndroid vf = new VideoFormatAndroid("video/avc", videoWidthOut, videoHeightOut);
		vf.setVideoBitRateInKBytes(videoBitRateInKBytes);
		vf.setVideoFrameRate(videoFrameRate);
		vf.setVideoIFrameInterval(videoIFrameInterval);
		
		// factory is created in transcode just before this runs, and usedOrientation comes from
		// startTranscode.
		RotateEffect rotateEffect = new RotateEffect(usedOrientation, factory.getEglUtil());
		rotateEffect.setSegment(new Pair<Long, Long>(0L, 0L));
		mediaComposer.addVideoEffect(rotateEffect); 
		
		mediaComposer.setTargetVideoFormat(vf);	
	}

	protected void configureAudioEncoder(MediaComposer mediaComposer) {
		// AAC-LC at 48000 Hz with two channels, and 98304 as the bitrate in bytes.
		AudioFormatAndroid outAudioFormat = new AudioFormatAndroid(audioMimeType, audioSampleRate, audioChannelCount); 
		outAudioFormat.setAudioBitrateInBytes(16*6144);	
		outAudioFormat.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		
		mediaComposer.setTargetAudioFormat(outAudioFormat);
	}
	
	/**
	 * Source and target are set before the encoders are configured.
	 */
	protected void setTranscodeParameters(MediaComposer mediaComposer) throws IOException {
		mediaComposer.addSourceFile(mediaUri1);
		mediaComposer.setTargetFile(dstMediaPath);	
		configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
		configureAudioEncoder(mediaComposer);
	}
	
	protected void transcode() throws Exception{
		// Each run builds its own factory and composer, so these fields refer to the latest run.
		factory = new AndroidMediaObjectFactory(context);
		mediaComposer = new MediaComposer(factory, progressListener);
		setTranscodeParameters(mediaComposer);
        mediaComposer.start(); 		
	}	
	
	public void startTranscode(int usedOrientation) {
		// Stored first because configureVideoEncoder reads it while transcode runs. Failures are
		// only printed, and the listener is not told.
		this.usedOrientation = usedOrientation;
				
		try {						
			transcode();							
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {				
				e.getMessage();
			} else {				
				e.toString();
			}
		}
	}

	public void stopTranscode() {
		// mediaComposer is null until a transcode has created it, so calling this earlier throws.
		mediaComposer.stop();
	}
	
	/**
	 * Last reported progress in whole percent. It is not reset between runs of the same instance.
	 */
	private int lastProgress = 0;	
};
