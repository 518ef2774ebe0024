// Stand-in for the OpenTok SDK's AudioDeviceManager: holds the audio device sessions use.
package com.opentok.android;

public class AudioDeviceManager {

    private static BaseAudioDevice audioDevice;

    public static void setAudioDevice(BaseAudioDevice device) {
        audioDevice = device;
    }
}
