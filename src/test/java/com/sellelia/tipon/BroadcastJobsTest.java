/*
 * Exercises live broadcasting end to end. It covers setting one up through FragmentStreaming, the
 * BroadcastingActivity2 session with its viewers, chat, tips, bans and ending, and the viewers'
 * feed in FragmentFeedBroadcasting. Helpers open the broadcasts screen through the drawer, force
 * RecyclerView layout to reach rows and run the upload service by hand. OpenTok Session objects
 * opened in the test act as the other devices in a stream's session and record signals and
 * connections. Each step polls with waitUntil until the TiponServer state, the local SQLite store
 * or the screen shows the result.
 */
package com.sellelia.tipon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alexbbb.uploadservice.UploadService;
import com.opentok.android.Session;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.model.FeedBroadcasting;
import com.sellelia.tipon.old.streaming.BroadcastingActivity2;
import com.sellelia.tipon.old.streaming.FragmentBroadcasting;
import com.sellelia.tipon.old.streaming.FragmentFeedBroadcasting;
import com.sellelia.tipon.old.streaming.FragmentStreaming;
import com.sellelia.tipon.old.streaming.config.OpenTokConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import tiponserver.TiponServer;

/** Live broadcasts: starting one, its session, and the feed. */
public class BroadcastJobsTest extends TiponTest {



