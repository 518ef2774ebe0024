package com.sellelia.tipon.old.fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.adapter.MessageListAdapter;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.file.FilePicker;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.network.socketio.onEmit;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.CryptoWrapper;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentListMessages extends Fragment implements CameraPreview.CameraPreviewListener,
        MyOrientationEventListener.OnRotationChange, AudioHandler.MediaHandlerListener, View.OnClickListener,
        ImageCompresser.ImageCompresserListener, CustomDialog.TimerListener, onItemRecyclerClick, TrackTouch,
        VideoHandler.showMediaPlayer, PermissionsHandler.PermissionResultTrigger {

    /**
     * Which panel is currently open below the input bar; NONE when all are closed.
     */
    private enum Layouts {
        NONE, KEYBOARD, EMOJI, CAMERA, AUDIO, GALLERY
    }

    private RelativeLayout rlParent, rlVideoFullscreen, rlFullScreenImage, rlActionsInPicture, rlFullScreenSnap, rlCameraBottomButtons, rlTokens, rlPictureActionsTopButtons, rlExpandableTokensInCamera;
    private RecyclerView recyclerMessages;
    private MessageListAdapter listAdapter;
    private LinearLayout llUserInteraction, llBtnsSend, llAudioRecord, llButton, llVideoActions, llVideoNormalAction;
    private EditText etDescription, etEmoji, etTokensForContent;
    private ImageButton ibCamera, ibSend;
    private RelativeLayout rlCamera;
    private Button btnCapture, btnSwitchCamera, btnFullScreen, btnTimer, btnAccept, btnCancel, btnRecordActions, btnVideoRecord, btnPlayVideo, btnTokens, btnFullScreenSnapTimer, btnAudioSnap;
    private ImageView ivFullScreenImage, ivFullScreenSnap;
    private SurfaceView sVVideoPlayer;
    private CameraPreview camera;
    private RelativeLayout.LayoutParams cameraParams, listMessagesLayoutParams;
    private TextView tvAcceptedTokens, tvPressAndHold, tvAudioSnap;
    private DisplayMetrics metrics;
    private Layouts actualLayout;
    private OnPageSlider onPageSlider;
    private onEmit emit;
    private PreferencesManager myPreferencesManager;
    private VideoHandler videoHandler;
    private ExpandableSet expandableInTokens;
    private AlphaAnimation showWithAlphaAnimation, hideAlphaAnimation, hideIbSend;
    private TranslateAnimation showCameraAnimation, hideCameraAnimation, riseButtonLayoutAnimation, lowerButtonLayoutAnimation, showButtonLayoutAnimation, hideRecordLayoutAnimation;
    private Animation continuousPulseAnimation, switchCameraSize;
    private View bottomBarDivider;
    private Bitmap actualSnapBitmap;
    private NewStructure data;
    private ChatActivityListener mCallback;
    private String lastVideoPath, selectedGalleryPicture;

    private SQLite mSQLHandler;
    private boolean mustScrollToBottom;
    private int initialTopMargin, newTopMargin, timer, swipeDistance, actualColor;
    private int staticHeight, tokens, maxVideoDuration;
    int videoRecordTime;
    private float swipeGesturePercentage, actualAlpha;
    private boolean canClickCameraButton, wasLongClick;
    private boolean pictureFromCamera, isReviewingTakenPicture, isReviewingSnap;

    /**
     * When the user was at the bottom, the list follows the new message. Otherwise it is only
     * nudged by 100 px so the user's position is kept.
     */
    private void scrollMessageArrived(boolean scrollToBottom) {
        if (scrollToBottom) {
            // Guards against scrolling to position -1 on an empty list.
            if (data.size() > 0) {
                recyclerMessages.smoothScrollToPosition (data.size() - 1);
            }
        } else {
            recyclerMessages.scrollBy(0, 100);
        }
    }

    /**
     * Any failure while reading the layout manager counts as not at the bottom, so the list is not
     * forced to scroll.
     */
    private boolean isLastItemVisible() {
        boolean isVisible;
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerMessages.getLayoutManager();
            if (layoutManager != null && layoutManager.findLastVisibleItemPosition() == data.size() - 1)
                isVisible = true;
            else
                isVisible = false;
        } catch (Exception e) {
            isVisible = false;
        }

        return isVisible;
    }

    private void onFullScreenClicked () {
        // A top margin of 0 means the camera currently fills the screen.
        if (cameraParams.topMargin == 0) {
            setCameraHalfScreen();
        } else {
            setCameraFullScreen();
        }
    }

    private void onSwitchCameraClicked () {
        int actualCamera = camera.switchCamera();
        if (actualCamera == 0) {
            btnSwitchCamera.setBackgroundResource(R.drawable.ic_camera_front);
        } else {
            btnSwitchCamera.setBackgroundResource(R.drawable.ic_camera_rear);
        }
        temporalDisable(btnSwitchCamera, 1000);
    }

    private void onCaptureClicked () {
    // The click that follows a long press is swallowed once instead of taking a picture.
    if (!wasLongClick) {
        boolean captured = camera.captureImage();
        if (captured) {
            showRecentCameraPicture();
              pictureFromCamera = true;
              isReviewingTakenPicture = true;
              btnTokens.startAnimation(continuousPulseAnimation);
              // Buttons stay disabled for as long as the fade runs, so a second tap cannot act on
              // a half-hidden view.
              temporalDisable(btnCapture, hideAlphaAnimation.getDuration());
              temporalDisable(btnSwitchCamera, hideAlphaAnimation.getDuration());
              temporalDisable(ibCamera, hideAlphaAnimation.getDuration());
            }
        } else {
            wasLongClick = false;
        }
    }

    private void showPicture (boolean imageFromGallery, byte[] imageByteArray, boolean fromFrontCamera) {
        isReviewingTakenPicture = true;

        camera.setVisibility(View.GONE);

        // Gallery pictures open in the snap view and lock the page slider. Camera pictures are
        // decoded with the capture orientation and shown over a full-screen camera.
        if (imageFromGallery) {
            new DownloadImage().showFile(selectedGalleryPicture, ivFullScreenSnap);
              rlFullScreenSnap.setVisibility(View.VISIBLE);
              btnFullScreenSnapTimer.setVisibility(View.GONE);
              mCallback.onSetFullScreen();
              rlActionsInPicture.setVisibility(View.VISIBLE);
              rlActionsInPicture.startAnimation(showWithAlphaAnimation);
              actualLayout = Layouts.GALLERY;
              mCallback.exitImmersiveMode();
              onPageSlider.onPageSlider(false);
        } else {
            try {
                Bitmap bm = FilePicker.decodeBitmapOrientation(imageByteArray, camera.getUsedOrientation(), fromFrontCamera);
                ivFullScreenImage.setImageBitmap(bm);
                rlFullScreenImage.setVisibility(View.VISIBLE);
                setCameraFullScreen();
                changeCameraButtons();
            } catch (Exception e) {

            }
        }
        btnTokens.startAnimation(continuousPulseAnimation);
    }

    private void showSnap () {
        isReviewingSnap = true;
        mCallback.onSetFullScreen();
        rlFullScreenSnap.setVisibility(View.VISIBLE);
        btnFullScreenSnapTimer.setVisibility(View.VISIBLE);
        ivFullScreenSnap.setImageBitmap(actualSnapBitmap);
        onPageSlider.onPageSlider(false);
    }

    private void onAcceptClicked () {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A visible video player means a video is being reviewed; otherwise the accepted item is
        // an image.
        if (sVVideoPlayer.getVisibility() == View.VISIBLE) {
           onVideoAccepted();
        } else {
            onImageAccepted();
        }

        // When the camera is open it is closed through the same path as the camera button.
        if (actualLayout == Layouts.CAMERA) {
            onCameraClicked();
        }

        btnTimer.setBackgroundResource(R.drawable.ic_timer);
          isReviewingTakenPicture = false;
          rlActionsInPicture.startAnimation(hideAlphaAnimation);
          onCancelTokensClicked();
          mCallback.onSetHalfScreen();
          rlFullScreenSnap.setVisibility(View.GONE);
          actualLayout = Layouts.NONE;
          temporarilyDisableImageActionButtons();
          onPageSlider.onPageSlider(true);
    }

    private void onCancelClicked () {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cancelling a video stops playback and the running compression, and returns to the live
        // camera.
        if (sVVideoPlayer.getVisibility() == View.VISIBLE) { //cancel video
            videoHandler.stopAndReleaseVideo();
            rlVideoFullscreen.setVisibility(View.GONE);
            sVVideoPlayer.setVisibility(View.GONE);
            btnPlayVideo.setVisibility(View.GONE);

            camera.setVisibility(View.VISIBLE);

            // Compression is identified by the file URI of the last recorded video under the root
            // media folder.
            String videoUri = new File(ManageFolder.rootPath + lastVideoPath).toURI().toString();
            GlobalApplication.getInstance().stopCompression(videoUri);

            // The video action bar comes back only if the camera panel is still on screen.
            if (rlCamera.getVisibility() == View.VISIBLE)
                llVideoActions.setVisibility(View.VISIBLE);

            restartVideoRecordVariables(false);
            mCallback.onSetHalfScreen();
        }
        // Gallery reviews just leave full screen. Camera reviews restart the preview and hide the
        // taken picture.
        if (actualLayout == Layouts.GALLERY) {
              mCallback.onSetHalfScreen();
            actualLayout = Layouts.NONE;
            onPageSlider.onPageSlider(true);
        } else {
            if (rlCamera.getVisibility() == View.VISIBLE)
                mCallback.onSetFullScreen();
            startCameraPreviewInThread();
            hidePicture();
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          onCancelTokensClicked();
          etDescription.setText("");
          tvAcceptedTokens.setText("");
          rlActionsInPicture.startAnimation(hideAlphaAnimation);
          btnTimer.setBackgroundResource(R.drawable.ic_timer);
          isReviewingTakenPicture = false;
          rlFullScreenSnap.setVisibility(View.GONE);
          temporarilyDisableImageActionButtons();
    }

    private void onTimerClicked () {
        CustomDialog d = new CustomDialog(getContext());
        d.setCallback(this);
        d.setValue(timer);
        d.show();
    }

    private void onTokensClicked () {
        rlPictureActionsTopButtons.setVisibility(View.GONE);
        rlTokens.setVisibility(View.VISIBLE);
        btnAccept.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        etTokensForContent.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etTokensForContent, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onCancelTokensClicked () {
        llBtnsSend.setVisibility(View.GONE);
        tvAcceptedTokens.setVisibility(View.GONE);
        etTokensForContent.setText("");
        expandableInTokens.collapse();
    }

    private void onCloseTokensView () {
        startClosingKeyboard();
        etTokensForContent.clearFocus();
        rlExpandableTokensInCamera.setVisibility(View.GONE);
          rlTokens.setVisibility(View.GONE);
          btnAccept.setVisibility(View.VISIBLE);
          btnCancel.setVisibility(View.VISIBLE);
        etTokensForContent.setText("");
        rlPictureActionsTopButtons.setVisibility(View.VISIBLE);
    }

    private void onAcceptSendTokensClicked () {
        // The empty check comes first so parseInt is never called on an empty field. Only a
        // positive amount is accepted.
        if (!etTokensForContent.getText().toString().equals("") && Integer.parseInt(etTokensForContent.getText().toString()) > 0) {
            startClosingKeyboard();
            tvAcceptedTokens.setText(etTokensForContent.getText());
            tvAcceptedTokens.setVisibility(View.VISIBLE);
            tokens = Integer.parseInt(tvAcceptedTokens.getText().toString());
            // Stops the pulse that was started when the picture was shown, as a sign that tokens
            // were set.
            btnTokens.getAnimation().cancel();
            onCloseTokensView();
        }
    }

    private void onAudioSnapClicked () {
        // The button's tag holds its state, "active" or "inactive", and each click flips it.
        if (btnAudioSnap.getTag().equals("active")) {
            setAudioSnapInactive();
        } else {
            setAudioSnapActive();
        }
    }

    private void setAudioSnapActive () {
        btnAudioSnap.setBackgroundResource(R.drawable.ic_timer);
          btnAudioSnap.setTag("active");
          tvAudioSnap.setText(R.string.audio_snap_destroy);
    }

    private void setAudioSnapInactive () {
        btnAudioSnap.setBackgroundResource(R.drawable.ic_timer);
        btnAudioSnap.setTag("inactive");
        tvAudioSnap.setText(getString(R.string.audio_snap));
    }

    private void restartCancelTextColor () {
        actualColor = 0;
        swipeDistance = -1;
        swipeGesturePercentage = 0;
        llAudioRecord.setAlpha(1);
    }

    /**
     * Fades the audio-record bar as the finger slides left. The full fade is reached at one fifth
     * of the screen width from the left.
     */
    private void calculateActualAlpha (float startPoint, float actualPoint) {
        // -1 marks a new gesture; the distance is fixed once per gesture and reset by
        // restartCancelTextColor.
        if (swipeDistance == -1) {
            swipeDistance = ((int) startPoint) - (metrics.widthPixels / 5);
        }

        if (swipeGesturePercentage <= 1) {
            // Example: start 900, screen width 1080, so distance = 900 - 216 = 684. At x = 558 the
            // percentage is 0.5 and alpha is 0.5. Past 1 the alpha stops updating.
            swipeGesturePercentage = ((startPoint - actualPoint) / swipeDistance);
            actualAlpha = 1 - swipeGesturePercentage;
            llAudioRecord.setAlpha(actualAlpha);
        }
    }

    /**
     * Opening the camera preview runs on a worker thread so the UI thread is not held up
     * meanwhile.
     */
    private void startCameraPreviewInThread () {
        Runnable r = new Runnable () {
            @Override
            public void run() {
                camera.startCameraPreview();
            }
        };

        Thread t = new Thread (r);
        t.start();
    }

    private void showCamera () {

        rlCamera.setVisibility(View.VISIBLE);
        camera.setVisibility(View.VISIBLE);
        rlCameraBottomButtons.setVisibility(View.VISIBLE);

        bottomBarDivider.setVisibility(View.GONE);

        // Sending is disabled while the camera panel is open.
        ibSend.setEnabled(false);

        if (ibSend.getVisibility() == View.VISIBLE)
            ibSend.startAnimation(hideIbSend);

        llUserInteraction.startAnimation(riseButtonLayoutAnimation);

        rlCamera.startAnimation(showCameraAnimation);
        // The camera button is re-enabled only after the show animation ends. A scroll requested
        // meanwhile is done then too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canClickCameraButton = true;
                if (mustScrollToBottom) {
                    if (data.size() > 0) {
                        recyclerMessages.smoothScrollToPosition(data.size() - 1);
                    }
                    mustScrollToBottom = false;
                }
            }
        }, showCameraAnimation.getDuration());
    }

    private void hideCamera () {
        // Posted to a view so the changes run on the UI thread after the current pass. The message
        // list takes the full parent height again.
        tvPressAndHold.post(new Runnable() {
            @Override
            public void run() {
                tvPressAndHold.setVisibility(View.VISIBLE);
                bottomBarDivider.setVisibility(View.VISIBLE);
                btnCapture.setVisibility(View.VISIBLE);
                btnVideoRecord.setVisibility(View.GONE);
                btnFullScreen.setBackgroundResource(R.drawable.ic_fullscreen);
                listMessagesLayoutParams.height = rlParent.getHeight();
                rlCamera.startAnimation(hideCameraAnimation);
                llUserInteraction.startAnimation(lowerButtonLayoutAnimation);
                mCallback.onSetHalfScreen();
                // The camera is released after the hide animation has started, and the button is
                // re-enabled right away.
                camera.releaseCameraAndPreview();
          canClickCameraButton = true;

                restartVideoRecordVariables(true);
        }});
    }

    /**
     * canHide is false when cancelling a video with the camera still open, so the video actions
     * stay visible.
     */
    private void restartVideoRecordVariables (boolean canHide) {
        llVideoClicked(llVideoNormalAction);
        videoRecordTime = 0;
        maxVideoDuration = 0;
        if (canHide) {
            llVideoActions.setVisibility(View.GONE);
        }
    }

    private void hideAudioRecord () {
        // The "rec" tag marks the button as ready to start a new recording.
        btnRecordActions.setTag("rec");
        btnRecordActions.setBackgroundResource(R.drawable.ic_audio_rec);
        llAudioRecord.startAnimation(hideRecordLayoutAnimation);
    }

    public void setCameraFullScreen () {
        // Resizing is ignored while recording, so the camera keeps its size for the whole clip.
        if (!camera.isRecording()) {
            btnFullScreen.setBackgroundResource(R.drawable.ic_half_screen);
            newTopMargin = 0;
            startCameraAnimation(false);
            mCallback.onSetFullScreen();
        }
    }

    public void setCameraHalfScreen () {
        if (!camera.isRecording()) {
            btnFullScreen.setBackgroundResource(R.drawable.ic_fullscreen);
            newTopMargin = staticHeight;
            startCameraAnimation(true);
            mCallback.onSetHalfScreen();
        }
    }

    /**
     * Duration scales with the distance still to travel, so a full move takes 400 ms. With
     * staticHeight 800 and topMargin 200, going down travels 600 px for 300 ms, and going up
     * travels 200 px for 100 ms.
     */
    private void startCameraAnimation (boolean goingDown) {
        initialTopMargin = cameraParams.topMargin;
        int actualHeight = initialTopMargin;
        if (goingDown)
            actualHeight = staticHeight - initialTopMargin;

        int duration = (actualHeight * 400) / staticHeight;
        // A margin already at the target gives 0, so a short fallback duration still plays the
        // animation.
        if (duration <= 0) {
            duration = 100;
        }
        switchCameraSize.setDuration(duration);
        rlCamera.startAnimation(switchCameraSize);
    }

    private void hideEmoji () {
    }

    public void startClosingKeyboard () {
        // Each field is handled in its own try block so a failure on the first still hides the
        // keyboard for the second.
        try {
            etEmoji.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(etEmoji.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            etTokensForContent.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(etTokensForContent.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String _uid_mine;
    private void refreshListContent (String uid, String from, String msg, String url, String nameToShow, String mediaName, String duration, long dateM, int destroy, int tokens, String thumbnailDB, int type) {
        // Checked before the new message is added, so this tells whether the user was at the
        // bottom of the list before it arrived.
        boolean scrollToBottom = isLastItemVisible();

        // The own UID is read from preferences once and then cached for later messages.
        if (_uid_mine == null) {
            _uid_mine = myPreferencesManager.getUserUID();
        }

        // Messages involving the support account are not encrypted
        if (!((from.equals("ThisIsTheTiponSupport0") || _uid_mine.equals("ThisIsTheTiponSupport0")))) {
            msg = CryptoWrapper.getString(mSQLHandler, msg);
        }

        Message.BuilderMessage builderMessage = new Message.BuilderMessage(type)
                .setUIDMessage(uid)
                .setUIDReceiver(_uid_mine)
                .setUIDSender(from)
                .setUIDChat(from)
                .setMessage(msg)
                .setMediaUrl(url)
                .setStatus(MessageStatus.EVENT_READ)
                .setMediaName(mediaName)
                .setDate(dateM)
                .setDestroy(destroy)
                .setMediaUid(thumbnailDB)
                .setTokens(tokens);

        // type 4: video
        if (type == 4)
            builderMessage.setMediaThumbnail("TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + mediaName + ".jpg");

        // A destroy value of 0 keeps the local name as the media path. Otherwise the path points
        // at the blurred remote variant, and a different download status is stored.
        if (destroy == 0) {
            builderMessage.setMediaPath(nameToShow);
            builderMessage.setMediaDownloadStatus(98);
        } else {
            builderMessage.setMediaPath(url + "/blur");
            builderMessage.setMediaDownloadStatus(99);
        }

        // Duration is optional; an empty string or null leaves the builder's default.
        if (duration != null && !duration.equals("")) {
            builderMessage.setMediaDuration(Integer.parseInt(duration));
        }

        Message message = builderMessage.build();

        data.add(message);
        listAdapter.setData(data);
        listAdapter.notifyDataSetChanged();

        scrollMessageArrived(scrollToBottom);

        // Only non-destroying messages of type 4 or 6 start a download right away.
        if (message.getDestroy() == 0 && (message.getType() == 4 || message.getType() == 6)) {
            mCallback.canStartDownload(message);
        }

        emit.onMessageLeave(message);
        // If the put fails, the events are still sent with an empty object.
        JSONObject json = new JSONObject();
        try {
            json.put("uid", message.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both received and seen are reported at once, matching the EVENT_READ status set on the
        // message.
        mCallback.emitEvent("msgReceived", json);
        mCallback.emitEvent("msgSeen", json);
    }

    public void hideActualShownLayout (boolean hideKeyboard) {
        if (hideKeyboard) {
            startClosingKeyboard();
        }

        if (llButton.getVisibility() == View.GONE) {
            llButton.startAnimation(showButtonLayoutAnimation);
        }

        // Only the open panel is hidden. actualLayout is then reset to NONE whichever it was.
        if (actualLayout == Layouts.CAMERA) {
            hideCamera();
        } else if (actualLayout == Layouts.EMOJI) {
            hideEmoji();
        } else if (actualLayout == Layouts.AUDIO) {
            hideAudioRecord();
        }

        actualLayout = Layouts.NONE;

        restoreButtons();
    }

    private void restoreButtons () {
        ibCamera.setBackgroundResource(R.drawable.ic_camera);
    }
}
