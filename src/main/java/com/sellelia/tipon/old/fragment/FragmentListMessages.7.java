package com.sellelia.tipon.old.fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.NetworkState;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat message screen that owns the compose bar, audio recording, camera preview and token panels.
 * Its listeners share state flags, so the order in which they set and read those flags matters.
 */
public class FragmentListMessages extends Fragment implements CameraPreview.CameraPreviewListener, MyOrientationEventListener.OnRotationChange, AudioHandler.MediaHandlerListener,
        View.OnClickListener,
        ImageCompresser.ImageCompresserListener,
        CustomDialog.TimerListener,
        onItemRecyclerClick, TrackTouch,
        VideoHandler.showMediaPlayer,
        PermissionsHandler.PermissionResultTrigger{


    private enum Layouts {
        NONE,KEYBOARD,EMOJI,CAMERA,AUDIO,GALLERY
    }


    private ImageButton ibGallery;
    private ImageButton ibCamera;
    private ImageButton ibRecord;
    private ImageButton ibBroadcast;
    private ImageButton ibSend;
    private EditText etEmoji;



    private boolean canFling;
    private boolean hasFlinged;
    private GestureDetector audioRecordGestureDetector;

    private FrameLayout flActions;
    private boolean isHidingCamera;
    private boolean isReviewingSnap;
    private float lastYTouch;
    private boolean wasLongClick;
    private Button btnCancelSendTokens;
    private Button btnAcceptSendTokens;

    private Button btnCloseTokensView;
    private RelativeLayout rlActionsInPicture;
    private RelativeLayout rlFullScreenImage;
    private boolean willShowCamera;
    private Button btnCancel;
    private Button btnAccept;
    private AlphaAnimation showWithAlphaAnimation;
    private boolean willShowEditText;

    private int recyclerViewMaxHeight;

    private EditText etTokensForContent;
    private LinearLayout llBtnsSend;
    private ExpandableSet expandableInTokens;
    private AlphaAnimation hideIbSend;
    private Animation onePulseAnimation;
    private Button btnRecordActions;
    private RecyclerView recyclerMessages;
    private Button btnAudioSnap;
    private Button btnFullScreen;
    private Button btnSwitchCamera;
    private boolean isReviewingTakenPicture;
    private MyOrientationEventListener mOrientationListener;

    private Button btnCapture;
    private Button btnTimer;
    private RelativeLayout rlCameraBottomButtons;
    private Button btnTokens;
    private RelativeLayout rlExpandableTokensInCamera;
    private RelativeLayout rlCamera;

    private CameraPreview camera;
    private Button btnVideoRecord;

    private boolean canClickCameraButton;
    private boolean fixActionBarHeight;

    private RelativeLayout.LayoutParams cameraParams;
    private int initialTopMargin;
    private LinearLayout llSlide;
    private int actualColor;
    private TranslateAnimation hideEditTextAnimation;
    private TranslateAnimation hideRecordLayoutAnimation;

    private OnPageSlider onPageSlider;
    private DisplayMetrics metrics;
    private AudioHandler audioHandler;
    private VideoHandler videoHandler;
    private SurfaceView sVVideoPlayer;
    private Button btnPlayVideo;
    private TextView tvPressAndHold;
    private boolean mTyping;
    private Handler mTypingHandler;
    private Runnable onTypingTimeout;
    private int timer;
    private LinearLayout llVideoActions;
    private LinearLayout llRecordTime;
    private float lastXPosition;
    private LinearLayout llVideoNormalAction;
    private LinearLayout llVideoSnapAction;
    private boolean mustScrollToBottom;
    private ChatActivityListener mCallback;
    private String _uid_receiver;
    private Layouts actualLayout;
    private LinearLayout llAudioRecord;
    private LinearLayout llEditText;



    private void initGestureDetector() {

        // Swipe to the left on the slide area cancels the audio record.
        audioRecordGestureDetector =
                new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                        // Only leftward movement drags the record layout. Moving back to the right
                        // snaps it home and sets canFling to false, so a later fling in the same
                        // gesture no longer cancels the recording.
                        if (lastXPosition >= e2.getRawX()) {
                            // actualColor drops by the leftward distance. For example, a move from
                            // 300 to 280 px subtracts 20.
                            actualColor = (int) (actualColor + (e2.getRawX() - lastXPosition));
                            lastXPosition = e2.getRawX();
                            // The offset is measured from the ACTION_DOWN point, not from the
                            // previous event.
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



        llSlide.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                // hasFlinged is cleared before the detector sees the event. The detector reports a
                // fling while handling ACTION_UP, so by the time the ACTION_UP branch below runs,
                // hasFlinged tells whether that release was a fling.
                hasFlinged = false;
                // Page sliding is turned off on every touch here and is not turned back on by this
                // listener.
                onPageSlider.onPageSlider(false);
                audioRecordGestureDetector.onTouchEvent(motionEvent);

                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {

                    canFling = true;
                    lastXPosition = motionEvent.getRawX();

                }
                else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {


                    // Releasing in the leftmost fifth of the screen also hides the record layout.
                    // On a 1080 px wide screen that is any release below 216 px.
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

                        // lastYTouch holds the latest scroll Y. -1 means no scroll happened since
                        // the last release.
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


        rlCamera.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                hasFlinged = false;
                // Dragging is ignored while the camera is hiding or a picture or snap is being
                // reviewed.
                if (!isHidingCamera && !isReviewingTakenPicture && !isReviewingSnap) {

                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {

                        // The top margin at touch-down is stored before the detector sees the
                        // drag.
                        initialTopMargin = cameraParams.topMargin;
                    }
                    // The detector runs before the ACTION_UP check for the same reason as the
                    // audio slide. onFling sets hasFlinged, and the resize and focus code below
                    // then skips.
                    cameraGestureDetector.onTouchEvent(motionEvent);
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {

                        if (!hasFlinged) {

                            // A plain tap leaves lastYTouch at -1, so it only sets focus and does
                            // not resize.
                            if (lastYTouch != -1) {

                                // The last drag direction decides the size: ending above the last
                                // scroll point goes full screen, anything else goes half screen.
                                if (motionEvent.getRawY() < lastYTouch) {

                                    setCameraFullScreen();
                                } else {
                                    setCameraHalfScreen();
                                }
                            }

                            boolean canDraw = false;
                            // The focus area is drawn only at full screen (topMargin 0), outside
                            // video-record mode, and away from the edges.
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

        // 130 px margins apply. With the bottom buttons at y=1700, Y must lie strictly between 130
        // and 1570.
        if (positionY + 130 < rlCameraBottomButtons.getY() && positionY - 130 > 0) {

            canDraw = true;
        }

        // Only the horizontal test can clear canDraw. It is checked against the right edge of the
        // bottom buttons.
        if (positionX + 130 < rlCameraBottomButtons.getX() + rlCameraBottomButtons.getWidth() && positionX - 130 > 0) {

        } else {
            canDraw = false;
        }
        return canDraw;
    }

    /**
     * Must run before addListener, which hands videoHandler to the video surface holder. camera
     * must already be bound.
     */
    private void initMediaHandlers() {

        audioHandler = new AudioHandler(this, getContext());


        camera.setmCallback(this);

        videoHandler = new VideoHandler();


    }

    private void setOrientationListener() {

        mOrientationListener = new MyOrientationEventListener(getContext());
        mOrientationListener.setCallback(this);
        mOrientationListener.enable();
    }

    /**
     * Every view field must be bound before this runs.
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

        sVVideoPlayer.getHolder().addCallback(videoHandler);

        btnPlayVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Returning false lets the button's own click handling continue, so it still
                // receives ACTION_UP here.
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

        // Long press switches from photo to video mode and vibrates for 300 ms. Returning false
        // leaves the press unconsumed, so the release can still reach onClick.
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

                // The new button is passed to temporalDisable for as long as the pulse animation
                // runs.
                temporalDisable(btnVideoRecord, onePulseAnimation.getDuration());
                tvPressAndHold.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        btnVideoRecord.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Switching back to photo mode is refused while a video is recording.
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

                // Page sliding is re-enabled only on ACTION_UP. Other final actions leave it
                // disabled.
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
                        // Empty input hides the send buttons and the tokens area, and collapses
                        // the expandable set.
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
                // Only the exact text "0" is cleared. "05" stays. Clearing re-enters the watchers
                // with empty text, so this does not loop.
                if (tks != null && tks.length() == 1 && tks.equals("0")) {
                    etTokensForContent.setText("");
                    etTokensForContent.setSelection(0);
                }

            }
        });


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
                        // Payload sent under "isOnAction", for example {"to": <_uid_receiver>,
                        // "event": "isTyping"}.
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
                    // Each keystroke restarts the 600 ms timeout. Typing every 400 ms keeps it
                    // from firing, so one event is sent per burst of typing.
                    mTypingHandler.removeCallbacks(onTypingTimeout);
                    mTypingHandler.postDelayed(onTypingTimeout, 600);
                } catch (Exception e) {


                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

                if (editable.length() > 0) {

                    // The fade-in starts only when the button is INVISIBLE, so repeated keystrokes
                    // don't restart it.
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
     * In the audio layout this sends the last recorded file, with timer 1 when the snap button's
     * tag is "active". The message is built before playback or recording is stopped and the layout
     * hidden. Any other layout sends text.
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



    private void onCameraClicked() {

        if(!NetworkState.isNetworkConnected(getContext()))
            showSweetAlert(-1, 3, null);
        else{

            if (camera.checkPermissions()) {

                // 16.0 / 9 is about 1.78. Integer 16 / 9 would give 1.
                camera.finishConstruction("off", 16.0 / 9);

                if (canClickCameraButton) {
                    boolean wasVisible = false;
                    // canClickCameraButton is cleared at once, so repeated taps are ignored until
                    // it is set true again.
                    canClickCameraButton = false;
                    // The camera counts as open if either the layout state says so or the view is
                    // visible. A second tap then closes it.
                    if (actualLayout == Layouts.CAMERA || rlCamera.getVisibility() == View.VISIBLE)
                        wasVisible = true;

                    willShowEditText = true;

                    // The list is marked for scrolling to the bottom only if the user was already
                    // at the bottom.
                    if (isLastItemVisible())
                        mustScrollToBottom = true;
                    hideActualShownLayout(true);

                    // Opening path. getContext() must be an ActivityChatWithTabs, or the toolbar
                    // cast throws ClassCastException.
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
                        // -1 marks an unset height. The list height is captured once, before the
                        // edit text is hidden.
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

}
