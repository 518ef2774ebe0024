/*
 * Reassembles incoming chunked messages for one connection and acts on each one once it is
 * complete. Each call joins the bytes saved by the previous call with the session's new data,
 * walks the buffer header by header, and appends payload to a per-channel AMFObj kept in conn's
 * request list. Finished control messages set the chunk size or answer pings, and finished command
 * or data messages become RequestFunctions that are handed to NetConnectionProcessFunctions at
 * once. Unread bytes, the channel of an unfinished message and still-partial requests are saved on
 * conn, so the next call resumes where this one stopped.
 */
package com.lanteza.wms.netconnection;

import android.util.Log;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.transport.model.IConnectionSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetConnectionProcessData {
    public static final String TAG = "";

    /**
     * Logs, then closes conn; an exception from close is logged and not rethrown, so callers can
     * simply break out of their loop afterwards.
     */
    private static void closeConnection(INetConnection conn) {
        Log.i(FLVUtils.replace(9, ""), FLVUtils.replace(5, "") + conn.getClientId());

        if (conn != null) {
            try {
                conn.close();
            }
            catch (Exception e) {
                Log.e(FLVUtils.replace(-36, ""), Base64.split("", 73) + e.toString());
            }
        }
    }

    /**
     * reqFunctions is the caller's list: requests restored from conn's partial map are added to
     * it, finished ones are removed, and on return it holds only partial requests not yet moved
     * back to conn.
     */
    public static void processNextRequest(INetConnection conn, IConnectionSession connSession, List reqFunctions) {
        byte[] data;
        int bytesLen;
        int cid;

        try {
            // A negative leftover channel means the previous call ended between messages; a value
            // of zero or more means it ended inside that channel's message.
            byte[] leftOverData = conn.getLeftOverData();
            cid = conn.getLeftOverCID();
            // The leftover is cleared now so the same bytes are never consumed twice; it is saved
            // again at the end only if something is still unread.
            conn.clearLeftOverData();
            int dataLength = connSession.getDataLenth();
            // Example: 10 leftover bytes and 50 new ones give a 60-byte buffer, with the new data
            // copied in at offset 10.
            if (leftOverData != null) {
                int newLength = leftOverData.length + dataLength;
                bytesLen = newLength;
                data = new byte[newLength];
                System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
                connSession.getData(data, leftOverData.length, dataLength);
            }
            else {
                data = new byte[dataLength];
                bytesLen = dataLength;
                connSession.getData(data, 0, data.length);
            }
            int readIN = 0;
            Map curReqFunctions = new HashMap();
            // Partial requests from the previous call go back into both the per-channel lookup and
            // the caller's list, then are cleared from conn.
            Map partialRequestFunctions = conn.getPartialFunctions();
            Iterator keyIterator = partialRequestFunctions.keySet().iterator();
            while (keyIterator.hasNext()) {
                Integer keyValue = (Integer)keyIterator.next();
                curReqFunctions.put(keyValue, partialRequestFunctions.get(keyValue));
                reqFunctions.add(partialRequestFunctions.get(keyValue));
            }
            conn.clearPartialFunctions();
            List reqAMObjs = conn.getReqAMFObjs();
            int curCID = -1;
            AMFObj amfObj = null;
            int bytesToRead = 0;
            int receiveChunkSize = conn.getReceiveChunkSize();
            int protocol = conn.getProtocol();
            WOWZSession wowzSession = conn.getWowzSession();
            while (true) {
                WOWZHeader wowzHeader = null;
                int newReadOffset = 0;
                int originalType = 0;
                if (protocol == 4) {
                    // A saved channel means the first bytes continue that channel's message, so no
                    // header is parsed; -1 is the value cid returns to once that message is done.
                    if (cid >= 0) {
                        // continue the message left over from the previous call
                        newReadOffset = -1;
                        wowzHeader = null;
                    }
                    else {
                        wowzHeader = wowzSession.parseHeader(data, readIN, bytesLen - readIN);
                        // An incomplete header ends the loop, and the remaining bytes are stored
                        // as leftover below.
                        if (wowzHeader == null) {
                            break;
                        }
                        int headLen = wowzSession.getHeaderSize(wowzHeader.flags);
                        // The header and up to 512 bytes of payload must be present. Example:
                        // readIN 0, a 12-byte header, size 300 and bytesLen 200 give 0+12+300 >
                        // 200, so the loop stops and all 200 bytes wait for the next call.
                        if (readIN + headLen + Math.min(wowzHeader.size, 512) > bytesLen) {
                            break;
                        }
                        readIN += headLen;
                        WOWZProtocolMsgResponse pmResponse = wowzSession.handleMessage(wowzHeader, data, readIN, Math.min(wowzHeader.size, 512));

						// Action 2 from the session means the connection cannot go on, so it is
						// closed and parsing stops.
						if (pmResponse.action == 2) {
   							Log.e(Base64.split("", -78), Base64.split("", 5) + pmResponse.description);
							closeConnection(conn);
							break;
						}

						// process any protocol messages
                        if (wowzHeader.isProtocol == true) {
                            if (wowzSession.handleProtocolMessage(wowzHeader, data, readIN, Math.min(wowzHeader.size, 512)).action == 2) {
                                Log.e(Base64.split("", 56), FLVUtils.replace(112, "") + pmResponse.description);
                                closeConnection(conn);
                                break;
                            }
                            readIN += Math.min(wowzHeader.size, 512);
                            continue;
                        }
                        // The earlier negative cid is kept so it can be restored if this message
                        // completes within the buffer.
                        newReadOffset = cid;
                        cid = wowzHeader.cid;
                    }
                    // The AMFObj is looked up only on a channel change. reqAMObjs is indexed by
                    // channel and padded with nulls: with size 2 and cid 5, nulls are added until
                    // the size is 6, then index 5 is set.
                    if (curCID != cid) {
                        if (cid < reqAMObjs.size())
                            amfObj = (AMFObj)reqAMObjs.get(cid);
                        else {
                            amfObj = null;
                        }
                        if (amfObj == null) {
                            amfObj = new AMFObj(cid, conn.getObjectEncoding());
                            while (reqAMObjs.size() <= cid) {
                                reqAMObjs.add(null);
                            }
                            reqAMObjs.set(cid, amfObj);
                        }
                        curCID = cid;
                    }
                    // A fresh header resets size, type and source and starts a new assembly; an
                    // absolute timecode replaces the running value, while a relative one is added
                    // to it.
                    if (wowzHeader != null) {
                        amfObj.setSize(wowzHeader.size);
                        amfObj.setType(wowzHeader.type);
                        amfObj.setSrc(wowzHeader.src);
                        if (wowzHeader.isTimecodeAbs == true) {
                            amfObj.setAbsTimecodeLong(wowzHeader.timecode);
                        }
                        else {
                            amfObj.incAbsTimecode(wowzHeader.timecode);
                        }
                        amfObj.clearByteContainer();
                    }
                    amfObj.getSrc();
                    originalType = amfObj.getType();
                    // Bytes still missing from the message; a negative value means more was
                    // gathered than the declared size, so the connection is closed.
                    bytesToRead = amfObj.getSize() - amfObj.getByteContainerLevel();
                    if (bytesToRead < 0) {
                        Log.e(FLVUtils.replace(159, ""), FLVUtils.replace(1653, "") + bytesToRead);

                        closeConnection(conn);

                        cid = newReadOffset;

                        break;
                    }
                    // If the buffer ends first, only what is there is read and cid keeps the
                    // channel so the next call continues it; otherwise the message ends here and
                    // cid goes back to its negative value.
                    if (bytesToRead > bytesLen - readIN) {
                        bytesToRead = bytesLen - readIN;
                    }
                    else
                    {
                    	cid = newReadOffset;
                    }
                }

                AMFObjChunk containerChunk = null;
                amfObj.addChunk(data, readIN, bytesToRead);
                amfObj.incByteContainerLevel(bytesToRead);
                // True once the gathered bytes reach the declared size.
                boolean rtmpSet = amfObj.isByteContainerFull();

                List amfObjChunks = null;
                // The first chunk is kept for the control messages below, which read their fields
                // only from it; the container is cleared so the channel's next message starts
                // empty.
                if (rtmpSet) {
                    amfObjChunks = amfObj.getChunks();
                    if (amfObjChunks.size() > 0)
                        containerChunk = (AMFObjChunk)amfObjChunks.get(0);
                    amfObj.clearByteContainer();
                    amfObj.setLongTimecode(false);
                }

				// handle only complete messages of types other than 8 and 9
                if (rtmpSet && (originalType != 8 && originalType != 9)) {
					// set receiveChunkSize
                    if (originalType == 1) {
                        if (containerChunk != null)
                            receiveChunkSize = BufferUtils.byteArrayToInt(containerChunk.buffer, containerChunk.offset);
                        conn.setReceiveChunkSize(receiveChunkSize);
                        Log.d(FLVUtils.replace(1431, ""), Base64.split("", 31) + receiveChunkSize);
                    }
                    else if (originalType == 3) {
                        // The value in a type 3 message is read but not kept.
                        if (containerChunk != null)
                            BufferUtils.byteArrayToInt(containerChunk.buffer, containerChunk.offset);
                    }
					// user control message
                    else if (originalType == 4) {
                        int msgEventType = 0;
                        if (containerChunk != null) {
                            // The first two bytes hold the event type; with no chunk it stays 0,
                            // which matches no branch.
                            msgEventType = BufferUtils.byteArrayToInt(containerChunk.buffer, containerChunk.offset, 2);
                        }
                        if (msgEventType == 3) {
							// ping request - handled as a call function
                            int returnStreamId = 0;
                            int streamId = 0;
                            if (containerChunk != null) {
                                returnStreamId = BufferUtils.byteArrayToInt(containerChunk.buffer, containerChunk.offset + 2, 4);

								streamId = BufferUtils.byteArrayToInt(containerChunk.buffer, containerChunk.offset + 6, 4);
                            }
                            AMFDataList pong = new AMFDataList();
                            pong.add(new AMFDataItem(Base64.split("", 126)));
                            pong.add(new AMFDataItem(0.0D));
                            pong.add(new AMFDataItem());
                            pong.add(new AMFDataItem((double) streamId));
                            byte[] pongData = pong.serialize();
                            RequestFunction pongFunction = new RequestFunction();
                            pongFunction.setSize(pongData.length);
                            pongFunction.setSrc(returnStreamId);
                            pongFunction.setType(20);
                            pongFunction.setTimecode(amfObj.getAbsTimecode());
                            pongFunction.setWmsNumber(curCID);
                            pongFunction.addData(pongData, 0, pongData.length);
                            List responseFunctions = new ArrayList();
                            responseFunctions.add(pongFunction);
                            NetConnectionProcessFunctions.processFunctions(conn, responseFunctions);
                        }
                        else if (msgEventType == 6) {
                            // Event 6 takes the four bytes at offset 2; the six-byte reply puts 7
                            // in byte 1, leaves byte 0 at 0, copies the value into bytes 2 to 5,
                            // and is queued on conn's response list rather than sent here.
                            int ping1 = 0;
                            if (containerChunk != null)
                                ping1 = BufferUtils.byteArrayToInt(containerChunk.buffer, containerChunk.offset + 2, 4);
                            // answer with a ping response (event 7) that echoes the timestamp
                            byte[] ping2 = new byte[6];
                            ping2[1] = 7;
                            BufferUtils.intToByteArray(ping1, ping2, 2, 4);
                            ResponseFunction responseFunction = new ResponseFunction(conn);
                            responseFunction.setType(4);
                            responseFunction.addBytes(ping2);
                            conn.getRespFunctions().add(responseFunction);
                        }
                        else if (msgEventType == 7) {
							// ping response
                            int ping1 = 0;
                            if (containerChunk != null)
                                ping1 = BufferUtils.byteArrayToInt(containerChunk.buffer, containerChunk.offset + 2, 4);
                            // The four-byte value at offset 2 of an event 7 message is passed to
                            // conn as a successful ping result.
                            conn.handlePingResult(ping1, true);
                        }
                    }
                    else if ((originalType == 20) || (originalType == 17) || (originalType == 18) || (originalType == 15) || (originalType == 19) || (originalType == 16)) {
                        RequestFunction workingFunction = (RequestFunction)curReqFunctions.get(new Integer(curCID));
                        // A command or data message with no payload is treated as fatal: the
                        // connection is closed and parsing stops.
                        if (amfObj.getSize() <= 0) {
                            Log.e(FLVUtils.replace(315, ""), FLVUtils.replace(5, "") + originalType + FLVUtils.replace(6, "") + amfObj.getSize());
                            closeConnection(conn);

                            break;
                        }
                        // After these lines isNewCall is always true, so every completed message
                        // gets a new RequestFunction that replaces any entry stored for this
                        // channel.
                        boolean isNewCall = workingFunction == null;
                        if (!isNewCall) {
                            isNewCall = true;
                        }
                        if (isNewCall) {
                            workingFunction = new RequestFunction();
                            workingFunction.setSize(amfObj.getSize());
                            workingFunction.setSrc(amfObj.getSrc());
                            workingFunction.setType(originalType);
                            workingFunction.setTimecode(amfObj.getAbsTimecode());
                            workingFunction.setWmsNumber(curCID);
                            curReqFunctions.put(new Integer(curCID), workingFunction);
                            if (amfObj.getSize() > 0) {
                                reqFunctions.add(workingFunction);
                            }
                        }
                        if (workingFunction != null) {
                            // Every chunk of the completed message is appended, in order, to the
                            // request's data.
                            Iterator chunkIterator = amfObjChunks.iterator();
                            while (chunkIterator.hasNext()) {
                                AMFObjChunk amfObjChunk = (AMFObjChunk)chunkIterator.next();
                                workingFunction.addData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
                            }
                            // rtmpSet is always true inside this block, so the request is
                            // processed at once and then dropped from both the caller's list and
                            // the per-channel lookup, which keeps it out of the partial sweep
                            // below.
                            if (rtmpSet) {
                                List thisRequestFunction = new ArrayList();
                                thisRequestFunction.add(workingFunction);
                                NetConnectionProcessFunctions.processFunctions(conn, thisRequestFunction);
                                reqFunctions.remove(workingFunction);
                                curReqFunctions.remove(new Integer(curCID));
                            }
                        }
                        else {
                            Log.e(FLVUtils.replace(-23, ""), "");
                        }
                    }
                }

                // Steps past the payload just consumed; the loop also ends once the buffer is used
                // up.
                readIN += bytesToRead;
                bytesToRead = 0;
                if (readIN >= bytesLen) {
                    break;
                }
            }

            // Unread bytes, such as an incomplete header, are saved together with cid. If
            // everything was read but a message is still open, only the channel is saved, so the
            // next call continues it without a header.
            if (readIN < bytesLen) {
                conn.setLeftOverData(data, readIN, bytesLen - readIN, cid);
            } else if (cid >= 0) {
                conn.setLeftOverData(null, 0, 0, cid);
            }

            // Requests that are still partial move to conn's partial map, keyed by their channel
            // number, and leave the caller's list; they are restored at the start of the next
            // call.
            Iterator functionIterator = reqFunctions.iterator();
            while (functionIterator.hasNext()) {
                RequestFunction reqFunction = (RequestFunction)functionIterator.next();
                if (reqFunction.isPartial()) {
                    conn.addPartialFunction(new Integer(reqFunction.getWmsNumber()), reqFunction);
                    functionIterator.remove();
                }

            }

        }
        catch (Exception e)
        {
            // Any exception is logged with its stack trace, and the method returns normally.
            Log.e(FLVUtils.replace(193, ""), FLVUtils.replace(203, "") + e.toString());
            e.printStackTrace();
        }
    }
}
