/*
 * Turns incoming GCM push messages into local actions. Messages from the /topics/tipon,
 * /topics/android or /topics/debug senders become expanded notifications. A "service" key picks an
 * action: refreshing data through UpdateNetwork, posting a tappable notice that opens MainActivity
 * with a flag extra, or passing chat events to SocketService. The service binds to SocketService
 * when created. Chat events that arrive before the binding completes wait in arrayStack, and
 * sendStack replays them in arrival order once onServiceConnected runs. Stream invitations are
 * parsed from JSON, and a FeedBroadcasting row is stored in SQLite only after the stream's
 * thumbnail has downloaded.
 */
package com.sellelia.tipon.old.gcm.gcm2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GcmListenerService;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.model.FeedBroadcasting;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.services.InterfaceSocketService;
import com.sellelia.tipon.old.services.SocketService;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService implements GlobalApplication.DownloadCompletedListener {

    private static final String TAG = "MyGcmListenerService";
    private static final long INTERVALO_ACTUALIZACION = 60000;
    private UpdateNetwork updateNetwork = new UpdateNetwork(this);
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it stays null until
     * binding completes; every use checks for null first.
     */
    private InterfaceSocketService interfaceService;
    private NotificationHandler mNotificationHandler = new NotificationHandler();
    private Timer temporizador = new Timer();
    private MessageReceiver messageReceiver = new MessageReceiver();
    /**
     * False until onServiceConnected runs; it decides whether a chat event is delivered at once or
     * queued in arrayStack.
     */
    private boolean mBound;
    /**
     * Each entry is a two-element list, with the event name at index 0 and the JSON payload at
     * index 1; sendStack drains it first-in, first-out.
     */
    private ArrayList<ArrayList<String>> arrayStack = new ArrayList<>();
    private DownloadImage downloadImage;
    private PreferencesManager preferencesManager;
    private SQLite sqlite;

    private PowerManager.WakeLock wl = null;


    @Override
    public void onCreate() {
        super.onCreate();
        // Binding with BIND_AUTO_CREATE starts SocketService if it is not already running; the
        // result arrives later, through mConnection.
        if (!mBound) {
            Intent intent = new Intent(this, SocketService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Se llama cuando el mensaje es recibido.
     *
     * @param from Identificador del emisor. Su valor es igual al enviado por el
     *             servidor.
     * @param data Parmetros del mensaje en formato clave-valor
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Null when the message has no "service" key, so only the topic checks below can act on
        // such a message.
        String service = data.getString("service");

        String title1 = data.getString("title1"); //Titulo
        String resume = data.getString("resume"); //resume
        String title2 = data.getString("title2"); //subtitulo
        String msg = data.getString("msg");

        // The three topic checks are independent and all show the same four-argument notification;
        // a message from any other sender skips them.
        if (from.equals("/topics/tipon")) {
            showNotification(title1, resume, title2, msg);
        }
        if (from.equals("/topics/android")) {
            showNotification(title1, resume, title2, msg);
        }
        if (from.equals("/topics/debug")) {
            showNotification(title1, resume, title2, msg);
        }

        // Matching is exact and case-sensitive, and a service name not listed here does nothing.
        if (service != null) {
            if (service.equals("inviteStream")) {
                // Both values are JSON strings, parsed in prepareAndInsertFeedBroadcasting; the
                // notice below is posted right away, without waiting for the thumbnail download.
                String uid = data.getString("stream");
                String sessionId = data.getString("user");
                prepareAndInsertFeedBroadcasting(uid, sessionId);
                // sendNotification gives "_data_br_" notices a fixed notification id, so a new
                // broadcast notice replaces the previous one.
                sendNotification(data.getString("notice"), "_data_br_");
            } else if (service.equals("broadcast")) {
                sendNotification(data.getString("notice"), "_data_br_");
            } else if (service.equals("getRequest")) {
                updateNetwork.UpdateManage();
                // The text joins a localized string with the sender's user name, which comes from
                // the "user" field.
                sendNotification(getApplicationContext().getString(R.string.accepted_friendship_request) + " " + data.getString("user"), "_friend_request");
            } else if (service.equals("getWallet")) {
                updateNetwork.UpdateWallet();
            } else if (service.equals("getContacts")) {
                updateNetwork.UpdateContacts();
                sendNotification(getApplicationContext().getString(R.string.accepted_friendship) + " " + data.getString("user"), "_friend_accepted");
            } else if (service.equals("deleteContact")) {
                String username = data.getString("user");
                String friendUid = data.getString("uid");
                // Removal is keyed on the friend's uid from the "uid" field.
                updateNetwork.deleteContact(friendUid);
            } else if (service.equals("blockContact")) {
                String username = data.getString("user");
                String friendUid = data.getString("uid");
            } else if (service.equals("unblockContact")) {
                String username = data.getString("user");
                String friendUid = data.getString("uid");
            } else if (service.equals("selfUser")) {
                updateNetwork.UpdateProfile();
            } else if (service.equals("denyInvitation")) {
                updateNetwork.UpdateManage();
            } else if (service.equals("denyRequest")) {
                updateNetwork.UpdateManage();

            } else if (service.equals("chatEvents")) {

                String event = data.getString("event");
                String json = data.getString("data");

                Log.i("SOCKET_EVENT_GCM", "GCM" + event);
                // When bound, the event goes straight to the socket service; it is not delivered
                // if the binder returned no service.
                if (mBound) {
                    if (interfaceService != null) {
                        interfaceService.callOnMessage(event, json);
                    }
                } else {
                    // Queued until the socket service is bound
                    ArrayList<String> temp = new ArrayList<>();
                    // The order matters, because sendStack reads the event name at index 0 and the
                    // JSON at index 1.
                    temp.add(event);
                    temp.add(json);
                    arrayStack.add(temp);
                }

            }
        }
    }

    /**
     * Binds to the SocketService and delivers the queued chat events once bound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because the bind intent targets SocketService, whose binder is a
            // SocketBinder.
            SocketService.SocketBinder binder = (SocketService.SocketBinder) service;
            interfaceService = binder.getService();
            if (interfaceService != null) {
                // Asks the socket to connect before the queued events are replayed.
                if (!interfaceService.isConnected()) { //Si no está conectado intenta conectar.
                    interfaceService.tryToConnect();
                }
            }
            // Setting mBound before the queue is drained means later chat events take the direct
            // path instead of joining the queue.
            mBound = true;
            sendStack();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Chat events queue again after this, and they are replayed only if onServiceConnected
            // runs again.
            interfaceService = null;
            mBound = false;
        }
    };

    /**
     * Replays queued events in arrival order, then clears the queue; if interfaceService is null,
     * the entries are cleared without being delivered.
     */
    public void sendStack() {
        for (int i = 0; i < arrayStack.size(); i++) {
            ArrayList<String> temp = arrayStack.get(i);
            String event = temp.get(0);
            String json = temp.get(1);
            if (interfaceService != null) {
                interfaceService.callOnMessage(event, json);
            }
        }
        arrayStack.clear();
    }

    private void sendNotification(String message, String ext) {

        Intent intent = new Intent(this, MainActivity.class);
        // The extra's name, set to true, tells MainActivity which kind of notice was tapped, for
        // example "_friend_request".
        intent.putExtra(ext, true);
        // setFlags replaces any earlier flags and addFlags then adds CLEAR_TOP, so both flags end
        // up set.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. Each kind has its own request
        // code, so a waiting notice of another kind does not hand back its extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, ext.hashCode() /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

        // The device's default notification sound.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification2)
                .setContentTitle("TipOn")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every kind except "_data_br_" uses id 0, so a friend-request notice and a
        // friend-accepted notice replace each other, while broadcast notices use their own fixed
        // id.
        int notId = 0;
        if (ext.equals("_data_br_")) {
            notId = 1335638;
        }

        notificationManager.notify(notId /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Builds the preview "username: " followed by the first five characters of msg and "...". For
     * example, user "u1" with msg "hello world" gives "u1: hello...". A msg of exactly five
     * characters still takes the substring branch, so "hello" gives "u1: hello...".
     */
    private void showNotification(String username, String msg) {
        String title = username;
        String text = username + ": ";
        if (msg.length() < 5)
            text += msg;
        else
            text += msg.substring(0, 5) + "...";

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(text);

        // The content text shown is the full msg, because this later call replaces the preview set
        // above.
        mBuilder.setContentText(msg);

        Intent i = new Intent(this, MainActivity.class);
        // Request code 0 with no flags means the PendingIntents for this same MainActivity intent
        // match, so an existing one is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from hashing username plus msg, so different messages get separate
        // notifications and an identical repeat replaces the earlier one.
        nm.notify((username + msg).hashCode(), mBuilder.build());

    }
    /**
     * Only title1 and msg reach the notification; BigTextStyle lets the full msg show when the
     * notification is expanded.
     */
    private void showNotification(String title1, String resume, String title2, String msg) {
        String title = title1;

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(msg);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setStyle(bigStyle);

        Intent i = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from title1's hash, so a later message with the same title1 replaces the
        // earlier one; auto-cancel is not set, so tapping leaves the notification in place.
        nm.notify(title1.hashCode(), mBuilder.build());

    }

    @Override
    public void notifyDownloadCompleted(Message messageSended) {
        Message.BuilderMessage bm = messageSended.bm;
        bm.setMediaDownloadStatus(97);
        messageSended = bm.build();
        sqlite.insertOrUpdateMessage(messageSended);
    }

    /**
     * When an intent carries "SocketNotConnected" set to true, asks the socket service to
     * reconnect; if the key is absent or false, nothing happens.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extra = intent.getExtras();
            boolean containError = extra.containsKey("SocketNotConnected");
            if (containError) {
                boolean isNotConnected = extra.getBoolean("SocketNotConnected");
                if (isNotConnected) {
                    if (interfaceService != null) {
                        interfaceService.tryToConnect();
                    }
                }
            }

        }
    }

    /**
     * Parses the stream and user JSON. Each missing key falls back to an empty string, 0 tokens,
     * or date "0". Invalid JSON throws JSONException, which is caught below, so nothing is stored.
     */
    private void prepareAndInsertFeedBroadcasting(String stremInfo, String userInfo) {
        try {
            JSONObject broadcasting = new JSONObject(stremInfo);
            JSONObject user = new JSONObject(userInfo);

            String uid;
            if (broadcasting.has("uid")) {
                uid = broadcasting.getString("uid");
            } else
                uid = "";

            String mMediaDescriptionString;
            if (broadcasting.has("sessionId")) {
                mMediaDescriptionString = broadcasting.getString("sessionId");
            } else
                mMediaDescriptionString = "";

            String sessionToken;
            if (broadcasting.has("sessionToken")) {
                sessionToken = broadcasting.getString("sessionToken");
            } else
                sessionToken = "";

            // For example, uid "abc" gives "/abc/thumbnail", which is appended to
            // Routes.BROADCASTING for the download; when there is no uid, the path becomes
            // "//thumbnail".
            String urlThumbnail = "/" + uid + "/thumbnail";

            String description;
            if (broadcasting.has("title")) {
                description = broadcasting.getString("title");
            } else
                description = "";

            long tipsCounter;
            if (broadcasting.has("tokens")) {
                tipsCounter = broadcasting.getLong("tokens");
            } else
                tipsCounter = 0;

            String sessionId;
            if (user.has("uid")) {
                sessionId = user.getString("uid");
            } else
                sessionId = "";

            String date;
            if (broadcasting.has("date")) {
                date = broadcasting.getString("date");
            } else
                date = "0";

            String mSubTitle = "ON";
            downloadImage = new DownloadImage();
            // Saves the image in the "TipOn/Media/Broadcasting" folder under a name generated from
            // the current time; config.getPath() later records where the file went.
            DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Media/Broadcasting", downloadImage.generator(System.currentTimeMillis() + ""), false);

            String finalUrlThumbnail = urlThumbnail;
            String finaluid = uid;
            String finalSessionToken = sessionToken;
            String finalMediaDescriptionString = mMediaDescriptionString;

            String finalDescription = description;
            String finalSessionId = sessionId;
            long finalTipsCounter = tipsCounter;
            String finalDate = date;
            // The download runs on a second DownloadImage instance with the config built above; a
            // row is written only in onLoadingComplete, so a failed or cancelled thumbnail
            // download stores nothing.
            new DownloadImage().download(Routes.BROADCASTING + urlThumbnail, config, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    // The stream's sessionId goes in as the media description and the user's uid
                    // as the session id, together with the downloaded file's local path and the
                    // fixed subtitle "ON".
                    FeedBroadcasting feed = new FeedBroadcasting(finaluid, finalMediaDescriptionString, finalSessionToken, 0, finalUrlThumbnail, config.getPath(), finalDescription, mSubTitle, finalTipsCounter, finalSessionId, false, finalDate);
                    // Kept in the field, which notifyDownloadCompleted also uses.
                    sqlite = SQLite.getInstance();
                    sqlite.insertOrUpdateBroadcasting(feed);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } catch (JSONException e) {
            // A parse error is only printed, and no notification id or row is affected.
            e.printStackTrace();
        }
    }

}
