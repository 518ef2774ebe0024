/*
 * Screen for recovering a password or re-sending the account confirmation mail, with the methods
 * marked FromPresenter serving as the presenter's callbacks. The reset button sends a JSON body
 * with the trimmed email, and the send button sends a plain email string, but only when the finger
 * lifted near where it went down. Callbacks show a progress dialog, SweetAlert messages or field
 * errors, and success dialogs leave the screen when confirmed. The resources and context fields
 * are assigned only inside getBaseResources and getViewContext, so those must run before any
 * lifecycle method or dialog that reads them.
 */
package com.sellelia.tipon.mvp.ui.intro.forgot;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.BindDrawable;
import butterknife.BindString;
import butterknife.OnClick;
import butterknife.OnTouch;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.reference.FromPresenter;
import com.sellelia.tipon.mvp.base.ui.BaseFragment;
import com.sellelia.tipon.mvp.base.ui.BaseResources;
import com.sellelia.tipon.mvp.base.util.BaseJSON;
import com.sellelia.tipon.mvp.ui.intro._interface.OnPageSlider;
import com.sellelia.tipon.old.utils.typeface.TypeFace;
import com.sellelia.tipon.mvp.widgets.JDialog;

import java.util.EnumSet;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONObject;

/**
 * FragmentForgot
 * <p/>
 * - Fragment that contains a user interface for resetting the password or re-sending the confirmation mail
 */
public class FragmentForgot extends BaseFragment<Presenter> implements ViewModel {

    @Bind(R.id.et_email)
    EditText etEmail;
    @Bind(R.id.ll_email)
    LinearLayout llEmail;
    @Bind(R.id.tv_main_message)
    TextView tvMainMessage;
    @Bind(R.id.tv_main_message_1)
    TextView tvMainMessage1;
    @Bind(R.id.tv_main_message_2)
    TextView tvMainMessage2;
    @Bind(R.id.ll_confirmation_email)
    LinearLayout llConfirmationEmail;


    /**
     * Every message, color and the inline icon is read from this holder, so it must exist before
     * the view is set up or a dialog is shown.
     */
    private Resources resources;
    /**
     * Null when the host context does not implement OnPageSlider, in which case onResume skips the
     * call.
     */
    private OnPageSlider pageSlider;
    private SweetAlertDialog.OnSweetClickListener backOnConfirmation;
    private Context context;
    private JDialog progressDialog;
    /**
     * Raw screen coordinates of the last ACTION_DOWN and ACTION_UP on either button;
     * canPerformClick compares them to tell a tap from a drag.
     */
    private float initialXPosition;
    private float initialYPosition;
    private float finalXPosition;
    private float finalYPosition;
    /**
     * Empty rather than null so onSendMailClicked can call isEmpty directly; a non-empty value
     * comes only from the email argument.
     */
    private String argsEmail = "";
    private JSONMiddleware jsonMiddleware;

