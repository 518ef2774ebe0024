// Stand-in for Google Play services' GcmPubSub: accepts topic subscriptions and records them on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the topics each token subscribed to in this app's private preferences.
 */
public class GcmPubSub {

    private static final String PREFS = "com.google.android.gms.gcm.stub";

    private final SharedPreferences preferences;

    private GcmPubSub(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /** Topics have the form "/topics/<name>", name made of [a-zA-Z0-9-_.~%]. */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty())
            throw new IllegalArgumentException("Invalid registration token: " + registrationToken);
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9\\-_.~%]{1,900}"))
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        Set<String> topics = new HashSet<>(preferences.getStringSet(registrationToken, new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet(registrationToken, topics).apply();
    }
}
