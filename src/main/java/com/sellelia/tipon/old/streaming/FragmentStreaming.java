/*
 * Drives the setup screen for a live broadcast: the user enters a title, can set a token price and
 * choose recipients from a friend list, then takes a preview photo that is uploaded to start the
 * stream. onCreate builds the list data and onViewCreated wires the listeners and starts the
 * camera. The streaming button checks the form and switches to capture mode, the camera and
 * compressor callbacks store the photo path, and the start button calls upload(). The upload
 * receiver, registered between onResume and onPause, sends 2xx replies to postResponse and
 * everything else to postError. The fields title, amountTokens and filePath, and which buttons are
 * visible, carry state between these steps.
 */
package com.sellelia.tipon.old.streaming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alexbbb.uploadservice.MultipartUploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.alexbbb.uploadservice.UploadServiceBroadcastReceiver;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.media.camera.DrawingView;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.streaming.adapter.BroadcastingFriendAdapter;
import com.sellelia.tipon.old.streaming.config.OpenTokConfig;
import com.sellelia.tipon.old.utils.AppConstant;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.loadingview.ProgressDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import com.sellelia.tipon.old.utils.typeface.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the camera preview, compressor and permission callbacks itself, so capture,
 * compression and permission events all come back to this same instance.
 */
public class FragmentStreaming extends Fragment implements View.OnClickListener, View.OnTouchListener, CameraPreview.CameraPreviewListener, ImageCompresser.ImageCompresserListener, PermissionsHandler.PermissionResultTrigger {

    //region UPLOAD TYPES
    private final String FRIENDS = "friends";
    /**
     * Both literals match the type values that upload() writes directly.
     */
    private final String MEMBERS = "members";
    //endregion

