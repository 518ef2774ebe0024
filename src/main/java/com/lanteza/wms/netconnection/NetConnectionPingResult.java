/*
 * Keeps a table of outstanding pings keyed by connection ID, each entry holding its send time and
 * the object to notify. add stores an entry and handleResult removes it and notifies that object.
 * checkPingTimeout fails any entry older than 12000 time units by sending it through handleResult
 * with bytesOK false. Every map access happens under this object's monitor.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetConnectionPingResult {

    /**
     * Maps an Integer connection ID to a small Map of that ping's fields; a second add for the
     * same ID replaces the earlier entry.
     */
    private Map pendingPings = new HashMap();


    public synchronized boolean exists(int connectionID) {

        Integer connectionIDPtr = new Integer(connectionID);
        if (pendingPings.get(connectionIDPtr) != null)
            return true;
        return false;

    }


    public synchronized int add(long currentTime, int connectionID, INetConnectionPingResult notifyObj) {

        Map conn = new HashMap();
        conn.put(Base64.split("", 4), new Long(currentTime));
        conn.put(Base64.split("", 149), new Integer(connectionID));
        conn.put(FLVUtils.replace(53, ""), notifyObj);
        pendingPings.put(new Integer(connectionID), conn);
        return connectionID;

    }


    /**
     * Lookup and removal happen together under the lock, so only one caller can claim an entry,
     * and the callback runs after the lock is released. Returns 0 when no entry exists.
     */
    public long handleResult(INetConnection conn, int connectionIDV, boolean bytesOK) {

        long currentTime = 0;

        Integer connectionID = new Integer(connectionIDV);
        INetConnectionPingResult notifyObj = null;
        synchronized(this) {
            Map connectionObj = (Map)pendingPings.get(connectionID);
            if (connectionObj != null)
            {
                notifyObj = (INetConnectionPingResult)connectionObj.get(Base64.split("", 59));
                currentTime = (Long)connectionObj.get(Base64.split("", 2025));
                pendingPings.remove(connectionID);
            }
        }

        if (notifyObj != null)
        {
            notifyObj.onResult(conn, currentTime, connectionIDV, bytesOK);
        }
        
        return currentTime;

    }


    public synchronized void checkPingTimeout(INetConnection conn, long currentTime) {

        if (pendingPings.size() == 0)
            return;

        // The keys are copied because handleResult removes entries during the loop, which would
        // break iteration over the live key set.
        List keys = new ArrayList(pendingPings.keySet());
        Iterator<Integer> keyIterator = keys.iterator();
        while (keyIterator.hasNext()) {
            Integer keyValue = keyIterator.next();
            Map connectionObj = (Map)pendingPings.get(keyValue);
            if (connectionObj != null)
            {
                long pingTime = (Long)connectionObj.get(Base64.split("", -19));
                // Example: a ping added at 1000 and checked at 13001 gives 12001, so it fails;
                // checked at exactly 13000 it is kept.
                if ((currentTime - pingTime) > 12000)
                {
                    // The monitor is reentrant, so this nested call works, and on this path the
                    // callback runs while the lock is still held.
                    handleResult(conn, keyValue, false);
                }
            }
        }

    }

}
