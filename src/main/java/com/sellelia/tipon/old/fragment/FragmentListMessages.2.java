package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.utils.log.TLog;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.adapter.MessageListAdapter;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.file.FilePicker;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentListMessages extends Fragment implements
        CameraPreview.CameraPreviewListener,
        MyOrientationEventListener.OnRotationChange,
        AudioHandler.MediaHandlerListener,
        View.OnClickListener,
        ImageCompresser.ImageCompresserListener,
        CustomDialog.TimerListener,
        onItemRecyclerClick,
        TrackTouch,
        VideoHandler.showMediaPlayer,
        PermissionsHandler.PermissionResultTrigger {

    private String _uid_receiver;

    private SQLite mSQLHandler;
    private ChatActivityListener mCallback;
    private NewStructure data;
    private MessageListAdapter listAdapter;

    private String selectedGalleryPicture;
    private boolean pictureFromCamera;

    private OnPageSlider onPageSlider;
    private boolean isReviewingTakenPicture;//To determine if we're reviewing the taken photo or not
    private boolean isReviewingSnap;//To determine if we're reviewing the received snap or not
    private boolean canClickCameraButton;
    private int destroyPosition;//Position of the message to destroy once its audio has finished
    private boolean mustDestroy;
    private Animation continuousPulseAnimation;
    private boolean videoSnapActive;
    private boolean snapTimerRunning;
    private CountDownTimer snapCountDownTimer;
    private Message actualSnap;

    private enum Layouts {NONE, KEYBOARD, EMOJI, CAMERA, AUDIO, GALLERY}

    private Layouts actualLayout;

    String lastVideoName;
    private String lastVideoPath;

    private CameraPreview camera;
    private MyOrientationEventListener mOrientationListener;
    private VideoHandler videoHandler;
    private Timer videoRecordTimer;
    private SurfaceView sVVideoPlayer;

    private Button btnPlayVideo;
    private Button btnRecordActions;
    private Button btnSwitchCamera;
    private Button btnTimer;
    private Button btnTokens;
    private Button btnVideoRecord;

    private LinearLayout llAudioRecord;
    private LinearLayout llEditText;
    private RelativeLayout rlActionsInPicture;
    private RelativeLayout rlCamera;
    private RelativeLayout rlFullScreenImage;
    private RelativeLayout rlFullScreenSnap;
    private RelativeLayout rlVideoFullscreen;

    private TranslateAnimation hideRecordLayoutAnimation;
    private AudioHandler audioHandler;
    private SeekBar sbAudioProgress;
    private TextView tvAudioTimer;
    private boolean hasFlinged;
    private long audioStartTime;
    private int audioDuration;
    private Timer audioTimer;
    private View lastPressedAudioButton;
    private Message lastPressedAudioMessage;

    @Override
    public void onStop() {
        super.onStop();
        //If is playing audio, cancel the timer and action
        if (audioHandler.isPlaying()) {
            audioTimer.cancel();
            audioHandler.stopPlaying();
        }
        //If is recording video, cancel the timer
        if (videoRecordTimer != null) {
            videoRecordTimer.cancel();
            videoRecordTimer.purge();
        }
        // An unfinished voice note is cancelled and its panel hidden. hasFlinged is set as if the
        // user had swiped it away.
        if (audioHandler.isRecording()) {
            cancelActualRecord();
            llAudioRecord.startAnimation(hideRecordLayoutAnimation);
            hasFlinged = true;
        }
        if (camera.isRecording()) {
            // Stops an active video recording through the record button's own click handling, the
            // same path a user tap takes.
            btnVideoRecord.performClick();
        }
        //Destroy pending destroyable messages and reload the conversation
        if (mSQLHandler.countDestroyableMessages(_uid_receiver) > 0) {
            mSQLHandler.destroyDestroyableMessages(_uid_receiver);
            data = mSQLHandler.getConversation(_uid_receiver);
            listAdapter.setData(data);
            listAdapter.notifyDataSetChanged();
            actualSnap = null;
        }
        if (snapTimerRunning) {
            snapCountDownTimer.cancel();
            snapTimerRunning = false;
        }
        if (mOrientationListener != null) {
            mOrientationListener.release();
        }
    }

    //Returns true if this fragment handled the back press
    public boolean onBackPressed() {
        // Returns false only when no camera, recorder or snap overlay was open, so the caller can
        // run its own back handling.
        boolean handledByMe = true;
        TLog.e("PUTA", "onBackPressed dentro de FragmentListMessage");
        if (rlCamera != null && rlCamera.getVisibility() == View.VISIBLE) {
            TLog.e("PUTA", "Entra al primer if");
            // While a taken picture or received snap is being reviewed, back is consumed without
            // closing the camera.
            if (!isReviewingTakenPicture && !isReviewingSnap) {
                TLog.e("PUTA", "Entra al if interno del primero");
                onCameraClicked();
            }
        } else if (llAudioRecord != null && llAudioRecord.getVisibility() == View.VISIBLE) {
            TLog.e("PUTA", "Entra al primer else if");
            llAudioRecord.startAnimation(hideRecordLayoutAnimation);
        } else if (isReviewingSnap) {
            TLog.e("PUTA", "Entra al isReviewingSnap");
            isReviewingSnap = false;
            mCallback.onSetHalfScreen();
            rlFullScreenSnap.setVisibility(View.GONE);
            onPageSlider.onPageSlider(true);
        } else if (rlFullScreenSnap != null && rlFullScreenSnap.getVisibility() == View.VISIBLE) {
            TLog.e("PUTA", "Entra al tercer else if");
            if (!isReviewingTakenPicture) {
                TLog.e("PUTA", "Entra al ! isReviewing TakenPicture");
                rlFullScreenImage.setVisibility(View.GONE);
            }
        } else {
            handledByMe = false;
            TLog.e("PUTA","Entra al getActivity!= null");
        }
        TLog.e("PUTA", "No entra a ningún if");
        return handledByMe;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        if (resultCode == Activity.RESULT_OK && intentData != null) {
            // Only results for request 888 are handled. The URI text decides whether the pick is
            // an image or a video.
            if (requestCode == 888) {
                Uri selectedMediaUri = intentData.getData();
                String[] uriAndPath = FilePicker.getDataFromCamera(intentData);
                if (selectedMediaUri.toString().contains("images")) {
                    selectedGalleryPicture = uriAndPath[0];
                    pictureFromCamera = false;
                    showPicture(true, null, false);
                } else if (selectedMediaUri.toString().contains("video")) {
                    ((ActivityChatWithTabs) getContext()).onSetFullScreen();
                    mCallback.exitImmersiveMode();
                    rlActionsInPicture.setVisibility(View.VISIBLE);
                    btnTimer.setVisibility(View.GONE);
                    rlVideoFullscreen.setVisibility(View.VISIBLE);
                    sVVideoPlayer.setVisibility(View.VISIBLE);
                    btnPlayVideo.setVisibility(View.VISIBLE);
                    btnTokens.startAnimation(continuousPulseAnimation);
                    btnSwitchCamera.setEnabled(true);
                    videoHandler.setVideoPath(uriAndPath[0]);
                    videoHandler.init(getContext(), sVVideoPlayer, this, true);

                    // The picked video is copied under a generated name into the sent folder, and
                    // compression runs on that copy, not on the picked file.
                    File f = new File(uriAndPath[0]);
                    String outputPath = ManageFolder.generator(5, "" + System.currentTimeMillis());
                    Utils.copyFile(f, ManageFolder.rootPath + "TipOn/Media/Videos/Sent/" + outputPath);
                    lastVideoPath = "TipOn/Media/Videos/Sent/" + outputPath;
                    // The stored video name is the generated file name with "VIDEO" removed.
                    lastVideoName = outputPath.replace("VIDEO", "");
                    videoSnapActive = false;
                    File video = new File(ManageFolder.rootPath + "TipOn/Media/Videos/Sent/" + outputPath);
                    startVideoCompression(video);
                }
            }
        }
    }

    @Override
    public void setFlashButtonVisible(int visibility) {

    }

    @Override
    public void setCameraButtonVisible(int visibility) {
        btnSwitchCamera.setVisibility(visibility);
    }

    @Override
    public void onPictureTaken(byte[] imageByteArray, boolean fromFrontCamera) {
        showPicture(false, imageByteArray, fromFrontCamera);
    }

    @Override
    public void onSurfaceTextureAvailable() {
        startCameraPreviewInThread();
    }

    @Override
    public void requestPermissions(List<String> permissions) {
    }

    @Override
    public void onCameraPreviewStarted() {

    }

    @Override
    public void onCameraError() {
        // Acts only while the camera button is not yet clickable. The flag is set before the
        // callback so repeated errors do not post more calls.
        if (!canClickCameraButton) {
            try {
                if (llEditText != null) {

                    Snackbar.make(llEditText, R.string.cannot_connect_camera, Snackbar.LENGTH_SHORT).show();
                }
                canClickCameraButton = true;
                // The error may arrive off the UI thread, so the camera toggle is posted to it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCameraClicked();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void updateLayoutParams(final int width, final int height) {
        // Skipped when the fragment is detached, since there is no activity to post to.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    camera.updateLayoutParams(width, height, false);
                }
            });
        }
    }

    @Override
    public void onOrientationLandscape() {
        if (actualLayout == Layouts.CAMERA) {
            // Rotation resizes the camera only while the live preview is shown, not while a
            // picture is being reviewed or a video plays.
            if (rlActionsInPicture.getVisibility() != View.VISIBLE && !videoHandler.isPlaying())
                setCameraFullScreen();
        }
    }

    @Override
    public void onOrientationPortrait() {
        if (actualLayout == Layouts.CAMERA) {
            if (rlActionsInPicture.getVisibility() != View.VISIBLE && !videoHandler.isPlaying())
                setCameraHalfScreen();
        }
    }

    @Override
    public void onPlayCompleted() {
        if (audioTimer != null) {
            audioTimer.cancel();
            if (sbAudioProgress != null)
                sbAudioProgress.setProgress(0);
        }
        // Type 7 messages use the white play icon; all other types use the default one.
        if (lastPressedAudioMessage != null && lastPressedAudioMessage.getType() == 7) {
            try {
                lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee_white);
            } catch (Exception e) {
                lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee_white);
            }
        } else {
            try {
                lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee);
            } catch (Exception e) {
                lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee);
            }
        }
        // The "play" tag marks the button as idle, and the reference is dropped so the next press
        // starts fresh.
        lastPressedAudioButton.setTag("play");
        lastPressedAudioButton = null;
        // A message marked for destruction while its audio played is removed only now, after
        // playback ends. The flag is cleared first so the removal happens once.
        if (mustDestroy) {
            mustDestroy = false;
            destroyMessageAndContent(destroyPosition);
        }
    }

    @Override
    public void startPlaying(final int duration) {
        //No progress tracking when the pressed button is the record button
        if (lastPressedAudioButton.getId() != btnRecordActions.getId()) {
            audioDuration = duration;
            audioStartTime = System.currentTimeMillis();
            audioTimer = new Timer();
            // The bar may already be past zero when playback starts, so ticks add to this starting
            // value instead of resetting it.
            final int initialProgress = sbAudioProgress.getProgress();
            audioTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on a background thread, so seek bar and text updates are
                    // posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sbAudioProgress != null) {
                                long elapsedTime = System.currentTimeMillis() - audioStartTime;
                                // Progress is a percentage of the clip length. For example, 1000
                                // ms elapsed of a 4000 ms clip gives 25, which is added to the
                                // starting position of the bar.
                                int progress = (int) (100 * elapsedTime / audioDuration);
                                sbAudioProgress.setProgress(initialProgress + progress);
                                // The shown time is derived from the bar, not from the clock. For
                                // example, with a 4000 ms clip at progress 25 it shows 1000 ms.
                                tvAudioTimer.setText(Utils.convertMillisecondsToAudioTime((long) (audioDuration * (sbAudioProgress.getProgress() / 100.))));
                                if (progress == 100) {
                                    cancel();
                                }
                            } else {
                                cancel();
                            }
                        }
                    });
                }
            }, 17, 17);
        }
    }

}
