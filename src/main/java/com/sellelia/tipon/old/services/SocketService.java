/*
 * onCreate prepares the main-thread handler, database, preferences, downloader and notifier before
 * calling tryToConnect, because the socket listeners use them. Each incoming event reaches
 * dispatch, which checks onPause and hasClients. When a screen is in front, dispatch sends a
 * broadcast limited to this app; otherwise it runs storeAndNotify on the main thread. store turns
 * a message event into a database row, starts media downloads, confirms the message with
 * msgReceived and shows a notification; pushEvent payloads go to onPushEvent instead.
 * notifyDownloadCompleted finishes the downloads that store hands to GlobalApplication.
 */
package com.sellelia.tipon.old.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.R;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.listener.CallBackActivity;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.model.FeedBroadcasting;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.network.socketio.TiponSocket;
import com.sellelia.tipon.old.utils.CryptoWrapper;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.net.URLEncoder;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the socket.io connection to Routes.SOCKET_ROUTE, authenticated with the query parameter
 * "token" (the user's token). Every received event goes out as the global broadcast
 * "socket_notificator" (extras SocketEvent, SocketJson; SocketNotConnected when the connection
 * fails), with the pseudo-event "onConnect" on each connect. While no screen is in front
 * (setOnPause(true), or nothing bound) the service stores and notifies incoming messages itself.
 */
public class SocketService extends Service implements InterfaceSocketService, GlobalApplication.DownloadCompletedListener {

    public static final String ACTION_SOCKET = "socket_notificator";
    /**
     * store skips decryption when either the sender or this account has this uid, so support
     * messages stay plain text.
     */
    private static final String SUPPORT_UID = "ThisIsTheTiponSupport0";

    /**
     * Every event the screens handle; the values are the ones in TiponSocket.inEvent.
     */
    private static final String[] IN_EVENTS = {
            TiponSocket.inEvent.ACCEPT_BROADCAST, TiponSocket.inEvent.IN_ACTION, TiponSocket.inEvent.IN_ACTIONSTOP,
            TiponSocket.inEvent.IN_MESSAGE, TiponSocket.inEvent.IN_IMAGE, TiponSocket.inEvent.IN_AUDIO,
            TiponSocket.inEvent.IN_VIDEO, TiponSocket.inEvent.IS_SENT, TiponSocket.inEvent.IS_RECEIVED,
            TiponSocket.inEvent.IN_TOKEN_COMMITED, TiponSocket.inEvent.IN_TOKEN_COMMITED_BROADCAST,
            TiponSocket.inEvent.IN_TOKEN_CONFLICT, TiponSocket.inEvent.IN_TOKEN_CONFLICT_BROADCAST,
            TiponSocket.inEvent.IN_PROPOSE_TOKEN, TiponSocket.inEvent.IN_PROPOSE_TOKEN_BROADCAST,
            TiponSocket.inEvent.IN_TOKEN_TRANSFERRED, TiponSocket.inEvent.IN_TOKEN_TRANSFERRED_BROADCAST,
            TiponSocket.inEvent.IS_READ, TiponSocket.inEvent.FRIEND_CONNECTED,
            TiponSocket.inEvent.FRIEND_DISCONNECTED, TiponSocket.inEvent.FRIENDS_CONNECTED,
            TiponSocket.inEvent.IN_PUSHEVENT
    };

    /**
     * Returned by onBind; getService gives bound screens direct access to emmit, setOnPause and
     * storeAndNotify.
     */
    private final SocketBinder binder = new SocketBinder();
    private Socket socket;
    /**
     * No screen is in front until one binds and says so.
     */
    private boolean onPause = true;
    /**
     * Set by onBind and onRebind and cleared by onUnbind; together with onPause it decides
     * isInBackground.
     */
    private boolean hasClients = false;
    /**
     * Limits the not-connected broadcast to one per run of failed attempts; the connect listener
     * resets it.
     */
    private boolean errorNotified = false;
    /**
     * Background events are posted here so store, the database writes and the notifications run on
     * the main thread, not on the socket's event thread.
     */
    private Handler mainHandler;
    private SQLite sqlite;
    private PreferencesManager pm;
    private DownloadImage downloadImage;
    private NotificationHandler mNotificationHandler;

    public class SocketBinder extends Binder {
        public SocketService getService() {
            return SocketService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        sqlite = SQLite.getInstance();
        pm = new PreferencesManager();
        downloadImage = new DownloadImage();
        mNotificationHandler = new NotificationHandler();
        // With no stored token nothing connects yet; onStartCommand and the first emmit call
        // tryToConnect again.
        tryToConnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        tryToConnect();
        // START_STICKY lets the system recreate the service after killing it. Calling tryToConnect
        // again is harmless because an existing socket is only reconnected.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        hasClients = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        hasClients = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        hasClients = false;
        // Returning true makes the system call onRebind for later bindings, so hasClients becomes
        // true again.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
    }

    @Override
    public boolean isConnected() {
        // False before a token is stored, after disconnect, and while the socket is still
        // reconnecting.
        return socket != null && socket.connected();
    }

    /**
     * Opens the connection once a token is stored; an existing socket that lost its connection is
     * connected again.
     */
    @Override
    public void tryToConnect() {
        // An existing socket keeps its original token and listeners. Only disconnect followed by
        // this call builds a socket that reads the current token.
        if (socket != null) {
            if (!socket.connected()) {
                socket.connect();
            }
            return;
        }
        String token = pm.getDeprecatedToken();
        // Without a token no socket is created, so socket stays null and isConnected stays false.
        if (token == null || token.equals("")) {
            return;
        }
        try {
            IO.Options options = new IO.Options();
            // forceNew gives this socket its own manager, so no earlier connection to the same
            // address is reused.
            options.forceNew = true;
            // The token is URL-encoded so characters such as '+' or '&' do not break the query
            // string; for example a+b becomes a%2Bb.
            options.query = "token=" + URLEncoder.encode(token, "UTF-8");
            socket = IO.socket(Routes.SOCKET_ROUTE, options);
        } catch (Exception e) {
            e.printStackTrace();
            socket = null;
            return;
        }
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                errorNotified = false;
                // The empty JSON object reaches store as onConnect, which asks the server for the
                // events sent after the last stored date.
                dispatch(TiponSocket.inEvent.IN_SOCKET_CONNECT, "{}");
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // One warning per failed connection, until a connect succeeds again.
                if (!errorNotified && !isInBackground()) {
                    errorNotified = true;
                    Intent intent = new Intent(ACTION_SOCKET);
                    intent.setPackage(getPackageName());
                    intent.putExtra("SocketNotConnected", true);
                    sendBroadcast(intent);
                }
            }
        });
        // Each listener captures its own event name, so dispatch knows which event arrived.
        for (final String event : IN_EVENTS) {
            socket.on(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // An event without a payload, or with a null first argument, becomes "{}" so
                    // the JSON parsing in dispatch still succeeds.
                    String json = args.length > 0 && args[0] != null ? args[0].toString() : "{}";
                    dispatch(event, json);
                }
            });
        }
        socket.connect();
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            // Listeners are removed first so the disconnect itself dispatches nothing. socket is
            // then set to null so the next tryToConnect reads the token again.
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }

    /**
     * Events emitted while the connection is down are buffered by the socket and sent on
     * reconnect.
     */
    @Override
    public void emmit(String event, JSONObject data) {
        // With no stored token the socket stays null and the event is not sent at all.
        if (socket == null) {
            tryToConnect();
        }
        if (socket != null) {
            // A null payload sends the bare event name.
            if (data == null) {
                socket.emit(event);
            } else {
                socket.emit(event, data);
            }
        }
    }

    @Override
    public void callOnMessage(String event, String data) {
        // Lets a screen push an event through the same path as socket events, including the
        // background store.
        dispatch(event, data);
    }

    @Override
    public void setOnPause(boolean isPause) {
        this.onPause = isPause;
    }

    private boolean isInBackground() {
        // True when no screen has said it is in front, or when no screen is bound at all.
        return onPause || !hasClients;
    }

    private void dispatch(final String event, final String json) {
        if (isInBackground()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A payload that does not parse as a JSON object is printed and dropped.
                        storeAndNotify(event, new JSONObject(json));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Intent intent = new Intent(ACTION_SOCKET);
            // setPackage keeps the broadcast inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra("SocketEvent", event);
            intent.putExtra(TiponSocket.inEvent.SOCKET_JSON, json);
            sendBroadcast(intent);
        }
    }

    /**
     * Stores an event for which no screen is in front, shows its notification and confirms the
     * reception, as the screens do for the chats they do not show. Also used by
     * ActivityChatWithTabs for the events of the other chats.
     */
    public void storeAndNotify(String event, JSONObject data) {
        // contactsUpdated starts false, so an unknown sender can still trigger one contact
        // refresh.
        store(event, data, false);
    }

    /**
     * contactsUpdated is true only on the retry that follows a contact refresh, so each event
     * starts at most one refresh.
     */
    private void store(final String event, final JSONObject data, boolean contactsUpdated) {
        try {
            // Missing fields fall back to empty strings or zero, so a partial payload reaches the
            // switch instead of throwing.
            String uid = data.optString("uid", "");
            final String from = data.optString("from", "");
            String text = data.optString("text", "");
            long date = data.optLong("date", 0);
            int destroy = data.optInt("destroy", 0);
            int duration = data.optInt("duration", 0);
            int tokens = data.optInt("tokens", 0);
            String fileUid = data.optString("fileUid", "");
            String myUid = pm.getUserUID();
            // The current time in milliseconds names this message's media files and thumbnail.
            String nameMedia = System.currentTimeMillis() + "";
            // Only a newer date moves the mark forward. For example, a stored mark of 2000 stays
            // when an event carries 1500, and events without a date (0) never change it.
            if (date > pm.getDateLastMessage()) {
                pm.setDateLastMessage(date);
            }
            // For these token events the amount in "received" replaces the text, which later
            // becomes the message text or the token count.
            if (event.equals("tokenCommited") || event.equals("tokensTransferred")) {
                text = data.optString("received", text);
            }

            switch (event) {
                case "onConnect":
                    // A mark of 0 means nothing is stored yet, so no replay is requested;
                    // otherwise the server gets, for example, {"after":2000}.
                    if (pm.getDateLastMessage() > 0) {
                        JSONObject after = new JSONObject();
                        after.put("after", pm.getDateLastMessage());
                        emmit("sendMeEvents", after);
                    }
                    return;
                case "pushEvent":
                    onPushEvent(data);
                    return;
                case "msgReceived":
                case "msgSeen":
                    // Status events for messages that are not in the database are ignored.
                    if (sqlite.checkMessage(uid)) {
                        Message m = sqlite.getMessage(uid);
                        // msgSeen sets the coloured double check and msgReceived the plain one.
                        m.bm.setStatus(event.equals("msgSeen") ? MessageStatus.EVENT_DOUBLE_CHECK_COLOR : MessageStatus.EVENT_DOUBLE_CHECK);
                        sqlite.insertOrUpdateMessage(m.bm.build());
                    }
                    return;
                case "msgSend":
                    // id_check is the local id the message was saved under before sending;
                    // updateMessage rewrites that row under the server uid given in "uid".
                    String idCheck = data.optString("id_check", "");
                    if (sqlite.checkMessage(idCheck)) {
                        Message m = sqlite.getMessage(idCheck);
                        m.bm.setUIDMessage(uid);
                        m.bm.setStatus(MessageStatus.EVENT_CHECK);
                        sqlite.updateMessage(m.bm.build(), idCheck);
                    }
                    return;
                case "tokenCommited":
                    // Only a commit that names a receiver is stored, as an outgoing token message
                    // showing the tokens_out text followed by the amount.
                    if (data.has("to")) {
                        sqlite.insertOrUpdateMessage(new Message.BuilderMessage(Message.TOKEN_OUT).setUIDMessage(uid).setUIDSender(myUid)
                                .setUIDReceiver(data.getString("to")).setStatus(MessageStatus.EVENT_CHECK)
                                .setMessage(getString(R.string.tokens_out) + " " + text).setDate(date).build());
                    }
                    return;
                case "msgText":
                case "msgImg":
                case "msgAudio":
                case "msgVideo":
                case "tokensTransferred":
                    break;
                // Any other event is neither stored nor confirmed here.
                default:
                    return;
            }

            // Messages from a sender that is not a contact yet wait for the contact list.
            if (!sqlite.checkFriend(from) && !sqlite.checkChat(from)) {
                // The contact list is refreshed once, and store then runs again with
                // contactsUpdated true. If the sender is still unknown, or the refresh reports a
                // connection error, the event is not stored.
                if (!contactsUpdated) {
                    new UpdateNetwork(this).UpdateContacts(new CallBackActivity() {
                        @Override
                        public void finished() {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    store(event, data, true);
                                }
                            });
                        }

                        @Override
                        public void connectionError() {
                        }
                    });
                }
                return;
            }
            final Chat chat;
            // A friend without a chat gets a chat built from the friend record, saved before the
            // message refers to it.
            if (sqlite.checkChat(from)) {
                chat = sqlite.getChat(from);
            } else {
                chat = sqlite.getFriend(from).friendToChat();
                sqlite.insertOrUpdateChat(chat);
            }
            // An empty path is passed to the notifications when the chat has no media path.
            final String userPath = chat.getMediaPath() != null ? chat.getMediaPath() : "";
            boolean plain = from.equals(SUPPORT_UID) || myUid.equals(SUPPORT_UID);
            // Token amounts and audio events skip decryption. CryptoWrapper returns the text
            // unchanged when it cannot decrypt it.
            if (!plain && !event.equals("tokensTransferred") && !event.equals("msgAudio")) {
                text = CryptoWrapper.getString(sqlite, text);
            }

            Message.BuilderMessage bm;
            int notificationType;
            // Notifications normally show the decrypted text; snaps replace it below.
            String notificationContent = text;
            switch (event) {
                case "msgText":
                    bm = new Message.BuilderMessage(Message.MESSAGE_IN);
                    notificationType = NotificationHandler.MESSAGE;
                    break;
                case "msgImg":
                    bm = new Message.BuilderMessage(Message.IMAGE_IN);
                    notificationType = NotificationHandler.IMAGE;
                    // A non-zero destroy marks a self-destroying image, fetched from the snaps
                    // content route; any other image comes from PHOTOS.
                    String imageUrl = destroy != 0 ? Routes.GET_CONTENT + "snaps/" + fileUid : Routes.PHOTOS + "/" + fileUid;
                    bm.setMediaUid(fileUid).setMediaUrl(imageUrl).setDestroy(destroy).setTokens(tokens);
                    if (destroy == 0) {
                        final DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Media/Images", downloadImage.generator(nameMedia), false);
                        // Status 95 marks a picture this service downloads itself, instead of
                        // through GlobalApplication.
                        bm.setMediaPath(config.getPath()).setMediaDownloadStatus(95);
                        // The picture notification is shown once the image is on disk.
                        notificationType = -1;
                        downloadImage.download(imageUrl, config, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            // A failed picture download shows no notification, although the
                            // message row is already stored.
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                mNotificationHandler.createNotification(new NotificationHandler.NotificationModel(chat.getNameChat(), from, userPath, NotificationHandler.IMAGE, config.getPath()), chat, "SocketService");
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                    } else {
                        // A self-destroying image is not downloaded. Its path is the blurred
                        // preview URL, its status is 99, and it is announced as a plain message
                        // reading "Snap".
                        bm.setMediaPath(imageUrl + "/blur").setMediaDownloadStatus(99);
                        notificationType = NotificationHandler.MESSAGE;
                        notificationContent = "Snap";
                    }
                    break;
                case "msgAudio":
                    bm = new Message.BuilderMessage(Message.AUDIO_IN);
                    notificationType = NotificationHandler.AUDIO;
                    bm.setMediaUid(fileUid).setMediaName(nameMedia).setMediaUrl(Routes.GET_CONTENT + "audios/" + fileUid)
                            .setMediaDuration(duration).setDestroy(destroy);
                    if (destroy == 0) {
                        // Status 98 hands the audio to GlobalApplication once the row is saved; a
                        // self-destroying audio gets status 99 and no path.
                        bm.setMediaPath("TipOn/Media/Audios/" + ManageFolder.generator(6, nameMedia)).setMediaDownloadStatus(98);
                    } else {
                        bm.setMediaDownloadStatus(99);
                    }
                    break;
                case "msgVideo":
                    bm = new Message.BuilderMessage(Message.VIDEO_IN);
                    notificationType = NotificationHandler.VIDEO;
                    String videoUrl = Routes.VIDEOS + "/" + fileUid;
                    // The thumbnail is downloaded even for self-destroying videos, under the same
                    // timestamp name as the thumbnail path stored below.
                    downloadImage.download(videoUrl + "/thumbnail", downloadImage.getConfig("TipOn/Media/Videos/Thumbnail", "THUMBNAIL-" + nameMedia + ".jpg", false));
                    bm.setMediaUid(fileUid).setMediaUrl(videoUrl).setTokens(tokens).setDestroy(destroy)
                            .setMediaThumbnail("TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + nameMedia + ".jpg");
                    if (destroy == 0) {
                        bm.setMediaPath("TipOn/Media/Videos/" + ManageFolder.generator(4, nameMedia)).setMediaDownloadStatus(98);
                    } else {
                        bm.setMediaPath("").setMediaDownloadStatus(99);
                    }
                    break;
                default:
                    // Only tokensTransferred reaches this branch. For example, a received value of
                    // "25" stores 25 tokens and the text tokens_in followed by " 25". A value that
                    // is not a number throws, so the event is logged and nothing is stored or
                    // confirmed.
                    bm = new Message.BuilderMessage(Message.TOKEN_IN);
                    notificationType = NotificationHandler.TOKEN;
                    bm.setTokens(Integer.parseInt(text));
                    text = getString(R.string.tokens_in) + " " + text;
                    break;
            }
            // The sender's uid also names the chat, and this user is the receiver.
            Message message = bm.setUIDMessage(uid).setUIDSender(from).setUIDChat(from).setUIDReceiver(myUid)
                    .setMessage(text).setStatus(MessageStatus.EVENT_ARRIVE).setDate(date).build();
            sqlite.insertOrUpdateMessage(message);
            // The download starts only after the row is stored, with this service as listener, so
            // notifyDownloadCompleted updates the same message.
            if (message.getDownloadStatus() == 98) {
                GlobalApplication.getInstance().setDownloadCompletedListener(this);
                GlobalApplication.getInstance().startDownload(message);
            }

            // Reception is confirmed for every stored message event, including an image that is
            // still downloading.
            JSONObject received = new JSONObject();
            received.put("uid", uid);
            emmit("msgReceived", received);

            // -1 leaves the notification to the picture download listener.
            if (notificationType != -1) {
                mNotificationHandler.createNotification(new NotificationHandler.NotificationModel(chat.getNameChat(), from, userPath, notificationType, notificationContent), chat, "SocketService");
            }
        } catch (Exception e) {
            // An exception ends handling of that event, but earlier steps such as the date mark or
            // a newly saved chat are kept.
            Log.e("SocketService", "Event " + event + " not stored", e);
        }
    }

    /**
     * Unknown services are ignored. A required field that is missing throws a JSONException, which
     * store catches and logs.
     */
    private void onPushEvent(JSONObject data) throws JSONException {
        String service = data.optString("service", "");
        // Refreshes the contacts without a callback; nothing waits for it.
        if (service.equals("getContacts")) {
            new UpdateNetwork(this).UpdateContacts();
        } else if (service.equals("deleteMessage")) {
            sqlite.deleteMessage(data.getString("uid"));
        } else if (service.equals("StreamFinished") || service.equals("eraseMembersStream") || service.equals("baneMembersStream")) {
            sqlite.deleteBroadcasting(data.getJSONObject("stream").getString("uid"));
        } else if (service.equals("inviteStream")) {
            JSONObject stream = data.getJSONObject("stream");
            JSONObject user = data.getJSONObject("user");
            final String userName = user.getString("username");
            final String userUid = user.getString("uid");
            final String streamUid = stream.getString("uid");
            final String title = stream.getString("title");
            final long streamTokens = stream.getLong("tokens");
            final String dateStream = Long.toString(stream.getLong("date"));
            // Session id and token are read only for streams without a token price; paid streams
            // are stored with empty strings.
            final String sessionToken = streamTokens <= 0 ? stream.getString("sessionToken") : "";
            final String sessionId = streamTokens <= 0 ? stream.getString("sessionId") : "";
            if (title.equals("1Sjo_soloAl0ne")) {
                // A chat stream invitation cannot be answered while no screen is in front.
                JSONObject busy = new JSONObject();
                busy.put("to", userUid);
                busy.put("uid", streamUid);
                busy.put("accept", false);
                busy.put("reason", "busy");
                emmit("acceptStream", busy);
                return;
            }
            // The relative route is stored in the row; the download prefixes it with BROADCASTING.
            final String imgUrl = "/" + streamUid + "/thumbnail";
            final DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Media/Broadcasting", downloadImage.generator("" + System.currentTimeMillis()), false);
            downloadImage.download(Routes.BROADCASTING + imgUrl, config, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The stream is stored as ON only after its thumbnail is on disk; a failed
                    // download stores nothing and shows no notification.
                    sqlite.insertOrUpdateBroadcasting(new FeedBroadcasting(streamUid, sessionId, sessionToken, 0, imgUrl, config.getPath(), title, "ON", streamTokens, userUid, false, dateStream));
                    Friend friend = sqlite.getFriend(userUid);
                    // An inviter who is not a friend gets an empty photo path.
                    mNotificationHandler.createNotificationBroadcasting(userName, friend != null ? friend.getPhotoPath() : "");
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    /**
     * Downloads this service started: audio and video reach 97, sent ones 93, as in MainActivity.
     */
    @Override
    public void notifyDownloadCompleted(Message message) {
        // The rebuilt message is written back, so the stored row leaves the download status 98
        // that store set.
        int type = message.getType();
        message.bm.setMediaDownloadStatus(type == 5 || type == 7 ? 93 : 97);
        sqlite.insertOrUpdateMessage(message.bm.build());
    }
}
