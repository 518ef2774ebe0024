/*
 * Drives the app's intro screens end to end under Robolectric. Most tests first seed users,
 * contacts or settings on the TiponServer through newUser, rest or its public fields, then start
 * the app with startApp. They fill fields, tap buttons and wait until the expected dialog, field
 * error or next activity appears. Small static helpers read the latest SweetAlert dialog, find
 * pager pages and fragments, and catch the next started activity, which next builds and sets up
 * itself. Outcomes are checked in TiponServer.get(), in PreferencesManager and in
 * SQLite.getInstance().
 */
package com.sellelia.tipon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.sellelia.tipon.mvp.ui.intro.forgot.FragmentForgot;
import com.sellelia.tipon.mvp.ui.intro.login.FragmentLogin;
import com.sellelia.tipon.mvp.ui.intro.register.FragmentRegister;
import com.sellelia.tipon.mvp.ui.intro.splash.ActivitySplash;
import com.sellelia.tipon.mvp.ui.oncrash.ErrorActivity;
import com.sellelia.tipon.mvp.ui.preview.profile.FragmentPreviewProfile;
import com.sellelia.tipon.mvp.ui.suggest.friends.ActivitySuggestedFriends;
import com.sellelia.tipon.mvp.ui.suggest.update.ActivityUpdate;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.services.SocketService;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;

import cn.pedant.SweetAlert.SweetAlertDialog;
import tiponserver.TiponServer;

/** The intro's jobs from the app's start, against the stand-in server. */
public class IntroJobsTest extends TiponTest {

    /** Each test is a fresh start of the app's process: no database helper or session left over. */


    static String str(int id) {
        // Resolves a string resource through the application, so expected texts follow the app's
        // resources instead of copies in the test.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** "title: content" of the SweetAlert shown last, "" when none shows. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a SweetAlertDialog that is still showing counts. Any other dialog, a dismissed one
        // or none gives "", so awaitAlert keeps waiting instead of matching a stale alert.
        if (!(d instanceof SweetAlertDialog) || !d.isShowing()) return "";
        return ((TextView) d.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText() + ": "
                + ((TextView) d.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText();
    }

    static void awaitAlert(String title, String content) {
        // Polls alert() until it reads exactly "title: content". On timeout the error is rethrown
        // with the alert actually shown appended, e.g. "; shown: []" when none is up.
        try { waitUntil("alert " + content, () -> alert().equals(title + ": " + content)); }
        catch (AssertionError e) { throw new AssertionError(e.getMessage() + "; shown: [" + alert() + "]"); }
    }

    static void confirmAlert() {
        // Taps the confirm button inside the latest dialog's content view. Because tap idles the
        // looper afterwards, the confirm callback has run before the next step.
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), cn.pedant.SweetAlert.R.id.confirm_button);
    }

    /** A tap; the main looper then runs, as between two taps of a person. */
    static void tap(View in, int id) {
        in.findViewById(id).performClick();
        // Running the queued main-thread work lets the fragment transactions, page changes and
        // dialogs started by the click appear before the test inspects them.
        ShadowLooper.idleMainLooper();
    }

    static View page(FragmentActivity a, Class<? extends android.support.v4.app.Fragment> type) {
        // Tests look up fields in the fragment's own view, not in the activity. The splash button
        // bar and the login page both hold a btn_register, and an activity-wide lookup could hit
        // the wrong one.
        return fragment(a, type).getView();
    }

