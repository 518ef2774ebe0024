/*
 * Drives the app under Robolectric against the TiponServer to check the profile gallery tabs.
 * First the user sets a price on one own photo, deletes the other and changes an own video's
 * description. Then, in a friend's chat screen, the user buys the friend's priced photo and opens
 * the free photo and video full screen. The static helpers find a fragment by class through nested
 * fragment managers, lay out a grid so its cells exist, tap a DialogPlus option row and confirm an
 * alert. Each tapping helper idles the main looper afterwards, so the work the tap posts has run
 * before the test's next step.
 */
package com.sellelia.tipon.old;

import static com.sellelia.tipon.old.SettingsJobsTest.befriend;
import static com.sellelia.tipon.old.SettingsJobsTest.media;
import static com.sellelia.tipon.old.SettingsJobsTest.openDrawerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.TiponTest;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.FragmentProfile;
import com.sellelia.tipon.old.fragment.FragmentProfileTabOne;
import com.sellelia.tipon.old.fragment.FragmentProfileTabTwo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tiponserver.TiponServer;

/** The gallery tabs of the own profile and of a friend's profile in the chat screen. */
public class GalleryJobsTest extends TiponTest {

    /** The page of that class among the activity's fragments and their children. */
    static <T extends Fragment> T page(FragmentActivity a, Class<T> type) {
        // Starts from the activity's top-level fragments; the overload below descends into their
        // children.
        return page(a.getSupportFragmentManager().getFragments(), type);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(java.util.List<Fragment> fragments, Class<T> type) {
        // Searches depth first: each fragment is tested before its children, so the first match in
        // list order wins. Returns null when nothing matches, including for an empty list.
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return (T) f;
            // Fragments that are not added are skipped, so their children are never searched.
            T t = f.isAdded() ? page(f.getChildFragmentManager().getFragments(), type) : null;
            if (t != null) return t;
        }
        return null;
    }

