/*
 * Wires the login fragment's views and listeners. bind looks up each required view in source,
 * stores it in the matching target field, and attaches listeners that call the fragment's methods;
 * unbind sets each field back to null. The scroll container and the three buttons each get a touch
 * listener that calls target.onTouch, and the buttons also get a debounced click listener, so
 * touch positions reach the fragment before its click handlers read them. The text passed with
 * each lookup names the field and methods that go in the error ButterKnife raises when a view is
 * missing or has the wrong type.
 */
package com.sellelia.tipon.mvp.ui.intro.login;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.ui.intro._widgets.VerticalScrollView;

import mehdi.sakout.fancybuttons.FancyButton;

public class FragmentLogin$$ViewBinder<T extends FragmentLogin> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sv_container_login, "field 'svContainer' and method 'onTouch'");
    target.svContainer = finder.castView(view, R.id.sv_container_login, "field 'svContainer'");
    // The container's listener only calls through; the fragment uses touches here to turn page
    // sliding back on.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_fancy_facebook_login, "field 'fbFacebookLogin', method 'onFacebookClicked', and method 'onTouch'");
    target.fbFacebookLogin = finder.castView(view, R.id.btn_fancy_facebook_login, "field 'fbFacebookLogin'");
    // DebouncingOnClickListener ignores a repeat click that arrives before its posted re-enable
    // step has run on the main thread, so a quick double tap calls onFacebookClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFacebookClicked(p0);
      }
    });
    // Android calls the touch listener before the view's own handling of each event, and
    // target.onTouch returns false, so the view still processes ACTION_UP and can fire the click
    // listener set just above.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_conditions, "field 'tvConditions'");
    target.tvConditions = finder.castView(view, R.id.tv_conditions, "field 'tvConditions'");
    view = finder.findRequiredView(source, R.id.tv_dontpost, "field 'tvDontPost'");
    target.tvDontPost = finder.castView(view, R.id.tv_dontpost, "field 'tvDontPost'");
    view = finder.findRequiredView(source, R.id.tv_forgot, "field 'tvForgot'");
    target.tvForgot = finder.castView(view, R.id.tv_forgot, "field 'tvForgot'");
    view = finder.findRequiredView(source, R.id.btn_login, "field 'btnLogin', method 'onLoginClicked', and method 'onTouch'");
    target.btnLogin = finder.castView(view, R.id.btn_login, "field 'btnLogin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClicked(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_register, "field 'btnRegister', method 'onRegisterClicked', and method 'onTouch'");
    target.btnRegister = finder.castView(view, R.id.btn_register, "field 'btnRegister'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegisterClicked(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouch(p0, p1);
      }
    });
    // The two text fields get no listeners; the fragment only reads their text when it builds the
    // login request.
    view = finder.findRequiredView(source, R.id.et_username, "field 'etUsername'");
    target.etUsername = finder.castView(view, R.id.et_username, "field 'etUsername'");
    view = finder.findRequiredView(source, R.id.et_password, "field 'etPassword'");
    target.etPassword = finder.castView(view, R.id.et_password, "field 'etPassword'");
  }

  /**
   * Nulls every field that bind set but does not remove the listeners attached to the views.
   */
  @Override public void unbind(T target) {
    target.svContainer = null;
    target.fbFacebookLogin = null;
    target.tvConditions = null;
    target.tvDontPost = null;
    target.tvForgot = null;
    target.btnLogin = null;
    target.btnRegister = null;
    target.etUsername = null;
    target.etPassword = null;
  }
}
