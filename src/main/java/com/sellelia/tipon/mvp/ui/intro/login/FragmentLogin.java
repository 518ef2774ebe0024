/*
 * Runs the login screen. It builds its presenter and a resource holder, styles the posting, terms,
 * privacy and forgot-password texts once the view exists, and turns button clicks into a login
 * request to the presenter or calls on the host activity. The presenter answers through the view
 * methods, which hide the progress dialog and show error dialogs, field errors, the password
 * recovery screen or the main activity. onTouch records where each button press starts and ends
 * and recolors the pressed button; the click handlers then use those points to ignore presses that
 * moved too far. The click handlers cast the host to FacebookLoginListener and
 * ShowRegisterListener, while OnPageSlider is optional.
 */
package com.sellelia.tipon.mvp.ui.intro.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.BindString;
import butterknife.OnClick;
import butterknife.OnTouch;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.reference.FromPresenter;
import com.sellelia.tipon.mvp.base.reference.FromView;
import com.sellelia.tipon.mvp.base.ui.BaseFragment;
import com.sellelia.tipon.mvp.base.ui.BaseResources;
import com.sellelia.tipon.mvp.base.util.BaseJSON;
import com.sellelia.tipon.mvp.domain.Constants;
import com.sellelia.tipon.mvp.ui.intro._interface.FacebookLoginListener;
import com.sellelia.tipon.mvp.ui.intro._interface.OnPageSlider;
import com.sellelia.tipon.mvp.ui.intro._widgets.VerticalScrollView;
import com.sellelia.tipon.mvp.ui.intro.forgot.FragmentForgot;
import com.sellelia.tipon.mvp.utils.Linkspan.LinkSpan;
import com.sellelia.tipon.mvp.utils.Linkspan.LinkSpanBuilder;
import com.sellelia.tipon.old.utils.typeface.TypeFace;
import com.sellelia.tipon.mvp.widgets.JDialog;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.services.SocketService;

import java.util.EnumSet;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONObject;

public class FragmentLogin extends BaseFragment<Presenter> implements ViewModel {

    /** The listener for the register screen action */
    public interface ShowRegisterListener{
        /**
         * Called on the host activity when the register button is clicked after a press that
         * stayed in place.
         */
        void onShowRegister();
    }

    /** The json object builder */
    private JSONMiddleware jsonMiddleware;

    /** The page slider component */
    private OnPageSlider pageSlider;

    /** The progress dialog for this fragment */
    private JDialog progressDialog;

    /** The context of the fragment */
    private Context context;

    /** The resources for this fragment */
    private Resources resources;

    /** The touch positions used to tell a click from a drag */
    private float initialXPosition, initialYPosition, finalXPosition, finalYPosition;

    /** The view components for the fragment */
    @Bind(R.id.sv_container_login) VerticalScrollView svContainer;
    /**
     * Read when the login request is built, and given inline error messages by showErrors.
     */
    @Bind(R.id.et_username) EditText etUsername;
    @Bind(R.id.et_password) EditText etPassword;
    /**
     * The three buttons share onTouch, which recolors the pressed one on press and restores all
     * three on release.
     */
    @Bind(R.id.btn_fancy_facebook_login) FancyButton fbFacebookLogin;
    @Bind(R.id.btn_login) FancyButton btnLogin;
    @Bind(R.id.btn_register) FancyButton btnRegister;
    @Bind(R.id.tv_dontpost) TextView tvDontPost;
    @Bind(R.id.tv_conditions) TextView tvConditions;
    @Bind(R.id.tv_forgot) TextView tvForgot;

    @Override
    public int getViewLayout() {
        return R.layout.fragment_login;
    }

    @Override
    public Presenter startPresenter() {
        return new Presenter(this);
    }

    @Override
    public BaseResources getBaseResources() {
        // Each call replaces the holder kept in resources, which every dialog text and button
        // color below reads.
        resources = new Resources();
        return resources;
    }

    @Override
    public Context getViewContext() {
        // Also caches the host activity in context, the field that onCreate, the dialogs and the
        // listener casts use.
        context = getActivity();
        return context;
    }