    static View row(RecyclerView list, int index) {
        // Measuring and laying the list out at 600x3000 makes it bind its rows so the holder at
        // index exists; an index with no bound row gives null and this throws.
        list.measure(0, 0);
        list.layout(0, 0, 600, 3000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Opens the broadcast screen through the drawer. */
    static FragmentBroadcasting broadcasts(MainActivity main) {
        shown(main);
        // Row 3 of the drawer list opens the broadcasts screen.
        row((RecyclerView) main.findViewById(R.id.list), 3).performClick();
        return (FragmentBroadcasting) shown(main);
    }

    static byte[] picture() {
        // A 40x30 red JPEG; its 4:3 shape is what thumbnailShown checks for.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }


    /** The broadcast screen's second page, where a broadcast is set up. */
    static FragmentStreaming streaming(MainActivity main) {
        FragmentBroadcasting screen = broadcasts(main);
        // Page 1 is the set-up page; null is returned if no FragmentStreaming is attached.
        screen.setCurrentFragment(1);
        for (Fragment f : screen.getChildFragmentManager().getFragments())
            if (f instanceof FragmentStreaming) return (FragmentStreaming) f;
        return null;
    }

    /** Starts a broadcast through FragmentStreaming: title, price, the friend, the camera's picture; returns the screen it opens. */
    static ShadowActivity.IntentForResult startBroadcast(MainActivity main, String title, String price) {
        FragmentStreaming streaming = streaming(main);
        View v = streaming.getView();
        v.findViewById(R.id.rl_push_card).performClick(); // while no field holds the focus
        // After the click the card's label must read push_streaming2.
        assertEquals(main.getString(R.string.push_streaming2), ((TextView) v.findViewById(R.id.tv_push_card)).getText().toString());
        ((EditText) v.findViewById(R.id.et_title)).setText(title);
        // btn_tokens opens the price entry; accept applies the price typed into
        // tip_in_chat_et_tokens while it holds the focus.
        v.findViewById(R.id.btn_tokens).performClick();
        EditText tokens = v.findViewById(R.id.tip_in_chat_et_tokens);
        tokens.setText(price);
        tokens.requestFocus();
        shadowOf(main).setCurrentFocus(tokens); // Robolectric's activity reports only the focus set here
        v.findViewById(R.id.tip_in_chat_bnt_accept).performClick();
        // Row 1 of the friends list becomes the stream's only member.
        row((RecyclerView) v.findViewById(R.id.list_friends_streaming), 1).performClick();
        v.findViewById(R.id.btn_streaming).performClick();
        // Feeds the picture straight to the camera callback instead of taking one.
        streaming.onPictureTaken(picture(), false);
        v.findViewById(R.id.btn_start).performClick();
        // The loop skips other started services until UploadService and throws if none is queued;
        // handleIntent then runs the upload on this thread.
        Intent upload;
        while (!(upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName().equals(UploadService.class.getName())) ;
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        // A one-element array lets the lambda keep the matching intent; other activities started
        // meanwhile are dropped.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitUntil("the broadcast screen", () -> {
            ShadowActivity.IntentForResult i = shadowOf(main).getNextStartedActivityForResult();
            if (i != null && i.intent.getComponent().getClassName().equals(BroadcastingActivity2.class.getName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    static TiponServer.Stream stream(String title) {
        // The first stream with that title, or null if none.
        for (TiponServer.Stream st : TiponServer.get().streams.values()) if (st.title.equals(title)) return st;
        return null;
    }

    @Test
    public void startBroadcastCreatesTheStreamAndPublishes() throws Exception {
        BackgroundJobsTest.friends("caster", "watcher");
        // Only an adult may set a price, as aPriceNeedsAnAdult shows.
        adult("caster");
        MainActivity main = loginThroughApp("caster", "secret1");
        ShadowActivity.IntentForResult started = startBroadcast(main, "Morning show", "7");

        TiponServer.Stream st = stream("Morning show");
        assertEquals(7, st.tokens);
        // The friend chosen in startBroadcast is the only member.
        assertEquals(java.util.Collections.singleton(BackgroundJobsTest.uid("watcher")), st.members);
        assertTrue(st.image.bytes.length > 0);
        OpenTokConfig config = started.intent.getParcelableExtra("_config_");
        assertEquals(st.uid, config.getUid());
        // The config passed in _config_ names the new stream and has type 0.
        assertEquals(0, config.getType());

        BroadcastingActivity2 live = Robolectric.buildActivity(BroadcastingActivity2.class, started.intent).setup().get();
        // Another device in the session sees the published stream.
        List<String> streams = new ArrayList<>();
        // A second Session on the stream's sessionId, with an empty key and a token naming no
        // user; it must receive the published stream under the host's name.
        Session other = new Session(live, "", st.sessionId);
        other.setSessionListener(new Session.SessionListener() {
            public void onConnected(Session s) { }
            public void onDisconnected(Session s) { }
            public void onStreamReceived(Session s, com.opentok.android.Stream stream) { streams.add(stream.getName()); }
            public void onStreamDropped(Session s, com.opentok.android.Stream stream) { }
            public void onError(Session s, com.opentok.android.OpentokError e) { }
        });
        other.connect("token?uid=nobody");
        waitUntil("the published stream", () -> streams.contains("caster"));
    }

    @Test
    public void aPriceNeedsAnAdult() throws Exception {
        newUser("youngster", "secret1");
        MainActivity main = loginThroughApp("youngster", "secret1");
        View v = streaming(main).getView();
        v.findViewById(R.id.btn_tokens).performClick();
        // For a non-adult the price row stays hidden and the dialog is titled over_21.
        assertEquals(View.GONE, v.findViewById(R.id.ll_layout_tokens).getVisibility());
        assertEquals(main.getString(R.string.over_21),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
    }

    /** Another device in a stream's session, keeping the signals it receives. */
    static Session device(String sessionId, String token, List<String> signals) {
        Session s = new Session(RuntimeEnvironment.getApplication(), "", sessionId);
        // Each signal is kept as "type data" so has() can match substrings.
        s.setSignalListener((session, type, data, connection) -> signals.add(type + " " + data));
        s.connect(token);
        return s;
    }

    static boolean has(List<String> signals, String part) {
        for (String s : signals) if (s.contains(part)) return true;
        return false;
    }

    @Test
    public void broadcastSessionCountsViewersChatsBansAndEnds() throws Exception {
        String watcherToken = BackgroundJobsTest.friends("host", "guest");
        MainActivity main = loginThroughApp("host", "secret1");
        // An empty price, so no adult is needed here.
        ShadowActivity.IntentForResult started = startBroadcast(main, "Evening show", "");
        BroadcastingActivity2 live = Robolectric.buildActivity(BroadcastingActivity2.class, started.intent).setup().get();
        TiponServer.Stream st = stream("Evening show");

        // The guest joins with the token the server gives it.
        JSONObject offer = rest("GET", "/streams/all", watcherToken, null).getJSONObject("data").getJSONArray("streams").getJSONObject(0);
        // /streams/all lists the stream for the guest together with the session token the guest
        // joins with.
        List<String> signals = new ArrayList<>();
        Session guest = device(offer.getString("sessionId"), offer.getString("sessionToken"), signals);
        // The server counts the viewer, the session gets a viewers signal with count 1, and the
        // host's screen shows "1".
        waitUntil("the viewer counted", () -> st.viewers == 1 && has(signals, "viewers {\"viewers\":1}"));
        assertEquals("1", ((TextView) live.findViewById(R.id.tv_viewers_number)).getText().toString());

        // Chat both ways; the guest's tip shows on the counter.
        guest.sendSignal("chat", new JSONObject().put("msg", "chat").put("uid", BackgroundJobsTest.uid("guest")).put("username", "guest")
                .put("url", "").put("text", "hello host").put("type", 3).put("mine", false).toString());
        // Type 3 shows as chat text; the type 0 message carries the tip "4", which lands on the
        // host's token counter, and both count as messages, 2 in all.
        guest.sendSignal("chat", new JSONObject().put("msg", "chat").put("uid", BackgroundJobsTest.uid("guest")).put("username", "guest")
                .put("url", "").put("text", "4").put("type", 0).put("mine", false).toString());
        waitUntil("the guest's messages", () -> ((RecyclerView) live.findViewById(R.id.list_messages_broadcasting)).getAdapter().getItemCount() == 2);
        assertEquals("4", ((TextView) live.findViewById(R.id.tokens_in_broadcast)).getText().toString());
        ((EditText) live.findViewById(R.id.et_emoji)).setText("welcome");
        // The host's text goes out as a session signal the guest records.
        live.findViewById(R.id.iv_send_text).performClick();
        waitUntil("the host's message", () -> has(signals, "welcome"));

        // The host bans the guest from the viewers' list.
        live.findViewById(R.id.ll_info_streaming_bar).performClick();
        // The info bar shows the viewers list; the delete control on row 0 bans the guest, so the
        // server adds its uid to banned, drops it from members, and a delete signal goes out.
        row((RecyclerView) live.findViewById(R.id.list_user_broadcasting), 0).findViewById(R.id.rl_image_view_delete).performClick();
        waitUntil("the guest banned", () -> st.banned.contains(BackgroundJobsTest.uid("guest")) && has(signals, "delete"));
        assertFalse(st.members.contains(BackgroundJobsTest.uid("guest")));

        // Ending: confirmed, the screen closes and the stream ends on the server.
        live.findViewById(R.id.ll_info_streaming_bar).performClick();
        live.findViewById(R.id.btn_end_broadcasting).performClick();
        // Ending requires confirming the SweetAlert dialog.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(live.isFinishing());
        // Robolectric does not pass the finished activity's result back to MainActivity, so it is
        // delivered here; after that the server's stream must stop being live.
        shadowOf(main).receiveResult(started.intent, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        waitUntil("the stream ended", () -> !st.live);
    }

    static JSONObject newStream(String token, String title, int tokens, String member) throws Exception {
        // A members stream with exactly one invited member.
        return rest("POST", "/streams", token, new JSONObject().put("title", title).put("tokens", tokens).put("type", "members")
                .put("members", new org.json.JSONArray().put(member))).getJSONObject("data");
    }

    static int rows(FragmentFeedBroadcasting feed) {
        return ((RecyclerView) feed.getView().findViewById(R.id.list_broadcasting)).getAdapter().getItemCount();
    }

    /** The broadcast screen's feed page, opened through the drawer. */
    static FragmentFeedBroadcasting feed(MainActivity main) {
        for (Fragment f : broadcasts(main).getChildFragmentManager().getFragments())
            if (f instanceof FragmentFeedBroadcasting) return (FragmentFeedBroadcasting) f;
        return null;
    }

    /** Waits until the feed row of that title shows the stream's picture (picture() is 40x30). */
    static void thumbnailShown(RecyclerView list, String title) {
        // Checks each bound row; for the row with that title it passes once the image drawable is
        // 4:3 (40x30 gives 120 == 120), and it returns false while no such row exists.
        waitUntil("the thumbnail of " + title, () -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = row(list, i);
                android.graphics.drawable.Drawable d = ((ImageView) row.findViewById(R.id.iv_streaming)).getDrawable();
                if (((TextView) row.findViewById(R.id.tv_title_broadcasting)).getText().toString().equals(title))
                    return d != null && d.getIntrinsicWidth() * 3 == d.getIntrinsicHeight() * 4;
            }
            return false;
        });
    }

    @Test
    public void feedLoadsSearchesBuysHidesJoinsAndTakesInvitations() throws Exception {
        // The feed keeps thumbnails as files, which the deletion below relies on.
        mountStorage();
        // follower becomes friends with star here and with talker just below; friends() returns
        // star's token.
        String starToken = BackgroundJobsTest.friends("follower", "star");
        String fan = BackgroundJobsTest.uid("follower");
        String fanToken = rest("POST", "/login", null, new JSONObject().put("username", "follower").put("password", "secret1")).getString("access_token");
        String talkerToken = newUser("talker", "secret3").getString("access_token");
        rest("POST", "/contacts", talkerToken, new JSONObject().put("friendId", fan).put("status", "invite"));
        rest("POST", "/contacts", fanToken, new JSONObject().put("friendId", BackgroundJobsTest.uid("talker")).put("status", "accept"));
        // 20 tokens on the server: buying the paid stream leaves 15, then a 3-token tip leaves 12.
        TiponServer.get().user("follower").amount = 20;
        JSONObject paid = newStream(starToken, "Paid class", 5, fan);
        newStream(talkerToken, "Free talk", 0, fan);
        // Both streams get the 40x30 picture as their image.
        stream("Paid class").image.bytes = stream("Free talk").image.bytes = picture();
        // The star's device publishes the paid stream.
        Session star = new Session(RuntimeEnvironment.getApplication(), "", paid.getString("sessionId"));
        List<String> signals = new ArrayList<>(), viewers = new ArrayList<>();
        star.setSignalListener((session, type, data, connection) -> signals.add(type + " " + data));
        // Each new connection in the session adds its data to viewers, so the follower joining
        // shows up there.
        star.setConnectionListener(new Session.ConnectionListener() {
            public void onConnectionCreated(Session s, com.opentok.android.Connection c) { viewers.add(c.getData()); }
            public void onConnectionDestroyed(Session s, com.opentok.android.Connection c) { }
        });
        star.connect(paid.getString("sessionToken"));
        // The star publishes so the paid stream has a live publisher when the follower joins.
        star.publish(new com.opentok.android.Publisher(RuntimeEnvironment.getApplication(), "star", null, null));

        MainActivity main = loginThroughApp("follower", "secret1");
        FragmentFeedBroadcasting list = feed(main);
        SQLite db = SQLite.getInstance();
        // The feed fills from the server with the two streams follower is a member of.
        waitUntil("the feed", () -> rows(list) == 2);
        RecyclerView rowsView = list.getView().findViewById(R.id.list_broadcasting);
        thumbnailShown(rowsView, "Paid class");
        thumbnailShown(rowsView, "Free talk");
        // A thumbnail gone from the device is fetched again to its place when its row is shown.
        java.io.File thumb = new java.io.File(com.sellelia.tipon.old.utils.ManageFolder.rootPath + db.getAllBroadcasting().get(0).getPathThumbnail());
        // The path is the first stored broadcast row's thumbnail under the app's root folder.
        assertTrue(thumb.delete());
        // Rebinding the rows finds the file gone and fetches it again.
        rowsView.getAdapter().notifyDataSetChanged();
        waitUntil("the thumbnail fetched again", thumb::exists);

        // Search filters by title: "Paid" leaves one row, and an empty query restores both.
        list.onQueryTextChange("Paid");
        assertEquals(1, rows(list));
        list.onQueryTextChange("");
        assertEquals(2, rows(list));

        // Hiding "Free talk".
        int free = ((TextView) row(rowsView, 0).findViewById(R.id.tv_title_broadcasting)).getText().toString().equals("Free talk") ? 0 : 1;
        // The row order is not fixed, so the index is found by title; the close control hides the
        // stream, removing the local row and sending one PUT /erased.
        row(rowsView, free).findViewById(R.id.rl_close).performClick();
        waitUntil("the stream hidden", () -> db.getAllBroadcasting().size() == 1 && TiponServer.get().requests("PUT", "/erased").size() == 1);
        assertEquals(1, rows(list));

        // A tap on the paid stream buys it and joins it as a viewer.
        row(rowsView, 0).performClick();
        // A paid stream asks to confirm its price before buying.
        waitUntil("the price asked", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Intent[] join = new Intent[1];
        waitUntil("the viewer screen", () -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(BroadcastingActivity2.class.getName())) join[0] = i;
            return join[0] != null;
        });
        // 20 - 5 = 15 after the purchase.
        assertEquals(15, TiponServer.get().user("follower").amount);
        ActivityController<BroadcastingActivity2> live = Robolectric.buildActivity(BroadcastingActivity2.class, join[0]).setup();
        // The viewer's connection data ends with "=" and follower's uid.
        waitUntil("the viewer in the session", () -> viewers.size() == 1 && viewers.get(0).endsWith("=" + fan));

        // A tip: proposed and committed through the socket, then shown to the star.
        live.get().findViewById(R.id.ll_btn_tokens).performClick();
        ((EditText) live.get().findViewById(R.id.tip_in_chat_et_tokens)).setText("3");
        // The tip of 3 takes the balance to 12 and reaches the star as a chat signal with text
        // "3".
        live.get().findViewById(R.id.tip_in_chat_bnt_accept).performClick();
        waitUntil("the tip", () -> TiponServer.get().user("follower").amount == 12 && has(signals, "\"text\":\"3\""));
        // The viewer screen is torn down and the star leaves before the invitation part.
        live.pause().stop().destroy();
        star.disconnect();

        // An invitation adds a stream and notifies; a chat-stream invitation is declined as busy.
        io.socket.client.Socket talker = BackgroundJobsTest.client(talkerToken);
        List<String> answers = new ArrayList<>();
        // Collects each pushEvent the server sends to talker's socket.
        talker.on("pushEvent", a -> answers.add(a[0].toString()));
        String surprise = newStream(talkerToken, "Surprise", 0, fan).getString("uid");
        TiponServer.get().streams.get(surprise).image.bytes = picture();
        // A new members stream naming follower reaches the running app: it is stored, notified,
        // and its thumbnail appears in a freshly opened feed.
        waitUntil("the invitation", () -> db.checkBroadcasting(surprise));
        assertNotNull(BackgroundJobsTest.notification(NotificationHandler.NOTIFY_ID_BROADCASTING));
        thumbnailShown(feed(main).getView().findViewById(R.id.list_broadcasting), "Surprise");
        // This invitation must get exactly one answer, with reason busy.
        newStream(talkerToken, "1Sjo_soloAl0ne", 0, fan);
        waitUntil("the busy answer", () -> answers.size() == 1 && answers.get(0).contains("\"reason\":\"busy\""));
        talker.disconnect();
    }
}
