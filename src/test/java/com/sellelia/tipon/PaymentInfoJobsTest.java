/*
 * Tests the payment information screens reached from the MainActivity drawer after a real login:
 * the personal info form and the redeem card tab of the same pager. Drawer navigation, taps, text
 * entry and alerts come from WalletJobsTest. pick drives the place pickers, and title reads and
 * dismisses the latest dialog. Results are checked in the shown views, in SQLite.getInstance() and
 * in the TiponServer user records and logged requests.
 */
package com.sellelia.tipon;

import static com.sellelia.tipon.WalletJobsTest.drawer;
import static com.sellelia.tipon.WalletJobsTest.tap;
import static com.sellelia.tipon.WalletJobsTest.text;
import static com.sellelia.tipon.WalletJobsTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.FragmentCardInfo;
import com.sellelia.tipon.old.fragment.FragmentPaymentInformation;
import com.sellelia.tipon.old.fragment.FragmentPersonalInfo;
import com.sellelia.tipon.old.model.PersonalInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Map;

import tiponserver.TiponServer;

/** Personal info, and the redeem card. */
public class PaymentInfoJobsTest extends TiponTest {


    /** Taps a picker field and picks the named place from the list the app fills from GeoNames. */
    static void pick(Fragment f, int id, String place) {
        // Items are matched by their string form. After the click it waits until no fragment
        // tagged "Projectile" remains, and fails when the place is not listed.
        tap(f, id);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < d.getListView().getCount(); i++) {
            if (place.equals(String.valueOf(d.getListView().getItemAtPosition(i)))) {
                shadowOf(d).clickOnItem(i);
                waitUntil("GeoNames", () -> f.getActivity().getSupportFragmentManager().findFragmentByTag("Projectile") == null);
                return;
            }
        }
        throw new AssertionError("no " + place + " to pick");
    }

    static String title() {
        // Reads the latest dialog's title and dismisses it, so the next dialog check does not see
        // this one.
        Dialog d = ShadowDialog.getLatestDialog();
        String s = ((TextView) d.findViewById(R.id.title_text)).getText().toString();
        d.dismiss();
        return s;
    }

    @Test
    public void personalInfoIsSavedEncryptedAndEdited() throws Exception {
        newUser("personal", "pass1234");
        MainActivity main = loginThroughApp("personal", "pass1234");
        drawer(main, 6, FragmentPaymentInformation.class);
        FragmentPersonalInfo info = WalletJobsTest.shown(main, FragmentPersonalInfo.class);
        // Adding expands the form, and saving it empty gives the missing-information alert.
        tap(info, R.id.fl_add_info);
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.expandable_part).getVisibility());
        tap(info, R.id.btn_save_personal_info);
        assertEquals("Some required information is missing.", WalletJobsTest.alert());
        enter(info, R.id.et_full_name, "Per Sonal");
        enter(info, R.id.et_address1, "Carrer Gran 1");
        enter(info, R.id.et_postal_code, "08001");
        enter(info, R.id.et_phone, "+34600111222");
        enter(info, R.id.et_mail, "per@mail.example");
        // Places are picked from continent down to city, each after the previous pick's wait
        // finishes.
        pick(info, R.id.et_continent, "Europa");
        pick(info, R.id.et_country, "Spain");
        pick(info, R.id.et_state, "Catalonia");
        pick(info, R.id.et_city, "Barcelona");

        // The birth date picker opens 21 years and a day before today; a child is refused.
        tap(info, R.id.et_dateofbirth);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker p = d.getDatePicker();
        // Both sides count months from 0, as Calendar and DatePicker do, so the compared strings
        // line up.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.YEAR, -21);
        start.add(Calendar.DATE, -1);
        assertEquals(start.get(Calendar.YEAR) + "-" + start.get(Calendar.MONTH) + "-" + start.get(Calendar.DAY_OF_MONTH),
                p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth());
        // A date ten years back, 10 May (month 4 from 0), is a child's birth date.
        d.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 10, 4, 10);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        tap(info, R.id.btn_save_personal_info);
        assertEquals("Some required information is missing.", WalletJobsTest.alert());
        tap(info, R.id.ll_checkbox_over);
        tap(info, R.id.chk_over);
        tap(info, R.id.btn_save_personal_info);
        // Even with the over-age box ticked, saving is refused with the adult title.
        assertEquals(main.getString(R.string.adult), title());

        tap(info, R.id.et_dateofbirth);
        d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(1990, 4, 10);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        tap(info, R.id.ll_checkbox_over); // a new date asks for the age confirmation again
        tap(info, R.id.chk_over);
        tap(info, R.id.btn_save_personal_info);
        waitUntil("saved", () -> text(info, R.id.tv_personal_info_name).equals("Per Sonal"));
        assertEquals("Carrer Gran 1", text(info, R.id.tv_personal_info_address));
        // The server holds the plain values, with the country as the code "ES". The logged request
        // body for the same save holds something other than the plain name.
        Map<String, Object> saved = TiponServer.get().user("personal").personalInfo;
        assertEquals("Per Sonal", saved.get("name"));
        assertEquals("+34600111222", saved.get("phoneNumber"));
        assertEquals("ES", saved.get("country"));
        assertEquals("Barcelona", saved.get("city"));
        Object sent = TiponServer.get().requests("POST", "/users/profile/personal_info").get(0).body.get("name");
        assertNotEquals("Per Sonal", sent);

        tap(info, R.id.btn_edit_personal_info);
        assertEquals("Per Sonal", text(info, R.id.et_full_name));
        assertEquals("Barcelona", text(info, R.id.et_city));
        // The edit form reads the date back as "1990 - 5 - 10", the picker's month 4 shown counted
        // from 1.
        assertEquals("1990 - 5 - 10", text(info, R.id.et_dateofbirth));
    }

    @Test
    public void redeemCardIsAddedEditedAndDeleted() throws Exception {
        newUser("carder", "pass1234");
        MainActivity main = loginThroughApp("carder", "pass1234");
        drawer(main, 6, FragmentPaymentInformation.class);
        ViewPager pager = main.findViewById(R.id.fragment_payment);
        pager.setCurrentItem(1);
        FragmentCardInfo cards = WalletJobsTest.shown(main, FragmentCardInfo.class);
        // Without personal info the card tab points to the personal info form.
        tap(cards, R.id.card_info);
        assertEquals(0, pager.getCurrentItem());

        // Personal info is written straight into the local database instead of through the form,
        // which is enough for the card tab to open its form.
        SQLite.getInstance().insertOrUpdatePersonalInfo(new PersonalInfo("pi", "Europa", "Spain", "ES", "Madrid", "Madrid",
                6255148, 2510769, 3117732, 3117735, "Car Der", "Calle 1", "28001", "600111222", "car@mail.example", "1990 - 1 - 2", true));
        pager.setCurrentItem(1);
        settle(50);
        tap(cards, R.id.fl_add_redeem_card);
        enter(cards, R.id.et_redeem_card_name_payoneer, "Car");
        enter(cards, R.id.et_redeem_card_lastname_payoneer, "Der");
        enter(cards, R.id.et_redeem_card_number_payoneer, "car@pay");
        // Closing and reopening the add form clears it, so the number is typed again.
        tap(cards, R.id.fl_add_redeem_card);
        tap(cards, R.id.fl_add_redeem_card);
        assertEquals("reopening the add form clears it", "", text(cards, R.id.et_redeem_card_number_payoneer));
        enter(cards, R.id.et_redeem_card_number_payoneer, "car@pay");
        // "car@pay" is not accepted as an e-mail, so no card is stored locally.
        tap(cards, R.id.btn_save_redeem_card);
        assertNull("an invalid e-mail is not saved", SQLite.getInstance().getRedeemCard());

        enter(cards, R.id.et_redeem_card_number_payoneer, "car@pay.example");
        // A valid card shows at once from the local save; the server copy arrives later, hence the
        // wait.
        tap(cards, R.id.btn_save_redeem_card);
        assertEquals("car@pay.example", text(cards, R.id.tv_actual_redeem_card_email));
        waitUntil("card at the server", () -> TiponServer.get().user("carder").paymentCard != null);
        assertEquals("Car", TiponServer.get().user("carder").paymentCard.get("name"));

        tap(cards, R.id.btn_edit_redeem_card);
        assertEquals("Car", text(cards, R.id.et_redeem_card_name_payoneer));
        assertEquals("Der", text(cards, R.id.et_redeem_card_lastname_payoneer));
        assertEquals("car@pay.example", text(cards, R.id.et_redeem_card_number_payoneer));
        enter(cards, R.id.et_redeem_card_number_payoneer, "der@pay.example");
        // Saving an edit replaces the card: the local database still holds exactly 1.
        tap(cards, R.id.btn_save_redeem_card);
        assertEquals("der@pay.example", text(cards, R.id.tv_actual_redeem_card_email));
        assertEquals(1, SQLite.getInstance().getAllCards().size());
        waitUntil("edited at the server", () -> "der@pay.example".equals(TiponServer.get().user("carder").paymentCard.get("email")));

        // Deleting removes the local card and shows the add prompt again.
        tap(cards, R.id.btn_delete_redeem_card);
        assertNull(SQLite.getInstance().getRedeemCard());
        assertEquals(View.VISIBLE, cards.getView().findViewById(R.id.tv_add_redeem_card_info).getVisibility());
    }
}