    //region UPLOAD RECEIVER
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {
        @Override
        public void onProgress(String uploadId, int progress) {
        }

        @Override
        public void onError(String uploadId, Exception exception) {
            // A failed transfer dismisses the progress dialog and shows the retry warning.
            postError();
        }

        @Override
        public void onCompleted(String uploadId, int code, String serverResponseMessage) {
            try {
                // Only 2xx codes are treated as a stream response: for example, 201 goes to
                // postResponse, while 404 or 500 go to postError. Any other exception thrown while
                // handling is caught and only printed.
                if (code >= 200 && code < 300) postResponse(serverResponseMessage); else postError();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    //endregion

    //region VIEWS
    private FancyButton btnStreaming;
    private FancyButton btnCapture;
    private FancyButton btnStart;
    private EditText etTitle;
    private EditText etTipTokens;
    private TextView tvPriceStreaming;
    private TextView tvAmountPrice;
    private TextView tvAmountTokens;
    private TextView tvPushCard;
    private Button btnTokens;
    private Button btnCloseTokens;
    private Button btnCancel;
    private Button btnAccept;
    private ImageButton btnSwapCamera;
    private CameraPreview camera;
    private DrawingView drawingView;
    private LinearLayout llTokensAmount;
    private LinearLayout llTokens;
    private LinearLayout llContent;
    private LinearLayout llBtnsSend;
    private LinearLayout llExpandableTokensInParent;
    private LinearLayout llPreviewButtons;
    private RelativeLayout rlExpandableTokensInChild;
    private RelativeLayout rlPushCard;
    private RelativeLayout rlCamera;
    private RelativeLayout rlFullscreen;
    private RecyclerView mRecyclerView;
    private TextView tvWillAdd;
    private TextView tvtks;
    private View vDivider;
    //endregion

    //region GENERAL
    //flag first progress
    private boolean firstProgress;
    private InputMethodManager inputMethodManager;
    private PreferencesManager preferencesManager;
    private ProgressDialog progressDialog;
    private ArrayList<Friend> data;
    private ExpandableSet expandableInTokens;
    private BroadcastingFriendAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Token price confirmed with the accept button, kept as the typed text. An empty string means
     * no price and becomes 0 in upload().
     */
    private String amountTokens = "";
    /**
     * Trimmed title captured when the streaming button passes validation. It is reused for both
     * the upload and the stream config.
     */
    private String title = "";
    /**
     * Path of the compressed photo relative to ManageFolder.rootPath. It is set in
     * onImageCompressed and stays empty until a compression succeeds.
     */
    private String filePath = "";
    /**
     * Type value sent with the last upload.
     */
    private String type = "";
    /**
     * Numeric form of amountTokens, parsed in upload().
     */
    private long tokensB = 0;
    /**
     * Raw screen coordinates of the last press and release, compared in onClick to tell a tap from
     * a drag on the streaming button.
     */
    private float initialXPosition;
    private float initialYPosition;
    private float finalXPosition;
    private float finalYPosition;
    private ImageCompresser compresser;
    /**
     * Bottom margin of the camera card before capture mode zeroes it, restored by onBackPressed.
     */
    private int rlCameraBottomMargin;
    //endregion

    private SQLite sqLite;
    public FragmentStreaming() {
    }

    /**
     * Stores the bundle as fragment arguments so it survives re-creation by the framework.
     */
    public static FragmentStreaming newInstance(Bundle b) {
        FragmentStreaming f = new FragmentStreaming();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the adapter and its data before any view exists, so onViewCreated only has to
        // attach them.
        super.onCreate(savedInstanceState);
        preferencesManager = new PreferencesManager();
        progressDialog = new ProgressDialog();
        progressDialog.setCancelable(false);
        // getContext() must be non-null here, which holds once the fragment is attached.
        inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Compression results come back through onImageCompressed on this fragment.
        compresser = new ImageCompresser(this, "TipOn/Media/Broadcasting");

        // The first row is a synthetic entry for everyone. Its photoUrl holds the literal text of
        // a drawable reference, not a web address.
        Friend all = new Friend();
        all.setUsername(getString(R.string.all_streaming));
        all.photoUrl = "R.drawable.ic_continent";

        data = new ArrayList<>();
        data.add(all);
        sqLite = SQLite.getInstance();
        // Stored friends follow the synthetic row, read with getAllFriend(false).
        data.addAll(sqLite.getAllFriend(false));

        ArrayList<String> ts = new ArrayList<>();
        // Starts at index 1 to skip the synthetic row, so ts holds only real friend uids. For
        // example, with three friends, data has four rows and ts has three uids.
        for (int i = 1; i < data.size(); i++) ts.add(data.get(i).getUid());
        mAdapter = new BroadcastingFriendAdapter(data,ts);
        mLayoutManager = new LinearLayoutManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.old_fragment_streaming, container, false);

        llContent = (LinearLayout) rootView.findViewById(R.id.ll_streaming_info);
        llPreviewButtons = (LinearLayout) rootView.findViewById(R.id.ll_preview_buttons);
        btnStreaming = (FancyButton) rootView.findViewById(R.id.btn_streaming);
        btnCapture = (FancyButton) rootView.findViewById(R.id.btn_capture);
        btnStart = (FancyButton) rootView.findViewById(R.id.btn_start);
        etTitle = (EditText) rootView.findViewById(R.id.et_title);
        etTipTokens = (EditText) rootView.findViewById(R.id.tip_in_chat_et_tokens);
        tvPriceStreaming = (TextView) rootView.findViewById(R.id.tv_price_streaming);
        tvAmountPrice = (TextView) rootView.findViewById(R.id.tv_price_amount);
        tvWillAdd = (TextView) rootView.findViewById(R.id.tip_in_chat_tv_1);
        tvAmountTokens = (TextView) rootView.findViewById(R.id.tip_in_chat_tv_tokens);
        tvPushCard = (TextView) rootView.findViewById(R.id.tv_push_card);
        tvtks = (TextView) rootView.findViewById(R.id.tip_in_chat_tv_2);
        btnTokens = (Button) rootView.findViewById(R.id.btn_tokens);
        btnCloseTokens = (Button) rootView.findViewById(R.id.btn_close_tokens);
        btnCancel = (Button) rootView.findViewById(R.id.tip_in_chat_btn_cancel);
        btnAccept = (Button) rootView.findViewById(R.id.tip_in_chat_bnt_accept);
        btnSwapCamera = (ImageButton) rootView.findViewById(R.id.btn_swap_camera);
        camera = (CameraPreview) rootView.findViewById(R.id.camera_preview);
        drawingView = (DrawingView) rootView.findViewById(R.id.camera_drawing_view);
        llTokensAmount = (LinearLayout) rootView.findViewById(R.id.ll_tokens_amount);
        llTokens = (LinearLayout) rootView.findViewById(R.id.ll_layout_tokens);
        llBtnsSend = (LinearLayout) rootView.findViewById(R.id.ll_btns_send);
        llExpandableTokensInParent = (LinearLayout) rootView.findViewById(R.id.ll_expandable_tokens_parent);
        rlExpandableTokensInChild = (RelativeLayout) rootView.findViewById(R.id.rl_expandable_tokens_child);
        rlPushCard = (RelativeLayout) rootView.findViewById(R.id.rl_push_card);
        rlCamera = (RelativeLayout) rootView.findViewById(R.id.rl_camera);
        rlFullscreen = (RelativeLayout) rootView.findViewById(R.id.rl_fullscreen);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_friends_streaming);
        vDivider = rootView.findViewById(R.id.view_divider);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Styles the price text before the view is shown.
        initTypeFace();

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // Pairs the parent and child layouts of the token confirmation panel so the text watcher
        // can expand or collapse it.
        expandableInTokens = new ExpandableSet(llExpandableTokensInParent,rlExpandableTokensInChild);

        camera.setmCallback(this);

        btnCloseTokens.setOnClickListener(this);
        btnStreaming.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        btnTokens.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnAccept.setOnClickListener(this);
        rlPushCard.setOnClickListener(this);
        rlCamera.setOnClickListener(this);

        // onTouch returns false, so these listeners only recolor the buttons and record positions;
        // the click listener still runs afterwards.
        btnStreaming.setOnTouchListener(this);
        btnCapture.setOnTouchListener(this);
        btnStart.setOnTouchListener(this);

        // Sets up the preview with the string "off" and a 4:3 ratio, then switches camera on a
        // background thread.
        camera.finishConstruction("off",4.0/3.0);
        switchCamera();

        etTipTokens.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any text shows the send buttons and expands the panel, and an empty field hides
                // and collapses them, so the panel always follows the field.
                String tokens = etTipTokens.getText().toString();

                if (tokens.length()>0) {
                    llBtnsSend.setVisibility(View.VISIBLE);
                    if (!expandableInTokens.isExpand()) expandableInTokens.expand();
                    // Mirrors the typed amount into the confirmation label.
                    tvAmountTokens.setText(tokens);
                }else {
                    llBtnsSend.setVisibility(View.INVISIBLE);
                    rlExpandableTokensInChild.setVisibility(View.GONE);
                    if (expandableInTokens.isExpand()) expandableInTokens.collapse();
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
                String tokens = etTipTokens.getText().toString();
                // Only a value of exactly "0" is cleared: "0" becomes empty, while "10" and "05"
                // stay. Clearing the field runs onTextChanged again, which collapses the panel.
                if (tokens.length() == 1 && tokens.equals("0")){
                    etTipTokens.setText("");
                    etTipTokens.setSelection(0);
                }
            }

        });

        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Removes a validation error as soon as the user starts editing the title.
                if (etTitle.getError() != null) etTitle.setError(null);
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) { }
        });

        etTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard when the title loses focus.
                if (!hasFocus) inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
            }
        });

        etTipTokens.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the keyboard when the token field gains focus and hides it when focus
                // leaves.
                if (!hasFocus) inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                else if (hasFocus) inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Runs off the main thread. The camera index returned by switchCamera is discarded here,
     * unlike in the rlCamera click, which uses it to pick the icon.
     */
    private void switchCamera(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                camera.switchCamera();
            }
        });
        t.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registration errors are printed and ignored, so the screen still opens without the
            // receiver.
            uploadReceiver.register(getContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered is caught the same way.
            uploadReceiver.unregister(getContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id because one listener serves every clickable view.
        int id = v.getId();
        // Opens the token editor, but only for users whose first stored personal-info row is
        // flagged over-21.
        if (id == btnTokens.getId()) {
            btnTokens.requestFocus();
            etTitle.clearFocus();
            etTipTokens.requestFocus();

            boolean amOver = false;
            // Any failure while reading, for example no stored rows, leaves amOver false and leads
            // to the prompt.
            try{
                sqLite.getAllPersonalInfo().get(0);
                PersonalInfo personalInfo = sqLite.getAllPersonalInfo().get(0);
                amOver = personalInfo.isIamOver();
            }catch(Exception ex){
            }
            // The flag is stored globally in AppConstant before being read back for the check.
            AppConstant.setAmOver(amOver);
            if (!AppConstant.getAmOver()){
                //Make the dialog to ask if they wants to enter the personal data.
                new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.over_21))
                        .setContentText(getString(R.string.want_to_fill_personal_info))
                        .setConfirmText(getString(R.string.dialog_ok))
                        .setCancelText(getString(R.string.dialog_cancel))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                ((MainActivity)getContext()).displayView(6);
                            }
                        }).show();
            }else{
                // Prefills the editor with the last accepted amount so a confirmed value can be
                // changed.
                llTokens.setVisibility(View.VISIBLE);
                llTokensAmount.setVisibility(View.GONE);
                etTipTokens.setText(amountTokens);
                tvAmountTokens.setText(amountTokens);
            }
        }else if (id == btnStreaming.getId()) {
            // Nothing happens until camera permissions are granted.
            if (camera.checkPermissions()) {
                // Counts as a tap only if the finger moved at most 60 px on each axis. For
                // example, a press at (100,500) and release at (150,540) passes, while a release
                // at (170,500) is ignored without feedback.
                if (Math.abs(initialXPosition - finalXPosition) <= 60 && Math.abs(initialYPosition - finalYPosition) <= 60) {
                    title = etTitle.getText().toString().trim();
                    if (NetworkState.isNetworkConnected(getContext())) {
                        // The checks run in order: connection, then title, then at least one
                        // selected contact. Each failure shows its own error.
                        if (title.length() > 0) {
                            if (mAdapter.getSelectedContacts().size() > 0) {

                                // Closes the recipient list and the token editor before entering
                                // capture mode.
                                hideRecycler();
                                btnCloseTokens.callOnClick();
                                // Saves the original margin before it is set to 0, so
                                // onBackPressed can restore it.
                                rlCameraBottomMargin = ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).bottomMargin;

                                // Animated transitions run only above API 18; older versions
                                // change the layout without animation.
                                if (Build.VERSION.SDK_INT > 18)TransitionManager.beginDelayedTransition(rlFullscreen);
                                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).bottomMargin = 0;
                                ((RelativeLayout.LayoutParams)llPreviewButtons.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,rlCamera.getId());
                                rlCamera.setVisibility(View.VISIBLE);

                                // Capture mode hides the form and shows the capture button.
                                // onBackPressed treats btnStreaming being GONE as meaning capture
                                // mode.
                                drawingView.setVisibility(View.GONE);
                                llContent.setVisibility(View.GONE);
                                btnStreaming.setVisibility(View.GONE);
                                btnCapture.setVisibility(View.VISIBLE);

                            } else {
                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getContext().getResources().getString(R.string.error))
                                        .setContentText(getContext().getResources().getString(R.string.select_contact))
                                        .show();
                            }
                        } else {
                            etTitle.setError(getString(R.string.err_title_streaming));
                        }

                    } else {
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.error))
                                .setContentText(getString(R.string.no_connection))
                                .show();
                    }
                }
            }

        }else if (id == btnCloseTokens.getId()){
            // Clearing the field also collapses the panel through the text watcher. The accepted
            // amountTokens is kept.
            etTipTokens.setText("");
            tvAmountTokens.setText("");
            llTokens.setVisibility(View.GONE);
            llTokensAmount.setVisibility(View.VISIBLE);

        }else if (id == btnCancel.getId()){
            // Cancel also drops the accepted amount, so the next upload sends 0 tokens.
            etTipTokens.setText("");
            tvAmountTokens.setText("");
            tvAmountPrice.setText("");
            amountTokens = "";

        } else if (id == btnAccept.getId()) {
            // Read before the close click below empties the field. Empty input is ignored;
            // otherwise the price is shown, for example "25" as "25 tks".
            amountTokens = etTipTokens.getText().toString();
            if (amountTokens.length()>0) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                btnCloseTokens.callOnClick();
                tvAmountPrice.setText(amountTokens + " tks");
                tvAmountPrice.setVisibility(View.VISIBLE);
            }

        }else if (id == rlPushCard.getId()) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Toggles the recipient list. Opening it also closes the token editor.
            if (mRecyclerView.getVisibility() == View.GONE) {
                btnCloseTokens.callOnClick();
                mRecyclerView.setVisibility(View.VISIBLE);
                vDivider.setVisibility(View.VISIBLE);
                tvPushCard.setText(R.string.push_streaming2);

            } else {
                hideRecycler();
            }

        }else if (id == rlCamera.getId()) {
            if (camera.checkPermissions())
            {
                // A result of 0 shows the front-camera icon; any other value shows the rear-camera
                // icon.
                int actualCamera = camera.switchCamera();
                if (actualCamera == 0) btnSwapCamera.setBackgroundResource(R.drawable.ic_camera_front);
                else btnSwapCamera.setBackgroundResource(R.drawable.ic_camera_rear);
            }

        }else if (id == btnCapture.getId()){
            // btnStart's visibility holds the capture state: hidden means live preview, so the tap
            // captures; visible means a photo is held, so the tap retakes.
            if (btnStart.getVisibility() == View.GONE) onCaptureClicked();
            else if (btnStart.getVisibility() == View.VISIBLE) onRetakeClicked();

        }else if (id == btnStart.getId()) {
            // The isAdded check stops a second tap from starting another upload while the dialog
            // is showing.
            if (!progressDialog.isAdded()) {
                progressDialog.show(getActivity().getSupportFragmentManager(), null);
                // dismiss the progress dialog after a timeout
                new Handler().postDelayed(new Runnable(){ public void run() {
                    // Closes the dialog after 15 s even if no result has arrived. The null check
                    // and catch ignore a dialog that is already gone.
                    if (progressDialog != null) try {progressDialog.dismiss();}catch (Exception e){}
                }}, 15000);
                // Upload runs only when the dialog was not already showing.
                upload();
            }
        }
    }

    /**
     * Returns from a held photo to the live preview, which is restarted on a background thread.
     */
    private void onRetakeClicked(){
        startCameraPreviewInThread();
        btnCapture.setText(getString(R.string.btn_capture));
        if (Build.VERSION.SDK_INT > 18) TransitionManager.beginDelayedTransition(rlFullscreen);
        btnStart.setVisibility(View.GONE);
        rlCamera.setVisibility(View.VISIBLE);
    }

    private void onRetakeClickedAnimation(){
    }

    /**
     * Only requests the photo; the image bytes arrive later through onPictureTaken.
     */
    private void onCaptureClicked(){
        camera.captureImage();
        btnCapture.setText(getString(R.string.btn_retake));
        if (Build.VERSION.SDK_INT > 18) TransitionManager.beginDelayedTransition(rlFullscreen);
        rlCamera.setVisibility(View.GONE);
        btnStart.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Pressing shows the button with inverted colors and releasing restores them. The raw
        // positions recorded here feed the tap check in onClick.
        if(event.getAction()== MotionEvent.ACTION_DOWN) {
            initialXPosition = event.getRawX();
            initialYPosition = event.getRawY();

            if (view == btnStreaming || view == btnStart) {
                ((FancyButton)view).setBackgroundColor(getResources().getColor(R.color.transparent));
                ((FancyButton)view).setTextColor(getResources().getColor(R.color.red_live));
            } else if (view == btnCapture) {
                btnCapture.setBackgroundColor(getResources().getColor(R.color.transparent));
                btnCapture.setTextColor(getResources().getColor(R.color.blue_tipon));
            }
        }else if(event.getAction()== MotionEvent.ACTION_UP){
            finalXPosition = event.getRawX();
            finalYPosition = event.getRawY();

            if (view == btnStreaming || view == btnStart) {
                ((FancyButton)view).setBackgroundColor(getResources().getColor(R.color.red_live));
                ((FancyButton)view).setTextColor(getResources().getColor(R.color.white));
            } else if (view == btnCapture) {
                btnCapture.setBackgroundColor(getResources().getColor(R.color.blue_tipon));
                btnCapture.setTextColor(getResources().getColor(R.color.white));
            }
        }
        // Returning false leaves the event to the click listener.
        return false;
    }

    @Override
    public void setFlashButtonVisible(int flag) {}

    @Override
    public void setCameraButtonVisible(int v) {
        // Lets the preview component show or hide the camera-switch card.
        rlCamera.setVisibility(v);
    }

    @Override
    public void onPictureTaken(byte[] bitmap, boolean saveToGallery) {
        // Passes the photo bytes with the preview's orientation and camera id to the compressor.
        // The saveToGallery flag is not used here.
        compresser.startCompression(bitmap,camera.getUsedOrientation(),camera.getActualCameraId());
    }

    @Override
    public void onSurfaceTextureAvailable() {
        // The preview can start only once its surface exists.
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
        // Anchored on drawingView, which supplies the parent layout for the Snackbar.
        Snackbar.make(drawingView, R.string.cannot_connect_camera, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void updateLayoutParams(final int width, final int height) {
        // Posts the resize to the UI thread, and skips it when the fragment is detached because
        // getActivity() would then return null.
        if (isAdded()){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                camera.updateLayoutParams(width,height,false);
            }
        });
    }
    }

    @Override
    public void onImageCompressed(boolean error, String imgPath, String nameMedia) {
        // On success the camera is released and the path kept for upload; onRetakeClicked or
        // postError restart the preview. On failure only the dialog is dismissed.
        if (!error){
            camera.releaseCameraAndPreview();
            filePath = imgPath;
        }else{
            if (progressDialog != null) try {progressDialog.dismiss();}catch (Exception e){}
        }
    }

    /**
     * Hides the recipient list and restores the collapsed header text.
     */
    private void hideRecycler(){
        mRecyclerView.setVisibility(View.GONE);
        vDivider.setVisibility(View.INVISIBLE);
        tvPushCard.setText(R.string.push_streaming);
    }

    /**
     * Makes the whole price text white in the default face, with the tokens substring in bold. For
     * example, a match at index 10 of length 6 bolds characters 10 to 15. The tokens string must
     * occur inside the price string, because indexOf returns -1 otherwise and setSpan throws
     * IndexOutOfBoundsException.
     */
    private void initTypeFace(){
        final String s = getResources().getString(R.string.price_streaming);
        final SpannableString style = new SpannableString(s);

        final String tks = getString(R.string.tokens_streaming);
        final int t = s.indexOf(tks);

        style.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT),0,s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT_BOLD),t,t+tks.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        tvPriceStreaming.setText(style);
    }

    /**
     * Builds and starts the multipart request. Any exception while building, such as parseLong
     * throwing on "1a", goes to postError.
     */
    private void upload(){
        try {
            List<String> array = mAdapter.getSelectedContacts();

            amountTokens = amountTokens.trim();

            // An empty amount sends 0; for example, " 25 " trims to "25" and sends 25.
            if (amountTokens.equals(""))tokensB = 0;
            else tokensB = Long.parseLong(amountTokens);

            // The current time in milliseconds serves as the upload id.
            MultipartUploadRequest request = new MultipartUploadRequest(getContext(), ""+ System.currentTimeMillis(), Routes.BROADCASTING);
            String extension = ".jpeg";

            // Sends the bearer token, the compressed photo named file.jpeg, the title and the
            // token count.
            request.addHeader("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                    .addFileToUpload(ManageFolder.rootPath + filePath, "image", "file" + extension, "image/jpeg")
                    .addParameter("title", title)
                    .addParameter("tokens", ""+tokensB);
            // With no selected contacts the type is "friends" and no member list is sent.
            // Otherwise the type is "members", with one members[] entry per selected uid.
            if (array.size() == 0) {
                type = "friends";
                request.addParameter("type", type);
            } else {
                type = "members";
                request.addParameter("type", type);
                for (int i=0;i<array.size();i++) request.addArrayParameter("members[]", array.get(i));
            }

            request.startUpload();

            // After 20 s the current upload is stopped whatever its state.
            new Handler().postDelayed(new Runnable(){ public void run() {
                Log.e("PUTA","stopCurrentUpload");
                UploadService.stopCurrentUpload();
            }}, 20000);

        } catch (Exception ex) {
            postError();
        }
    }

    /**
     * Acts only when the service value is "createStream". Other services or malformed JSON are
     * ignored, so the progress dialog is then closed only by the 15 s timeout.
     */
    private void postResponse(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            String service = jsonObject.getString("service");
            if (service.equals("createStream")) {
                JSONObject data = jsonObject.getJSONObject("data");
                String uidStream = data.getString("uid");
                String sessionToken = data.getString("sessionToken");
                String sessionId = data.getString("sessionId");

                // Combines the stream uid and session data from the reply with the user's uid, the
                // title and a trailing 0.
                OpenTokConfig config = new OpenTokConfig(uidStream,preferencesManager.getUserUID(),title,sessionId,sessionToken,0);
                if (progressDialog != null) progressDialog.dismiss();
                Intent i = new Intent(getContext(), BroadcastingActivity2.class);
                i.putExtra("_config_", config);

                // Passes along the contacts that were not selected.
                i.putStringArrayListExtra("_noselected_", mAdapter.getNoSelectedContacts());

                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).bottomMargin = 125;

                // Restores the form layout, with the camera centered and a 125 bottom margin,
                // before the broadcast screen opens.
                drawingView.setVisibility(View.VISIBLE);
                llContent.setVisibility(View.VISIBLE);
                btnStreaming.setVisibility(View.VISIBLE);
                rlCamera.setVisibility(View.VISIBLE);
                btnCapture.setVisibility(View.GONE);
                btnStart.setVisibility(View.GONE);

                // Started through the parent fragment with request code 1, so getParentFragment()
                // must be non-null and the result goes to the parent.
                getParentFragment().startActivityForResult(i,1);
            }
        }catch (JSONException ex) {
        }
    }

    private void postError(){
        // Closes the progress dialog, then shows a warning without a cancel button.
        if (progressDialog != null) try {progressDialog.dismiss();}catch (Exception e){}
        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.warning_close))
                .setContentText(getString(R.string.error_occurred_msg_1))
                .setConfirmText(getString(R.string.warning_close_btn_ok))
                .showCancelButton(false)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        // Confirming restarts the preview and returns to capture mode so the user
                        // can retake and try again.
                        startCameraPreviewInThread();
                        btnCapture.setText(getString(R.string.btn_capture));
                        btnStart.setVisibility(View.GONE);
                    }
                })
                .show();
    }

    /**
     * Starts the preview on a new thread each time it is called.
     */
    private void startCameraPreviewInThread(){
        final Runnable r = new Runnable(){
            @Override
            public void run(){
                camera.startCameraPreview();
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    @Override
    public void onGrantedPermissions() {
        // Repeats the setup from onViewCreated once permissions are granted, then starts the
        // preview.
        camera.finishConstruction("off",4.0/3.0);
        switchCamera();
        startCameraPreviewInThread();
    }

    /**
     * Returns true only when the form is showing. In capture mode it steps back one level, from a
     * held photo to the preview or from the preview to the form, and returns false.
     */
    public boolean onBackPressed(){
        if (btnStreaming.getVisibility() == View.VISIBLE) return true;
        else{
            // A held photo goes back to the live preview first.
            if (btnStart.getVisibility() == View.VISIBLE) onRetakeClicked();
            else {
                // Undoes the corner placement from the streaming click, putting the card above
                // btnStreaming. bottomMargin is written twice, and the saved rlCameraBottomMargin
                // is the value that stays.
                if (Build.VERSION.SDK_INT > 18)TransitionManager.beginDelayedTransition(rlFullscreen);
                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).bottomMargin = 0;
                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).addRule(RelativeLayout.ABOVE, btnStreaming.getId());
                ((RelativeLayout.LayoutParams)rlCamera.getLayoutParams()).bottomMargin = rlCameraBottomMargin;
                ((RelativeLayout.LayoutParams)llPreviewButtons.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,0);

                // Shows the form again and hides the capture button.
                drawingView.setVisibility(View.VISIBLE);
                llContent.setVisibility(View.VISIBLE);
                btnStreaming.setVisibility(View.VISIBLE);
                btnCapture.setVisibility(View.GONE);
            }
        }
        return false;
    }

    public void hideCamera(){
        // Sets the camera card to VISIBLE.
        rlCamera.setVisibility(View.VISIBLE);
    }
}
