/*
 * Reports start and end of touch tracking on a list item's view.
 */
package com.sellelia.tipon.old.adapter.viewholder;

import android.view.View;

public interface TrackTouch {
    void onStartTrackingTouch(View view, int position);
    void onStopTrackingTouch(View view, int position);
}
