// Stand-in for Intel INDE Media Pack's AndroidMediaObjectFactory: gives composers the app's Context.
package com.intel.inde.mp.android;

import android.content.Context;

import com.intel.inde.mp.domain.graphics.IEglUtil;

public class AndroidMediaObjectFactory {

    private static final IEglUtil EGL_UTIL = new IEglUtil() {
    };

    private final Context context;

    public AndroidMediaObjectFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public IEglUtil getEglUtil() {
        return EGL_UTIL;
    }
}
