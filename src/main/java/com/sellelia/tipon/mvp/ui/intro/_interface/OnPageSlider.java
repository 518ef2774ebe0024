/*
 * Host callback taking an active flag; FragmentForgot sends false whenever it resumes.
 */
package com.sellelia.tipon.mvp.ui.intro._interface;

public interface OnPageSlider {
    void onPageSlider(boolean active);
}
