/*
 * Handler that writes playback for a connection to an output stream, given a long array of start
 * and end positions.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{

	public static final String TAG = "INetConnectionPublisher";

	public int play(INetConnection wmsSession, OutputStream outStream, long[] startEndPos);

}
