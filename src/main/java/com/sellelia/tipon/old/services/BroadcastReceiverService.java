/*
 * Logs a fixed tag and starts SocketService on every broadcast it receives, so any sender of this
 * broadcast brings the socket service back up.
 */
package com.sellelia.tipon.old.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Usada para evitar que o serviço seja morto
 */
public class BroadcastReceiverService extends BroadcastReceiver {
    public BroadcastReceiverService() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("YouWillNeverKillMe", "YouWillNeverKillMe");
        showNotification("SOCKET_EVENT", "YouWillNeverKillMe", context);
        // If SocketService is already running, startService delivers one more start command to it
        // instead of creating a second instance.
        Intent intentstart = new Intent(context, SocketService.class);
        context.startService(intentstart);
    }

    private void showNotification(String username, String msg, Context context) {
    }
}
