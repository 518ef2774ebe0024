/*
 * Loads five font files from the app's assets into public static fields shared across the process;
 * init must be called with a Context before any field is read, otherwise they are null.
 */
package com.sellelia.tipon.mvp.utils.typeface;

import android.content.Context;
import android.graphics.Typeface;

public class TypeFace {

    public static Typeface tfRobotoBold;
    public static Typeface tfRobotoBlack;
    public static Typeface tfRobotoLight;
    public static Typeface tfRobotoRegular;
    public static Typeface tfGibsonRegular;

    /**
     * Each call builds all five typefaces again and overwrites the fields; the paths are relative
     * to the assets folder.
     */
    public static void init(Context context) {
        tfRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        tfRobotoBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
        tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        tfRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        tfGibsonRegular = Typeface.createFromAsset(context.getAssets(), "fonts/gibson-regular.ttf");
    }
}
