/*
 * Runs one chat conversation: it loads the thread from SQLite into the shared NewStructure list
 * `data`, shows it through MessageListAdapter, and writes every status change of a message both
 * into that list and into the database. Socket events arrive through onMessage, upload progress
 * through uploadReceiver and image compression results through a one-shot broadcast receiver.
 * Outgoing text, audio, image and video messages are built here, appended to the list and handed
 * to the host's emitEvent, to a multipart upload or to GlobalApplication. The compose bar, camera,
 * audio recorder and token panel move through chained view animations whose listeners read flags
 * such as willShowCamera, willShowEditText, willShowRecordLayout and actualLayout, so each flag
 * must be set before the animation that reads it starts. The host activity must implement
 * ChatActivityListener, onEmit and OnPageSlider, and a background task re-emits unsent text
 * messages every ten seconds until onDestroy cancels it.
 */
package com.sellelia.tipon.old.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.alexbbb.uploadservice.UploadServiceBroadcastReceiver;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.utils.log.TLog;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.adapter.MessageListAdapter;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.media.camera.DrawingView;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.file.FilePicker;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.network.socketio.onEmit;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.streaming.config.OpenTokConfig;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import java.util.EnumSet;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Toast;
import com.alexbbb.uploadservice.MultipartUploadRequest;
import com.intel.inde.mp.android.MediaMuxerPlugin;
import com.ldpenal.rsa.CryptoHelper;
import com.ldpenal.rsa.KeyConstructor;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.activities.ActivityFullScreenSnap;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.network.CustomImageLoadingListener;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.streaming.BroadcastingActivity2;
import com.sellelia.tipon.old.utils.AppConstant;
import com.sellelia.tipon.old.utils.CryptoWrapper;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.SimplexOne;
import com.sellelia.tipon.old.utils.Utils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import org.json.JSONArray;

/**
 * This class shows the conversation between the two users
 *
 * Chat message list screen that also hosts camera, audio recording, playback and token controls.
 * View-tag strings ("play", "pause", "rec") act as the state of each media button, so every
 * handler reads and rewrites them in matching pairs.
 *
 * Chat message screen that owns the compose bar, audio recording, camera preview and token panels.
 * Its listeners share state flags, so the order in which they set and read those flags matters.
 *
 * This fragment shows a chat's message list. It handles audio notes, camera and video capture,
 * gallery picks, and invitations to live streams.
 *
 * Chat screen for one conversation: builds text, image, video and audio messages, appends them to
 * the list, and tracks each media item's download status in the list and in SQLite.
 */
