/*
 * Drives chat media flows end to end under Robolectric against the TiponServer. It covers photos,
 * snaps, videos and audio sent from the app, files posted by the friend, a priced video bought,
 * actions on selected messages, and an image shared into the app from outside. Every test calls
 * friendsAndLogin first, which sets the per-test user fields, the friendship and the media player
 * shadow; openChat then reaches the chat through the friend list. The other helpers play the
 * device's parts: runStartedService runs a service the app started, galleryItem puts a file in
 * MediaStore, finishDownloads carries out DownloadManager requests over HTTP, and friendSends
 * posts multipart uploads as the friend's device. pendingFor reads what the server queued for a
 * user, which is how a test sees what reached the friend.
 */
package com.sellelia.tipon.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.alexbbb.uploadservice.UploadService;
import com.sellelia.tipon.R;
import com.sellelia.tipon.TiponTest;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.activities.ActivityFullScreenSnap;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.FragmentListMessages;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.services.ImageCompressionService;
import com.sellelia.tipon.old.services.VideoCompressionService;
import com.sellelia.tipon.old.utils.ManageFolder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import tiponserver.TiponServer;

/** Photos, snaps, videos and audio sent, received, bought and acted on in a chat. */
public class MediaMessageJobsTest extends TiponTest {
    /**
     * Counts calls to friendsAndLogin and is shared by all instances, so each call gets new names:
     * ann1 and bob1, then ann2 and bob2.
     */
    private static int n;
    /**
     * These stay null until friendsAndLogin sets them; friendSends and the assertions rely on
     * them.
     */
    private String me, friend, friendToken;
    private TiponServer.User meU, friendU;


