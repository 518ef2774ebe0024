package com.sellelia.tipon.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.test.platform.app.InstrumentationRegistry;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.TiponTest;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.fragment.FragmentChatList;
import com.sellelia.tipon.old.gcm.gcm2.MyGcmListenerService;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.database.SQLite;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.robolectric.shadows.ShadowLooper;

import io.socket.client.IO;
import io.socket.client.Socket;
import tiponserver.TiponServer;

/** The chat list, the conversation and messages arriving with no chat open. */
public class ConversationJobsTest extends TiponTest {

    /**
     * Each test stands for a new start of the app's process: the app's singletons kept in static
     * fields (the database helper, the contacts-update flag, the notified senders) must not carry
     * over from a test before.
     */

    /** Makes the two users friends through the server's REST routes: a invites, b accepts. */
    static void befriend(JSONObject a, JSONObject b) throws Exception {
        // The friendship takes two posts in this order: a's invite, then b's accept.
        rest("POST", "/contacts", a.getString("access_token"), new JSONObject().put("friendId", uid(b)).put("status", "invite"));
        rest("POST", "/contacts", b.getString("access_token"), new JSONObject().put("friendId", uid(a)).put("status", "accept"));
    }


    /** A new user on the server (password secret123): its login answer, with its name. */
    static JSONObject user(String name) throws Exception {
        // The name is added to the login answer so the JSON a test passes around carries it next
        // to access_token.
        return newUser(name, "secret123").put("name", name);
    }

    /** The other side of a chat: a plain socket.io client of a second user, keeping what it receives. */
    static class Peer {
        final Socket socket;
        /**
         * socket.io calls listeners on its own threads while the test thread reads, hence a
         * copy-on-write list; each entry is the event name and its first argument.
         */
        final List<Object[]> received = new CopyOnWriteArrayList<>();

        Peer(JSONObject login) throws Exception {
            IO.Options o = new IO.Options();
            // forceNew gives each peer its own connection instead of sharing one with other
            // clients of the same server; the access token travels in the query string.
            o.forceNew = true;
            o.query = "token=" + login.getString("access_token");
            socket = IO.socket(System.getProperty("tipon.socket"), o);
            for (String e : new String[]{"msgText", "msgSend", "msgReceived", "msgSeen", "isOnAction", "onActionStop"})
                socket.on(e, args -> received.add(new Object[]{e, args[0]}));
            socket.connect();
            waitUntil("peer connected", socket::connected);
        }

        /** Sends a text the way the app does: encrypted with the receiver's public key. */
        void sendText(String to, String text) throws Exception {
            TiponServer.User u = TiponServer.get().user(to);
            // The text is RSA-encrypted with PKCS#1 padding under the receiver's public key from
            // the server's record, then Base64-encoded; the id only has to differ between sends,
            // so nanoTime is used.
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, u.keys.getPublic());
            socket.emit("msgText", new JSONObject().put("id", "p" + System.nanoTime()).put("to", u.uid)
                    .put("text", Base64.getEncoder().encodeToString(c.doFinal(text.getBytes("UTF-8")))));
        }

        JSONObject last(String event) {
            // Scans from the newest entry back, returning the latest payload of that event, or
            // null if none has arrived.
            for (int i = received.size() - 1; i >= 0; i--) if (received.get(i)[0].equals(event)) return (JSONObject) received.get(i)[1];
            return null;
        }

