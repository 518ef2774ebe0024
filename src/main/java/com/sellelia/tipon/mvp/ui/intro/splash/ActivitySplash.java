/*
 * Runs the intro screen: a six-page pager of four info slides, a login page and a register page,
 * shown over a looping background video, with login and register buttons that jump to the last two
 * pages. onCreate builds the pager and asks the presenter for view data and the video. Each
 * onResume checks the app version, which opens either the update screen or, once a login is found,
 * the main screen. The lifecycle methods feed the Facebook UiLifecycleHelper, and
 * storage-permission results go to a PermissionsHandler. A button press counts as a click only if
 * the press and release points captured in onTouch are close together.
 */
package com.sellelia.tipon.mvp.ui.intro.splash;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.BindString;
import butterknife.OnClick;
import butterknife.OnTouch;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.reference.FromPresenter;
import com.sellelia.tipon.mvp.base.ui.BaseActivity;
import com.sellelia.tipon.mvp.base.ui.BaseResources;
import com.sellelia.tipon.mvp.ui.intro._interface.FacebookLoginListener;
import com.sellelia.tipon.mvp.ui.intro._interface.OnPageSlider;
import com.sellelia.tipon.mvp.ui.intro._widgets.CustomViewPager;
import com.sellelia.tipon.mvp.ui.intro.login.FragmentLogin;
import com.sellelia.tipon.mvp.ui.intro.register.FragmentRegister;
import com.sellelia.tipon.mvp.ui.intro.splash.viewpager.FragmentSlideInfo;
import com.sellelia.tipon.mvp.ui.intro.splash.viewpager.StatePagerAdapter;
import com.sellelia.tipon.mvp.ui.suggest.update.ActivityUpdate;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.ManageFolder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import mehdi.sakout.fancybuttons.FancyButton;

