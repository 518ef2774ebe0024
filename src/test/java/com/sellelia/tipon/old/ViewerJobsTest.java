package com.sellelia.tipon.old;

import static com.sellelia.tipon.old.GalleryJobsTest.cell;
import static com.sellelia.tipon.old.GalleryJobsTest.cells;
import static com.sellelia.tipon.old.GalleryJobsTest.confirm;
import static com.sellelia.tipon.old.GalleryJobsTest.openProfile;
import static com.sellelia.tipon.old.GalleryJobsTest.page;
import static com.sellelia.tipon.old.SettingsJobsTest.befriend;
import static com.sellelia.tipon.old.SettingsJobsTest.media;
import static com.sellelia.tipon.old.SettingsJobsTest.openDrawerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.TiponTest;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.FragmentProfileTabOne;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tiponserver.TiponServer;

/** The full-screen viewer: swiping, sharing own media, tipping the owner. */
public class ViewerJobsTest extends TiponTest {

    /** The page of the viewer that shows the item at that position. */
    static View shown(ActivityFullScreenImage viewer, int position) {
        for (Fragment f : viewer.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("position") == position && f.getView() != null) return f.getView();
        throw new AssertionError("no page " + position);
    }

    static void tip(ActivityFullScreenImage viewer, View page, String amount) {
        page.findViewById(R.id.btn_tokens).performClick();
        ((EditText) page.findViewById(R.id.tip_in_chat_et_tokens)).setText(amount);
        page.findViewById(R.id.tip_in_chat_bnt_accept).performClick();
    }

    static String alertTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.title_text)).getText().toString() : "";
    }


    @Test
    public void swipesSharesOwnMediaAndTipsTheOwner() throws Exception {
        JSONObject me = newUser("viewusr1", "secret1"), friend = newUser("viewfrn1", "secret1");
        befriend(friend, me);
        TiponServer.Media own = media(uid(me), "photo", 0);
        TiponServer.Media first = media(uid(friend), "photo", 0), second = media(uid(friend), "photo", 0);
        TiponServer.get().users.get(uid(me)).amount = 30;
        MainActivity main = loginThroughApp("viewusr1", "secret1");
        waitUntil("the friends list", () -> SQLite.getInstance().checkFriend(uid(friend)));

        // Own photo: the viewer offers to share it.
        openProfile(main);
        FragmentProfileTabOne ownTab = page(main, FragmentProfileTabOne.class);
        waitUntil("the own photo", () -> cells(ownTab) == 1);
        cell(ownTab, 0).performClick();
        ActivityFullScreenImage viewer = Robolectric.buildActivity(ActivityFullScreenImage.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.iv_share_picture).getVisibility());
        viewer.findViewById(R.id.iv_share_picture).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());

        // The friend's photos: swiped through, without sharing, and tipped.
        openDrawerRow(main, 1);
        RecyclerView friends = main.findViewById(R.id.list_fiends);
        waitUntil("the friend's row", () -> friends.getAdapter().getItemCount() == 1);
        friends.measure(0, 0);
        friends.layout(0, 0, 900, 3000);
        friends.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_card).performClick();
        ActivityChatWithTabs tabs = Robolectric.buildActivity(ActivityChatWithTabs.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentProfileTabOne gallery = page(tabs, FragmentProfileTabOne.class);
        waitUntil("the friend's photos", () -> cells(gallery) == 2);
        cell(gallery, 0).performClick();
        viewer = Robolectric.buildActivity(ActivityFullScreenImage.class, shadowOf(tabs).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.iv_share_picture).getVisibility());
        ((ViewPager) viewer.findViewById(R.id.activity_full_screen_image_vp_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        tip(viewer, shown(viewer, 1), "25");
        ActivityFullScreenImage v = viewer;
        waitUntil("the thanks", () -> alertTitle().equals(v.getString(R.string.sweet_alert_thanks)));
        assertEquals("You sent 25 tokens.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString());
        assertEquals(25, first.tipsAmount + second.tipsAmount);
        assertEquals(5, TiponServer.get().users.get(uid(me)).amount);

        // A tip larger than the wallet: the short-wallet message leads to the tokens.
        ShadowDialog.getLatestDialog().dismiss();
        tip(viewer, shown(viewer, 1), "10");
        waitUntil("the short-wallet message", () -> alertTitle().equals(v.getString(R.string.sweet_alert_no_enough_tokens)));
        confirm();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("getTokens", false));
    }
}