    /** Two users made friends through REST (invite, accept); the first one logged in through the app. */
    private MainActivity friendsAndLogin() {
        n++;
        me = "ann" + n;
        friend = "bob" + n;
        JSONObject a = newUser(me, "secret1"), b = newUser(friend, "secret1");
        meU = TiponServer.get().user(me);
        // optString gives an empty string instead of throwing when the response has no
        // access_token.
        friendToken = b.optString("access_token");
        friendU = TiponServer.get().user(friend);
        try {
            // The invite is sent with the user's token first, then the friend accepts it with the
            // friend's token.
            rest("POST", "/contacts", a.getString("access_token"), new JSONObject().put("friendId", friendU.uid).put("status", "invite"));
            rest("POST", "/contacts", b.getString("access_token"), new JSONObject().put("friendId", meU.uid).put("status", "accept"));
        } catch (Exception e) {
            // Wraps the checked JSONException from put and getString, so this helper needs no
            // throws clause.
            throw new RuntimeException(e);
        }
        mountStorage();
        // The device's media player takes each file as a 3 s, 1280x720 clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The 0 in the media info above is the preparation delay, so playback can start at once.
        // Width and height are private fields of the shadow and are set by reflection.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            org.robolectric.util.ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            org.robolectric.util.ReflectionHelpers.setField(shadow, "videoHeight", 720);
        });
        MainActivity main = loginThroughApp(me, "secret1");
        waitUntil("the friend stored", () -> SQLite.getInstance().getFriend(friendU.uid) != null);
        // socketService must be connected before the tests wait for server pushes such as incoming
        // messages.
        waitUntil("the app connected", () -> socketService.isConnected());
        later(500); // the main screen shows its first section
        return main;
    }

    /** The friend list (drawer item 1), then a tap on the friend's row: the chat opens. */
    private ActivityChatWithTabs openChat(MainActivity main) {
        // A main activity started with an intent action, such as the ACTION_SEND in the share
        // test, is not switched to the friend list here.
        if (main.getIntent().getAction() == null) main.onDrawerItemSelected(null, 1);
        // A one-element array lets the lambda keep the list it found.
        RecyclerView[] list = new RecyclerView[1];
        later(500);
        waitUntil("the friend list", () -> (list[0] = (RecyclerView) main.findViewById(R.id.list_fiends)) != null
                && list[0].getChildCount() > 0);
        // Each test makes exactly one friend, so child 0 is that friend's row.
        list[0].getChildAt(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        // The chat covers the main screen, which Android then stops.
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // getNextStartedActivity only records the intent, so the pause and stop of the main
        // activity, and the chat's setup below, are driven by hand.
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        assertEquals(ActivityChatWithTabs.class.getName(), chat.getComponent().getClassName());
        ActivityChatWithTabs c = Robolectric.buildActivity(ActivityChatWithTabs.class, chat).setup().get();
        settle(300);
        return c;
    }

    /** Runs the service of that type once the app has started it, as Android would. */
    private static void runStartedService(Class<? extends android.app.Service> type) {
        Intent[] started = new Intent[1];
        // Drains the queue of started services until an intent for this class turns up; intents
        // for other services taken on the way are dropped.
        waitUntil(type.getSimpleName() + " started", () -> {
            Intent i;
            while (started[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                if (type.getName().equals(i.getComponent().getClassName())) started[0] = i;
            return started[0] != null;
        });
        // Creates the service with the intent the app used and delivers it with flags 0 and start
        // id 1.
        Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
    }

    /** Lets the main looper's clock run on, for the app's delayed steps. */
    private static void later(long ms) {
        // Moves the looper's clock forward by ms and runs every task that falls due in that time.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static void tap(FragmentListMessages flm, int id) {
        flm.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A picture or video in the device's gallery (MediaStore), as the picker hands it back. */
    private static Uri galleryItem(Activity a, Uri table, String mime, byte[] bytes) {
        ContentValues v = new ContentValues();
        // substring(6) drops the "image/" or "video/" prefix, so "image/jpeg" gives "item.jpeg"
        // and "video/mp4" gives "item.mp4".
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "item." + mime.substring(6));
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri uri = a.getContentResolver().insert(table, v);
        android.database.Cursor c = a.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        // The row's DATA column holds the file path; the bytes are written there, so whatever
        // reads the uri finds real content.
        File file = new File(c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA)));
        c.close();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return uri;
    }

    /** The DownloadManager of the device: fetches each queued request, writes its file and tells it is complete. */
    private static void finishDownloads(android.content.Context context) throws Exception {
        // Integer.MAX_VALUE puts no cap on the number of requests handled.
        finishDownloads(context, Integer.MAX_VALUE);
    }

    /** The same for the first max queued requests only. */
    private static void finishDownloads(android.content.Context context, int max) throws Exception {
        android.app.DownloadManager dm = (android.app.DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager sdm = shadowOf(dm);
        // Ids are scanned from 0 through the request count plus one, skipping empty ids, and max
        // counts down by one for each request handled. With two pending requests and max 1, only
        // the lower id is fetched and the other stays pending.
        for (long id = 0; id <= sdm.getRequestCount() + 1 && max > 0; id++) {
            if (sdm.getRequest(id) == null) continue;
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest r = shadowOf(sdm.getRequest(id));
            // Finished requests are skipped, so a later call only handles requests still pending.
            if (r.getStatus() == android.app.DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == android.app.DownloadManager.STATUS_FAILED) continue;
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(r.getUri().toString()).openConnection();
            // Copies the request's headers, for example authorization, onto the real HTTP request.
            for (android.util.Pair<String, String> h : r.getRequestHeaders()) c.setRequestProperty(h.first, h.second);
            File to = new File(r.getDestination().getPath());
            to.getParentFile().mkdirs();
            // An HTTP status of 400 or more marks the request as failed, but the completion
            // broadcast below is still sent.
            if (c.getResponseCode() >= 400) {
                r.setStatus(android.app.DownloadManager.STATUS_FAILED);
            } else {
                try (java.io.InputStream in = c.getInputStream()) {
                    java.nio.file.Files.copy(in, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                r.setTotalSize(to.length());
                r.setBytesSoFar(to.length());
                r.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
            }
            // The app learns of the result only through this broadcast, whose id extra names the
            // request.
            context.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
            max--;
        }
        // Runs the receivers that the broadcasts queued.
        ShadowLooper.idleMainLooper();
    }

    private static byte[] jpeg() {
        // A real 64 by 48 JPEG in one color, at quality 90, so the app's image decoding and
        // compression have valid input.
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3366aa);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Encrypts the text for that user the way a sending device does: RSA with PKCS#1 padding under
     * the user's public key, through CryptoHelper.
     */
    static String encrypt(TiponServer.User u, String text) throws Exception {
        com.ldpenal.rsa.CryptoHelper h = new com.ldpenal.rsa.CryptoHelper(javax.crypto.Cipher.getInstance("RSA/None/PKCS1Padding"), u.keys.getPublic(), null);
        h.setOperationMode(javax.crypto.Cipher.ENCRYPT_MODE);
        return h.encryptString(text);
    }

    /** What the other user's device reads of an encrypted text, with its private key. */
    static String decrypt(TiponServer.User u, String text) {
        try {
            // Only the private key is given, since this helper only decrypts.
            com.ldpenal.rsa.CryptoHelper h = new com.ldpenal.rsa.CryptoHelper(javax.crypto.Cipher.getInstance("RSA/None/PKCS1Padding"), null, u.keys.getPrivate());
            h.setOperationMode(javax.crypto.Cipher.DECRYPT_MODE);
            return h.decryptString(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pendingFor(TiponServer.User u, String event) {
        // Scans the user's pending list while holding the TiponServer instance's lock. Each entry
        // is an event name and its payload map, and the first payload for the event is returned.
        synchronized (TiponServer.get()) {
            for (Object[] e : u.pending) if (event.equals(e[0])) return (Map<String, Object>) e[1];
        }
        return null;
    }

    @Test
    public void photoFromGalleryGoesAsPricedSnap() {
        ActivityChatWithTabs chat = openChat(friendsAndLogin());
        FragmentListMessages flm = fragment(chat, FragmentListMessages.class);
        // The gallery button starts a picker for a result; the test then supplies the pick itself.
        tap(flm, R.id.iv_gallery);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = galleryItem(chat, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", jpeg());
        // The picker's result is handed straight to the fragment's onActivityResult with the
        // picked uri.
        flm.onActivityResult(888, Activity.RESULT_OK, new Intent().setData(picked));
        tap(flm, R.id.btn_timer);
        Dialog timer = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) timer.findViewById(R.id.number_picker);
        // The value 6 chosen here is what the friend receives as destroy.
        picker.setValue(6);
        // A touch down and then up at the same point follows setValue, as a finger would.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 5, 5, 0));
        // Opens the token field; the 15 typed into it becomes the snap's price on the server.
        tap(flm, R.id.btn_tokens);
        ((EditText) flm.getView().findViewById(R.id.tip_in_chat_et_tokens)).setText("15");
        // The accept button of the token field is tapped first, then the description is set and
        // the whole snap is accepted.
        tap(flm, R.id.tip_in_chat_bnt_accept);
        ((EditText) flm.getView().findViewById(R.id.et_description)).setText("sunset");
        tap(flm, R.id.btn_accept);
        // The picture goes through the compression service before it is listed; the upload service
        // runs only after that.
        runStartedService(ImageCompressionService.class);
        waitUntil("the picture listed", () -> flm.getNextMessagePosition() == 1);
        Message sent = flm.getLastMessage();
        assertEquals(3, sent.getType());
        runStartedService(UploadService.class);
        waitUntil("the snap at the friend", () -> pendingFor(friendU, "msgImg") != null);
        Map<String, Object> got = pendingFor(friendU, "msgImg");
        // The payload keeps destroy as a number and tokens as text, so these checks compare an
        // Integer 6 and the String "15".
        assertEquals(6, got.get("destroy"));
        assertEquals("15", got.get("tokens"));
        TiponServer.Media m = TiponServer.get().media.get(got.get("fileUid"));
        assertEquals("snap", m.kind);
        assertEquals(15, m.cost);
        // The description travels encrypted for the friend and comes back clear with the friend's
        // private key.
        assertEquals("sunset", decrypt(friendU, (String) got.get("text")));
        // The sent message is looked up by the uid it had when it was first listed.
        waitUntil("the snap shown as sent", () -> SQLite.getInstance().getMessageByOldUid(sent.getUid()).getDownloadStatus() == 93);
    }

    @Test
    public void videoAndAudioGoToTheFriend() throws Exception {
        ActivityChatWithTabs chat = openChat(friendsAndLogin());
        FragmentListMessages flm = fragment(chat, FragmentListMessages.class);
        // A large video (over 30 MB) picked in the gallery is compressed first.
        tap(flm, R.id.iv_gallery);
        // The file has 30,000,100 zero bytes; the compression service is run straight after the
        // pick, before accept is tapped.
        Uri picked = galleryItem(chat, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", new byte[30000100]);
        flm.onActivityResult(888, Activity.RESULT_OK, new Intent().setData(picked));
        runStartedService(VideoCompressionService.class);
        tap(flm, R.id.btn_accept);
        waitUntil("the video listed", () -> flm.getNextMessagePosition() == 1);
        assertEquals(5, flm.getLastMessage().getType());
        runStartedService(UploadService.class);
        waitUntil("the video at the friend", () -> pendingFor(friendU, "msgVideo") != null);
        TiponServer.Media video = TiponServer.get().media.get(pendingFor(friendU, "msgVideo").get("fileUid"));
        // The friend gets a file with exactly the picked file's size.
        assertEquals(30000100, video.bytes.length);

        // An audio message: hold to record, stop, send.
        tap(flm, R.id.iv_audio);
        // The first tap on the record button starts recording, and the second one below stops it.
        tap(flm, R.id.btn_record_actions);
        settle(1200);
        // audioHandler is private, so it is read by reflection through field().
        AudioHandler recorder = (AudioHandler) field(flm, "audioHandler");
        // The test writes 4096 bytes to the path the recorder reports, so the upload has known
        // content to compare.
        File recorded = new File(ManageFolder.rootPath + recorder.getLastRecordFile());
        recorded.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[4096]);
        }
        tap(flm, R.id.btn_record_actions);
        tap(flm, R.id.iv_send);
        // Position 2 counts the video sent before the audio.
        waitUntil("the audio listed", () -> flm.getNextMessagePosition() == 2);
        assertEquals(7, flm.getLastMessage().getType());
        runStartedService(UploadService.class);
        waitUntil("the audio at the friend", () -> pendingFor(friendU, "msgAudio") != null);
        assertEquals(4096, TiponServer.get().media.get(pendingFor(friendU, "msgAudio").get("fileUid")).bytes.length);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField only sees fields declared on the object's own class, not inherited
        // ones, and throws NoSuchFieldException for any other name.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The friend's device sends a file into the chat (multipart, as its upload service does). */
    private void friendSends(String type, byte[] bytes, int destroy, int tokens) throws Exception {
        // The boundary includes nanoTime, so each call uses a fresh one.
        String token = friendToken, b = "----b" + System.nanoTime();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("tipon.server")
                + "/api/conversations/" + meU.uid + "/files").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (java.io.OutputStream out = c.getOutputStream()) {
            // Sends the form fields as parts: a unique id, destroy, tokens, and the text "look"
            // encrypted for the user. Each part is a boundary line, a disposition header, a blank
            // line, then the value.
            for (String[] f : new String[][]{{"id", "x" + System.nanoTime()}, {"destroy", "" + destroy}, {"tokens", "" + tokens}, {"text", encrypt(meU, "look")}})
                out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes());
            // The file part comes last, with its content type and the raw bytes after it.
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes());
            out.write(bytes);
            // The closing boundary ends in "--".
            out.write(("\r\n--" + b + "--\r\n").getBytes());
        }
        // getResponseCode sends the request and reads the status; any status but 200 fails the
        // test.
        assertEquals(200, c.getResponseCode());
    }

    /** A tap on the picture of the conversation's row at that position. */
    private static void tapRow(FragmentListMessages flm, int position) {
        row(flm, position).findViewById(R.id.iv_msg).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View row(FragmentListMessages flm, int position) {
        RecyclerView list = (RecyclerView) flm.getView().findViewById(R.id.list_messages);
        // The list scrolls to the row, and 50 ms of looper time let it lay out, so the row has a
        // bound holder.
        list.scrollToPosition(position);
        later(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A long press on a row (it is selected), then a tap on an action of the action bar. */
    private static void selectAndAct(ActivityChatWithTabs chat, FragmentListMessages flm, int position, int action) {
        // A long press selects the row and shows the selection actions; the action is then found
        // in the activity's views by id.
        row(flm, position).findViewById(R.id.rl_msg_root).performLongClick();
        later(50);
        View item = chat.findViewById(action);
        // The failure message names the missing action by its resource entry name.
        assertNotNull("no action " + chat.getResources().getResourceEntryName(action), item);
        item.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void receivedPictureOpensFullScreenAndSnapIsDestroyed() throws Exception {
        MainActivity main = friendsAndLogin();
        // A picture that arrives while the main screen is shown is downloaded there; opening the
        // chat marks it as seen downloaded.
        friendSends("image/jpeg", jpeg(), 0, 0);
        // Polls until the last stored message of the conversation has a file on disk with at least
        // one byte.
        waitUntil("the picture downloaded", () -> {
            com.sellelia.tipon.old.model.NewStructure c = SQLite.getInstance().getConversation(friendU.uid);
            return c.size() > 0 && new File(ManageFolder.rootPath + c.get(c.size() - 1).getMediaPath()).length() > 0;
        });
        ActivityChatWithTabs chat = openChat(main);
        FragmentListMessages flm = fragment(chat, FragmentListMessages.class);
        // Opening the chat must change the picture's stored status to 97, the same value later
        // tests wait on after a download.
        assertEquals(97, SQLite.getInstance().getMessage(flm.getLastMessage().getUid()).getDownloadStatus());
        assertTrue(new File(ManageFolder.rootPath + flm.getLastMessage().getMediaPath()).length() > 0);
        int shown = flm.getNextMessagePosition(); // the picture under its day's heading
        // The next position counts the day heading too, so the picture is the row just before it.
        tapRow(flm, shown - 1);
        Intent full = shadowOf(chat).getNextStartedActivity();
        assertEquals(ActivityFullScreenImage.class.getName(), full.getComponent().getClassName());
        // Builds the full-screen activity from the recorded intent, checking that it sets up with
        // that intent.
        Robolectric.buildActivity(ActivityFullScreenImage.class, full).setup();

        // destroy 2 makes this second picture a snap.
        friendSends("image/jpeg", jpeg(), 2, 0);
        waitUntil("the snap listed", () -> flm.getNextMessagePosition() == shown + 1);
        String snap = flm.getLastMessage().getUid();
        tapRow(flm, shown);
        waitUntil("the snap shown", () -> flm.getView().findViewById(R.id.rl_fullscreen).getVisibility() == View.VISIBLE);
        // After 2500 ms of looper time, the snap's full view must be gone and its message deleted
        // from the database.
        later(2500);
        assertEquals(View.GONE, flm.getView().findViewById(R.id.rl_fullscreen).getVisibility());
        assertEquals(null, SQLite.getInstance().getMessage(snap));
        assertEquals(2, flm.getLastMessage().getType());

        // A picture whose download fails (gone from the server for a while) is fetched again from its bubble.
        friendSends("image/jpeg", jpeg(), 0, 0);
        // The newest media on the server is the picture just sent; with >=, a tie goes to the
        // later entry in iteration order.
        TiponServer.Media gone = null;
        for (TiponServer.Media m : TiponServer.get().media.values()) if (gone == null || m.date >= gone.date) gone = m;
        // Removing the file from the server makes its download fail; putting it back lets the
        // retry succeed.
        TiponServer.get().media.remove(gone.uid);
        waitUntil("the download failed", () -> SQLite.getInstance().getMessage(flm.getLastMessage().getUid()).getDownloadStatus() == 96);
        TiponServer.get().media.put(gone.uid, gone);
        int last = flm.getNextMessagePosition() - 1;
        // The failed bubble shows a retry button, and tapping it starts the download again.
        View retry = row(flm, last).findViewById(R.id.btn_re_download_media);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        waitUntil("the picture downloaded again", () -> SQLite.getInstance().getMessage(flm.getLastMessage().getUid()).getDownloadStatus() == 97);
        assertTrue(new File(ManageFolder.rootPath + flm.getLastMessage().getMediaPath()).length() > 0);
    }

    @Test
    public void eachReceivedVideoIsDownloadedByItsOwnDownload() throws Exception {
        ActivityChatWithTabs chat = openChat(friendsAndLogin());
        FragmentListMessages flm = fragment(chat, FragmentListMessages.class);
        friendSends("video/mp4", new byte[3000], 0, 0);
        waitUntil("the first video listed", () -> flm.getNextMessagePosition() == 1);
        String first = flm.getLastMessage().getUid();
        friendSends("video/mp4", new byte[4000], 0, 0);
        waitUntil("the second video listed", () -> flm.getNextMessagePosition() == 2);
        String second = flm.getLastMessage().getUid();
        // The second video's status before any download finishes; the first video must leave it
        // and the second must keep it.
        int waiting = SQLite.getInstance().getMessage(second).getDownloadStatus();
        // With max 1, only the pending request with the lowest id is carried out.
        finishDownloads(RuntimeEnvironment.getApplication(), 1);
        waitUntil("the first video downloaded", () -> SQLite.getInstance().getMessage(first).getDownloadStatus() != waiting);
        assertEquals("the second still downloading", waiting, SQLite.getInstance().getMessage(second).getDownloadStatus());
        finishDownloads(RuntimeEnvironment.getApplication());
        waitUntil("the second video downloaded", () -> SQLite.getInstance().getMessage(second).getDownloadStatus() != waiting);
        // The second video's stored file has the 4000 bytes that were sent.
        assertEquals(4000, new File(ManageFolder.rootPath + SQLite.getInstance().getMessage(second).getMediaPath()).length());
    }

    @Test
    public void videoSnapPlaysOnceInFullScreen() throws Exception {
        ActivityChatWithTabs chat = openChat(friendsAndLogin());
        FragmentListMessages flm = fragment(chat, FragmentListMessages.class);
        // destroy 1 makes the video a snap, which opens in the snap screen rather than in the
        // full-screen image screen.
        friendSends("video/mp4", new byte[5000], 1, 0);
        waitUntil("the video snap listed", () -> flm.getNextMessagePosition() == 1);
        String uid = flm.getLastMessage().getUid();
        tapRow(flm, 0);
        Intent i = shadowOf(chat).getNextStartedActivity();
        assertEquals(ActivityFullScreenSnap.class.getName(), i.getComponent().getClassName());
        ActivityFullScreenSnap snap = Robolectric.buildActivity(ActivityFullScreenSnap.class, i).setup().get();
        snap.findViewById(R.id.btn_play_msg).performClick();
        // The play tap queues the download; it is carried out with the snap activity as the
        // context.
        finishDownloads(snap);
        // 4000 ms is longer than the 3000 ms clip the media player shadow reports, so playback
        // ends, the screen finishes and the message is deleted.
        later(4000);
        assertTrue(snap.isFinishing());
        assertEquals(null, SQLite.getInstance().getMessage(uid));
    }

    /** Waits for the alert with that title, then taps its confirm button. */
    private static void confirmDialog(String title) {
        // Waits until the dialog showing has that exact title, so a chain of alerts can be
        // confirmed one by one in order.
        waitUntil("the alert " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            View t = d == null || !d.isShowing() ? null : d.findViewById(cn.pedant.SweetAlert.R.id.title_text);
            return t != null && title.equals(((android.widget.TextView) t).getText().toString());
        });
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pricedVideoIsBoughtAfterPersonalInfoAndTokens() throws Exception {
        ActivityChatWithTabs chat = openChat(friendsAndLogin());
        FragmentListMessages flm = fragment(chat, FragmentListMessages.class);
        // The video is priced at 10 tokens.
        friendSends("video/mp4", new byte[7000], 0, 10);
        waitUntil("the priced video listed", () -> flm.getNextMessagePosition() == 1);
        finishDownloads(RuntimeEnvironment.getApplication());
        // No personal info yet: the app asks for it.
        tapRow(flm, 0);
        // Without personal info, tapping the video raises this alert, and confirming it sends the
        // user to the personalInfo destination.
        confirmDialog(chat.getString(R.string.over_21));
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals("personalInfo", next.getStringExtra("destination"));

        // With personal info but a short wallet: the price is confirmed, then tokens are asked for.
        meU.personalInfo = new java.util.HashMap<>();
        // A birth date in the personal info lets the next tap get past the over_21 step.
        meU.personalInfo.put("birthDate", "1990-01-01");
        tapRow(flm, 0);
        // The price alert is confirmed, then the not-enough-tokens alert, which leads to the
        // tokens destination.
        confirmDialog(chat.getString(R.string.get_media));
        confirmDialog(chat.getString(R.string.sweet_alert_no_enough_tokens));
        assertEquals("tokens", shadowOf(chat).getNextStartedActivity().getStringExtra("destination"));

        // With tokens the video is bought and downloaded.
        meU.amount = 25;
        // With 25 tokens the purchase goes through and leaves 25 − 10 = 15.
        tapRow(flm, 0);
        confirmDialog(chat.getString(R.string.get_media));
        waitUntil("the purchase committed", () -> flm.getLastMessage().getTransactionCommitted());
        finishDownloads(RuntimeEnvironment.getApplication());
        waitUntil("the video downloaded", () -> SQLite.getInstance().getMessage(flm.getLastMessage().getUid()).getDownloadStatus() == 97);
        assertEquals(15, meU.amount);
        assertTrue(new File(ManageFolder.rootPath + flm.getLastMessage().getMediaPath()).length() == 7000);
        String[] types = new String[2];
        // Walks the server's recorded requests by reflection on their path and body fields. A
        // transactions path ending in "committed" fills slot 1 and any other fills slot 0, and a
        // later request overwrites an earlier one.
        for (Object r : TiponServer.get().requests) {
            String path = (String) field(r, "path");
            if (path.startsWith("/api/transactions")) types[path.endsWith("committed") ? 1 : 0] = String.valueOf(((Map<?, ?>) field(r, "body")).get("content_type"));
        }
        assertEquals("video", types[0]);
        assertEquals(types[0], types[1]);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w600dp-h1000dp") // room for all the actions in the bar
    public void copyShareDeleteAndReportSelectedMessages() throws Exception {
        ActivityChatWithTabs chat = openChat(friendsAndLogin());
        FragmentListMessages flm = fragment(chat, FragmentListMessages.class);
        ((EditText) flm.getView().findViewById(R.id.et_emoji)).setText("hello there");
        // The text is sent first, so it is row 0 and the friend's picture is row 1.
        tap(flm, R.id.iv_send);
        friendSends("image/jpeg", jpeg(), 0, 0);
        waitUntil("the picture downloaded", () -> flm.getNextMessagePosition() == 2
                && SQLite.getInstance().getMessage(flm.getLastMessage().getUid()).getDownloadStatus() == 97);
        String picture = flm.getLastMessage().getUid();
        String text = null;
        com.sellelia.tipon.old.model.NewStructure all = SQLite.getInstance().getConversation(friendU.uid);
        // Keeps the uid of the last stored entry of type 1, taken as the sent text.
        for (int i = 0; i < all.size(); i++) if (all.get(i).getType() == 1) text = all.get(i).getUid();

        selectAndAct(chat, flm, 0, R.id.action_chat_copy);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("hello there", clip.getPrimaryClip().getItemAt(0).getText().toString());

        selectAndAct(chat, flm, 1, R.id.action_chat_share);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        // The chooser wraps the actual share intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        // The shared stream must point to a file on disk that is not empty.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        selectAndAct(chat, flm, 1, R.id.action_chat_report);
        confirmDialog(chat.getString(R.string.report));
        waitUntil("the report at the server", () -> TiponServer.get().reports.size() > 0);
        // The newest report names the picture's uid and nothing else.
        assertEquals(java.util.Collections.singletonList(picture), TiponServer.get().reports.get(TiponServer.get().reports.size() - 1).get("uids"));

        // Deleting the selected text must leave the picture in the database.
        selectAndAct(chat, flm, 0, R.id.action_chat_delete);
        assertEquals(null, SQLite.getInstance().getMessage(text));
        assertNotNull(SQLite.getInstance().getMessage(picture));
    }

    @Test
    public void imageSharedIntoTheAppIsReadyToSendToTheFriendPicked() throws Exception {
        MainActivity first = friendsAndLogin();
        // Another app shares a gallery picture; Android opens the app's share target.
        Uri picture = galleryItem(first, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", jpeg());
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
        // A second MainActivity is built with the ACTION_SEND intent, so openChat leaves its
        // section as it is.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        ActivityChatWithTabs chat = openChat(main);
        FragmentListMessages flm = fragment(chat, FragmentListMessages.class);
        // The shared picture is already in the chat's full-screen preview with its picture
        // actions, waiting only for accept.
        assertEquals(View.VISIBLE, flm.getView().findViewById(R.id.rl_fullscreen).getVisibility());
        assertEquals(View.VISIBLE, flm.getView().findViewById(R.id.rl_actions_in_picture).getVisibility());
        tap(flm, R.id.btn_accept);
        runStartedService(ImageCompressionService.class);
        waitUntil("the picture listed", () -> flm.getNextMessagePosition() == 1);
        runStartedService(UploadService.class);
        waitUntil("the picture at the friend", () -> pendingFor(friendU, "msgImg") != null);
        // With no timer and no price set, the picture reaches the server as a plain photo rather
        // than a snap.
        assertEquals("photo", TiponServer.get().media.get(pendingFor(friendU, "msgImg").get("fileUid")).kind);
    }
}
