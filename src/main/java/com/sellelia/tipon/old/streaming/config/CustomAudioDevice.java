package com.sellelia.tipon.old.streaming.config;

import android.content.Context;

import com.opentok.android.BaseAudioDevice;

/**
 * The audio device that broadcasts hand to OpenTok's AudioDeviceManager before connecting. The
 * stand-in SDK moves no audio, so the device needs nothing from its context.
 */
public class CustomAudioDevice extends BaseAudioDevice {

    public CustomAudioDevice(Context context) {
    }
}
