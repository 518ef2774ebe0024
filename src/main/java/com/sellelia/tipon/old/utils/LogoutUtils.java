/*
 * Signs the user out, but only while a network connection is available; offline it does nothing.
 * It closes any active Facebook session and clears its token, posts a logout request to the
 * server, resets the stored login state, finishes the calling screen, and opens the splash screen.
 * The context must be an Activity because it is cast to one to be finished.
 */
package com.sellelia.tipon.old.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.Session;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.mvp.ui.intro.splash.ActivitySplash;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import org.json.JSONObject;

public class LogoutUtils {

    public static void forceLogout(Context context){
        if (NetworkState.isNetworkConnected(context)) {
            Session activeSession = Session.getActiveSession();
            if (activeSession != null) {
                if (activeSession.isOpened()) {
                    activeSession.closeAndClearTokenInformation();
                    activeSession.close();
                    logOutService(context);
                } else {
                    activeSession.closeAndClearTokenInformation();
                    activeSession.close();
                    logOutService(context);
                }
                // With an active session the logout request is posted twice, once inside the
                // branch and once here after the preferences are reset. Without a session, the
                // preferences are reset twice and the request is posted once.
                refreshPreferences(context);
                logOutService(context);
                ((Activity) context).finish();
                Intent i = new Intent(context, ActivitySplash.class);
                context.startActivity(i);
            } else{
                refreshPreferences(context);
                refreshPreferences(context);
                logOutService(context);
                ((Activity) context).finish();
                Intent i= new Intent(context,ActivitySplash.class);
                context.startActivity(i);
            }

        }
    }

    private static void refreshPreferences(Context context){
        PreferencesManager preferencesManager = new PreferencesManager(context);
        preferencesManager.putIsLoggedIn(false);
        preferencesManager.clearLogout();
    }

    /**
     * The Authorization header is built from the stored token when this method is called, so where
     * it runs relative to refreshPreferences decides which stored value is sent. Both the response
     * and any error are ignored.
     */
    private static void logOutService(Context context) {
        Projectile.start()
                .method(Method.POST)
                .target(Routes.LOGOUT)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + new PreferencesManager(context).getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {

                    }

                    @Override
                    public void onError(JSONObject jsonObject) {

                    }
                })
                .fire();
    }

}