    static void fill(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    static CharSequence error(View v, int id) {
        return ((EditText) v.findViewById(id)).getError();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // A one-element array carries the matching intent out of the lambda.
        Intent[] next = new Intent[1];
        waitUntil(type.getSimpleName() + " to open", () -> {
            // Each poll pops one started-activity intent of `from`, so intents for other
            // activities are consumed and skipped for good.
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && type.getName().equals(i.getComponent().getClassName())) next[0] = i;
            return next[0] != null;
        });
        // For MainActivity the socket service is hosted before setup() runs the activity's create,
        // start and resume.
        if (type == MainActivity.class) hostSocketService();
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    static int current(ActivitySplash s) {
        // Index of the shown splash page. The tests treat 4 as the login page and 5 as the
        // register page.
        return ((android.support.v4.view.ViewPager) s.findViewById(R.id.cvp_slider)).getCurrentItem();
    }

    @Test
    public void introSlidesAndTheirButtons() {
        ActivitySplash splash = startApp().get();
        View buttons = splash.findViewById(R.id.ll_buttons_splash);
        // The splash bar's register button jumps straight to page 5, skipping the slides.
        tap(buttons, R.id.btn_register);
        assertEquals(5, current(splash));
        // Back from register lands on page 4, login, where the splash button bar is hidden.
        splash.onBackPressed();
        assertEquals("back from register returns to login", 4, current(splash));
        assertEquals(View.GONE, buttons.getVisibility());
        tap(page(splash, FragmentLogin.class), R.id.btn_register);
        assertEquals(5, current(splash));

        android.support.v4.view.ViewPager pager = splash.findViewById(R.id.cvp_slider);
        String[] keywords = {"chat", "snaps", "destroy", "tokens"};
        // Pages 0 to 3 are the slides, each with one bold keyword, e.g. "chat" on page 0, while
        // its last character stays regular.
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            TextView tv = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, i))
                    .getView().findViewById(R.id.tv_background_row_viewpager);
            Spanned text = (Spanned) tv.getText();
            int at = text.toString().indexOf(keywords[i]);
            assertTrue(bold(text, at));
            assertFalse("the rest stays regular", bold(text, text.length() - 1));
        }
        // Back on a slide the button bar shows again, and its login button opens page 4.
        assertEquals(View.VISIBLE, buttons.getVisibility());
        tap(buttons, R.id.btn_login);
        assertEquals(4, current(splash));
    }

    /** Whether the text at that index is drawn in the bold face. */
    static boolean bold(Spanned text, int at) {
        TextPaint paint = new TextPaint();
        // Applies every metric-affecting span covering that one character to a fresh paint, as
        // layout would. The resulting typeface is then compared by identity with the shared bold
        // Roboto instance, so a character with no such span leaves it null and reads as not bold.
        for (MetricAffectingSpan span : text.getSpans(at, at + 1, MetricAffectingSpan.class)) span.updateMeasureState(paint);
        return paint.getTypeface() != null && paint.getTypeface() == TypeFace.tfRobotoBold;
    }

    @Test
    public void logInWithUsernameAndPassword() throws Exception {
        JSONObject friend = newUser("mate01", "pass1234"), me = newUser("loginer", "pass1234");
        // Invites are posted in both directions between mate01 and loginer; the later database
        // check expects mate01 stored as loginer's friend.
        rest("POST", "/contacts", friend.getString("access_token"), new JSONObject().put("friendId", uid("loginer")).put("status", "invite"));
        rest("POST", "/contacts", me.getString("access_token"), new JSONObject().put("friendId", uid("mate01")).put("status", "invite"));
        rest("POST", "/users/profile/personal_info", me.getString("access_token"), new JSONObject().put("name", "Lo Giner")
                .put("addrLine1", "1 Road").put("zipCode", "1000").put("email", "loginer@mail.example").put("phoneNumber", "555").put("birthDate", "1990-02-03"));
        // Registered only through /register, this account stays unconfirmed and drives the
        // confirmation alert below.
        rest("POST", "/register", null, new JSONObject().put("name", "unconfirmed").put("username", "unconf").put("email", "unconf@mail.example")
                .put("password", "pass1234").put("confirm_password", "pass1234"));

        ActivitySplash splash = startApp().get();
        click(splash, R.id.btn_login);
        View login = page(splash, FragmentLogin.class);
        fill(login, R.id.et_username, "abc");
        fill(login, R.id.et_password, "password");
        // "abc" and "password" are refused before any request, each field getting its own error
        // text, while "pass1234" passes later.
        tap(login, R.id.btn_login);
        assertEquals(str(R.string.fragment_login_require_message4), String.valueOf(error(login, R.id.et_username)));
        assertEquals(str(R.string.fragment_login_paswword_strength), String.valueOf(error(login, R.id.et_password)));

        fill(login, R.id.et_username, "loginer");
        fill(login, R.id.et_password, "wrong1234");
        tap(login, R.id.btn_login);
        // A wrong password reaches the server and comes back as the access error alert.
        awaitAlert(str(R.string.fragment_login_error), str(R.string.fragment_login_error_access));

        fill(login, R.id.et_username, "unconf");
        fill(login, R.id.et_password, "pass1234");
        tap(login, R.id.btn_login);
        awaitAlert(str(R.string.fragment_login_error), str(R.string.fragment_login_confirm_email));
        // The unconfirmed account gets its own alert, and confirming it opens the forgot page.
        confirmAlert();
        assertNotNull(fragment(splash, FragmentForgot.class));

        // After a real login, the preferences, the local database and the started services are
        // checked for what the login stored.
        loginThroughApp("loginer", "pass1234");
        PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        assertTrue(prefs.checkLogin());
        assertEquals(uid("loginer"), prefs.getUserUID());
        assertEquals("loginer", prefs.getUsername());
        assertEquals("the stored token is the server's", "loginer",
                rest("GET", "/users/self", prefs.getDeprecatedToken(), null).getJSONObject("data").getString("username"));
        SQLite db = SQLite.getInstance();
        assertEquals("loginer", db.getProfile().getUsername());
        assertNotNull(db.getWallet());
        assertEquals("mate01", db.getFriend(uid("mate01")).getUsername());
        PersonalInfo info = db.getAllPersonalInfo().get(0);
        assertEquals("Lo Giner", info.getFullName());
        assertEquals("1990-02-03", info.getBirthDate());
        assertTrue(startedServices().contains(SocketService.class.getName()));
    }

    static java.util.List<String> startedServices() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Pops every started-service intent recorded for the application, so a second call only
        // sees services started since the first.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }


    /** The sign-in service's part: a session opened with a made-up token, as the SDK would. */
    static void facebookSignsIn(ActivityController<ActivitySplash> c, String token) {
        // Opens the login page and taps the Facebook button, then opens the SDK's active session
        // directly with a token valid for one hour (3600000 ms).
        click(c.get(), R.id.btn_login);
        tap(page(c.get(), FragmentLogin.class), R.id.btn_fancy_facebook_login);
        AccessToken t = AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000), new Date(),
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email", "public_profile"));
        Session.openActiveSessionWithAccessToken(c.get(), t, null);
        // Pause and resume run the splash lifecycle callbacks again now that the session is open.
        c.pause().resume();
    }

    @Test
    public void logInWithFacebook() {
        newUser("taken01", "pass1234");
        // The server maps this token to the e-mail of the existing user taken01, so the sign-in
        // must be refused with the alert below.
        TiponServer.get().facebookEmails.put("fbtoken-taken", "taken01@mail.example");
        ActivityController<ActivitySplash> c = startApp();
        facebookSignsIn(c, "fbtoken-taken");
        awaitAlert(str(R.string.fragment_login_error), "Another account already uses the email address of your Facebook account.");

        // A fresh app start for the second sign-in, which must reach MainActivity with a server
        // user holding that token and the same username as the stored profile.
        c = startApp();
        facebookSignsIn(c, "fbtoken-new");
        next(c.get(), MainActivity.class);
        PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        TiponServer.User fb = TiponServer.get().users.get(prefs.getUserUID());
        assertEquals("fbtoken-new", fb.facebookToken);
        assertEquals(fb.username, SQLite.getInstance().getProfile().getUsername());
    }

    @Test
    public void register() {
        newUser("regtaken", "pass1234");
        ActivitySplash splash = startApp().get();
        tap(splash.findViewById(R.id.ll_buttons_splash), R.id.btn_register);
        View form = page(splash, FragmentRegister.class);
        // Every field is invalid at once, and one tap marks each with its own error.
        fill(form, R.id.et_name, "Rob");
        fill(form, R.id.et_email, "rob@");
        fill(form, R.id.et_username, "rob");
        fill(form, R.id.et_password, "short");
        fill(form, R.id.et_confirm_password, "other");
        tap(form, R.id.btn_fancy_register);
        assertEquals(str(R.string.required_message6), String.valueOf(error(form, R.id.et_name)));
        assertEquals(str(R.string.invalid_email), String.valueOf(error(form, R.id.et_email)));
        assertEquals(str(R.string.required_message4), String.valueOf(error(form, R.id.et_username)));
        assertEquals(str(R.string.password_strength), String.valueOf(error(form, R.id.et_password)));
        assertEquals(str(R.string.password_mismatch), String.valueOf(error(form, R.id.et_confirm_password)));

        fill(form, R.id.et_name, "Robert Reg");
        fill(form, R.id.et_email, "robert@mail.example");
        fill(form, R.id.et_username, "regtaken");
        fill(form, R.id.et_password, "pass1234");
        fill(form, R.id.et_confirm_password, "pass1234");
        // Errors from the failed attempt stay on the fields until cleared. Without this reset, the
        // later null checks on the free fields would see the old errors.
        for (int id : new int[]{R.id.et_name, R.id.et_email, R.id.et_username, R.id.et_password, R.id.et_confirm_password})
            ((EditText) form.findViewById(id)).setError(null);
        tap(form, R.id.btn_fancy_register);
        // The server answer arrives asynchronously, so the test waits for the username error. Only
        // that field is marked; the e-mail stays clear.
        waitUntil("the taken username", () -> error(form, R.id.et_username) != null);
        assertEquals(str(R.string.exits_user), error(form, R.id.et_username).toString());
        assertEquals("the e-mail is free", null, error(form, R.id.et_email));

        fill(form, R.id.et_username, "robert");
        fill(form, R.id.et_email, "regtaken@mail.example");
        ((EditText) form.findViewById(R.id.et_username)).setError(null);
        tap(form, R.id.btn_fancy_register);
        waitUntil("the taken e-mail", () -> error(form, R.id.et_email) != null);
        assertEquals(str(R.string.fragment_register_email_exists), error(form, R.id.et_email).toString());
        assertEquals("the username is free", null, error(form, R.id.et_username));

        fill(form, R.id.et_email, "robert@mail.example");
        tap(form, R.id.btn_fancy_register);
        // Success stores the user at the server with the given e-mail, and confirming the alert
        // returns to login, page 4.
        awaitAlert(str(R.string.success), str(R.string.fragment_register_success));
        assertEquals("robert@mail.example", TiponServer.get().users.get(uid("robert")).email);
        confirmAlert();
        assertEquals(4, current(splash));
    }

    @Test
    public void forgotPasswordAndResendConfirmation() throws Exception {
        newUser("forgetter", "pass1234");
        rest("POST", "/register", null, new JSONObject().put("name", "unconfirmed2").put("username", "unconf2").put("email", "unconf+2@mail.example")
                .put("password", "pass1234").put("confirm_password", "pass1234"));
        ActivitySplash splash = startApp().get();
        click(splash, R.id.btn_login);
        // The forgot link is a ClickableSpan in the login text, so its onClick is called directly,
        // and the looper then runs to show the forgot page.
        TextView forgot = page(splash, FragmentLogin.class).findViewById(R.id.tv_forgot);
        ((Spanned) forgot.getText()).getSpans(0, forgot.length(), android.text.style.ClickableSpan.class)[0].onClick(forgot);
        ShadowLooper.idleMainLooper();
        View form = page(splash, FragmentForgot.class);
        // "nomail" fails the local e-mail format check before any request.
        fill(form, R.id.et_email, "nomail");
        tap(form, R.id.btn_fancy_reset_password);
        assertEquals(str(R.string.fragment_forgot_invalid_email), String.valueOf(error(form, R.id.et_email)));

        fill(form, R.id.et_email, "nobody@mail.example");
        tap(form, R.id.btn_fancy_reset_password);
        // A well-formed address that belongs to no user comes back from the server as an error
        // alert.
        awaitAlert(str(R.string.fragment_forgot_error), str(R.string.fragment_forgot_email_error));

        fill(form, R.id.et_email, "forgetter@mail.example");
        tap(form, R.id.btn_fancy_reset_password);
        awaitAlert(str(R.string.fragment_forgot_password_mail_sent), str(R.string.fragment_forgot_password_mail_check));
        // The server records each mail with "to" and "kind", and a reset mail must exist for this
        // address.
        assertTrue(TiponServer.get().mails.stream().anyMatch(m -> m.get("to").equals("forgetter@mail.example") && m.get("kind").equals("reset")));
        confirmAlert();

        // Back to login and through the same link again; the forgot view fetched earlier is
        // reused.
        click(splash, R.id.btn_login);
        ((Spanned) forgot.getText()).getSpans(0, forgot.length(), android.text.style.ClickableSpan.class)[0].onClick(forgot);
        ShadowLooper.idleMainLooper();
        View again = page(splash, FragmentForgot.class);
        fill(again, R.id.et_email, "unconf+2@mail.example");
        tap(again, R.id.btn_fancy_reset_password);
        // For an unconfirmed account the reset is refused, and after the alert the page shows its
        // confirmation section.
        awaitAlert(str(R.string.fragment_forgot_error), str(R.string.fragment_forgot_confirm_email));
        confirmAlert();
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_confirmation_email).getVisibility());
        // Counts mails to this address before and after the resend, so exactly one new mail is
        // proved, e.g. 1 before and 2 after.
        long before = TiponServer.get().mails.stream().filter(m -> m.get("to").equals("unconf+2@mail.example")).count();
        tap(again, R.id.btn_fancy_send_email);
        awaitAlert(str(R.string.fragment_forgot_confirmation_sent), str(R.string.fragment_forgot_confirmation_sent_message));
        assertEquals(before + 1, TiponServer.get().mails.stream().filter(m -> m.get("to").equals("unconf+2@mail.example")).count());
    }

    @Test
    public void forcedUpdate() {
        newUser("updater", "pass1234");
        // The server minimum version is raised for this test and put back to 1 in finally, even
        // when an assertion fails.
        TiponServer.get().minVersion = 39;
        try {
            MainActivity main = loginThroughApp("updater", "pass1234");
            // After login the app leaves MainActivity for the splash with the login cleared, then
            // opens the update screen.
            ActivitySplash splash = next(main, ActivitySplash.class);
            assertFalse(new PreferencesManager(splash).checkLogin());
            ActivityUpdate update = next(splash, ActivityUpdate.class);
            click(update, R.id.btn_update);
            // The update button starts a view intent on the store page for this package.
            Intent store = shadowOf(update).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("http://play.google.com/store/apps/details?id=com.sellelia.tipon", store.getDataString());
            assertTrue(new PreferencesManager(update).isVersionEnabled());
        } finally {
            TiponServer.get().minVersion = 1;
        }
    }

    @Test
    public void crashScreen() {
        ActivitySplash splash = startApp().get();
        // Calls the default uncaught-exception handler directly, as a crash would, without
        // throwing. The test expects it to open ErrorActivity and send a report.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("broken on purpose"));
        ErrorActivity error = next(splash, ErrorActivity.class);
        // The report reaches the server asynchronously, so the test waits until at least one is
        // recorded.
        waitUntil("the crash report", () -> !TiponServer.get().crashReports.isEmpty());
        assertTrue(TiponServer.get().crashReports.get(0).get("report").toString().contains("broken on purpose"));
        // Restart starts the splash and finishes the error screen. A second instance, built
        // without an intent, only finishes on close.
        click(error, R.id.btn_restart_app);
        assertEquals(ActivitySplash.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        assertTrue(error.isFinishing());
        ErrorActivity again = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        click(again, R.id.btn_close_app);
        assertTrue(again.isFinishing());
    }

    /** The row of that user in the suggested list, tapped; returns the preview it opens. */
    static View preview(ActivitySuggestedFriends s, String username) {
        RecyclerView rv = s.findViewById(R.id.rv_list_contacts);
        // Measuring and laying out the list at 480 by 4000 px makes the RecyclerView bind rows
        // without a real screen. Only rows that fit in that height can be found.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (username.equals(((TextView) row.findViewById(R.id.tv_username)).getText().toString())) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return fragment(s, FragmentPreviewProfile.class).getView();
            }
        }
        throw new AssertionError(username + " is not suggested");
    }

    static String relation(String a, String b) {
        // Relations are keyed "uidA|uidB" in that order. A missing key gives null, which the tests
        // read as no relation.
        return TiponServer.get().relations.get(uid(a) + "|" + uid(b));
    }

    static void action(View preview, int id, String label) {
        // Taps an action and waits until the preview's relation label shows the expected text,
        // since the change goes through the server.
        tap(preview, id);
        waitUntil(label, () -> label.equals(((TextView) preview.findViewById(R.id.tv_type_relation)).getText().toString()));
    }

    @Test
    public void suggestedFriendsAndProfilePreview() throws Exception {
        newUser("sugga", "pass1234");
        // suggb's profile is priced 50 tokens, which the buy steps below rely on.
        rest("PUT", "/users/profile", newUser("suggb", "pass1234").getString("access_token"), new JSONObject().put("price", 50));
        newUser("suggme", "pass1234");
        ActivitySuggestedFriends s = next(loginThroughApp("suggme", "pass1234"), ActivitySuggestedFriends.class);
        // After login the app goes on to suggested friends, and the list fills asynchronously.
        waitUntil("the top list", () -> ((RecyclerView) s.findViewById(R.id.rv_list_contacts)).getAdapter().getItemCount() > 0);

        View a = preview(s, "sugga");
        ((EditText) a.findViewById(R.id.et_message)).setText("hello");
        // Invite with a message, cancel, block and unblock in turn, each checked both in the label
        // and in the server relation.
        action(a, R.id.ll_action_send, str(R.string.invited_friend));
        assertEquals("Invited", relation("suggme", "sugga"));
        assertEquals("hello", TiponServer.get().inviteMessages.get(uid("suggme") + "|" + uid("sugga")));
        action(a, R.id.ll_action_cancel, str(R.string.friends_nofriend));
        assertEquals(null, relation("suggme", "sugga"));
        action(a, R.id.ll_action_block, str(R.string.blocked_friend));
        assertEquals("Blocked", relation("suggme", "sugga"));
        action(a, R.id.ll_action_unblock, str(R.string.friends_nofriend));
        assertEquals(null, relation("suggme", "sugga"));
        fragment(s, FragmentPreviewProfile.class).dismiss();
        ShadowLooper.idleMainLooper();

        View b = preview(s, "suggb");
        assertEquals("50", ((TextView) b.findViewById(R.id.tv_cost)).getText().toString());
        // The first buy is confirmed with too few tokens and ends in the no-tokens alert.
        tap(b, R.id.ll_action_buy);
        confirmAlert();
        awaitAlert(str(R.string.sweet_alert_no_enough_tokens), str(R.string.sweet_alert_get_tokens));
        ShadowDialog.getLatestDialog().dismiss();
        // With 60 tokens the 50-token buy succeeds: the relation becomes Friends and 60 - 50 = 10
        // tokens remain.
        TiponServer.get().users.get(uid("suggme")).amount = 60;
        tap(b, R.id.ll_action_buy);
        confirmAlert();
        awaitAlert(str(R.string.sweet_alert_get_profile_title), str(R.string.sweet_alert_get_profile_context));
        assertEquals("Friends", relation("suggme", "suggb"));
        assertEquals(10, TiponServer.get().users.get(uid("suggme")).amount);
        assertEquals(str(R.string.friends_friend), ((TextView) b.findViewById(R.id.tv_type_relation)).getText().toString());
    }
}
