// Stand-in for the OpenTok SDK's Stream: what a connection publishes in a session.
package com.opentok.android;

public class Stream {

    public enum StreamVideoType {
        StreamVideoTypeCamera,
        StreamVideoTypeScreen
    }

    private final String streamId;
    private final Connection connection;
    private final String name;

    Stream(String streamId, Connection connection, String name) {
        this.streamId = streamId;
        this.connection = connection;
        this.name = name;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getName() {
        return name;
    }
}
