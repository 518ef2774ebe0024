/*
 * Robolectric tests drive the app's own-profile screen against an in-process TiponServer and then
 * check the server's user, media and message records. waitForStarted is the polling primitive: it
 * pulls intents that the activity started for a result until one matches. pickAndAccept uses it to
 * answer the gallery request. runUploads does the same for service intents and then runs each
 * UploadService by hand. Photo steps therefore follow a fixed order: register a gallery app,
 * click, pick and accept, optionally answer the contact picker, then run exactly as many uploads
 * as the app queued.
 */
package com.sellelia.tipon.old;

import static com.sellelia.tipon.old.GalleryJobsTest.confirm;
import static com.sellelia.tipon.old.SettingsJobsTest.befriend;
import static com.sellelia.tipon.old.SettingsJobsTest.pickedImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sellelia.tipon.R;
import com.sellelia.tipon.TiponTest;
import com.sellelia.tipon.mvp.ui.intro.splash.ActivitySplash;
import com.alexbbb.uploadservice.UploadService;
import com.sellelia.tipon.old.activities.ActivityMultiContactSelect;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.fragment.FragmentProfile;
import com.sellelia.tipon.old.fragment.FragmentProfileTabOne;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tiponserver.TiponServer;

/** The own profile, opened by the change-username prompt of the app's start. */
public class ProfileJobsTest extends TiponTest {