    public static FragmentLogin newInstance(){
        return new FragmentLogin();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnPageSlider makes the cast throw; pageSlider is then
        // left null, which onResume checks before using it.
        try{
            pageSlider = (OnPageSlider) context;
        }catch(Exception e){
            pageSlider = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The JSON builder reads the text fields only when getJSONLogin is called, so it can be
        // created here before the view exists.
        jsonMiddleware = new JSONMiddleware();
        progressDialog = JDialog.run(context).cancelable(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initSpan runs after the superclass call because it writes into the bound text views.
        super.onViewCreated(view, savedInstanceState);

        /** Initialize views */
        initSpan();
    }

    @Override
    public void onResume() {
        super.onResume();

        /** Enable the page slider */
        if(pageSlider != null){
            // Turns paging back on each time the fragment resumes, since a button press in onTouch
            // switches it off and only a touch on the container switches it on again.
            pageSlider.onPageSlider(true);
        }

        /** Check if there's a facebook login */
        presenter.checkFacebookLogin();
    }

    @OnClick(R.id.btn_fancy_facebook_login)
    public void onFacebookClicked(View v){
        // Goes ahead only if the press stayed within 60 pixels on both axes and the presenter
        // reports a connection.
        if(checkClickAndConnection()) {
            ((FacebookLoginListener) context).onFacebookLoginClicked();
        }
    }

    @OnClick(R.id.btn_login)
    public void onLoginClicked(View v){
        if(canPerformClick()) {
            // The request carries the field text at the moment of the click; unlike the Facebook
            // path, no connection check is made here.
            presenter.onLoginRequest(jsonMiddleware.getJSONLogin());
        }
    }

    @OnClick(R.id.btn_register)
    public void onRegisterClicked(View v){
        if(canPerformClick()) {
            ((ShowRegisterListener) context).onShowRegister();
        }
    }

    @Override
    public @FromPresenter void showProgress() {
        progressDialog.show();
    }

    @Override
    public @FromPresenter @FromView void hideProgress(){
        progressDialog.dismiss();
    }

    @Override
    public @FromPresenter void internetConnectionError() {
        hideProgress();
        showError(resources.stringError, resources.stringNoConnection);
    }

    @Override
    public @FromPresenter void serverError(){
        hideProgress();
        showError(resources.stringError, resources.stringServerDown);
    }

    @Override
    public @FromPresenter void showUnconfirmedEmail(final String email){
        hideProgress();
        // Confirming opens password recovery with the address under the "email" key, through a
        // back-stack transaction so back returns here.
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(resources.stringError)
                .setContentText(resources.stringConfirmEmail)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        Bundle b = new Bundle();
                        b.putString("email", email);
                        startFragmentTransaction(FragmentForgot.newInstance(b));
                    }
                })
                .show();
    }
    @Override
    public @FromPresenter void showAccessError(){
        // This and showFacebookMailError do not hide the progress themselves; showError does it
        // for them.
        showError(resources.stringError, resources.stringAccessError);
    }

    @Override
    public @FromPresenter void showFacebookMailError(){
        showError(resources.stringError, resources.stringFacebookEmailError);
    }

    @Override
    public @FromPresenter void changeActivity(boolean firstTime){
        hideProgress();
        // Stopping before starting makes the socket service start afresh; MainActivity is then
        // opened and the host activity finishes, so back does not lead to the login screen.
        Intent service = new Intent(context, SocketService.class);
        context.stopService(service);
        context.startService(service);
        Intent i = new Intent(context, MainActivity.class);
        startActivity(i);
        getActivity().finish();
    }

    @Override
    public @FromPresenter void showErrors(EnumSet<Utils.ErrorFlag> errors){
        // Each flag is checked on its own, so both fields can show errors at once; an empty set
        // changes nothing.
        if(errors.contains(Utils.ErrorFlag.MIN_4_CHARS)){
            etUsername.setError(resources.stringRequired4Char);
        }
        if(errors.contains(Utils.ErrorFlag.PASSWORD_STRENGHT)){
            etPassword.setError(resources.stringPasswordStrength);
        }
    }

    @OnTouch({R.id.btn_fancy_facebook_login, R.id.btn_login, R.id.btn_register, R.id.sv_container_login})
    public boolean onTouch(View v, MotionEvent event){
        // Container touches turn paging on; button touches turn it off and stop the container from
        // intercepting, so a drag that starts on a button neither scrolls nor pages.
        int id = v.getId();
        if(id == svContainer.getId()){
            pageSlider.onPageSlider(true);
        }else {
            svContainer.requestDisallowInterceptTouchEvent(true);
            pageSlider.onPageSlider(false);

            // MOVE changes nothing; a cancelled touch is restored like a lifted one.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Raw screen coordinates are used so the press and release points compare
                // correctly whatever view received the event.
                initialXPosition = event.getRawX();
                initialYPosition = event.getRawY();
                changeButtonState(id);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Lets the container intercept again and stores the release point that
                // canPerformClick compares with the press point.
                svContainer.requestDisallowInterceptTouchEvent(false);
                finalXPosition = event.getRawX();
                finalYPosition = event.getRawY();
                // Restores all three buttons, not only the one that was pressed.
                initializeButtonStates();
            }
        }
        // Returning false leaves the event to the view, so ACTION_UP still triggers its click
        // listener after the release point is stored.
        return false;
    }

    /**
     * Each text view gets its segments in order: a plain grey lead-in, then bold parts; of these
     * segments only terms, privacy and forgot password respond to clicks.
     */
    private void initSpan(){
        /** Initialize the strings for facebook */
        LinkSpan dontPost = new LinkSpan(resources.stringDontPostFacebook);
        dontPost.setTypeface(TypeFace.tfGibsonRegular).setUnderlined(false).setClickable(false).setTextColor(resources.colorGrey);

        LinkSpan facebook = new LinkSpan(resources.stringFacebook);
        facebook.setTypeface(TypeFace.tfRobotoBlack).setUnderlined(false).setClickable(false).setBold(true).setTextColor(resources.colorGrey);

        LinkSpanBuilder.on(tvDontPost).addLink(dontPost).addLink(facebook).build();

        /** Initialize the terms and conditions span */
        LinkSpan termsConditions = new LinkSpan(resources.stringTermsConditions);
        termsConditions.setTypeface(TypeFace.tfGibsonRegular).setUnderlined(false).setClickable(false).setTextColor(resources.colorGrey);

        LinkSpan terms = new LinkSpan(resources.stringTerms);
        terms.setTypeface(TypeFace.tfRobotoBlack).setTextColor(resources.colorGrey).setClickable(true).setBold(true)
                .setOnClickListener(new LinkSpan.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        // The clicked text is ignored; each span opens its own fixed address from
                        // Constants.
                        launchWebBrowser(Constants.URL_TERMS);
                    }
                });

        LinkSpan privacy = new LinkSpan(resources.stringPrivacy);
        privacy.setTypeface(TypeFace.tfRobotoBlack).setTextColor(resources.colorGrey).setClickable(true).setBold(true)
                .setOnClickListener(new LinkSpan.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        launchWebBrowser(Constants.URL_PRIVACY);
                    }
                });

        LinkSpanBuilder.on(tvConditions).addLink(termsConditions).addLink(terms).addLink(privacy).build();

        /** Initialize the forgot password span */
        LinkSpan forgotPassword = new LinkSpan(resources.stringForgotPassword);
        forgotPassword.setUnderlined(true).setTextColor(resources.colorGrey).setClickable(true).setBold(true)
                .setOnClickListener(new LinkSpan.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        // Passes no bundle, so recovery opens without the address that the
                        // unconfirmed-email path supplies.
                        startFragmentTransaction(FragmentForgot.newInstance(null));
                    }
                });

        LinkSpanBuilder.on(tvForgot).addLink(forgotPassword).build();
    }

    /**
     * Every error dialog goes through here with the same style; hiding the progress here also
     * covers callers that do not hide it first.
     */
    private void showError(String title, String message){
        hideProgress();
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .show();
    }

    /**
     * Shows the pressed button inverted: a transparent background with its usual fill color as
     * text, and the Facebook icon switched off; ids outside the three buttons fall through
     * unchanged.
     */
    private void changeButtonState(int id){
        switch(id){
            case R.id.btn_login:
                btnLogin.setBackgroundColor(resources.colorTransparent);
                btnLogin.setTextColor(resources.colorBlueLogoTipon);
                break;
            case R.id.btn_register:
                btnRegister.setBackgroundColor(resources.colorTransparent);
                btnRegister.setTextColor(resources.colorGreen);
                break;
            case R.id.btn_fancy_facebook_login:
                fbFacebookLogin.setBackgroundColor(resources.colorTransparent);
                fbFacebookLogin.setTextColor(resources.colorFacebook);
                fbFacebookLogin.setIconResource(resources.icFacebookLoginOff);
                break;
        }
    }

    /**
     * Puts all three buttons back to filled backgrounds with white text and the Facebook icon on,
     * whichever was pressed.
     */
    private void initializeButtonStates(){
        fbFacebookLogin.setBackgroundColor(resources.colorFacebook);
        fbFacebookLogin.setTextColor(resources.colorWhite);
        fbFacebookLogin.setIconResource(resources.icFacebookLoginOn);

        btnLogin.setBackgroundColor(resources.colorBlueLogoTipon);
        btnLogin.setTextColor(resources.colorWhite);

        btnRegister.setBackgroundColor(resources.colorGreen);
        btnRegister.setTextColor(resources.colorWhite);
    }

    private boolean canPerformClick(){
        // Press at (100, 200) and release at (150, 270): x moves 50, within 60, but y moves 70,
        // over 60, so the click is dropped. Before any touch all four positions are 0 and the
        // check passes.
        return Math.abs(initialXPosition - finalXPosition) <= 60.0F && Math.abs(initialYPosition - finalYPosition) <= 60.0F;
    }

    private boolean checkClickAndConnection(){
        // canPerformClick is evaluated first, so the presenter's connection check runs only for
        // presses that stayed in place.
        return canPerformClick() && presenter.checkInternetConnection();
    }

    private void startFragmentTransaction(BaseFragment newFragment){
        // Replaces whatever is in root_fragment_login and adds the change to the back stack, so
        // back returns to this login screen.
        getFragmentManager().beginTransaction()
                .replace(R.id.root_fragment_login, newFragment)
                /** Fragment open transition */
                .setTransition(4097)
                .addToBackStack(null)
                .commit();

    }

    private void launchWebBrowser(String url){
        // Hands the address to whatever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /** The json middleware builds the json object for the login request */
    private class JSONMiddleware extends BaseJSON{

        public JSONObject getJSONLogin(){
            // Replaces the inherited json with a new object on each call so earlier attempts leave
            // nothing behind, then fills username and password from the fields' current text.
            json = new JSONObject();
            add("username", etUsername.getText().toString());
            add("password", etPassword.getText().toString());
            return json;
        }

    }

    /**
     * Holds the colors and strings that FragmentLogin$Resources$$ViewBinder fills in; the two icon
     * ids get plain initializers because that binder does not set them.
     */
    class Resources implements BaseResources{
        /** Colors */
        @BindColor(R.color.transparent)
        int colorTransparent;
        @BindColor(R.color.facebook_color)
        int colorFacebook;
        @BindColor(R.color.blue_logo_tipon)
        int colorBlueLogoTipon;
        @BindColor(R.color.green)
        int colorGreen;
        @BindColor(R.color.white)
        int colorWhite;
        @BindColor(R.color.grey)
        int colorGrey;

        /** Icons */
        int icFacebookLoginOn = R.drawable.ic_facebook_login_on;
        int icFacebookLoginOff = R.drawable.ic_facebook_login_off;

        /** Strings */
        @BindString(R.string.fragment_login_error)
        String stringError;
        @BindString(R.string.fragment_login_terms)
        String stringTerms;
        @BindString(R.string.fragment_login_privacy)
        String stringPrivacy;
        @BindString(R.string.fragment_login_server_down)
        String stringServerDown;
        @BindString(R.string.fragment_login_facebook)
        String stringFacebook;
        @BindString(R.string.fragment_login_error_access)
        String stringAccessError;
        @BindString(R.string.fragment_login_no_connection)
        String stringNoConnection;
        @BindString(R.string.fragment_login_confirm_email)
        String stringConfirmEmail;
        @BindString(R.string.fragment_login_facebook_email_error)
        String stringFacebookEmailError;
        @BindString(R.string.fragment_login_dont_post)
        String stringDontPostFacebook;
        @BindString(R.string.fragment_login_terms_conditions)
        String stringTermsConditions;
        @BindString(R.string.fragment_login_password_forgot)
        String stringForgotPassword;
        @BindString(R.string.fragment_login_require_message4)
        String stringRequired4Char;
        @BindString(R.string.fragment_login_paswword_strength)
        String stringPasswordStrength;
    }
}