        void close() {
            socket.disconnect();
        }
    }

    /** The chat list's rows as "name|last message|unread" (unread empty when hidden). */
    static List<String> chatRows(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_chats);
        // A zero spec is UNSPECIFIED; the 3000-pixel-high layout leaves room for every row to get
        // a view holder.
        list.measure(0, 0);
        list.layout(0, 0, 600, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            TextView unread = (TextView) v.findViewById(R.id.tv_chat_unread);
            rows.add(((TextView) v.findViewById(R.id.tv_chat_name)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_chat_last_message)).getText()
                    + "|" + (unread.getVisibility() == View.VISIBLE ? unread.getText() : ""));
        }
        // Rows are sorted so the assertions do not depend on the order the adapter lists chats in.
        Collections.sort(rows);
        return rows;
    }

    static View chatRow(MainActivity main, String name) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_chats);
        // No layout is done here, so this relies on an earlier chatRows call having laid the list
        // out; an unbound row would make the holder null.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) v.findViewById(R.id.tv_chat_name)).getText().toString().equals(name)) return v;
        }
        throw new AssertionError("no chat " + name);
    }

    @Test
    public void chatListShowsFiltersDeletesAndOpensChats() throws Exception {
        JSONObject anna = user("anna3"), bob = user("bob3"), carl = user("carl3");
        befriend(bob, anna);
        befriend(carl, anna);
        MainActivity main = loginThroughApp("anna3", "secret123");
        assertTrue(MainScreenJobsTest.shown(main) instanceof FragmentChatList);
        Peer b = new Peer(bob), c = new Peer(carl);
        b.sendText("anna3", "hello from bob");
        c.sendText("anna3", "hi anna");
        c.sendText("anna3", "it's carl");
        // Three texts, one from bob and two from carl, are awaited as the database's unread total;
        // the extra second of looper time lets posted UI updates reach the list.
        waitUntil("three messages", () -> SQLite.getInstance().getChatListUnRead() == 3);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each row shows the sender's latest text and unread count: 1 for bob, 2 for carl.
        assertEquals(Arrays.asList("bob3|hello from bob|1", "carl3|it's carl|2"), chatRows(main));

        // bob is typing: his row says so.
        b.socket.emit("isOnAction", new JSONObject().put("to", uid(anna)).put("event", "isTyping"));
        // While bob types, his row's last-message text is replaced by the typing string and the
        // unread count stays.
        waitUntil("bob typing in the list", () -> chatRows(main).contains("bob3|" + main.getString(R.string.chat_typing) + "|1"));
        b.socket.emit("onActionStop", new JSONObject().put("to", uid(anna)).put("event", "stopTyping"));
        waitUntil("bob no longer typing", () -> chatRows(main).contains("bob3|hello from bob|1"));

        // carl ends the friendship; his chat stays. The server's push is handed in as Google's push service does.
        rest("POST", "/contacts", carl.getString("access_token"), new JSONObject().put("friendId", uid(anna)).put("status", "unfriend"));
        Bundle push = new Bundle();
        push.putString("service", "deleteContact");
        push.putString("user", "carl3");
        push.putString("uid", uid(carl));
        // The listener service is built directly and given the push bundle under the sender string
        // push, after which the device database no longer holds carl as a friend.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("push", push);
        assertFalse(SQLite.getInstance().checkFriend(uid(carl)));

        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search_friend).getActionView();
        search.setQuery("bo", false);
        assertEquals(Arrays.asList("bob3|hello from bob|1"), chatRows(main));
        search.setQuery("", false);
        // carl is no longer a friend yet both chats are still listed, since ending the friendship
        // keeps the chat.
        assertEquals(2, chatRows(main).size());

        chatRow(main, "bob3").performLongClick();
        ShadowLooper.idleMainLooper();
        // The option list belongs to the DialogPlus sheet the long click opened; its id is looked
        // up by name, the first option is taken, then confirmed.
        ListView menu = (ListView) main.getWindow().getDecorView().findViewById(main.getResources().getIdentifier("dialogplus_list", "id", main.getPackageName()));
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        ShadowLooper.idleMainLooper();
        MainScreenJobsTest.confirmDialog();
        assertEquals(Arrays.asList("carl3|it's carl|2"), chatRows(main));
        // bob's chat is gone from both the list and the database.
        assertFalse(SQLite.getInstance().checkChat(uid(bob)));

        chatRow(main, "carl3").performClick();
        // The chat opens for a result, carrying a Chat parcelable under _chat_ with carl's uid.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityChatWithTabs.class.getName(), open.getComponent().getClassName());
        assertEquals(uid(carl), ((Chat) open.getParcelableExtra("_chat_")).getUid());
        b.close();
        c.close();
    }

    /** The texts of the conversation's bubbles, oldest first, and the rows' types. */
    static List<String> bubbles(ActivityChatWithTabs chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_messages);
        list.measure(0, 0);
        // The 200000-pixel height lets every message row be bound; a row with no holder or bubble
        // text is recorded as an empty string, and view type 10 as <more>.
        list.layout(0, 0, 600, 200000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            TextView t = h == null ? null : (TextView) h.itemView.findViewById(R.id.tv_emoji_msg);
            texts.add(list.getAdapter().getItemViewType(i) == 10 ? "<more>" : t == null ? "" : t.getText().toString());
        }
        return texts;
    }

    static String decrypt(String username, String text) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, TiponServer.get().user(username).keys.getPrivate());
        // The MIME decoder skips line separators in the Base64 text, which the basic decoder would
        // reject.
        return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), "UTF-8");
    }

    @Test
    public void conversationPagesHistorySendsTypesReceivesAndMarksRead() throws Exception {
        JSONObject anna = user("anna4"), bob = user("bob4");
        befriend(bob, anna);
        MainActivity main = loginThroughApp("anna4", "secret123");
        MainScreenJobsTest.shown(main);
        // An earlier history of 55 texts from bob, as the app stored them.
        SQLite db = SQLite.getInstance();
        // Dates rise by 1000 per message, so old 0 is the oldest; all are stored as read, so only
        // the new text counts as unread.
        for (int i = 0; i < 55; i++)
            db.insertOrUpdateMessage(new Message.BuilderMessage(0).setUIDMessage("old" + i).setUIDSender(uid(bob)).setUIDChat(uid(bob))
                    .setUIDReceiver(uid(anna)).setMessage("old " + i).setStatus(MessageStatus.EVENT_READ).setDate(1000000 + i * 1000L).build());
        Peer b = new Peer(bob);
        b.sendText("anna4", "are you there?");
        waitUntil("the text stored", () -> db.getChatListUnRead() == 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        chatRow(main, "bob4").performClick();
        ActivityChatWithTabs chat = Robolectric.buildActivity(ActivityChatWithTabs.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        List<String> shown = bubbles(chat);
        // The newest text is last while the oldest stored one is absent, so the first screen holds
        // only a page of the history.
        assertEquals("are you there?", shown.get(shown.size() - 1));
        assertFalse(shown.contains("old 0"));
        // Opening the chat reports the unread text to bob as seen.
        waitUntil("msgSeen for the unread text", () -> b.last("msgSeen") != null);

        // Loading the earlier messages.
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_messages);
        // A click on the load-more row brings in the earlier messages, after which old 0 is shown.
        list.findViewHolderForAdapterPosition(shown.indexOf("<more>")).itemView.performClick();
        ShadowLooper.idleMainLooper();
        shown = bubbles(chat);
        assertTrue(shown.contains("old 0"));

        // bob types, then anna types and sends.
        b.socket.emit("isOnAction", new JSONObject().put("to", uid(anna)).put("event", "isTyping"));
        waitUntil("bob typing in the toolbar", () -> ((TextView) chat.findViewById(R.id.tv_state_toolbar)).getText().toString()
                .equals(chat.getString(R.string.chat_typing)));
        ((EditText) chat.findViewById(R.id.et_emoji)).setText("fine, and you?");
        // Typing into anna's field alone makes the app tell bob she is typing.
        waitUntil("bob sees the typing", () -> b.last("isOnAction") != null);
        assertEquals("isTyping", b.last("isOnAction").getString("event"));
        click(chat, R.id.iv_send);
        waitUntil("bob gets the text", () -> b.last("msgText") != null);
        // bob's private key decrypts what the app sent, so it was encrypted for him; the payload's
        // uid is the app's id for the message.
        assertEquals("fine, and you?", decrypt("bob4", b.last("msgText").getString("text")));
        String sent = b.last("msgText").getString("uid");
        // The server's acknowledgement moves the stored message to EVENT_CHECK; bob's msgSeen then
        // moves it to EVENT_DOUBLE_CHECK_COLOR.
        waitUntil("the send acknowledged", () -> db.checkMessage(sent) && db.getMessage(sent).getStatus() == MessageStatus.EVENT_CHECK.getValue());
        b.socket.emit("msgSeen", new JSONObject().put("uid", sent));
        waitUntil("the text marked read", () -> db.getMessage(sent).getStatus() == MessageStatus.EVENT_DOUBLE_CHECK_COLOR.getValue());

        // A text arriving while the conversation is open is shown at once and seen.
        b.received.clear();
        b.sendText("anna4", "all good");
        waitUntil("the text shown", () -> bubbles(chat).contains("all good"));
        waitUntil("bob told it was seen", () -> b.last("msgSeen") != null);

        // Back in the chat list, the chat has nothing unread.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // MainActivity is paused and resumed around finishing the chat, as when the user goes
        // back; the row then shows the newest text with no unread count.
        in.callActivityOnPause(main);
        chat.finish();
        in.callActivityOnResume(main);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("bob4|all good|"), chatRows(main));
        b.close();
    }

    /** All the text of the notifications on show. */
    static String notified() {
        StringBuilder b = new StringBuilder();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every extra of every posted notification is appended as key=value, one per line, arrays
        // through Arrays.toString, so a test can find a text wherever it sits.
        for (Notification n : shadowOf(nm).getAllNotifications())
            for (String key : n.extras.keySet()) b.append(key).append('=').append(n.extras.get(key) instanceof Object[]
                    ? Arrays.toString((Object[]) n.extras.get(key)) : n.extras.get(key)).append('\n');
        return b.toString();
    }

    @Test
    public void messagesArrivingOutsideTheConversationAreStoredNotifiedAndListed() throws Exception {
        JSONObject anna = user("anna5"), bob = user("bob5");
        befriend(bob, anna);
        MainActivity main = loginThroughApp("anna5", "secret123");
        MainScreenJobsTest.shown(main);
        // The friends screen is in front, so MainActivity itself takes the message.
        MainScreenJobsTest.drawerRow(main, 1).performClick();
        MainScreenJobsTest.shown(main);
        Peer b = new Peer(bob);
        b.sendText("anna5", "with the main screen in front");
        waitUntil("the text stored", () -> SQLite.getInstance().getChatListUnRead() == 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(notified().contains("with the main screen in front"));
        // Row 0 brings back the chat list, which lists the stored text with one unread.
        MainScreenJobsTest.drawerRow(main, 0).performClick();
        assertTrue(MainScreenJobsTest.shown(main) instanceof FragmentChatList);
        assertEquals(Arrays.asList("bob5|with the main screen in front|1"), chatRows(main));

        // The user leaves the app: no screen is in front, the socket service keeps the messages.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping MainActivity leaves no screen in front; the text is still stored,
        // bob gets msgReceived, and a notification is posted.
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        b.sendText("anna5", "with no screen in front");
        waitUntil("the text stored", () -> SQLite.getInstance().getChatListUnRead() == 2);
        waitUntil("its reception confirmed", () -> b.last("msgReceived") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(notified().contains("with no screen in front"));
        // A tap on the notification of one sender opens that chat.
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intents of the notification's PendingIntent are read; the last one must open
        // ActivityChatWithTabs for bob's chat.
        Intent[] tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntents();
        assertEquals(ActivityChatWithTabs.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        assertEquals(uid(bob), ((Chat) tap[tap.length - 1].getParcelableExtra("_chat_")).getUid());
        // Restarting MainActivity through its lifecycle shows bob's latest text with both unread
        // texts counted.
        in.callActivityOnRestart(main);
        in.callActivityOnStart(main);
        in.callActivityOnResume(main);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("bob5|with no screen in front|2"), chatRows(main));
        b.close();
    }
}