    public static FragmentForgot newInstance(Bundle b) {
        FragmentForgot fragmentForgot = new FragmentForgot();
        fragmentForgot.setArguments(b);
        return fragmentForgot;
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_forgot_password;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast throws ClassCastException when the host does not implement OnPageSlider;
            // the catch leaves the field null instead of failing attach.
            pageSlider = (OnPageSlider) context;
        } catch (Exception e) {
            pageSlider = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The default keeps argsEmail non-null even when the bundle has no email key.
            argsEmail = getArguments().getString("email", "");
        }
        // Uses the context field, which only getViewContext assigns; the dialog is not cancelable,
        // so it stays up until hideProgress dismisses it.
        progressDialog = JDialog.run(context).cancelable(false);
        backOnConfirmation = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // isAdded guards getActivity, which is null once the fragment is detached; the
                // dialog is cancelled either way.
                if (isAdded()) {
                    getActivity().onBackPressed();
                }
                sweetAlertDialog.cancel();
            }
        };
        jsonMiddleware = new JSONMiddleware();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageSlider != null) {
            pageSlider.onPageSlider(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both steps read the bound text views, and initSpan also reads the resources holder, so
        // all of these must already be set when this runs.
        initSpan();
        setTypeface();
    }

    @Override
    public Presenter startPresenter() {
        return new Presenter(FragmentForgot.this);
    }

    @Override
    public BaseResources getBaseResources() {
        // Each call replaces the holder, so the field refers to the most recently returned one.
        resources = new Resources();
        return resources;
    }

    @Override
    public Context getViewContext() {
        // Also caches the activity in the context field used by every dialog here.
        context = getActivity();
        return context;
    }

    @Override
    @FromPresenter
    public void showProgress() {
        progressDialog.show();
    }

    @Override
    @FromPresenter
    public void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    @FromPresenter
    public void internetConnectionError() {
        showSweetAlertDialog(1, resources.stringError, resources.stringNoConnection);
    }

    @Override
    @FromPresenter
    public void serverError() {
        showSweetAlertDialog(1, resources.stringError, resources.stringServerDown);
    }

    @Override
    @FromPresenter
    public void showConfirmationSent() {
        // Success dialogs use backOnConfirmation, so confirming also closes the screen.
        showSweetAlertWithBackOnConfirmation(2,
                resources.stringConfirmationSent,
                resources.stringConfirmationSentAgain);
    }

    @Override
    @FromPresenter
    public void showEmailNotExistError() {
        showSweetAlertDialog(1, resources.stringError, resources.stringEmailError);
    }

    @Override
    @FromPresenter
    public void showUnconfirmedEmailDialog() {
        // Confirming reveals the confirmation section but keeps the email field, unlike
        // showUnconfirmedEmailLayout, which hides it; tapping outside closes the dialog without
        // revealing anything.
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                .setTitleText(resources.stringError)
                .setContentText(resources.stringConfirmEmail).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        llConfirmationEmail.setVisibility(View.VISIBLE);
                    }
                });
        sweetAlertDialog.setCanceledOnTouchOutside(true);
        sweetAlertDialog.show();
    }

    @Override
    @FromPresenter
    public void showEmailSent() {
        showSweetAlertWithBackOnConfirmation(2,
                resources.stringPasswordMailSent,
                resources.stringPasswordEmailCheck);
    }

    @Override
    @FromPresenter
    public void showUnconfirmedEmailLayout() {
        llEmail.setVisibility(View.GONE);
        llConfirmationEmail.setVisibility(View.VISIBLE);
    }

    @Override
    @FromPresenter
    public void showError(EnumSet<Utils.ErrorFlag> errors) {
        // Checked in this order, so when both flags are present the required message overwrites
        // the invalid-email one on the same field.
        if (errors.contains(Utils.ErrorFlag.IS_EMAIL)) {
            etEmail.setError(resources.stringInvalidEmailError);
        }
        if (errors.contains(Utils.ErrorFlag.NO_TEXT)) {
            etEmail.setError(resources.stringRequired);
        }
    }

    @OnClick(R.id.btn_fancy_reset_password)
    public void onResetPasswordClicked(View view) {
        // The touch listener runs before the click, so the lift position is already recorded when
        // this check rejects a drag.
        if (canPerformClick()) {
            presenter.recoverPassword(jsonMiddleware.getJSON());
        }
    }

    @OnClick(R.id.btn_fancy_send_email)
    public void onSendMailClicked(View view) {
        if (canPerformClick()) {
            String email;
            // An email passed in the arguments wins over the text field; typed text is sent
            // untrimmed, unlike the reset request.
            if (argsEmail.isEmpty()) {
                email = etEmail.getText().toString();
            } else {
                email = argsEmail;
            }
            presenter.resendEmail(email);
        }
    }

    @OnTouch(value = {R.id.btn_fancy_reset_password, R.id.btn_fancy_send_email})
    public boolean onTouch(View view, MotionEvent motionEvent) {
        FancyButton fancyButton = (FancyButton) view;
        // On press the button turns to green text on a transparent background; lift and cancel
        // both restore a green background with white text, but only lift records the final
        // position.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            initialXPosition = motionEvent.getRawX();
            initialYPosition = motionEvent.getRawY();
            fancyButton.setBackgroundColor(resources.colorTransparent);
            fancyButton.setTextColor(resources.colorGreen);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            finalXPosition = motionEvent.getRawX();
            finalYPosition = motionEvent.getRawY();
            fancyButton.setBackgroundColor(resources.colorGreen);
            fancyButton.setTextColor(resources.colorWhite);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            fancyButton.setBackgroundColor(resources.colorGreen);
            fancyButton.setTextColor(resources.colorWhite);
        }
        // Returning false leaves the event unconsumed so the button still handles it and its click
        // listener fires.
        return false;
    }

    /*Useful methods */
    private boolean canPerformClick() {
        // A tap counts only if the lift is within 60 raw pixels of the press on both axes; e.g.
        // press (100, 200) and lift (150, 270): x moves 50 and passes, y moves 70 and fails, so no
        // request is sent. Before any touch all four positions are zero, so a click with no touch
        // events passes.
        return (Math.abs(initialXPosition - finalXPosition) <= 60 &&
                Math.abs(initialYPosition - finalYPosition) <= 60);
    }

    private void showSweetAlertDialog(int type, String title, String content) {
        SweetAlertDialog sad = new SweetAlertDialog(context, type)
                .setTitleText(title)
                .setContentText(content);
        sad.show();
    }

    /**
     * Same as showSweetAlertDialog plus an accept label and the shared listener that goes back
     * when confirmed.
     */
    private void showSweetAlertWithBackOnConfirmation(int type, String title, String content) {
        SweetAlertDialog sad = new SweetAlertDialog(context, type)
                .setTitleText(title)
                .setContentText(content);
        sad.setConfirmText(resources.stringSweetAlertAccept);
        sad.setConfirmClickListener(backOnConfirmation);
        sad.show();
    }

    private void initSpan() {
        String text = resources.stringMailInboxSpam;
        Drawable drawable = resources.drawableEmailRegister;
        // Sizing the bounds to the line height makes the icon one text line tall; ImageSpan needs
        // bounds set before it can draw.
        drawable.setBounds(0, 0, tvMainMessage1.getLineHeight(),
                tvMainMessage1.getLineHeight());

        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        SpannableString spannableString = new SpannableString(text);

        // Puts the icon over the first xxx in the message; the string must contain xxx, since
        // indexOf returns -1 otherwise and setSpan rejects that range.
        spannableString.setSpan(imageSpan, text.indexOf("xxx"),
                text.indexOf("xxx") + 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        tvMainMessage1.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    private void setTypeface() {
        tvMainMessage.setTypeface(TypeFace.tfRobotoLight);
        tvMainMessage1.setTypeface(TypeFace.tfRobotoBlack);
        tvMainMessage2.setTypeface(TypeFace.tfRobotoLight);
    }

    /**
     * Builds the reset-password body from the field's text at click time.
     */
    class JSONMiddleware extends BaseJSON {
        public JSONObject getJSON() {
            // A fresh object is started on each call, before add, and returned.
            json = new JSONObject();
            add("email", etEmail.getText().toString().trim());
            return json;
        }
    }

    /**
     * Plain holder filled by FragmentForgot$Resources$$ViewBinder; the annotations name the
     * resource ids it reads.
     */
    class Resources implements BaseResources {
        /* Colors */
        @BindColor(R.color.transparent)
        int colorTransparent;
        @BindColor(R.color.green)
        int colorGreen;
        @BindColor(R.color.white)
        int colorWhite;
        /* Drawable */
        @BindDrawable(R.drawable.ic_email_register)
        Drawable drawableEmailRegister;
        /* Strings */
        @BindString(R.string.fragment_forgot_error)
        String stringError;
        @BindString(R.string.fragment_forgot_required_message)
        String stringRequired;
        @BindString(R.string.fragment_forgot_server_down)
        String stringServerDown;
        @BindString(R.string.fragment_forgot_no_connection)
        String stringNoConnection;
        @BindString(R.string.fragment_forgot_invalid_email)
        String stringInvalidEmailError;
        @BindString(R.string.fragment_forgot_email_error)
        String stringEmailError;
        @BindString(R.string.fragment_forgot_confirm_email)
        String stringConfirmEmail;
        @BindString(R.string.fragment_forgot_confirmation_sent)
        String stringConfirmationSent;
        @BindString(R.string.fragment_forgot_confirmation_sent_message)
        String stringConfirmationSentAgain;
        @BindString(R.string.fragment_forgot_password_mail_sent)
        String stringPasswordMailSent;
        @BindString(R.string.fragment_forgot_password_mail_check)
        String stringPasswordEmailCheck;
        @BindString(R.string.sweet_alert_ok_action)
        String stringSweetAlertAccept;
        @BindString(R.string.fragment_forgot_check_mail)
        String stringMailInboxSpam;
    }


}
