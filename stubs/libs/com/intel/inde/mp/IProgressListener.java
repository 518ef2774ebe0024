// Stand-in for Intel INDE Media Pack's IProgressListener: what a MediaComposer reports while it works.
package com.intel.inde.mp;

public interface IProgressListener {

    void onMediaStart();

    /** progress runs from 0 to 1. */
    void onMediaProgress(float progress);

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}
