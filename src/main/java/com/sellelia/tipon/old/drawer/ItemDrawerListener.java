/*
 * Receives drawer taps: either a newly chosen row with its position, or a repeat tap on the
 * selected row.
 */
package com.sellelia.tipon.old.drawer;

import android.view.View;

public interface ItemDrawerListener{
    void onDrawerItemSelected(View view, int position);
    void onCloseDrawer();
}
