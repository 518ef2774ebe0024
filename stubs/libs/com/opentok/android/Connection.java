// Stand-in for the OpenTok SDK's Connection: one client's presence in a session.
package com.opentok.android;

/** Its data is the token the client connected with (for example "uid=<userUid>"). */
public class Connection {

    private final String connectionId;
    private final String data;

    Connection(String connectionId, String data) {
        this.connectionId = connectionId;
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getData() {
        return data;
    }
}
