package com.sellelia.tipon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.FragmentChatList;
import com.sellelia.tipon.old.fragment.FragmentPaymentInformation;
import com.sellelia.tipon.old.fragment.FragmentWallet;
import com.sellelia.tipon.old.model.Card;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tiponserver.TiponServer;

/** Jobs 1-3 of issue 11: the wallet and its redeem, the statistics, buying tokens. */
public class WalletJobsTest extends TiponTest {

    /** Picks a drawer row as a finger does and waits for the screen it opens. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T drawer(MainActivity main, int row, Class<T> screen) {
        RecyclerView list = main.findViewById(R.id.list);
        layout(list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return shown(main, screen);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity main, Class<T> screen) {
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
            if (screen.isInstance(x) && x.getView() != null && x.isResumed()) return x;
            Fragment inner = x.isAdded() ? find(x.getChildFragmentManager().getFragments(), screen) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    static void tap(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        settle(50);
    }

    /** The content text of the sweet alert on top, which the test then closes. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no alert", d);
        String s = ((TextView) d.findViewById(R.id.content_text)).getText().toString();
        d.dismiss();
        return s;
    }

    /** A purchase of token pack opt, paid at the billing stand-in by the test's own call, as another device makes it. */
    static void buyTokens(String token, int opt) throws Exception {
        TiponServer.get().markNextPurchasePaid();
        rest("POST", "/tokens/expert", token, new JSONObject().put("opt", String.valueOf(opt)));
    }

    @Test
    public void walletShowsBalanceAndRedeemsToTheCard() throws Exception {
        String token = newUser("walleter", "pass1234").getString("access_token");
        buyTokens(token, 4);
        MainActivity main = loginThroughApp("walleter", "pass1234");
        FragmentWallet wallet = drawer(main, 4, FragmentWallet.class);
        waitUntil("balance", () -> text(wallet, R.id.tv_received_value).equals("1,895"));
        tap(wallet, R.id.btn_wallet_first_layout);
        shown(main, FragmentPaymentInformation.class);

        // With a redeem card (saved on the device and at the server) the redeem form opens.
        rest("POST", "/users/profile/payment_card", token, new JSONObject().put("type", 1).put("email", "walleter@pay.example"));
        SQLite.getInstance().insertOrUpdateCard(new Card("card1", "", "", "", "", Card.TYPE_REDEEM, "Wal", "Leter", "walleter@pay.example"));
        FragmentWallet again = drawer(main, 4, FragmentWallet.class);
        tap(again, R.id.btn_wallet_first_layout);
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.rl_second).getVisibility());
        String[][] refused = {{"1000", "1000", main.getString(R.string.sweet_alert_redeem_error_amount)},
                {"1200", "1300", main.getString(R.string.sweet_alert_redeem_error)}};
        for (String[] r : refused) {
            type(again, R.id.et_amount, r[0]);
            type(again, R.id.et_confirm_amount, r[1]);
            tap(again, R.id.btn_redeem);
            assertEquals(r[2], alert());
        }
        type(again, R.id.et_confirm_amount, "1200");
        tap(again, R.id.btn_redeem);
        waitUntil("redeem result", () -> again.getView().findViewById(R.id.rl_third).getVisibility() == View.VISIBLE);
        assertEquals("12.00", text(again, R.id.tv2));
        assertEquals(695, TiponServer.get().user("walleter").amount);
        waitUntil("new balance", () -> text(again, R.id.tv_received_value).equals("695"));
        drawer(main, 0, FragmentChatList.class);
        FragmentWallet later = drawer(main, 4, FragmentWallet.class);
        waitUntil("last redeem", () -> text(later, R.id.tv_last_redeem_value).equals("1200"));
    }
}
