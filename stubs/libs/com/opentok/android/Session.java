// Stand-in for the OpenTok SDK's Session: a live-video room shared by the sessions of one process.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Sessions with the same sessionId in this process meet in one in-memory room. Connecting joins
 * the room: the session hears of the connections and streams already there, and they hear of it.
 * Publishing adds a stream that the other sessions receive; subscribing attaches to such a stream;
 * signals reach every session in the room, the sender's too. A connection's data is the token it
 * connected with (for example "uid=<userUid>"). No media flows. Every call takes effect, and every
 * listener is called, on the main thread after the call returns, so listeners set right after
 * connect still hear of the connection.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    /** Rooms by sessionId; touched on the main thread only. */
    private static final HashMap<String, ArrayList<Session>> ROOMS = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private SessionListener sessionListener;
    private StreamPropertiesListener streamPropertiesListener;
    private ConnectionListener connectionListener;
    private SignalListener signalListener;
    private Connection connection;
    private final ArrayList<PublisherKit> publishers = new ArrayList<>();
    private final ArrayList<SubscriberKit> subscribers = new ArrayList<>();

    /**
     * The context and apiKey are ignored here, and nothing reaches the OpenTok service. A session
     * only meets other Session objects of this process that were built with the same sessionId.
     */
    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    /** Stream properties never change in the stand-in, so this listener is never called. */
    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
        this.streamPropertiesListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        this.signalListener = listener;
    }

    /** This client's connection, or null while not connected. */
    public Connection getConnection() {
        return connection;
    }

    public void connect(final String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection != null) return;
                connection = new Connection(UUID.randomUUID().toString(), token);
                ArrayList<Session> room = ROOMS.get(sessionId);
                if (room == null) {
                    room = new ArrayList<>();
                    ROOMS.put(sessionId, room);
                }
                ArrayList<Session> others = new ArrayList<>(room);
                room.add(Session.this);
                if (sessionListener != null) sessionListener.onConnected(Session.this);
                for (Session other : others) {
                    if (connectionListener != null) connectionListener.onConnectionCreated(Session.this, other.connection);
                    if (other.connectionListener != null) other.connectionListener.onConnectionCreated(other, connection);
                }
                for (Session other : others) {
                    for (PublisherKit publisher : other.publishers) {
                        if (sessionListener != null) sessionListener.onStreamReceived(Session.this, publisher.stream);
                    }
                }
            }
        });
    }

    public void publish(final PublisherKit publisher) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null || publisher.stream != null) {
                    if (publisher.publisherListener != null)
                        publisher.publisherListener.onError(publisher, new OpentokError(
                                connection == null ? "Session is not connected" : "Publisher is already publishing"));
                    return;
                }
                publisher.stream = new Stream(UUID.randomUUID().toString(), connection, publisher.name);
                publishers.add(publisher);
                if (publisher.publisherListener != null) publisher.publisherListener.onStreamCreated(publisher, publisher.stream);
                for (Session other : others()) {
                    if (other.sessionListener != null) other.sessionListener.onStreamReceived(other, publisher.stream);
                }
            }
        });
    }

    public void subscribe(final SubscriberKit subscriber) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null || !isLive(subscriber.getStream())) {
                    if (subscriber.subscriberListener != null)
                        subscriber.subscriberListener.onError(subscriber, new OpentokError("Stream is not available"));
                    return;
                }
                subscribers.add(subscriber);
                if (subscriber.subscriberListener != null) subscriber.subscriberListener.onConnected(subscriber);
                // onVideoDataReceived fires once, right after subscribing, although no video
                // frames ever arrive in this stub. In the OpenTok SDK it follows the first video
                // frame received.
                if (subscriber.videoListener != null && subscriber.getSubscribeToVideo())
                    subscriber.videoListener.onVideoDataReceived(subscriber);
            }
        });
    }

    public void sendSignal(final String type, final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) return;
                ArrayList<Session> room = new ArrayList<>(ROOMS.get(sessionId));
                for (Session session : room) {
                    if (session.signalListener != null)
                        session.signalListener.onSignalReceived(session, type, data, connection);
                }
            }
        });
    }

    /** Leaves the room: this client's streams drop and its connection ends for the others. */
    public void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) return;
                ArrayList<Session> others = others();
                ArrayList<Session> room = ROOMS.get(sessionId);
                room.remove(Session.this);
                if (room.isEmpty()) ROOMS.remove(sessionId);
                for (PublisherKit publisher : publishers) {
                    Stream stream = publisher.stream;
                    publisher.stream = null;
                    for (Session other : others) other.streamDropped(stream);
                    if (publisher.publisherListener != null) publisher.publisherListener.onStreamDestroyed(publisher, stream);
                }
                publishers.clear();
                for (SubscriberKit subscriber : subscribers) {
                    if (subscriber.subscriberListener != null) subscriber.subscriberListener.onDisconnected(subscriber);
                }
                subscribers.clear();
                Connection gone = connection;
                connection = null;
                for (Session other : others) {
                    if (other.connectionListener != null) other.connectionListener.onConnectionDestroyed(other, gone);
                }
                if (sessionListener != null) sessionListener.onDisconnected(Session.this);
            }
        });
    }

    /** Nothing to pause or resume: no media flows in the stand-in. */
    public void onPause() {
    }

    public void onResume() {
    }

    private ArrayList<Session> others() {
        ArrayList<Session> others = new ArrayList<>(ROOMS.get(sessionId));
        others.remove(this);
        return others;
    }

    private boolean isLive(Stream stream) {
        for (Session session : ROOMS.get(sessionId)) {
            for (PublisherKit publisher : session.publishers) {
                if (publisher.stream == stream) return true;
            }
        }
        return false;
    }

    private void streamDropped(Stream stream) {
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            if (subscriber.getStream() == stream) {
                subscribers.remove(subscriber);
                if (subscriber.subscriberListener != null) subscriber.subscriberListener.onDisconnected(subscriber);
            }
        }
        if (sessionListener != null) sessionListener.onStreamDropped(this, stream);
    }
}
