/*
 * Drives the app's background paths against a TiponServer instance: GCM pushes delivered straight
 * to MyGcmListenerService, the SocketService connection, the boot receiver and the notifications
 * they post. Users and friendships are made over the server's REST routes, and the other party
 * talks through a plain socket.io client. Each check polls with waitUntil until the app's SQLite
 * store, the server's state or the notification manager shows the effect. The boot test shows
 * SocketService starting only after a login through the app.
 */
package com.sellelia.tipon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.iid.InstanceID;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.gcm.gcm2.MyGcmListenerService;
import com.sellelia.tipon.old.gcm.gcm2.RegistrationIntentService;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.services.SocketService;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;

import tiponserver.TiponServer;

/** Push, the socket service, boot and notifications. */
public class BackgroundJobsTest extends TiponTest {

    /** Each test is a fresh install: the app's database and pending notifications must not outlive the test's app. */

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the notification Robolectric's NotificationManager shadow holds under that id; it is
     * null until one is posted, so callers poll it.
     */
    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** A push handed to MyGcmListenerService as the host does: the message's data as extras. */
    static void push(String from, String... keyValues) {
        Intent i = new Intent(app(), MyGcmListenerService.class).putExtra("from", from);
        // keyValues are key/value pairs; an odd count throws at the last key.
        for (int k = 0; k < keyValues.length; k += 2) i.putExtra(keyValues[k], keyValues[k + 1]);
        // create() then startCommand(0, 1) runs the service's lifecycle the way a delivery starts
        // it.
        Robolectric.buildService(MyGcmListenerService.class, i).create().startCommand(0, 1);
    }



    /** Two users who are friends on the server; returns the second one's token. */
    public static String friends(String a, String b) throws Exception {
        // The first user signs up with secret1 and the second with secret2, the passwords tests
        // later log in with; the second invites the first and the first accepts, so both end up
        // friends.
        String ta = newUser(a, "secret1").getString("access_token"), tb = newUser(b, "secret2").getString("access_token");
        rest("POST", "/contacts", tb, new JSONObject().put("friendId", uid(a)).put("status", "invite"));
        rest("POST", "/contacts", ta, new JSONObject().put("friendId", uid(b)).put("status", "accept"));
        return tb;
    }

    /** The other side of a chat: a plain socket.io client. */
    public static Socket client(String token) throws Exception {
        IO.Options o = new IO.Options();
        // forceNew gives each client its own connection, so two clients in one test don't share
        // one; the token goes in the handshake query.
        o.forceNew = true;
        o.query = "token=" + token;
        Socket s = IO.socket(System.getProperty("tipon.socket"), o);
        s.connect();
        // connect() returns before the handshake ends, hence the wait.
        waitUntil("the friend's socket", s::connected);
        return s;
    }

    /** The app's stored messages of a chat. */
    static int messages(String chatUid) {
        return SQLite.getInstance().getConversationCount(chatUid);
    }

