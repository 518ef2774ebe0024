/*
 * Shows one page of full-screen media (an image, a video or a snap video) and lets the viewer tip
 * the content's owner with tokens. onCreate reads the arguments and derives the cache path for the
 * snap file. onViewCreated wires the listeners, then either starts loading the image or prepares a
 * VideoHandler, depending on type. Snap videos are downloaded only when play is pressed, and
 * CompleteReceiver passes the finished file to readyToLoadSnap, which builds the player. A tip is
 * sent as two requests in order: startTipTransaction posts it, confirmTip commits it with the
 * returned uid, and showSweetAlert reports the outcome.
 */
package com.sellelia.tipon.old.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.media.videosnap.DownloadHelper;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;

import org.json.JSONObject;

/**
 * Implements the VideoHandler callbacks so the handler can report play-button and slider state and
 * the end of loading back here; onClick routes every view click by its id.
 */
public class FragmentFullScreen extends Fragment implements VideoHandler.showMediaPlayer,
        VideoHandler.CompleteVideoLoading, View.OnClickListener {

    // Declaration of views
    private ExpandableSet expandableInTokens;
    /**
     * Views of the tipping panel, bound in onCreateView; their listeners are attached only when
     * canSendTokens is true.
     */
    private Button btnTokens;
    private Button btnCancelSendTokens;
    private Button btnAcceptSendTokens;
    private Button btnCloseTokensView;
    private RelativeLayout rlTokens;
    private RelativeLayout rlExpandableTokensInCamera;
    private RelativeLayout rlExpandableTokensInCameraParent;
    private EditText etTokensForContent;
    private TextView tvAmountTokens;
    private LinearLayout llBtnsSend;
    // Declaration of variables
    private Button btnPlay;
    private int type;    // Type of media. 0 -> Image, 1 -> Video, 2 -> Snap video.
    /**
     * For a non-profile video (type 1), onCreate prefixes this with ManageFolder.rootPath. For a
     * snap (type 2), it is the source passed to the DownloadHelper. Its last path segment names
     * the snap file.
     */
    private String url;
    /**
     * For images, this name with "-THUMBNAIL" removed is used to look for the cached full-size
     * file.
     */
    private String thumbnail;
    private SurfaceView sVVideoPlayer;
    private PinchZoomingHelper pinchZoomingHelper;
    private VideoHandler videoHandler;
    private PreferencesManager pm;
    private ImageView ivThumbnail;
    private ProgressBar pbLoading;
    /**
     * Created in onCreate, registered in onPlayClicked when a snap download starts, and
     * unregistered in readyToLoadSnap or onDestroy.
     */
    private CompleteReceiver receiver;
    /**
     * Held per page. onPause, onDetach and onDestroy of this page cancel downloads on the helper
     * onPlayClicked assigned last.
     */
    private DownloadHelper downloadHelper;
    /**
     * Built as external cache dir + last url segment + ".mp4". It is the download target, the
     * player's path, and the value a finished download's local path must match.
     */
    private String ruteSnap;
    /**
     * Raw screen coordinates recorded by the surface's touch listener; onVideoClicked compares
     * them to tell a tap from a swipe.
     */
    private float initialXPosition, initialYPosition;
    private float finalXPosition, finalYPosition;
    /**
     * Host callback, given true or false at the points below; it is null when the host does not
     * implement OnPageSlider.
     */
    private OnPageSlider onPageSlider;
    private int tipsAmount;
    private String description;
    private LinearLayout llDescriptionTips;
    private ImageView ivTokens;
    private TextView tvTips, tvDescription;
    /**
     * Selects the app cache directory and the profile download config for images, and skips the
     * rootPath prefix for videos.
     */
    private boolean profilePicture;
    /**
     * Sent as content_uid in both tip requests; it is null when the argument is missing.
     */
    private String uid;
    /**
     * Set in onViewCreated when there is a tip count or a description to show;
     * changeDescriptionVisibility does nothing while it is false.
     */
    private boolean canShowBottomBar = false;
    //Share Video
    private ShareActionProvider actionProvider;
    private Intent shareIntent;

    // Download Image Manager
    private DownloadImage downloadImage;

    /**
     * Read from the arguments. When true, it shows the pulsing tokens button and wires the tipping
     * listeners.
     */
    private boolean canSendTokens = false;

    /**
     * Creates the fragment with the given arguments.
     *
     * @param arguments bundle with the url of the media, its type and the
     *                  display options
     * @return the new fragment
     */
    public static FragmentFullScreen newInstance(Bundle arguments) {
        FragmentFullScreen myFragment = new FragmentFullScreen();
        myFragment.setArguments(arguments);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true);
        pm = new PreferencesManager();
        downloadImage = new DownloadImage();
        receiver = new CompleteReceiver();

        if (getArguments() != null) {
            Bundle arguments = getArguments();
            type = arguments.getInt("type");
            thumbnail = arguments.getString("thumb");
            profilePicture = arguments.getBoolean("profilePicture", false);
            uid = arguments.getString("uid", null);
            description = arguments.getString("description");
            url = arguments.getString("url");
            canSendTokens = arguments.getBoolean("canSendTokens");
            tipsAmount = arguments.getInt("tipsAmount");

            // Videos are stored under the root folder.
            if (!profilePicture && type == 1) {
                url = ManageFolder.rootPath + url;
            }
        } else {
            getActivity().finish();
        }

        // Getting the snapvideo folder.
        File carpetaSnapVideos = getActivity().getExternalCacheDir();
        // Takes the last path segment; for example, "media/v/clip" gives "clip", so ruteSnap ends
        // in "clip.mp4".
        String[] nombre = url.split("/");
        String name = nombre[nombre.length - 1];
        ruteSnap = carpetaSnapVideos.getAbsolutePath() + File.separator + name + ".mp4";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.old_fragment_fragment_full_screen, container, false);
        pbLoading = (ProgressBar) layout.findViewById(R.id.pb_loading);
        btnTokens = (Button) layout.findViewById(R.id.btn_tokens);
        rlTokens = (RelativeLayout) layout.findViewById(R.id.tokens_in_public_picture);
        etTokensForContent = (EditText) layout.findViewById(R.id.tip_in_chat_et_tokens);
        rlExpandableTokensInCamera = (RelativeLayout) layout.findViewById(R.id.tokens_in_camera_expandable_part);
        rlExpandableTokensInCameraParent = (RelativeLayout) layout.findViewById(R.id.tokens_in_camera_expandable_parent);
        // Wraps the inner amount part inside its parent; the text watcher below expands and
        // collapses it.
        expandableInTokens = new ExpandableSet(rlExpandableTokensInCameraParent, rlExpandableTokensInCamera);
        btnAcceptSendTokens = (Button) layout.findViewById(R.id.tip_in_chat_bnt_accept);
        btnCancelSendTokens = (Button) layout.findViewById(R.id.tip_in_chat_btn_cancel);
        btnCloseTokensView = (Button) layout.findViewById(R.id.btn_close_tokens);
        tvAmountTokens = (TextView) layout.findViewById(R.id.tip_in_chat_tv_tokens);
        llBtnsSend = (LinearLayout) layout.findViewById(R.id.ll_btns_send);

        // The image view is a PinchZoomingHelper; MATRIX scale type makes it draw the image
        // through its image matrix.
        pinchZoomingHelper = (PinchZoomingHelper) layout.findViewById(R.id.layout_fullscreen_image_iv_image);
        pinchZoomingHelper.setScaleType(ImageView.ScaleType.MATRIX);

        sVVideoPlayer = (SurfaceView) layout.findViewById(R.id.sv_video_player);
        btnPlay = (Button) layout.findViewById(R.id.btn_play_msg);
        ivThumbnail = (ImageView) layout.findViewById(R.id.iv_video_thumbnail);
        llDescriptionTips = (LinearLayout) layout.findViewById(R.id.ll_description_tips);
        ivTokens = (ImageView) llDescriptionTips.findViewById(R.id.iv_tokens_icon);
        tvTips = (TextView) layout.findViewById(R.id.tv_tips);
        tvDescription = (TextView) layout.findViewById(R.id.tv_description);

        // The pulse runs until onTokensClicked clears it.
        if (canSendTokens) {
            btnTokens.setVisibility(View.VISIBLE);
            btnTokens.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.continuous_pulse));
        }

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clicking the image toggles the description bar
        pinchZoomingHelper.setOnClickListener(this);

        // The tipping panel's listeners exist only when tipping is allowed, so its buttons stay
        // inert otherwise.
        if (canSendTokens) {
            //Adding click listener.
            btnTokens.setOnClickListener(this);
            btnCancelSendTokens.setOnClickListener(this);
            btnCloseTokensView.setOnClickListener(this);
            btnAcceptSendTokens.setOnClickListener(this);

            etTokensForContent.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {

                    // Reads the field rather than the parameter. Non-empty text shows the send
                    // row, expands the panel and mirrors the text into tvAmountTokens, the value
                    // startTipTransaction later sends; typing "25" shows 25.
                    String tokens = etTokensForContent.getText().toString();

                    if (tokens != null && tokens.length() > 0) {

                        llBtnsSend.setVisibility(View.VISIBLE);

                        if (!expandableInTokens.isExpand()) {
                            expandableInTokens.expand();
                        }

                        tvAmountTokens.setText(tokens);

                    } else {
                        // Empty text hides the send row and collapses the expanded part.
                        llBtnsSend.setVisibility(View.INVISIBLE);

                        rlExpandableTokensInCamera.setVisibility(View.INVISIBLE);

                        if (expandableInTokens.isExpand()) {
                            expandableInTokens.collapse();
                        }

                    }


                }

                @Override
                public void afterTextChanged(Editable arg0) {

                    String tokens = etTokensForContent.getText().toString();

                    // Clears the field only when its whole text is "0", so an amount cannot start
                    // with zero; "10" is kept, while a lone "0" leaves the field empty.
                    if (tokens != null && tokens.length() == 1 && tokens.equals("0")) {
                        etTokensForContent.setText("");
                        etTokensForContent.setSelection(0);
                    }
                }
            });
        } // END OF can send tokens

        // Both video types get the play button and the surface's touch and click listeners.
        if (type != 0) {

            btnPlay.setOnClickListener(this);
            sVVideoPlayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Records the DOWN and UP positions; returning false leaves the event
                    // unconsumed, so the click listener still fires.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        initialXPosition = event.getRawX();
                        initialYPosition = event.getRawY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        finalXPosition = event.getRawX();
                        finalYPosition = event.getRawY();
                    }
                    return false;
                }
            });
            sVVideoPlayer.setOnClickListener(this);
        }

        // Images: the host slider is given true and the zoomable view is shown.
        if (type == 0) {
            onPageSlider.onPageSlider(true);
            pinchZoomingHelper.setVisibility(View.VISIBLE);

            // For a remote URL, the code first looks for a cached full-size file named after the
            // thumbnail.
            if (url.startsWith("http")) {
                // For example, "x-THUMBNAIL.jpg" becomes "x.jpg". It is looked up under rootPath,
                // or under the app cache directory for profile pictures.
                String image = thumbnail.replace("-THUMBNAIL", "");
                File file = new File(ManageFolder.rootPath + image);
                if (profilePicture) {
                    file = new File("/data/data/com.sellelia.tipon/cache/" + image);
                }
                // On a hit, the shown path is always the app cache directory plus the image name
                // with any leading cache prefix stripped, even when the check used rootPath.
                if (file.exists()) {
                    // Cached
                    downloadImage.showFile("/data/data/com.sellelia.tipon/cache/" +
                            image.replace("/data/data/com.sellelia.tipon/cache/", ""), pinchZoomingHelper, imageLoadingListener);
                } else {
                    // Not cached
                    DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig(
                            "TipOn/Media/Images/Profile", file.getName(), false);

                    if (profilePicture) {
                        config = downloadImage.getProfileConfig("TipOn/Media/Images/Profile", file.getName(), false);
                    }

                    downloadImage.download(url, pinchZoomingHelper, config, imageLoadingListener);
                }
            } else {
                // A url that does not start with "http" is shown directly.
                downloadImage.showNormal(url, pinchZoomingHelper, imageLoadingListener);
            }

        } else {

            // Type 1: the thumbnail is shown and the player is prepared right away on the local
            // url, with this fragment as its listener.
            if (type == 1) {
                sVVideoPlayer.setVisibility(View.VISIBLE);
                ivThumbnail.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
                downloadImage.showNormal(thumbnail, ivThumbnail);

                videoHandler = new VideoHandler();
                sVVideoPlayer.getHolder().addCallback(videoHandler);
                videoHandler.setVideoPath(url);
                videoHandler.init(getActivity(), sVVideoPlayer, this, true);
                videoHandler.setCompleteVideoLoading(this);
            } else if (type == 2) {
                sVVideoPlayer.setVisibility(View.VISIBLE);
                ivThumbnail.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
                downloadImage.showNormal(thumbnail, ivThumbnail);
            }
        }

        // The tip count is shown only when it is above zero and the host activity reports the
        // user's own profile.
        if (tipsAmount > 0 && ((ActivityFullScreenImage) getActivity()).isMyProfile()) {
            llDescriptionTips.setVisibility(View.VISIBLE);
            ivTokens.setVisibility(View.VISIBLE);
            tvTips.setText("" + tipsAmount);

            canShowBottomBar = true;
        }

        // A non-empty description is shown in the same bar and also allows toggling it.
        if (!description.equalsIgnoreCase("")) {
            llDescriptionTips.setVisibility(View.VISIBLE);
            tvDescription.setText(description);

            canShowBottomBar = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the host does not implement OnPageSlider, which leaves the field
            // null.
            onPageSlider = (OnPageSlider) activity;
        } catch (Exception ex) {
            onPageSlider = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels pending snap downloads when leaving the activity.
        if (downloadHelper != null) {
            downloadHelper.cancelDownloads();
        }
    }

    // Options menu of the activity
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Method used to detect when user touch an icon in the menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Switching between the options
        switch (item.getItemId()) {
            // The home button acts as back.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        outState.putInt("type", type);
        outState.putString("thumb", thumbnail);
    }

    @Override
    public void isShowMediaPlayer(boolean showMediaPlayer, boolean showPlayButton) {
        // If the state change, change the state of the button
        if (showPlayButton) {
            btnPlay.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.GONE);
        }
        onPageSlider.onPageSlider(showMediaPlayer);
    }

    @Override
    public void onCompleteVideoLoading() {
        // Only snaps start playing as soon as loading completes, which also hides the spinner
        // shown during download; type 1 waits for the play button.
        if (type == 2) {
            pbLoading.setVisibility(View.GONE);
            videoHandler.play();
        }
    }

    @Override
    public void onComplete() {
        if (type == 2) {
        }
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws when the receiver is not registered, as after readyToLoadSnap
        // or when no download started, so that exception is swallowed.
        if (downloadHelper != null) {
            downloadHelper.cancelDownloads();
        }
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception ex) {

        }
        super.onDestroy();
    }

    /**
     * This method is used when the download was succefull complete and ready to be load
     */
    public void readyToLoadSnap() {
        // Unregisters first so later broadcasts cannot rebuild the player. Adding the holder
        // callback before init ties the new handler to the surface, and onCompleteVideoLoading
        // then plays it.
        if (receiver != null) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (Exception ex) {

            }
        }
        videoHandler = new VideoHandler();
        ivThumbnail.setVisibility(View.INVISIBLE);
        sVVideoPlayer.getHolder().addCallback(videoHandler);

        videoHandler.setVideoPath(ruteSnap);
        videoHandler.init(getActivity(), sVVideoPlayer, this, true);

        videoHandler.setCompleteVideoLoading(this);
    }

    @Override
    public void onClick(View v) {
        // Compares the id against each view in turn; the first match handles the click.
        final int id = v.getId();

        if (id == btnTokens.getId()) {
            onTokensClicked();
        } else if (id == btnPlay.getId()) {
            onPlayClicked();
        } else if (id == sVVideoPlayer.getId()) {
            onVideoClicked();
        } else if (id == btnAcceptSendTokens.getId()) {
            onAcceptSendTokensClicked();
        } else if (id == btnCancelSendTokens.getId()) {
            onCancelTokensClicked();
        } else if (id == btnCloseTokensView.getId()) {
            onCloseTokensView();
        } else if (id == pinchZoomingHelper.getId()) {
            changeDescriptionVisibility();
        }
    }

    private void changeDescriptionVisibility() {
        // Sets the opposite of the action bar's state: a showing bar gives GONE, a hidden one
        // gives VISIBLE.
        if(canShowBottomBar) {
            // Change description visibility
            boolean visible = ((ActivityFullScreenImage) getActivity())
                    .getSupportActionBar().isShowing();
            int visibility = LinearLayout.VISIBLE;
            if (visible) {
                visibility = LinearLayout.GONE;
            }
            setDescriptionVisibility(visibility);
        }
    }

    /**
     * Public so other code can set the bar's visibility directly.
     */
    public void setDescriptionVisibility(int visibility) {
        llDescriptionTips.setVisibility(visibility);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels downloads and releases the player. The try also covers pages where videoHandler
        // was never built, such as images or snaps not yet downloaded.
        if (downloadHelper != null) {
            downloadHelper.cancelDownloads();
        }
        try {
            videoHandler.stopAndReleaseVideo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onTokensClicked() {
        // Stops the pulse, swaps the button for the panel, and focuses the field so the implicit
        // keyboard request applies to it.
        btnTokens.clearAnimation();
        btnTokens.setVisibility(View.GONE);
        rlTokens.setVisibility(View.VISIBLE);
        etTokensForContent.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.showSoftInput(etTokensForContent, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onAcceptSendTokensClicked() {
        // Proceeds only when the field is non-empty and its integer value is above zero; for
        // example, "15" passes. startTipTransaction runs before onCloseTokensView clears the
        // field, so the amount is read first.
        if (!etTokensForContent.getText().toString().equals("") && Integer.parseInt(etTokensForContent.getText().toString()) > 0) {
            startClosingKeyboard();
            btnTokens.setVisibility(View.VISIBLE);
            if (btnTokens.getAnimation() != null) {
                btnTokens.getAnimation().cancel();
            }
            startTipTransaction();
            onCloseTokensView();
        }
    }

    private void onCancelTokensClicked() {
        // Clears the amount and collapses the panel, but keeps the tipping panel open.
        llBtnsSend.setVisibility(View.GONE);
        etTokensForContent.setText("");
        expandableInTokens.collapse();
    }

    private void onCloseTokensView() {
        // Setting the text to "" at the end fires the watcher's empty branch, which collapses the
        // expandable part as well.
        startClosingKeyboard();
        etTokensForContent.clearFocus();
        btnTokens.setVisibility(View.VISIBLE);
        rlExpandableTokensInCamera.setVisibility(View.GONE);
        rlTokens.setVisibility(View.GONE);
        etTokensForContent.setText("");
    }

    public void startTipTransaction() {
        // content_type is "photo" for type 0 and "video" for types 1 and 2.
        String tempContentType = "photo";
        if(type == 1 || type == 2) {
            tempContentType = "video";
        }
        final String contentType = tempContentType;
        // Captured for confirmTip; the body reads the same view while the request is built, so
        // both hold the same value.
        final String amount = tvAmountTokens.getText().toString();
        // First step of the tip: the POST response goes to confirmTip. On error, the "dataError"
        // object is passed instead, so a failure body with the same shape still reaches the wallet
        // check; parse failures are ignored.
        Projectile.start()
                .method(Method.POST)
                .target(Routes.TRANSACTION_START_TIP_MEDIA)
                .header("Authorization", "Bearer " + pm.getDeprecatedToken())
                .body("content_type", contentType)
                .body("content_uid", uid)
                .body("amount", tvAmountTokens.getText().toString())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        confirmTip(response, contentType, amount);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        try {
                            confirmTip(error.getJSONObject("dataError"), contentType, amount);
                        } catch (Exception e) {}
                    }
                })
                .fire();
    }

    private void confirmTip(JSONObject response, String contentType, final String amount) {
        try {
            // Expects data.success. On success, a PUT to the complete route plus the uid and
            // "/committed" repeats the fields; its success shows the thanks dialog, and its error
            // shows event 3. A failure whose type is "wallet" shows the no-tokens dialog; other
            // failures and exceptions show nothing.
            final JSONObject data = response.getJSONObject("data");
            boolean success = data.getBoolean("success");
            if(success) {
                String transactionUid = data.getString("uid");
                Projectile.start()
                        .method(Method.PUT)
                        .target(Routes.TRANSACTION_COMPLETE_TIP_MEDIA + transactionUid+ "/committed")
                        .header("Authorization", "Bearer " + pm.getDeprecatedToken())
                        .body("content_type", contentType)
                        .body("content_uid", uid)
                        .body("amount", amount)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                showSweetAlertTipSent(amount);
                            }

                            @Override
                            public void onError(JSONObject error) {
                                showSweetAlert(3, "", null);
                            }
                        })
                        .fire();
            } else {
                if(data.getString("type").equalsIgnoreCase("wallet")) {
                    showSweetAlertNoTokens();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Method to show a sweet alert
     *
     * @param event
     */
    private void showSweetAlert(int event, String message, final SweetAlertDialog.OnSweetClickListener onConfirmListener) {
        // event 1 is a custom-image dialog with a cancel button, 2 is a success dialog with
        // message, 3 is an error dialog; other values give a custom-image dialog with empty texts.
        // Nothing is shown when the fragment has no activity.
        FragmentActivity activity = getActivity();
        try {
            if (activity != null) {
                Message messageModel = new Message();
                String title = "";
                String contentText = "";
                int customImage = 0;
                int alertType = SweetAlertDialog.CUSTOM_IMAGE_TYPE;
                String cancel = getActivity().getString(R.string.sweet_alert_cancel_get_tokens);
                String confirm = getActivity().getString(R.string.sweet_alert_confirm_get_tokens);

                if (event == 1) {
                    // No tokens
                    title = getActivity().getString(R.string.sweet_alert_no_enough_tokens);
                    contentText = getActivity().getString(R.string.sweet_alert_get_tokens);
                    customImage = R.drawable.ic_tokens_1;
                } else if (event == 2) {
                    // Tokens sent
                    title = getActivity().getString(R.string.sweet_alert_thanks);
                    contentText = message;
                    customImage = 0;
                    alertType = SweetAlertDialog.SUCCESS_TYPE;
                } else if (event == 3) {
                    // No connection
                    title = getActivity().getString(R.string.error);
                    contentText = getActivity().getString(R.string.no_connection);
                    customImage = 0;
                    alertType = SweetAlertDialog.ERROR_TYPE;
                }

                SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), alertType)
                        .setTitleText(title)
                        .setContentText(contentText)
                        .setConfirmText(getActivity().getString(R.string.sweet_alert_accept))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
                // Only event 1 sets an image.
                if (customImage != 0) {
                    dialog.setCustomImage(customImage);
                }
                if (event == 1) {
                    dialog.showCancelButton(true);
                    dialog.setCancelText(cancel);
                    dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
                }

                // Adding a listener to do a custom action when click the confirm button.
                if (onConfirmListener != null) {
                    // A supplied listener replaces the default dismiss-only confirm action.
                    dialog.setConfirmClickListener(onConfirmListener);
                }

                dialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to show when user don't have enough tokens to send.
     */
    private void showSweetAlertNoTokens() {
        // Confirming dismisses the dialog and then asks the host activity for tokens.
        SweetAlertDialog.OnSweetClickListener onConfirm = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                getTokens();
            }
        };

        showSweetAlert(1, "", onConfirm);
    }

    /**
     * Method to show when user sent tokens
     */
    private void showSweetAlertTipSent(String tips) {
        if (getActivity() != null) {
            // The amount is placed between the two string parts, as in tips_sent_1 + "15" +
            // tips_sent_2.
            String message = getActivity().getString(R.string.tips_sent_1) + tips + getActivity().getString(R.string.tips_sent_2);
            showSweetAlert(2, message, null);
        }
    }

    /**
     * Method to get tokens
     */
    private void getTokens() {
        ((ActivityFullScreenImage) getActivity()).getTokens();
    }

    public void startClosingKeyboard() {
        // Clears focus and hides the keyboard for the field's window; failures, such as a detached
        // fragment, are only logged.
        try {
            etTokensForContent.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(etTokensForContent.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onPlayClicked() {

        // A snap whose file already exists plays on the current handler. When play throws, for
        // instance when no handler was built yet on this page, readyToLoadSnap builds one from the
        // file.
        if (type == 2) {
            downloadImage.showNormal(thumbnail, ivThumbnail);
            btnPlay.setVisibility(View.GONE);

            File fileSnap = new File(ruteSnap);
            if (fileSnap.exists()) {

                try {
                    videoHandler.play();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    readyToLoadSnap();
                }
            } else {
                // The spinner stays until onCompleteVideoLoading; the target is given as a file
                // URI of ruteSnap.
                pbLoading.setVisibility(View.VISIBLE);
                // Replaces this page's helper, so later cancels act on this download.
                downloadHelper = new DownloadHelper(getActivity());
                downloadHelper.addDownload(url, "file://" + ruteSnap);
                // Registered only while downloading. readyToLoadSnap unregisters it again.
                getActivity().registerReceiver(receiver, DownloadHelper.filter);
            }
        } else {
            // Type 1: hides the thumbnail and play button, plays the prepared handler, and gives
            // the host slider false.
            ivThumbnail.setVisibility(View.INVISIBLE);
            btnPlay.setVisibility(View.GONE);
            videoHandler.play();

            onPageSlider.onPageSlider(false);
        }
    }

    /**
     * Private method to change icons on media hanlder and take full screen when user
     * click once on screen.
     */
    private void onVideoClicked() {
        try {
            // A move of at most 60 px on each axis counts as a tap. Down at (100,200) and up at
            // (130,250) toggles the controls; a 80 px move instead hides the media, stops playback
            // and gives the slider true.
            if (Math.abs(
                initialXPosition - finalXPosition) <= 60 &&
                Math.abs(initialYPosition - finalYPosition) <= 60
            ) {
                videoHandler.switchControllerState2();
                if (!videoHandler.isPlaying()) {
                    onPageSlider.onPageSlider(true);
                }
            } else {
                videoHandler.hideMedia();
                if (videoHandler.isPlaying()) {
                    videoHandler.stop();
                }
                onPageSlider.onPageSlider(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ==================================================================
    // ================DOWNLOAD MANAGEMENT===============================
    // ==================================================================

    ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        // Shows the spinner while an image loads; the other callbacks hide it.
        @Override
        public void onLoadingStarted(String s, View view) {
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            pbLoading.setVisibility(View.GONE);
            // On failure, falls back to loading url from the web into the zoom view.
            downloadImage.showFromWeb(url, pinchZoomingHelper, true);
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            pbLoading.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
            pbLoading.setVisibility(View.GONE);
        }
    };

    /**
     * Queries DownloadManager by id. It returns true only for a successful download whose local
     * URI path equals ruteSnap; a missing row gives false, and the cursor is closed in finally.
     */
    private boolean isOwnSnapDownload(Context context, long downloadId) {
        android.app.DownloadManager dm = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new android.app.DownloadManager.Query().setFilterById(downloadId));
        try {
            if (c == null || !c.moveToFirst()) {
                return false;
            }
            int status = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
            String localUri = c.getString(c.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI));
            return status == android.app.DownloadManager.STATUS_SUCCESSFUL
                    && localUri != null && ruteSnap.equals(Uri.parse(localUri).getPath());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Private class used for receive the boradcast message when a download is completed.
     */
    protected class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this page's own finished download loads the snap file. A missing id
            // extra is read as 0.
            if (intent.getAction().equals(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Other pages' downloads send the same broadcast, so it is ignored unless this
                // page started a download and the id resolves to its own finished file.
                long downloadId = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadHelper == null || !isOwnSnapDownload(context, downloadId)) {
                    return;
                }
                // Removes the finished id from the helper's queue before building the player on
                // ruteSnap.
                downloadHelper.deQueueDownload(downloadId);
                readyToLoadSnap();
            }
        }
    }

}
