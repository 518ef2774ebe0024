/*
 * Robolectric tests that drive the app's own screens for the friends list, friend requests, people
 * search with its profile dialog, and a friend's profile tab in the chat screen. They check the
 * effects on the TiponServer object the tests reach directly and on the app's SQLite store. Each
 * test seeds users, relations, media and balances on the server, either by setting fields or
 * through rest calls, then logs in through the app and opens screens with the drawer helper. Rows
 * are found by the username they show. Static helpers lay lists out at a fixed size so rows exist,
 * read the queue of started intents, tap the newest dialog's confirm button and search the view
 * tree for a shown menu.
 */
package com.sellelia.tipon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.FragmentAllManagement;
import com.sellelia.tipon.old.fragment.FragmentChatList;
import com.sellelia.tipon.old.fragment.FragmentFriendList;
import com.sellelia.tipon.old.fragment.FragmentGetProfile;
import com.sellelia.tipon.old.fragment.FragmentSearchFriend;
import com.sellelia.tipon.old.fragment.FragmentTokensContainer;
import com.sellelia.tipon.old.fragment.FragmentManageFriendList;
import com.sellelia.tipon.old.fragment.FragmentProfileTabOne;
import com.sellelia.tipon.old.fragment.FragmentProfileTabTwo;
import com.sellelia.tipon.old.fragment.FragmentUserChatProfile;
import com.sellelia.tipon.old.model.Chat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tiponserver.TiponServer;

/** Friends, search and profile dialog, requests, a friend's profile tab. */
public class FriendsJobsTest extends TiponTest {


    /**
     * optString gives an empty string rather than throwing when the login reply has no
     * access_token, so a failed login shows up later as a rejected rest call.
     */
    static String token(JSONObject login) {
        return login.optString("access_token");
    }