public class FragmentListMessages extends Fragment implements CameraPreview.CameraPreviewListener, MyOrientationEventListener.OnRotationChange,
        AudioHandler.MediaHandlerListener, View.OnClickListener, ImageCompresser.ImageCompresserListener, CustomDialog.TimerListener,
        onItemRecyclerClick, TrackTouch, VideoHandler.showMediaPlayer, PermissionsHandler.PermissionResultTrigger {

    //camera and video variables
    private CameraPreview camera;
    /**
     * True when the picture under review came from the camera; false for gallery picks and shared
     * images. onImageAccepted reads it to decide whether to hand the camera's last byte array,
     * orientation and camera id to the compressor or only the gallery path.
     */
    private boolean pictureFromCamera;
    /**
     * Path of the current video relative to ManageFolder.rootPath. It is joined with rootPath
     * before every file access, and createVideoMessage derives the compressed file name from it.
     */
    private String lastVideoPath;
    private LinearLayout llVideoActions;
    private LinearLayout llVideoSnapAction;
    private LinearLayout llVideoNormalAction;
    private ProgressBar pbVideoRecording;
    private TextView tvVideoRecordCountDown;
    private View vVideoSnapAction;
    private View vVideoNormalAction;
    private RelativeLayout.LayoutParams cameraParams;
    private Animation switchCameraSize;
    private Button btnSwitchCamera;
    private Button btnCapture;
    private Button btnVideoRecord;
    /**
     * Media name of the current video; createVideoMessage builds the thumbnail file name
     * "THUMBNAIL-" + name + extension from it.
     */
    String lastVideoName;
    /**
     * Request code for the gallery picker; onActivityResult ignores results that carry any other
     * code.
     */
    private final int MEDIA_PICKER_SELECT = 888;

    // models
    private NewStructure data;

    // end

    private int timer = 0;
    private final String TAG = "ListMessages";

    private AudioHandler audioHandler;
    /**
     * Whether the next video is a snap: it caps recording at 20 seconds and makes
     * createVideoMessage set destroy to 1. llVideoClicked flips it, restartVideoRecordVariables
     * selects the normal action, which clears it, and gallery videos always clear it.
     */
    private boolean videoSnapActive = true;

    //interface communication
    private onEmit emit;
    private ChatActivityListener mCallback;
    private OnPageSlider onPageSlider;
    //end

    //layout
    private DisplayMetrics metrics;
    /**
     * Running sum of leftward finger movement on the slide-to-cancel area; restartCancelTextColor
     * sets it back to 0.
     */
    private int actualColor = 0;
    /**
     * Largest top margin that a drag in updateTextureViewSize may give the camera layout; computed
     * once in initLayoutParams from the screen height and fixed bar sizes.
     */
    private int maxTopMargin;
    /**
     * Target top margin of the switchCameraSize animation: 0 for full screen, staticHeight for
     * half screen.
     */
    private int newTopMargin;
    /**
     * Top margin of the camera in half-screen mode: half the display height, minus the action bar
     * height only when fixActionBarHeight was set.
     */
    private int staticHeight;
    /**
     * Schedules mBusyRunnableTime after a stream is created; acceptStremingEvent removes it when
     * an answer arrives first.
     */
    private Handler mHandlerBusyTime = new Handler();
    private MessageListAdapter listAdapter;
    /**
     * Drives pbCircular from 1 to 100 while a video records; onVideoRecordClicked resets its
     * duration to the allowed recording length before each start.
     */
    private ObjectAnimator recordAnimation;
    /**
     * Expands and collapses the token entry panel inside the camera view while the amount field
     * has text.
     */
    private ExpandableSet expandableInTokens;

    private ImageButton ibSend;
    private InputMethodManager imm;

    //table members
    private SQLite mSQLHandler;
    private PreferencesManager myPreferencesManager;
    // end

    //timer members
    private boolean mRecording = false;
    /**
     * Set when an isTyping event has been emitted and cleared by onTypingTimeout, so a burst of
     * keystrokes sends a single isTyping.
     */
    private boolean mTyping = false;
    /**
     * Milliseconds without a keystroke after which onTypingTimeout sends stopTyping.
     */
    private static final int TYPING_TIMER_LENGTH = 600;
    /**
     * Milliseconds (ten minutes) after which onRecordingTimeout sends stopRecording if the
     * recording was not stopped by the record button.
     */
    private static final int RECORDING_TIMER_LENGTH = 600000;
    /**
     * Runs both timeouts; each new keystroke or recording start removes the pending timeout before
     * posting a new one, so only the last one fires.
     */
    private Handler mTypingHandler = new Handler();
    /**
     * Set before a layout change when the last message was visible; the end of the camera and
     * button animations scrolls to the bottom and clears it.
     */
    private boolean mustScrollToBottom = false;
    /**
     * Ticks once a second during audio recording to update tvRecordTime and count audioRecordTime.
     */
    private Timer recordTimer;
    /**
     * Ticks once a second during video recording for the countdown and stops the recording when
     * the limit is reached.
     */
    private Timer videoRecordTimer;
    /**
     * Ticks every 17 ms during audio playback to move the bubble's seek bar; cancelled on pause,
     * completion or when another bubble starts.
     */
    private Timer audioTimer;
    //end

    private ReenviarMensajes reenviarMensajes;
    private NotificationHandler mNotificationHandler;
    private MyOrientationEventListener mOrientationListener;
    /**
     * Set by startVideoCompression when the file exceeds 30,000,000 bytes and compression starts;
     * createVideoMessage then points the message at the compressed file name.
     */
    private boolean willCompressVideo = false;
    /**
     * Stream settings built in postResponse; acceptStremingEvent passes them to
     * BroadcastingActivity2 if the other user accepts.
     */
    private OpenTokConfig config;

    /**
     * Panel currently open below the list. hideActualShownLayout closes CAMERA and AUDIO through
     * their animations and then resets it to NONE; GALLERY keeps the pager locked in onResume.
     */
    private enum Layouts {NONE, KEYBOARD, EMOJI, CAMERA, AUDIO, GALLERY}
    private Layouts actualLayout = Layouts.NONE;

    /**
     * Seconds elapsed in the current video recording, counted by videoRecordTimer.
     */
    int videoRecordTime;
    /**
     * Counts whole seconds while recording; when recording stops it is multiplied by 1000 and
     * createAudioMessage stores it as the duration in milliseconds.
     */
    int audioRecordTime;

    /**
     * Playback length in milliseconds passed by AudioHandler to startPlaying; the progress timer
     * divides elapsed time by it.
     */
    private int audioDuration;

    private LinearLayoutManager LayoutManager;
    /**
     * Bitmap of the snap being viewed; showSnap puts it on screen and the snap timer clears it.
     */
    private Bitmap actualSnapBitmap;
    private GestureDetector audioRecordGestureDetector;
    /**
     * Start time in milliseconds, shared by recording (for the recorded time label) and playback
     * (for the progress bar).
     */
    private long audioStartTime;
    private View bottomBarDivider;
    private Button btnAccept;
    private Button btnAcceptSendTokens;
    private Button btnAudioSnap;
    private Button btnCancel;
    private Button btnCancelSendTokens;
    private Button btnCloseTokensView;
    private Button btnFullScreen;
    private Button btnFullScreenSnapTimer;
    private Button btnMessageAudioSnap;
    private Button btnMic;
    private Button btnPlayVideo;
    private Button btnRecordActions;
    private Button btnTimer;
    private Button btnTokens;
    /**
     * Armed on each ACTION_DOWN on the slide area and disarmed when the finger moves right, so
     * only an uninterrupted leftward fling cancels a recording.
     */
    private boolean canFling;
    private Animation continuousPulseAnimation;
    /**
     * Position of the self-destroying audio that onPlayCompleted deletes once playback ends.
     */
    private int destroyPosition;
    private RelativeLayout.LayoutParams downParamsEmoji;
    DrawingView drawingView;
    private EditText etDescription;
    private EditText etEmoji;
    private EditText etTokensForContent;
    private FrameLayout flActions;
    private RelativeLayout.LayoutParams flActionsParams;
    private RelativeLayout.LayoutParams flLayoutParams;
    /**
     * Cleared at the start of every touch on the slide area and on the camera, and set by a fling;
     * the ACTION_UP handlers skip their own snapping when a fling already acted.
     */
    private boolean hasFlinged;
    private AlphaAnimation hideAlphaAnimation;
    private AlphaAnimation hideBottomButtonsAnimation;
    private TranslateAnimation hideButtonLayoutAnimation;
    private TranslateAnimation hideCameraAnimation;
    private TranslateAnimation hideEditTextAnimation;
    private AlphaAnimation hideIbSend;
    private TranslateAnimation hideRecordLayoutAnimation;
    private ImageButton ibBroadcast;
    private ImageButton ibCamera;
    private ImageButton ibGallery;
    private ImageButton ibRecord;
    private int initialTopMargin;
    private ImageView ivChatBackground;
    private ImageView ivFullScreenImage;
    private ImageView ivFullScreenSnap;
    /**
     * Button of the bubble currently playing or paused, or btnRecordActions while the recording
     * itself is played back; its tag holds "play" or "pause".
     */
    private View lastPressedAudioButton;
    /**
     * Message of the last pressed audio bubble; type 7 selects the white play and pause icons.
     */
    private Message lastPressedAudioMessage;
    /**
     * Raw x of the last leftward position on the slide area; compared with each scroll event to
     * tell left from right.
     */
    private float lastXPosition;
    private RelativeLayout.LayoutParams listMessagesLayoutParams;
    private LinearLayout llAudioRecord;
    private LinearLayout llBtnsSend;
    private LinearLayout llButton;
    private LinearLayout llEditText;
    private LinearLayout llRecordTime;
    private RelativeLayout.LayoutParams llRecordTimeLayoutParams;
    private RelativeLayout.LayoutParams llRecordTimeParams;
    private LinearLayout llSlide;
    private RelativeLayout.LayoutParams llSlideLayoutParams;
    private RelativeLayout.LayoutParams llSlideParams;
    private LinearLayout llUserInteraction;
    private TranslateAnimation lowerButtonLayoutAnimation;
    private int maxVideoDuration;
    private Animation onePulseAnimation;
    private ProgressBar pbCircular;
    private ProgressBar pbCircularSnapTimer;
    private RecyclerView recyclerMessages;
    private TranslateAnimation riseButtonLayoutAnimation;
    private RelativeLayout rlActionsInPicture;
    private RelativeLayout rlAudioSnap;
    private RelativeLayout rlCamera;
    private RelativeLayout rlCameraBottomButtons;
    private RelativeLayout rlExpandableTokensInCamera;
    private RelativeLayout rlExpandableTokensInCameraParent;
    private RelativeLayout rlFullScreenImage;
    private RelativeLayout rlFullScreenSnap;
    private RelativeLayout rlParent;
    private RelativeLayout rlPictureActionsAcceptCancel;
    private RelativeLayout rlPictureActionsTopButtons;
    private RelativeLayout rlTokens;
    private RelativeLayout rlVideoFullscreen;
    private SurfaceView sVVideoPlayer;
    private SeekBar sbAudioProgress;
    private String selectedGalleryPicture;
    private TranslateAnimation showAudioSnapAnimation;
    private TranslateAnimation showButtonLayoutAnimation;
    private TranslateAnimation showCameraAnimation;
    private TranslateAnimation showEditTextAnimation;
    private AlphaAnimation showRecordLayoutAnimation;
    private AlphaAnimation showWithAlphaAnimation;
    /**
     * Counts down a viewed snap's destroy seconds and deletes it when done; onStop cancels it.
     */
    private CountDownTimer snapCountDownTimer;
    /**
     * True between startSnapTimer and the timer's finish or onStop; it also lets switchCameraSize
     * reveal the full-screen image when the camera is hidden.
     */
    private boolean snapTimerRunning;
    /**
     * Share of the swipe distance already covered; alpha updates stop once it exceeds 1.
     */
    private float swipeGesturePercentage;
    private int tokens;
    private TextView tvAcceptedTokens;
    private TextView tvAmountTokens;
    private TextView tvAudioSnap;
    private TextView tvAudioTimer;
    private TextView tvCancelRecord;
    private TextView tvPressAndHold;
    private TextView tvRecordTime;
    private RelativeLayout.LayoutParams userInteractionLayoutParams;
    private VideoHandler videoHandler;
    /**
     * Read when the edit text hide ends: true means the camera is shown next. Cleared when the
     * button row starts hiding for the audio panel.
     */
    private boolean willShowCamera;
    /**
     * Read when the lowering animation ends: true means the edit text slides back in.
     * onCameraClicked sets it and onAudioRecordClicked clears it.
     */
    private boolean willShowEditText;
    /**
     * Set by onAudioRecordClicked so the button row's hide animation brings in the record layout
     * when it ends.
     */
    private boolean willShowRecordLayout;

    /**
     * Pixel distance of a full slide-to-cancel, computed on the first move of a swipe; -1 means
     * not computed yet.
     */
    private int swipeDistance = -1;
    /**
     * Raw y of the last scroll on the camera; -1 means no scroll since the last ACTION_UP, which
     * makes the up handler skip the resize.
     */
    private float lastYTouch = -1.0F;
    /**
     * Set by the long-click listeners on the capture and record buttons. Because those listeners
     * return false, the click still fires, and onCaptureClicked or onVideoRecordClicked only
     * clears this flag instead of acting.
     */
    private boolean wasLongClick = false;
    /**
     * True while a taken picture, a picked image or a recorded video waits for accept or cancel;
     * it blocks camera drags, back handling, preview restarts and hiding on pause.
     */
    private boolean isReviewingTakenPicture = false;
    /**
     * True while a received snap is shown full screen; cleared by back or by the snap timer.
     */
    private boolean isReviewingSnap = false;
    /**
     * Set when the camera hide animation starts and cleared when the edit text hide ends; camera
     * drags are ignored in between.
     */
    private boolean isHidingCamera = false;
    /**
     * Alpha reached by the slide-to-cancel swipe; the record layout keeps it when the hide
     * animation starts.
     */
    private float actualAlpha = 1.0F;
    /**
     * Gate against double taps on the camera button: onCameraClicked clears it and showCamera,
     * hideCamera or onCameraError set it again.
     */
    private boolean canClickCameraButton = true;
    /**
     * Read only in initLayoutParams, so it has effect only when set before onCreateView.
     */
    private boolean fixActionBarHeight = false;
    /**
     * Lets messageUploadInProgress act once per upload; messageUploaded and onUploadError set it
     * back to true.
     */
    private boolean canNotifyUploadStatus = true;
    /**
     * Set when a self-destroying audio starts playing; onPlayCompleted deletes that message and
     * clears it.
     */
    private boolean mustDestroy = false;
    /**
     * Snap currently downloading or shown. While it is set, taps on other snaps neither download
     * nor show anything.
     */
    private Message actualSnap = null;
    /**
     * Receiver uid from the "_uid_" argument; every query and every emitted event of this screen
     * is scoped to it.
     */
    private String _uid_receiver = "";

    /**
     * Receives progress, errors and completion for uploads started in upload. The upload id is the
     * message uid at upload time, which messageUploaded and messageUploadInProgress look up
     * through getMessageByOldUid. Registered in onResume and unregistered in onPause.
     */
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {
        @Override
        public void onProgress(String uploadId, int progress) {
            TLog.e("PUTA", "FLM onProgressUpload: " + uploadId + " " + progress);
            try {
                // Upload ids "profile_video" and "profile_picture" belong to other uploads and are
                // not chat messages, so they are skipped here and on completion.
                if (!uploadId.equals("profile_video") && !uploadId.equals("profile_picture")) {
                    messageUploadInProgress(uploadId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onError(String uploadId, Exception exception) {
            TLog.e("PUTA", "FLM onError: " + exception.getLocalizedMessage());
            onUploadError(uploadId);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            TLog.e("PUTA", "FLM onCompleted: " + uploadId + " " + serverResponseMessage + " serverResponseCode: " + serverResponseCode);
            // Only a 2xx code counts as success; any other code, for example 413, takes the same
            // path as an upload error.
            if (serverResponseCode >= 200 && serverResponseCode <= 299) {
                try {
                    if (!uploadId.equals("profile_video") && !uploadId.equals("profile_picture")) {
                        messageUploaded(uploadId);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                onUploadError(uploadId);
            }
        }
    };

    /**
     * Own uid, filled in init from preferences; used to tell own messages apart and to skip
     * encryption when either side is the support account.
     */
    private String _uid_mine = "";

    /**
     * One-shot receiver: onImageAccepted registers it just before compression starts and it
     * unregisters itself after the first broadcast, so each accepted image needs a new
     * registration.
     */
    private final BroadcastReceiver imageCompressionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String outputPath = intent.getStringExtra("outputPath");
            String nameMedia = intent.getStringExtra("nameMedia");
            onImageCompressed(intent.getBooleanExtra("error", false), outputPath, nameMedia);
            getContext().unregisterReceiver(FragmentListMessages.this.imageCompressionReceiver);
        }
    };

    /**
     * List height captured the first time the keyboard or camera opens (-1 until then); the camera
     * hide animation restores the list to it.
     */
    private int recyclerViewMaxHeight = -1;
    /**
     * Stored message count for this chat; above 50 only a limited slice is loaded.
     */
    private int numberofMessages = 0;
    /**
     * Number of older 50-message pages already loaded; each load-more tap increments it and
     * multiplies it into the query offset.
     */
    private int page = 0;
    /**
     * Allows one purchase flow at a time: onItemClicked sets it, refreshAdapter and
     * startTransaction's error path clear it.
     */
    private boolean inTransaction = false;
    /**
     * Set once the busy dialog has been shown; while it is true acceptStremingEvent ignores
     * answers. Each press of the broadcast button clears it.
     */
    private boolean userBusy = false;

    /**
     * Fires TYPING_TIMER_LENGTH after the last keystroke and sends stopTyping only if an isTyping
     * was sent before.
     */
    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            if (mTyping) {
                mTyping = false;
                JSONObject json = new JSONObject();
                try {
                    json.put("to", _uid_receiver);
                    json.put("event", "stopTyping");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback.emitEvent("onActionStop", json);
            }
        }
    };

    /**
     * Sends stopRecording if the recording is still flagged when the ten-minute timeout fires.
     */
    private Runnable onRecordingTimeout = new Runnable() {
        @Override
        public void run() {
            if (mRecording) {
                mRecording = false;
                JSONObject json = new JSONObject();
                try {
                    json.put("to", _uid_receiver);
                    json.put("event", "stopRecording");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback.emitEvent("onActionStop", json);
            }
        }
    };

    /**
     * Runs 6500 ms after postResponse creates a stream unless an answer removed it first: it hides
     * the progress dialog, shows a notice and marks the user busy.
     */
    private Runnable mBusyRunnableTime = new Runnable() {
        @Override
        public void run() {
            try {
                ((ActivityChatWithTabs) getContext()).hideDialog();
                SweetAlertDialog sw = new SweetAlertDialog(getContext(), 4)
                        .setTitleText(getString(R.string.title_new_streaming))
                        .setContentText(getString(R.string.context_accept_new_streaming))
                        .setCustomImage(R.drawable.ic_live_alerts)
                        .setConfirmText(getString(R.string.warning_close_btn_ok))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                ((ActivityChatWithTabs) getContext()).hideDialog();
                                sweetAlertDialog.dismiss();
                            }
                        });
                sw.show();
                userBusy = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * The Bundle must carry the receiver uid under "_uid_", which onCreate reads.
     */
    public static FragmentListMessages newInstance(Bundle b) {
        FragmentListMessages f = new FragmentListMessages();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onPageSlider = (OnPageSlider) context;
            emit = (onEmit) context;
            mCallback = (ChatActivityListener) context;
        } catch (Exception e) {
            onPageSlider = null;
            emit = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the thread pool rather than the default serial executor; doInBackground loops until
        // cancelled, so on the serial executor it would hold back other tasks queued there.
        reenviarMensajes = new ReenviarMensajes();
        reenviarMensajes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (getArguments() != null) {
            _uid_receiver = getArguments().getString("_uid_");
        }
        mSQLHandler = SQLite.getInstance();
        // Deletes pending self-destroying messages before loading, so they never reach the list.
        if (mSQLHandler.countDestroyableMessages(_uid_receiver) > 0) {
            mSQLHandler.destroyDestroyableMessages(_uid_receiver);
        }
        numberofMessages = mSQLHandler.getConversationCount(_uid_receiver);
        // Conversations over 50 messages load only a limited slice from offset "0"; older messages
        // come in through the load-more item handled in onItemClicked.
        if (numberofMessages > 50) {
            data = mSQLHandler.getConversationLimiteTo(_uid_receiver, "0");


        } else {
            data = mSQLHandler.getConversation(_uid_receiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.old_fragment_message, container, false);
        init(fragmentView);
        mFindView(fragmentView);
        updateBackground();
        initLayoutParams(fragmentView);
        initAnimations(fragmentView);
        initGestureDetector();
        initMediaHandlers();
        addListener();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new orientation listener is created on each resume; onStop releases it.
        setOrientationListener();

        try {
            if (mCallback == null) {
                mCallback = (ChatActivityListener) getContext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (onPageSlider != null) {

            // The pager is locked while a gallery pick is under review so swipes cannot leave the
            // review.
            if (actualLayout != Layouts.GALLERY) {
                onPageSlider.onPageSlider(true);
            } else {
                onPageSlider.onPageSlider(false);
            }

        }

        // The camera was released in onPause, so an open camera restarts its preview here unless a
        // taken picture is still under review.
        if (actualLayout == Layouts.CAMERA && !isReviewingTakenPicture) {

            startCameraPreviewInThread();
        }

        // Both branches reload the same way; the first also purges self-destroying messages first.
        if (mSQLHandler.countDestroyableMessages(_uid_receiver) > 0) {
            mSQLHandler.destroyDestroyableMessages(_uid_receiver);
            numberofMessages = mSQLHandler.getConversationCount(_uid_receiver);
            if (numberofMessages > 50) {
                data = mSQLHandler.getConversationLimiteTo(_uid_receiver, "0");


            } else {
                data = mSQLHandler.getConversation(_uid_receiver);
            }
            listAdapter.setData(data);
            listAdapter.notifyDataSetChanged();
        } else {
            numberofMessages = mSQLHandler.getConversationCount(_uid_receiver);
            if (numberofMessages > 50) {
                data = mSQLHandler.getConversationLimiteTo(_uid_receiver, "0");


            } else {
                data = mSQLHandler.getConversation(_uid_receiver);
            }
            listAdapter.setData(data);
            listAdapter.notifyDataSetChanged();
        }
        // Jumps without animation to the newest message after the reload.
        if (data.size() > 0) {
            recyclerMessages.scrollToPosition(data.size() - 1);
        }


        // Clears notifications, starts receiving upload events, and marks arrived messages as
        // read.
        mNotificationHandler.clear();
        uploadReceiver.register(getContext());
        readMessagesUnread();

        //image from share intent
        String uriString = getActivity().getIntent().getExtras().getString("sharedImageUri");
        // A shared image arrives as a URI extra; content URIs are resolved through FilePicker,
        // file URIs use their path, and a null result is retried through the authority lookup.
        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            String path;

            if (uriString.startsWith("content:")) {
                path = FilePicker.getSharedImageInfo(uri);
            } else {
                path = uri.getPath();
            }

            if (path == null) {
                path = FilePicker.getSharedImageInfo(Uri.parse(FilePicker.getImageUrlWithAuthority(getContext(), uri)));
            }
            selectedGalleryPicture = path;
            pictureFromCamera = false;
            // The extra is removed so a later resume does not show the same shared image again.
            getActivity().getIntent().removeExtra("sharedImageUri");

            showPicture(true, null, false);

        }
    }

    /**
     * Marks every message still in the arrived state as read, in the list and in SQLite, and sends
     * msgSeen for each one 1500 ms later through its own Handler post.
     */
    public void readMessagesUnread() {
        for (int i = 0; i < data.size(); i++) {
            Message messageTemp = data.get(i);
            if (messageTemp.getStatus() == MessageStatus.EVENT_ARRIVE.getValue()) {
                Message.BuilderMessage bm = messageTemp.bm;
                bm.setStatus(MessageStatus.EVENT_READ);
                messageTemp = bm.build();
                mSQLHandler.insertOrUpdateMessage(messageTemp);
                data.set(i, messageTemp);
                listAdapter.notifyItemChanged(i);
                final JSONObject json = new JSONObject();
                try {
                    json.put("uid", messageTemp.getUid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.emitEvent("msgSeen", json);
                        }
                    }, 1500);
                } catch (Exception e) {
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        btnPlayVideo.setVisibility(View.GONE);
        if (sVVideoPlayer.getVisibility() == View.VISIBLE)
            videoHandler.pause();

        if (actualLayout == Layouts.CAMERA && !isReviewingTakenPicture) {

            camera.releaseCameraAndPreview();
            // Resetting the margin makes the camera reopen at half screen.
            cameraParams.topMargin = staticHeight;
            rlActionsInPicture.startAnimation(hideAlphaAnimation);
            mCallback.onSetHalfScreen();

        }

        // A picture under review keeps its layout across the pause.
        if (!isReviewingTakenPicture) {
            hideActualShownLayout(true);
        }
        try {
            // Unregistering throws if the receiver is not registered; the exception is swallowed.
            uploadReceiver.unregister(getContext());
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //If is playing audio, cancel the timer and action
        if (audioHandler.isPlaying()) {
            if (audioTimer != null) audioTimer.cancel();
            audioHandler.stopPlaying();
        }
        //If is recording video, cancel the timer
        if (videoRecordTimer != null) {
            videoRecordTimer.cancel();
            videoRecordTimer.purge();
        }
        if (audioHandler.isRecording()) {
            cancelActualRecord();
            llAudioRecord.startAnimation(hideRecordLayoutAnimation);
            hasFlinged = true;
        }
        if (camera.isRecording()) {
            // performClick runs onVideoRecordClicked, so the recording ends through the same path
            // as a tap.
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
        // Released here and recreated in onResume.
        if (mOrientationListener != null) {
            mOrientationListener.release();
            mOrientationListener = null;
        }
    }

    //Returns true if this fragment handled the back press
    public boolean onBackPressed() {
        boolean handledByMe = true;
        TLog.e("PUTA", "onBackPressed dentro de FragmentListMessage");
        if (rlCamera != null && rlCamera.getVisibility() == View.VISIBLE) {
            TLog.e("PUTA", "Entra al primer if");
            // While a picture or snap is reviewed, back on the camera is consumed without closing
            // anything.
            if (!isReviewingTakenPicture && !isReviewingSnap) {
                TLog.e("PUTA", "Entra al if interno del primero");
                // onCameraClicked closes the camera because it is already visible.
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
                rlFullScreenSnap.setVisibility(View.GONE);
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
            // Only results for MEDIA_PICKER_SELECT are handled. The URI text decides whether the pick is
            // an image or a video.
            if (requestCode == MEDIA_PICKER_SELECT) {
                Uri selectedMediaUri = intentData.getData();
                String[] uriAndPath = FilePicker.getDataFromCamera(intentData);
                // The URI text decides the branch: one containing "images" opens the picture
                // review, one containing "video" opens the video review.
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

                    // The picked video is copied into the Sent folder under a generated name, so
                    // the stored path and compression work on a private copy.
                    File f = new File(uriAndPath[0]);
                    String outputPath = ManageFolder.generator(5, "" + System.currentTimeMillis());
                    Utils.copyFile(f, ManageFolder.rootPath + "TipOn/Media/Videos/Sent/" + outputPath);
                    lastVideoPath = "TipOn/Media/Videos/Sent/" + outputPath;
                    // The media name is the generated file name with the text "VIDEO" removed.
                    lastVideoName = outputPath.replace("VIDEO", "");
                    // Videos from the gallery are never sent as snaps.
                    videoSnapActive = false;
                    File video = new File(ManageFolder.rootPath + "TipOn/Media/Videos/Sent/" + outputPath);
                    // Starts compression or a direct upload depending on the file size.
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
        if (!canClickCameraButton) {
            try {
                if (llEditText != null) {

                    Snackbar.make(llEditText, R.string.cannot_connect_camera, Snackbar.LENGTH_SHORT).show();
                }
                canClickCameraButton = true;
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
        // Type 7 bubbles use white icons; all others use the regular ones.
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
        lastPressedAudioButton.setTag("play");
        lastPressedAudioButton = null;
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
            // Playback may resume from a dragged position, so the computed progress is added to
            // the bar's starting value.
            final int initialProgress = sbAudioProgress.getProgress();
            audioTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sbAudioProgress != null) {
                                long elapsedTime = System.currentTimeMillis() - audioStartTime;
                                // Progress is the elapsed share of the duration in percent: with
                                // duration 4000 ms and 1000 ms elapsed it adds 25, so a bar
                                // resumed at 10 shows 35.
                                int progress = (int) (100 * elapsedTime / audioDuration);
                                sbAudioProgress.setProgress(initialProgress + progress);
                                // The timer label shows the time matching the bar: 35% of 4000 ms
                                // is 1400 ms.
                                tvAudioTimer.setText(Utils.convertMillisecondsToAudioTime((long) (audioDuration * (sbAudioProgress.getProgress() / 100.))));
                                // The task cancels itself when the computed progress equals 100,
                                // or when the seek bar has been cleared.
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

    /**
     * Applies one socket event to the list. The visibility of the last item is read before
     * anything is inserted, because after an insert the new last item is not yet visible and
     * scrolling would never follow new messages.
     */
    public void onMessage(String message, final String uid, String idCheck, final String from, String text, String url, String mediaPath, String nameMedia, String duration, final long date, final int tokens,final int destroy, final String mediaUid, String msgTo) {
        boolean b = isLastItemVisible();
        Message message_ = null;
        switch (message) {
            // Incoming text is decrypted with the stored profile unless either side is the support
            // account, then stored already read.
            case "msgText":
                // Support messages are not encrypted
                if (!from.equals("ThisIsTheTiponSupport0") && !_uid_mine.equals("ThisIsTheTiponSupport0"))
                    text = CryptoWrapper.getString(mSQLHandler.getProfile(), text);
                message_ = new Message.BuilderMessage(Message.MESSAGE_IN)
                        .setUIDMessage(uid)
                        .setUIDSender(from)
                        .setUIDChat(from)
                        .setUIDReceiver(_uid_mine)
                        .setMessage(text)
                        .setStatus(MessageStatus.EVENT_READ)
                        .setDate(date).build();
                mSQLHandler.insertOrUpdateMessage(message_);

                data.add(message_);
                listAdapter.notifyItemInserted(data.size() - 1);
                scrollMessageArrived(b);
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Both receipt events go out at once because the message is shown while the chat
                // is open.
                mCallback.emitEvent("msgReceived", json);
                mCallback.emitEvent("msgSeen", json);
                break;

            // Incoming media types: 2 image, 6 audio, 4 video; refreshListContent builds and
            // stores them.
            case "msgImg":
                refreshListContent(uid, from, text, url, mediaPath, nameMedia, duration, date, destroy, tokens, mediaUid, 2);
                break;
            case "msgAudio":
                refreshListContent(uid, from, text, url, mediaPath, nameMedia, duration, date, destroy, tokens, mediaUid, 6);
                break;
            case "msgVideo":
                refreshListContent(uid, from, text, url, mediaPath, nameMedia, duration, date, destroy, tokens, mediaUid, 4);
                break;
            // Echo of a message sent by this user. If a pending row has the temporary id idCheck,
            // it takes the server uid, the server date and the check status.
            case "msgSend":
                try {
                    boolean insert = true;
                    Message message1, newMessage;
                    Message.BuilderMessage bm;
                    // Confirm a locally pending message with the server-assigned uid
                    for (int i = 0; i < data.size(); i++) {
                        message1 = data.get(i);
                        if (message1.getUid().equals(idCheck)) {
                            bm = message1.bm;
                            bm.setStatus(MessageStatus.EVENT_CHECK);
                            String oldUid = message1.getUid();
                            bm.setUIDMessage(uid);
                            bm.setDate(date);
                            message1 = bm.build();
                            mSQLHandler.updateMessage(message1, oldUid);
                            data.set(i, message1);
                            listAdapter.notifyItemChanged(i);
                            insert = false;
                        }
                    }
                    // No pending row matched, so the sent message is rebuilt from the event and
                    // appended.
                    if (insert) {
                        DownloadImage dl = new DownloadImage();
                        DownloadImage.DownloadImageConfiguration config = null;
                        CustomImageLoadingListener cILL = null;
                        // An empty duration becomes "0" so Integer.parseInt below does not throw.
                        duration = duration.equals("") ? "0" : duration;
                        long time = System.currentTimeMillis();
                        if (!from.equals("ThisIsTheTiponSupport0") && !_uid_receiver.equals("ThisIsTheTiponSupport0"))
                            text = CryptoWrapper.getString(mSQLHandler, text);

                        // Type 1 is the default for text; the msgTo value switches it to the sent
                        // media types 3, 7 or 5.
                        int msgType = 1;
                        String mediaUrl = "";
                        switch (msgTo) {
                            case "msgImg":
                                msgType = 3;
                                mediaUrl = Routes.PHOTOS + "/" + mediaUid;

                                // Images get a download target in the Sent images folder and a
                                // listener that reports download start, failure and completion
                                // through this fragment.
                                config = dl.getConfig("TipOn/Media/Images/Sent", dl.generator(nameMedia), false);
                                cILL = createCustomImageLoadingListener();
                                break;
                            case "msgAudio":
                                msgType = 7;
                                // Audio gets a generated local path from the event date; the file
                                // itself is fetched through canStartDownload.
                                mediaPath = "TipOn/Media/Audios/Sent/" + ManageFolder.generator(7, "" + date);
                                mediaUrl = Routes.GET_CONTENT + "audios/" + mediaUid;
                                break;
                            case "msgVideo":
                                msgType = 5;
                                mediaPath = "TipOn/Media/Videos/Sent/" + ManageFolder.generator(5, nameMedia);
                                mediaUrl = Routes.VIDEOS + "/" + mediaUid;
                                // Video fetches only its thumbnail here, saved as
                                // THUMBNAIL-<nameMedia>.jpg, the same name used by
                                // setMediaThumbnail below.
                                dl.download(mediaUrl + "/thumbnail", dl.getConfig("TipOn/Media/Videos/Thumbnail", "THUMBNAIL-" + nameMedia + ".jpg", false));
                                break;
                        }

                        newMessage = new Message.BuilderMessage(msgType)
                                .setUIDSender(myPreferencesManager.getUserUID())
                                .setMessage(text)
                                .setUIDChat(_uid_receiver)
                                .setUIDReceiver(_uid_receiver)
                                .setUIDMessage(uid)
                                .setDestroy(destroy)
                                .setMediaPath(mediaPath)
                                .setMediaThumbnail("TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + nameMedia + ".jpg")
                                .setMediaDuration(Integer.parseInt(duration))
                                .setMediaName(nameMedia)
                                .setStatus(MessageStatus.EVENT_CHECK)
                                .setDate(time)
                                .setMediaUrl(mediaUrl)
                                .setMediaUid(mediaUid)
                                .setTokens(tokens)
                                .build();
                        // Audio and video bodies are downloaded by the host; images are downloaded
                        // below.
                        if (msgTo.equals("msgAudio") || msgTo.equals("msgVideo")) {
                            TLog.e("PUTA", "En onMessage FragmentListMessage");
                            mCallback.canStartDownload(newMessage);
                        }
                        // Only the image case created a listener, so only images reach this block.
                        if (cILL != null) {
                            cILL.setMessage(newMessage);
                            try {
                                // Snaps with a destroy timer get only the blurred preview, with no
                                // local media path.
                                if (destroy != 0) {
                                    // Snaps with a destroy time get the blurred preview URL as
                                    // media path and status 99, the value setBlurUrl also writes.
                                    mediaUrl = Routes.GET_CONTENT + "snaps/" + mediaUid + "/blur";
                                    newMessage = newMessage.bm.setMediaPath(mediaUrl).setMediaDownloadStatus(99).build();
                                } else {
                                    mediaPath = dl.download(Routes.PHOTOS + "/" + mediaUid, config, cILL);
                                    newMessage = newMessage.bm.setMediaPath(mediaPath).build();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The row is appended only when its uid is not stored yet, so a repeated
                        // event does not duplicate it; it is then shown, passed to onMessageLeave
                        // and stored.
                        boolean exists = mSQLHandler.checkMessage(newMessage.getUid());
                        if (!exists) {
                            data.add(newMessage);
                            listAdapter.setData(data);
                            listAdapter.notifyItemInserted(data.size() - 1);
                            recyclerMessages.smoothScrollToPosition(data.size() - 1);
                            emit.onMessageLeave(newMessage);
                            mSQLHandler.insertOrUpdateMessage(newMessage);
                        }
                    }
                } catch (Exception Ex) {
                    Ex.printStackTrace();
                }
                break;

            // Marks the message as delivered. A row holding the temporary id idCheck also takes
            // the server uid and date, and updateMessage rewrites it under the new uid.
            case "msgReceived":
                try {
                    for (int i = 0; i < data.size(); i++) {
                        Message message1 = data.get(i);
                        if (message1.getUid().equals(uid)) {
                            Message.BuilderMessage bm = message1.bm;
                            bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK);
                            message1 = bm.build();
                            mSQLHandler.insertOrUpdateMessage(message1);
                            data.set(i, message1);
                            listAdapter.notifyItemChanged(i);
                        } else if (message1.getUid().equals(idCheck)) {
                            Message.BuilderMessage bm = message1.bm;
                            bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK);
                            String oldUid = message1.getUid();
                            bm.setUIDMessage(uid);
                            bm.setDate(date);
                            message1 = bm.build();
                            mSQLHandler.updateMessage(message1, oldUid);
                            data.set(i, message1);
                            listAdapter.notifyItemChanged(i);
                        }
                    }
                } catch (Exception e) {
                }
                break;

            // Same matching as msgReceived, but the status becomes the colored double check.
            case "msgSeen":
                if (data != null) {
                    Message.BuilderMessage bm;
                    for (int i = 0; i < data.size(); i++) {
                        Message message1 = data.get(i);
                        if (message1.getUid().equals(uid)) {
                            bm = message1.bm;
                            bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK_COLOR);
                            message1 = bm.build();
                            mSQLHandler.insertOrUpdateMessage(message1);
                            data.set(i, message1);
                            listAdapter.notifyItemChanged(i);
                        } else if (message1.getUid().equals(idCheck)) {
                            bm = message1.bm;
                            bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK_COLOR);
                            String oldUid = message1.getUid();
                            bm.setUIDMessage(uid);
                            bm.setDate(date);
                            message1 = bm.build();
                            mSQLHandler.updateMessage(message1, oldUid);
                            data.set(i, message1);
                            listAdapter.notifyItemChanged(i);
                        }
                    }
                }
                break;

            // Outgoing token transfer shown as a TOKEN_OUT row; this case writes nothing to SQLite
            // itself and only passes the row to onMessageLeave.
            case "tokenCommited":
                message_ = new Message.BuilderMessage(Message.TOKEN_OUT)
                        .setUIDMessage(uid)
                        .setUIDSender(from)
                        .setStatus(MessageStatus.EVENT_CHECK)
                        .setUIDReceiver(_uid_receiver)
                        .setMessage(getString(R.string.tokens_out) + " " + text)
                        .setDate(date).build();
                emit.onMessageLeave(message_);
                data.add(message_);
                listAdapter.notifyItemInserted(data.size() - 1);
                scrollMessageArrived(b);
                break;

            // The event text is the token amount; Integer.parseInt requires it to be a plain
            // number or the whole event throws.
            case "tokensTransferred":
                message_ = new Message.BuilderMessage(Message.TOKEN_IN)
                        .setUIDMessage(uid)
                        .setUIDSender(from)
                        .setUIDReceiver(_uid_receiver)
                        .setUIDChat(from)
                        .setStatus(MessageStatus.EVENT_READ)
                        .setMessage(getString(R.string.tokens_in) + " " + text)
                        .setTokens(Integer.parseInt(text))
                        .setDate(date).build();
                mSQLHandler.insertOrUpdateMessage(message_);
                data.add(message_);
                listAdapter.notifyItemInserted(data.size() - 1);
                scrollMessageArrived(b);
                JSONObject jsonresultIn = new JSONObject();
                try {
                    jsonresultIn.put("uid", message_.getUid());
                    // The token sound plays only when the preference is on; the player releases
                    // itself on completion.
                    if (myPreferencesManager.getTokenSound()) {
                        MediaPlayer mp = MediaPlayer.create(GlobalApplication.getInstance(), R.raw.tokens_sound);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mp.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCallback.emitEvent("msgSeen", jsonresultIn);
                break;
        }
    }

    /**
     * Answer to a stream invitation from this user. Answers are ignored once the busy dialog was
     * shown; otherwise an accept opens the broadcast with the stored config, a decline shows the
     * busy notice, and the pending busy timeout is removed.
     */
    public void acceptStremingEvent(JSONObject json) {
        try {
            boolean accepted = json.getBoolean("accept");
            if (!userBusy) {
                if (accepted) {
                    ((ActivityChatWithTabs) getContext()).hideDialog();
                    Intent i = new Intent(getContext(), BroadcastingActivity2.class);
                    i.putExtra("_config_", config);
                    startActivity(i);
                } else {
                    sweetAlertBusy();
                }
                mHandlerBusyTime.removeCallbacks(mBusyRunnableTime);
            }
        } catch (JSONException e) {

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibSend.getId()) {
            if (NetworkState.isNetworkConnected(getContext())) {
                onSendClicked();
            } else {
                showSweetAlert(-1, 3, null);
            }
        } else if (v.getId() == ibGallery.getId()) {
            onGalleryClicked();
        } else if (v.getId() == ibCamera.getId()) {
            onCameraClicked();
        } else if (v.getId() == ibRecord.getId()) {
            if (audioHandler.checkPermissions()) {
                onAudioRecordClicked();
            }
        } else if (v.getId() == ibBroadcast.getId()) {
            onBroadcastClicked();
            // A new broadcast attempt clears the busy mark so the next answer is handled.
            userBusy = false;
        } else if (v.getId() == flActions.getId()) {
            // A tap anywhere on the action frame acts like a tap on the record button.
            btnRecordActions.callOnClick();
        } else if (v.getId() == btnRecordActions.getId()) {
            if (audioHandler.checkPermissions()) {
                onRecordActionsClicked();
            }
        } else if (v.getId() == btnFullScreen.getId()) {
            onFullScreenClicked();
        } else if (v.getId() == btnSwitchCamera.getId()) {
            onSwitchCameraClicked();
        } else if (v.getId() == btnCapture.getId()) {
            onCaptureClicked();
        } else if (v.getId() == btnVideoRecord.getId()) {
            onVideoRecordClicked();
        } else if (v.getId() == btnAccept.getId()) {
            onAcceptClicked();
        } else if (v.getId() == btnCancel.getId()) {
            onCancelClicked();
        } else if (v.getId() == btnTimer.getId()) {
            onTimerClicked();
        } else if (v.getId() == btnTokens.getId()) {
            onTokensClicked();
        } else if (v.getId() == btnCloseTokensView.getId()) {
            onCloseTokensView();
        } else if (v.getId() == btnAcceptSendTokens.getId()) {
            onAcceptSendTokensClicked();
        } else if (v.getId() == btnCancelSendTokens.getId()) {
            onCancelTokensClicked();
        } else if (v.getId() == btnAudioSnap.getId()) {
            onAudioSnapClicked();
        } else if (v.getId() == llVideoSnapAction.getId()) {
            llVideoClicked(llVideoSnapAction);
        } else if (v.getId() == llVideoNormalAction.getId()) {
            llVideoClicked(llVideoNormalAction);
        }
    }

    /**
     * Selects snap or normal video mode and underlines the chosen option; ignored while recording
     * so the limit cannot change mid-recording.
     */
    private void llVideoClicked(LinearLayout linearLayout) {
        if (!camera.isRecording()) {
            if (linearLayout == llVideoNormalAction) {
                vVideoNormalAction.setBackgroundColor(Color.WHITE);
                vVideoSnapAction.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                videoSnapActive = false;
            } else {
                vVideoSnapAction.setBackgroundColor(Color.WHITE);
                vVideoNormalAction.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                videoSnapActive = true;
            }
        }
    }

    @Override
    public void onImageCompressed(boolean error, String imgPath, String nameMedia) {
        if (!error) {
            int tokens = 0;
            if (!tvAcceptedTokens.getText().toString().equals("")) {
                tokens = Integer.parseInt(tvAcceptedTokens.getText().toString());
            }
            createImageMessage(imgPath, tokens, nameMedia);
        }
        hidePicture();
    }

    @Override
    public void onItemClicked(View v, int pos, int event) {
        Message message = data.get(pos);
        startClosingKeyboard();
        int type = message.getType();
        // Load more: for page 1 the query offset is "50". With 50 rows returned, size is 49 and
        // the list scrolls to 56, about where the user was reading.
        if (type == 10) {
            // "Load more" item: prepend the next page of older messages
            page++;
            data.remove(pos);
            listAdapter.notifyItemChanged(pos);

            NewStructure temp = mSQLHandler.getConversationLimiteTo(_uid_receiver, String.valueOf(page * 50));
            int size = temp.size() - 1;
            temp.addAll(data);
            data = temp;
            listAdapter.setData(data);
            listAdapter.notifyDataSetChanged();
            recyclerMessages.scrollToPosition(size + 7);
        }
        // The re-upload button of an audio bubble restarts its upload; any other tap plays or
        // pauses it.
        if (type == 7 || type == 6) {
            if (v.getId() == R.id.btn_reupload_media) {
                upload(message);
            } else {
                onAudioMessageClicked(pos, v);
            }
        } else if (type == 2 && v.getId() == R.id.btn_re_download_media) {
            reDownloadImage(pos);
        } else if (type == 2 || type == 4) {
            if (message.getTokens() > 0) {
                if (message.getTransactionCommitted()) {
                    if (message.getDestroy() > 0) {
                        // Image snaps open in the in-place snap viewer; videos go to the gallery
                        // viewer, which sends video snaps to their own screen.
                        if (type == 2)
                            onSnapClicked(v, message);
                        else
                            startGalleryViewer(message);
                    } else {
                        startGalleryViewer(message);
                    }
                } else {
                    if (!inTransaction) {
                        inTransaction = true;
                        // 89 marks the row as being bought until refreshAdapter writes 88.
                        message.setTransactionStatus(89);
                        data.set(pos, message);
                        listAdapter.notifyItemChanged(pos);
                        startTransaction(message, pos);
                    }
                }
            } else {
                if (message.getDestroy() > 0) {
                    if (type == 2)
                        onSnapClicked(v, message);
                    else
                        startGalleryViewer(message);
                } else {
                    startGalleryViewer(message);
                }
            }
        } else if (type == 3 || type == 5) {
            // A sent item with download status 92 re-uploads when its re-upload button is tapped:
            // images through upload, videos through GlobalApplication.canUpload.
            if (message.getDownloadStatus() == 92 && v.getId() == R.id.btn_reupload_media) {
                if (type == 3) {
                    upload(message);
                } else {
                    GlobalApplication.getInstance().canUpload(message);
                }
            } else if (message.getDestroy() == 0) {
                startGalleryViewer(message);
            }
        }
    }

    @Override
    public void onItemLongClicked(View v, int pos, int event) {
    }


    /**
     * Downloads and shows a received image snap once. While a snap is downloading or shown, other
     * snap taps do nothing; tapping the same one again reshows it.
     */
    private void onSnapClicked(final View v, final Message message) {
        ImageView iv;
        // The tap may land on the image or on another child of the bubble, in which case the image
        // is looked up by id among the siblings.
        if(v instanceof ImageView)
            iv = (ImageView) v;
        else
            iv = (ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.iv_msg);


        // 97: media download finished
        if(message.getDownloadStatus()!= 97&&actualSnap==null){
            try{
                // The small timer button is a sibling of the image; the fallback looks one level
                // higher.
                btnMessageAudioSnap= (Button) ((ViewGroup) iv.getParent()).findViewById(R.id.btn_snap_timer);
            }catch (Exception e) {
                btnMessageAudioSnap=(Button) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.btn_snap_timer);
            }

            actualSnap=message;
            CustomImageLoadingListener r = new CustomImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Marks the item as downloading (98) in the list and database while the image
                    // loads.
                    Message m = message;
                    int position = getMessagePosition(m);
                    if (position != -1) {
                        Message.BuilderMessage bm = m.bm;
                        // 98: media download in progress
                        bm.setMediaDownloadStatus(98);
                        m = bm.build();
                        mSQLHandler.insertOrUpdateMessage(m);
                        data.set(position, m);
                        listAdapter.notifyItemChanged(position);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed download frees the snap slot so the user can tap again.
                    actualSnap=null;
                    notifyDownloadFailed(message);


                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    int position = getMessagePosition(message);
                    pbCircularSnapTimer.setVisibility(View.VISIBLE);
                    startSnapTimer(message);
                    startCircularProgressAnimation(message.getDestroy() * 1000);
                    Message m = message;
                    Message.BuilderMessage bm = m.bm;
                    bm.setMediaDownloadStatus(97);
                    m = bm.build();
                    mSQLHandler.insertOrUpdateMessage(m);
                    actualSnapBitmap = loadedImage;
                    actualSnap=m;
                    data.set(position, m);
                    listAdapter.notifyItemChanged(position);
                    showSnap();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            };
            r.setMessage(message);

            // The host downloads the snap from its media URL into the bubble's image view and
            // reports to this listener.
            mCallback.downloadSnap(message.getMediaUrl(), iv,r);
        }else{
            // Compared by reference, so only the very object that was downloaded is reshown.
            if(actualSnap==message)
                showSnap();
        }
    }


    /**
     * Counts down a viewed snap in one-second ticks, updating both timer icons. On finish it
     * closes the viewer, deletes the message, reloads the conversation and scrolls to the end
     * after 200 ms.
     */
    private void startSnapTimer(final Message m) {
        final int position = getMessagePosition(m);
        final int destroy = m.getDestroy();
        int millis = destroy * 1000;
        if (m != null) {
            snapCountDownTimer = new CountDownTimer(millis,
                    1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Seconds left select the icon; getTimeIcon with false does not touch the
                    // image timer field.
                    final int id = getTimeIcon((int) millisUntilFinished / 1000, false);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(btnMessageAudioSnap!=null)btnMessageAudioSnap.setBackgroundResource(id);
                            if(btnFullScreenSnapTimer!=null)btnFullScreenSnapTimer.setBackgroundResource(id);
                        }
                    });
                }

                @Override
                public void onFinish() {
                    isReviewingSnap = false;
                    actualSnap=null;
                    actualSnapBitmap=null;
                    ivFullScreenImage.setImageBitmap(null);
                    rlFullScreenSnap.setVisibility(View.GONE);
                    mCallback.onSetHalfScreen();
                    snapTimerRunning=false;
                    onPageSlider.onPageSlider(true);

                    // The conversation is reloaded without the 50-message limit, and the old
                    // position is used for the removal notice; a failing notice falls back to a
                    // full refresh.
                    mSQLHandler.deleteMessage(m.getUid());
                    data=mSQLHandler.getConversation(_uid_receiver);
                    listAdapter.setData(data);
                    if (data.size() > 0) {
                        if(position != -1){
                            try {
                                listAdapter.notifyItemRemoved(position);
                            }catch (Exception ex){
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }else{
                        listAdapter.notifyDataSetChanged();
                    }

                    try {
                        recyclerMessages.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if ((data.size() - 1) >= 0) {
                                        recyclerMessages.smoothScrollToPosition(data.size() - 1);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }, 200);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
            }.start();
            snapTimerRunning = true;
        }
    }




    /**
     * Counts down the snap's circular bar every 100 ms: percent left is 100 times the remaining
     * milliseconds divided by the total, so 2500 ms left of 5000 ms shows 50.
     */
    private void startCircularProgressAnimation(final int destroy) {
        new CountDownTimer(destroy, 100l) {
            @Override
            public void onTick(long millisUntilFinished) {
                final int left = (int) (100l * millisUntilFinished) / destroy;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pbCircularSnapTimer.setProgress(left);
                    }
                });
            }

            @Override
            public void onFinish() {
                pbCircularSnapTimer.setVisibility(View.GONE);
            }
        }.start();
    }



    /**
     * First step of buying paid content: it posts the content type and uid, and on success asks
     * the user to confirm before commitTransaction.
     */
    private void startTransaction(final Message message, final int pos) {
        //Start the transaction
        String t="photo";
        // Content type sent: "snap" when a destroy time is set, "video" for type 4 whatever the
        // destroy value, "photo" otherwise.
        if(message.getDestroy()>0) t="snap";
        // type 4: video
        if(message.getType()==4)t= "video";


        Projectile.start()
                .method(Method.POST)
                .target(Routes.TRANSACTIONS_START)
                .header("Authorization", "Bearer " + myPreferencesManager.getDeprecatedToken())
                .body("content_type", t)
                .body("content_uid", message.getMediaUid())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A data object with a uid leads to the confirm dialog; one with an error,
                        // a missing data object or a parse error resets the row.
                        if (response.has("data")) {
                            try {
                                JSONObject json = response.getJSONObject("data");
                                if (json.has("uid")) {
                                    String uid = json.getString("uid");
                                    showSweetAlertToCommitTransaction(uid, message.getMediaUid(), pos);
                                } else if (json.has("error")) {
                                    refreshAdapter(message,pos);

                                }
                            } catch (JSONException ex) {
                                refreshAdapter(message,pos);
                                ex.printStackTrace();
                                showUnexpectedError();
                            }
                        } else {
                            refreshAdapter(message,pos);
                            showUnexpectedError();
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        try {
                            JSONObject data=error.getJSONObject("dataError");
                            data=data.getJSONObject("data");
                            boolean success=data.getBoolean("success");
                            if(!success){
                                    if(data.getString("type").equals("Adult")){
                                        showSweetAlertAdult(pos);
                                    }
                            }

                            } catch(Exception ex){
                            ex.printStackTrace();
                            showUnexpectedError();
                        }
                        inTransaction=false;
                    }
                })
                .fire();
    }


    /**
     * Event types: 0 buy content, 1 not enough tokens, 2 report message,
     * 3 no connection, 4 not adult.
     */
    private void showSweetAlert(final int position, int eventType, SweetAlertDialog.OnSweetClickListener listener) {

        Message m = new Message();

        String title="",text="",confirm="",cancel=getString(R.string.sweet_alert_cancel_get_tokens);
        int img=0,type=SweetAlertDialog.CUSTOM_IMAGE_TYPE;
        confirm=getString(R.string.sweet_alert_confirm_get_tokens);

        // The message supplies the token count for the buy text in event type 0.
        if(position!=-1)
            m=data.get(position);//Get the message from the list

        if (eventType == 0) {
            title = getString(R.string.get_media);
            text = getString(R.string.get_media_1)+" "+ m.getTokens()+" "+ getString(R.string.get_media_2);
            img =R.drawable.ic_tokens_1;
            confirm = "OK";
        }else if(eventType == 1){
            title = getString(R.string.sweet_alert_no_enough_tokens);
            text = getString(R.string.sweet_alert_get_tokens);
            img=R.drawable.ic_tokens_1;
        } else if(eventType == 2){
            title = getString(R.string.report);
            text = getString(R.string.sweet_alert_want_to_report);
            img = 0;
            confirm = "OK";
        }else if(eventType==3){
            title=getString(R.string.error);
            text=getString(R.string.no_connection);
            img=0;
            type=SweetAlertDialog.ERROR_TYPE;
            confirm="OK";
        }else if (eventType==4){
            title=getString(R.string.over_21);
            text=getString(R.string.want_to_fill_personal_info);
            img=0;
            type=SweetAlertDialog.ERROR_TYPE;
            confirm="OK";
        }




        SweetAlertDialog s;
        if(eventType!=3){
        s= new SweetAlertDialog(getContext(), type)
                .setTitleText(title)
                .setContentText(text)
                .setCancelText(cancel)
                .setConfirmText(confirm)
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        refreshAdapter(data.get(position),position);
                    }
                });
        }else{
            s=new SweetAlertDialog(getContext(), type)
                    .setTitleText(title)
                    .setContentText(text)
                    .setConfirmText(getString(R.string.sweet_alert_accept))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            return;
                        }
                    });
        }
        if(img!=0) s.setCustomImage(img);
        if(listener!=null)s.setConfirmClickListener(listener);

        s.show();
    }


    /**
     * Confirming resets the item's purchase state, then commits the transaction with the server.
     */
    private void showSweetAlertToCommitTransaction(final String transactionUid,final String mediaUid,
                                                   final int pos) {
        SweetAlertDialog.OnSweetClickListener s=new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                refreshAdapter(data.get(pos),pos);
                commitTransaction(transactionUid, mediaUid,pos);
            }
        };
        showSweetAlert(pos,0,s);
    }

    /**
     * Position 0 is passed only to satisfy showSweetAlert; event type 2 does not read the message.
     */
    private void showSweetAlertToReport(final ArrayList<String> selectedMessages){
        SweetAlertDialog.OnSweetClickListener s=new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                reportMessage(selectedMessages);
                sDialog.dismiss();
            }
        };
        showSweetAlert(0, 2,s);
    }

    /**
     * Confirming opens the host's token purchase screen.
     */
    private void showSweetAlertNoTokens(final int pos) {
        SweetAlertDialog.OnSweetClickListener s=new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                getTokens();
            }
        };
        showSweetAlert(pos, 1,s);
    }

    /**
     * Confirming opens the host's personal info screen.
     */
    private void showSweetAlertAdult(final int pos){
        SweetAlertDialog.OnSweetClickListener s=new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                fillPersonalInfo();
            }
        };
        showSweetAlert(pos, 4,s);
    }

    /**
     * Reports the selected message uids with the reason "manual report"; success is recognized
     * only when the response's msg.msg equals "Created".
     */
    private void reportMessage(final ArrayList<String> selectedMessages) {
        JSONArray uids = new JSONArray();
        for (String id : selectedMessages)
            uids.put(id);

        String type = "message";
        JSONObject body = new JSONObject();
        try {
            body.put("uids", uids);
            body.put("reason", "manual report");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Projectile.start()
                .method(Method.POST)
                .target(Routes.DENOUNCE_CONTENT +
                        type+"/content")
                .header("Authorization", "Bearer "+myPreferencesManager.getDeprecatedToken())
                .body(body)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            JSONObject msg=response.getJSONObject("msg");
                            if(msg.getString("msg").equals("Created")){
                                initSweetAlert(SweetAlertDialog.SUCCESS_TYPE,getString(R.string.success),
                                        getString(R.string.report_successful));
                            }else{
                                initSweetAlert(SweetAlertDialog.ERROR_TYPE,getString(R.string.error),
                                        getString(R.string.error_occurred_msg));
                            }
                        }catch (Exception e){
                            showUnexpectedError();
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        showUnexpectedError();
                    }
                })
                .fire();
    }

    /**
     * Second step of buying content: on success it points the message at the content URL and marks
     * it bought, then downloads non-snap content through the host; a wallet failure offers tokens.
     */
    private void commitTransaction(final String uid_transaction,String mediaUid,final int pos) {
        //Confirm transaction
        Projectile.start()
                .method(Method.POST)
                .target(Routes.TRANSACTIONS_START + "/" +
                uid_transaction+
                "/committed")
                .header("Authorization", "Bearer " + myPreferencesManager.getDeprecatedToken())
                // The same content type as startTransaction sent.
                .body("content_type", data.get(pos).getType() == 4 ? "video" : data.get(pos).getDestroy() > 0 ? "snap" : "photo")
                .body("content_uid", mediaUid)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.has("data")) {
                            try {
                                JSONObject json = response.getJSONObject("data");
                                // The purchase counts only when the response contains
                                // data.content; otherwise a generic error is shown.
                                if (json.has("content")) {
                                    json=json.getJSONObject("content");
                                            Message message = data.get(pos);
                                            String source = "snaps/";
                                            // Source folder: "snaps/" for self-destroying items,
                                            // "photos/" otherwise, and "videos/" for type 4
                                            // whatever the destroy value.
                                            if (message.getDestroy() == 0)
                                                source = "photos/";
                                            if(message.getType()==4)source="videos/";
                                            String mediaUrl = Routes.GET_CONTENT+source
                                                    + message.getMediaUid();
                                            Message.BuilderMessage bm = message.bm;
                                            bm.setMediaUrl(mediaUrl);
                                            bm.setTransactionCommitted(true);
                                            message = bm.build();
                                            mSQLHandler.insertOrUpdateMessage(message);
                                            //Update the interface with the message url
                                            data.set(pos, message);
                                            listAdapter.notifyItemChanged(pos);
                                            // Snaps are not downloaded here; they are fetched when
                                            // tapped. For videos the local file is deleted before
                                            // the bought content is downloaded.
                                            if(message.getDestroy()==0){
                                     //Start downloading the message if the message is not a snap
                                                if(message.getType()==4){
                                                    //delete the file in case of videos
                                                    Utils.deleteExternalStorageFile(message.getMediaPath());
                                                }
                                                ((ActivityChatWithTabs) getContext()). downloadBoughtContent(message);
                                            }
                                } else {
                                    showUnexpectedError();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showUnexpectedError();
                            }

                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        try {
                            JSONObject d = error.getJSONObject("dataError");
                            if(d.has("data")){
                                d=d.getJSONObject("data");
                                if(d.has("success") && !d.getBoolean("success")) {
                                            if (d.has("type") && d.getString("type").equals("wallet")) {
                                                showSweetAlertNoTokens(pos);
                                            } else {
                                                showUnexpectedError();
                                            }
                                } else {
                                    showUnexpectedError();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showUnexpectedError();
                        }
                    }
                })
                .fire();
    }

    private void initSweetAlert(int sweetAlertType, final String title, final String text) {
        new SweetAlertDialog(getContext(), sweetAlertType)
                .setTitleText(title)
                .setContentText(text)
                .show();
    }

    /**
     * Called when bought content has been saved: it stores the local path and name with status 97
     * and refreshes the row if it is still in the list.
     */
    public void boughtImageDownloaded(Message message, String  mediaPath, String mediaName) {
        Message.BuilderMessage bm = message.bm;
        bm.setMediaPath( mediaPath);
        bm.setMediaName(mediaName);
        bm.setMediaDownloadStatus(97);
        Message updatedMessage = bm.build();
        mSQLHandler.insertOrUpdateMessage(updatedMessage);
        int position = getMessagePosition(updatedMessage);

        if (position != -1) {
            data.set(position, updatedMessage);
            listAdapter.setData(data);
            listAdapter.notifyItemChanged(position);
        }
    }

    private void getTokens() {
        ((ActivityChatWithTabs) getContext()).getTokens();
    }

    private void fillPersonalInfo() {
        ((ActivityChatWithTabs) getContext()).fillPersonalInfo();
    }

    private void showUnexpectedError() {
        Toast.makeText(getContext(),getResources().getString(R.string.unexpected_error),Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the index of the first message whose uid equals the given one. It returns -1 when
     * no message matches or the lookup throws, for example when the message or a listed uid is
     * null.
     */
    private int getMessagePosition(Message message) {
        // position ends equal to the list size only when the loop finishes without a match: with
        // three messages and no match it is 3 and becomes -1.
        int position = 0;
        try {
            String uidMessage = message.getUid();
            for (Message m : data.list) {
                String uid=m.getUid();
                if(uid.equals(uidMessage)) {
                    break;
                }
                position++;
            }
            if (position == data.size()) position = -1;
        } catch (Exception e) {
            e.printStackTrace();
            position = -1;
        }
        return position;
    }

    @Override
    public void onStartTrackingTouch(View v, int p) {
        String file=ManageFolder.rootPath+data.get(p).getMediaPath();
        if(audioHandler.isPlaying()&&audioHandler.getPlayingFile().equals(file)) {
            audioHandler.pausePlaying();
            audioTimer.cancel();
            audioTimer.purge();
        }
    }


    @Override
    public void onStopTrackingTouch(final View v, final int pos) {


        final Message audioMessage = data.get(pos);

        final int duration = audioMessage.getMediaDuration();
        final String audioFile = ManageFolder.rootPath + audioMessage.getMediaPath();

        if (lastPressedAudioButton != null) {
            if (lastPressedAudioButton.getTag().equals("pause")
                    && audioHandler.getPlayingFile().equals(audioFile)) {
                audioHandler.seekTo(((SeekBar) v).getProgress());
            }

        }
        TextView actualBubbleTvTimer = (TextView) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.tv_msg_timer);

        // The label time is the dragged share of the duration: 40% of 30000 ms is 12000 ms.
        int remaining = (int) (duration * (((SeekBar) v).getProgress() / 100.0));
        actualBubbleTvTimer.setText(Utils.convertMillisecondsToAudioTime((long)remaining));
    }

    @Override
    public void onTimeSelected(int selectedTime) {

        int id = getTimeIcon(selectedTime == 1 ? 0 : selectedTime, true);
        btnTimer.setBackgroundResource(id);

    }

    /**
     * With uploadTimer true the value is also stored as the next image's destroy time.
     */
    public int getTimeIcon(int selectedTime, boolean uploadTimer) {
        if (uploadTimer)
            timer = selectedTime;
        return Utils.getTimeIcon(selectedTime);
    }

    /**
     * Plays, pauses or downloads an audio bubble. Downloaded bubbles and own recordings toggle
     * playback by the button's tag; undownloaded received audio with status 99 gets a local path
     * and is downloaded first.
     */
    public void onAudioMessageClicked(int pos, View v) {

        try {

            String nameMedia = "" + System.currentTimeMillis();

            Message audioMessage = data.get(pos);


            // File already on disk: mark the message as available locally
            File f = new File(ManageFolder.rootPath + audioMessage.getMediaPath());
            // A file already on disk promotes the message to 97 so it plays without another
            // download.
            if (audioMessage.getDownloadStatus()!=97) {
                if (f.exists()) {
                    audioMessage = audioMessage
                            .bm
                            .setMediaDownloadStatus(97)
                            .build();
                    mSQLHandler.insertOrUpdateMessage(audioMessage);

                }
            }

            // Type 7 audio plays whatever its status.
            if (audioMessage.getDownloadStatus() != 97 && audioMessage.getType()!= 7) {
                if (audioMessage.getDownloadStatus() == 99) {
                    // The local name is the current time in milliseconds, run through
                    // ManageFolder.generator.
                    String audioPath = "TipOn/Media/Audios/" + ManageFolder.generator(6, nameMedia);
                    audioMessage = audioMessage
                            .bm
                            .setMediaPath(audioPath)
                            .setMediaName(nameMedia)
                            .build();

                    mSQLHandler.insertOrUpdateMessage(audioMessage);
                    mCallback.canStartDownload(audioMessage);
                }
            } else {

                // A self-destroying audio is deleted by onPlayCompleted after it plays once.
                if (audioMessage.getDestroy() > 0) {
                    mustDestroy = true;
                    destroyPosition = pos;
                }

                // The seek bar and timer are looked up two levels above the button; the timer
                // falls back one level higher.
                SeekBar playSbAudio = (SeekBar) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.sb_progress_msg);

                TextView tvClickedAudioTimer = (TextView) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.tv_msg_timer);
                if (tvClickedAudioTimer == null)
                    tvClickedAudioTimer = (TextView) ((ViewGroup) v.getParent().getParent().getParent()).findViewById(R.id.tv_msg_timer);

                // Another audio bubble was playing: reset it
                if (sbAudioProgress != null && !sbAudioProgress.equals(playSbAudio)) {
                    sbAudioProgress.setProgress(0);
                    tvAudioTimer.setText("00:00");
                    audioTimer.cancel();
                    audioTimer.purge();
                    if (lastPressedAudioButton != null) {
                        if (lastPressedAudioMessage != null && lastPressedAudioMessage.getType() == 7) {
                                lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee_white);
                            } else
                        lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee);
                        lastPressedAudioButton.setTag("play");
                    }
                }
                if (lastPressedAudioButton != null) {
                    // If the recording preview was paused, its button returns to play so it is not
                    // left showing pause.
                    if (lastPressedAudioButton.equals(btnRecordActions)) {
                        if (lastPressedAudioButton.getTag().equals("pause")) {
                            btnRecordActions.setTag("play");
                            btnRecordActions.setBackgroundResource(R.drawable.ic_play_bublee);
                            }
                        }
                    }

                // The shared fields now point at this bubble, so the progress timer and
                // onPlayCompleted update it.
                sbAudioProgress = playSbAudio;

                lastPressedAudioButton = (Button) v;
                lastPressedAudioMessage = audioMessage;
                tvAudioTimer = tvClickedAudioTimer;
                int progress = sbAudioProgress.getProgress();
                String audioPath = ManageFolder.rootPath + audioMessage.getMediaPath();

                // Playback resumes from the bar's current percent.
                if (v.getTag().equals("play")) {

                    audioHandler.startPlaying(audioPath, true, progress);
                    v.setTag("pause");
                    if (audioMessage.getType() == 6)
                        v.setBackgroundResource(R.drawable.ic_pause_bublee);
                    else if (audioMessage.getType() == 7)

                        v.setBackgroundResource(R.drawable.ic_pause_bublee_white);

                } else if (v.getTag().equals("pause")) {

                    audioHandler.pausePlaying();
                    audioTimer.cancel();
                    audioTimer.purge();
                    v.setTag("play");
                    if (audioMessage.getType() == 6)
                        v.setBackgroundResource(R.drawable.ic_play_bublee);
                    else if (audioMessage.getType() == 7)
                        v.setBackgroundResource(R.drawable.ic_play_bublee_white);

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            showUnexpectedError();
        }

    }



    /**
     * Abandons the current recording: stops playback if the recorded file is playing, stops the
     * recording timer, and returns the record button to its "rec" state.
     */
    private void cancelActualRecord() {

        if (audioHandler.getPlayingFile() != null && audioHandler.getLastRecordFile() != null) {
            if (audioHandler.getPlayingFile().equals(audioHandler.getLastRecordFile())) {

                audioHandler.stopPlaying();

            }
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer.purge();
        }
        tvRecordTime.setText("00:00");
        btnRecordActions.setTag("rec");
        btnRecordActions.setBackgroundResource(R.drawable.ic_audio_rec);


    }





    /**
     * Sets preferences, own uid, keyboard service, notification handler and screen metrics, then
     * builds the list; the later setup steps depend on these.
     */
    private void init(View view) {

        myPreferencesManager = new PreferencesManager();

        _uid_mine = myPreferencesManager.getUserUID();


        imm = (InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE);


        mNotificationHandler = new NotificationHandler();
        metrics = getResources().getDisplayMetrics();
        initRecycler(view);
    }

    /**
     * The adapter receives the conversation loaded in onCreate and the own uid so it can tell
     * sides apart.
     */
    private void initRecycler(View view) {

        listAdapter = new MessageListAdapter(this, data, myPreferencesManager.getUserUID());
        recyclerMessages = (RecyclerView) view.findViewById(R.id.list_messages);
        LayoutManager = new LinearLayoutManager(FragmentListMessages.this.getContext());
        recyclerMessages.setLayoutManager(LayoutManager);
        recyclerMessages.setAdapter(listAdapter);


    }

    /**
     * Binds all views and reads the adult flag: any failure reading personal info leaves it false
     * and hides the token button.
     */
    private void mFindView(View view) {


        rlParent = (RelativeLayout) view.findViewById(R.id.rl_parent);
        drawingView = (DrawingView) view.findViewById(R.id.camera_drawing_view);
        ibGallery = (ImageButton) view.findViewById(R.id.iv_gallery);
        ibCamera = (ImageButton) view.findViewById(R.id.iv_camera);
        ibRecord = (ImageButton) view.findViewById(R.id.iv_audio);

        ibBroadcast = (ImageButton) view.findViewById(R.id.iv_video);
        ibSend = (ImageButton) view.findViewById(R.id.iv_send);
        btnAudioSnap = (Button) view.findViewById(R.id.btn_audio_snap);


        etEmoji = (EditText) view.findViewById(R.id.et_emoji);

        bottomBarDivider = view.findViewById(R.id.bottom_bar_divider);

        llUserInteraction = (LinearLayout) view.findViewById(R.id.ll_user_interaction);
        llEditText = (LinearLayout) view.findViewById(R.id.edit_text_layout);
        llAudioRecord = (LinearLayout) view.findViewById(R.id.ll_audio_record);
        llButton = (LinearLayout) view.findViewById(R.id.ll_action_buttons);
        rlCamera = (RelativeLayout) view.findViewById(R.id.camera_layout);
        flActions = (FrameLayout) view.findViewById(R.id.fl_actions);
        llRecordTime = (LinearLayout) view.findViewById(R.id.ll_record_time);
        llRecordTimeParams = (RelativeLayout.LayoutParams) llRecordTime.getLayoutParams();

        llSlide = (LinearLayout) view.findViewById(R.id.ll_slide);
        llSlideParams = (RelativeLayout.LayoutParams) llSlide.getLayoutParams();
        flActionsParams = (RelativeLayout.LayoutParams) flActions.getLayoutParams();

        tvAudioSnap = (TextView) view.findViewById(R.id.tv_audio_snap_text);
        tvCancelRecord = (TextView) view.findViewById(R.id.tv_record_cancel);

        tvRecordTime = (TextView) view.findViewById(R.id.tv_record_time);
        rlAudioSnap = (RelativeLayout) view.findViewById(R.id.rl_audio_snap);

        rlActionsInPicture = (RelativeLayout) view.findViewById(R.id.rl_actions_in_picture);
        btnRecordActions = (Button) view.findViewById(R.id.btn_record_actions);
        btnMic = (Button) view.findViewById(R.id.iv_record_icon);
        rlPictureActionsTopButtons = (RelativeLayout) view.findViewById(R.id.rl_snap_tokens);
        rlCameraBottomButtons = (RelativeLayout) view.findViewById(R.id.rl_camera_bottom_buttons);
        rlPictureActionsAcceptCancel = (RelativeLayout) view.findViewById(R.id.rl_accept_cancel);

        rlVideoFullscreen = (RelativeLayout) view.findViewById(R.id.rl_video_full_screen);
        sVVideoPlayer = (SurfaceView) view.findViewById(R.id.sv_video_player);
        btnPlayVideo = (Button) view.findViewById(R.id.btn_play_msg);
        rlTokens = (RelativeLayout) view.findViewById(R.id.tokens_in_camera);
        btnCapture = (Button) view.findViewById(R.id.btn_capture);
        btnVideoRecord = (Button) view.findViewById(R.id.btn_video_record);
        btnFullScreen = (Button) view.findViewById(R.id.btn_full_screen);
        btnSwitchCamera = (Button) view.findViewById(R.id.btn_switch_camera);
        // The video button starts in its "rec" state.
        btnVideoRecord.setTag("rec");


        tvPressAndHold = (TextView) view.findViewById(R.id.tv_press_and_hold);
        btnAccept = (Button) view.findViewById(R.id.btn_accept);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);

        camera = (CameraPreview) view.findViewById(R.id.camera_preview);
        btnTokens = (Button) view.findViewById(R.id.btn_tokens);
        btnTimer = (Button) view.findViewById(R.id.btn_timer);

        rlFullScreenImage = (RelativeLayout) view.findViewById(R.id.rl_full_screen_image);
        ivFullScreenImage = (ImageView) view.findViewById(R.id.iv_full_screen_camera_image);
        ivFullScreenSnap = (ImageView) view.findViewById(R.id.iv_full_screen_image);
        btnFullScreenSnapTimer = (Button) view.findViewById(R.id.btn_full_screen_snap_timer);


        rlFullScreenSnap = (RelativeLayout) view.findViewById(R.id.rl_fullscreen);
        rlExpandableTokensInCamera = (RelativeLayout) view.findViewById(R.id.tokens_in_camera_expandable_part);
        rlExpandableTokensInCameraParent = (RelativeLayout) view.findViewById(R.id.tokens_in_camera_expandable_parent);
        btnAcceptSendTokens = (Button) view.findViewById(R.id.tip_in_chat_bnt_accept);
        btnCancelSendTokens = (Button) view.findViewById(R.id.tip_in_chat_btn_cancel);
        etTokensForContent = (EditText) view.findViewById(R.id.tip_in_chat_et_tokens);
        tvAcceptedTokens = (TextView) view.findViewById(R.id.tokens_in_camera_tv_accepted_tokens);
        llBtnsSend = (LinearLayout) view.findViewById(R.id.ll_btns_send);
        tvAmountTokens = (TextView) view.findViewById(R.id.tip_in_chat_tv_tokens);
        btnCloseTokensView = (Button) view.findViewById(R.id.btn_close_tokens);
        expandableInTokens = new ExpandableSet(rlExpandableTokensInCameraParent, rlExpandableTokensInCamera);

        llVideoActions = (LinearLayout) view.findViewById(R.id.ll_video_actions_layout);
        llVideoSnapAction = (LinearLayout) view.findViewById(R.id.ll_snap_action);
        vVideoSnapAction = view.findViewById(R.id.v_snap_action_view);
        llVideoNormalAction = (LinearLayout) view.findViewById(R.id.ll_video_action);
        vVideoNormalAction = view.findViewById(R.id.v_video_action_view);
        pbVideoRecording = (ProgressBar) view.findViewById(R.id.pb_video_recording);
        tvVideoRecordCountDown = (TextView) view.findViewById(R.id.tv_record_count_down);
        pbCircular = (ProgressBar) view.findViewById(R.id.pb_circular);
        pbCircularSnapTimer = (ProgressBar) view.findViewById(R.id.pb_circular_snap_timer);

        ivChatBackground = (ImageView) view.findViewById(R.id.iv_background);


        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.til_description);
        textInputLayout.setHint(GlobalApplication.getInstance().getString(R.string.add_media_description));
        etDescription = (EditText) view.findViewById(R.id.et_description);

        // The flag is stored in AppConstant for other screens and decides whether the token button
        // is shown.
        boolean amOver = false;
        try {
            mSQLHandler.getAllPersonalInfo().get(0);
            PersonalInfo personalInfo = mSQLHandler.getAllPersonalInfo().get(0);
            amOver = personalInfo.isIamOver();
        } catch (Exception ignored) {
        }
        AppConstant.setAmOver(amOver);
        if (!AppConstant.getAmOver())
            btnTokens.setVisibility(View.GONE);

        else
            btnTokens.setVisibility(View.VISIBLE);


        // Shows the send buttons and expands the panel while the amount field has text, and
        // collapses it when empty. addListener attaches a second watcher to the same field, and
        // both run on each change.
        etTokensForContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    String tokens = etTokensForContent.getText().toString();

                    if (tokens != null && tokens.length() > 0) {
                        llBtnsSend.setVisibility(View.VISIBLE);

                        if (!expandableInTokens.isExpand()) {
                            expandableInTokens.expand();
                        }
                        tvAmountTokens.setText(tokens);
                    } else {
                        llBtnsSend.setVisibility(View.INVISIBLE);

                        rlExpandableTokensInCamera.setVisibility(View.INVISIBLE);
                        if (expandableInTokens.isExpand()) {
                            expandableInTokens.collapse();
                        }
                    }
                }catch (Exception ignored){}
            }

            @Override
            public void afterTextChanged(Editable s) {
                String tokens = etTokensForContent.getText().toString();

                // A lone leading zero is not a valid amount
                if (tokens != null) {
                    // A single "0" is cleared as soon as it is typed.
                    if (tokens.length() == 1) {

                        if (tokens.equals("0")) {
                            etTokensForContent.setText("");
                            etTokensForContent.setSelection(0);
                        }
                    }
                }
            }
        });


    }

    /**
     * Computes the camera's half-screen margin and the layout params used when the record layout
     * switches between its recording and stopped arrangements.
     */
    private void initLayoutParams(View fragmentView) {
        int actionBarHeight = 0;
        if (fixActionBarHeight) {
            TypedValue tv = new TypedValue();
            if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // On a 1920-pixel-tall screen without the action bar fix, staticHeight is 960.
        staticHeight = metrics.heightPixels / 2 - actionBarHeight;

        userInteractionLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        llSlideLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        llRecordTimeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // These params place the slide text to the right of the action frame and the timer to the
        // right of the slide, the arrangement applied when recording stops.
        llSlideLayoutParams.addRule(RelativeLayout.RIGHT_OF, flActions.getId());
        llSlideLayoutParams.addRule(RelativeLayout.LEFT_OF);

        llRecordTimeLayoutParams.addRule(RelativeLayout.RIGHT_OF, llSlide.getId());
        llRecordTimeLayoutParams.addRule(RelativeLayout.LEFT_OF);
        llRecordTimeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        llRecordTimeLayoutParams.setMargins(10, 0, 30, 0);

        flLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        flLayoutParams.setMargins(50, 0, 30, 0);
        flLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        listMessagesLayoutParams = (RelativeLayout.LayoutParams) fragmentView.findViewById(R.id.recycler_layout).getLayoutParams();
        downParamsEmoji = (RelativeLayout.LayoutParams) llUserInteraction.getLayoutParams();
        cameraParams = (RelativeLayout.LayoutParams) rlCamera.getLayoutParams();


        cameraParams.setMargins(0, staticHeight, 0, 0);
        rlCamera.setLayoutParams(cameraParams);

        initialTopMargin = staticHeight;
        // Maximum margin for dragging the camera down: screen height minus the switch button's y,
        // the chat bar, two tab sliders and the bottom bar.
        maxTopMargin = (int) (metrics.heightPixels - btnSwitchCamera.getY() - getResources().getDimension(R.dimen.action_bar_chat_size) - getResources().getDimension(R.dimen.tab_slider_size) * 2 - getResources().getDimension(R.dimen.bottom_bar_height));
    }

    /**
     * Creates every panel animation and chains them through their listeners; the flags they read
     * decide what follows, so callers set those flags before starting the first animation.
     */
    private void initAnimations(final View fragmentView) {
        // Default length is two minutes; onVideoRecordClicked replaces it with the recording
        // limit.
        recordAnimation = ObjectAnimator.ofInt(pbCircular, "progress", 1, 100);
        recordAnimation.setDuration(120000);
        recordAnimation.setInterpolator(new LinearInterpolator());

        continuousPulseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.continuous_pulse);
        onePulseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.one_pulse);

        // The camera slides in from a full screen height below and out the same way.
        showCameraAnimation = new TranslateAnimation(0, 0, metrics.heightPixels, 0);
        showCameraAnimation.setDuration(320);
        hideCameraAnimation = new TranslateAnimation(0, 0, 0, metrics.heightPixels);
        hideCameraAnimation.setDuration(300);
        // The input bar rises by staticHeight to sit above the half-screen camera and drops back
        // by the same amount.
        riseButtonLayoutAnimation = new TranslateAnimation(0, 0, 0, -staticHeight);
        riseButtonLayoutAnimation.setDuration(300);
        lowerButtonLayoutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, staticHeight);
        lowerButtonLayoutAnimation.setDuration(320);
        hideButtonLayoutAnimation = new TranslateAnimation(0, metrics.widthPixels, 0, 0);
        hideButtonLayoutAnimation.setDuration(400);
        showButtonLayoutAnimation = new TranslateAnimation(metrics.widthPixels, 0, 0, 0);
        showButtonLayoutAnimation.setDuration(400);
        hideEditTextAnimation = new TranslateAnimation(0, metrics.widthPixels, 0, 0);
        hideEditTextAnimation.setDuration(400);
        showEditTextAnimation = new TranslateAnimation(metrics.widthPixels, 0, 0, 0);
        showEditTextAnimation.setDuration(400);

        showAudioSnapAnimation = new TranslateAnimation(0, 0, 200, 0);
        showAudioSnapAnimation.setDuration(400);

        // The record layout leaves to the left, matching the slide-to-cancel direction.
        hideRecordLayoutAnimation = new TranslateAnimation(0, -metrics.widthPixels, 0, 0);
        hideRecordLayoutAnimation.setDuration(400);
        showRecordLayoutAnimation = new AlphaAnimation(0, 1);
        showRecordLayoutAnimation.setDuration(400);

        showWithAlphaAnimation = new AlphaAnimation(0, 1);
        showWithAlphaAnimation.setDuration(200);
        hideBottomButtonsAnimation = new AlphaAnimation(1, 0);
        hideBottomButtonsAnimation.setDuration(200);
        hideAlphaAnimation = new AlphaAnimation(1, 0);
        hideAlphaAnimation.setDuration(400);
        hideIbSend = new AlphaAnimation(1, 0);
        hideIbSend.setDuration(400);

        // Animates the camera margin from initialTopMargin to newTopMargin: going from 960 to 0,
        // halfway it is 480.
        switchCameraSize = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                cameraParams.topMargin = initialTopMargin - (int) ((initialTopMargin - newTopMargin) * interpolatedTime);
                rlCamera.setLayoutParams(cameraParams);
            }
        };
        switchCameraSize.setDuration(400);
        switchCameraSize.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the camera is hidden while a snap timer runs, the full-screen image is
                // shown at the end.
                if (snapTimerRunning && camera.getVisibility() == View.GONE) {
                    rlFullScreenImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // After rising, the input bar is pinned with fixed params above the camera and the list is
        // shortened to fit above it.
        riseButtonLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llUserInteraction.setLayoutParams(userInteractionLayoutParams);
                userInteractionLayoutParams.setMargins(0, staticHeight - llButton.getHeight(), 0, 0);
                listMessagesLayoutParams.height = staticHeight - llButton.getHeight();
            }
        });
        // After lowering, the input bar returns to its original params, and the edit text slides
        // in if willShowEditText was set.
        lowerButtonLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llUserInteraction.setLayoutParams(downParamsEmoji);
                if (willShowEditText)
                    llEditText.startAnimation(showEditTextAnimation);
            }
        });
        showCameraAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Detaches the list from above the input bar and sizes it to the space left while
                // the camera is shown.
                RelativeLayout.LayoutParams iP1 = (RelativeLayout.LayoutParams) fragmentView.findViewById(R.id.recycler_layout).getLayoutParams();
                iP1.addRule(RelativeLayout.ABOVE, 0);
                listMessagesLayoutParams.height = rlParent.getHeight() - llUserInteraction.getHeight() - llButton.getHeight() - llEditText.getHeight();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        showButtonLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A pending scroll to the bottom runs once the button row is back.
                if (mustScrollToBottom)
                    if (data.size() > 0)
                        recyclerMessages.smoothScrollToPosition(data.size() - 1);
                mustScrollToBottom = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        showEditTextAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                llEditText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The send button is re-enabled only after the edit text is fully in.
                ibSend.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        showRecordLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The record layout starts without offset in "rec" state, and the send button
                // fades out since nothing is recorded yet.
                llAudioRecord.setTranslationX(0);
                btnRecordActions.setTag("rec");
                ibSend.startAnimation(hideIbSend);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideRecordLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // When the record layout leaves, the edit text returns at once; the send button
                // hides only if no text is typed.
                bottomBarDivider.setVisibility(View.VISIBLE);
                llEditText.startAnimation(showEditTextAnimation);
                llAudioRecord.setAlpha(actualAlpha);
                llAudioRecord.setVisibility(View.GONE);
                rlAudioSnap.setVisibility(View.GONE);
                if (etEmoji.getText().toString().equals(""))
                    ibSend.startAnimation(hideIbSend);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restores the original arrangement, brings the button row back, stops a recording
                // still running, and resets the snap option, time label and panel state.
                llSlide.setLayoutParams(llSlideParams);
                llRecordTime.setLayoutParams(llRecordTimeParams);
                flActions.setLayoutParams(flActionsParams);
                onPageSlider.onPageSlider(true);
                llAudioRecord.setAlpha(1);
                llButton.setVisibility(View.VISIBLE);
                llButton.startAnimation(showButtonLayoutAnimation);

                btnRecordActions.setTag("rec");
                btnRecordActions.setBackgroundResource(R.drawable.ic_audio_rec);
                actualLayout = Layouts.NONE;
                if (audioHandler != null && audioHandler.isRecording()) {
                    audioHandler.stopRecording();
                    if (recordTimer != null)
                        recordTimer.cancel();
                }
                setAudioSnapInactive();
                tvRecordTime.setText("00:00");
                mCallback.enableTokensButton();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideButtonLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The button row leaves for the audio panel, so a pending camera show is
                // cancelled; the edit text leaves too when the record layout is next.
                willShowCamera = false;
                if (willShowRecordLayout)
                    llEditText.startAnimation(hideEditTextAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The record layout appears only after the button row is gone.
                llButton.setVisibility(View.GONE);

                if (willShowRecordLayout) {
                    llAudioRecord.setVisibility(View.VISIBLE);
                    llAudioRecord.startAnimation(showRecordLayoutAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideCameraAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Blocks camera drags until the edit text hide ends.
                isHidingCamera = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The camera returns to half-screen margin, the list to its saved height, and the
                // send button reappears if text is typed; the scroll waits one fade length.
                rlCamera.setVisibility(View.INVISIBLE);
                cameraParams.topMargin = staticHeight;
                rlCamera.setLayoutParams(cameraParams);
                listMessagesLayoutParams.height = recyclerViewMaxHeight;

                if (!etEmoji.getText().toString().equals("")) {
                    ibSend.setVisibility(View.VISIBLE);
                    ibSend.startAnimation(showWithAlphaAnimation);
                }

                recyclerMessages.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mustScrollToBottom) {
                            if (data.size() > 0)
                                recyclerMessages.smoothScrollToPosition(data.size() - 1);
                            mustScrollToBottom = false;
                        }
                    }
                }, showWithAlphaAnimation.getDuration());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideEditTextAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The camera is shown only after the edit text has left, when willShowCamera is
                // set.
                llEditText.setVisibility(View.GONE);
                isHidingCamera = false;
                if (willShowCamera)
                    showCamera();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideBottomButtonsAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The camera buttons fade out, then the picture actions replace them.
                changeCameraButtons();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Picture actions fade out, then the camera buttons fade in.
                rlActionsInPicture.setVisibility(View.GONE);
                rlCameraBottomButtons.setVisibility(View.VISIBLE);
                rlCameraBottomButtons.startAnimation(showWithAlphaAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideIbSend.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The send button stays hidden after its fade ends.
                ibSend.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Shows the saved chat background when one is set; an empty preference keeps the default.
     */
    public void updateBackground() {

        String urlChatBackground = myPreferencesManager.getImageChatBackground();

        if (!urlChatBackground.equals("")) {
            new DownloadImage().showFile(urlChatBackground, ivChatBackground);
        }
    }



    /**
     * Sets up two gestures: slide-to-cancel on the record layout, and vertical drag or fling to
     * resize the camera.
     */
    private void initGestureDetector() {

        // Swipe to the left on the slide area cancels the audio record.
        audioRecordGestureDetector =
                new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                        // Only leftward movement moves the layout and fades it; moving right snaps
                        // it back and disarms the fling.
                        if (lastXPosition >= e2.getRawX()) {
                            actualColor = (int) (actualColor + (e2.getRawX() - lastXPosition));
                            lastXPosition = e2.getRawX();
                            llAudioRecord.setTranslationX(lastXPosition - e1.getRawX());
                            calculateActualAlpha(e1.getRawX(), e2.getRawX());
                        } else {
                            restartCancelTextColor();
                            llAudioRecord.setTranslationX(0);
                            canFling = false;
                        }


                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {

                        // A leftward fling cancels the recording and hides the record layout.
                        if (canFling) {
                            if (e1.getRawX() > e2.getRawX()) {


                                cancelActualRecord();

                                llAudioRecord.startAnimation(hideRecordLayoutAnimation);
                                hasFlinged = true;
                            }
                        }
                        return true;
                    }
                });



        // Locks the pager during the touch so the swipe does not change tabs.
        llSlide.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                hasFlinged = false;
                onPageSlider.onPageSlider(false);
                audioRecordGestureDetector.onTouchEvent(motionEvent);

                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {

                    canFling = true;
                    lastXPosition = motionEvent.getRawX();

                }
                else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {


                    // Releasing within the left fifth of the screen hides the layout: on a
                    // 1080-pixel screen that is below x 216. Otherwise the layout snaps back
                    // unless a fling already acted.
                    if (motionEvent.getRawX() < metrics.widthPixels / 5) {
                        llAudioRecord.startAnimation(hideRecordLayoutAnimation);
                    }
                    else if (!hasFlinged) {
                        llAudioRecord.setTranslationX(0);
                    }
                    restartCancelTextColor();
                }

                return true;
            }
        });


        // Vertical drag on the camera resizes it between half and full screen.
        final GestureDetector cameraGestureDetector =
                new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                        if (lastYTouch != e2.getRawY()) {
                            lastYTouch = e2.getRawY();
                        }

                        updateTextureViewSize((int) e1.getRawY(), (int) e2.getRawY());


                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {

                        hasFlinged = true;

                        if (e2.getRawY() < e1.getRawY()) {

                            setCameraFullScreen();

                        } else {

                            setCameraHalfScreen();

                        }
                        return true;
                    }
                });


        // Ignored while the camera hides or a picture or snap is reviewed. Down stores the
        // starting margin; up without a fling picks full or half screen from the last movement and
        // then sets the focus point.
        rlCamera.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                hasFlinged = false;
                if (!isHidingCamera && !isReviewingTakenPicture && !isReviewingSnap) {

                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {

                        initialTopMargin = cameraParams.topMargin;
                    }
                    cameraGestureDetector.onTouchEvent(motionEvent);
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {

                        if (!hasFlinged) {

                            if (lastYTouch != -1) {

                                // Releasing above the last scroll position means the last movement
                                // was upward, so the camera goes full screen.
                                if (motionEvent.getRawY() < lastYTouch) {

                                    setCameraFullScreen();
                                } else {
                                    setCameraHalfScreen();
                                }
                            }

                            boolean canDraw = false;
                            // The focus area is drawn only at full screen, in photo mode and away
                            // from the edges.
                            if (cameraParams.topMargin == 0 && btnVideoRecord.getVisibility() == View.GONE && touchInsideEnabledSurface(motionEvent))
                                canDraw = true;

                            camera.setFocusArea(motionEvent, canDraw);
                        }

                        lastYTouch = -1;
                    }


                }

                return true;
            }
        });
    }

    public void setFixActionBarHeight(boolean fixActionBarHeight) {
        this.fixActionBarHeight = fixActionBarHeight;
    }

    // True if the touch is far enough from the edges and the bottom buttons to draw the focus area.
    private boolean touchInsideEnabledSurface(MotionEvent motionEvent) {

        boolean canDraw = false;
        float positionX = motionEvent.getRawX();
        float positionY = motionEvent.getRawY();

        if (positionY + 130 < rlCameraBottomButtons.getY() && positionY - 130 > 0) {

            canDraw = true;
        }

        if (positionX + 130 < rlCameraBottomButtons.getX() + rlCameraBottomButtons.getWidth() && positionX - 130 > 0) {

        } else {
            canDraw = false;
        }
        return canDraw;
    }

    /**
     * The camera reports to this fragment; the video handler later becomes the surface callback in
     * addListener.
     */
    private void initMediaHandlers() {

        audioHandler = new AudioHandler(this, getContext());


        camera.setmCallback(this);

        videoHandler = new VideoHandler();


    }

    /**
     * Replaces any previous listener so only one reports rotations.
     */
    private void setOrientationListener() {

        if (mOrientationListener != null) {
            mOrientationListener.release();
        }
        mOrientationListener = new MyOrientationEventListener(getContext());
        mOrientationListener.setCallback(this);
        mOrientationListener.enable();
    }

    /**
     * Registers this fragment as the click handler for every control and adds the touch,
     * long-click and text listeners.
     */
    private void addListener() {

        ibGallery.setOnClickListener(this);
        ibCamera.setOnClickListener(this);
        ibRecord.setOnClickListener(this);
        ibBroadcast.setOnClickListener(this);
        ibSend.setOnClickListener(this);
        btnAudioSnap.setOnClickListener(this);
        btnRecordActions.setOnClickListener(this);
        btnFullScreen.setOnClickListener(this);
        btnSwitchCamera.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnTimer.setOnClickListener(this);
        btnVideoRecord.setOnClickListener(this);
        flActions.setOnClickListener(this);
        llRecordTime.setOnClickListener(this);
        llSlide.setOnClickListener(this);
        btnTokens.setOnClickListener(this);
        btnCloseTokensView.setOnClickListener(this);
        btnAcceptSendTokens.setOnClickListener(this);
        btnCancelSendTokens.setOnClickListener(this);
        btnAccept.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        llVideoSnapAction.setOnClickListener(this);
        llVideoNormalAction.setOnClickListener(this);
        // A tap or focus on the text field switches the panel to KEYBOARD and pins the list above
        // the input bar.
        etEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onEtEmojiClicked();
            }
        });

        etEmoji.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus)
                    onEtEmojiClicked();
            }
        });

        // The video player draws on this surface once it exists.
        sVVideoPlayer.getHolder().addCallback(videoHandler);

        btnPlayVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Press plays the video and hides the actions; release hides the play button.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    rlActionsInPicture.setVisibility(View.GONE);
                    btnPlayVideo.setBackgroundResource(R.drawable.ic_video_play_active);
                    videoHandler.play();

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    btnPlayVideo.setBackgroundResource(R.drawable.ic_video_play);
                    btnPlayVideo.setVisibility(View.GONE);
                }

                return false;
            }
        });

        // Long-pressing capture switches to video mode with a vibration; the record button is
        // disabled for the pulse length so the release does not start a recording.
        btnCapture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                wasLongClick = true;
                isReviewingTakenPicture = false;
                btnCapture.setVisibility(View.INVISIBLE);
                btnVideoRecord.setVisibility(View.VISIBLE);
                btnVideoRecord.startAnimation(onePulseAnimation);
                ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);

                llVideoActions.setVisibility(View.VISIBLE);

                restartVideoRecordVariables(false);

                temporalDisable(btnVideoRecord, onePulseAnimation.getDuration());
                tvPressAndHold.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        // Long-pressing record switches back to photo mode when not recording.
        btnVideoRecord.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (!camera.isRecording()) {
                    wasLongClick = true;
                    isReviewingTakenPicture = false;
                    btnVideoRecord.setVisibility(View.GONE);
                    btnCapture.setVisibility(View.VISIBLE);
                    btnCapture.startAnimation(onePulseAnimation);
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
                    llVideoActions.setVisibility(View.GONE);


                    temporalDisable(btnCapture, onePulseAnimation.getDuration());
                    tvPressAndHold.setVisibility(View.VISIBLE);

                }
                return false;
            }
        });

        ibSend.setOnTouchListener(new View.OnTouchListener() {



            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The pager is locked while the send button is pressed and unlocked on release.
                onPageSlider.onPageSlider(false);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    ibSend.setBackgroundResource(R.drawable.ic_send_button_active);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ibSend.setBackgroundResource(R.drawable.ic_send_button);
                    onPageSlider.onPageSlider(true);
                }

                return false;
            }
        });

        btnAccept.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    btnAccept.setBackgroundResource(R.drawable.ic_accept_active);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnAccept.setBackgroundResource(R.drawable.ic_accept);
                }

                return false;
            }
        });

        btnCancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    btnCancel.setBackgroundResource(R.drawable.ic_cancel_active);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnCancel.setBackgroundResource(R.drawable.ic_cancel);
                }

                return false;
            }
        });
        // Tapping the video hides the actions and toggles the player controls.
        sVVideoPlayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                rlActionsInPicture.setVisibility(View.GONE);
                videoHandler.switchControllerState();
                return false;
            }
        });

        etTokensForContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


                try {
                    String tks = etTokensForContent.getText().toString();
                    if (tks != null && tks.length() > 0) {
                        llBtnsSend.setVisibility(View.VISIBLE);
                        if(!expandableInTokens.isExpand())
                            expandableInTokens.expand();
                    } else {
                        llBtnsSend.setVisibility(View.INVISIBLE);
                        rlExpandableTokensInCamera.setVisibility(View.INVISIBLE);
                        if(expandableInTokens.isExpand())
                            expandableInTokens.collapse();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // A lone leading zero is not a valid token amount.
                String tks = etTokensForContent.getText().toString();
                if (tks != null && tks.length() == 1 && tks.equals("0")) {
                    etTokensForContent.setText("");
                    etTokensForContent.setSelection(0);
                }

            }
        });


        // First keystroke emits isTyping; each keystroke reschedules onTypingTimeout, so
        // stopTyping follows 600 ms after the last one.
        etEmoji.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                try
                {
                    // Notify the receiver once that the user is typing; the timeout resets the state.
                    if (!mTyping) {
                        mTyping = true;
                        JSONObject json = new JSONObject();
                        try {
                            json.put("to", _uid_receiver);
                            json.put("event", "isTyping");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (mCallback != null) {

                            mCallback.emitEvent("isOnAction", json);
                        }

                    }
                    mTypingHandler.removeCallbacks(onTypingTimeout);
                    mTypingHandler.postDelayed(onTypingTimeout, TYPING_TIMER_LENGTH);
                } catch (Exception e) {


                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

                // The send button appears with the first character and fades when the field is
                // emptied.
                if (editable.length() > 0) {

                    if(ibSend.getVisibility() == View.INVISIBLE) {
                        ibSend.setVisibility(View.VISIBLE);
                        ibSend.startAnimation(showWithAlphaAnimation);
                    }
                } else {

                    if(ibSend.getVisibility() == View.VISIBLE)
                        ibSend.startAnimation(hideIbSend);
                }

            }
        });
    }







    /**
     * In the audio panel, sends the recording: an active snap option sets destroy to 1. Otherwise
     * sends the typed text.
     */
    private void onSendClicked() {
        if (actualLayout == Layouts.AUDIO) {

            mustScrollToBottom = true;
            int timer = 0;
            if (btnAudioSnap.getTag().equals("active"))
                timer = 1;

            createAudioMessage(audioHandler.getLastRecordFile(), 0, timer, audioHandler.getLastNameFile());

            if (audioHandler.isPlaying()) {

                audioHandler.stopPlaying();
            } else if (audioHandler.isRecording()) {
                audioHandler.stopRecording();
            }
            hideAudioRecord();

        } else {

            createTextMessage();
        }
    }



    /**
     * Toggles the camera panel. After the network and permission checks, the button gate blocks a
     * second tap until the animations finish; the open path hides the edit text, which then shows
     * the camera.
     */
    private void onCameraClicked() {

        if(!NetworkState.isNetworkConnected(getContext()))
            showSweetAlert(-1, 3, null);
        else{

            if (camera.checkPermissions()) {

                // Sets up the preview with flash "off" and a 16:9 ratio before opening.
                camera.finishConstruction("off", 16.0 / 9);

                if (canClickCameraButton) {
                    boolean wasVisible = false;
                    canClickCameraButton = false;
                    // The camera counts as open if the layout says so or the view is still
                    // visible.
                    if (actualLayout == Layouts.CAMERA || rlCamera.getVisibility() == View.VISIBLE)
                        wasVisible = true;

                    willShowEditText = true;

                    if (isLastItemVisible())
                        mustScrollToBottom = true;
                    // Closes whatever panel is open, which hides the camera when it was open.
                    hideActualShownLayout(true);

                    if (!wasVisible) {

                        temporalDisable(etEmoji, 1000);
                        clearSelected();
                        ((ActivityChatWithTabs) getContext()).showChatToolBar();

                        onPageSlider.onPageSlider(false);
                        actualLayout = Layouts.CAMERA;

                        rlFullScreenImage.setVisibility(View.GONE);
                        ibCamera.setBackgroundResource(R.drawable.ic_camera_active);

                        startCameraPreviewInThread();

                        rlCamera.setX(0);
                        willShowCamera = true;
                        // The list height is saved the first time so the hide animation can
                        // restore it.
                        if (recyclerViewMaxHeight == -1)
                            recyclerViewMaxHeight = recyclerMessages.getHeight();

                        llEditText.startAnimation(hideEditTextAnimation);
                    } else {

                        ibCamera.setBackgroundResource(R.drawable.ic_camera);
                        onPageSlider.onPageSlider(true);
                        actualLayout = Layouts.NONE;
                    }
                }
            }
        }
    }

    /**
     * Opens the system picker for images and videos; the result returns to onActivityResult with
     * MEDIA_PICKER_SELECT.
     */
    private void onGalleryClicked() {
        if (!NetworkState.isNetworkConnected(getContext())) {
            showSweetAlert(-1, 3, null);
            return;
        }
        clearSelected();
        hideActualShownLayout(true);
        actualLayout = Layouts.GALLERY;
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            // MEDIA_PICKER_SELECT is the request code that the picked item comes back with.
            startActivityForResult(intent, MEDIA_PICKER_SELECT);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), getString(R.string.no_app_filter), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a solo live stream for the receiver with a fixed title and 0 tokens; a success
     * continues in postResponse, an error hides the progress dialog.
     */
    private void onBroadcastClicked() {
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

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.BROADCASTING)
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

    /**
     * Stores the stream config for a createStream response and schedules the busy notice after
     * 6500 ms; acceptStremingEvent removes it when the receiver answers first.
     */
    private void postResponse(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("service").equals("createStream")) {
                JSONObject data1 = jsonObject.getJSONObject("data");
                String uidStream = data1.getString("uid");
                String sessionToken = data1.getString("sessionToken");
                String sessionId = data1.getString("sessionId");

                config = new OpenTokConfig(uidStream, _uid_receiver, "BroadcastSolo Solo", sessionId, sessionToken, 2);

                mHandlerBusyTime.postDelayed(mBusyRunnableTime, 6500);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Shows the busy notice once; the back key closes the progress dialog, and every key press is
     * consumed.
     */
    private synchronized void sweetAlertBusy() {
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
                    return true;
                }
            });
            sw.show();
        }
    }


    /**
     * Invitation dialog for an incoming stream. Confirm and cancel send the answer; after 3500 ms
     * the dialog closes by itself without running either listener, so no answer is sent.
     */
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

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sw != null && sw.isShowing()) {
                        sw.dismiss();
                    }
                }
            }, 3500);

        } catch (JSONException ignored) {
        }
    }

    /**
     * Emits the answer, and on accept waits 1500 ms, opens the broadcast with a new config and
     * finishes the host activity if still attached.
     */
    private void acceptStream(boolean accept, final String streamUid, final String title, final String sessionId, final String sessionToken) {
        try {
            JSONObject jsonSweet = new JSONObject();
            jsonSweet.put("to", _uid_receiver);
            jsonSweet.put("uid", streamUid);
            jsonSweet.put("accept", accept);
            jsonSweet.put("reason", "manual");

            mCallback.emitEvent("acceptStream", jsonSweet);

            if (accept) {
                ((ActivityChatWithTabs) getContext()).showDialog();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ActivityChatWithTabs) getContext()).hideDialog();
                        OpenTokConfig config = new OpenTokConfig(streamUid, _uid_receiver, title, sessionId, sessionToken, 2);
                        Intent intent = new Intent(getContext(), BroadcastingActivity2.class);
                        intent.putExtra("_config_", config);
                        startActivity(intent);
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

    /**
     * Starts or stops video recording, depending on what recordVideo returns. On stop it reviews
     * the file and starts compression; on start it sets the countdown, and at the limit the timer
     * calls this method again to stop.
     */
    private void onVideoRecordClicked() {
        if (!wasLongClick) {
            setCameraFullScreen();
            isReviewingTakenPicture = true;
            temporalDisable(btnVideoRecord, 1500);
            boolean isRecording = camera.recordVideo();
            lastVideoPath = camera.getLastVideoPath();
            lastVideoName = camera.getLastVideoName();

            if (lastVideoPath != null) {
                // Snap videos stop after 20 seconds; normal ones after
                // CameraPreview.VIDEO_DURATION.
                if (videoSnapActive) {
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
                    btnVideoRecord.setTag("rec");
                    // The review is full screen and the player fills the window height.
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    sVVideoPlayer.getLayoutParams().height = getActivity().getWindow().getDecorView().getHeight();
                    videoHandler.setVideoPath(ManageFolder.rootPath + lastVideoPath);
                    videoHandler.init(getContext(), sVVideoPlayer, this, true);

                    File video = new File(ManageFolder.rootPath + lastVideoPath);
                    startVideoCompression(video);
                } else {
                    videoRecordTime = 0;
                    recordAnimation.setDuration(maxVideoDuration * 1000);
                    recordAnimation.start();
                    // With a 20-second limit the label starts at 00:20, and after five ticks shows
                    // the time for 15 seconds.
                    tvVideoRecordCountDown.setText(Utils.convertMillisecondsToAudioTime(maxVideoDuration * 1000));
                    tvVideoRecordCountDown.setVisibility(View.VISIBLE);
                    videoRecordTimer = new Timer();
                    videoRecordTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoRecordTime++;
                                    if (maxVideoDuration != 0) {
                                        tvVideoRecordCountDown.setText(Utils.convertMillisecondsToAudioTime((maxVideoDuration - videoRecordTime) * 1000));
                                    }
                                    if (videoRecordTime >= maxVideoDuration) {
                                        onVideoRecordClicked();
                                        videoRecordTimer.cancel();
                                    }
                                }
                            });
                        }
                    }, 1000, 1000);
                    // The screen stays on during recording; onAcceptClicked and onCancelClicked
                    // clear the flag.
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

    /**
     * Files larger than 30,000,000 bytes are compressed before upload, smaller ones upload as they
     * are. Without the muxer class, compression is skipped and the file uploads directly.
     */
    private void startVideoCompression(File video) {
        if (video.length() > 0 && video.length() > 30000000) {
            willCompressVideo = true;
            String videoUri = new File(ManageFolder.rootPath + lastVideoPath).toURI().toString();
            try {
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
     * Disables the view and enables it again after the given milliseconds, to absorb taps during
     * an animation.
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

    /**
     * The record button cycles through rec, stop, play and pause tags. Any bubble playing is
     * stopped first.
     */
    private void onRecordActionsClicked() {
        if (lastPressedAudioButton != btnRecordActions && audioHandler.isPlaying()) {
            audioHandler.stopPlaying();
            if (sbAudioProgress != null) {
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
                sbAudioProgress = null;
            }
        }
        if (btnRecordActions.getTag().toString().equalsIgnoreCase("rec")) {
            // A recording that fails to start leaves the button in "rec".
            boolean isRecording = audioHandler.startRecording();
            if (isRecording) {
                audioStartTime = System.currentTimeMillis();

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
                mTypingHandler.postDelayed(onRecordingTimeout, RECORDING_TIMER_LENGTH);

                audioRecordTime = 0;
                recordTimer = new Timer();
                recordTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                audioRecordTime++;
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

            // Seven ticks become 7000 ms, the duration createAudioMessage stores.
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

    /**
     * Captures the list height once, pins the list above the input bar and scrolls to the end if
     * it was there.
     */
    private void onEtEmojiClicked() {
        if (recyclerViewMaxHeight == -1) {
            recyclerViewMaxHeight = recyclerMessages.getHeight();
        }
        listMessagesLayoutParams.addRule(RelativeLayout.ABOVE, R.id.ll_user_interaction);
        actualLayout = Layouts.KEYBOARD;
        scrollToBottomIfFirstVisible();
    }

    private void scrollToBottomIfFirstVisible() {
        if (isLastItemVisible()) {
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

    /**
     * Follows new messages only if the end was visible; otherwise nudges the list 100 pixels.
     */
    private void scrollMessageArrived(boolean scrollToBottom) {
        if (scrollToBottom) {
            if (data.size() > 0) {
                recyclerMessages.smoothScrollToPosition (data.size() - 1);
            }
        } else {
            recyclerMessages.scrollBy(0, 100);
        }
    }

    /**
     * True when the layout manager's last visible item is the last message; any failure counts as
     * false.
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

    /**
     * A top margin of 0 means full screen, so the button returns to half.
     */
    private void onFullScreenClicked () {
        if (cameraParams.topMargin == 0) {
            setCameraHalfScreen();
        } else {
            setCameraFullScreen();
        }
    }

    /**
     * Camera index 0 shows the front icon; the button waits one second before it works again.
     */
    private void onSwitchCameraClicked () {
        int actualCamera = camera.switchCamera();
        if (actualCamera == 0) {
            btnSwitchCamera.setBackgroundResource(R.drawable.ic_camera_front);
        } else {
            btnSwitchCamera.setBackgroundResource(R.drawable.ic_camera_rear);
        }
        temporalDisable(btnSwitchCamera, 1000);
    }

    /**
     * A tap after a long press only clears the long-press flag. A successful capture starts the
     * review, and the buttons stay disabled for the fade length.
     */
    private void onCaptureClicked () {
    if (!wasLongClick) {
        boolean captured = camera.captureImage();
        if (captured) {
            showRecentCameraPicture();
              pictureFromCamera = true;
              isReviewingTakenPicture = true;
              btnTokens.startAnimation(continuousPulseAnimation);
              temporalDisable(btnCapture, hideAlphaAnimation.getDuration());
              temporalDisable(btnSwitchCamera, hideAlphaAnimation.getDuration());
              temporalDisable(ibCamera, hideAlphaAnimation.getDuration());
            }
        } else {
            wasLongClick = false;
        }
    }

    /**
     * Shows an image for review. Gallery or shared images open in the snap viewer with the pager
     * locked; camera bytes are decoded, shown over the camera and switch the buttons to picture
     * actions.
     */
    private void showPicture (boolean imageFromGallery, byte[] imageByteArray, boolean fromFrontCamera) {
        isReviewingTakenPicture = true;

        camera.setVisibility(View.GONE);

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

    /**
     * Shows the downloaded snap full screen with its timer, locking the pager.
     */
    private void showSnap () {
        isReviewingSnap = true;
        mCallback.onSetFullScreen();
        rlFullScreenSnap.setVisibility(View.VISIBLE);
        btnFullScreenSnapTimer.setVisibility(View.VISIBLE);
        ivFullScreenSnap.setImageBitmap(actualSnapBitmap);
        onPageSlider.onPageSlider(false);
    }

    /**
     * Sends the reviewed picture or video, closes the camera if open, and resets the token panel,
     * timer icon and screen state; the action buttons are blocked for one second.
     */
    private void onAcceptClicked () {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (sVVideoPlayer.getVisibility() == View.VISIBLE) {
           onVideoAccepted();
        } else {
            onImageAccepted();
        }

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

    /**
     * Discards the reviewed media: a video stops playing and its compression stops, then the
     * camera returns or the gallery review closes, and the token and description fields are
     * cleared.
     */
    private void onCancelClicked () {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (sVVideoPlayer.getVisibility() == View.VISIBLE) { //cancel video
            videoHandler.stopAndReleaseVideo();
            rlVideoFullscreen.setVisibility(View.GONE);
            sVVideoPlayer.setVisibility(View.GONE);
            btnPlayVideo.setVisibility(View.GONE);

            camera.setVisibility(View.VISIBLE);

            String videoUri = new File(ManageFolder.rootPath + lastVideoPath).toURI().toString();
            GlobalApplication.getInstance().stopCompression(videoUri);

            if (rlCamera.getVisibility() == View.VISIBLE)
                llVideoActions.setVisibility(View.VISIBLE);

            restartVideoRecordVariables(false);
            mCallback.onSetHalfScreen();
        }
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

    /**
     * Opens the timer dialog preset to the current value; onTimeSelected receives the choice.
     */
    private void onTimerClicked () {
        CustomDialog d = new CustomDialog(getContext());
        d.setCallback(this);
        d.setValue(timer);
        d.show();
    }

    /**
     * Replaces the picture actions with the token field and opens the keyboard for it.
     */
    private void onTokensClicked () {
        rlPictureActionsTopButtons.setVisibility(View.GONE);
        rlTokens.setVisibility(View.VISIBLE);
        btnAccept.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        etTokensForContent.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etTokensForContent, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clears and collapses the token entry but keeps the picture actions.
     */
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

    /**
     * Accepts only a positive amount; it becomes the message's token price, and the pulsing hint
     * on the token button stops.
     */
    private void onAcceptSendTokensClicked () {
        if (!etTokensForContent.getText().toString().equals("") && Integer.parseInt(etTokensForContent.getText().toString()) > 0) {
            startClosingKeyboard();
            tvAcceptedTokens.setText(etTokensForContent.getText());
            tvAcceptedTokens.setVisibility(View.VISIBLE);
            tokens = Integer.parseInt(tvAcceptedTokens.getText().toString());
            btnTokens.getAnimation().cancel();
            onCloseTokensView();
        }
    }

    /**
     * Toggles the audio snap option; the tag "active" is what onSendClicked reads.
     */
    private void onAudioSnapClicked () {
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
     * The full slide runs from the start point to the left fifth: starting at 900 on a 1080-pixel
     * screen gives 684. At 558 the share is 0.5 and the alpha 0.5.
     */
    private void calculateActualAlpha (float startPoint, float actualPoint) {
        if (swipeDistance == -1) {
            swipeDistance = ((int) startPoint) - (metrics.widthPixels / 5);
        }

        if (swipeGesturePercentage <= 1) {
            swipeGesturePercentage = ((startPoint - actualPoint) / swipeDistance);
            actualAlpha = 1 - swipeGesturePercentage;
            llAudioRecord.setAlpha(actualAlpha);
        }
    }

    /**
     * Opening the camera runs on a new thread to keep it off the UI thread.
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

    /**
     * Shows the camera and raises the input bar; the camera button works again when the show
     * animation ends, and a pending scroll runs then.
     */
    private void showCamera () {

        rlCamera.setVisibility(View.VISIBLE);
        camera.setVisibility(View.VISIBLE);
        rlCameraBottomButtons.setVisibility(View.VISIBLE);

        bottomBarDivider.setVisibility(View.GONE);

        ibSend.setEnabled(false);

        if (ibSend.getVisibility() == View.VISIBLE)
            ibSend.startAnimation(hideIbSend);

        llUserInteraction.startAnimation(riseButtonLayoutAnimation);

        rlCamera.startAnimation(showCameraAnimation);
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

    /**
     * Posted to the UI thread: resets the camera buttons to photo mode, slides the camera out,
     * lowers the input bar and releases the camera.
     */
    private void hideCamera () {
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
                camera.releaseCameraAndPreview();
          canClickCameraButton = true;

                restartVideoRecordVariables(true);
        }});
    }

    /**
     * Returns to normal video mode and clears the counters; the mode row hides only when asked.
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
        btnRecordActions.setTag("rec");
        btnRecordActions.setBackgroundResource(R.drawable.ic_audio_rec);
        llAudioRecord.startAnimation(hideRecordLayoutAnimation);
    }

    /**
     * Ignored while recording; otherwise animates to margin 0 and tells the host to go full
     * screen.
     */
    public void setCameraFullScreen () {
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
     * Duration scales with the distance: from margin 480 to 0 with staticHeight 960 it is 200 ms,
     * and a zero distance uses 100 ms.
     */
    private void startCameraAnimation (boolean goingDown) {
        initialTopMargin = cameraParams.topMargin;
        int actualHeight = initialTopMargin;
        if (goingDown)
            actualHeight = staticHeight - initialTopMargin;

        int duration = (actualHeight * 400) / staticHeight;
        if (duration <= 0) {
            duration = 100;
        }
        switchCameraSize.setDuration(duration);
        rlCamera.startAnimation(switchCameraSize);
    }

    private void hideEmoji () {
    }

    /**
     * Hides the keyboard for both text fields; each step is guarded separately so one failure does
     * not skip the other.
     */
    public void startClosingKeyboard () {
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

    /**
     * Builds and stores an incoming media message. onMessage passes its mediaPath as nameToShow,
     * its nameMedia as mediaName and its mediaUid as thumbnailDB, which is stored as the media
     * uid.
     */
    private void refreshListContent (String uid, String from, String msg, String url, String nameToShow, String mediaName, String duration, long dateM, int destroy, int tokens, String thumbnailDB, int type) {
        boolean scrollToBottom = isLastItemVisible();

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

        // Normal media keep the given path with status 98; snaps use the blurred URL with status
        // 99.
        if (destroy == 0) {
            builderMessage.setMediaPath(nameToShow);
            builderMessage.setMediaDownloadStatus(98);
        } else {
            builderMessage.setMediaPath(url + "/blur");
            builderMessage.setMediaDownloadStatus(99);
        }

        if (duration != null && !duration.equals("")) {
            builderMessage.setMediaDuration(Integer.parseInt(duration));
        }

        Message message = builderMessage.build();

        data.add(message);
        listAdapter.setData(data);
        listAdapter.notifyDataSetChanged();

        scrollMessageArrived(scrollToBottom);

        // Non-snap videos and audios are downloaded by the host right away; images are not
        // downloaded here.
        if (message.getDestroy() == 0 && (message.getType() == 4 || message.getType() == 6)) {
            mCallback.canStartDownload(message);
        }

        emit.onMessageLeave(message);
        JSONObject json = new JSONObject();
        try {
            json.put("uid", message.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mCallback.emitEvent("msgReceived", json);
        mCallback.emitEvent("msgSeen", json);
    }

    /**
     * Closes the open panel through its own animation, brings the button row back and resets the
     * camera icon.
     */
    public void hideActualShownLayout (boolean hideKeyboard) {
        if (hideKeyboard) {
            startClosingKeyboard();
        }

        if (llButton.getVisibility() == View.GONE) {
            llButton.startAnimation(showButtonLayoutAnimation);
        }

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

    @Override
    public void isShowMediaPlayer(boolean isVisible, boolean isHide) {
        if (isVisible) {
            rlActionsInPicture.setVisibility(View.GONE);
        } else {
            rlActionsInPicture.setVisibility(View.VISIBLE);
        }
        if (isHide){
            btnPlayVideo.setVisibility(View.VISIBLE);
        }else {
            btnPlayVideo.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the camera edge with the drag: starting at margin 960 and dragging up 200 pixels gives
     * 760, applied only below maxTopMargin.
     */
    private void updateTextureViewSize(int initialY, int actualY) {
        if (cameraParams.topMargin >= 0) {
            int modifiedPadding = initialY - actualY;
            if (!isReviewingTakenPicture && !isReviewingSnap && !isHidingCamera) {
                int newPositiion = initialTopMargin - modifiedPadding;
                if (newPositiion < maxTopMargin) {
                    cameraParams.topMargin = newPositiion;
                    rlCamera.setLayoutParams(cameraParams);
                }

            }
        }
    }

    private void showRecentCameraPicture() {
        rlCameraBottomButtons.startAnimation(hideBottomButtonsAnimation);
    }

    private void hidePicture() {
        rlFullScreenImage.setVisibility(View.GONE);
        camera.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the camera buttons for the picture actions; the timer button is hidden for videos.
     */
    private void changeCameraButtons() {
        rlCameraBottomButtons.setVisibility(View.GONE);
        rlActionsInPicture.setVisibility(View.VISIBLE);
        if (sVVideoPlayer.getVisibility() == View.VISIBLE) {
            btnTimer.setVisibility(View.GONE);
        } else {
            btnTimer.setVisibility(View.VISIBLE);
        }
        setCameraFullScreen();
        mCallback.exitImmersiveMode();
        rlActionsInPicture.startAnimation(showWithAlphaAnimation);
    }

    /**
     * Creates the video message and returns to the camera.
     */
    private void onVideoAccepted() {
        createVideoMessage();
        videoHandler.stopAndReleaseVideo();
        rlVideoFullscreen.setVisibility(View.GONE);
        sVVideoPlayer.setVisibility(View.GONE);
        btnPlayVideo.setVisibility(View.GONE);
        camera.setVisibility(View.VISIBLE);
    }

    /**
     * Starts compression and waits for its broadcast; camera pictures pass their bytes,
     * orientation and camera id through preferences and arguments.
     */
    private void onImageAccepted() {
        int usedOrientation = -1, usedCamera = -1;
        if (pictureFromCamera) {
            myPreferencesManager.setImageByteArray(camera.getLastImageByteArray());
            usedOrientation = camera.getUsedOrientation();
            usedCamera = camera.getActualCameraId();
        }
        GlobalApplication.getInstance().startImageCompression(pictureFromCamera, usedOrientation, usedCamera, selectedGalleryPicture);
        // Wait for the compression result broadcast
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelia.tipon.imagecompression.BROADCAST");
        getContext().registerReceiver(imageCompressionReceiver, intentFilter);
    }

    /**
     * Uploads a media message as multipart, keyed by its uid. Captions of sent images and videos
     * are encrypted with the receiver's key unless either side is the support account; an
     * encryption failure stops the upload.
     */
    public void upload(Message message) {

        try{
            String uid = message.getUid();
            String messageAux = message.getMessage();
            int type = message.getType();

            if ((type == 3 || type == 5) && !_uid_mine.equals("ThisIsTheTiponSupport0") && !_uid_receiver.equals("ThisIsTheTiponSupport0")) {
                try {
                    Friend friend = mSQLHandler.getFriend(_uid_receiver);
                    Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
                    KeyConstructor keyConstructor = new KeyConstructor();
                    RSAPublicKey rsaPublicKey = keyConstructor.generateRsaPublicKeyFromString(new SimplexOne().decrypt(friend.getPublicKey()));
                    CryptoHelper cryptoHelper = new CryptoHelper(cipher, rsaPublicKey, null);
                    cryptoHelper.setOperationMode(Cipher.ENCRYPT_MODE);
                    messageAux = cryptoHelper.encryptString(messageAux);
                } catch (Exception e) {
                    e.printStackTrace();
                    timer = 0;
                    return;
                }
            }

            // Type 7 sends audio/mpeg with file name file.mp4; every other type sends image/jpeg
            // as file.jpeg.
            String contentType = "image/jpeg";
            String fileExtension = ".mp4";

            if (message.getType() == 7) {
                contentType = "audio/mpeg";
            }else if (contentType.equalsIgnoreCase("image/jpeg")) {
                fileExtension = ".jpeg";
            }

            final MultipartUploadRequest request = new MultipartUploadRequest(getContext(), uid, Routes.SAVE_FILE + "/" + _uid_receiver + "/files");
            if (contentType.equalsIgnoreCase("audio/mpeg")) {
                request.addParameter("duration", ""+message.getMediaDuration());
            }
            request.addHeader("Authorization", "Bearer " + myPreferencesManager.getDeprecatedToken())
                    .addFileToUpload(ManageFolder.rootPath + message.getMediaPath(), "file", "file" + fileExtension, contentType)
                    .addParameter("id", uid)
                    .addParameter("destroy", "" + message.getDestroy())
                    .addParameter("text", messageAux)
                    .addParameter("tokens", "" + message.getTokens())
                    .startUpload();

        } catch (Exception e ) {
            e.printStackTrace();
        }

        timer = 0;

    }

    /**
     * Sends trimmed text: encrypted with the receiver's key unless either side is the support
     * account. An encryption failure clears the field without sending; a missing friend shows a
     * dialog.
     */
    private void createTextMessage() {
        String text = etEmoji.getText().toString().trim();
        if (text.length()>0 || !text.equals("")) {
            long time = System.currentTimeMillis();
            try {
                Message message =
                        new Message.BuilderMessage(Message.MESSAGE_OUT)
                                .setUIDSender(myPreferencesManager.getUserUID())
                                .setMessage(text)
                                .setUIDReceiver(_uid_receiver)
                                .setDate(time)
                                .build();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", message.getUid());
                jsonObject.put("to", _uid_receiver);
                Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
                KeyConstructor keyConstructor = new KeyConstructor();
                Friend friend = mSQLHandler.getFriend(_uid_receiver);
                RSAPublicKey rsaPublicKey = keyConstructor.generateRsaPublicKeyFromString(new SimplexOne().decrypt(friend.getPublicKey()));

                if (!_uid_mine.equals("ThisIsTheTiponSupport0") && !_uid_receiver.equals("ThisIsTheTiponSupport0")) {
                    CryptoHelper cryptoHelper = new CryptoHelper(cipher, rsaPublicKey, null);
                    cryptoHelper.setOperationMode(Cipher.ENCRYPT_MODE);
                    String encryptedText;
                    try {
                        encryptedText = cryptoHelper.encryptString(text);
                        jsonObject.put("text", encryptedText);
                    } catch (Exception e) {
                        etEmoji.setText("");
                        return;
                    }
                } else {
                    jsonObject.put("text", text);
                }
                data.add(message);
                listAdapter.setData(data);
                listAdapter.notifyItemInserted(data.size()-1);
                recyclerMessages.smoothScrollToPosition(data.size() - 1);
                mCallback.emitEvent("msgText", jsonObject);
                emit.onMessageLeave(message);
                etEmoji.setText("");
                // If a media panel was open, it closes and the keyboard is toggled.
                if (actualLayout != Layouts.KEYBOARD && actualLayout != Layouts.NONE) {
                    hideActualShownLayout(true);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }catch (NullPointerException e){
                Friend friend = mSQLHandler.getFriend(_uid_receiver);
                if (friend == null) {
                    String userName = " " + ((ActivityChatWithTabs)getContext()).getTvNameToolbar().getText().toString();
                    new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.message_no_sent))
                            .setContentText(getString(R.string.friends_anymore)+userName)
                            .show();

                }else {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.sweet_alert_unexpected_error))
                            .setContentText(getString(R.string.sweet_alert_try_to_login_again))
                            .show();
                }
            }
        }
    }

    /**
     * Shows the recording as a sent audio message and uploads it directly, with duration from
     * audioRecordTime.
     */
    private void createAudioMessage(String path, int reproductionCount, int maxSeconds, String name) {
        long time = System.currentTimeMillis();
        Message message =
                new Message.BuilderMessage(Message.AUDIO_OUT)
                        .setUIDSender(myPreferencesManager.getUserUID())
                        .setUIDReceiver(_uid_receiver)
                        .setMediaPath(path)
                        .setDestroy(maxSeconds)
                        .setMediaName(name)
                        .setDate(time)
                        .setMediaDuration(audioRecordTime)
                        .setMessage("")
                        .build();
        data.add(message);
        listAdapter.notifyItemInserted(data.size()-1);
        recyclerMessages.smoothScrollToPosition(data.size() - 1);
        emit.onMessageLeave(message);
        upload(message);
        etDescription.setText("");
    }



    /**
     * Builds the sent video message: with compression the path gets "dcd" before the extension,
     * the thumbnail is saved as JPEG at quality 90, and GlobalApplication handles the upload.
     */
    private void createVideoMessage() {
        String path = lastVideoPath;
        if (willCompressVideo) {
            if (lastVideoPath.contains(".mp4")) {
                path = lastVideoPath.replace(".mp4", "dcd.mp4");
            } else if (lastVideoPath.contains(".3gp")) {
                path = lastVideoPath.replace(".3gp", "dcd.3gp");
            }
        }

        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(ManageFolder.rootPath + lastVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        String extensionThumbnail = ".jpg";
        // If the original file is gone, the thumbnail comes from the compressed file and its name
        // ends in "dcd.jpg".
        if (!new File(ManageFolder.rootPath+lastVideoPath).exists()) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(ManageFolder.rootPath + path, MediaStore.Video.Thumbnails.MINI_KIND);
            extensionThumbnail = "dcd.jpg";
        }


        String nameThumbnail = "THUMBNAIL-" + lastVideoName + extensionThumbnail;
        File file = new File(ManageFolder.rootPath + "TipOn/Media/Videos/Thumbnail", nameThumbnail);
        try {
            OutputStream fout;
            fout = new FileOutputStream(file);
            try {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                fout.flush();
            } finally {
                fout.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int tokens = 0;
        if (!tvAcceptedTokens.getText().toString().equals("")) {
            tokens = Integer.parseInt(tvAcceptedTokens.getText().toString());
        }
        tvAcceptedTokens.setText("");
        long time = System.currentTimeMillis();

        Message.BuilderMessage bm =
                new Message.BuilderMessage(Message.VIDEO_OUT)
                        .setUIDSender(myPreferencesManager.getUserUID())
                        .setUIDReceiver(_uid_receiver)
                        .setMediaPath(path)
                        .setMediaName(lastVideoName)
                        .setMediaThumbnail("TipOn/Media/Videos/Thumbnail/" + nameThumbnail)
                        .setTokens(tokens)
                        .setMessage(etDescription.getText().toString())
                        .setDate(time)
                        .setMediaDuration(videoHandler.getDuration());
        if (videoSnapActive) {
            bm.setDestroy(1);
        } else {
            bm.setDestroy(0);
        }
        Message message = bm.build();
        data.add(message);
        listAdapter.notifyItemInserted(data.size()-1);
        recyclerMessages.smoothScrollToPosition(data.size() - 1);
        emit.onMessageLeave(message);
        GlobalApplication.getInstance().canUpload(message);
        etDescription.setText("");

    }

    /**
     * Shows the compressed image as a sent message with the chosen tokens and timer, uploads it,
     * and resets the timer and tokens.
     */
    private void createImageMessage(String imagePath, int tokens, String nameImage) {
        long time = System.currentTimeMillis();

        Message message = new Message.BuilderMessage(Message.IMAGE_OUT)
                .setUIDSender(myPreferencesManager.getUserUID())
                .setUIDReceiver(_uid_receiver)
                .setMediaPath(imagePath)
                .setMediaName(nameImage)
                .setDate(time)
                .setTokens(tokens)
                .setDestroy(timer)
                .setMessage(etDescription.getText().toString())
                .build();
        data.add(message);
        listAdapter.setData(data);
        listAdapter.notifyItemInserted(data.size()-1);
        recyclerMessages.smoothScrollToPosition(data.size() - 1);
        emit.onMessageLeave(message);
        upload(message);
        etDescription.setText("");
        timer = 0;
        tvAcceptedTokens.setText("");
    }

    public int getNextMessagePosition() {
        return data.size();
    }

    public Message getLastMessage() {
        return data.get(data.size() - 1);
    }

    /**
     * Deletes the selected messages from SQLite, except those with status 98 or 94, and reloads
     * the whole conversation.
     */
    public void onDelete() {
        ArrayList<Integer> positions = listAdapter.getSelectedMessages(false);
        Message m;
        for (int position : positions) {
            m = data.get(position);
            // Messages still downloading (98) or not yet stored (94) are not deleted from the database
            if (m.getDownloadStatus() != 98 &&
                    m.getDownloadStatus() != 94) {
                mSQLHandler.deleteMessage(m.getUid());
            }
        }
        data = mSQLHandler.getConversation(_uid_receiver);
        listAdapter.setData(data);
        listAdapter.notifyDataSetChanged();
        try {
            recyclerMessages.smoothScrollToPosition(data.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One message copies its text alone; several join with a leading newline each, so "a" and "b"
     * give "\na\nb".
     */
    public void onCopy() {
        ArrayList<Integer> positions = listAdapter.getSelectedMessages(true);
        String textToCopy = "";
        if (positions.size() > 0) {
            if (positions.size() == 1) {
                int position = positions.get(0);
                textToCopy = data.get(position).getMessage();
            } else if (positions.size() > 1) {
                Message m;
                for (int position : positions) {
                    m = data.get(position);
                    textToCopy = textToCopy + "\n" + m.getMessage();
                }
            }
            int sdk = android.os.Build.VERSION.SDK_INT;
            if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
                clipboard.setText(textToCopy);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", textToCopy);
                clipboard.setPrimaryClip(clip);
            }
        }
    }

    /**
     * Shares the first selected media file with a type from its message type; text messages get no
     * type.
     */
    public void onShare() {
        ArrayList<Integer> positions = listAdapter.getSelectedMessages(false);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        Message message = data.get(positions.get(0));

        if (message.getType() == 2 || message.getType() == 3) {
            sharingIntent.setType("image/*");
        } else if (message.getType() == 4 || message.getType() == 5) {
            sharingIntent.setType("video/*");
        } else if (message.getType() == 6 || message.getType() == 7) {
            sharingIntent.setType("audio/*");
        }

        String pathMediaName = ManageFolder.rootPath + message.getMediaPath();
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pathMediaName)));
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
    }

    /**
     * Collects the selected uids and asks for confirmation before reporting.
     */
    public void onReport() {
        ArrayList<Integer> positions = listAdapter.getSelectedMessages(false);
        ArrayList<String> strings = new ArrayList<>();
        for (Integer tmp : positions) {
            strings.add(data.get(tmp).getUid());
        }
        showSweetAlertToReport(strings);
    }


    public void mediaDownloaded(int downloaded_message) {
        Message message = data.get(downloaded_message);
        try {
            message.bm.setMediaDownloadStatus(97);
            message = message.bm.build();
            data.set(downloaded_message, message);
            // Stored before notifying: called while the list binds its rows, notifyItemChanged throws.
            mSQLHandler.insertOrUpdateMessage(message);
            listAdapter.notifyItemChanged(downloaded_message);
        } catch (Exception e) {
        }
    }

    /**
     * Marks a finished media download: incoming video and audio get 97, sent video and audio 93.
     */
    public void mediaDownloaded(Message message) {
        try {
            int downloaded_message = getMessagePosition(message);
            if (downloaded_message != -1) {
                Message.BuilderMessage bm = message.bm;
                if (message.getType() == 4 || message.getType() == 6) {
                    bm.setMediaDownloadStatus(97);
                } else if (message.getType() == 5 || message.getType() == 7) {
                    bm.setMediaDownloadStatus(93);
                }
                Message m = message.bm.build();
                data.set(downloaded_message, m);
                listAdapter.notifyItemChanged(downloaded_message);
                mSQLHandler.insertOrUpdateMessage(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //Download messages
    public void imageDownloaded(Message imageMessage) {
        try {
            int position = getMessagePosition(imageMessage);
            if (position != -1) {
                Message.BuilderMessage messageBuilder = imageMessage.bm;
                if (imageMessage.getType() == 2) {
                    messageBuilder.setMediaDownloadStatus(97);
                } else if (imageMessage.getType() == 3) {
                    messageBuilder.setMediaDownloadStatus(93);
                }
                Message downloadedMessage = imageMessage.bm.build();
                data.set(position, downloadedMessage);
                listAdapter.notifyItemChanged(position);
                mSQLHandler.insertOrUpdateMessage(downloadedMessage);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A failed image download sets status 96 on the row.
     */
    public void imageDownloadFailed(Message message) {
        int position = getMessagePosition(message);
        if (position != -1) {
            try {
                message.bm.setMediaDownloadStatus(96);
                Message builtMessage = message.bm.build();
                data.set(position, builtMessage);
                listAdapter.notifyItemChanged(position);
                mSQLHandler.insertOrUpdateMessage(builtMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void reDownloadImage(int message) {
        Message m = data.get(message);
        mCallback.reDownloadImage(m.getMediaPath(), m.getMediaUrl(), message);
    }

    /**
     * Sets status 98 for the row when the image loader starts.
     */
    public void notifyDownloadStarted(Message imageMessage) {
        try {
            int position = getMessagePosition(imageMessage);
            if (position != -1) {
                imageMessage.bm.setMediaDownloadStatus(98);
                Message downloadStarted = imageMessage.bm.build();
                data.set(position, downloadStarted);
                listAdapter.setData(data);
                listAdapter.notifyItemChanged(position);
                mSQLHandler.insertOrUpdateMessage(downloadStarted);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    public void notifyDownloadFailed(Message imageMessage) {

        int messagePosition = getMessagePosition(imageMessage);

        if(messagePosition != -1) {

            imageMessage.bm.setMediaDownloadStatus(96);
            Message message = imageMessage.bm.build();

            data.set(messagePosition, message);
            listAdapter.setData(data);
            listAdapter.notifyItemChanged(messagePosition);

            mSQLHandler.insertOrUpdateMessage(message);
        }
    }

    /**
     * Points the row at the blurred preview with status 99.
     */
    public void setBlurUrl(int position, String url){
        Message m = data.get(position);
        Message.BuilderMessage bm = m.bm;
        bm.setMediaPath(url);
        bm.setMediaDownloadStatus(99);
        m = bm.build();
        mSQLHandler.insertOrUpdateMessage(m);
        data.set(position, m);
        listAdapter.notifyItemChanged(position);
    }

    /**
     * Deletes a played self-destroying audio: its file, the list row and the stored message. The
     * delete call repeats until it reports success.
     */
    private void destroyMessageAndContent(int destroyPosition){
        Message m = data.get(destroyPosition);

            String path = ManageFolder.rootPath + m.getMediaPath();

            File f = new File(path);

            if(f.exists()){
                boolean deleted = f.delete();
                while(!deleted){
                    deleted = f.delete();
                }
            }


        data.remove(destroyPosition);
        try{
            listAdapter.notifyItemRemoved(destroyPosition);
        }catch(Exception e){
            listAdapter.notifyDataSetChanged();
        }

        mSQLHandler.deleteMessage(m.getUid());

    }


    /**
     * Blocks the picture action buttons for one second after accept or cancel.
     */
    private void temporarilyDisableImageActionButtons(){

        btnAccept.setEnabled(false);
        btnCancel.setEnabled(false);
        btnAudioSnap.setEnabled(false);
        btnTokens.setEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                btnAccept.setEnabled(true);
                btnCancel.setEnabled(true);
                btnAudioSnap.setEnabled(true);
                btnTokens.setEnabled(true);

            }
        }, 1000);

    }

    /**
     * Opens media. A video snap that is free or bought opens in its own screen; otherwise every
     * viewable image and video is collected and the gallery starts at the clicked item.
     */
    public void startGalleryViewer(Message clickedMessage){

        Intent fullViewIntent = new Intent(getContext(), ActivityFullScreenImage.class);
        ArrayList<ActivityFullScreenImage.ContentGallery> imagesAndVideos = new ArrayList<>();
        ActivityFullScreenImage.ContentGallery contentGallery;
        boolean canShare;
        int isVideo;
        String thumbnailPath;

        if (clickedMessage.getType() == 4 &&
                clickedMessage.getDestroy() != 0 &&
                (clickedMessage.getTokens() == 0 || clickedMessage.getTransactionCommitted()))
        {
            Intent snapActivity = new Intent(getContext(), ActivityFullScreenSnap.class);
            snapActivity.putExtra("_uid", clickedMessage.getUid());
            startActivity(snapActivity);
        }
        else {

            for (Message auxiliar : data.list) {

                isVideo = 0;
                thumbnailPath = auxiliar.getMediaThumbnail();
                canShare = false;

                // Media can be shared if sent by this user, or free and not self-destroying.
                if (auxiliar.getUidSender().equals(_uid_mine) ||
                    (auxiliar.getDestroy() == 0 && auxiliar.getTokens() == 0)) {
                    canShare = true;
                }

                if (auxiliar.getType() == 2 ||
                    auxiliar.getType() == 3){

                    contentGallery = new ActivityFullScreenImage.ContentGallery(auxiliar.getMediaPath(),
                            isVideo, thumbnailPath, false, canShare, "", 0, auxiliar.getMessage());

                    // Images show if not self-destroying and free or bought; sent images (type 3)
                    // show whenever they are not self-destroying.
                    if(auxiliar.getDestroy() == 0 && (auxiliar.getTokens() == 0 || auxiliar.getTransactionCommitted())){
                        imagesAndVideos.add(contentGallery);
                    }
                    else{
                        if(auxiliar.getType() == 3){
                            if(auxiliar.getDestroy() == 0){
                                imagesAndVideos.add(contentGallery);
                            }
                        }
                    }
                }
                else{
                    if (auxiliar.getType() == 5 ||
                            auxiliar.getType() == 4) {

                        isVideo = 1;

                        if (auxiliar.getType() == 5) {

                            contentGallery = new ActivityFullScreenImage.ContentGallery(auxiliar.getMediaPath(),
                                    isVideo, thumbnailPath, false, canShare, "", 0, auxiliar.getMessage());

                            if(auxiliar.getDestroy() == 0){
                                imagesAndVideos.add(contentGallery);
                            }
                        }
                        if (auxiliar.getType() == 4) {

                            isVideo = 1;

                            contentGallery = new ActivityFullScreenImage.ContentGallery(auxiliar.getMediaPath(),
                                    isVideo, thumbnailPath, false, canShare, "", 0, auxiliar.getMessage());

                            if(auxiliar.getDestroy() == 0 &&
                                    (auxiliar.getTransactionCommitted() ||
                                    auxiliar.getTokens() == 0))
                            {
                                imagesAndVideos.add(contentGallery);
                            }
                        }
                    }
                }
            }

            String stemp;
            int startIndex = 0;

            for (int i = 0; i < imagesAndVideos.size(); i++) {

                stemp = imagesAndVideos.get(i).getUrl();

                // The start index matches by local path or media URL; with no match the gallery
                // starts at 0.
                if (clickedMessage.getMediaPath().equals(stemp) || clickedMessage.getMediaUrl().equals(stemp)) {
                    startIndex = i;
                    break;
                }

            }

            fullViewIntent.putParcelableArrayListExtra("gallery", imagesAndVideos);
            fullViewIntent.putExtra("position", startIndex);
            startActivity(fullViewIntent);
        }
    }

    /**
     * Decides which actions to hide: copy for media, report for own messages, and share for
     * several messages, snaps or others' paid items.
     */
    public void selectedMessagesChanged(ArrayList<Integer> selectedMessages) {

        EnumSet<ActivityChatWithTabs.FlagHideActionMode> flags;
        flags = EnumSet.noneOf(ActivityChatWithTabs.FlagHideActionMode.class);

        if(containsMediaMessages(selectedMessages)) /* At least one media message */
            flags.add(ActivityChatWithTabs.FlagHideActionMode.COPY);
        else
            flags.add(ActivityChatWithTabs.FlagHideActionMode.SHARE);

        if(containsMessagesFromMe(selectedMessages))
            flags.add(ActivityChatWithTabs.FlagHideActionMode.REPORT);


        if(selectedMessages.size() == 1){

            Message selectedMessage = data.get(selectedMessages.get(0));

            if(selectedMessage.getType() != 11 &&
                selectedMessage.getType() != 10)
            {
                if( selectedMessage.getDestroy() > 0 ){ /* Self-destroying message */
                    flags.add(ActivityChatWithTabs.FlagHideActionMode.SHARE);
                }

                if( !selectedMessage.getUidSender().equals(_uid_mine) && selectedMessage.getTokens() > 0) {
                    flags.add(ActivityChatWithTabs.FlagHideActionMode.SHARE);
                }
            }

        }
        else{
            flags.add(ActivityChatWithTabs.FlagHideActionMode.SHARE);
        }

        mCallback.showActionMode(flags);

    }

    private boolean containsMediaMessages(ArrayList<Integer> selectedMessages){

        for(int i : selectedMessages){
            Message m = data.get(i);
            if(m.getType() != 0 &&
                    m.getType() != 1){
                return true;
            }
        }

        return false;

    }

    private boolean containsMessagesFromMe(ArrayList<Integer> selectedMessages){

        for(int i : selectedMessages){
            Message m = data.get(i);
            if(m.getUidSender().equals(_uid_mine)){
                return true;
            }
        }

        return false;

    }

    public void hideActionMode(){
        mCallback.hideActionMode();
    }

    public void clearSelected(){

        try{
            hideActionMode();
            listAdapter.clearSelected();
        }catch(Exception e){}

    }

    /**
     * Marks the upload finished in SQLite and shows the stored row, which has its new uid, if it
     * belongs to this chat.
     */
    private void messageUploaded(String message_id) {


        if(message_id!=null && _uid_receiver !=null) {
            if (mSQLHandler == null) {
                mSQLHandler = SQLite.getInstance();
            }
            canNotifyUploadStatus = true;
            mSQLHandler.updateUploadCompleted(message_id);
            Message message = mSQLHandler.getMessageByOldUid(message_id);
            if (message != null && message.getUidReceiver().equals(_uid_receiver)) {
                int position = getMessagePosition(message);
                if(position!= -1) {
                    data.set(position, message);
                    listAdapter.setData(data);
                    listAdapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Records only the first progress event per upload in SQLite; the flag is reset when the
     * upload finishes or fails.
     */
    private void messageUploadInProgress(String message_id) {
        if(canNotifyUploadStatus) {
            canNotifyUploadStatus = false;
            mSQLHandler.updateUploadInProgress(message_id);
            Message message = mSQLHandler.getMessageByOldUid(message_id);
            if (message != null && message.getUidReceiver().equals(_uid_receiver)) {
                int position = getMessagePosition(message);
                if (position != -1) {
                    data.set(position, message);
                    listAdapter.setData(data);
                    listAdapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Ends the purchase state: reopens the gate and writes 88 on the row.
     */
    public void refreshAdapter(Message message, int position) {
        inTransaction=false;
        message.setTransactionStatus(88);
        data.set(position, message);
        listAdapter.notifyItemChanged(position);
    }

    /**
     * Reloads the whole conversation after an outside change.
     */
    public void refreshAdapterPushEvent(){
        data = mSQLHandler.getConversation(_uid_receiver);
        listAdapter.setData(data);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Listener that routes image download start, failure and completion to this fragment for the
     * message set on it.
     */
    public CustomImageLoadingListener createCustomImageLoadingListener(){

        CustomImageLoadingListener cILL = new CustomImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                FragmentListMessages.this.notifyDownloadStarted(getMessage());
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                FragmentListMessages.this.imageDownloadFailed(getMessage());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                FragmentListMessages.this.imageDownloaded(getMessage());
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

        };

        return cILL;
    }

    /**
     * Stores the failure and reloads the conversation so the row shows its failed state.
     */
    private void onUploadError(String oldUid){

        try {
            canNotifyUploadStatus = true;
            mSQLHandler.updateUploadFailed(oldUid);
            data = mSQLHandler.getConversation(_uid_receiver);
            listAdapter.setData(data);
            listAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        reenviarMensajes.cancel(true);
    }

    @Override
    public void onGrantedPermissions() {
        onCameraClicked();
    }

    public void onRecordAudioPermissionGranted() {
        onAudioRecordClicked();
    }

    /**
    * Clase que permite tener un hilo para el envío de mensajes
    * que no pudieron ser enviados por algun error tipo -> not sent
    **/
    private class ReenviarMensajes extends AsyncTask<String, Float, Void>
    {
        private boolean onPause = false;

        public boolean isOnPause() {
            return onPause;
        }

        public void setOnPause(boolean onPause) {
            this.onPause = onPause;
        }

        protected void onPreExecute() {

        }

        /**
         * Every ten seconds, re-emits each sent text message (type 1) still in the not-sent state
         * and older than 5 seconds, encrypted unless either side is the support account. The loop
         * ends only when the task is cancelled.
         */
        protected Void doInBackground(String... urls) {
            while(!isCancelled()) {
                try {
                    Thread.sleep(10000);

                    //verify if have message no sent to send again
                    for(int i=0; i< data.size(); i++) {
                        Message messageTemp = data.get(i);
                        if(messageTemp.getStatus()==MessageStatus.EVENT_NOT_SENT.getValue() && messageTemp.getType()== 1) {
                            Date today = new Date();
                            if(today.getTime()- messageTemp.getCreateDate()>5*1000) {
                                try {
                                    //send the message
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("id", messageTemp.getUid());
                                    jsonObject.put("to", _uid_receiver);
                                    String text = messageTemp.getMessage();
                                    Cipher c = Cipher.getInstance("RSA/None/PKCS1Padding");
                                    KeyConstructor kc = new KeyConstructor();
                                    Friend friend = mSQLHandler.getFriend(_uid_receiver);
                                    RSAPublicKey publicKey = kc.generateRsaPublicKeyFromString(new SimplexOne().decrypt(friend.getPublicKey()));
                                    if(_uid_mine.equals("ThisIsTheTiponSupport0") || messageTemp.getUidReceiver().equals("ThisIsTheTiponSupport0")) {
                                        jsonObject.put("text", text);
                                    } else {
                                        CryptoHelper cryptoHelper = new CryptoHelper(c, publicKey, null);
                                        // 1 is the value of Cipher.ENCRYPT_MODE.
                                        cryptoHelper.setOperationMode(1);
                                        try {
                                            String textEn = cryptoHelper.encryptString(text);
                                            jsonObject.put("text", textEn);
                                        } catch (Exception e) {

                                        }
                                    }
                                    mCallback.emitEvent("msgText", jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } catch (InterruptedException e) {
                }

                publishProgress((float) 250);
            }

            return null;
        }

        protected void onProgressUpdate(Float... valores) {
            Math.round(100 * valores[0]);
        }

        protected void onPostExecute(Integer bytes) {

        }

    }

    /**
     * Callbacks the host activity must implement; onAttach casts the context to it.
     */
    public interface ChatActivityListener {
        void emitEvent(String path, JSONObject json);

        void downloadSnap(String nameMedia, ImageView ivSnapImage, ImageLoadingListener listener);

        void reDownloadImage(String audioName, String nameMedia, int position);

        void canStartDownload(Message message);

        void showActionMode(EnumSet<ActivityChatWithTabs.FlagHideActionMode> flag);

        void hideActionMode();

        void disableTokensButton();

        void enableTokensButton();

        void enterImmersiveMode();

        void exitImmersiveMode();

        void onSetFullScreen();

        void onSetHalfScreen();
    }
}
