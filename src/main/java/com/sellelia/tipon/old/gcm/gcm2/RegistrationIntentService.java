package com.sellelia.tipon.old.gcm.gcm2;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.mvp.utils.log.TLog;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    private PreferencesManager preferencesManager;
    private static final String[] TOPICS = {"tipon", "android"};

    private static final String[] TOPICSDEBUG = {"tipon", "debug", "android"};


    public RegistrationIntentService() {
        super(TAG);
        preferencesManager = new PreferencesManager();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locks on the interned TAG literal, so registrations in this process run one at a
            // time.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                        "GCM", null);
                // Send new InstanceID to Server
                sendRegistrationToServer(token);
                // Subscribe to topic channels
                subscribeTopics(token);
                // You should store a boolean that indicates whether the generated token has been
                // sent to your server. If the boolean is false, send the token to your server,
                // otherwise your server should have already received the token.
                preferencesManager.setRegId(token);
                // The flag is set to true only once the server accepts the token. Any exception
                // sets the flag to false instead.
            }
        } catch (Exception e) {
//          If an exception happens while fetching the new token or updating our registration data
//          on a third-party server, this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        // Sent after both success and failure, so receivers must check SENT_TOKEN_TO_SERVER to
        // tell which occurred.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Persist registration to third-party servers.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Without a network connection, the POST is skipped entirely.
        if (NetworkState.isNetworkConnected(this)) {
            // The Authorization header carries the stored API token, not the GCM token being
            // registered.
            String tokenApi = preferencesManager.getDeprecatedToken();
            JSONObject json = new JSONObject();
            try {
                json.put("key", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TLog.e("PUTA", "En sendRegistrarionToServer");
            // The request is asynchronous; its callbacks may run after onHandleIntent has
            // returned.
            Projectile.start()
                    .method(Method.POST)
                    .target(Routes.REGISTER_REGID)
                    .body(json)
                    .header("Authorization", "Bearer " + tokenApi) //"Bearer" + token impresindible
                    .response(new ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("PUTA", "Respuesta del GCM: " + response);
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                    .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
                            executionFinishedPost(response);
                        }

                        @Override
                        public void onError(JSONObject error) {
                            Log.e("PUTA", "Error JSONObject: " + error);
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                    .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
                        }
                    })
                    .fire();


        } else {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }

    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        // Only TOPICS is subscribed. The first IOException stops the remaining subscriptions and
        // goes to the catch in onHandleIntent.
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    /**
     * A response without a "service" field throws JSONException, which is only logged.
     */
    public void executionFinishedPost(JSONObject out) {
        try {
            String service = out.getString("service");
            if (service.equals("registerDevice")) {

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