    @Test
    public void pushRegistersDeviceRefreshesDataAndForwardsChatEvents() throws Exception {
        JSONObject me = newUser("pushme", "secret1");
        newUser("pushfriend", "secret2");
        // The friend's token comes from a direct REST login, without the app.
        String friendToken = rest("POST", "/login", null, new JSONObject().put("username", "pushfriend").put("password", "secret2")).getString("access_token");
        loginThroughApp("pushme", "secret1");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the first page is shown 400 ms later

        Intent reg;
        // Skips the other services started at login; reg ends null if RegistrationIntentService
        // was never queued.
        while ((reg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !reg.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) ;
        assertNotNull("RegistrationIntentService not started at login", reg);
        // handleIntent runs the service's work on this thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, reg).create().handleIntent();
        String key = InstanceID.getInstance(app()).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        // The server keeps the device key the app registered; it must equal the InstanceID token
        // for the same sender id.
        waitUntil("the device key on the server", () -> key.equals(TiponServer.get().user("pushme").deviceKey));

        // A friend request, then the push that tells of it.
        rest("POST", "/contacts", friendToken, new JSONObject().put("friendId", uid("pushme")).put("status", "invite"));
        // The push names the requester by user and uid; the app then stores the request and posts
        // notification 0, whose text ends with the requester's name.
        push("sender", "service", "getRequest", "user", "pushfriend", "uid", uid("pushfriend"));
        SQLite db = SQLite.getInstance();
        waitUntil("the request stored", () -> db.checkManageTable(uid("pushfriend")));
        waitUntil("the request notified", () -> notification(0) != null);
        assertTrue(shadowOf(notification(0)).getContentText().toString().endsWith("pushfriend"));

        // Accepted: the contacts push stores the friend.
        rest("POST", "/contacts", me.getString("access_token"), new JSONObject().put("friendId", uid("pushfriend")).put("status", "accept"));
        push("sender", "service", "getContacts", "user", "pushfriend", "uid", uid("pushfriend"));
        // After the getContacts push the accepted friend must be in the local store.
        waitUntil("the friend stored", () -> db.checkFriend(uid("pushfriend")));

        // A stream invitation: the feed row and its notice.
        JSONObject st = rest("POST", "/streams", friendToken, new JSONObject().put("title", "Live").put("tokens", 0).put("type", "private")).getJSONObject("data");
        String stream = st.getString("uid");
        // user and stream are JSON strings inside the extras; the session fields come from the
        // stream the server created.
        push("sender", "service", "inviteStream", "notice", "pushfriend is live", "user", new JSONObject().put("uid", uid("pushfriend")).put("username", "pushfriend").toString(),
                "stream", new JSONObject().put("uid", stream).put("title", "Live").put("tokens", 0).put("sessionId", st.getString("sessionId")).put("sessionToken", st.getString("sessionToken")).put("date", 5).toString());
        waitUntil("the stream stored", () -> db.checkBroadcasting(stream));
        assertEquals("pushfriend is live", shadowOf(notification(NotificationHandler.NOTIFY_ID_BROADCASTING)).getContentText());
        // A tap on it, after the friend notices, opens the broadcasts.
        assertTrue(shadowOf(notification(NotificationHandler.NOTIFY_ID_BROADCASTING).contentIntent).getSavedIntent().getBooleanExtra("_data_br_", false));

        // A chat event goes to SocketService, which hands it to the screen in front.
        push("sender", "service", "chatEvents", "event", "tokensTransferred", "data",
                new JSONObject().put("uid", "tx-push-1").put("from", uid("pushfriend")).put("received", "5").put("date", 1000).toString());
        // received is the string "5", yet the stored message reports 5 tokens.
        waitUntil("the tokens message stored", () -> db.getMessage("tx-push-1") != null);
        assertEquals(5, db.getMessage("tx-push-1").getTokens());
    }

    @Test
    public void socketServiceConnectsFollowsScreensAndCatchesUp() throws Exception {
        // The client runs as sockfriend, since friends() returns the second user's token.
        Socket friend = client(friends("sockme", "sockfriend"));
        MainActivity main = loginThroughApp("sockme", "secret1");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        TiponServer.User me = TiponServer.get().user("sockme");
        // The app's socket must be up before the friend sends.
        waitUntil("connected", () -> socketService.isConnected());

        friend.emit("msgText", new JSONObject().put("id", "l1").put("to", me.uid).put("text", "hello"));
        // The message goes through the server to the app, which stores it under the friend's uid.
        waitUntil("the message stored", () -> messages(uid("sockfriend")) == 1);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Pausing the screen takes the user offline on the server; resuming brings it back online.
        waitUntil("offline with the screen paused", () -> !me.online);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitUntil("online again", () -> me.online);

        // A lost connection is reported: the screen warns and asks the service to reconnect.
        String route = Routes.SOCKET_ROUTE;
        // Port 1 on loopback is expected to refuse, so tryToConnect fails and the screen's warning
        // dialog appears.
        Routes.SOCKET_ROUTE = "http://127.0.0.1:1";
        socketService.disconnect();
        socketService.tryToConnect();
        waitUntil("the warning", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        socketService.disconnect();
        // The route is restored before the catch-up connect below.
        Routes.SOCKET_ROUTE = route;

        // What was sent meanwhile comes after the reconnect.
        friend.emit("msgText", new JSONObject().put("id", "l2").put("to", me.uid).put("text", "missed"));
        // With the app offline the server keeps the message in pending instead of delivering it.
        waitUntil("the message kept by the server", () -> !me.pending.isEmpty());
        socketService.tryToConnect();
        // Reconnecting delivers the kept message, so the chat count reaches 2.
        waitUntil("the missed message stored", () -> messages(uid("sockfriend")) == 2);
        friend.disconnect();
    }

    @Test
    public void bootStartsSocketServiceOnlyForALoggedInUser() throws Exception {
        newUser("bootme", "secret1");
        // Before any login the boot broadcast starts no service.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        loginThroughApp("bootme", "secret1");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        // The loop above clears services queued by the login, so the one read after this broadcast
        // is the boot's.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SocketService.class.getName(), started.getComponent().getClassName());
        // The boot intent is run as a real service; onDestroy ends it so its connection doesn't
        // outlive the test.
        SocketService booted = Robolectric.buildService(SocketService.class, started).create().startCommand(0, 1).get();
        waitUntil("the booted service connected", booted::isConnected);
        booted.onDestroy();
    }

    @Test
    public void notificationsFollowTheSettingsAndOpenTheChat() throws Exception {
        int green = 0xff00ff00;
        // Set before login and read back later on the notification's ledARGB.
        new PreferencesManager().setLedNotificationColor(green);
        String friendToken = friends("notime", "notifriend");
        Socket friend = client(friendToken);
        loginThroughApp("notime", "secret1");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        PreferencesManager settings = new PreferencesManager();
        settings.setSounds(true); // the first login silences sounds and vibration for 30 s
        settings.setVibration(true);
        String me = uid("notime");

        // Tokens, then a text: the text gets the message sound.
        push("sender", "service", "chatEvents", "event", "tokensTransferred", "data",
                new JSONObject().put("uid", "tx-noti-1").put("from", uid("notifriend")).put("received", "5").put("date", 1000).toString());
        waitUntil("the tokens notification", () -> notification(NotificationHandler.NOTIFY_ID) != null);
        // Sound URIs are RES plus the raw resource id; a tokens event uses tokens_sound.
        assertEquals(RES + R.raw.tokens_sound, String.valueOf(notification(NotificationHandler.NOTIFY_ID).sound));
        friend.emit("msgText", new JSONObject().put("id", "l1").put("to", me).put("text", "hello"));
        // Count 2: the tokens message stored from the push plus the text.
        waitUntil("the message notification", () -> messages(uid("notifriend")) == 2);
        Notification n = notification(NotificationHandler.NOTIFY_ID);
        assertEquals(RES + R.raw.message_sound, String.valueOf(n.sound));
        assertEquals(green, n.ledARGB);
        // With vibration on, the message notice vibrates 1000 ms, pauses 500 ms and vibrates 500
        // ms.
        assertArrayEquals(new long[]{1000, 500, 500}, n.vibrate);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityChatWithTabs.class.getName(), tap.getComponent().getClassName());
        // The tap opens the chat with the friend, passed as a Chat parcelable under _chat_.
        assertEquals(uid("notifriend"), ((Chat) tap.getParcelableExtra("_chat_")).getUid());

        // A stream invitation, without vibration.
        settings.setVibration(false);
        // A friends-type stream: the notice comes from the server's side, without a push from the
        // test.
        rest("POST", "/streams", friendToken, new JSONObject().put("title", "Live").put("tokens", 0).put("type", "friends"));
        waitUntil("the stream notification", () -> notification(NotificationHandler.NOTIFY_ID_BROADCASTING) != null);
        n = notification(NotificationHandler.NOTIFY_ID_BROADCASTING);
        assertEquals(RES + R.raw.tokens_sound, String.valueOf(n.sound));
        assertArrayEquals(new long[]{1000, 500, 500, 500}, n.vibrate);
        tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens MainActivity with _data_br_ set.
        assertTrue(tap.getBooleanExtra("_data_br_", false));
        friend.disconnect();
    }

    /**
     * Prefix of android.resource URIs for this package.
     */
    static final String RES = "android.resource://com.sellelia.tipon/";
}
