/*
 * Callback a host implements to react when the Facebook login is clicked.
 */
package com.sellelia.tipon.mvp.ui.intro._interface;

public interface FacebookLoginListener {
    void onFacebookLoginClicked();
}