    /** Picks a picture in the device's gallery app and accepts it on the profile's picture view. */
    static void pickAndAccept(MainActivity main, View profile, String name) throws Exception {
        // The picked image must go back on the same intent the app started, so receiveResult can
        // route it to the waiting request.
        Intent pick = waitForStarted(main, Intent.ACTION_PICK);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, pickedImage(name));
        profile.findViewById(R.id.btn_accept).performClick();
    }

    /**
     * A fake activity entry, so that package-manager queries for an ACTION_PICK handler find an
     * app to launch.
     */
    static ResolveInfo gallery() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.gallery3d";
        info.activityInfo.name = "Gallery";
        return info;
    }

    /** The next intent started for a result with that action or activity class name, skipping others. */
    static Intent waitForStarted(Activity a, String what) {
        // A one-element array lets the polling lambda hand its match out, since a lambda can only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        waitUntil(what, () -> {
            // Each poll consumes one started intent, so intents that don't match are dropped for
            // good and can't be found by a later call.
            org.robolectric.shadows.ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
            // Matches either an implicit intent by action or an explicit one by its component's
            // class name; the null check keeps implicit intents from failing the second test.
            if (i != null && (what.equals(i.intent.getAction()) || i.intent.getComponent() != null
                    && what.equals(i.intent.getComponent().getClassName()))) found[0] = i.intent;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the upload-service intents that the app started, as Android would. */
    static void runUploads(Activity a, int count) {
        // count must equal the number of uploads the app queued; each pass waits for one more
        // UploadService intent.
        for (int n = 0; n < count; n++) {
            Intent[] started = new Intent[1];
            waitUntil("an upload", () -> {
                Intent i = shadowOf(a.getApplication()).getNextStartedService();
                // Any other started service popped here is discarded.
                if (i != null && i.getComponent().getClassName().equals(UploadService.class.getName())) started[0] = i;
                return started[0] != null;
            });
            // Builds the service with the app's intent and runs create then startCommand, as
            // Android would; the upload runs inside this call.
            Robolectric.buildService(UploadService.class, started[0]).create().startCommand(0, 1);
        }
        // Lets callbacks and broadcasts posted while the uploads ran reach the activity before the
        // caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }


    static long mediaOf(String owner) {
        // Holds the server object's monitor while streaming its media map.
        synchronized (TiponServer.get()) {
            return TiponServer.get().media.values().stream().filter(m -> m.owner.equals(owner)).count();
        }
    }

    @Test
    public void usernameStatusPricePhotosAndLogout() throws Exception {
        JSONObject me = newUser("profusr1", "secret1"), friend = newUser("proffrn1", "secret1");
        newUser("takenname", "secret1");
        befriend(friend, me);
        TiponServer.User user = TiponServer.get().users.get(uid(me));
        // Clearing this flag makes the login raise the change-username prompt that confirm()
        // accepts below.
        user.usernameChanged = false;
        MainActivity main = loginThroughApp("profusr1", "secret1");
        // The friend must be in the local database before the contact picker is opened later.
        waitUntil("the friends list", () -> SQLite.getInstance().checkFriend(uid(friend)));

        // The start asks to change the username; accepting opens the own profile.
        confirm();
        // Advancing the clock by 500 ms runs the delayed main-looper tasks that bring the profile
        // fragment up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View profile = fragment(main, FragmentProfile.class).getView();
        // Enters edit mode; btn_checker later saves the fields and leaves it.
        profile.findViewById(R.id.activity_profile_tv_b).performClick();
        EditText username = profile.findViewById(R.id.tv_username);
        username.setText("takenname");
        waitUntil("the name found taken", () -> username.getError() != null);
        username.setText("my new name");
        // The field strips spaces, so "my new name" is kept as "mynewname", and that is the value
        // the server and SQLite receive.
        assertEquals("mynewname", username.getText().toString());
        ((EditText) profile.findViewById(R.id.tv_status)).setText("On holiday");
        ((EditText) profile.findViewById(R.id.et_price_profile)).setText("15");
        profile.findViewById(R.id.btn_checker).performClick();
        // The price is the last value to arrive, so once it reads 15 the name and status are
        // checked on the same server user.
        waitUntil("the profile saved", () -> user.price == 15);
        assertEquals("mynewname", user.username);
        assertEquals("On holiday", user.state);
        assertEquals("mynewname", SQLite.getInstance().getProfile().getUsername());

        // A new profile photo from the device's gallery app, uploaded by the upload service.
        for (String type : new String[]{"image/*", "*/*"})
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType(type), gallery());
        // Edit mode was closed by the save above, so it is opened again to reach the picture
        // button.
        profile.findViewById(R.id.activity_profile_tv_b).performClick();
        profile.findViewById(R.id.btn_edit_profile_picture).performClick();
        pickAndAccept(main, profile, "face");
        runUploads(main, 1);
        // The server's pictureUid stays "default" until the uploaded photo is stored.
        waitUntil("the profile photo", () -> !"default".equals(user.pictureUid));
        // Leaving edit mode here is what puts the price edit below outside edit mode.
        profile.findViewById(R.id.btn_checker).performClick();

        // A price typed outside the edit mode is confirmed by its own button.
        shadowOf(Looper.getMainLooper()).idle();
        EditText price = profile.findViewById(R.id.et_price_profile);
        price.setText("2");
        // Going through 2 to 20 is what is expected to bring up the separate confirm button,
        // checked next.
        price.setText("20");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_confirm_price).getVisibility());
        profile.findViewById(R.id.btn_confirm_price).performClick();
        waitUntil("the new price", () -> user.price == 20);

        // A photo posted to the own gallery and sent to the friend through the contact picker.
        profile.findViewById(R.id.ll_gallery_button).performClick();
        pickAndAccept(main, profile, "beach");
        // Accepting a gallery photo makes the app open the contact picker for a result.
        Intent select = waitForStarted(main, ActivityMultiContactSelect.class.getName());
        ActivityMultiContactSelect picker = Robolectric.buildActivity(ActivityMultiContactSelect.class, select).setup().get();
        // Ticking the own-profile row sends the photo to the own gallery as well.
        picker.findViewById(R.id.item_my_profile).findViewById(R.id.ll_checkbox).performClick();
        RecyclerView contacts = picker.findViewById(R.id.rv_multi_select_contact);
        // A RecyclerView gets no layout pass under Robolectric, so it is measured and laid out by
        // hand to create its view holders.
        contacts.measure(0, 0);
        contacts.layout(0, 0, 900, 3000);
        contacts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_checkbox).performClick();
        picker.findViewById(R.id.btn_send_to_contacts).performClick();
        // Hands the picker's result back to the main activity, as if the picker had finished.
        shadowOf(main).receiveResult(select, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Two uploads: the own-gallery post and the picture message to the friend.
        runUploads(main, 2);
        // Three media for this user: the profile photo, the gallery photo and the message image.
        waitUntil("the gallery photo and the message", () -> mediaOf(uid(me)) == 3);
        assertTrue(TiponServer.get().messages.values().stream().anyMatch(m -> m.to.equals(uid(friend)) && m.event.equals("msgImg")));

        // Log out: the server forgets the session and the app returns to its start.
        String token = new PreferencesManager().getDeprecatedToken();
        profile.findViewById(R.id.activity_profile_tv_b3).performClick();
        confirm();
        // The old token stops returning user data once the server has closed the session.
        waitUntil("the session closed", () -> rest("GET", "/users/self", token, null).optJSONObject("data") == null);
        assertFalse(new PreferencesManager().checkLogin());
        assertTrue(main.isFinishing());
        // Logout ends the main activity and starts the splash screen.
        assertEquals(ActivitySplash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A photo sent only to contacts whose upload fails leaves the own gallery as it was. */
    @Test
    public void failedSendToContactsKeepsTheGallery() throws Exception {
        JSONObject me = newUser("profusr2", "secret1"), friend = newUser("proffrn2", "secret1");
        befriend(friend, me);
        // One seeded server photo, so the own gallery starts with exactly one cell.
        SettingsJobsTest.media(uid(me), "photo", 0);
        MainActivity main = loginThroughApp("profusr2", "secret1");
        waitUntil("the friends list", () -> SQLite.getInstance().checkFriend(uid(friend)));
        GalleryJobsTest.openProfile(main);
        FragmentProfileTabOne tab = GalleryJobsTest.page(main, FragmentProfileTabOne.class);
        waitUntil("the own photo", () -> GalleryJobsTest.cells(tab) == 1);
        View profile = fragment(main, FragmentProfile.class).getView();
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("*/*"), gallery());
        profile.findViewById(R.id.ll_gallery_button).performClick();
        pickAndAccept(main, profile, "cat");
        Intent select = waitForStarted(main, ActivityMultiContactSelect.class.getName());
        ActivityMultiContactSelect picker = Robolectric.buildActivity(ActivityMultiContactSelect.class, select).setup().get();
        RecyclerView contacts = picker.findViewById(R.id.rv_multi_select_contact);
        contacts.measure(0, 0);
        contacts.layout(0, 0, 900, 3000);
        // Only the row at position 1 is ticked, not the own profile, so the own gallery is not a
        // target.
        contacts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_checkbox).performClick();
        picker.findViewById(R.id.btn_send_to_contacts).performClick();
        shadowOf(main).receiveResult(select, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picture leaves the device's storage before the upload service reads it.
        for (java.io.File f : new java.io.File(ManageFolder.rootPath + "TipOn/Media/Images/Profile").listFiles()) f.delete();
        // One upload, for the message to the friend alone.
        runUploads(main, 1);
        // Waits for a broadcast whose status extra is 3, taken here as the upload's end.
        waitUntil("the upload's end", () -> shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getIntExtra("status", 0) == 3));
        shadowOf(Looper.getMainLooper()).idle();
        // The gallery still shows only the seeded photo, and the server stored no message.
        assertEquals(1, GalleryJobsTest.cells(tab));
        assertEquals(0, TiponServer.get().messages.size());
    }
}
