/*
 * Loads five typefaces from the font assets into shared static fields, so views can reuse one
 * instance of each instead of loading it again; init must run with a Context before any field is
 * read, or the fields are still null.
 */
package com.sellelia.tipon.old.utils.typeface;

import android.content.Context;
import android.graphics.Typeface;

public class TypeFace {
    public static Typeface tfRobotoBlack, tfRobotoRegular, tfRobotoLight, tfRobotoBold, tfGibsonRegular;

    public static void init(Context context) {
        tfRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        tfRobotoBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
        tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        tfRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        tfGibsonRegular = Typeface.createFromAsset(context.getAssets(), "fonts/gibson-regular.ttf");
    }
}
