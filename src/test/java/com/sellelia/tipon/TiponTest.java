package com.sellelia.tipon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.sellelia.tipon.mvp.ui.intro.login.FragmentLogin;
import com.sellelia.tipon.mvp.ui.intro.splash.ActivitySplash;
import com.facebook.Session;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.services.SocketService;
import com.sellelia.tipon.old.utils.ManageFolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import tiponserver.TiponServer;

/**
 * Shared base of the app's tests: the stand-in server for the class, waiting on the main looper
 * while the app's own threads (Volley, socket.io, uploads) answer, users made through the
 * server's REST routes, and a login through the app's own login screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TiponTest {
    @ClassRule public static ExternalResource server = TiponServer.rule();

    /** Runs the main looper until the condition holds, failing after 15 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the app's threads and the main looper run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** A call to the stand-in server's REST API, as another device would make it. */
    public static JSONObject rest(String method, String path, String token, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("tipon.server") + "/api" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return new JSONObject(b.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers and confirms a user on the server; returns its login answer (access_token ...). */
    public static JSONObject newUser(String username, String password) {
        try {
            rest("POST", "/register", null, new JSONObject().put("name", username).put("username", username)
                    .put("email", username + "@mail.example").put("password", password).put("confirm_password", password));
            for (java.util.Map<String, Object> mail : TiponServer.get().mails)
                if (mail.get("to").equals(username + "@mail.example") && "confirm".equals(mail.get("kind")))
                    rest("GET", "/users/confirm/" + mail.get("code"), null, null);
            return rest("POST", "/login", null, new JSONObject().put("username", username).put("password", password));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The server's uid of a user. */
    public static String uid(String username) {
        return TiponServer.get().user(username).uid;
    }

    public static String uid(JSONObject login) {
        try {
            return rest("GET", "/users/self", login.getString("access_token"), null).getJSONObject("data").getString("uid");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The screen in MainActivity's content frame, once its delayed replace (400 ms) has run. */
    public static Fragment shown(MainActivity main) {
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** The user has given the personal info that paid content asks for (an adult's birth date). */
    public static void adult(String username) {
        java.util.Map<String, Object> info = new java.util.HashMap<>();
        info.put("name", username);
        info.put("addrLine1", "Main St 1");
        info.put("zipCode", "10001");
        info.put("email", username + "@mail.example");
        info.put("phoneNumber", "5550100");
        info.put("birthDate", "1980-01-01");
        TiponServer.get().user(username).personalInfo = info;
    }

    /**
     * The device's shared storage is mounted, as on a phone, and stays in one place for the app's
     * lifetime (ManageFolder keeps its path from the first test on).
     */
    public static void mountStorage() {
        new java.io.File(ManageFolder.rootPath).mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(new java.io.File(ManageFolder.rootPath).toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the app at its launcher, as Android does. */
    public static ActivityController<ActivitySplash> startApp() {
        // The person using the device grants what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<ActivitySplash> c = Robolectric.buildActivity(ActivitySplash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The fragment of that class that the activity shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        T found = fragment(a.getSupportFragmentManager().getFragments(), type);
        if (found == null) fail("no " + type.getSimpleName() + " shown");
        return found;
    }

    /** Looks in the pages that a shown fragment holds too. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(List<Fragment> shown, Class<T> type) {
        for (Fragment f : shown) {
            if (type.isInstance(f)) return (T) f;
            T inner = f.isAdded() ? fragment(f.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The app's SocketService, created and bound as Android does when a screen binds it. */
    public static SocketService socketService;

    public static SocketService hostSocketService() {
        if (socketService == null) {
            socketService = Robolectric.buildService(SocketService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), SocketService.class), socketService.onBind(null));
        }
        return socketService;
    }

    /**
     * Each test is a new process of the app: the static state of this one (database, Facebook session,
     * notification queues) is let go before the next test's application is created.
     */
    @After
    public void endProcess() throws Exception {
        for (String field : new String[]{"SQLite.sInstance", "UpdateNetwork.isUpdatingContacts", "NotificationHandler.tsUser",
                "NotificationHandler.eventsQueue", "NotificationHandler.tsUserBroadcasting"}) {
            Class<?> c = field.startsWith("Notif") ? NotificationHandler.class : field.startsWith("SQL") ? SQLite.class : UpdateNetwork.class;
            java.lang.reflect.Field f = c.getDeclaredField(field.substring(field.indexOf('.') + 1));
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        Session.setActiveSession(null);
    }

    @After
    public void stopSocketService() {
        if (socketService != null) socketService.onDestroy();
        socketService = null;
    }

    /** Logs the user in through the login page of the app's start; returns the MainActivity it opens. */
    public static MainActivity loginThroughApp(String username, String password) {
        ActivitySplash splash = startApp().get();
        click(splash, R.id.btn_login);
        View login = fragment(splash, FragmentLogin.class).getView();
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        waitUntil("MainActivity to open", () -> {
            Intent i = shadowOf(splash).getNextStartedActivity();
            if (i != null && MainActivity.class.getName().equals(i.getComponent().getClassName())) next[0] = i;
            return next[0] != null;
        });
        hostSocketService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }
}
