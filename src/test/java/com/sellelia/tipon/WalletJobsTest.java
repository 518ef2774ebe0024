package com.sellelia.tipon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.FragmentCardInfo;
import com.sellelia.tipon.old.fragment.FragmentChatList;
import com.sellelia.tipon.old.fragment.FragmentConfirmGetTokens;
import com.sellelia.tipon.old.fragment.FragmentPaymentInformation;
import com.sellelia.tipon.old.fragment.FragmentStatistics;
import com.sellelia.tipon.old.fragment.FragmentWallet;
import com.sellelia.tipon.old.gettokens.FragmentPackTokens;
import com.sellelia.tipon.old.gettokens.GetTokens;
import com.sellelia.tipon.old.model.Card;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import tiponserver.TiponServer;

/** The wallet and its redeem, the statistics, buying tokens. */
public class WalletJobsTest extends TiponTest {

    /** Each test is a new start of the app's process: its SQLite singleton opens the new test's database. */

    /** Picks a drawer row as a finger does and waits for the screen it opens. */
    static <T extends Fragment> T drawer(MainActivity main, int row, Class<T> screen) {
        RecyclerView list = main.findViewById(R.id.list);
        // The drawer list is laid out first because a RecyclerView that has not been laid out has
        // no view holders, and findViewHolderForAdapterPosition would return null for the row.
        layout(list);
        // Row indices are the drawer adapter positions as these tests use them: 0 opens the chat
        // list, 4 the wallet and 5 the token packs.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return shown(main, screen);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity main, Class<T> screen) {
        // Each poll advances the main looper by 100 ms of its clock so delayed fragment
        // transactions run, lays out the whole window so pagers and lists create their pages, then
        // searches the fragment tree; the one-element array carries the match out of the lambda.
        Object[] f = new Object[1];
        waitUntil(screen.getSimpleName(), () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            layout(main.getWindow().getDecorView());
            f[0] = find(main.getSupportFragmentManager().getFragments(), screen);
            return f[0] != null;
        });
        return (T) f[0];
    }

    static Fragment find(java.util.List<Fragment> fragments, Class<?> screen) {
        for (Fragment x : fragments) {
            // Unlike TiponTest's fragment lookup, a match here must be resumed with a view
            // attached to a window, so a fragment still being replaced or a page not yet shown is
            // skipped and shown keeps polling; child managers are searched depth first, only for
            // added fragments.
            if (screen.isInstance(x) && x.isResumed() && x.getView() != null && x.getView().isAttachedToWindow()) return x;
            Fragment inner = x.isAdded() ? find(x.getChildFragmentManager().getFragments(), screen) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static void layout(View v) {
        // Exact 1080 by 1920 specs give every view a fixed phone-sized frame; rows below that
        // height are not bound, so amounts scrolls before each read.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static void enter(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    static void tap(Fragment f, int id) {
        // settle then runs the app's threads and the main looper for 50 ms, so the click's
        // follow-up work, such as a REST call or a dialog, has started before the next check.
        f.getView().findViewById(id).performClick();
        settle(50);
    }

    /** The content text of the sweet alert on top, which the test then closes. */
    static String alert() {
        // The last dialog shown is read and then dismissed, so the screen underneath takes the
        // next tap.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no alert", d);
        String s = ((TextView) d.findViewById(R.id.content_text)).getText().toString();
        d.dismiss();
        return s;
    }

    /** A purchase of token pack opt, paid at the billing stand-in by the test's own call, as another device makes it. */
    static void buyTokens(String token, int opt) throws Exception {
        // The paid mark is set before the call so the server settles this very purchase as paid
        // and credits its tokens.
        TiponServer.get().markNextPurchasePaid();
        rest("POST", "/tokens/expert", token, new JSONObject().put("opt", String.valueOf(opt)));
    }

    @Test
    public void walletShowsBalanceAndRedeemsToTheCard() throws Exception {
        // Pack option 4 is bought before login, so the wallet's first load is expected to show a
        // balance of 1,895.
        String token = newUser("walleter", "pass1234").getString("access_token");
        buyTokens(token, 4);
        MainActivity main = loginThroughApp("walleter", "pass1234");
        FragmentWallet wallet = drawer(main, 4, FragmentWallet.class);
        waitUntil("balance", () -> text(wallet, R.id.tv_received_value).equals("1,895"));
        // With no redeem card known yet, the redeem button leads to the payment information screen
        // instead of the redeem form.
        tap(wallet, R.id.btn_wallet_first_layout);
        shown(main, FragmentPaymentInformation.class);

        // With a redeem card (saved on the device and at the server) the redeem form opens.
        rest("POST", "/users/profile/payment_card", token, new JSONObject().put("type", 1).put("email", "walleter@pay.example"));
        // The card also goes into the device database, matching the record the server got just
        // before, so both are in place when the wallet is opened again.
        SQLite.getInstance().insertOrUpdateCard(new Card("card1", "", "", "", "", Card.TYPE_REDEEM, "Wal", "Leter", "walleter@pay.example"));
        // The wallet is opened anew from the drawer so the new screen reads the card that now
        // exists.
        FragmentWallet again = drawer(main, 4, FragmentWallet.class);
        tap(again, R.id.btn_wallet_first_layout);
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.rl_second).getVisibility());
        // Each triple is amount, confirmation and the alert text expected: 1000 is refused because
        // the amount must be above 1000, and 1200 against 1300 because the two fields differ.
        String[][] refused = {{"1000", "1000", "You can only redeem more than 1000 tokens."},
                {"1200", "1300", "The amounts do not match."}};
        for (String[] r : refused) {
            enter(again, R.id.et_amount, r[0]);
            enter(again, R.id.et_confirm_amount, r[1]);
            tap(again, R.id.btn_redeem);
            assertEquals(r[2], alert());
        }
        // The amount field still holds 1200 from the last refused pair, so only the confirmation
        // is changed to make both read 1200.
        enter(again, R.id.et_confirm_amount, "1200");
        tap(again, R.id.btn_redeem);
        waitUntil("redeem result", () -> again.getView().findViewById(R.id.rl_third).getVisibility() == View.VISIBLE);
        // The result panel shows 1200 tokens as 12.00, and the server balance drops from 1895 to
        // 695 (1895 minus 1200).
        assertEquals("12.00", text(again, R.id.tv2));
        assertEquals(695, TiponServer.get().user("walleter").amount);
        waitUntil("new balance", () -> text(again, R.id.tv_received_value).equals("695"));
        // Going to the chat list and back builds a fresh wallet, whose load must now report 1200
        // as the last redeem.
        drawer(main, 0, FragmentChatList.class);
        FragmentWallet later = drawer(main, 4, FragmentWallet.class);
        waitUntil("last redeem", () -> text(later, R.id.tv_last_redeem_value).equals("1200"));
    }


    /** buyer pays the price of seller's profile, as the profile dialog of the app does it. */
    static void buyProfile(String buyerToken, String seller) throws Exception {
        // A profile sale takes two calls: the first opens a transaction toward the seller and
        // returns its uid, the second commits that transaction under the same friendId.
        JSONObject start = rest("POST", "/contacts/transactions", buyerToken, new JSONObject().put("friendId", uid(seller)));
        rest("PUT", "/contacts/transactions/" + start.getJSONObject("data").getString("uid") + "/committed", buyerToken,
                new JSONObject().put("friendId", uid(seller)));
    }

    /**
     * Creates a user, sets its profile price and returns its access token for further calls.
     */
    static String price(String username, int price) throws Exception {
        String token = newUser(username, "pass1234").getString("access_token");
        rest("PUT", "/users/profile", token, new JSONObject().put("price", price));
        return token;
    }

    /** The amounts the rows show, in order ("" for the load-more row). */
    static java.util.List<String> amounts(RecyclerView list) {
        layout(list);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is scrolled to and laid out before it is read, because only rows inside the
            // 1920-pixel frame have view holders.
            list.scrollToPosition(i);
            layout(list);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            out.add(row instanceof TextView ? "" : ((TextView) row.findViewById(R.id.et_profile_media_data)).getText().toString());
        }
        return out;
    }

    @Test
    public void statisticsLoadFilterSortAndLoadMore() throws Exception {
        // statsuser prices its profile at 50 and buys pack option 1 nineteen times; it then buys
        // the profiles of statsbee (100) and statscee (300), and statsdee, funded with one pack,
        // buys statsuser's profile.
        String token = price("statsuser", 50);
        for (int i = 0; i < 19; i++) buyTokens(token, 1);
        price("statsbee", 100);
        price("statscee", 300);
        String dee = price("statsdee", 0);
        buyProfile(token, "statsbee");
        buyProfile(token, "statscee");
        buyTokens(dee, 1);
        buyProfile(dee, "statsuser");
        MainActivity main = loginThroughApp("statsuser", "pass1234");
        drawer(main, 4, FragmentWallet.class);
        FragmentStatistics stats = shown(main, FragmentStatistics.class);
        ((ViewPager) main.findViewById(R.id.fragment_vp_management_wallet)).setCurrentItem(1);
        // Worked totals: nineteen purchases shown as +220 each give 4,180 bought tokens, the two
        // profiles bought cost 100 + 300 = 400, and the one sale earned 50.
        waitUntil("totals", () -> text(stats, R.id.activity_wallet_tv_bought_quantity1).equals("4,180"));
        assertEquals("400", text(stats, R.id.activity_wallet_tv_bought_quantity));
        assertEquals("50", text(stats, R.id.activity_wallet_tv_earned_quantity));
        RecyclerView list = stats.getView().findViewById(R.id.list_statics);
        // There are 22 movements (19 purchases, two profile buys, one sale); the first page holds
        // 20 of them plus the load-more row, hence 21 items, newest first: the sale, statscee,
        // statsbee, then the last purchase.
        waitUntil("history", () -> list.getAdapter().getItemCount() == 21);
        assertEquals(java.util.Arrays.asList("+50", "-300", "-100", "+220"), amounts(list).subList(0, 4));
        assertEquals("", amounts(list).get(20));

        // Load more: the load-more row goes at once, the older page follows.
        list.findViewHolderForAdapterPosition(20).itemView.performClick();
        layout(list);
        assertTrue("the row leaving is the load-more row", list.getChildAt(list.getChildCount() - 1) instanceof TextView);
        // Once the older page arrives the load-more row is gone and all 22 movements are listed,
        // with the newest four unchanged.
        waitUntil("older page", () -> list.getAdapter().getItemCount() == 22);
        assertEquals(java.util.Arrays.asList("+50", "-300", "-100", "+220"), amounts(list).subList(0, 4));

        // Sorting by amount, both ways, and by user.
        tap(stats, R.id.iv_amount);
        assertEquals("+50", amounts(list).get(0));
        // Each tap on the amount header flips the order, so the first row changes from +50 to
        // -300.
        tap(stats, R.id.iv_amount);
        assertEquals("-300", amounts(list).get(0));

        // The user filter and the date filter ask the server.
        enter(stats, R.id.et_name, "statscee");
        tap(stats, R.id.btn_search);
        // The name filter goes to the server, which returns only the one purchase of statscee's
        // profile.
        waitUntil("user filter", () -> amounts(list).equals(java.util.Arrays.asList("-300")));
        tap(stats, R.id.btn_clean);
        // Clearing the filter restores the full 22-row list already loaded.
        assertEquals(22, list.getAdapter().getItemCount());
        // A range of yesterday alone matches nothing; a range of today alone returns the first
        // page of 20, since every movement was made during this test.
        for (int day : new int[]{-1, 0}) {
            pickDate(stats, R.id.et_from, day);
            pickDate(stats, R.id.et_to, day);
            tap(stats, R.id.btn_search);
            waitUntil("date filter", () -> list.getAdapter().getItemCount() == (day < 0 ? 0 : 20));
        }
    }

    /** Taps a date field and sets the picker it opens to today plus the given days. */
    static void pickDate(Fragment f, int id, int days) {
        tap(f, id);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // The tap opened a DatePickerDialog as the last dialog shown; its date is set directly and
        // accepted with the positive button.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
    }

    /** Taps the confirm button of the sweet alert on top. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        settle(50);
    }

    /** A finger on the Get button of a pack: down and up at the button's centre, into the pack's row. */
    static void pickPack(MainActivity main, int position) {
        // Drawer row 5 opens the token packs; the pack list is then laid out so the row at the
        // given position has a view holder.
        RecyclerView packs = drawer(main, 5, FragmentPackTokens.class).getView().findViewById(R.id.rv_pack_tokens);
        layout(packs);
        View row = packs.findViewHolderForAdapterPosition(position).itemView, get = row.findViewById(R.id.btn_get_car);
        // The button's left and top are relative to its parent and serve as the point inside the
        // row; the down and up events go through the row's own touch handling rather than a
        // performClick on the button.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, get.getLeft() + get.getWidth() / 2f, get.getTop() + get.getHeight() / 2f, 0));
    }

    @Test
    public void buyTokensWithThePaymentCard() throws Exception {
        newUser("tokenbuyer", "pass1234");
        // The buyer gets adult personal info first, since paid content asks for it.
        adult("tokenbuyer");
        MainActivity main = loginThroughApp("tokenbuyer", "pass1234");
        // Without a payment card, picking the pack at position 3 leads to the payment information
        // screen.
        pickPack(main, 3);
        shown(main, FragmentPaymentInformation.class);

        // The payment card is added on the card tab; a wrong number gets its field error first.
        ((ViewPager) main.findViewById(R.id.fragment_payment)).setCurrentItem(1);
        FragmentCardInfo cards = shown(main, FragmentCardInfo.class);
        enter(cards, R.id.et_actual_redeem_card_number, "6111-1111-1111-1111");
        enter(cards, R.id.et_actual_redeem_card_holder, "Token Buyer");
        enter(cards, R.id.et_actual_redeem_card_expiration_date, "12/30");
        enter(cards, R.id.et_actual_redeem_card_ccv, "123");
        tap(cards, R.id.btn_save_payment_card);
        // This number is refused with the field error asking for Visa or MasterCard, and the saved
        // card number stays empty.
        assertEquals(main.getString(R.string.only_visa_or_mastercard), IntroJobsTest.error(cards.getView(), R.id.et_actual_redeem_card_number).toString());
        assertEquals("", text(cards, R.id.tv_actual_redeem_card_number));
        enter(cards, R.id.et_actual_redeem_card_number, "4111111111111111");
        tap(cards, R.id.btn_save_payment_card);
        // A saved card is shown masked to its last four digits.
        assertEquals("xxxx-xxxx-xxxx-1111", text(cards, R.id.tv_actual_redeem_card_number));
        tap(cards, R.id.btn_delete_payment_card);
        assertEquals("", text(cards, R.id.tv_actual_redeem_card_number));
        // Saving again uses the fields' current contents, and the edit button fills the number
        // field with the masked form.
        tap(cards, R.id.btn_save_payment_card);
        tap(cards, R.id.btn_edit_payment_card);
        assertEquals("xxxx-xxxx-xxxx-1111", text(cards, R.id.et_actual_redeem_card_number));
        // The card upload is done once the fragment tagged Projectile is gone; the server then
        // holds the full unmasked number.
        waitUntil("card sent", () -> main.getSupportFragmentManager().findFragmentByTag("Projectile") == null);
        assertEquals(main.getString(R.string.register_successful), PaymentInfoJobsTest.title());
        assertEquals("4111111111111111", TiponServer.get().user("tokenbuyer").shoppingCard.get("creditCard"));

        // With a card stored, the same pack now opens the confirmation screen; the parcel check at
        // the end shows position 3 is option 4 with 1895 tokens.
        pickPack(main, 3);
        FragmentConfirmGetTokens confirm = shown(main, FragmentConfirmGetTokens.class);
        assertEquals("1895 tokens", text(confirm, R.id.tv_pack_tokens));
        assertEquals("**** **** **** 1111", text(confirm, R.id.tv_card_number));
        // Get with the check box unticked is refused with the not-credit-card alert; tapping
        // rl_check afterwards ticks it.
        tap(confirm, R.id.btn_get_car);
        assertEquals(main.getString(R.string.sweet_alert_not_credit_card), alert());

        tap(confirm, R.id.rl_check);
        String[] codes = {"001", "307", "585", "999", "000"};
        int[] messages = {R.string.pay_expert_001, R.string.pay_expert_307, R.string.pay_expert_585, R.string.pay_expert_999, R.string.pay_expert_000};
        // Each round sets the server's answer to the next purchase, taps Get, confirms the sweet
        // alert, waits for that code's message and dismisses it; round 001 sets no answer, 307,
        // 585 and 999 use answerNextPurchase, and 000 marks the purchase paid.
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals("000")) TiponServer.get().markNextPurchasePaid();
            else if (i > 0) TiponServer.get().answerNextPurchase(codes[i]);
            tap(confirm, R.id.btn_get_car);
            confirm();
            String message = main.getString(messages[i]);
            waitUntil(codes[i], () -> message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString()));
            alert();
        }
        // After the paid round the success panel shows, and the server balance is exactly one pack
        // of 1895.
        assertEquals(View.VISIBLE, confirm.getView().findViewById(R.id.fl_succesful_get).getVisibility());
        assertEquals("1895", text(confirm, R.id.et_profile_media_data));
        assertEquals(1895, TiponServer.get().user("tokenbuyer").amount);

        // The pack argument as Android keeps it across a restart of the app's process.
        Parcel parcel = Parcel.obtain();
        confirm.getArguments().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader is set so getParcelable can rebuild the GetTokens object from the
        // parcel.
        restored.setClassLoader(GetTokens.class.getClassLoader());
        GetTokens pack = restored.getParcelable("pack");
        assertEquals("4", pack.getOpt());
        assertEquals("1895", pack.getTokens());
    }
}
