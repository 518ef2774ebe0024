/*
 * Builds and posts Android status-bar notifications for incoming chat events and for users who
 * start streaming. State is static and shared by every instance: eventsQueue keeps each event
 * since the last clear(), and tsUser keeps the distinct senders. createNotification appends the
 * event and picks the chat screen (one sender) or the main screen (several). It wraps that screen
 * in a back-stack PendingIntent and dispatches by type to a builder, which rebuilds one
 * notification under NOTIFY_ID from the whole queue. Streaming notices use their own set and
 * NOTIFY_ID_BROADCASTING; clear() and clearBroadcast() cancel and empty their own side, so the
 * next event counts as first again.
 */
package com.sellelia.tipon.old.gcm.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.media.file.FilePicker;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Clase que maneja la creacion de notificaciones y streaming por parte de
 * broadcasters
 */

public class NotificationHandler {

    /**
     * Every message builder posts under this one id, so each new event replaces the shown
     * notification instead of adding another.
     */
    public static final int NOTIFY_ID = 133758;
    /**
     * Kept apart from NOTIFY_ID so clear() cancels message notifications without touching the
     * streaming one, and clearBroadcast() the reverse.
     */
    public static final int NOTIFY_ID_BROADCASTING = 1335638;
    /**
     * Distinct sender names since the last clear(); the TreeSet ignores duplicates. Its size picks
     * the layout: exactly 1 means chat screen and sender avatar, more means main screen and
     * launcher icon.
     */
    private static TreeSet<String> tsUser;
    /**
     * Names of users streaming since the last clearBroadcast(), iterated in sorted order when
     * building inbox lines.
     */
    private static TreeSet<String> tsUserBroadcasting;
    /**
     * Every event since the last clear(), in arrival order with duplicates kept; index 0 is the
     * first event and the last index is the newest, which the ticker names.
     */
    private static ArrayList<NotificationModel> eventsQueue;
    /**
     * Type codes stored in NotificationModel.type; an event with any other value is still queued
     * and its sender recorded, but nothing is posted for it.
     */
    public static final int MESSAGE = 0;
    public static final int IMAGE = 1;
    public static final int AUDIO = 2;
    public static final int VIDEO = 3;
    public static final int TOKEN = 4;
    /**
     * Looked up once in the constructor and used for every notify and cancel.
     */
    private NotificationManager mNotificationManager;
    /**
     * Static and shared by all setLights calls; it stays 0 unless other code assigns it.
     */
    public static int ledColor;
    private boolean ss = false;
    /**
     * The preferences are queried at every build, so the sound, light and vibration settings are
     * checked again for each notification.
     */
    private PreferencesManager preferencesManager = new PreferencesManager();

    /**
     * The static collections are created only when null, so a new instance shares and keeps the
     * events already queued instead of resetting them.
     */
    public NotificationHandler() {
        mNotificationManager =
                (NotificationManager) GlobalApplication.getInstance()
                        .getSystemService(GlobalApplication.getInstance().NOTIFICATION_SERVICE);
        if (tsUser == null)
            tsUser = new TreeSet<>();

        if (eventsQueue == null)
            eventsQueue = new ArrayList<>();

        if (tsUserBroadcasting == null)
            tsUserBroadcasting = new TreeSet<>();

    }

    /**
     * One incoming event. user is the display name, used as the tsUser key and in lines; userPath
     * is the avatar path relative to ManageFolder.rootPath; content is the text for MESSAGE, the
     * amount for TOKEN, or the relative picture path for IMAGE.
     */
    public static class NotificationModel {
        String user;
        String uid;
        String userPath;
        String content;
        int type;

        public NotificationModel(String user, String uid, String userPath, int type, String content) {
            this.user = user;
            this.uid = uid;
            this.userPath = userPath;
            this.type = type;
            this.content = content;
        }
    }

