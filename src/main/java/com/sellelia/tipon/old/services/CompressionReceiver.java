/*
 * Abstract receiver for compression broadcasts that subclasses turn into onProgress and onFinish
 * calls. Only intents with the compression action are handled. Their "type" extra picks the
 * callback: 0 reports a float progress and 1 reports the media path. Any other type is ignored.
 * Nothing arrives until register has been called with a Context.
 */
package com.sellelia.tipon.old.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class CompressionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent != null && intent.getAction().equals("com.sellelia.tipon.compression.BROADCAST"))
        {
            // A missing "type" extra defaults to 0, so such an intent is handled as progress, with
            // a progress of 0 when that extra is also missing.
            int action = intent.getIntExtra("type", 0);

            switch (action)
            {
                case 0:
                    float progress = intent.getFloatExtra("progress", 0);
                    onProgress(progress);
                    break;

                case 1:
                    String mediaPath = intent.getStringExtra("path");
                    onFinish(mediaPath);
                    break;
            }

        }

    }

    /**
     * Registers this instance for the compression action on the given context; the receiver gets
     * no broadcasts before this call.
     */
    public void register(Context context)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelia.tipon.compression.BROADCAST");
        context.registerReceiver(this, intentFilter);

    }



    public abstract void onProgress(float progress);
    public abstract void onFinish(String videoUri);
}
