// Stand-in for the OpenTok SDK's BaseAudioDevice: an audio device the app may hand to AudioDeviceManager.
package com.opentok.android;

/** No audio flows in the stand-in, so a device needs no members. */
public abstract class BaseAudioDevice {
}
