package com.sellelia.tipon.old.fragment;

import android.animation.ObjectAnimator;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import java.util.Timer;

public class FragmentListMessages extends Fragment implements CameraPreview.CameraPreviewListener, MyOrientationEventListener.OnRotationChange, AudioHandler.MediaHandlerListener, View.OnClickListener, ImageCompresser.ImageCompresserListener, CustomDialog.TimerListener, onItemRecyclerClick, TrackTouch, VideoHandler.showMediaPlayer, PermissionsHandler.PermissionResultTrigger {
    private PreferencesManager myPreferencesManager;
    private NewStructure data;
    private Button btnRecordActions;
    private ImageButton ibSend;
    private boolean willShowCamera, isHidingCamera, willShowEditText, willShowRecordLayout,
            mustScrollToBottom, snapTimerRunning, fixActionBarHeight;
    private TextView tvRecordTime;
    private RelativeLayout rlParent;
    private RecyclerView recyclerMessages;
    private DisplayMetrics metrics;
    private ProgressBar pbCircular;
    private ChatActivityListener mCallback;
    private AudioHandler audioHandler;
    private Timer recordTimer;
    private View bottomBarDivider;
    private OnPageSlider onPageSlider;
    private EditText etEmoji;
    private CameraPreview camera;
    private FrameLayout flActions;
    private LinearLayout llUserInteraction, llButton, llEditText, llAudioRecord, llRecordTime, llSlide;
    private RelativeLayout.LayoutParams downParamsEmoji, listMessagesLayoutParams, llRecordTimeParams, llSlideParams, flActionsParams, cameraParams,
            userInteractionLayoutParams, llRecordTimeLayoutParams, llSlideLayoutParams, flLayoutParams;
    private TranslateAnimation riseButtonLayoutAnimation, lowerButtonLayoutAnimation,
            showButtonLayoutAnimation, showCameraAnimation, hideCameraAnimation, hideButtonLayoutAnimation,
            showAudioSnapAnimation, hideRecordLayoutAnimation, showEditTextAnimation, hideEditTextAnimation;
    private AlphaAnimation showWithAlphaAnimation, showRecordLayoutAnimation, hideBottomButtonsAnimation, hideAlphaAnimation, hideIbSend;
    private Animation onePulseAnimation, continuousPulseAnimation, switchCameraSize;
    private ObjectAnimator recordAnimation;
    private int initialTopMargin, maxTopMargin, newTopMargin;
    /**
     * Which bottom panel is open. It returns to NONE when the recording row is hidden.
     */
    private enum Layouts {
        NONE,
        KEYBOARD,
        EMOJI,
        CAMERA,
        AUDIO,
        GALLERY
    }

    private Layouts actualLayout;
    private float actualAlpha;
    private ImageView ivChatBackground;
    private RelativeLayout rlAudioSnap, rlCameraBottomButtons, rlFullScreenImage, rlActionsInPicture, rlCamera;
    private int recyclerViewMaxHeight;
    private int staticHeight;

    private Button btnSwitchCamera;

    /**
     * Builds layout params for the bottom bar and the recording row and places the camera panel at
     * the screen's midline. It reads sizes from metrics, flActions, llSlide, llUserInteraction,
     * rlCamera and btnSwitchCamera, so these must be set first.
     */
    private void initLayoutParams(View fragmentView) {
        int actionBarHeight = 0;
        if (fixActionBarHeight) {
            TypedValue tv = new TypedValue();
            if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // Top margin of the camera panel: half the screen height, less the action bar height only
        // when fixActionBarHeight is set. For example, 1920 px and a 168 px action bar give 960 -
        // 168 = 792.
        staticHeight = metrics.heightPixels / 2 - actionBarHeight;

        userInteractionLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        llSlideLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        llRecordTimeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        llSlideLayoutParams.addRule(RelativeLayout.RIGHT_OF, flActions.getId());
        llSlideLayoutParams.addRule(RelativeLayout.LEFT_OF);

        llRecordTimeLayoutParams.addRule(RelativeLayout.RIGHT_OF, llSlide.getId());
        llRecordTimeLayoutParams.addRule(RelativeLayout.LEFT_OF);
        llRecordTimeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        // Margins here are raw pixels and are not scaled by screen density.
        llRecordTimeLayoutParams.setMargins(10, 0, 30, 0);

        flLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        flLayoutParams.setMargins(50, 0, 30, 0);
        flLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        // These are the views' own live params objects. Later writes to their fields, such as
        // listMessagesLayoutParams.height, change those views at their next layout pass.
        listMessagesLayoutParams = (RelativeLayout.LayoutParams) fragmentView.findViewById(R.id.recycler_layout).getLayoutParams();
        downParamsEmoji = (RelativeLayout.LayoutParams) llUserInteraction.getLayoutParams();
        cameraParams = (RelativeLayout.LayoutParams) rlCamera.getLayoutParams();


        cameraParams.setMargins(0, staticHeight, 0, 0);
        rlCamera.setLayoutParams(cameraParams);

        initialTopMargin = staticHeight;
        // Lowest allowed top margin for the enlarged camera. It is measured from btnSwitchCamera's
        // current Y, so it depends on the button having been laid out before this runs.
        maxTopMargin = (int) (metrics.heightPixels - btnSwitchCamera.getY() - getResources().getDimension(R.dimen.action_bar_chat_size) - getResources().getDimension(R.dimen.tab_slider_size) * 2 - getResources().getDimension(R.dimen.bottom_bar_height));
    }

    /**
     * Creates every panel animation and chains them through listeners. Run it after
     * initLayoutParams, because staticHeight, cameraParams and the margin fields are read here.
     */
    private void initAnimations(final View fragmentView) {
        // The progress ring fills from 1 to 100 over 120000 ms (two minutes). With a linear
        // interpolator, each percent takes about 1.2 s.
        recordAnimation = ObjectAnimator.ofInt(pbCircular, "progress", 1, 100);
        recordAnimation.setDuration(120000);
        recordAnimation.setInterpolator(new LinearInterpolator());

        continuousPulseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.continuous_pulse);
        onePulseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.one_pulse);

