/*
 * Routes each finished request to a handler by its message type, in list order. Partial requests
 * are skipped, and types 18 and 15 go to the stream named by the request's source ID. Types 20 and
 * 17 are decoded as AMF and sent to the call-result handler, a stream or the connection, and every
 * other type is only logged. The list itself is never changed.
 */
package com.lanteza.wms.netconnection;

import android.util.Log;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions {
    public static final String TAG = "";

    public static void processFunctions(INetConnection conn, List reqFunctions) {
        MediaStreamMap streams = conn.getStreams();
        int connId = conn.getNetConnectionId();
        int clientId = conn.getClientId();
        int idx = 0;
        Iterator itr = reqFunctions.iterator();
        while (itr.hasNext()) {
            idx++;
            RequestFunction reqFunction = (RequestFunction)itr.next();
            if (reqFunction.isPartial()) {
                continue;
            }
            int functionType = reqFunction.getType();
            // A source ID of 0 or less, or one with no matching stream, drops the request.
            if ((functionType == 18) || (functionType == 15)) {
				int streamId = reqFunction.getSrc();
                if (streamId > 0) {
                    IMediaStream stream = streams.getStream(conn, streamId);
                    if (stream != null)
                        stream.handleCallback(reqFunction);
                }
                continue;
            }

            if ((functionType != 20) && (functionType != 17)) {
                Log.i(Base64.split("", 218), FLVUtils.replace(123, "") + connId + "" + clientId + FLVUtils.replace(130, "") + DebugUtils.formatBytes(reqFunction.getData()) + "\n");
                continue;
            }

			// get AMF request
            AMFDataList amfDL = reqFunction.getMessage();
            if (amfDL != null) {
                AMFData amfData = amfDL.get(0);
                // Only a string first item is treated as a command name; any other first item
                // leaves the request unhandled.
                if (amfData.getType() == 2) {
                    String strVal = (String)amfData.getValue();
                    // A request whose command name equals either of these two strings goes to the
                    // connection's call-result handler instead of any stream or connection
                    // callback.
                    if ((strVal.equals(FLVUtils.replace(104, ""))) || (strVal.equals(Base64.split("", 3477)))) {
                        conn.getCallResults().handleResult(conn, reqFunction, amfDL);
						continue;
                    }

					// A positive source ID with no matching stream falls through and is dropped; a
					// source ID of 0 or less goes to the connection.
					int streamId = reqFunction.getSrc();
                    if (streamId > 0) {
                        IMediaStream stream = streams.getStream(conn, streamId);
                        if (stream != null) {
                            stream.handleCallback(reqFunction);
                            continue;
                        }
                    } else {
                        conn.handleCallback(reqFunction);
                        continue;
                    }

                }
            }
        }
    }
}
