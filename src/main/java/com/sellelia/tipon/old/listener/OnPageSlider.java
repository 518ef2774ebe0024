/*
 * Callback for a page slide that passes one boolean flag named left.
 */
package com.sellelia.tipon.old.listener;

public interface OnPageSlider {

    void onPageSlider(boolean left);

}
