/*
 * A video effect that passes a rotation and an EGL helper straight to its VideoEffect base and
 * adds nothing of its own.
 */
package com.sellelia.tipon.old.media.compression;

import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.graphics.IEglUtil;

public class RotateEffect extends VideoEffect {

    public RotateEffect(int rotation, IEglUtil eglUtil) {
        super(rotation, eglUtil);
    }

}
