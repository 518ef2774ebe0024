/*
 * Starts SocketService whenever a broadcast arrives, but only while
 * PreferencesManager.checkLogin() returns true.
 */
package com.sellelia.tipon.old.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellelia.tipon.old.utils.shared.PreferencesManager;

public class BootUpReceiver extends BroadcastReceiver {

    public BootUpReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesManager prefs = new PreferencesManager();
        if(prefs.checkLogin()) {
            Intent intentstart = new Intent(context, SocketService.class);
            context.startService(intentstart);
        }
    }
}
