package com.sellelia.tipon.old.splashslider;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same pager as old.utils.CustomViewPager, under the name the profile screens use.
 */
public class CustomViewPager extends com.sellelia.tipon.old.utils.CustomViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