    /**
     * Metodo que llama a crear una notificacion dependiendo del tipo de dato
     * recibido.
     */
    public void createNotification(NotificationModel nm, Chat chat, String c) {

        Class<?> newIntent;
        // The if chain below only logs which caller sent the event. The try lets a null c, whose
        // equals call would throw, go on to create the notification anyway.
        Log.d("NOTIFICATIONHANDLER", "Llego la notificacion:" + c);
        try {
            if (c.equals("MainActivity")) {
                Log.d("NOTIFICATIONHANDLER", "MAINACTIVITY");

            } else if (c.equals("SocketService")) {
                Log.d("NOTIFICATIONHANDLER", "SOCKET");

            } else if (c.equals("ActivityChatWithTabs")) {
                Log.d("NOTIFICATIONHANDLER", "ACTIVIWITHTABS");

            } else if (c.equals("FRAGMENTCHATLIST")) {
                Log.d("NOTIFICATIONHANDLER", "FRAGMENTCHATLIST");

            } else if (c.equals("BroadcastingActivity2")) {
                Log.d("NOTIFICATIONHANDLER", "BroadcastingActivity2");

            } else {
                Log.d("NOTIFICATIONHANDLER", "GCM");

            }
        } catch (Exception e) {

        }

        // Must be read before the add: true only when the queue was empty, i.e. the first event
        // since clear(). Builders use it to pick the single-event layout, including the rich image
        // and audio styles.
        boolean isFirstEventWithNotification = eventsQueue.size() == 0;
        eventsQueue.add(nm);
        createUser(nm.user);

        // Checked after createUser, so the current sender counts. Example: events from A, then A
        // again give size 1 and the chat screen; a later event from B gives size 2 and
        // MainActivity.
        if (tsUser.size() == 1) {
            newIntent = ActivityChatWithTabs.class;
        } else {
            newIntent = MainActivity.class;
        }

        final Intent intent = new Intent(GlobalApplication.getInstance(),
                newIntent);
        // CLEAR_TOP together with SINGLE_TOP lets an existing instance of the target activity take
        // the intent instead of a new copy being stacked on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPending;
        // With a single sender the chat is passed as "_chat_" plus an "_open" flag. The parent
        // stack makes Back lead to the parent screen. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses the same PendingIntent and overwrites its extras with the latest chat.
        if (tsUser.size() == 1) {
            TaskStackBuilder stackBuilder = TaskStackBuilder
                    .create(GlobalApplication.getInstance());
            stackBuilder.addParentStack(ActivityChatWithTabs.class);
            intent.putExtra("_chat_", chat);
            intent.putExtra("_open", "open");
            stackBuilder.addNextIntent(intent);
            resultPending = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Several senders: the main screen opens with no extras, under the same request code,
            // so its PendingIntent replaces the chat one.
            TaskStackBuilder stackBuilder = TaskStackBuilder
                    .create(GlobalApplication.getInstance());
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);
            resultPending = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // VIDEO and TOKEN share the text layout. IMAGE and AUDIO get their rich layouts only for
        // the first event; later ones fall back to the text summary.
        switch (nm.type) {
            case MESSAGE:
                createSimpleNotification(resultPending, isFirstEventWithNotification);
                break;
            case IMAGE:
                createImageNotification(resultPending, isFirstEventWithNotification);
                break;
            case AUDIO:
                createAudioNotification(resultPending, isFirstEventWithNotification);
                break;
            case VIDEO:
                createSimpleNotification(resultPending, isFirstEventWithNotification);
                break;
            case TOKEN:
                createSimpleNotification(resultPending, isFirstEventWithNotification);
                break;
            default:
                break;
        }
    }

