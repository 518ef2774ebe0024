/*
 * Logs a user in through the app's own screens and checks the main screen. One test taps every
 * drawer row and checks the fragment shown, opens the profile from the drawer header, and logs
 * out: the splash screen starts, the activity finishes and the server ends the session. The other
 * test checks the drawer badges, two unread chat messages and one pending friend request, with the
 * request arriving through the push service. drawerRow forces the drawer list to lay out so a
 * row's view holder exists; confirmDialog finds the confirm button by its resource name at run
 * time.
 */
package com.sellelia.tipon.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.TiponTest;
import com.sellelia.tipon.mvp.ui.intro.splash.ActivitySplash;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.*;
import com.sellelia.tipon.old.gcm.gcm2.MyGcmListenerService;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import com.sellelia.tipon.old.streaming.FragmentBroadcasting;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tiponserver.TiponServer;

/** The main screen, its drawer, header, badges and logout. */
public class MainScreenJobsTest extends TiponTest {


    /**
     * Returns the item view of the drawer list row at that index. The list is measured with
     * UNSPECIFIED specs and laid out in 600 by 3000 px, so the rows that fit get holders; a row
     * outside that area has none, and the call throws a NullPointerException.
     */
    static View drawerRow(MainActivity main, int index) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 600, 3000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Taps the confirm button of the dialog on screen. */
    static void confirmDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The button id is resolved by name in the dialog context's package rather than through
        // R.id.
        d.findViewById(d.getContext().getResources().getIdentifier("confirm_button", "id", d.getContext().getPackageName())).performClick();
        ShadowLooper.idleMainLooper();
    }


    @Test
    public void drawerOpensEachScreen_headerOpensProfile_logoutReturnsToSplash() throws Exception {
        newUser("anna", "secret123");
        MainActivity main = loginThroughApp("anna", "secret123");
        // Right after login, the chat list is the screen shown.
        assertTrue(shown(main) instanceof FragmentChatList);
        assertEquals(main.getString(R.string.drawer_chat), main.getSupportActionBar().getTitle());
        // The array follows drawer row order: entry i is the fragment that row i must show.
        Class<?>[] screens = {FragmentChatList.class, FragmentFriendList.class, FragmentAllManagement.class,
                FragmentBroadcasting.class, FragmentManagementWallet.class, FragmentTokensContainer.class,
                FragmentPaymentInformation.class, FragmentSettingsAbout.class};
        // Rows are tapped from the last to the first, so the loop ends back on row 0, the chat
        // list.
        for (int i = screens.length - 1; i >= 0; i--) {
            drawerRow(main, i).performClick();
            assertEquals(screens[i], shown(main).getClass());
        }

        click(main, R.id.fl_header_drawer);
        Fragment profile = shown(main);
        // The token is read before logout, so the check at the end can use the session that logout
        // should have ended.
        String token = new PreferencesManager().getDeprecatedToken();
        assertTrue(profile instanceof FragmentProfile);
        // This profile view opens the logout confirmation, which confirmDialog accepts.
        profile.getView().findViewById(R.id.activity_profile_tv_b3).performClick();
        ShadowLooper.idleMainLooper();
        confirmDialog();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The app may start other activities first; queued intents are skipped until the splash
        // one, and null means the splash screen never started.
        while (next != null && !next.getComponent().getClassName().equals(ActivitySplash.class.getName()))
            next = shadowOf(main).getNextStartedActivity();
        assertTrue("splash opened", next != null);
        assertTrue(main.isFinishing());
        // Gives the logout request time to reach the server before the request count is checked.
        settle(500);
        assertEquals(1, TiponServer.get().requests("POST", "/logout").size());
        // A request made with the old token must get an answer whose service field is "auth".
        assertEquals("the session ended on the server", "auth", rest("GET", "/users/self", token, null).getString("service"));
    }

    @Test
    public void badgesCountUnreadChatsAndRequests() throws Exception {
        JSONObject anna = ConversationJobsTest.user("anna2"), bob = ConversationJobsTest.user("bob2"), carl = ConversationJobsTest.user("carl2");
        ConversationJobsTest.befriend(bob, anna);
        // Carl sends Anna an invite that she has not answered, which becomes the one pending
        // request counted on row 2.
        rest("POST", "/contacts", carl.getString("access_token"), new JSONObject()
                .put("friendId", TiponServer.get().user("anna2").uid).put("status", "invite").put("request_message", "hi"));
        MainActivity main = loginThroughApp("anna2", "secret123");
        shown(main);
        ConversationJobsTest.Peer peer = new ConversationJobsTest.Peer(bob);
        // Two texts from Bob, so row 0's badge must read "2".
        peer.sendText("anna2", "hello anna");
        peer.sendText("anna2", "are you there?");
        // Stops waiting at the first unread message; settle then gives the second message time to
        // be stored.
        waitUntil("two messages stored", () -> SQLite.getInstance().getChatListUnRead() > 0);
        settle(300);
        // The server's push about the request, handed in as Google's push service does.
        Bundle push = new Bundle();
        push.putString("service", "getRequest");
        push.putString("user", "carl2");
        // The service is built and its onMessageReceived is called directly with the push's data.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("push", push);
        waitUntil("the request stored", () -> SQLite.getInstance().getManageCount() == 1);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation; a second of looper time lets the rows refresh their
        // badges.
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("2", ((TextView) drawerRow(main, 0).findViewById(R.id.tv_notification_count)).getText().toString());
        // Row 2 is the management screen, where the pending request is counted.
        assertEquals("1", ((TextView) drawerRow(main, 2).findViewById(R.id.tv_notification_count)).getText().toString());
        peer.close();
    }
}
