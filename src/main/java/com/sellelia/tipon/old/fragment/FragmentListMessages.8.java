package com.sellelia.tipon.old.fragment;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.intel.inde.mp.android.MediaMuxerPlugin;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.streaming.BroadcastingActivity2;
import com.sellelia.tipon.old.streaming.config.OpenTokConfig;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment shows a chat's message list. It handles audio notes, camera and video capture,
 * gallery picks, and invitations to live streams.
 */
public class FragmentListMessages extends Fragment implements CameraPreview.CameraPreviewListener,
        MyOrientationEventListener.OnRotationChange,
        AudioHandler.MediaHandlerListener,
        View.OnClickListener,
        ImageCompresser.ImageCompresserListener,
        CustomDialog.TimerListener,
        onItemRecyclerClick,
        TrackTouch,
        VideoHandler.showMediaPlayer,
        PermissionsHandler.PermissionResultTrigger {

    /**
     * Tracks which input panel is currently open under the message list.
     */
    private Layouts actualLayout;
    private int recyclerViewMaxHeight;

    private enum Layouts {NONE, KEYBOARD, EMOJI, CAMERA, AUDIO, GALLERY}

    private ChatActivityListener mCallback;

    private VideoHandler videoHandler;
    private SurfaceView sVVideoPlayer;

    private RelativeLayout.LayoutParams listMessagesLayoutParams, llSlideLayoutParams, llRecordTimeLayoutParams;
    private RelativeLayout.LayoutParams flLayoutParams;


    private TranslateAnimation hideButtonLayoutAnimation, showAudioSnapAnimation;
    private AlphaAnimation hideBottomButtonsAnimation, showWithAlphaAnimation;
    private Animation continuousPulseAnimation;
    private ObjectAnimator recordAnimation;

    private boolean willShowRecordLayout, wasLongClick, isReviewingTakenPicture, willShowEditText;

    /**
     * Both hold whole seconds counted by timer ticks. audioRecordTime becomes milliseconds once
     * recording stops.
     */
    int videoRecordTime, audioRecordTime;

    String lastVideoName;
    private int maxVideoDuration;

    private String lastVideoPath;

    private AudioHandler audioHandler;

    private OpenTokConfig config;

    private RecyclerView recyclerMessages;

    private Timer recordTimer, videoRecordTimer;

    private ProgressBar pbCircular;

    private Button btnVideoRecord, btnMic, btnPlayVideo, btnSwitchCamera, btnFullScreen, btnTokens, btnRecordActions;

    private ImageButton ibSend;

    private RelativeLayout rlAudioSnap, rlCameraBottomButtons, rlVideoFullscreen;

    private boolean willCompressVideo;

    private TextView tvVideoRecordCountDown, tvRecordTime;

    private View bottomBarDivider;

    private Handler mTypingHandler, mHandlerBusyTime;
    private Runnable onRecordingTimeout, mBusyRunnableTime;

    private long audioStartTime;
    private boolean mRecording, userBusy;

    private OnPageSlider onPageSlider;

    private boolean videoSnapActive;

    private LinearLayout llButton, llVideoActions, llSlide, llRecordTime;

    private String _uid_receiver;

    private NewStructure data;

    private Timer audioTimer;

    private SeekBar sbAudioProgress;

    private FrameLayout flActions;

    private Message lastPressedAudioMessage;

    private View lastPressedAudioButton;

    private CameraPreview camera;

    private PreferencesManager myPreferencesManager;

    private void onGalleryClicked() {
        // Without a network, an alert is shown and the picker never opens.
        if (!NetworkState.isNetworkConnected(getContext())) {
            showSweetAlert(-1, 3, null);
            return;
        }
        clearSelected();
        hideActualShownLayout(true);
        actualLayout = Layouts.GALLERY;
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/* video/*");
            // 888 is the request code that the picked item comes back with.
            startActivityForResult(intent, 888);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), getString(R.string.no_app_filter), Toast.LENGTH_SHORT).show();
        }
    }

    private void onBroadcastClicked() {
        // When offline, this does nothing and shows no message.
        if (NetworkState.isNetworkConnected(getContext())) {
            ((ActivityChatWithTabs) getContext()).showDialog();
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(_uid_receiver);
                jsonObject.put("title", "1Sjo_soloAl0ne");
                jsonObject.put("tokens", 0);
                jsonObject.put("type", "solo");
                jsonObject.put("members", jsonArray);

                // This asks for a solo stream whose only member is the chat receiver, with 0
                // tokens. A progress dialog is shown first and hidden on error.
                Projectile.start()
                        .method(Method.POST)
                        .target("https://api.streamhost.example/api/streams")
                        .header("Authorization", "Bearer " + myPreferencesManager.getDeprecatedToken())
                        .body(jsonObject)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                postResponse(response.toString());
                            }

                            @Override
                            public void onError(JSONObject error) {
                                ((ActivityChatWithTabs) getContext()).hideDialog();
                            }
                        })
                        .fire();
            } catch (JSONException ignored) {
            }
        }
    }

    private void postResponse(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            // Only a "createStream" reply is handled; any other service value is ignored.
            if (jsonObject.getString("service").equals("createStream")) {
                JSONObject data1 = jsonObject.getJSONObject("data");
                String uidStream = data1.getString("uid");
                String sessionToken = data1.getString("sessionToken");
                String sessionId = data1.getString("sessionId");

                // The new config is stored in a field for later use. mBusyRunnableTime runs 6500
                // ms after the stream is created.
                config = new OpenTokConfig(uidStream, _uid_receiver, "BroadcastSolo Solo", sessionId, sessionToken, 2);

                mHandlerBusyTime.postDelayed(mBusyRunnableTime, 6500);
            }
        } catch (JSONException ignored) {
        }
    }

    private synchronized void sweetAlertBusy() {
        // The alert is shown only while userBusy is false. The method is synchronized so two
        // callers cannot show it at the same time.
        if (!userBusy) {
            SweetAlertDialog sw = new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText(getString(R.string.title_new_streaming))
                    .setContentText(getString(R.string.context_accept_new_streaming))
                    .setCustomImage(R.drawable.ic_streaming_red)
                    .setConfirmText(getString(R.string.warning_close_btn_ok))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            ((ActivityChatWithTabs) getContext()).hideDialog();
                            sweetAlertDialog.dismiss();
                        }
                    });
            sw.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        ((ActivityChatWithTabs) getContext()).hideDialog();
                    }
                    // Returning true consumes every key, so Back does not close the alert. Back
                    // only hides the host's progress dialog.
                    return true;
                }
            });
            sw.show();
        }
    }


    public void createSweetAlertStreaming(final JSONObject streams, final JSONObject users) {
        try {
            final String streamUid = streams.getString("uid");
            final String title = streams.getString("title");
            final String sessionToken = streams.getString("sessionToken");
            final String sessionId = streams.getString("sessionId");

            final SweetAlertDialog sw = new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText(getString(R.string.title_new_streaming))
                    .setContentText(getString(R.string.context_new_streaming))
                    .setCustomImage(R.drawable.ic_streaming_red)
                    .setConfirmText(getString(R.string.confirm_button))
                    .setCancelText(getString(R.string.sweet_alert_sure_cancel))
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            acceptStream(true, streamUid, title, sessionId, sessionToken);
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            acceptStream(false, streamUid, title, sessionId, sessionToken);
                            sweetAlertDialog.dismiss();
                        }
                    });
            sw.show();

            // The invitation is hidden after 3.5 s. If that happens, no acceptStream event is sent
            // for it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sw != null && sw.isShowing()) {
                        sw.hide();
                    }
                }
            }, 3500);

        } catch (JSONException ignored) {
        }
    }

    private void acceptStream(boolean accept, final String streamUid, final String title, final String sessionId, final String sessionToken) {
        try {
            JSONObject jsonSweet = new JSONObject();
            jsonSweet.put("to", _uid_receiver);
            jsonSweet.put("uid", streamUid);
            jsonSweet.put("accept", accept);
            jsonSweet.put("reason", "manual");

            // The reply is sent whether the user accepts or declines; "reason" is always "manual".
            mCallback.emitEvent("acceptStream", jsonSweet);

            if (accept) {
                ((ActivityChatWithTabs) getContext()).showDialog();

                // After accepting, a 1.5 s wait passes before the broadcast screen opens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ActivityChatWithTabs) getContext()).hideDialog();
                        OpenTokConfig config = new OpenTokConfig(streamUid, _uid_receiver, title, sessionId, sessionToken, 2);
                        Intent intent = new Intent(getContext(), BroadcastingActivity2.class);
                        // OpenTokConfig goes into the Intent under "_config_", which the broadcast
                        // screen reads.
                        intent.putExtra("_config_", config);
                        startActivity(intent);
                        // The host activity is finished only if this fragment is still attached to
                        // it.
                        if (isAdded()) {
                            getActivity().finish();
                        }
                    }
                }, 1500);
            }
        } catch (JSONException ignored) {
        }
    }

    //*******************************************************************
    //************************ MEDIA HANDLER ****************************
    //*******************************************************************

    private void onAudioRecordClicked() {
        if (!NetworkState.isNetworkConnected(getContext())) {
            showSweetAlert(-1, 3, null);
            return;
        }
        mCallback.disableTokensButton();
        clearSelected();
        onPageSlider.onPageSlider(false);
        willShowEditText = false;
        hideActualShownLayout(true);
        bottomBarDivider.setVisibility(View.GONE);
        willShowRecordLayout = true;
        llButton.startAnimation(hideButtonLayoutAnimation);
        actualLayout = Layouts.AUDIO;
        ((ActivityChatWithTabs) getContext()).showChatToolBar();
    }

    private void onVideoRecordClicked() {
        // A click that arrives right after a long click is swallowed. The flag is reset here, so
        // the next click records again.
        if (!wasLongClick) {
            setCameraFullScreen();
            isReviewingTakenPicture = true;
            // Disabling the record button for 1.5 s keeps a double tap from starting and stopping
            // the recording at once.
            temporalDisable(btnVideoRecord, 1500);
            // recordVideo toggles recording. True means recording has just started, so the timer
            // branch runs. False means it has just stopped, so the clip is shown for review and
            // sent.
            boolean isRecording = camera.recordVideo();
            lastVideoPath = camera.getLastVideoPath();
            lastVideoName = camera.getLastVideoName();

            if (lastVideoPath != null) {
                if (videoSnapActive) {
                    // Video snaps are capped at 20 seconds; other videos use
                    // CameraPreview.VIDEO_DURATION. The value is in seconds, so 20 gives a 20000
                    // ms progress animation.
                    maxVideoDuration = 20;
                } else {
                    maxVideoDuration = CameraPreview.VIDEO_DURATION;
                }
                if (!isRecording) {
                    if (videoRecordTimer != null) {
                        videoRecordTimer.cancel();
                        videoRecordTimer.purge();
                    }
                    recordAnimation.cancel();
                    pbCircular.setProgress(0);
                    isReviewingTakenPicture = true;
                    tvVideoRecordCountDown.setVisibility(View.GONE);
                    llVideoActions.setVisibility(View.GONE);
                    camera.setVisibility(View.GONE);
                    rlVideoFullscreen.setVisibility(View.VISIBLE);
                    sVVideoPlayer.setVisibility(View.VISIBLE);
                    btnPlayVideo.setVisibility(View.VISIBLE);
                    btnTokens.startAnimation(continuousPulseAnimation);
                    btnSwitchCamera.setEnabled(true);
                    rlCameraBottomButtons.startAnimation(hideBottomButtonsAnimation);
                    btnFullScreen.setVisibility(View.VISIBLE);
                    btnSwitchCamera.setVisibility(View.VISIBLE);
                    // The button tag holds the record state, "rec" when idle and "stop" while
                    // recording.
                    btnVideoRecord.setTag("rec");
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // The player fills the whole window height for review in fullscreen.
                    sVVideoPlayer.getLayoutParams().height = getActivity().getWindow().getDecorView().getHeight();
                    videoHandler.setVideoPath(ManageFolder.rootPath + lastVideoPath);
                    videoHandler.init(getContext(), sVVideoPlayer, this, true);

                    File video = new File(ManageFolder.rootPath + lastVideoPath);
                    startVideoCompression(video);
                } else {
                    videoRecordTime = 0;
                    recordAnimation.setDuration(maxVideoDuration * 1000);
                    recordAnimation.start();
                    tvVideoRecordCountDown.setText(Utils.convertMillisecondsToAudioTime(maxVideoDuration * 1000));
                    tvVideoRecordCountDown.setVisibility(View.VISIBLE);
                    videoRecordTimer = new Timer();
                    // The first tick comes after one second, then one every second. With
                    // maxVideoDuration 20, tick 5 shows 15 seconds left. On tick 20 this method is
                    // called again, which stops the recording through the false branch.
                    videoRecordTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on a background thread, and views may only be touched
                            // on the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoRecordTime++;
                                    if (maxVideoDuration != 0) {
                                        tvVideoRecordCountDown.setText(Utils.convertMillisecondsToAudioTime((maxVideoDuration - videoRecordTime) * 1000));
                                    }
                                    if (videoRecordTime >= maxVideoDuration) {
                                        // Calling onVideoRecordClicked here stops the camera the
                                        // same way a user tap would. That call already cancels
                                        // videoRecordTimer, so the cancel below repeats it, and
                                        // Timer.cancel allows repeated calls.
                                        onVideoRecordClicked();
                                        videoRecordTimer.cancel();
                                    }
                                }
                            });
                        }
                    }, 1000, 1000);
                    // The screen is kept on while recording, so the device cannot sleep in the
                    // middle of a clip.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    btnFullScreen.setVisibility(View.GONE);
                    btnSwitchCamera.setVisibility(View.GONE);
                    btnVideoRecord.setTag("stop");
                    btnSwitchCamera.setEnabled(false);
                }
            } else {
                showUnexpectedError();
            }
        } else {
            wasLongClick = false;
        }
    }

    private void startVideoCompression(File video) {
        // Only files over 30,000,000 bytes (about 30 MB) are compressed. A 12 MB clip or an empty
        // file goes straight to uploadWithoutCompression, and willCompressVideo is set to false.
        if (video.length() > 0 && video.length() > 30000000) {
            willCompressVideo = true;
            String videoUri = new File(ManageFolder.rootPath + lastVideoPath).toURI().toString();
            try {
                // Building a MediaMuxerPlugin and discarding it checks whether the plugin classes
                // can load. If they cannot, the NoClassDefFoundError below sends the raw file
                // without compression.
                new MediaMuxerPlugin("archivo", 1);
                GlobalApplication.getInstance().startCompression(videoUri, camera.getUsedOrientation(), 1);
            } catch (NoClassDefFoundError e) {
                willCompressVideo = false;
                GlobalApplication.getInstance().uploadWithoutCompression(ManageFolder.rootPath + lastVideoPath, 0);
            } catch (Exception ignored) {
                GlobalApplication.getInstance().startCompression(videoUri, camera.getUsedOrientation(), 1);
            }
        } else {
            willCompressVideo = false;
            GlobalApplication.getInstance().uploadWithoutCompression(ManageFolder.rootPath + lastVideoPath, 0);
        }
    }

    /**
     * Disables the view for the given number of milliseconds, then enables it again on the view's
     * own handler.
     */
    private void temporalDisable(final View view, long time) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, time);
    }

    private void onRecordActionsClicked() {
        // If a message bubble is playing rather than this button, that playback is stopped first.
        // Its button goes back to "play" and its seek bar is reset.
        if (lastPressedAudioButton != btnRecordActions && audioHandler.isPlaying()) {
            audioHandler.stopPlaying();
            if (sbAudioProgress != null) {
                // Messages of type 7 use the white play icon; all others use the default one.
                if (lastPressedAudioMessage != null && lastPressedAudioMessage.getType() == 7) {
                    lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee_white);
                } else {
                    lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee);
                }
                lastPressedAudioButton.setTag("play");
                if (audioTimer != null) {
                    audioTimer.cancel();
                    audioTimer.purge();
                }
                sbAudioProgress.setProgress(0);
                // Setting sbAudioProgress to null marks that no message playback is in progress
                // any more.
                sbAudioProgress = null;
            }
        }
        // btnRecordActions works as a state machine through its tag. rec goes to stop, stop goes
        // to play, and play and pause swap back and forth. Only the "rec" check ignores case.
        if (btnRecordActions.getTag().toString().equalsIgnoreCase("rec")) {
            boolean isRecording = audioHandler.startRecording();
            if (isRecording) {
                audioStartTime = System.currentTimeMillis();

                // mRecording makes sure "isRecording" is sent only once per recording. It is
                // paired with the single "onActionStop" sent when recording stops.
                if (!mRecording) {
                    mRecording = true; //recording activado
                    JSONObject json = new JSONObject();
                    try {
                        json.put("to", _uid_receiver); //receiver
                        json.put("event", "isRecording");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mCallback.emitEvent("isOnAction", json);
                }
                mTypingHandler.removeCallbacks(onRecordingTimeout);
                // The recording timeout is pushed back to 600000 ms (10 minutes) each time a
                // recording starts.
                mTypingHandler.postDelayed(onRecordingTimeout, 600000L);

                audioRecordTime = 0;
                recordTimer = new Timer();
                recordTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                audioRecordTime++;
                                // The shown time comes from the wall clock since audioStartTime,
                                // not from the tick count, so late ticks do not make it drift.
                                tvRecordTime.setText(Utils.convertMillisecondsToAudioTime(System.currentTimeMillis() - audioStartTime));
                            }
                        });
                    }
                }, 1000, 1000);
                btnMic.setBackgroundResource(R.drawable.ic_mic_active);
                btnRecordActions.setTag("stop");
                btnRecordActions.setBackgroundResource(R.drawable.ic_audio_stop);
            }
        } else if (btnRecordActions.getTag().toString().equals("stop")) {
            // These layout params put the record controls back in their starting positions.
            flActions.setLayoutParams(flLayoutParams);
            llSlide.setLayoutParams(llSlideLayoutParams);
            llRecordTime.setLayoutParams(llRecordTimeLayoutParams);

            if (mRecording) {
                mRecording = false; //recording parado
                JSONObject json = new JSONObject();
                try {
                    json.put("to", _uid_receiver); //receiver
                    json.put("event", "stopRecording");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback.emitEvent("onActionStop", json);

            }

            // audioRecordTime counts seconds of ticks and becomes milliseconds here. For example,
            // 12 ticks gives 12000.
            audioRecordTime = audioRecordTime * 1000;
            audioHandler.stopRecording();
            recordTimer.cancel();
            btnRecordActions.setBackgroundResource(R.drawable.ic_play_bublee);
            btnRecordActions.setTag("play");
            btnMic.setBackgroundResource(R.drawable.ic_mic);
            rlAudioSnap.setVisibility(View.VISIBLE);
            rlAudioSnap.startAnimation(showAudioSnapAnimation);
            ibSend.setVisibility(View.VISIBLE);
            ibSend.startAnimation(showWithAlphaAnimation);
        } else if (btnRecordActions.getTag().toString().equals("play")) {
            lastPressedAudioButton = btnRecordActions;
            btnRecordActions.setTag("pause");
            btnRecordActions.setBackgroundResource(R.drawable.ic_pause_bublee);
            audioHandler.startPlaying(ManageFolder.rootPath + audioHandler.getLastRecordFile(), false, 0);
        } else if (btnRecordActions.getTag().toString().equals("pause")) {
            if (lastPressedAudioMessage != null && lastPressedAudioMessage.getType() == 7) {
                lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee_white);
            } else {
                lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee);
            }
            btnRecordActions.setTag("play");
            audioHandler.pausePlaying();
        }
    }

    private void onEtEmojiClicked() {
        // The list height is saved only once, before the ABOVE rule below can shrink it, so it
        // keeps the full height.
        if (recyclerViewMaxHeight == -1) {
            recyclerViewMaxHeight = recyclerMessages.getHeight();
        }
        listMessagesLayoutParams.addRule(RelativeLayout.ABOVE, R.id.ll_user_interaction);
        actualLayout = Layouts.KEYBOARD;
        scrollToBottomIfFirstVisible();
    }

    private void scrollToBottomIfFirstVisible() {
        // The list only scrolls if the user is already at the bottom, so a reader scrolled up in
        // the history stays where they are.
        if (isLastItemVisible()) {
            // The 200 ms delay lets the layout settle after the input area changes. The size check
            // skips scrolling when the list is empty.
            recyclerMessages.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (data.size() > 0) {
                        recyclerMessages.smoothScrollToPosition(data.size() - 1);
                    }
                }
            }, 200);
        }
    }

}
