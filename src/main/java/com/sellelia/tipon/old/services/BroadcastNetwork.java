/*
 * Broadcast receiver whose onReceive does nothing with the broadcast it is given.
 */
package com.sellelia.tipon.old.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellelia.tipon.old.utils.shared.PreferencesManager;

public class BroadcastNetwork extends BroadcastReceiver {

    PreferencesManager preferencesManager;

    @Override
    public void onReceive(Context context, Intent intent) {

    }


}