public class ActivitySplash
        extends BaseActivity<Presenter>
        implements ViewPager.OnPageChangeListener,
            OnPageSlider,
            ViewModel,
            FragmentLogin.ShowRegisterListener,
            FacebookLoginListener,
            PermissionsHandler.PermissionListener
{
    @Bind(R.id.btn_login)
    FancyButton btnLogin;

    @Bind(R.id.btn_facebook_login)
    LoginButton btnFacebookLogin;

    @Bind(R.id.btn_register)
    FancyButton btnSignUp;

    @Bind(R.id.ll_buttons_splash)
    LinearLayout llButtonsSplash;

    @Bind(R.id.cvp_slider)
    CustomViewPager slider;

    @Bind(R.id.ci_indicator)
    CircleIndicator pagerIndicator;

    @Bind(R.id.mvv_video)
    VideoView mVideoView;

    /**
     * Pages keep the order they were added in: indexes 0 to 3 are info slides, getCount()-2 (4) is
     * the login page and getCount()-1 (5) is the register page, and all navigation below depends
     * on this order.
     */
    private StatePagerAdapter pagerAdapter;
    private String param;
    /**
     * Raw screen coordinates of the last press on either button, written by onTouch and compared
     * by canPerformClick.
     */
    private float initialXPosition;
    private float initialYPosition;
    private float finalXPosition;
    private float finalYPosition;
    /**
     * Receives this activity's create, resume, pause, save-state, activity-result and destroy
     * calls, so the Facebook session can follow the activity lifecycle.
     */
    private UiLifecycleHelper uiLifecycleHelper;
    private Session.StatusCallback facebookCallback;
    private PermissionsHandler permissionsHandler;
    /**
     * Assigned in getBaseResources; init, the button styling and the permission dialog read their
     * colors and strings from it.
     */
    private Resources resources;

    /**
     *   LIFE CYCLE
     */
    @Override
    public int getViewLayout() {
        return R.layout.activity_splash;
    }

    @Override
    public Presenter startPresenter() {
        return new Presenter(this);
    }

    @Override
    public BaseResources getBaseResources() {
        resources = new Resources();
        return resources;
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init builds the pager before the presenter is asked for view data and the welcome video,
        // and initFacebook closes any stored session before the first onResume configures the
        // login button.
        init();
        initializePresenter();
        initFacebook(savedInstanceState);

        // Created after init's permission check; results for that request arrive later through
        // onRequestPermissionsResult, which needs this field.
        permissionsHandler = new PermissionsHandler(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turns swiping back on every time the screen resumes, in case a page turned it off
        // through onPageSlider(false).
        onPageSlider(true);
        // Starts the check chain: versionEnabled either opens the update screen or asks for the
        // login state, and isLogin opens the main screen when logged in; both launches finish this
        // activity.
        presenter.onCheckAppVersion();
        // Read permissions are set on the button on every resume, before the helper's own onResume
        // runs.
        initFacebookButton();
        uiLifecycleHelper.onResume();
        if(param!=null && param.equalsIgnoreCase("login"))slider.setCurrentItem(pagerAdapter.getCount() - 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        uiLifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Swiping is turned back on first. Back from the register page (index 5) goes to the login
        // page (index 4); on any other page the default back action runs.
        onPageSlider(true);
        if(slider.getCurrentItem() == pagerAdapter.getCount() - 1)
            slider.setCurrentItem(pagerAdapter.getCount() - 2);
        else
            super.onBackPressed();
    }

    @Override
    protected void onPause(){
        super.onPause();
        uiLifecycleHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        // Playback stops before teardown so the looping video player does not keep running after
        // the activity goes away.
        mVideoView.stopPlayback();
        super.onDestroy();
        uiLifecycleHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * CLICK EVENTS
     */
    @OnTouch({R.id.btn_login, R.id.btn_register})
    public boolean onTouch(View view, MotionEvent event) {
        int id = view.getId();
        // On press, stores the start point and gives the pressed button its outline look; on
        // release or cancel, stores the end point and restores the filled look on both buttons.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXPosition = event.getRawX();    //initial x position
            initialYPosition = event.getRawY();    //initial y position
            changeButtonDesign(id);
        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            finalXPosition = event.getRawX();    //final x position
            finalYPosition = event.getRawY();    //final y position
            initializeButtonDesign();
        }
        // Returning false leaves the event to the button, so its click fires after ACTION_UP has
        // already stored the end point that canPerformClick reads.
        return false;
    }

    @OnClick(R.id.btn_login)
    public void onLoginClicked(View v) {
        // Jumps to the login page (index 4) without animation, but only when the finger did not
        // drift and the storage-permission check returns true.
        if(canPerformClick())
            if(ManageFolder.checkPermissionsAndTryUse(this))
                slider.setCurrentItem(pagerAdapter.getCount() - 2, false);
    }

    @OnClick(R.id.btn_register)
    public void onRegisterClicked(View v) {
        // Jumps to the register page (index 5) without animation, with the same drift check but no
        // permission check.
        if(canPerformClick())
            slider.setCurrentItem(pagerAdapter.getCount() - 1, false);
    }


    /**
     * VIEW PAGER
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageSelected(int position) {
        if(getCurrentFocus() != null) { //hides the keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // With six pages, positions 4 and 5 (login and register) hide the buttons and the dots,
        // and positions 0 to 3 show them; visibility is changed only when it differs.
        if(position >= pagerAdapter.getCount() - 2) {
            llButtonsSplash.setVisibility(View.GONE);
            pagerIndicator.setVisibility(View.GONE);
        } else {
            if(llButtonsSplash.getVisibility() != View.VISIBLE)
                llButtonsSplash.setVisibility(View.VISIBLE);
            if(pagerIndicator.getVisibility() != View.VISIBLE)
                pagerIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageSlider(boolean enable) {
        // Passed straight to the pager's setPagingEnabled; onResume and onBackPressed always call
        // this with true.
        slider.setPagingEnabled(enable);
    }


    /**
     *    VIEWS IMPLEMENTATION
     */
    @Override
    public void onShowRegister() {
        // Used when the login page asks for registration; it moves to the last page with
        // animation.
        slider.setCurrentItem(pagerAdapter.getCount() - 1);
    }

    @Override
    public void onFacebookLoginClicked() {
        // Forwards a tap from elsewhere to the Facebook LoginButton so that the button's own login
        // flow starts.
        btnFacebookLogin.performClick();
    }


    /**
     * VIEW MODEL
     */
    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void internetConnectionError() {

    }

    @Override
    public void serverError() {

    }

    @Override
    @FromPresenter
    public void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Playback starts only after the player is prepared, and looping keeps it repeating until
        // onDestroy stops it.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    @Override
    @FromPresenter
    public void isLogin(boolean login) {
        // Only a logged-in result leaves the splash screen; otherwise the user stays on the pages.
        if(login)
            launchActivity(MainActivity.class);
    }

    @Override
    public void versionEnabled(boolean versionEnabled) {
        // The login state is checked only for an enabled version; a disabled one goes straight to
        // the update screen.
        if(versionEnabled)
            presenter.onCheckLogin();
        else
            launchActivity(ActivityUpdate.class);
    }

    /**
     * PERMISSIONS HANDLER
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the handler together with ManageFolder's storage request code, with
        // this activity as the listener for the outcome.
        permissionsHandler.onRequestPermissionsResult(requestCode, ManageFolder.STORAGE_PERMISSION_REQUEST, permissions, grantResults, this);
    }

    @Override
    public void onAllPermissionsGranted(String[] permissions) {
        // Creates the app folder once the permission is granted.
        ManageFolder.makeDirApp();
    }

    @Override
    public void onPermissionDenied(String[] permissions) {

        // Warning dialog with two choices: confirm opens the system settings screen for this app's
        // package and then closes the dialog, while cancel only closes it.
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(resources.stringPermissionStorageTitle)
                .setContentText(resources.stringPermissionStorageExplanation)
                .setConfirmText(resources.stringPermissionSettings)
                .setCancelText(resources.stringPermissionCancel)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        PermissionsHandler.launchSettingsIntent(ActivitySplash.this, "com.sellelia.tipon");
                        sDialog.dismiss();
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                })
                .show();
    }



    /**
     * SELF METHODS
     */
    private void init() {
        // Pages must be added in this order because the fixed indexes used elsewhere (4 for login,
        // 5 for register) depend on it.
        pagerAdapter = new StatePagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(FragmentSlideInfo.newInstance(resources.slideOneText));
        pagerAdapter.addFragment(FragmentSlideInfo.newInstance(resources.slideTwoText));
        pagerAdapter.addFragment(FragmentSlideInfo.newInstance(resources.slideThreeText));
        pagerAdapter.addFragment(FragmentSlideInfo.newInstance(resources.slideFourText));
        pagerAdapter.addFragment(FragmentLogin.newInstance());
        pagerAdapter.addFragment(FragmentRegister.newInstance());

        slider.setAdapter(pagerAdapter);
        slider.addOnPageChangeListener(this);
        // The adapter is set before setViewPager because the indicator draws one dot for each page
        // of the pager's adapter.
        pagerIndicator.setViewPager(slider);

        // Checks storage permission at startup; the returned value is not used here, and the
        // outcome comes back through the permission callbacks.
        ManageFolder.checkPermissionsAndTryUse(this);
    }

    private void initializePresenter() {
        // loadData runs before the video is prepared, and the video reaches playVideo through the
        // presenter.
        presenter.loadViewData();
        presenter.prepareWelcomeVideo();
    }

    private void initializeButtonDesign() {
        // Filled look: a blue login button and a green register button, both with white text;
        // changeButtonDesign swaps these colors for the pressed button.
        btnLogin.setBackgroundColor(resources.colorBlueTipon);
        btnLogin.setTextColor(resources.colorWhite);
        btnSignUp.setBackgroundColor(resources.colorGreen);
        btnSignUp.setTextColor(resources.colorWhite);
    }

    /**
     * FACEBOOK METHODS
     */
    private void initFacebook(Bundle savedInstanceState) {
        facebookCallback = new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState sessionState, Exception e) {
                // Only an opened session sends the Graph requests; every other state change is
                // ignored.
                if (session.isOpened()) {
                    final StringBuilder jsonBuilder = new StringBuilder();
                    RequestBatch requestBatch = new RequestBatch();
                    final String accestoken = session.getAccessToken();

                    Request me = new Request(Session.getActiveSession(), "/me", null, null, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            if (response.getRawResponse() != null) {
                                // Drops the last character of the /me body, its closing brace, and
                                // appends a comma and then id_device and fb_token entries, each
                                // ending in a comma. For example, {"id":"1"} becomes
                                // {"id":"1","id_device":"…","fb_token":"…",
                                jsonBuilder.append(response.getRawResponse().substring(0, response.getRawResponse().length() - 1));
                                jsonBuilder.append(',');
                                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                String jsonchild = "\"id_device\":\"" + android_id + "\",";
                                String fbtoken = "\"fb_token\":\"" + accestoken + "\",";
                                jsonBuilder.append(jsonchild);
                                jsonBuilder.append(fbtoken);
                            }
                        }
                    });
                    Request friends = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted(List<GraphUser> graphUsers, Response response) {
                            if (response.getRawResponse() != null) {
                                // Drops the first character of the friends body, its opening
                                // brace, so that its members continue the object begun from the
                                // /me body.
                                jsonBuilder.append(response.getRawResponse().substring(1, response.getRawResponse().length()));
                            }
                        }
                    });

                    requestBatch.add(me);
                    requestBatch.add(friends);
                    requestBatch.addCallback(new RequestBatch.Callback() {
                        @Override
                        public void onBatchCompleted(RequestBatch requests) {}
                    });


                    // Both requests go out together in one asynchronous batch, so the callbacks
                    // run after this method has returned.
                    requestBatch.executeAsync();
                }
            }
        };

        uiLifecycleHelper = new UiLifecycleHelper(this, facebookCallback);
        uiLifecycleHelper.onCreate(savedInstanceState);
        Session activeSession = Session.getActiveSession();
        // Any session left from before is closed and its token cleared, so each new creation of
        // this screen starts logged out of Facebook.
        if (activeSession != null) {
            activeSession.closeAndClearTokenInformation();
            activeSession.close();
        }
    }

    private void initFacebookButton() {
        // The button asks for these permissions when it starts a login.
        btnFacebookLogin.setReadPermissions(Arrays.asList("email",
                "user_likes",
                "public_profile",
                "user_friends",
                "user_birthday",
                "user_about_me",
                "user_actions.books",
                "user_actions.fitness",
                "user_education_history",
                "user_actions.music",
                "user_photos",
                "user_groups",
                "user_status",
                "user_interests",
                "user_location",
                "read_friendlists"));
    }


    /**
     * SELF METHODS
     */
    private void changeButtonDesign(int id) {
        // The pressed button gets a transparent background and text in its own fill color; any
        // other id leaves both buttons unchanged.
        switch (id) {
            case R.id.btn_login:
                btnLogin.setBackgroundColor(resources.colorTransparent);
                btnLogin.setTextColor(resources.colorBlueTipon);
                break;
            case R.id.btn_register:
                btnSignUp.setBackgroundColor(resources.colorTransparent);
                btnSignUp.setTextColor(resources.colorGreen);
                break;
        }
    }

    private boolean canPerformClick() {
        // A click counts only if the finger moved at most 60 px on each axis. For example, a press
        // at (100,200) released at (150,250) moves 50 and 50, so it passes; a release at (170,200)
        // moves 70 on x, so it is ignored.
        return (Math.abs(initialXPosition - finalXPosition) <= 60.0F)
                && (Math.abs(initialYPosition - finalYPosition) <= 60.0F);
    }

    private void launchActivity(Class activity) {
        Intent launchApp = new Intent(this, activity);
        // CLEAR_TOP with NEW_TASK, followed by finish(), takes the splash screen out of the back
        // stack, so Back from the launched screen does not return here.
        launchApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchApp);
        finish();
    }

    /**
     * Holder for colors and strings, filled by its binder; init, the button styling and the
     * permission dialog read these values.
     */
    class Resources implements BaseResources {

        // Int
        @BindColor(R.color.blue_logo_tipon)
        int colorBlueTipon;

        @BindColor(R.color.transparent)
        int colorTransparent;

        @BindColor(R.color.white)
        int colorWhite;

        @BindColor(R.color.green)
        int colorGreen;


        // String
        @BindString(R.string.fragment_slide_info_image_slide_one)
        String slideOneText;

        @BindString(R.string.fragment_slide_info_image_slide_two)
        String slideTwoText;

        @BindString(R.string.fragment_slide_info_image_slide_three)
        String slideThreeText;

        @BindString(R.string.fragment_slide_info_image_slide_four)
        String slideFourText;

        /* PERMISSIONS */
        @BindString(R.string.permission_storage_title)
        String stringPermissionStorageTitle;

        @BindString(R.string.permission_storage_explanation)
        String stringPermissionStorageExplanation;

        @BindString(R.string.permission_settings)
        String stringPermissionSettings;

        @BindString(R.string.permission_cancel)
        String stringPermissionCancel;

    }
}
