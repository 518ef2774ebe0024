/*
 * init stores the application and the error activity class in static fields and installs a default
 * handler that reads them at crash time, so init must run before any crash is to be caught. The
 * time of each crash is kept in shared preferences, so the loop check still works after the
 * process has been killed. getErrorDetails reads back the extra that the handler writes.
 * restartApplicationWithIntent and closeApplication both finish the given activity and then kill
 * the current process.
 */
package com.sellelia.tipon.mvp.ui.oncrash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches uncaught exceptions and opens the error activity with the crash details as JSON, then
 * ends the crashed process. A crash within CRASH_LOOP_MILLIS of the last one is passed on to the
 * handler that was installed before, so a crash in the error screen cannot loop.
 */
public class CustomOnCrash {

    /**
     * The handler writes the JSON text under this key and getErrorDetails reads it from the same
     * key.
     */
    private static final String EXTRA_ERROR_DETAILS = "com.sellelia.tipon.oncrash.ERROR_DETAILS";
    private static final String PREFERENCES = "custom_on_crash";
    private static final String KEY_LAST_CRASH = "last_crash_timestamp";
    private static final long CRASH_LOOP_MILLIS = 3000;

    private static Application application;
    private static Class<? extends Activity> errorActivityClass;

    public static void init(Application app, Class<? extends Activity> errorActivity) {
        application = app;
        errorActivityClass = errorActivity;
        // Captured before it is replaced, so that a repeated crash can be handed to it; it is null
        // when no handler was set.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                // Reads 0 when no crash is stored, so the first crash's difference is the whole
                // current time and never counts as a loop.
                long last = preferences.getLong(KEY_LAST_CRASH, 0);
                // commit writes synchronously, so the new timestamp is stored before killProcess
                // below ends the process.
                preferences.edit().putLong(KEY_LAST_CRASH, now).commit();
                // Example: with a stored crash at 10000 ms, a crash at 12000 ms is 2000 ms apart,
                // under 3000, and goes to the previous handler; a crash at 13000 ms opens the
                // error screen.
                if (now - last < CRASH_LOOP_MILLIS) {
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                    return;
                }
                Intent intent = new Intent(application, errorActivityClass);
                intent.putExtra(EXTRA_ERROR_DETAILS, buildErrorDetails(thread, throwable).toString());
                // NEW_TASK is required to start an activity from the application context;
                // CLEAR_TASK removes the activities of the task that crashed.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                application.startActivity(intent);
                Process.killProcess(Process.myPid());
            }
        });
    }

    /**
     * The crash details the error activity was opened with, as a JSON string; "{}" when it was
     * opened without them.
     */
    public static String getErrorDetails(Intent intent) {
        String details = intent == null ? null : intent.getStringExtra(EXTRA_ERROR_DETAILS);
        return details == null ? "{}" : details;
    }

    /**
     * Starts the app again from its launcher activity in a new task and ends this process.
     */
    public static void restartApplicationWithIntent(Activity activity) {
        // Returns null when the package has no launcher activity; in that case the process is only
        // killed.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        activity.finish();
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
        Process.killProcess(Process.myPid());
    }

    public static void closeApplication(Activity activity) {
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    private static JSONObject buildErrorDetails(Thread thread, Throwable throwable) {
        JSONObject details = new JSONObject();
        StringWriter stackTrace = new StringWriter();
        // The stack trace is rendered into a string before the try, so it does not depend on the
        // JSON calls below.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        try {
            details.put("exception", throwable.getClass().getName());
            // String.valueOf turns a null message into the text "null" instead of leaving the key
            // out.
            details.put("message", String.valueOf(throwable.getMessage()));
            details.put("stack_trace", stackTrace.toString());
            details.put("thread", thread.getName());
            // Local time with a numeric zone offset such as +0100; Locale.US keeps the digits
            // ASCII on every device.
            details.put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
            details.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            details.put("android_version", Build.VERSION.RELEASE);
            details.put("sdk", Build.VERSION.SDK_INT);
            // A failed version lookup is ignored, so the other fields are still sent and
            // app_version is simply absent.
            try {
                PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                details.put("app_version", info.versionName);
            } catch (Exception ignored) {
            }
        } catch (JSONException e) {
            // A JSONException stops the filling; the fields already put stay in the returned
            // object.
            e.printStackTrace();
        }
        return details;
    }
}