    /** The grid cell of the gallery at that position, after the grid lays its cells out. */
    static View cell(Fragment tab, int pos) {
        // The tab's view must already exist, or getView() returns null here.
        RecyclerView grid = tab.getView().findViewById(R.id.rv_my_pictures);
        // Measuring and laying out at an exact 900 by 3000 px size makes the grid bind view
        // holders for the positions that fit. A position outside that area has no holder, and the
        // lookup below would throw a NullPointerException.
        grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 900, 3000);
        // Returns the image inside the cell; the caller at the friend's gallery climbs to its
        // parent to reach the iv_tokens badge of the same cell.
        return grid.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.iv_my_image);
    }

    /**
     * Counts adapter items rather than laid-out cells, so it works before any layout and is cheap
     * to poll inside waitUntil.
     */
    static int cells(Fragment tab) {
        RecyclerView grid = tab.getView().findViewById(R.id.rv_my_pictures);
        return grid.getAdapter().getItemCount();
    }

    /** Taps the row of the options list that DialogPlus shows in the activity. */
    static void option(FragmentActivity a, int row) {
        // Searches the activity's decor view, so this only finds a DialogPlus that shows in the
        // activity's own window.
        ListView list = a.getWindow().getDecorView().findViewById(R.id.dialogplus_list);
        // performItemClick needs a row view, so the adapter builds a fresh one for that row; the
        // row index is also passed as the position and the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the alert that the app shows. */
    static void confirm() {
        // Polls until the newest dialog is showing and has a confirm_button. A dialog without that
        // button, such as a price editor still on screen, does not end the wait.
        waitUntil("an alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the own profile by the drawer's header. */
    static FragmentProfile openProfile(MainActivity main) {
        // The header tap only queues the fragment change; idling for 500 ms of looper time lets
        // the delayed transaction run before the lookup.
        main.findViewById(R.id.fl_header_drawer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return fragment(main, FragmentProfile.class);
    }


    @Test
    public void ownMediaEditedAndDeletedFriendsBoughtOrOpened() throws Exception {
        // Sets up two photos and one video of the user's own, and for the friend a photo priced at
        // 40 tokens, a free photo and a free video. The user starts with 100 tokens, so the
        // purchase below leaves 100 − 40 = 60.
        JSONObject me = newUser("galuser1", "secret1"), friend = newUser("galfrnd1", "secret1");
        befriend(friend, me);
        adult("galuser1");
        TiponServer.Media mine = media(uid(me), "photo", 0), gone = media(uid(me), "photo", 0);
        TiponServer.Media priced = media(uid(friend), "photo", 40), free = media(uid(friend), "photo", 0);
        TiponServer.Media myVideo = media(uid(me), "video", 0);
        media(uid(friend), "video", 0);
        TiponServer.get().users.get(uid(me)).amount = 100;
        MainActivity main = loginThroughApp("galuser1", "secret1");
        // The friend must be in the local database before the friend list can show the friend's
        // row later.
        waitUntil("the friends list", () -> SQLite.getInstance().checkFriend(uid(friend)));

        // Own photos: a price is set on one, the other is deleted.
        openProfile(main);
        FragmentProfileTabOne own = page(main, FragmentProfileTabOne.class);
        waitUntil("the own photos", () -> cells(own) == 2);
        cell(own, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Option row 1 of the long-press menu opens the editor whose text field takes the new
        // price.
        option(main, 1);
        Dialog price = ShadowDialog.getLatestDialog();
        ((EditText) price.findViewById(R.id.et_profile_media_data)).setText("30");
        price.findViewById(R.id.btn_accept).performClick();
        waitUntil("the new price", () -> SQLite.getInstance().getProfileImages(uid(me)).stream().anyMatch(m -> m.getTokens() == 30));
        // Grid order is not fixed, so the price of 30 may land on either of the two photos on the
        // server.
        assertTrue(mine.cost == 30 || gone.cost == 30);
        cell(own, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Option row 0 deletes; it asks for confirmation first.
        option(main, 0);
        confirm();
        // The two membership tests differ only when exactly one of the two photos is left on the
        // server; the grid must also drop to one cell.
        waitUntil("the photo deleted", () -> TiponServer.get().media.containsKey(mine.uid) != TiponServer.get().media.containsKey(gone.uid) && cells(own) == 1);

        // Own video: a new description.
        FragmentProfileTabTwo ownVideos = page(main, FragmentProfileTabTwo.class);
        waitUntil("the own video", () -> cells(ownVideos) == 1);
        cell(ownVideos, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On a video, option row 2 opens the same editor, this time for the description.
        option(main, 2);
        Dialog description = ShadowDialog.getLatestDialog();
        ((EditText) description.findViewById(R.id.et_profile_media_data)).setText("At the lake");
        description.findViewById(R.id.btn_accept).performClick();
        // Checks the server's own media object, so the new description must have reached the
        // server.
        waitUntil("the new description", () -> myVideo.description.equals("At the lake"));

        // The friend's photos in the chat screen: the priced one is bought, the free one opens full screen.
        openDrawerRow(main, 1);
        RecyclerView friends = main.findViewById(R.id.list_fiends);
        waitUntil("the friend's row", () -> friends.getAdapter().getItemCount() == 1);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the list sizes itself to its content;
        // the layout then binds the holder at position 0.
        friends.measure(0, 0);
        friends.layout(0, 0, 900, 3000);
        friends.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_card).performClick();
        // The click only records the intent, so the chat activity is built by hand from it.
        Intent chat = shadowOf(main).getNextStartedActivity();
        ActivityChatWithTabs tabs = Robolectric.buildActivity(ActivityChatWithTabs.class, chat).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentProfileTabOne gallery = page(tabs, FragmentProfileTabOne.class);
        waitUntil("the friend's photos", () -> cells(gallery) == 2);
        // Only the priced photo's cell shows iv_tokens, so p is its position and 1 − p is the free
        // photo's. For example, with no visible badge in cell 0, p is 1 and the free photo is at
        // 0.
        int p = ((View) cell(gallery, 0).getParent()).findViewById(R.id.iv_tokens).getVisibility() == View.VISIBLE ? 0 : 1;
        // Remembers the current dialog, so the next wait can tell when a new one, the price
        // prompt, appears.
        Dialog before = ShadowDialog.getLatestDialog();
        cell(gallery, p).performClick();
        waitUntil("the price asked", () -> ShadowDialog.getLatestDialog() != before);
        confirm();
        waitUntil("the photo bought", () -> priced.buyers.contains(uid(me)));
        // 100 tokens minus the 40 the photo costs.
        assertEquals(60, TiponServer.get().users.get(uid(me)).amount);
        cell(gallery, 1 - p).performClick();
        Intent full = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ActivityFullScreenImage.class.getName(), full.getComponent().getClassName());
        // The full-screen screen gets the grid position of the free photo that was tapped.
        assertEquals(1 - p, full.getIntExtra("position", -1));

        // The friend's free video opens full screen too; asking there for tokens leads the chat screen to them.
        FragmentProfileTabTwo videos = page(tabs, FragmentProfileTabTwo.class);
        waitUntil("the friend's video", () -> cells(videos) == 1);
        cell(videos, 0).performClick();
        // Unlike the photo, the video is started for a result; the result is fed back below.
        Intent video = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(ActivityFullScreenImage.class.getName(), video.getComponent().getClassName());
        // A result carrying getTokens = true makes the chat finish and start MainActivity with the
        // destination "tokens".
        shadowOf(tabs).receiveResult(video, Activity.RESULT_OK, new Intent().putExtra("getTokens", true));
        assertTrue(tabs.isFinishing());
        Intent back = shadowOf(tabs).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("tokens", back.getStringExtra("destination"));
    }
}
