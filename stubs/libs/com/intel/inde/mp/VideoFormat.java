// Stand-in for Intel INDE Media Pack's VideoFormat: a video track's format.
package com.intel.inde.mp;

public abstract class VideoFormat {

    protected final String mimeType;
    protected final int width;
    protected final int height;
    protected int bitRateInKBytes;
    protected int frameRate;
    protected int iFrameInterval;

    protected VideoFormat(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    public void setVideoBitRateInKBytes(int bitRateInKBytes) {
        this.bitRateInKBytes = bitRateInKBytes;
    }

    public void setVideoFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setVideoIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }
}