        // Starts a full screen height below its place, so the camera slides up from off-screen.
        showCameraAnimation = new TranslateAnimation(0, 0, metrics.heightPixels, 0);
        showCameraAnimation.setDuration(320);
        hideCameraAnimation = new TranslateAnimation(0, 0, 0, metrics.heightPixels);
        hideCameraAnimation.setDuration(300);
        riseButtonLayoutAnimation = new TranslateAnimation(0, 0, 0, -staticHeight);
        riseButtonLayoutAnimation.setDuration(300);
        // Moves down by exactly staticHeight in absolute pixels, undoing
        // riseButtonLayoutAnimation's -staticHeight.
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

        switchCameraSize = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Moves the top margin linearly from initialTopMargin to newTopMargin. For
                // example, 792 to 300 at t = 0.5 gives 792 - 246 = 546.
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
                // The full-screen image appears only while the snap timer runs and the camera
                // preview is gone.
                if (snapTimerRunning && camera.getVisibility() == View.GONE) {
                    rlFullScreenImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        riseButtonLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation moves only the drawing, not the layout, so the end listener
                // commits the raised position. The bar's top goes staticHeight minus the button
                // row height down, and the list is sized to end there.
                llUserInteraction.setLayoutParams(userInteractionLayoutParams);
                userInteractionLayoutParams.setMargins(0, staticHeight - llButton.getHeight(), 0, 0);
                listMessagesLayoutParams.height = staticHeight - llButton.getHeight();
            }
        });
        lowerButtonLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restores the bar's original params captured in initLayoutParams. The edit text
                // slides back only when requested.
                llUserInteraction.setLayoutParams(downParamsEmoji);
                if (willShowEditText)
                    llEditText.startAnimation(showEditTextAnimation);
            }
        });
        showCameraAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                RelativeLayout.LayoutParams iP1 = (RelativeLayout.LayoutParams) fragmentView.findViewById(R.id.recycler_layout).getLayoutParams();
                // An anchor of 0 clears the list's ABOVE rule, so its height is set explicitly
                // instead from the parent minus the three bottom rows.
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
                // The size check avoids scrolling to position -1 on an empty list. The flag is
                // cleared either way, so the scroll happens at most once per request.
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
                // Made visible at the start so the slide-in is drawn.
                llEditText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Sending is enabled only once the edit text has fully slid in.
                ibSend.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        showRecordLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Clears any horizontal offset left over from a previous recording slide.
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
                // Hiding the recording row brings back the divider and the edit text. ibSend fades
                // out only when the text is empty.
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
                // Puts back the saved params of the recording row's children and re-enables page
                // sliding.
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
                // Stops a recording still in progress, and its timer, before the row is reset to
                // "00:00".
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
                // Clearing this here means a later hideEditTextAnimation end shows the camera only
                // if willShowCamera is set again after this point.
                willShowCamera = false;
                // With the recording row requested, the edit text slides out together with the
                // button row, and the recording row fades in once the button row is gone.
                if (willShowRecordLayout)
                    llEditText.startAnimation(hideEditTextAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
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
                // Set when the camera starts hiding. It is cleared only at the end of
                // hideEditTextAnimation, not here.
                isHidingCamera = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Puts the camera back at the default staticHeight margin so the next show starts
                // from the midline. The list regains its full height.
                rlCamera.setVisibility(View.INVISIBLE);
                cameraParams.topMargin = staticHeight;
                rlCamera.setLayoutParams(cameraParams);
                listMessagesLayoutParams.height = recyclerViewMaxHeight;

                if (!etEmoji.getText().toString().equals("")) {
                    ibSend.setVisibility(View.VISIBLE);
                    ibSend.startAnimation(showWithAlphaAnimation);
                }

                // The scroll waits for the duration of the ibSend fade-in (200 ms).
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
                // Camera buttons are swapped only once they have fully faded out.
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
                // Picture actions are removed before the bottom camera buttons fade in, so the two
                // never show together.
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
                // Without this, the button would reappear once the alpha animation ends. INVISIBLE
                // keeps its space in the layout.
                ibSend.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void updateBackground() {

        String urlChatBackground = myPreferencesManager.getImageChatBackground();

        // An empty preference means no custom background, and the current image is left as it is.
        if (!urlChatBackground.equals("")) {
            new DownloadImage().showFile(urlChatBackground, ivChatBackground);
        }
    }
}
