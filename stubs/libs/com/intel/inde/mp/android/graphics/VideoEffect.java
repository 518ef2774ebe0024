// Stand-in for Intel INDE Media Pack's VideoEffect: a frame effect (rotation by an angle) over a time segment.
package com.intel.inde.mp.android.graphics;

import com.intel.inde.mp.domain.Pair;
import com.intel.inde.mp.domain.graphics.IEglUtil;

/**
 * Holds the effect's angle and segment. The pass-through MediaComposer copies media unchanged, so
 * no effect is drawn.
 */
public class VideoEffect {

    protected final int angle;
    protected final IEglUtil eglUtil;
    protected Pair<Long, Long> segment;

    public VideoEffect(int angle, IEglUtil eglUtil) {
        this.angle = angle;
        this.eglUtil = eglUtil;
    }

    public void setSegment(Pair<Long, Long> segment) {
        this.segment = segment;
    }
}
