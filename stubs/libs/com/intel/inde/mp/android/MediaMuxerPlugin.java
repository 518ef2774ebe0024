// Stand-in for Intel INDE Media Pack's MediaMuxerPlugin: the muxer the app builds to probe that the pack loads.
package com.intel.inde.mp.android;

/** Holds the output path and format; the pass-through composer writes files itself. */
public class MediaMuxerPlugin {

    private final String path;
    private final int format;

    public MediaMuxerPlugin(String path, int format) {
        this.path = path;
        this.format = format;
    }
}
