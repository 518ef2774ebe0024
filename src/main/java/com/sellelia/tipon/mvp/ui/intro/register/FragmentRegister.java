/*
 * BaseFragment's onCreate builds the presenter first, and its constructor calls getViewContext,
 * which sets the context field used for the progress and alert dialogs. onCreateView then binds
 * the fields and a fresh Resources holder. A press on the register button is tracked in onTouch.
 * The click sends a JSON body built from the fields only if the finger stayed within 60 pixels on
 * each axis. The presenter answers through the FromPresenter methods, which drive the progress
 * dialog, the field errors and the result dialogs.
 */
package com.sellelia.tipon.mvp.ui.intro.register;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.BindString;
import butterknife.OnClick;
import butterknife.OnTouch;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.reference.FromPresenter;
import com.sellelia.tipon.mvp.base.ui.BaseFragment;
import com.sellelia.tipon.mvp.base.ui.BaseResources;
import com.sellelia.tipon.mvp.base.util.BaseJSON;
import com.sellelia.tipon.mvp.domain.Constants;
import com.sellelia.tipon.mvp.ui.intro._interface.OnPageSlider;
import com.sellelia.tipon.mvp.ui.intro._widgets.VerticalScrollView;
import com.sellelia.tipon.mvp.widgets.JDialog;

import java.util.EnumSet;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONObject;

/**
 * Register page of the intro pager: name, email, username, password and its confirmation, sent
 * through the register presenter. After a successful register the user goes back to the login
 * page.
 */
public class FragmentRegister extends BaseFragment<Presenter> implements ViewModel {

    private JSONMiddleware jsonMiddleware;
    /**
     * The host activity when it implements OnPageSlider, otherwise null; every use checks for
     * null.
     */
    private OnPageSlider pageSlider;
    private JDialog progressDialog;
    private Context context;
    /**
     * Set by getBaseResources during onCreateView, so it is null until the first view exists; the
     * presenter callbacks read from it.
     */
    private Resources resources;
    /**
     * Raw screen coordinates of the last press and release on the register button; all start at 0,
     * so canPerformClick is true before any press.
     */
    private float initialXPosition, initialYPosition, finalXPosition, finalYPosition;

    @Bind(R.id.sv_container_register) VerticalScrollView svContainer;
    @Bind(R.id.et_name) EditText etName;
    @Bind(R.id.et_email) EditText etEmail;
    @Bind(R.id.et_username) EditText etUsername;
    @Bind(R.id.et_password) EditText etPassword;
    @Bind(R.id.et_confirm_password) EditText etConfirmPassword;
    @Bind(R.id.btn_fancy_register) FancyButton btnRegister;

    public static FragmentRegister newInstance() {
        return new FragmentRegister();
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_register;
    }

    @Override
    public Presenter startPresenter() {
        return new Presenter(this);
    }

    @Override
    public BaseResources getBaseResources() {
        // Returns a new holder on every call; BaseFragment calls this on each onCreateView and
        // binds the returned object, so the field points at the current view's holder.
        resources = new Resources();
        return resources;
    }

