/*
 * Each constructor first builds a RoundImageView and then calls setIsOval(true), so the view is
 * oval whether it is created in code, from XML or with a style.
 */
package com.sellelia.tipon.old.library;

import android.content.Context;
import android.util.AttributeSet;

import com.sellelia.tipon.old.utils.RoundImageView;

/**
 * A RoundImageView that is always oval: profile pictures in lists and headers.
 */
public class CircularImageView extends RoundImageView {

    public CircularImageView(Context context) {
        super(context);
        setIsOval(true);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIsOval(true);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIsOval(true);
    }
}
