/*
 * A RecyclerView subclass with only the code and XML-inflation constructors; it adds no behaviour
 * of its own.
 */
package com.sellelia.tipon.old.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The profile gallery grid (rv_my_pictures).
 */
public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
