/*
 * Connects the splash activity to its layout. bind finds each required view by id, casts it to the
 * declared field type and stores it on the target. For the login and register buttons it also
 * attaches a debounced click listener and a touch listener that forward to the activity, and both
 * buttons share one touch handler that tells them apart by view id. unbind clears the same seven
 * fields, so the activity stops holding its views.
 */
package com.sellelia.tipon.mvp.ui.intro.splash;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.facebook.widget.LoginButton;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.ui.intro._widgets.CustomViewPager;

import me.relex.circleindicator.CircleIndicator;

import mehdi.sakout.fancybuttons.FancyButton;

public class ActivitySplash$$ViewBinder<T extends ActivitySplash> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and methods this view serves, and it appears in the
    // error the finder raises when the layout has no view with this id.
    view = finder.findRequiredView(source, R.id.btn_login, "field 'btnLogin', method 'onLoginClicked', and method 'onTouch'");
    target.btnLogin = finder.castView(view, R.id.btn_login, "field 'btnLogin'");
    // Clicks pass through DebouncingOnClickListener, which ignores repeat clicks that come in
    // quick succession before they reach onLoginClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onLoginClicked(p0);
      }
    });
    // The activity sees touch events first, and its onTouch returns false, so the button still
    // handles the event and can fire the click listener above.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(
              android.view.View p0,
              android.view.MotionEvent p1) {
        return target.onTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_facebook_login, "field 'btnFacebookLogin'");
    target.btnFacebookLogin = finder.castView(view, R.id.btn_facebook_login, "field 'btnFacebookLogin'");
    view = finder.findRequiredView(source, R.id.btn_register, "field 'btnSignUp', method 'onRegisterClicked', and method 'onTouch'");
    target.btnSignUp = finder.castView(view, R.id.btn_register, "field 'btnSignUp'");
    // The register button gets the same debounced click and shared touch handler as the login
    // button, but its click goes to onRegisterClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onRegisterClicked(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(
              android.view.View p0,
              android.view.MotionEvent p1) {
        return target.onTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_buttons_splash, "field 'llButtonsSplash'");
    target.llButtonsSplash = finder.castView(view, R.id.ll_buttons_splash, "field 'llButtonsSplash'");
    view = finder.findRequiredView(source, R.id.cvp_slider, "field 'slider'");
    target.slider = finder.castView(view, R.id.cvp_slider, "field 'slider'");
    view = finder.findRequiredView(source, R.id.ci_indicator, "field 'pagerIndicator'");
    target.pagerIndicator = finder.castView(view, R.id.ci_indicator, "field 'pagerIndicator'");
    view = finder.findRequiredView(source, R.id.mvv_video, "field 'mVideoView'");
    target.mVideoView = finder.castView(view, R.id.mvv_video, "field 'mVideoView'");
  }

  /**
   * Only the seven fields set in bind are cleared here, and the listeners attached in bind are not
   * removed.
   */
  @Override public void unbind(T target) {
    target.btnLogin = null;
    target.btnFacebookLogin = null;
    target.btnSignUp = null;
    target.llButtonsSplash = null;
    target.slider = null;
    target.pagerIndicator = null;
    target.mVideoView = null;
  }
}
