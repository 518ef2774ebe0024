// Stand-in for Intel INDE Media Pack's AudioFormatAndroid: an audio format built from its parts.
package com.intel.inde.mp.android;

import com.intel.inde.mp.AudioFormat;

public class AudioFormatAndroid extends AudioFormat {

    public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
        super(mimeType, sampleRate, channelCount);
    }
}
