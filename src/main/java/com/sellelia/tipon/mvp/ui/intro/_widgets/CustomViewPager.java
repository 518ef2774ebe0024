package com.sellelia.tipon.mvp.ui.intro._widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same pager as old.utils.CustomViewPager (swiping can be switched off), under the name the
 * intro screens use.
 */
public class CustomViewPager extends com.sellelia.tipon.old.utils.CustomViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
