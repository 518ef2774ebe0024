// Stand-in for Intel INDE Media Pack's AudioFormat: an audio track's format.
package com.intel.inde.mp;

public abstract class AudioFormat {

    protected final String mimeType;
    protected final int sampleRate;
    protected final int channelCount;
    protected int bitrateInBytes;
    protected int profile;

    protected AudioFormat(String mimeType, int sampleRate, int channelCount) {
        this.mimeType = mimeType;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public void setAudioBitrateInBytes(int bitrateInBytes) {
        this.bitrateInBytes = bitrateInBytes;
    }

    public void setAudioProfile(int profile) {
        this.profile = profile;
    }
}
