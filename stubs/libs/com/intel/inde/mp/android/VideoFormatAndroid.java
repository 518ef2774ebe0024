// Stand-in for Intel INDE Media Pack's VideoFormatAndroid: a video format built from its parts.
package com.intel.inde.mp.android;

import com.intel.inde.mp.VideoFormat;

public class VideoFormatAndroid extends VideoFormat {

    public VideoFormatAndroid(String mimeType, int width, int height) {
        super(mimeType, width, height);
    }
}