    /**
     * Independent of the message queue: adds the streamer to its set and reposts one summary under
     * the streaming id. Tapping opens MainActivity with "_data_br_" set to true.
     */
    public void createNotificationBroadcasting(String user, String uPath) {

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(GlobalApplication.getInstance());
        stackBuilder.addParentStack(MainActivity.class);
        Intent intent = new Intent(GlobalApplication.getInstance(),MainActivity.class);
        intent.putExtra("_data_br_", true);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Read before the add, as in the message path. A repeated name leaves the set size
        // unchanged, so the second call for the same first user already takes the summary branch.
        boolean isFirstEventWithNotification = tsUserBroadcasting.size() == 0;

        tsUserBroadcasting.add(user);
        Bitmap iconUser = null;

        // With one streamer their avatar is decoded from rootPath plus this call's uPath; with
        // more, the launcher icon is used.
        if (tsUserBroadcasting.size() == 1) {
            iconUser = FilePicker.decodeSampledBitmapFromFile(ManageFolder.rootPath + uPath);
        } else {
            iconUser = BitmapFactory.decodeResource(GlobalApplication.getInstance().getResources(),
                    R.mipmap.ic_launcher);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GlobalApplication.getInstance());
        String tickerMsg = "";
        int sizeEvent = tsUserBroadcasting.size();

        String sStreaming = GlobalApplication.getInstance().getString(R.string.notification_streaming);

        // First streamer: that user is the title and gets one line. Otherwise there is one line
        // per streamer in sorted order, e.g. {"ana","luis"} gives two lines, and the subtext
        // counts them.
        if (isFirstEventWithNotification) {
            inboxStyle.setBigContentTitle(user);
            tickerMsg = sizeEvent + " " + GlobalApplication.getInstance().getString(R.string.how_many_streaming);
            inboxStyle.addLine(user + " " + sStreaming);

        } else {
            tickerMsg = sizeEvent + " " + GlobalApplication.getInstance().getString(R.string.how_many_streaming_2);
            for (Iterator<String> it = tsUserBroadcasting.iterator(); it.hasNext(); ) {
                inboxStyle.addLine(it.next() + " " + sStreaming);
            }

        }

        // The 1/0 light and the four-value vibration are the defaults. Unlike the message
        // builders, a vibration is set here even when that preference is off; the preferences
        // below only replace these values.
        mBuilder.setLargeIcon(iconUser)
                .setSmallIcon(R.drawable.ic_notification2)
                .setContentIntent(resultPending)
                .setStyle(inboxStyle)
                .setLights(ledColor, 1, 0)
                .setContentTitle("TipOn")
                .setContentText("TipOn")
                .setTicker(GlobalApplication.getInstance().getString(R.string.streaming_from) + " " + user)
                .setSubText(tickerMsg)
                .setAutoCancel(true)
                .setVibrate(new long[]{
                        1000, 500, 500, 500});
        // Recurso de sonido en res/raw, referido por su id numerico
        int soundId = 2131165185;
        Uri sound = Uri.parse("android.resource://" + GlobalApplication.getInstance().getApplicationContext().getPackageName() + "/" + soundId);

        if (preferencesManager.getSounds())
            mBuilder.setSound(sound);
        if (preferencesManager.getNotifications())
            mBuilder.setLights(ledColor, 500, 500);

        if (preferencesManager.getVibration()) {
            long[] pattern = {1000, 500, 500};
            mBuilder.setVibrate(pattern);
        }

        // Posting again under the same id replaces the previous streaming notice.
        mNotificationManager.notify(NOTIFY_ID_BROADCASTING, mBuilder.build());
    }

