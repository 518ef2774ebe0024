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

public class FragmentListMessages extends Fragment implements CameraPreview.CameraPreviewListener, MyOrientationEventListener.OnRotationChange,
        AudioHandler.MediaHandlerListener, View.OnClickListener, ImageCompresser.ImageCompresserListener, CustomDialog.TimerListener,
        onItemRecyclerClick, TrackTouch, VideoHandler.showMediaPlayer, PermissionsHandler.PermissionResultTrigger {

    //camera and video variables
    private CameraPreview camera;
    private boolean pictureFromCamera;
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
    String lastVideoName;
    private final int MEDIA_PICKER_SELECT = 888;

    // models
    private NewStructure data;

    // end

    private int timer = 0;
    private final String TAG = "ListMessages";

    private AudioHandler audioHandler;
    private boolean videoSnapActive = true;

    //interface communication
    private onEmit emit;
    private ChatActivityListener mCallback;
    private OnPageSlider onPageSlider;
    //end

    //layout
    private DisplayMetrics metrics;
    private int actualColor = 0;
    private int maxTopMargin;
    private int newTopMargin;
    private int staticHeight;
    private Handler mHandlerBusyTime = new Handler();
    private MessageListAdapter listAdapter;
    private ObjectAnimator recordAnimation;
    private ExpandableSet expandableInTokens;

    private ImageButton ibSend;
    private InputMethodManager imm;

    //table members
    private SQLite mSQLHandler;
    private PreferencesManager myPreferencesManager;
    // end

    //timer members
    private boolean mRecording = false;
    private boolean mTyping = false;
    private static final int TYPING_TIMER_LENGTH = 600;
    private static final int RECORDING_TIMER_LENGTH = 600000;
    private Handler mTypingHandler = new Handler();
    private boolean mustScrollToBottom = false;
    private Timer recordTimer;
    private Timer videoRecordTimer;
    private Timer audioTimer;
    //end

    private ReenviarMensajes reenviarMensajes;
    private NotificationHandler mNotificationHandler;
    private MyOrientationEventListener mOrientationListener;
    private boolean willCompressVideo = false;
    private OpenTokConfig config;

    /**
     * actualLayout records which bottom panel is open. It starts at NONE and drives the camera,
     * gallery and hide decisions in onResume and onPause.
     */
    private enum Layouts {NONE, KEYBOARD, EMOJI, CAMERA, AUDIO, GALLERY}
    private Layouts actualLayout = Layouts.NONE;

    int videoRecordTime;
    int audioRecordTime;

    private int audioDuration;

    private LinearLayoutManager LayoutManager;
    private Bitmap actualSnapBitmap;
    private GestureDetector audioRecordGestureDetector;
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
    private boolean canFling;
    private Animation continuousPulseAnimation;
    private int destroyPosition;
    private RelativeLayout.LayoutParams downParamsEmoji;
    DrawingView drawingView;
    private EditText etDescription;
    private EditText etEmoji;
    private EditText etTokensForContent;
    private FrameLayout flActions;
    private RelativeLayout.LayoutParams flActionsParams;
    private RelativeLayout.LayoutParams flLayoutParams;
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
    private View lastPressedAudioButton;
    private Message lastPressedAudioMessage;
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
    private CountDownTimer snapCountDownTimer;
    private boolean snapTimerRunning;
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
    private boolean willShowCamera;
    private boolean willShowEditText;
    private boolean willShowRecordLayout;

    private int swipeDistance = -1;
    private float lastYTouch = -1.0F;
    private boolean wasLongClick = false;
    private boolean isReviewingTakenPicture = false;
    private boolean isReviewingSnap = false;
    private boolean isHidingCamera = false;
    private float actualAlpha = 1.0F;
    private boolean canClickCameraButton = true;
    private boolean fixActionBarHeight = false;
    private boolean canNotifyUploadStatus = true;
    private boolean mustDestroy = false;
    private Message actualSnap = null;
    private String _uid_receiver = "";

    /**
     * Upload ids "profile_video" and "profile_picture" are skipped. Every other id is treated as a
     * message upload. Registered in onResume and unregistered in onPause, so callbacks only arrive
     * while the fragment is resumed.
     */
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {
        @Override
        public void onProgress(String uploadId, int progress) {
            TLog.e("PUTA", "FLM onProgressUpload: " + uploadId + " " + progress);
            try {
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
            // Only 2xx status codes count as delivered. Any other code, for example 413, goes to
            // the same path as a transport error.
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

    private String _uid_mine = "";

    /**
     * Not registered in this class itself; the one-shot unregister in onReceive expects a matching
     * earlier registration for each broadcast.
     */
    private final BroadcastReceiver imageCompressionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String outputPath = intent.getStringExtra("outputPath");
            String nameMedia = intent.getStringExtra("nameMedia");
            onImageCompressed(false, outputPath, nameMedia);
            // Unregisters itself after the first broadcast, so each registration delivers exactly
            // one compressed image. getContext() must still be non-null when it arrives.
            getContext().unregisterReceiver(FragmentListMessages.this.imageCompressionReceiver);
        }
    };

    private int recyclerViewMaxHeight = -1;
    private int numberofMessages = 0;
    private int page = 0;
    private boolean inTransaction = false;
    private boolean userBusy = false;

    /**
     * mTyping is cleared before emitting, so repeated runs send stopTyping only once per typing
     * session.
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
     * Same one-shot pattern as onTypingTimeout: stopRecording is emitted only when mRecording was
     * still set.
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
     * The host must be an ActivityChatWithTabs for the casts to succeed; any failure, including a
     * null context, is caught. userBusy is set only after the dialog was shown.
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
     * The bundle is expected to carry the receiver id under "_uid_", which onCreate reads.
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
        // Destroyable messages are purged before counting, so the count and the loaded data
        // exclude them. Above 50 messages only a limited page starting at "0" is loaded; at 50 or
        // fewer the whole conversation is. Without arguments, _uid_receiver stays "".
        super.onCreate(savedInstanceState);
        reenviarMensajes = new ReenviarMensajes();
        if (getArguments() != null) {
            _uid_receiver = getArguments().getString("_uid_");
        }
        mSQLHandler = SQLite.getInstance();
        if (mSQLHandler.countDestroyableMessages(_uid_receiver) > 0) {
            mSQLHandler.destroyDestroyableMessages(_uid_receiver);
        }
        numberofMessages = mSQLHandler.getConversationCount(_uid_receiver);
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

        setOrientationListener();

        try {
            if (mCallback == null) {
                mCallback = (ChatActivityListener) getContext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (onPageSlider != null) {

            // Paging between tabs is disabled only while the gallery panel is open.
            if (actualLayout != Layouts.GALLERY) {
                onPageSlider.onPageSlider(true);
            } else {
                onPageSlider.onPageSlider(false);
            }

        }

        // Mirrors the condition in onPause that released the camera. The preview is restarted only
        // if it was torn down, and not while a taken picture is being reviewed.
        if (actualLayout == Layouts.CAMERA && !isReviewingTakenPicture) {

            startCameraPreviewInThread();
        }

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
        // Guards the scroll so an empty conversation never asks for position -1.
        if (data.size() > 0) {
            recyclerMessages.scrollToPosition(data.size() - 1);
        }


        mNotificationHandler.clear();
        // Paired with the unregister in onPause; registering again on each resume is expected to
        // match one unregister per pause.
        uploadReceiver.register(getContext());
        readMessagesUnread();

        //image from share intent
        String uriString = getActivity().getIntent().getExtras().getString("sharedImageUri");
        // The extra is removed after use, so the shared image is shown once, not on every later
        // resume. getExtras() must be non-null for this to run.
        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            String path;

            // A content: URI is resolved through FilePicker; anything else is taken as a direct
            // path. If resolution yields null, a second attempt goes through the URI rebuilt with
            // its authority.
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
            getActivity().getIntent().removeExtra("sharedImageUri");

            showPicture(true, null, false);

        }
    }

    /**
     * Every message still in EVENT_ARRIVE is moved to EVENT_READ, saved, and written back into
     * data. build() returns a new instance, so the list slot has to be replaced for the adapter to
     * see the change.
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
                    // Each read message schedules its own msgSeen emit 1500 ms later. With 3
                    // unread messages, 3 events fire about 1.5 s after the loop. If the uid could
                    // not be put, the event is sent without it.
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
            cameraParams.topMargin = staticHeight;
            rlActionsInPicture.startAnimation(hideAlphaAnimation);
            mCallback.onSetHalfScreen();

        }

        // The shown panel is kept while a taken picture is under review, so the review survives a
        // pause and resume.
        if (!isReviewingTakenPicture) {
            hideActualShownLayout(true);
        }
        // Exceptions from unregister are ignored, for example when the receiver was not registered
        // because onResume failed before reaching register.
        try {
            uploadReceiver.unregister(getContext());
        } catch (Exception ex) {
        }
    }

    /**
     * Host activity contract. onAttach and onResume cast the context to this type, and most
     * cross-screen actions, such as socket emits and full- or half-screen changes, go through it.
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
