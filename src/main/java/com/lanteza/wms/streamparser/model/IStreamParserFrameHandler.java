/*
 * Declares the two callbacks that deliver parsed audio or video frames, with their timestamps,
 * from a given source index.
 */
package com.lanteza.wms.streamparser.model;

public interface IStreamParserFrameHandler {

	public void onAudioFrame(int srcIndex, long tmsPts, byte[] byteBuffer, int sampleSyncInfo, int offset);

	public void onVideoFrame(int srcIndex, long tmsDts, long tmsPts, byte[] byteBuffer, int nalSyncInfo, int offset);

}