    /**
     * Creador de notificacion tipo barra con mensaje
     */
    private void createSimpleNotification(PendingIntent resultPending, boolean isFirstEventWithNotification) {
        // Rebuilds the whole text notification from eventsQueue on every call, in one of three
        // layouts: first event, one sender with several events, or several senders.
        Bitmap iconUser = null;

        // With one sender every queued event comes from that sender, so the avatar path of event 0
        // is theirs.
        if (tsUser.size() == 1) {
            final String pathImg = ManageFolder.rootPath
                    + eventsQueue.get(0).userPath;
            iconUser = FilePicker.decodeSampledBitmapFromFile(pathImg);
        } else {
            iconUser = BitmapFactory.decodeResource(GlobalApplication.getInstance().getResources(),
                    R.mipmap.ic_launcher);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GlobalApplication.getInstance());

        String tickerMsg = "";
        String messageVal = "";
        int sizeEvent = eventsQueue.size();

        // createNotification always adds an event before calling, so the queue is not empty there;
        // if it were, nothing would be posted.
        if (sizeEvent>0) {
            // First event: sizeEvent is 1 here, the title is its sender and a single line shows
            // its text.
            if (isFirstEventWithNotification) {
                tickerMsg = sizeEvent + " " + GlobalApplication.getInstance().getString(R.string.how_many_msg_1);
                inboxStyle.setBigContentTitle(eventsQueue.get(0).user);
                // MESSAGE shows its content, the media types a fixed label, and TOKEN a localized
                // prefix, the amount and " Tokens"; any other type leaves messageVal empty.
                switch (eventsQueue.get(0).type) {
                    case MESSAGE:
                        messageVal = eventsQueue.get(0).content;
                        break;
                    case IMAGE:
                        messageVal = "Image";
                        break;
                    case AUDIO:
                        messageVal = "Audio";
                        break;
                    case VIDEO:
                        messageVal = "Video";
                        break;
                    case TOKEN:
                        messageVal = GlobalApplication.getInstance().getString(R.string.tokens_in) + " " + eventsQueue.get(0).content + " Tokens";
                        ss = true;

                        break;
                    default:
                        break;
                }
                inboxStyle.addLine(messageVal);
            } else {
                // One sender, several events: the sender's name is the title and each event
                // becomes one line, oldest first.
                if (tsUser.size() == 1) {
                    tickerMsg = sizeEvent + " " + GlobalApplication.getInstance().getString(R.string.how_many_msg_2);
                    inboxStyle.setBigContentTitle(eventsQueue.get(0).user);
                    for (int i = 0; i < eventsQueue.size(); ++i) {

                        switch (eventsQueue.get(i).type) {
                            case MESSAGE:
                                messageVal = eventsQueue.get(i).content;
                                break;
                            case IMAGE:
                                messageVal = "Image";
                                break;
                            case AUDIO:
                                messageVal = "Audio";
                                break;
                            case VIDEO:
                                messageVal = "Video";
                                break;
                            case TOKEN:
                                messageVal = GlobalApplication.getInstance().getString(R.string.tokens_in) + " " + eventsQueue.get(i).content + " Tokens";
                                ss = true;
                                break;
                            default:
                                break;
                        }
                        inboxStyle.addLine(messageVal);
                    }
                } else {
                    // Several senders: with 5 events from 2 users the subtext reads "5 <msg_3> 2
                    // <msg_4>". The title becomes "TipOn" and each line is prefixed with "user:."
                    // to tell senders apart.
                    tickerMsg = sizeEvent + " " + GlobalApplication.getInstance().getString(R.string.how_many_msg_3) + " " + tsUser.size() + " " + GlobalApplication.getInstance().getString(R.string.how_many_msg_4);
                    inboxStyle.setBigContentTitle("TipOn");
                    for (int i = 0; i < eventsQueue.size(); ++i) {

                        switch (eventsQueue.get(i).type) {
                            case MESSAGE:
                                messageVal = eventsQueue.get(i).content;
                                break;
                            case IMAGE:
                                messageVal = "Image";
                                break;
                            case AUDIO:
                                messageVal = "Audio";
                                break;
                            case VIDEO:
                                messageVal = "Video";
                                break;
                            case TOKEN:
                                messageVal = GlobalApplication.getInstance().getString(R.string.tokens_in) + " " + eventsQueue.get(i).content + " Tokens";
                                ss = true;
                                break;
                            default:
                                break;
                        }
                        inboxStyle.addLine(eventsQueue.get(i).user + ":." + messageVal);
                    }
                }
            }

            // The ticker names the sender of the newest event, at the last queue index.
            mBuilder.setLargeIcon(iconUser)
                    .setSmallIcon(R.drawable.ic_notification2)
                    .setContentIntent(resultPending)
                    .setStyle(inboxStyle)
                    .setLights(ledColor, 1, 0)
                    .setContentTitle("TipOn")
                    .setContentText("TipOn")
                    .setTicker(GlobalApplication.getInstance().getString(R.string.msg_from) + " " + eventsQueue.get(sizeEvent - 1).user)
                    .setSubText(tickerMsg)
                    .setAutoCancel(true);
            // Recursos de sonido en res/raw, referidos por su id numerico
            int soundId = 2131165184;
            // A second raw resource id, used only when the newest event is a token event and the
            // token-sound preference is on.
            int soundTokens = 2131165185;
            Uri sound = Uri.parse("android.resource://" + GlobalApplication.getInstance().getApplicationContext().getPackageName() + "/" + soundId);
            Uri uritokens = Uri.parse("android.resource://" + GlobalApplication.getInstance().getApplicationContext().getPackageName() + "/" + soundTokens);


            if (preferencesManager.getSounds())
                mBuilder.setSound(sound);
            if (preferencesManager.getNotifications())
                mBuilder.setLights(ledColor, 500, 500);
            // This runs after the general sound, so when both preferences are on the token sound
            // wins when the newest event is a token event.
            if (preferencesManager.getTokenSound() && eventsQueue.get(sizeEvent - 1).type == TOKEN)
                mBuilder.setSound(uritokens);
            // The shorter three-value pattern is set only when the vibration preference is on;
            // otherwise no vibration is set on this builder.
            if (preferencesManager.getVibration()) {
                long[] pattern = {1000, 500, 500};
                mBuilder.setVibrate(pattern);
            }
            // A failure in building or posting is caught here, so the caller carries on without a
            // notification.
            try {
                mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
            } catch (Exception e) {

            }
        }

    }

