/*
 * Callback that reports which header image changed, coded as IMAGE_BACKGROUND (0) or IMAGE_PROFILE
 * (1).
 */
package com.sellelia.tipon.old.drawer;

public interface onHeaderChange{
    int IMAGE_BACKGROUND = 0;
    int IMAGE_PROFILE = 1;

    void onHeaderChange(int imgType);
}
