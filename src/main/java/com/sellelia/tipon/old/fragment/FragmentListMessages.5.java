package com.sellelia.tipon.old.fragment;

import android.app.Service;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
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
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.adapter.MessageListAdapter;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.media.camera.DrawingView;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.AppConstant;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.util.Timer;

/**
 * Chat message list screen that also hosts camera, audio recording, playback and token controls.
 * View-tag strings ("play", "pause", "rec") act as the state of each media button, so every
 * handler reads and rewrites them in matching pairs.
 */
public class FragmentListMessages extends Fragment implements CameraPreview.CameraPreviewListener,
        MyOrientationEventListener.OnRotationChange, AudioHandler.MediaHandlerListener,
        View.OnClickListener, ImageCompresser.ImageCompresserListener,
        CustomDialog.TimerListener, onItemRecyclerClick, TrackTouch, VideoHandler.showMediaPlayer,
        PermissionsHandler.PermissionResultTrigger {

    private View lastPressedAudioButton;
    private NotificationHandler mNotificationHandler;
    private MessageListAdapter listAdapter;
    private LinearLayoutManager LayoutManager;
    private ChatActivityListener mCallback;
    private SeekBar sbAudioProgress;
    private TextView tvAudioTimer;
    private Timer audioTimer;
    private Timer recordTimer;
    private AudioHandler audioHandler;
    private Message lastPressedAudioMessage;
    private int timer;
    private RecyclerView recyclerMessages;
    private Button btnMic;
    private Button btnCancel;
    private Button btnAccept;

    private Button btnAudioSnap;
    private Button btnRecordActions;
    private RelativeLayout rlAudioSnap;

    private LinearLayout llAudioRecord;
    private RelativeLayout.LayoutParams flActionsParams;
    private LinearLayout llButton;

    private LinearLayout llSlide;

    private LinearLayout llEditText;

    private FrameLayout flActions;

    private TextView tvRecordTime;
    private LinearLayout llRecordTime;
    private RelativeLayout.LayoutParams llRecordTimeParams;
    private RelativeLayout.LayoutParams llSlideParams;
    private TextView tvAudioSnap;
    private TextView tvCancelRecord;
    private SQLite mSQLHandler;
    private DisplayMetrics metrics;
    private RelativeLayout rlActionsInPicture;

    private RelativeLayout rlPictureActionsTopButtons;

    private RelativeLayout rlCameraBottomButtons;

    private RelativeLayout rlPictureActionsAcceptCancel;

    private RelativeLayout rlVideoFullscreen;
    private SurfaceView sVVideoPlayer;
    private Button btnPlayVideo;
    private boolean mustDestroy;
    private int destroyPosition;

    private RelativeLayout rlTokens;

    private Button btnCapture;
    private Button btnVideoRecord;
    private Button btnFullScreen;


    private TextView tvPressAndHold;

    private CameraPreview camera;

    private ImageButton ibGallery;

    private RelativeLayout rlCamera;

    private Button btnTokens;
    private Button btnTimer;
    private NewStructure data;
    private PreferencesManager myPreferencesManager;
    private String _uid_mine;
    private View bottomBarDivider;

    private RelativeLayout rlFullScreenImage;
    private ImageView ivFullScreenImage;
    private ImageView ivFullScreenSnap;
    private Button btnFullScreenSnapTimer;

    private RelativeLayout rlFullScreenSnap;
    private ProgressBar pbVideoRecording;
    private TextView tvVideoRecordCountDown;
    private RelativeLayout rlExpandableTokensInCamera;
    private RelativeLayout rlExpandableTokensInCameraParent;
    private Button btnAcceptSendTokens;
    private Button btnCancelSendTokens;
    private EditText etTokensForContent;
    private ExpandableSet expandableInTokens;
    private TextView tvAcceptedTokens;
    private LinearLayout llBtnsSend;
    private TextView tvAmountTokens;
    private Button btnCloseTokensView;

    private LinearLayout llVideoActions;
    private  LinearLayout llVideoSnapAction;
    private  View vVideoSnapAction;
    private LinearLayout llVideoNormalAction;
    private  View vVideoNormalAction;
    private Button btnSwitchCamera;
    private ProgressBar pbCircular;
    private ProgressBar pbCircularSnapTimer;

    private ImageView ivChatBackground;
    private LinearLayout llUserInteraction;
    private EditText etDescription;
    DrawingView drawingView;
    private RelativeLayout rlParent;
    private ImageButton ibCamera;
    private ImageButton ibRecord;
    private ImageButton ibBroadcast;
    private ImageButton ibSend;
    private EditText etEmoji;


    @Override
    public void onStopTrackingTouch(final View v, final int pos) {


        final Message audioMessage = data.get(pos);

        final int duration = audioMessage.getMediaDuration();
        final String audioFile = ManageFolder.rootPath + audioMessage.getMediaPath();

        // Seek only when the last pressed button shows "pause" and the handler is playing this
        // same file; otherwise just the label below changes and playback is left alone.
        if (lastPressedAudioButton != null) {
            if (lastPressedAudioButton.getTag().equals("pause")
                    && audioHandler.getPlayingFile().equals(audioFile)) {
                audioHandler.seekTo(((SeekBar) v).getProgress());
            }

        }
        // The timer label is found two levels above the seek bar, so this relies on the bubble
        // layout keeping that nesting.
        TextView actualBubbleTvTimer = (TextView) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.tv_msg_timer);

        // Progress is a 0 to 100 percentage of the duration. For example, 30000 ms at progress 40
        // gives 12000 ms.
        int remaining = (int) (duration * (((SeekBar) v).getProgress() / 100.0));
        actualBubbleTvTimer.setText(Utils.convertMillisecondsToAudioTime((long)remaining));
    }

    private int tokens;

    @Override
    public void onTimeSelected(int selectedTime) {

        // A selection of 1 is stored and shown as 0, so the timer field never holds 1 from this
        // path.
        int id = getTimeIcon(selectedTime == 1 ? 0 : selectedTime, true);
        btnTimer.setBackgroundResource(id);

    }

    /**
     * The value is kept in the timer field only when uploadTimer is true; with false this just
     * looks up an icon.
     */
    public int getTimeIcon(int selectedTime, boolean uploadTimer) {
        if (uploadTimer)
            timer = selectedTime;
        return Utils.getTimeIcon(selectedTime);
    }

    public void onAudioMessageClicked(int pos, View v) {

        try {

            // The current time in milliseconds names a new download, so two clicks in the same
            // millisecond would produce the same name.
            String nameMedia = "" + System.currentTimeMillis();

            Message audioMessage = data.get(pos);


            // File already on disk: mark the message as available locally
            File f = new File(ManageFolder.rootPath + audioMessage.getMediaPath());
            // A file already present at the stored path is treated as downloaded and saved, so the
            // check below skips the download branch.
            if (audioMessage.getDownloadStatus()!=97) {
                if (f.exists()) {
                    audioMessage = audioMessage
                            .bm
                            .setMediaDownloadStatus(97)
                            .build();
                    mSQLHandler.insertOrUpdateMessage(audioMessage);

                }
            }

            // Type 7 messages go straight to playback whatever their download status.
            if (audioMessage.getDownloadStatus() != 97 && audioMessage.getType()!= 7) {
                // Only status 99 assigns a new path and starts a download. Other non-97 statuses
                // do nothing on click.
                if (audioMessage.getDownloadStatus() == 99) {
                    String audioPath = "TipOn/Media/Audios/" + ManageFolder.generator(6, nameMedia);
                    audioMessage = audioMessage
                            .bm
                            .setMediaPath(audioPath)
                            .setMediaName(nameMedia)
                            .build();

                    // The new path is saved before the download is requested, so the stored
                    // message already points where the file will be written.
                    mSQLHandler.insertOrUpdateMessage(audioMessage);
                    mCallback.canStartDownload(audioMessage);
                }
            } else {

                // The flag and position are only set here, never cleared by this method.
                if (audioMessage.getDestroy() > 0) {
                    mustDestroy = true;
                    destroyPosition = pos;
                }

                SeekBar playSbAudio = (SeekBar) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.sb_progress_msg);

                TextView tvClickedAudioTimer = (TextView) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.tv_msg_timer);
                // Fallback lookup one level higher, for bubbles whose timer sits deeper in the
                // layout.
                if (tvClickedAudioTimer == null)
                    tvClickedAudioTimer = (TextView) ((ViewGroup) v.getParent().getParent().getParent()).findViewById(R.id.tv_msg_timer);

                // Another audio bubble was playing: reset it
                if (sbAudioProgress != null && !sbAudioProgress.equals(playSbAudio)) {
                    sbAudioProgress.setProgress(0);
                    tvAudioTimer.setText("00:00");
                    // Assumes audioTimer is non-null whenever sbAudioProgress is set. A cancelled
                    // Timer cannot schedule again, so a new one must be created before the next
                    // playback.
                    audioTimer.cancel();
                    audioTimer.purge();
                    if (lastPressedAudioButton != null) {
                        // Type 7 bubbles use the white play icon, matching the icon choice further
                        // down.
                        if (lastPressedAudioMessage != null && lastPressedAudioMessage.getType() == 7) {
                                lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee_white);
                            } else
                        lastPressedAudioButton.setBackgroundResource(R.drawable.ic_play_bublee);
                        lastPressedAudioButton.setTag("play");
                    }
                }
                if (lastPressedAudioButton != null) {
                    // The recorder preview button shares the last-pressed slot with the bubbles,
                    // so it is also reset to "play" when another audio takes over.
                    if (lastPressedAudioButton.equals(btnRecordActions)) {
                        if (lastPressedAudioButton.getTag().equals("pause")) {
                            btnRecordActions.setTag("play");
                            btnRecordActions.setBackgroundResource(R.drawable.ic_play_bublee);
                            }
                        }
                    }

                // The fields are replaced only after the old bubble is reset, so the next click
                // compares against this bubble.
                sbAudioProgress = playSbAudio;

                lastPressedAudioButton = (Button) v;
                lastPressedAudioMessage = audioMessage;
                tvAudioTimer = tvClickedAudioTimer;
                // Playback resumes from wherever the seek bar currently sits, not from the start.
                int progress = sbAudioProgress.getProgress();
                String audioPath = ManageFolder.rootPath + audioMessage.getMediaPath();

                // The tag names the action the button will do next. A tag other than "play" or
                // "pause" makes the click do nothing.
                if (v.getTag().equals("play")) {

                    audioHandler.startPlaying(audioPath, true, progress);
                    v.setTag("pause");
                    // Only types 6 and 7 get a new icon. Any other type keeps its old icon even
                    // though the tag changes.
                    if (audioMessage.getType() == 6)
                        v.setBackgroundResource(R.drawable.ic_pause_bublee);
                    else if (audioMessage.getType() == 7)

                        v.setBackgroundResource(R.drawable.ic_pause_bublee_white);

                } else if (v.getTag().equals("pause")) {

                    audioHandler.pausePlaying();
                    // Pausing drops the timer too, so a later "play" needs a fresh Timer.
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
            // Any failure in this handler, including a missing view or null tag, ends in the
            // generic error dialog.
            ex.printStackTrace();
            showUnexpectedError();
        }

    }



    private void cancelActualRecord() {

        // Playback is stopped only when it is the last recording being previewed; audio from other
        // messages keeps playing.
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
        // "rec" returns the record button to its starting state, which the record flow reads from
        // the tag.
        btnRecordActions.setTag("rec");
        btnRecordActions.setBackgroundResource(R.drawable.ic_audio_rec);


    }





    private void init(View view) {

        // Preferences must exist before initRecycler, which reads the user UID from them.
        myPreferencesManager = new PreferencesManager();

        _uid_mine = myPreferencesManager.getUserUID();


        imm = (InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE);


        mNotificationHandler = new NotificationHandler();
        metrics = getResources().getDisplayMetrics();
        initRecycler(view);
    }

    private InputMethodManager imm;

    private void initRecycler(View view) {

        // data must already be set; the adapter receives it as given.
        listAdapter = new MessageListAdapter(this, data, myPreferencesManager.getUserUID());
        recyclerMessages = (RecyclerView) view.findViewById(R.id.list_messages);
        LayoutManager = new LinearLayoutManager(FragmentListMessages.this.getContext());
        recyclerMessages.setLayoutManager(LayoutManager);
        recyclerMessages.setAdapter(listAdapter);


    }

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
        // These casts require llRecordTime, llSlide and flActions to sit inside a RelativeLayout,
        // or they throw ClassCastException.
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
        // The video button starts in the "rec" state, like the audio record button.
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
        // The hint comes from the application context, so it does not depend on the fragment being
        // attached.
        textInputLayout.setHint(GlobalApplication.getInstance().getString(R.string.add_media_description));
        etDescription = (EditText) view.findViewById(R.id.et_description);

        // Defaults to false, so the tokens button stays hidden when no personal info can be read.
        boolean amOver = false;
        try {
            // mSQLHandler must be set before this view setup. An empty list throws on get(0), and
            // the catch leaves amOver false.
            mSQLHandler.getAllPersonalInfo().get(0);
            PersonalInfo personalInfo = (PersonalInfo) mSQLHandler.getAllPersonalInfo().get(0);
            amOver = personalInfo.isIamOver();
        } catch (Exception ignored) {
        }
        // The flag is stored in AppConstant and the button visibility reads it back from there.
        AppConstant.setAmOver(amOver);
        if (!AppConstant.getAmOver())
            btnTokens.setVisibility(View.GONE);

        else
            btnTokens.setVisibility(View.VISIBLE);


        etTokensForContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    // Reads the field's text rather than s; this local hides the tokens field.
                    String tokens = etTokensForContent.getText().toString();

                    if (tokens != null && tokens.length() > 0) {
                        llBtnsSend.setVisibility(View.VISIBLE);

                        // Checked first so that each keystroke does not restart the expand
                        // animation.
                        if (!expandableInTokens.isExpand()) {
                            expandableInTokens.expand();
                        }
                        tvAmountTokens.setText(tokens);
                    } else {
                        // INVISIBLE rather than GONE keeps the space for the buttons, so the
                        // layout does not jump when text is cleared.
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
                    // Only a single "0" is cleared, so a leading zero cannot be typed first.
                    // Pasted text such as "05" has length 2 and is kept.
                    if (tokens.length() == 1) {

                        if (tokens.equals("0")) {
                            // setText runs this watcher again; the second pass sees length 0 and
                            // stops. setSelection(0) keeps the cursor valid in the now empty
                            // field.
                            etTokensForContent.setText("");
                            etTokensForContent.setSelection(0);
                        }
                    }
                }
            }
        });


    }



}
