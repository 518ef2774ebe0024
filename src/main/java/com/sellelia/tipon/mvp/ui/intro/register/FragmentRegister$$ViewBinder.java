/*
 * Called by ButterKnife.bind on the fragment. It looks up each annotated view in the inflated
 * layout, stores it in the fragment's field, and wires the scroll container and register button to
 * the fragment's handlers. unbind nulls those fields again.
 */
package com.sellelia.tipon.mvp.ui.intro.register;

import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellelia.tipon.R;

/**
 * Binds FragmentRegister's annotated views and listeners. findRequiredView throws if an id is
 * missing from the layout.
 */
public class FragmentRegister$$ViewBinder<T extends FragmentRegister> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One lookup serves both the field and the touch listener, so the listener sits on the same
    // view the field holds.
    view = finder.findRequiredView(source, R.id.sv_container_register, "field 'svContainer' and method 'onTouch'");
    target.svContainer = finder.castView(view, R.id.sv_container_register, "field 'svContainer'");
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // Passes on the fragment's return value; false lets the view continue its own handling of
        // the event.
        return target.onTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.et_name, "field 'etName'");
    target.etName = finder.castView(view, R.id.et_name, "field 'etName'");
    view = finder.findRequiredView(source, R.id.et_email, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.et_email, "field 'etEmail'");
    view = finder.findRequiredView(source, R.id.et_username, "field 'etUsername'");
    target.etUsername = finder.castView(view, R.id.et_username, "field 'etUsername'");
    view = finder.findRequiredView(source, R.id.et_password, "field 'etPassword'");
    target.etPassword = finder.castView(view, R.id.et_password, "field 'etPassword'");
    view = finder.findRequiredView(source, R.id.et_confirm_password, "field 'etConfirmPassword'");
    target.etConfirmPassword = finder.castView(view, R.id.et_confirm_password, "field 'etConfirmPassword'");
    view = finder.findRequiredView(source, R.id.btn_fancy_register, "field 'btnRegister', method 'onRegisterClicked', and method 'onTouch'");
    target.btnRegister = finder.castView(view, R.id.btn_fancy_register, "field 'btnRegister'");
    // The button gets a debounced click listener and a touch listener. Touch runs first, and
    // because it returns false the view still produces the click that reaches onRegisterClicked.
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
  }

  @Override public void unbind(T target) {
    // Only the fields are cleared; the listeners set in bind stay attached to the views.
    target.svContainer = null;
    target.etName = null;
    target.etEmail = null;
    target.etUsername = null;
    target.etPassword = null;
    target.etConfirmPassword = null;
    target.btnRegister = null;
  }
}