    @Override
    public Context getViewContext() {
        // Stores the activity as well as returning it; BasePresenter's constructor calls this
        // during onCreate, which is how context is set before the progress dialog is built.
        context = getActivity();
        return context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement OnPageSlider throws ClassCastException here, which
            // leaves paging control off.
            pageSlider = (OnPageSlider) context;
        } catch (Exception e) {
            pageSlider = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jsonMiddleware = new JSONMiddleware();
        // Must follow super.onCreate, because context is only set while the presenter is started
        // there through getViewContext.
        progressDialog = JDialog.run(context).cancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageSlider != null) {
            // Turns paging on each time the page resumes, undoing a disable left by an unfinished
            // button press.
            pageSlider.onPageSlider(true);
        }
    }

    @OnClick(R.id.btn_fancy_register)
    public void onRegisterClicked(View v) {
        if (canPerformClick()) {
            presenter.onRegisterRequest(jsonMiddleware.getJSONRegister());
        }
    }

    /**
     * A touch on the container turns paging back on. A touch on the button keeps the pager from
     * taking the gesture and records the positions that canPerformClick compares.
     */
    @OnTouch({R.id.btn_fancy_register, R.id.sv_container_register})
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == svContainer.getId()) {
            if (pageSlider != null) {
                pageSlider.onPageSlider(true);
            }
        } else {
            // Stops the scroll container and its parents from intercepting this gesture, so a
            // slight vertical drift does not turn the press into a scroll.
            svContainer.requestDisallowInterceptTouchEvent(true);
            if (pageSlider != null) {
                pageSlider.onPageSlider(false);
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                initialXPosition = event.getRawX();
                initialYPosition = event.getRawY();
                btnRegister.setBackgroundColor(resources.colorTransparent);
                btnRegister.setTextColor(resources.colorGreen);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Release or cancel hands gestures back to the container and restores the normal
                // colours; the pressed look is green text on a transparent background.
                svContainer.requestDisallowInterceptTouchEvent(false);
                finalXPosition = event.getRawX();
                finalYPosition = event.getRawY();
                btnRegister.setBackgroundColor(resources.colorGreen);
                btnRegister.setTextColor(resources.colorWhite);
            }
        }
        // Returning false leaves the event to the view, which the button's click listener needs in
        // order to fire.
        return false;
    }

    @Override
    public @FromPresenter void showProgress() {
        progressDialog.show();
    }

    @Override
    public @FromPresenter void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    public @FromPresenter void internetConnectionError() {
        showError(resources.stringNoConnection);
    }

    @Override
    public @FromPresenter void serverError() {
        showError(resources.stringServerDown);
    }

    @Override
    public @FromPresenter void showErrorValidation(EnumSet<Utils.ErrorFlag> errors) {
        // Each flag marks its own field, so several errors can show at once; MIN_6_CHARS goes to
        // the name and MIN_4_CHARS to the username.
        if (errors.contains(Utils.ErrorFlag.MIN_6_CHARS)) {
            etName.setError(resources.stringRequired6Char);
        }
        if (errors.contains(Utils.ErrorFlag.IS_EMAIL)) {
            etEmail.setError(resources.stringInvalidEmail);
        }
        if (errors.contains(Utils.ErrorFlag.MIN_4_CHARS)) {
            etUsername.setError(resources.stringRequired4Char);
        }
        if (errors.contains(Utils.ErrorFlag.PASSWORD_STRENGTH)) {
            etPassword.setError(resources.stringPasswordStrength);
        }
        if (errors.contains(Utils.ErrorFlag.PASSWORD_EQUALS)) {
            etConfirmPassword.setError(resources.stringPasswordMismatch);
        }
    }

    @Override
    public @FromPresenter void showErrorExists(EnumSet<Utils.ExistsFlag> exists) {
        // Hides the dialog before marking fields, since the server's answer ends the request.
        hideProgress();
        if (exists.contains(Utils.ExistsFlag.EMAIL)) {
            etEmail.setError(resources.stringEmailExists);
        }
        if (exists.contains(Utils.ExistsFlag.USERNAME)) {
            etUsername.setError(resources.stringUsernameExists);
        }
    }

    /**
     * Confirming clears the form and goes back, which the host turns into the login page.
     */
    @Override
    public @FromPresenter void showSuccessRegister() {
        hideProgress();
        new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(resources.stringSuccess)
                .setContentText(resources.stringRegisterSuccess)
                .setConfirmText(resources.stringOk)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        // The dialog can be confirmed after the view was destroyed, when unbind
                        // has nulled the fields, or after the fragment was removed; in that case
                        // nothing is cleared and no navigation happens.
                        if (isAdded() && etName != null) {
                            etName.setText("");
                            etEmail.setText("");
                            etUsername.setText("");
                            etPassword.setText("");
                            etConfirmPassword.setText("");
                            getActivity().onBackPressed();
                        }
                    }
                })
                .show();
    }

    private void showError(String message) {
        hideProgress();
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(resources.stringError)
                .setContentText(message)
                .show();
    }

    private boolean canPerformClick() {
        // Checks each axis on its own, with 60 included: a press at (100, 200) and release at
        // (150, 270) gives 50 and 70, so no request is sent.
        return Math.abs(initialXPosition - finalXPosition) <= 60.0F && Math.abs(initialYPosition - finalYPosition) <= 60.0F;
    }

    /** Builds the register body; the passwords are sent as typed, the other fields trimmed. */
    private class JSONMiddleware extends BaseJSON {

        public JSONObject getJSONRegister() {
            // Replaces the object from the previous call, so each returned body is a separate
            // object the presenter may keep.
            json = new JSONObject();
            add(Constants.RegisterConstants.KEY_NAME, etName.getText().toString().trim());
            add(Constants.RegisterConstants.KEY_EMAIL, etEmail.getText().toString().trim());
            add(Constants.RegisterConstants.KEY_USERNAME, etUsername.getText().toString().trim());
            add(Constants.RegisterConstants.KEY_PASSWORD, etPassword.getText().toString());
            add(Constants.RegisterConstants.KEY_CONFIRM_PASSWORD, etConfirmPassword.getText().toString());
            return json;
        }
    }

    /**
     * Filled by the generated Resources binder when BaseFragment binds it against the inflated
     * view.
     */
    class Resources implements BaseResources {
        @BindColor(R.color.transparent) int colorTransparent;
        @BindColor(R.color.green) int colorGreen;
        @BindColor(R.color.white) int colorWhite;

        @BindString(R.string.error) String stringError;
        @BindString(R.string.no_connection) String stringNoConnection;
        @BindString(R.string.server_down_2) String stringServerDown;
        @BindString(R.string.required_message6) String stringRequired6Char;
        @BindString(R.string.required_message4) String stringRequired4Char;
        @BindString(R.string.invalid_email) String stringInvalidEmail;
        @BindString(R.string.password_strength) String stringPasswordStrength;
        @BindString(R.string.password_mismatch) String stringPasswordMismatch;
        @BindString(R.string.fragment_register_email_exists) String stringEmailExists;
        @BindString(R.string.exits_user) String stringUsernameExists;
        @BindString(R.string.success) String stringSuccess;
        @BindString(R.string.fragment_register_success) String stringRegisterSuccess;
        @BindString(R.string.sweet_alert_ok_action) String stringOk;
    }
}