    /**
     * Creador de notificacion tipo barra con imagen
     */
    private void createImageNotification(PendingIntent resultPending, boolean isFirstEventWithNotification) {
        // Only the first event gets the big-picture layout; later events are summarized by
        // createSimpleNotification with isFirst false.
        if (!isFirstEventWithNotification) {
            createSimpleNotification(resultPending, false);
        } else {

            // For IMAGE events content holds the picture's path relative to rootPath.
            final String pathImg = ManageFolder.rootPath
                    + eventsQueue.get(0).content;
            final String pathUser = ManageFolder.rootPath
                    + eventsQueue.get(0).userPath;
            Bitmap iconUser = null;

            if (tsUser.size() == 1) {
                iconUser = FilePicker.decodeSampledBitmapFromFile(pathUser);
            } else {
                iconUser = BitmapFactory.decodeResource(GlobalApplication.getInstance().getResources(),
                        R.mipmap.ic_launcher);
            }

            // The decoded picture fills the expanded BigPictureStyle view, with the type_image
            // text as summary and the sender as title.
            Bitmap iconImage = FilePicker.decodeSampledBitmapFromFile(pathImg);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GlobalApplication.getInstance());
            mBuilder.setLargeIcon(iconUser)
                    .setSmallIcon(R.drawable.ic_notification2)
                    .setLargeIcon(iconImage)
                    .setLights(ledColor, 1, 0)
                    .setContentTitle(eventsQueue.get(0).user)
                    .setContentText(GlobalApplication.getInstance().getString(R.string.type_image))
                    .setContentIntent(resultPending)
                    .setTicker(GlobalApplication.getInstance().getString(R.string.image_from) + " " + eventsQueue.get(eventsQueue.size() - 1).user)
                    .setStyle(
                            new NotificationCompat.BigPictureStyle().bigPicture(
                                    iconImage)
                                    .setSummaryText(GlobalApplication.getInstance().getString(R.string.type_image))
                                    .setBigContentTitle(eventsQueue.get(0).user))
                    .setAutoCancel(true);
            int soundId = 2131165184;
            Uri sound = Uri
                    .parse("android.resource://"
                            + GlobalApplication.getInstance().getApplicationContext()
                            .getPackageName() + "/" + soundId);
            if (preferencesManager.getSounds())
                mBuilder.setSound(sound);

            if (preferencesManager.getNotifications())
                mBuilder.setLights(ledColor, 500, 500);

            if (preferencesManager.getVibration()) {
                long[] pattern = {1000, 500, 500};
                mBuilder.setVibrate(pattern);
            }

            mNotificationManager.notify(NOTIFY_ID,
                    mBuilder.build());
        }
    }

    /**
     * Creador de notificacion tipo barra con el boton "Play" para los audios
     */
    private void createAudioNotification(PendingIntent resultPending, boolean isFirstEventWithNotification) {
        // Only the first event gets this layout. Its Play action uses the same PendingIntent as
        // the notification body, so both open the same screen.
        if (!isFirstEventWithNotification) {
            createSimpleNotification(resultPending, isFirstEventWithNotification);
        } else {
            final String pathUser = ManageFolder.rootPath
                    + eventsQueue.get(0).userPath;
            Bitmap iconUser = null;

            if (tsUser.size() == 1) {
                iconUser = FilePicker.decodeSampledBitmapFromFile(pathUser);
            } else {
                iconUser = BitmapFactory.decodeResource(GlobalApplication.getInstance().getResources(),
                        R.mipmap.ic_launcher);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GlobalApplication.getInstance())
                    .setLargeIcon(iconUser)
                    .setSmallIcon(R.drawable.ic_notification2)
                    .setContentTitle(eventsQueue.get(0).user)
                    .setContentIntent(resultPending)
                    .setLights(ledColor, 1, 0)
                    .setContentText(GlobalApplication.getInstance().getString(R.string.type_audio))
                    .setTicker(GlobalApplication.getInstance().getString(R.string.audio_from) + " " + eventsQueue.get(eventsQueue.size() - 1).user)
                    .addAction(R.drawable.ic_play_bublee,
                            GlobalApplication.getInstance().getString(R.string.btn_play_notification),
                            resultPending)
                    .setAutoCancel(true);
            int soundId = 2131165184;
            Uri sound = Uri
                    .parse("android.resource://"
                            + GlobalApplication.getInstance().getApplicationContext()
                            .getPackageName() + "/" + soundId);
            if (preferencesManager.getSounds())
                mBuilder.setSound(sound);
            if (preferencesManager.getNotifications())
                mBuilder.setLights(ledColor, 500, 500);
            if (preferencesManager.getVibration()) {
                long[] pattern = {1000, 500, 500};
                mBuilder.setVibrate(pattern);
            }
            mNotificationManager.notify(NOTIFY_ID,
                    mBuilder.build());
        }

    }

    /**
     * Cancela la notificacion de mensajes y vacia las entradas
     */
    public void clear() {
        // Cancels the message notification, then empties both collections (recreating them if
        // null), so the next event is again treated as first.
        mNotificationManager.cancel(NOTIFY_ID);
        if (tsUser == null) {
            tsUser = new TreeSet<String>();
        }
        if (eventsQueue == null) {
            eventsQueue = new ArrayList<NotificationModel>();
        }
        tsUser.clear();
        eventsQueue.clear();
    }

    /**
     * Cancels the streaming notification and empties the streamer set, so the next streamer gets
     * the first-event layout again.
     */
    public void clearBroadcast() {
        mNotificationManager.cancel(NOTIFY_ID_BROADCASTING);
        if (tsUserBroadcasting == null) {
            tsUser = new TreeSet<String>();
        }
        tsUserBroadcasting.clear();
    }

    /**
     * Crea un usuario y lo coloca en un arbol.
     *
     */
    private void createUser(String u) {
        // TreeSet keeps one copy of each name under String ordering, so its size counts distinct
        // senders with case-sensitive comparison; a null name throws from add under natural
        // ordering.
        if (tsUser == null) {
            tsUser = new TreeSet<String>();
        }
        tsUser.add(u);
    }


}
