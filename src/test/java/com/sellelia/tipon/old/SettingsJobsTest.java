package com.sellelia.tipon.old;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.TiponTest;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.FragmentSettingsAbout;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tiponserver.TiponServer;

/** Settings and about, reached through the drawer's last row. */
public class SettingsJobsTest extends TiponTest {



    /** Taps the drawer row at that index and waits for the screen that MainActivity swaps in. */
    static void openDrawerRow(MainActivity main, int row) {
        RecyclerView list = main.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A picture put in the device's media store; the gallery hands back its content uri. */
    static Intent pickedImage(String name) throws Exception {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name + ".jpg");
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        android.database.Cursor c = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        c.moveToFirst();
        java.io.File file = new java.io.File(c.getString(0));
        c.close();
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new Intent().setData(uri);
    }

    @Test
    public void switchesBackgroundsLedColourDefaultsAndAbout() throws Exception {
        JSONObject me = newUser("setuser1", "secret1"), fan = newUser("setfan01", "secret1");
        befriend(fan, me);
        MainActivity main = loginThroughApp("setuser1", "secret1");
        waitUntil("the friends list", () -> SQLite.getInstance().checkFriend(uid(fan)));
        openDrawerRow(main, 7);
        View page = fragment(main, FragmentSettingsAbout.class).getView();

        // Token sound off, vibration on (MainActivity silences sounds and vibration for 30 s at its start).
        ((Switch) page.findViewById(R.id.switch_tokens_sound)).performClick();
        Switch vibration = page.findViewById(R.id.switch_vibration);
        if (!vibration.isChecked()) vibration.performClick();
        PreferencesManager pm = new PreferencesManager();
        assertFalse(pm.getTokenSound());
        assertTrue(pm.getVibration());

        // The LED colour: the picker's third colour.
        page.findViewById(R.id.civ_notification_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(2);
        int red = main.getResources().getIntArray(R.array.led_colors)[2];
        assertEquals(red, pm.getLedNotificationColor());

        // Chat and drawer backgrounds picked from the gallery.
        page.findViewById(R.id.civ_chat_background).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, pickedImage("chat"));
        assertTrue(pm.getImageChatBackground().contains("/chat"));
        page.findViewById(R.id.civ_navigation_background).performClick();
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, pickedImage("drawer"));
        assertTrue(pm.getImageNavigationBackground().contains("/drawer"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_navigation_background).getVisibility());

        // A friend tips the user's photo: the tokens arrive without the token sound, with vibration and the red LED.
        tip(fan, media(uid(me), "photo", 0).uid, 25);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the tokens notification", () -> shadowOf(nm).getNotification(NotificationHandler.NOTIFY_ID) != null);
        Notification n = shadowOf(nm).getNotification(NotificationHandler.NOTIFY_ID);
        assertFalse(String.valueOf(n.sound).endsWith("/" + 2131165185));
        assertArrayEquals(new long[]{1000, 500, 500}, n.vibrate);
        assertEquals(red, n.ledARGB);

        // Restore defaults: the first LED colour, no pictures, the plain drawer header.
        page.findViewById(R.id.btn_save_apparence).performClick();
        assertEquals(main.getResources().getIntArray(R.array.led_colors)[0], pm.getLedNotificationColor());
        assertEquals("", pm.getImageNavigationBackground());
        assertEquals("", pm.getImageChatBackground());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_navigation_background).getVisibility());
        int blue = main.getResources().getIntArray(R.array.led_colors)[0];
        tip(fan, media(uid(me), "photo", 0).uid, 5);
        waitUntil("a notification with the default LED", () -> shadowOf(nm).getNotification(NotificationHandler.NOTIFY_ID).ledARGB == blue);

        // The about page shows, under its own title.
        ((ViewPager) page.findViewById(R.id.vp_settings_about)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.1.5.7", ((TextView) page.findViewById(R.id.tv_about_version)).getText().toString());
        assertEquals(main.getString(R.string.actionbar_about), main.getSupportActionBar().getTitle());
    }


    /** Makes the two users friends through the server's contact routes. */
    static void befriend(JSONObject a, JSONObject b) throws Exception {
        rest("POST", "/contacts", a.getString("access_token"), new JSONObject().put("friendId", uid(b)).put("status", "invite"));
        rest("POST", "/contacts", b.getString("access_token"), new JSONObject().put("friendId", uid(a)).put("status", "accept"));
    }

    /** A gallery item of the user, as a former upload left it on the server. */
    static TiponServer.Media media(String owner, String kind, int cost) {
        TiponServer.Media m = new TiponServer.Media();
        m.owner = owner;
        m.kind = kind;
        m.cost = cost;
        m.bytes = m.thumbnail = new byte[]{(byte) 0xFF, (byte) 0xD8};
        TiponServer.get().media.put(m.uid, m);
        return m;
    }

    /** Another device tips a media item with tokens it is given first. */
    static void tip(JSONObject from, String mediaUid, long amount) throws Exception {
        TiponServer.get().users.get(uid(from)).amount += amount;
        JSONObject tx = rest("POST", "/tips", from.getString("access_token"), new JSONObject().put("content_uid", mediaUid).put("amount", amount));
        rest("PUT", "/tips/" + tx.getJSONObject("data").getString("uid") + "/committed", from.getString("access_token"), new JSONObject());
    }
}