    /** Picks a drawer row the way a finger does and waits for the screen it opens. */
    static <T extends android.support.v4.app.Fragment> T drawer(MainActivity main, int row, Class<T> screen) {
        // The drawer list has no view holders until it is measured and laid out, and
        // findViewHolderForAdapterPosition would return null without that. In these tests row 0
        // opens FragmentChatList, row 1 FragmentFriendList and row 2 FragmentAllManagement.
        RecyclerView list = main.findViewById(R.id.list);
        layout(list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // A one-slot array lets the lambda below hand its result out, since a captured local must
        // stay effectively final; the cast works around Java's ban on creating a generic array.
        T[] f = (T[]) new android.support.v4.app.Fragment[1];
        waitUntil(screen.getSimpleName(), () -> {
            // Only a fragment whose view is already created counts, so the caller can go straight
            // to getView(); if several match, the last one in the manager's list wins.
            for (android.support.v4.app.Fragment x : main.getSupportFragmentManager().getFragments())
                if (screen.isInstance(x) && x.getView() != null) f[0] = (T) x;
            return f[0] != null;
        });
        return f[0];
    }

    static void layout(View v) {
        // Exact 1080 by 1920 specs give the list a phone-sized area; only rows that fit in that
        // height become children, so names and row see just those. Each call lays out again, so
        // the children reflect the adapter's current data.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** The usernames the list shows, in order. */
    static List<String> names(RecyclerView list) {
        layout(list);
        List<String> out = new ArrayList<>();
        // Reads each attached child's tv_nick text in child order, which is the on-screen order
        // after the layout above.
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_nick)).getText().toString());
        return out;
    }

    /**
     * Returns the first laid-out row whose tv_nick equals the username exactly. When none does,
     * the AssertionError lists the names present; inside a waitUntil condition, callers check
     * names(...).contains first so that && stops before this can throw.
     */
    static View row(RecyclerView list, String username) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_nick)).getText().toString().equals(username)) return list.getChildAt(i);
        throw new AssertionError("no row " + username + " in " + names(list));
    }

    /** The next intent the app started for that screen (the suggestions screen of a first login may come between). */
    static Intent started(android.app.Activity a, Class<?> screen) {
        // Robolectric records started activities in a queue without launching them. This drains
        // that queue until an intent for the wanted class turns up; intents for other screens are
        // discarded on the way and cannot be read by a later call.
        Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName() + " started", () -> {
            // The found[0] == null test stops the drain as soon as a match is stored, so intents
            // queued after it stay for the next call.
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the confirm button of the sweet alert on top. */
    static void confirm() {
        // The newest dialog Robolectric saw is taken to be the alert on top; the assertion fails
        // the test at once if no dialog was ever shown.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        d.findViewById(R.id.confirm_button).performClick();
        settle(50);
    }

    /**
     * Anna invites bobby, carla and doris, who accept, and invites elena, who has not answered
     * yet, so the list starts with exactly three friends. The test covers filtering, opening a
     * chat and a picture, unfriending and blocking.
     */
    @Test
    public void friendsList() throws Exception {
        JSONObject ana = newUser("anna", "secret1");
        for (String f : new String[]{"bobby", "carla", "doris"}) {
            JSONObject lf = newUser(f, "secret1");
            rest("POST", "/contacts", token(ana), new JSONObject().put("friendId", uid(f)).put("status", "invite"));
            rest("POST", "/contacts", token(lf), new JSONObject().put("friendId", uid("anna")).put("status", "accept"));
        }
        JSONObject elena = newUser("elena", "secret1");
        rest("POST", "/contacts", token(ana), new JSONObject().put("friendId", uid("elena")).put("status", "invite"));
        MainActivity main = loginThroughApp("anna", "secret1");
        FragmentFriendList friends = drawer(main, 1, FragmentFriendList.class);
        RecyclerView list = friends.getView().findViewById(R.id.list_fiends);
        list.setItemAnimator(null); // a removed row leaves at once
        waitUntil("three friends", () -> names(list).size() == 3);
        settle(500); // the refresh the screen starts with lands

        // Passing false sets the query text without submitting; the list filters on the text
        // alone, so "ca" leaves only carla.
        friends.getmSearchViewFriend().setQuery("ca", false);
        assertEquals(List.of("carla"), names(list));
        friends.getmSearchViewFriend().setQuery("", false);
        waitUntil("all three again", () -> names(list).size() == 3);

        // Tapping the card starts the chat screen; the Chat parcelable under "_chat_" must carry
        // bobby's uid, which ties the row to the right person.
        row(list, "bobby").findViewById(R.id.rl_card).performClick();
        Intent chat = started(main, ActivityChatWithTabs.class);
        assertEquals(uid("bobby"), ((Chat) chat.getParcelableExtra("_chat_")).getUid());

        row(list, "bobby").findViewById(R.id.civ_profile).performClick();
        Intent picture = started(main, ActivityFullScreenImage.class);
        assertTrue(picture.getBooleanExtra("profilePicture", false));

        // elena accepts meanwhile: the app stores her; the list shows her once it is redrawn after a change
        rest("POST", "/contacts", token(elena), new JSONObject().put("friendId", uid("anna")).put("status", "accept"));
        // Waiting for the local row first makes sure elena is in SQLite before the delete below
        // triggers the redraw that should bring her in.
        waitUntil("elena stored", () -> SQLite.getInstance().getFriend(uid("elena")) != null);
        row(list, "carla").findViewById(R.id.friend_item_tv_delete).performClick();
        confirm();
        // The server must report no relation after the confirm before the list is checked, so the
        // redraw being waited on is the one that follows the delete.
        waitUntil("carla unfriended", () -> TiponServer.get().relation("anna", "carla").equals("None"));
        // Three rows again: carla left and elena arrived, which shows the redraw reloads friends
        // from the store rather than only removing a row.
        waitUntil("list redrawn", () -> names(list).size() == 3 && names(list).contains("elena") && !names(list).contains("carla"));
        row(list, "elena").findViewById(R.id.civ_profile).performClick();
        started(main, ActivityFullScreenImage.class);
        row(list, "doris").findViewById(R.id.friend_item_tv_block).performClick();
        confirm();
        // Blocking also takes doris off the list, leaving bobby and elena, and both removed
        // friends must disappear from SQLite too.
        waitUntil("dora blocked", () -> TiponServer.get().relation("anna", "doris").equals("Blocked"));
        waitUntil("bobby and elena left", () -> names(list).size() == 2 && names(list).containsAll(List.of("bobby", "elena")));
        waitUntil("rows dropped", () -> SQLite.getInstance().getFriend(uid("carla")) == null && SQLite.getInstance().getFriend(uid("doris")) == null);
    }

    /** The count the drawer's requests row shows, "" when hidden. */
    static String drawerBadge(MainActivity main) {
        // Row 2 is the requests row of the drawer. Turning the item animator off keeps a row
        // change from leaving animated children behind during layout.
        RecyclerView list = main.findViewById(R.id.list);
        list.setItemAnimator(null);
        layout(list);
        TextView count = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_notification_count);
        // A count view that is not VISIBLE counts as hidden and yields "", so callers can compare
        // with isEmpty().
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** The list view of the DialogPlus menu on top of the activity; taps its row. */
    static void menuItem(android.app.Activity a, int position) {
        // The menu is found as a shown ListView anywhere in the activity's decor view; a null
        // result fails with "no menu shown".
        ListView menu = find(a.getWindow().getDecorView(), ListView.class);
        assertNotNull("no menu shown", menu);
        // performItemClick needs a row view, its position and an id; a fresh view comes from the
        // adapter, and the position doubles as the id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        settle(50);
    }

    static <V extends View> V find(View v, Class<V> type) {
        // A view matches only when it has the type and isShown(), which needs it and every
        // ancestor visible, so hidden copies of the menu are skipped.
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Samuel, tomas and ursula each invite rita with a message of their own, giving three pending
     * requests to accept, deny and block from the management screen.
     */
    @Test
    public void friendRequests() throws Exception {
        JSONObject rita = newUser("rita", "secret1");
        for (String f : new String[]{"samuel", "tomas", "ursula"}) {
            rest("POST", "/contacts", token(newUser(f, "secret1")), new JSONObject().put("friendId", uid("rita")).put("status", "invite").put("request_message", "hi from " + f));
        }
        MainActivity main = loginThroughApp("rita", "secret1");
        drawer(main, 2, FragmentAllManagement.class);
        drawer(main, 0, FragmentChatList.class); // the screen's pages come back when it is opened again
        FragmentAllManagement manage = drawer(main, 2, FragmentAllManagement.class);
        ((ViewPager) manage.getView().findViewById(R.id.fragment_vp_management_fragments)).setCurrentItem(1);
        settle(100);
        RecyclerView list = fragment(main, FragmentManageFriendList.class).getView().findViewById(R.id.list_fiends);
        TextView badge = manage.getView().findViewById(R.id.tv_new_friends);
        waitUntil("three requests", () -> names(list).size() == 3);
        settle(500); // the refresh the screen starts with lands
        // The tab's badge counts pending requests: three invites give "3", and each answered
        // request lowers it by one.
        assertEquals("3", badge.getText().toString());
        assertEquals("hi from tomas", ((TextView) row(list, "tomas").findViewById(R.id.tv_msg_invitation)).getText().toString());

        row(list, "samuel").findViewById(R.id.manage_friend_item_rl_accept).performClick();
        waitUntil("samuel accepted", () -> TiponServer.get().relation("rita", "samuel").equals("Friends"));
        waitUntil("two requests", () -> names(list).size() == 2 && badge.getText().toString().equals("2"));
        // The drawer's requests row must follow the same count, checked separately because it is
        // redrawn by MainActivity, not by the tab.
        waitUntil("drawer badge 2", () -> drawerBadge(main).equals("2"));

        row(list, "tomas").findViewById(R.id.manage_friend_item_rl_deny).performClick();
        // This relation is checked with the inviter's name first, unlike the accept check above.
        waitUntil("tomas denied", () -> TiponServer.get().relation("tomas", "rita").equals("None"));
        waitUntil("one request", () -> names(list).size() == 1 && badge.getText().toString().equals("1"));

        row(list, "ursula").performLongClick();
        // A long press opens a DialogPlus menu; item 2 leads to a confirm alert that blocks
        // ursula.
        menuItem(main, 2);
        confirm();
        waitUntil("ursula blocked", () -> TiponServer.get().relation("rita", "ursula").equals("Blocked"));
        // With no requests left the tab's badge is GONE rather than showing 0, and the drawer
        // count is hidden as well.
        waitUntil("no requests", () -> names(list).isEmpty() && badge.getVisibility() == View.GONE);
        waitUntil("drawer badge gone", () -> drawerBadge(main).isEmpty());
    }

    /** A public photo in the user's general gallery, as an upload leaves it on the server. */
    static String photo(String owner) {
        // Free media: cost 0 in the general gallery.
        return media(owner, "photo", 0);
    }

    static String media(String owner, String kind, int cost) {
        // The record is written straight into the server's media map under the uid the Media
        // object carries, skipping any upload; the caller gets that uid back to check requests or
        // buyers later.
        TiponServer.Media m = new TiponServer.Media();
        m.owner = uid(owner);
        m.kind = kind;
        m.cost = cost;
        m.gallery = "general";
        m.type = "image/png";
        // A four-byte body that begins like a PNG file, matching the image/png type set above.
        m.bytes = new byte[]{(byte) 0x89, 'P', 'N', 'G'};
        TiponServer.get().media.put(m.uid, m);
        return m.uid;
    }

    /** Types in the search field of the people search and taps the found user's row; returns the profile dialog. */
    static FragmentGetProfile openProfile(MainActivity main, FragmentSearchFriend search, String text, String username, int rowAction) {
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // the search takes taps again a second after a dialog
        // The text is set without submitting; the people list searches as the query changes.
        search.getmSearchViewPeople().setQuery(text, false);
        RecyclerView list = search.getView().findViewById(R.id.rv_search_friend);
        list.setItemAnimator(null);
        // rowAction is the button that the row's relation should show, such as send for a
        // stranger, cancel after an invite or delete for a friend. Waiting for it means the row
        // has loaded the relation, not just the name.
        waitUntil(username + " found with its relation", () -> names(list).contains(username) && row(list, username).findViewById(rowAction) != null);
        row(list, username).findViewById(R.id.rl_card).performClick();
        FragmentGetProfile[] dialog = new FragmentGetProfile[1];
        // The profile dialog is a child fragment of the search screen; it counts only once its
        // view exists and its Dialog is showing.
        waitUntil("profile dialog", () -> {
            for (android.support.v4.app.Fragment f : search.getChildFragmentManager().getFragments())
                if (f instanceof FragmentGetProfile && f.getView() != null && ((FragmentGetProfile) f).getDialog().isShowing()) dialog[0] = (FragmentGetProfile) f;
            return dialog[0] != null;
        });
        return dialog[0];
    }

    /**
     * Vera searches for wally, who has two free photos, and for xena, who asks 40 tokens; vera
     * starts with 100. The test walks through invite, cancel, block, unblock, buy and unfriend
     * from the profile dialog.
     */
    @Test
    public void searchAndProfileDialog() throws Exception {
        newUser("vera", "secret1");
        newUser("wally", "secret1");
        newUser("xena", "secret1");
        String one = photo("wally"), two = photo("wally");
        TiponServer.get().user("xena").price = 40;
        TiponServer.get().user("vera").amount = 100;
        MainActivity main = loginThroughApp("vera", "secret1");
        drawer(main, 2, FragmentAllManagement.class);
        FragmentSearchFriend search = fragment(main, FragmentSearchFriend.class);

        FragmentGetProfile profile = openProfile(main, search, "wal", "wally", R.id.friend_item_tv_send);
        View v = profile.getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_image_one).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_image_two).getVisibility());
        // Visible image views alone do not prove loading, so the server's request log must show a
        // thumbnail GET for each photo uid.
        waitUntil("both previews fetched", () -> !TiponServer.get().requests("GET", one + "/thumbnail").isEmpty()
                && !TiponServer.get().requests("GET", two + "/thumbnail").isEmpty());
        ((EditText) v.findViewById(R.id.et_message)).setText("let us talk");
        v.findViewById(R.id.ib_button_two).performClick();
        waitUntil("request sent", () -> TiponServer.get().relation("wally", "vera").equals("Waiting"));
        // The invite message is kept on the server under the key "<vera uid>|<wally uid>", sender
        // first.
        assertEquals("let us talk", TiponServer.get().inviteMessages.get(uid("vera") + "|" + uid("wally")));
        waitUntil("dialog closed", () -> !profile.isAdded());

        FragmentGetProfile invited = openProfile(main, search, "wall", "wally", R.id.friend_item_tv_cancel);
        settle(200);
        // Unlike a stranger's profile, which closed after the invite, an invited user's dialog
        // must still be showing after 200 ms.
        assertTrue("the profile of an invited user stays open", invited.getDialog().isShowing());
        assertEquals(main.getString(R.string.invited_friend), ((TextView) invited.getView().findViewById(R.id.tv_type_relation)).getText().toString());
        invited.getView().findViewById(R.id.ib_button_two).performClick();
        waitUntil("request taken back", () -> TiponServer.get().relation("vera", "wally").equals("None"));
        invited.getView().findViewById(R.id.ib_button_three).performClick();
        // Button three blocks while the user is not blocked; its label then switches to the
        // unblock string, and a second tap unblocks.
        waitUntil("wally blocked", () -> TiponServer.get().relation("vera", "wally").equals("Blocked")
                && ((TextView) invited.getView().findViewById(R.id.tv_block_user)).getText().toString().equals(main.getString(R.string.unblock_string)));
        invited.getView().findViewById(R.id.ib_button_three).performClick();
        // Unblocking returns the relation to None and dismisses the dialog, which is why the
        // search list is then checked for wally's send button.
        waitUntil("wally unblocked", () -> TiponServer.get().relation("vera", "wally").equals("None") && !invited.isAdded());
        RecyclerView found = search.getView().findViewById(R.id.rv_search_friend);
        waitUntil("search reloaded", () -> names(found).contains("wally") && row(found, "wally").findViewById(R.id.friend_item_tv_send) != null);

        FragmentGetProfile priced = openProfile(main, search, "xen", "xena", R.id.friend_item_tv_send);
        // The dialog shows xena's price as "40", and since she has no media it shows the no-photos
        // text.
        assertEquals("40", ((TextView) priced.getView().findViewById(R.id.tv_cost)).getText().toString());
        assertEquals("Nothing posted yet", ((TextView) priced.getView().findViewById(R.id.tv_photo_available)).getText().toString());
        priced.getView().findViewById(R.id.ib_button_one).performClick();
        confirm();
        waitUntil("profile bought", () -> TiponServer.get().relation("vera", "xena").equals("Friends"));
        // Buying the profile makes them friends and takes the price from the balance: 100 - 40 =
        // 60.
        assertEquals(60, TiponServer.get().user("vera").amount);
        FragmentGetProfile friend = openProfile(main, search, "xena", "xena", R.id.friend_item_tv_delete);
        // For a friend, button two unfriends after a confirm; the row this time had to show the
        // delete action.
        friend.getView().findViewById(R.id.ib_button_two).performClick();
        confirm();
        waitUntil("xena unfriended", () -> TiponServer.get().relation("vera", "xena").equals("None"));
    }

    /** Opens the conversation from the friends list and taps its profile tab. */
    static ActivityChatWithTabs profileTab(MainActivity main, String friend) {
        // Row 1 of the drawer is the friends list; the friend must be listed before the row helper
        // can find them.
        RecyclerView friends = drawer(main, 1, FragmentFriendList.class).getView().findViewById(R.id.list_fiends);
        waitUntil(friend + " listed", () -> names(friends).contains(friend));
        row(friends, friend).findViewById(R.id.rl_card).performClick();
        // The chat intent was only recorded, so the activity is built from it and taken through
        // setup here.
        ActivityChatWithTabs chat = Robolectric.buildActivity(ActivityChatWithTabs.class, started(main, ActivityChatWithTabs.class)).setup().get();
        // The tab strip's first child holds the tab views; child 1 is the profile tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.tab_slider)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        settle(100);
        return chat;
    }

    static void befriend(String a, String b) throws Exception {
        // b is created by this call and invites a; a must already exist with the password secret1,
        // since a logs in through rest and accepts.
        rest("POST", "/contacts", token(newUser(b, "secret1")), new JSONObject().put("friendId", uid(a)).put("status", "invite"));
        rest("POST", "/contacts", token(rest("POST", "/login", null, new JSONObject().put("username", a).put("password", "secret1"))),
                new JSONObject().put("friendId", uid(b)).put("status", "accept"));
    }

    /**
     * Fabio is gina's friend and is given no tokens, so buying her 10-token photo must end on the
     * tokens screen with no purchase recorded.
     */
    @Test
    public void buyingAPhotoWithoutTokensLeadsToTheTokensScreen() throws Exception {
        newUser("fabio", "secret1");
        befriend("fabio", "gina");
        adult("fabio");
        String priced = media("gina", "photo", 10);
        ActivityChatWithTabs chat = profileTab(loginThroughApp("fabio", "secret1"), "gina");
        RecyclerView photos = fragment(chat, FragmentProfileTabOne.class).getView().findViewById(R.id.rv_my_pictures);
        // The layout runs inside the condition so each check sees the rows loaded so far.
        waitUntil("the photo", () -> { layout(photos); return photos.getChildCount() == 1; });
        photos.getChildAt(0).findViewById(R.id.iv_my_image).performClick();
        waitUntil("asked to pay", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        // Confirming the pay prompt brings a second alert; its title must be the not-enough-tokens
        // string before that alert is confirmed too.
        waitUntil("no tokens alert", () -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()
                .equals(chat.getString(R.string.sweet_alert_no_enough_tokens)));
        confirm();
        // The chat screen hands off by starting MainActivity with destination "tokens" and
        // finishing itself.
        assertEquals("tokens", started(chat, MainActivity.class).getStringExtra("destination"));
        assertTrue(chat.isFinishing());
        assertTrue(TiponServer.get().media.get(priced).buyers.isEmpty());
    }

    /**
     * Yann has a 10-token photo, a free photo and a free video; zoey holds 50 tokens. The photo
     * tab should list only the two photos, and the button on the profile screen switches to the
     * video tab.
     */
    @Test
    public void friendProfileTab() throws Exception {
        newUser("zoey", "secret1");
        befriend("zoey", "yann");
        adult("zoey");
        String priced = media("yann", "photo", 10);
        media("yann", "photo", 0);
        media("yann", "video", 0);
        TiponServer.get().user("zoey").amount = 50;
        ActivityChatWithTabs chat = profileTab(loginThroughApp("zoey", "secret1"), "yann");
        FragmentUserChatProfile profile = fragment(chat, FragmentUserChatProfile.class);
        RecyclerView photos = fragment(chat, FragmentProfileTabOne.class).getView().findViewById(R.id.rv_my_pictures);
        waitUntil("two photos", () -> { layout(photos); return photos.getChildCount() == 2; });

        View pricedCell = photos.getChildAt(0), freeCell = photos.getChildAt(1);
        // Cell order is not fixed, so the cell whose token icon is visible is taken as the priced
        // one and the other as free.
        if (pricedCell.findViewById(R.id.iv_tokens).getVisibility() != View.VISIBLE) { pricedCell = freeCell; freeCell = photos.getChildAt(0); }
        assertEquals(View.GONE, freeCell.findViewById(R.id.iv_tokens).getVisibility());
        freeCell.findViewById(R.id.iv_my_image).performClick();
        Intent gallery = started(chat, ActivityFullScreenImage.class);
        // The full-screen gallery gets both photos, priced one included, not only the one tapped.
        assertEquals(2, gallery.getParcelableArrayListExtra("gallery").size());
        pricedCell.findViewById(R.id.iv_my_image).performClick();
        waitUntil("asked to pay", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        waitUntil("photo bought", () -> TiponServer.get().media.get(priced).buyers.contains(uid("zoey")));
        // Buying the photo adds zoey as a buyer and charges its cost: 50 - 10 = 40.
        assertEquals(40, TiponServer.get().user("zoey").amount);

        profile.getView().findViewById(R.id.fab).performClick();
        settle(100);
        RecyclerView videos = fragment(chat, FragmentProfileTabTwo.class).getView().findViewById(R.id.rv_my_pictures);
        waitUntil("one video", () -> { layout(videos); return videos.getChildCount() == 1; });
        // After switching to videos the button's tag reads "image", the view it would switch back
        // to.
        assertEquals("image", profile.getView().findViewById(R.id.fab).getTag());
    }

    /**
     * Bertha's profile costs 30 and abel is given no tokens, so the buy must end on the tokens
     * screen with no relation created.
     */
    @Test
    public void buyingAProfileWithoutTokensLeadsToTheTokensScreen() throws Exception {
        newUser("abel", "secret1");
        newUser("bertha", "secret1");
        TiponServer.get().user("bertha").price = 30;
        MainActivity main = loginThroughApp("abel", "secret1");
        drawer(main, 2, FragmentAllManagement.class);
        FragmentGetProfile profile = openProfile(main, fragment(main, FragmentSearchFriend.class), "bert", "bertha", R.id.friend_item_tv_send);
        profile.getView().findViewById(R.id.ib_button_one).performClick();
        confirm();
        waitUntil("no tokens alert", () -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()
                .equals(main.getString(R.string.sweet_alert_no_enough_tokens)));
        confirm();
        // The main looper is run ahead 500 ms before looking for FragmentTokensContainer in
        // content_fragment.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitUntil("tokens screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof FragmentTokensContainer);
        assertEquals("None", TiponServer.get().relation("abel", "bertha"));
    }

    /**
     * Carmen has invited emilio and cardo has no relation to him; the search for "car" finds both,
     * and their rows offer accept and send.
     */
    @Test
    public void searchRowActions() throws Exception {
        newUser("emilio", "secret1");
        rest("POST", "/contacts", token(newUser("carmen", "secret1")), new JSONObject().put("friendId", uid("emilio")).put("status", "invite"));
        newUser("cardo", "secret1");
        MainActivity main = loginThroughApp("emilio", "secret1");
        drawer(main, 2, FragmentAllManagement.class);
        FragmentSearchFriend search = fragment(main, FragmentSearchFriend.class);
        search.getmSearchViewPeople().setQuery("car", false);
        RecyclerView list = search.getView().findViewById(R.id.rv_search_friend);
        list.setItemAnimator(null); // a removed row leaves at once
        waitUntil("both found", () -> names(list).size() == 2);
        // The pending request must also be in SQLite before the accept, so dropping it to 0
        // afterwards proves the row button updated the store.
        waitUntil("request stored", () -> SQLite.getInstance().getManageCount() == 1);

        row(list, "carmen").findViewById(R.id.friend_item_tv_accept).performClick();
        waitUntil("carmen accepted", () -> TiponServer.get().relation("emilio", "carmen").equals("Friends"));
        waitUntil("request dropped", () -> SQLite.getInstance().getManageCount() == 0 && drawerBadge(main).isEmpty());
        // After accepting, carmen's row reloads with the friend's delete action in place of
        // accept.
        waitUntil("carmen's row reloaded as a friend", () -> names(list).contains("carmen") && row(list, "carmen").findViewById(R.id.friend_item_tv_delete) != null);

        row(list, "cardo").findViewById(R.id.friend_item_tv_send).performClick();
        waitUntil("cardo invited", () -> TiponServer.get().relation("cardo", "emilio").equals("Waiting"));
        // After sending, cardo's row reloads with the cancel action of an invited user.
        waitUntil("cardo's row reloaded", () -> names(list).contains("cardo") && row(list, "cardo").findViewById(R.id.friend_item_tv_cancel) != null);
    }
}
