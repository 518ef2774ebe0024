/*
 * Runs the signed-in user's own profile screen: it shows and edits username, status and price,
 * replaces the profile picture, and hosts a camera and gallery flow for capturing or picking an
 * image or video, reviewing it with optional tokens and a timer, and then compressing and
 * uploading it. Clicks reach the private handlers through onClick, and camera results come back
 * through onPictureTaken into showPicture and the review buttons. Accepting an image goes through
 * ImageCompresser into onImageCompressed, which either uploads a new avatar, opens the contact
 * picker (whose result returns to onActivityResult), or shares a framed profile picture. Shared
 * flags such as actualLayout, isReviewingTakenPicture, isSharingProfile and
 * changingProfilePicture, together with imagePath, tokens and timer, carry state between these
 * steps. Upload results arrive on uploadReceiver, which is registered only between onResume and
 * onPause.
 */
package com.sellelia.tipon.old.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alexbbb.uploadservice.MultipartUploadRequest;
import com.alexbbb.uploadservice.UploadServiceBroadcastReceiver;
import com.facebook.Session;
import com.intel.inde.mp.android.MediaMuxerPlugin;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.mvp.ui.intro.splash.ActivitySplash;
import com.sellelia.tipon.mvp.utils.log.TLog;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.activities.ActivityMultiContactSelect;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.adapter.MyPagerAdapter;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.drawer.onHeaderChange;
import com.sellelia.tipon.old.library.PagerSlidingTabStrip;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.file.FilePicker;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.model.Profile;
import com.sellelia.tipon.old.model.ProfileMedia;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.splashslider.CustomViewPager;
import com.sellelia.tipon.old.utils.AppConstant;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.loadingview.ProgressDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import com.sellelia.tipon.old.utils.typeface.CustomTypefaceSpan;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener interface this fragment implements routes its callbacks back into the shared
 * fields below, so the compressor, camera preview, timer dialog, video handler, orientation
 * listener and permissions handler all act on one instance's state.
 */
public class FragmentProfile extends Fragment
	implements View.OnClickListener, ImageCompresser.ImageCompresserListener,
	CameraPreview.CameraPreviewListener, CustomDialog.TimerListener,
	VideoHandler.showMediaPlayer, MyOrientationEventListener.OnRotationChange,
	PermissionsHandler.PermissionResultTrigger {

	private final String TAG = "FragmentProfile";

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: the media picker can
	 * return an image or a video, the profile select code replaces the avatar, and the accepted
	 * code returns the contacts chosen after an image was compressed.
	 */
	private final int MEDIA_PICKER_SELECT = 888;
	private final int IMAGE_PROFILE_SELECT = 889;
	private final int IMAGE_ACCEPTED = 900;

	private ImageView btnLogout;
	private CustomViewPager pager;
	private PagerSlidingTabStrip tabs;
	private MyPagerAdapter adapter;

	private ImageView imgProfile;
	private Button btnEdit;

	private Button btnChecker;
	private EditText etUsername;
	private EditText etStatus;
	/**
	 * Text set as the username field's error when the availability check reports the name as
	 * taken; it is loaded from resources in onAttach.
	 */
	private String EXISTS_USER;

	/**
	 * Fills pbCircular from 1 to 100 while a video records; it is started and cancelled in
	 * onVideoRecordClicked.
	 */
	private ObjectAnimator recordAnimation;
	private Animation continuousPulseAnimation;
	private Animation onePulseAnimation;
	private AlphaAnimation hideAlphaAnimation;
	private TranslateAnimation showCameraAnimation;
	private TranslateAnimation hideCameraAnimation;
	private AlphaAnimation showWithAlphaAnimation;
	private AlphaAnimation hideBottomButtonsAnimation;

	private Button btnTopSnap;
	private Button btnTopTokens;
	private Button btnBottomAccept;
	private Button btnBottomCancel;
	private Button btnChangeProfilePicture;
	private Button btnCloseTokensView;
	private Button btnAcceptSendTokens;
	private Button btnCancelSendTokens;

	private RelativeLayout rlExpandableTokensInCamera;
	private RelativeLayout rlExpandableTokensInCameraParent;

	private SQLite sqLite;
	private DisplayMetrics metrics;
	private Profile profile;
	private DownloadImage downloadImage;

	private RelativeLayout rlPictureActions;
	private RelativeLayout rlPictureActionsTopButtons;

	private TextInputLayout textInputLayout;
	private EditText etDescription;

	private LinearLayout llGalleryButton;
	private LinearLayout llCameraButton;
	private LinearLayout llShareProfilePictureButton;

	private RelativeLayout rlFullScreenImage;
	private RelativeLayout rlShareCancel;
	private Button btnFullScreenSnap;
	private ImageView ivFullScreenImage;

	private SurfaceView sVVideoPlayer;
	private Button btnPlayVideo;

	private RelativeLayout rlCameraBottomButtons;
	private RelativeLayout rlCamera;
	private LinearLayout llVideoActions;
	private LinearLayout llVideoSnapAction;
	private LinearLayout llVideoNormalAction;
	private CameraPreview camera;
	private VideoHandler videoHandler;
	private Button btnCapture;
	private Button btnCaptureProfile;
	private Button btnShareProfile;
	private Button btnCancelProfile;
	private Button btnVideoRecord;
	private Button btnSwitchCamera;
	private TextView tvPressAndHold;
	private View vVideoNormalAction;
	private View vVideoSnapAction;
	private ProgressBar pbCircular;

	private RelativeLayout rlTokensInCamera;
	private LinearLayout llBtnsSend;
	private TextView tvMessage;
	private EditText etTokensForContent;
	private TextView tvAmountTokens;
	private ExpandableSet expandableInTokens;
	private TextView tvAcceptedTokens;

	private RelativeLayout rlCameraOverlay;

	/**
	 * Absolute path of the image chosen in the picker, taken from FilePicker and handed to
	 * showPicture and to ImageCompresser.
	 */
	private String selectedGalleryPicture;
	/**
	 * Path of the compressed image, relative to ManageFolder.rootPath; onImageCompressed sets it,
	 * and uploadProfilePicture, uploadPictureToMyProfile, sendMassiveMessage and
	 * profilePictureUploaded read it.
	 */
	private String imagePath;
	private String videoPath;
	private String imageName;
	/**
	 * Value chosen in the timer dialog and stored by getTimeIcon; sent as the destroy parameter
	 * and reset to 0 by each upload method.
	 */
	private int timer;
	/**
	 * Token amount copied from tvAcceptedTokens when media is accepted, and sent as the cost or
	 * tokens parameter.
	 */
	private int tokens;

	/**
	 * While true, taps on the camera layer do not set a focus area and onBackPressed keeps the
	 * camera open.
	 */
	private boolean isReviewingTakenPicture;
	/**
	 * Picks the compression source in onImageAccepted: camera bytes when true,
	 * selectedGalleryPicture when false.
	 */
	private boolean pictureFromCamera;
	private boolean hasFlinged;
	/**
	 * True only after an IMAGE_PROFILE_SELECT result; it hides the description field and makes
	 * onImageCompressed upload the result as the avatar instead of opening the contact picker.
	 */
	private boolean changingProfilePicture;
	private boolean existsUsername = false;
	/**
	 * Stops onCameraClicked from being re-entered; it is cleared when a toggle starts and restored
	 * by showCamera after a delay, by hideCamera, or by onCameraError.
	 */
	private boolean canClickCameraButton = true;
	/**
	 * True while hideCameraAnimation runs, so the touch listener ignores focus taps during the
	 * slide-out.
	 */
	private boolean isHidingCamera = false;
	/**
	 * A long click is followed by a click on release, so this flag makes the next onCaptureClicked
	 * or onVideoRecordClicked discard that click and reset itself.
	 */
	private boolean wasLongClick = false;

	/**
	 * Marks the framed profile picture flow; onProfileCameraClicked sets it, and hideCamera and
	 * onCameraError clear it.
	 */
	private boolean isSharingProfile = false;
	/**
	 * While true, the next afterTextChanged on etPriceProfile only clears this flag, so a price
	 * written by code in updateState or onResume does not reveal the confirm button.
	 */
	private boolean firstInit = true;
	/**
	 * True while edit mode is open after onEditClicked, which keeps the standalone confirm-price
	 * button hidden; onCheckerClicked clears it.
	 */
	private boolean clickExcl = false;
	private onLogout onLogoutCallback;
	private PreferencesManager preferencesManager;
	private onHeaderChange onHeaderChangeListener;
	/**
	 * Comes from the contact picker extra postInMyProfile; only when it is true does
	 * uploadPictureToMyProfile post the image to the user's gallery.
	 */
	private boolean myProfile = false;
	private CameraPreview.FullScreenListener mCallback;
	private MyOrientationEventListener mOrientationListener;
	private ProgressDialog progressDialog;

	/**
	 * Last username, status and price confirmed by the server or loaded in updateState;
	 * onCheckerClicked compares the fields against them to choose which requests to send, and
	 * failed requests restore the fields from them.
	 */
	private String oldPrice = "";
	private String oldUser = "";
	private String oldState = "";
	/**
	 * Framed picture built in showPicture for the share flow; onImageAccepted rotates it, encodes
	 * it to PNG and recycles it.
	 */
	private Bitmap overlayedBitmap;

	/**
	 * Set by startVideoCompression; when true, onVideoAccepted expects the compressed file, whose
	 * name has dcd inserted before the extension.
	 */
	private boolean willCompressVideo;

	/**
	 * Which full-screen layer is open: onCameraClicked toggles CAMERA, showPicture sets GALLERY
	 * for a picked image, and every close resets to NONE.
	 */
	private enum Layouts {
		NONE, CAMERA, GALLERY
	}

	private Layouts actualLayout = Layouts.NONE;
	/**
	 * Becomes true once the preview surface exists, so later camera openings can start the preview
	 * at once instead of waiting for onSurfaceTextureAvailable.
	 */
	private boolean surfaceTextureIsAvailable = false;

	private ArrayList<String> mSelectedContacts;

	/**
	 * Path of the current video relative to ManageFolder.rootPath, plus the name used for its
	 * thumbnail file.
	 */
	private String lastVideoPath;
	private String lastVideoName;
	/**
	 * Ticks once per second while recording; videoRecordTime counts the ticks, and reaching
	 * maxVideoDuration stops the recording.
	 */
	private Timer videoRecordTimer;
	private int videoRecordTime;
	private int maxVideoDuration;

	private RelativeLayout rlVideoFullscreen;
	/**
	 * Field contents captured in onPause so onResume can put the user's unsaved edits back after
	 * updateState overwrites them with stored values.
	 */
	private String priceSaved;
	private String userSaved;
	private String statusSaved;
	private EditText etPriceProfile;
	private Button btnConfirmPrice;
	private String newState;
	private ProgressBar pbUploadingProfilePicture;
	private FrameLayout flCloseShare;

	@Override
	public void onOrientationLandscape() {

	}
	@Override
	public void onOrientationPortrait() {

	}

	/**
	 * The host context must implement onLogout, CameraPreview.FullScreenListener and
	 * onHeaderChange, or these casts throw ClassCastException. The profile is read once here and
	 * later refreshed in onImageProfileClicked.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onLogoutCallback = (onLogout) context;
		preferencesManager = new PreferencesManager();
		sqLite = SQLite.getInstance();
		profile = sqLite.getProfile();
		mCallback = (CameraPreview.FullScreenListener) context;
		onHeaderChangeListener = (onHeaderChange) context;
		EXISTS_USER = context.getResources().getString(R.string.exits_user);
	}

	/**
	 * Implemented by the host activity; logout calls it before finishing that activity.
	 */
	public interface onLogout {
		void onLogout();
	}

	public static FragmentProfile newInstance(Bundle args) {
		FragmentProfile fragment = new FragmentProfile();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The progress dialog is not cancelable, so the user waits for the profile update requests to
	 * answer before it closes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadImage = new DownloadImage();
		progressDialog = new ProgressDialog();
		progressDialog.setCancelable(false);
	}

	/**
	 * findViews has to run first, since initGestureDetector, initAnimations and addListeners all
	 * use the views it stores, and initAnimations also needs the display metrics it reads.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater
			.inflate(R.layout.old_fragment_profile, container, false);
		findViews(root);
		initGestureDetector();
		initAnimations(root);
		addListeners();
		showProfilePicture();
		videoHandler = new VideoHandler();
		setHasOptionsMenu(true);
		return root;
	}

	/**
	 * VideoHandler callback: the review actions are hidden while its player controls show, and the
	 * play button is shown only when playback can start.
	 */
	@Override
	public void isShowMediaPlayer(boolean isShowMediaPlayer, boolean isPlayVideo) {
		if (isShowMediaPlayer) {
			rlPictureActions.setVisibility(View.GONE);
		} else {
			rlPictureActions.setVisibility(View.VISIBLE);
		}

		if (isPlayVideo) {
			btnPlayVideo.setVisibility(View.VISIBLE);
		} else {
			btnPlayVideo.setVisibility(View.GONE);
		}
	}

	/**
	 * Bolds the first occurrence of the sell and post words inside the info text; both words must
	 * occur in that text for the span ranges to be valid.
	 */
	private SpannableString setSpannableString() {
		String s = getString(R.string.info_profile_personal);

		SpannableString style = new SpannableString(s);

		String sell_str = getString(R.string.sell);
		int start_send = s.indexOf(sell_str);
		int end_send = start_send + sell_str.length();

		String post_str = getString(R.string.post);
		int start_post = s.indexOf(post_str);
		int end_post = start_post + post_str.length();

		String video_str = getString(R.string.video);
		int start_video = s.indexOf(video_str);
		int end_video = start_video + video_str.length();

		String content_str = getString(R.string.content);
		int start_content = s.indexOf(content_str);
		int end_content = start_content + content_str.length();

		style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold),
			start_send, end_send, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold),
			start_post, end_post, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		return style;
	}

	/**
	 * firstInit is set before updateState so the price text that updateState writes does not
	 * reveal the confirm button.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i("TRACE3", "_--");
		firstInit = true;
		setOrientationListener();

			// A registration failure is printed and skipped, so the screen still opens, but upload
			// results are then not received.
			try {
				uploadReceiver.register(getContext());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		updateState();
		// si etPriceProfile y etStatus están habilitados, restaura los valores guardados en onPause
		if (etPriceProfile.isEnabled() && etStatus.isEnabled()) {
			etPriceProfile.setText(priceSaved); // setea la variable corespondiente al editText price
			etStatus.setText(statusSaved); //setea la variable corespondiente al editText status
			etUsername.setText(userSaved);
		}
	}

	/**
	 * A new listener is created on each resume and disabled in onPause, so only one of them is
	 * active at a time.
	 */
	private void setOrientationListener() {
		mOrientationListener = new MyOrientationEventListener(getActivity());
		mOrientationListener.setCallback(this);
		mOrientationListener.enable();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}

			try {
				uploadReceiver.unregister(getContext());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		// The edits are captured here because onResume runs updateState, which replaces the field
		// contents with database values.
		statusSaved = etStatus.getText().toString();
		priceSaved = etPriceProfile.getText().toString();
		userSaved = etUsername.getText().toString();
	}

	/**
	 * The record button's click goes through onVideoRecordClicked, which stops the camera, stops
	 * the timer and starts compression, so leaving the screen ends any recording in progress.
	 */
	@Override
	public void onStop() {
		super.onStop();

		/*
		 * Se detiene automáticamente la grabación
		 */
		if (camera.isRecording()) {
			btnVideoRecord.performClick();
		}
	}

	/**
	 * Clears any items already in the options menu before the superclass adds its own.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Only successful results that carry data are handled. changingProfilePicture is reset first
	 * and set again only for the profile select code, so a later compression result follows the
	 * right path.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent intentData) {
		if (resultCode == Activity.RESULT_OK && intentData != null) {
			changingProfilePicture = false;
			if (requestCode == IMAGE_ACCEPTED) {
				Bundle extras = intentData.getExtras();
				mSelectedContacts = extras
					.getStringArrayList("selectedContacts");
				myProfile = extras.getBoolean("postInMyProfile");

				tvAcceptedTokens.setText("");

				// uploadPictureToMyProfile resets timer to 0, so the chosen value is kept here and
				// restored before sendMassiveMessage. For example, a timer of 10 is zeroed by the
				// gallery upload and set back to 10, so the contacts still receive destroy 10.
				final int selectedTimer = timer;
				if (myProfile) {
					uploadPictureToMyProfile();
				}

				if (mSelectedContacts.size() > 0) {
					timer = selectedTimer;
					sendMassiveMessage();
				}
				etDescription.setText("");

			} else if (requestCode == IMAGE_PROFILE_SELECT) {
				changingProfilePicture = true;
				rlPictureActionsTopButtons.setVisibility(View.GONE);
				pictureSelected(intentData);
			} else if (requestCode == MEDIA_PICKER_SELECT) {
				Uri selectedMediaUri = intentData.getData();

				// The image or video branch is chosen by text in the returned URI; a URI
				// containing neither word does nothing.
				if (selectedMediaUri.toString().contains("images")) {
					pictureSelected(intentData);

				} else if (selectedMediaUri.toString().contains("video")) {
					etDescription.setVisibility(View.VISIBLE);

					String[] value = FilePicker.getDataFromCamera(intentData);
					mCallback.onSetFullScreen();
					rlPictureActions.setVisibility(View.VISIBLE);
					rlVideoFullscreen.setVisibility(View.VISIBLE);
					sVVideoPlayer.setVisibility(View.VISIBLE);
					btnPlayVideo.setVisibility(View.VISIBLE);
					btnTopTokens.startAnimation(continuousPulseAnimation);
					btnSwitchCamera.setEnabled(true);

					videoHandler.setVideoPath(value[0]);
					videoHandler.init(getActivity(), sVVideoPlayer, this, true);

					// The picked video is copied into the Sent folder under a generated name, and
					// lastVideoPath and lastVideoName point at the copy. Compression starts now,
					// before the user accepts, so it can finish while the video is reviewed.
					File file = new File(value[0]);
					String outputPath = ManageFolder.generator(5, "" + System.currentTimeMillis());
					Utils.copyFile(file, ManageFolder.rootPath + "TipOn/Media/Videos/Sent/" + outputPath);

					lastVideoPath = "TipOn/Media/Videos/Sent/" + outputPath;
					lastVideoName = outputPath.replace("VIDEO", "");

					File video = new File(ManageFolder.rootPath + "TipOn/Media/Videos/Sent/" + outputPath);
					startVideoCompression(video);
				}
			}
		}
	}

	/**
	 * Takes the first path that FilePicker extracts from the result and shows it as a gallery
	 * image; pictureFromCamera is cleared so onImageAccepted compresses from that path.
	 */
	private void pictureSelected(Intent intentData) {
		Uri selectedImageUri = intentData.getData();
		String[] value = FilePicker.getDataFromCamera(intentData);
		selectedGalleryPicture = value[0];

		pictureFromCamera = false;
		showPicture(true, null, false);
	}

	/**
	 * One listener serves every view registered in addListeners and dispatches by comparing view
	 * ids. The camera button opens a 16:9 preview with drawing enabled.
	 */
	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if (id == btnLogout.getId()) {
			// Logging out is confirmed in a dialog first; only the confirm button reaches
			// onLogoutClicked.
			new SweetAlertDialog(getActivity(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setCustomImage(R.drawable.ic_exit_profile_default)
				.setTitleText(
					getActivity().getString(R.string.sweet_alert_log_out))
				.setContentText(
					getActivity().getString(R.string.sweet_alert_sure))
				.setCancelText(
					getActivity().getString(R.string.sweet_alert_sure_cancel))
				.setConfirmText(
					getActivity().getString(R.string.sweet_alert_accept))
				.showCancelButton(true)
				.setCancelClickListener(
					new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
						}
					})
				.setConfirmClickListener(
					new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
							onLogoutClicked();
						}
					}).show();

		} else if (id == btnEdit.getId()) {
			onEditClicked();
		} else if (id == btnChecker.getId()) {
			onCheckerClicked();
		} else if (id == llGalleryButton.getId()) {
			onGalleryClicked();
		} else if (id == llCameraButton.getId()) {
			onCameraClicked(16.0 / 9, true);
		} else if (id == llShareProfilePictureButton.getId()) {
			onProfileCameraClicked();
		} else if (id == btnSwitchCamera.getId()) {
			onSwitchCameraClicked();
		} else if (id == btnCapture.getId()) {
			onCaptureClicked();
		} else if (id == btnCaptureProfile.getId()) {
			onCaptureProfileClicked();
		} else if (id == btnShareProfile.getId()) {
			onShareProfileClicked();
		} else if (id == btnCancelProfile.getId()) {
			onCancelProfileClicked();
		} else if (id == btnVideoRecord.getId()) {
			onVideoRecordClicked();
		} else if (id == btnTopSnap.getId()) {
			onSnapClicked();
		} else if (id == btnTopTokens.getId()) {
			onTokensClicked();
		} else if (id == btnCloseTokensView.getId()) {
			onCloseTokensView();
		} else if (id == btnCancelSendTokens.getId()) {
			onCloseTokensClicked();
		} else if (id == btnAcceptSendTokens.getId()) {
			onAcceptSendTokensClicked();
		} else if (id == btnBottomAccept.getId()) {
			onAcceptClicked();
		} else if (id == btnBottomCancel.getId()) {
			onCancelClicked();
		} else if (id == btnChangeProfilePicture.getId()) {
			onChangeProfilePictureClicked();
		} else if (id == imgProfile.getId()) {
			onImageProfileClicked();
		} else if (id == llVideoSnapAction.getId()) {
			llVideoClicked(llVideoSnapAction);
		} else if (id == llVideoNormalAction.getId()) {
			llVideoClicked(llVideoNormalAction);
		} else if (id == flCloseShare.getId()) {
			Log.e("PUTA", "FlCloseShareClicked");
			onBackPressed();
		}
	}

	/**
	 * Called by ImageCompresser; only the finished call, where willCompress is false, acts. The
	 * result goes to the avatar upload, the contact picker or the share sheet, depending on
	 * changingProfilePicture and isSharingProfile.
	 */
	@Override
	public void onImageCompressed(boolean willCompress, String path,
								  String nameMedia) {
		if (!willCompress) {
			TLog.e("PUTA", "Ha terminado exitosamente la compresión");
			if (changingProfilePicture) {
				imagePath = path;
				uploadProfilePicture();
				etDescription.setText("");
			} else {

				// An empty or unparseable token label counts as 0 tokens.
				int selectedTokens = 0;
				if (!tvAcceptedTokens.getText().toString().equals("")) {
					try {
						selectedTokens = Integer.parseInt(tvAcceptedTokens.getText().toString());
					} catch (Exception ex) {

					}
				}

				imagePath = path;
				tokens = selectedTokens;
				tvAcceptedTokens.setText("");
				if (!isSharingProfile) {
					// The picker's result returns to onActivityResult under IMAGE_ACCEPTED, where
					// the gallery post and the contact send run.
					Intent intent = new Intent(getContext(), ActivityMultiContactSelect.class);
					startActivityForResult(intent, IMAGE_ACCEPTED);
				} else {
					TLog.e("PUTA", "Esconderá rlPictureActions");
					rlCameraOverlay.setVisibility(View.GONE);
					rlShareCancel.setVisibility(View.GONE);
					shareProfilePicture(path);
				}
			}
		}
	}

	@Override
	public void setFlashButtonVisible(int flashButtonState) {

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tvMessage.setText(setSpannableString());
	}

	@Override
	public void setCameraButtonVisible(int cameraButtonState) {
		btnSwitchCamera.setVisibility(cameraButtonState);
	}

	/**
	 * The raw JPEG bytes and the front-camera flag are passed on so showPicture can decode them
	 * with the right orientation and mirroring.
	 */
	@Override
	public void onPictureTaken(final byte[] imageByteArray, final boolean tookFromFrontCamera) {
		showPicture(false, imageByteArray, tookFromFrontCamera);
	}

	/**
	 * The flag lets later camera openings start the preview directly; the preview is also started
	 * now because the surface has just become usable.
	 */
	@Override
	public void onSurfaceTextureAvailable() {
		surfaceTextureIsAvailable = true;
		startCameraPreviewInThread();
	}

	@Override
	public void requestPermissions(List<String> permissions) {

	}

	/**
	 * In the profile share flow, a preview that starts on camera id 0 is switched at once, so
	 * profile captures always use the other camera.
	 */
	@Override
	public void onCameraPreviewStarted() {
		if (isSharingProfile) {
			if (camera.getActualCameraId() == 0) {
				onSwitchCameraClicked();
			}
		}
	}

	/**
	 * Errors are shown on a Snackbar anchored to the logout button. The view changes run on the UI
	 * thread, and when the camera layout is still marked open, onCameraClicked toggles it closed.
	 * Any exception, such as getActivity returning null after detach, is printed and ignored.
	 */
	@Override
	public void onCameraError() {
		try {
			if (btnLogout != null) {
				Snackbar.make(btnLogout, R.string.cannot_connect_camera, Snackbar.LENGTH_SHORT).show();
			}
			canClickCameraButton = true;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					TLog.e("PUTA", "Entra al run de cameraerror");
					isSharingProfile = false;
					rlCameraOverlay.setVisibility(View.GONE);
					rlShareCancel.setVisibility(View.GONE);
					if (actualLayout == Layouts.CAMERA) {
						onCameraClicked();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void updateLayoutParams(final int width, final int height) {
		// The isAdded check keeps getActivity from being null when the camera reports a size after
		// the fragment has been detached.
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					camera.updateLayoutParams(width, height,
						false);
				}
			});
		}
	}

	@Override
	public void onTimeSelected(int selectedTime) {

		// A selection of 1 is stored and drawn as 0, so picking 1 leaves timer at 0 and shows the
		// icon for 0.
		int idTimerImage = getTimeIcon(selectedTime == 1 ? 0 : selectedTime,
			true);
		btnTopSnap.setBackgroundResource(idTimerImage);
	}

	/**
	 * Returns true when this fragment does not handle the press (no camera layout, or the camera
	 * is hidden). It returns false while the camera is visible, and closes the camera unless a
	 * picture is under review.
	 */
	public boolean onBackPressed() {
		boolean b;

		if (rlCamera == null) {
			b = true;
		} else if (rlCamera.getVisibility() == View.VISIBLE) {
			if (!isReviewingTakenPicture) {
				onCameraClicked();
			}
			b = false;
		} else {
			b = true;
		}

		return b;
	}

	/**
	 * Besides storing views, this sets up the gallery pager, which uses an adapter keyed by the
	 * user's UID, an 8 dp page margin and two offscreen pages, and decides whether the tokens
	 * button is shown.
	 */
	private void findViews(View root) {

		etPriceProfile = root.findViewById(R.id.et_price_profile);
		btnConfirmPrice = root.findViewById(R.id.btn_confirm_price);
		metrics = getResources().getDisplayMetrics();

		btnLogout = (ImageView) root.findViewById(R.id.activity_profile_tv_b3);
		tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
		pager = (CustomViewPager) root.findViewById(R.id.vpPager);
		adapter = new MyPagerAdapter(getChildFragmentManager(),
			preferencesManager.getUserUID());
		pager.setAdapter(adapter);
		final int pageMargin = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
				.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setOffscreenPageLimit(2);
		pager.setPagingEnabled(true);
		tabs.setViewPager(pager);

		imgProfile = (ImageView) root
			.findViewById(R.id.activity_profile_civ_profile);
		btnEdit = (Button) root.findViewById(R.id.activity_profile_tv_b);
		btnChecker = (Button) root.findViewById(R.id.btn_checker);
		etUsername = (EditText) root.findViewById(R.id.tv_username);
		etStatus = (EditText) root.findViewById(R.id.tv_status);
		tvMessage = (TextView) root.findViewById(R.id.tv_message_profile);

		rlFullScreenImage = (RelativeLayout) root
			.findViewById(R.id.rl_fullscreen);
		btnFullScreenSnap = (Button) root
			.findViewById(R.id.btn_full_screen_snap_timer);
		ivFullScreenImage = (ImageView) root
			.findViewById(R.id.iv_full_screen_image);
		btnFullScreenSnap.setVisibility(View.GONE);

		rlPictureActions = (RelativeLayout) root
			.findViewById(R.id.rl_actions_in_picture);
		rlPictureActionsTopButtons = (RelativeLayout) root
			.findViewById(R.id.rl_snap_tokens);
		textInputLayout = (TextInputLayout) root
			.findViewById(R.id.til_description);
		textInputLayout.setHint(GlobalApplication.getInstance().getString(
			R.string.add_media_description));

		etDescription = (EditText) root.findViewById(R.id.et_description);
		btnTopSnap = (Button) root.findViewById(R.id.btn_timer);
		btnTopTokens = (Button) root.findViewById(R.id.btn_tokens);
		btnBottomAccept = (Button) root.findViewById(R.id.btn_accept);
		btnBottomCancel = (Button) root.findViewById(R.id.btn_cancel);
		llGalleryButton = (LinearLayout) root
			.findViewById(R.id.ll_gallery_button);
		llCameraButton = (LinearLayout) root.findViewById(R.id.ll_camera_button);
		llShareProfilePictureButton = (LinearLayout) root.findViewById(R.id.ll_share_profile_button);
		rlVideoFullscreen = (RelativeLayout) root
			.findViewById(R.id.rl_video_full_screen);
		sVVideoPlayer = (SurfaceView) root.findViewById(R.id.sv_video_player);
		btnPlayVideo = (Button) root.findViewById(R.id.btn_play_msg);

		rlCameraBottomButtons = (RelativeLayout) root
			.findViewById(R.id.rl_camera_bottom_buttons);
		rlCamera = (RelativeLayout) root.findViewById(R.id.camera_layout);
		llVideoActions = (LinearLayout) root.findViewById(R.id.ll_video_actions_layout);
		llVideoSnapAction = (LinearLayout) root.findViewById(R.id.ll_snap_action);
		llVideoNormalAction = (LinearLayout) root.findViewById(R.id.ll_video_action);
		camera = (CameraPreview) root.findViewById(R.id.camera_preview);
		btnCapture = (Button) root.findViewById(R.id.btn_capture);
		btnCaptureProfile = (Button) root.findViewById(R.id.btn_capture_profile);
		btnShareProfile = (Button) root.findViewById(R.id.btn_share_profile);
		btnCancelProfile = (Button) root.findViewById(R.id.btn_cancel_profile);
		btnVideoRecord = (Button) root
			.findViewById(R.id.btn_video_record);
		btnSwitchCamera = (Button) root
			.findViewById(R.id.btn_switch_camera);
		rlCameraOverlay = (RelativeLayout) root.findViewById(R.id.rl_camera_overlay);
		tvPressAndHold = (TextView) root.findViewById(R.id.tv_press_and_hold);

		vVideoNormalAction = root.findViewById(R.id.v_video_action_view);
		vVideoSnapAction = root.findViewById(R.id.v_snap_action_view);
		pbCircular = (ProgressBar) root.findViewById(R.id.pb_circular);
		root.findViewById(R.id.btn_full_screen).setVisibility(View.GONE);

		rlShareCancel = (RelativeLayout) root.findViewById(R.id.rl_share_cancel_profile);


		// The tag holds the record button's state: rec when idle, stop while recording, as set in
		// onVideoRecordClicked.
		btnVideoRecord.setTag("rec");

		rlTokensInCamera = (RelativeLayout) root
			.findViewById(R.id.tokens_in_camera);
		rlExpandableTokensInCameraParent = (RelativeLayout) root
			.findViewById(R.id.tokens_in_camera_expandable_parent);
		rlExpandableTokensInCamera = (RelativeLayout) root
			.findViewById(R.id.tokens_in_camera_expandable_part);

		llBtnsSend = (LinearLayout) root.findViewById(R.id.ll_btns_send);
		etTokensForContent = (EditText) root
			.findViewById(R.id.tip_in_chat_et_tokens);
		tvAmountTokens = (TextView) root
			.findViewById(R.id.tip_in_chat_tv_tokens);
		expandableInTokens = new ExpandableSet(
			rlExpandableTokensInCameraParent,
			rlExpandableTokensInCamera);
		btnCloseTokensView = (Button) root
			.findViewById(R.id.btn_close_tokens);
		tvAcceptedTokens = (TextView) root
			.findViewById(R.id.tokens_in_camera_tv_accepted_tokens);
		btnAcceptSendTokens = (Button) root
			.findViewById(R.id.tip_in_chat_bnt_accept);
		btnCancelSendTokens = (Button) root
			.findViewById(R.id.tip_in_chat_btn_cancel);
		btnChangeProfilePicture = (Button) root
			.findViewById(R.id.btn_edit_profile_picture);
		pbUploadingProfilePicture = root.findViewById(R.id.pb_uploading_profile_picture);
		flCloseShare = root.findViewById(R.id.fl_close_share);

		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		if (getContext().getTheme().resolveAttribute(
			android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(
				tv.data, getResources().getDisplayMetrics());
		}

		camera.setmCallback(this);

		// The age flag comes from the first stored PersonalInfo row; an empty table or any other
		// failure leaves it false, which hides the tokens button and stores false in AppConstant.
		boolean isOver18 = false;
		try {
			sqLite.getAllPersonalInfo().get(0);
			PersonalInfo personInfo = sqLite.getAllPersonalInfo().get(0);
			isOver18 = personInfo.isIamOver();
		} catch (Exception e) {

		}

		AppConstant.setAmOver(isOver18);

		if (!AppConstant.getAmOver()) {
			btnTopTokens.setVisibility(View.GONE);
		} else {
			btnTopTokens.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every touch on the camera layer is consumed; a finger lift sets the focus area, unless the
	 * camera is sliding away or a capture is under review.
	 */
	private void initGestureDetector() {
		rlCamera.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hasFlinged = false;
				if (!isHidingCamera) {
					if (!isReviewingTakenPicture
						&& event.getActionMasked() == MotionEvent.ACTION_UP & !hasFlinged) {
						camera.setFocusArea(event, false);
					}
				}
				return true;
			}
		});
	}

	private void addListeners() {
		btnLogout.setOnClickListener(this);
		llGalleryButton.setOnClickListener(this);
		llCameraButton.setOnClickListener(this);
		llShareProfilePictureButton.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
		btnTopTokens.setOnClickListener(this);
		btnTopSnap.setOnClickListener(this);
		btnChecker.setOnClickListener(this);
		btnCapture.setOnClickListener(this);
		btnCaptureProfile.setOnClickListener(this);
		btnShareProfile.setOnClickListener(this);
		btnCancelProfile.setOnClickListener(this);
		btnVideoRecord.setOnClickListener(this);
		btnSwitchCamera.setOnClickListener(this);
		btnBottomAccept.setOnClickListener(this);
		btnBottomCancel.setOnClickListener(this);
		btnCloseTokensView.setOnClickListener(this);
		btnCancelSendTokens.setOnClickListener(this);
		btnAcceptSendTokens.setOnClickListener(this);
		btnChangeProfilePicture.setOnClickListener(this);
		imgProfile.setOnClickListener(this);
		llVideoNormalAction.setOnClickListener(this);
		llVideoSnapAction.setOnClickListener(this);
		flCloseShare.setOnClickListener(this);

		// These touch listeners only swap the pressed artwork and return false, so the normal
		// click still fires and reaches onClick.
		btnBottomCancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnBottomCancel.setBackgroundResource(R.drawable.ic_cancel_active);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnBottomCancel.setBackgroundResource(R.drawable.ic_cancel);
				}
				return false;
			}
		});

		btnBottomAccept.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnBottomAccept.setBackgroundResource(R.drawable.ic_accept_active);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnBottomAccept.setBackgroundResource(R.drawable.ic_accept);
				}
				return false;
			}
		});

		// Playback starts on finger down, and the play button hides on finger up.
		btnPlayVideo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rlPictureActions.setVisibility(View.GONE);
					btnPlayVideo.setBackgroundResource(R.drawable.ic_video_play_active);
					videoHandler.play();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnPlayVideo.setBackgroundResource(R.drawable.ic_video_play);
					btnPlayVideo.setVisibility(View.GONE);
				}
				return false;
			}
		});

		sVVideoPlayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rlPictureActions.setVisibility(View.GONE);
				videoHandler.switchControllerState();
				return false;
			}
		});

		// A long press on the shutter switches to video mode: the record button replaces the
		// shutter, the device vibrates for 300 ms, counters reset and the normal video option is
		// highlighted. Returning false lets the release still produce a click, which
		// onCaptureClicked then discards through wasLongClick.
		btnCapture.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				wasLongClick = true;
				isReviewingTakenPicture = false;
				btnCapture.setVisibility(View.INVISIBLE);
				btnVideoRecord.setVisibility(View.VISIBLE);
				btnVideoRecord.startAnimation(onePulseAnimation);
				((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).
					vibrate(300L);
				restartVideoRecordVariables(false);
				temporalDisable(btnVideoRecord, onePulseAnimation.getDuration());
				tvPressAndHold.setVisibility(View.INVISIBLE);
				llVideoClicked(llVideoNormalAction);
				return false;
			}
		});

		// A long press on the record button, when not recording, switches back to photo mode in
		// the same way, and the release click is discarded by onVideoRecordClicked.
		btnVideoRecord.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (!camera.isRecording()) {
					wasLongClick = true;
					isReviewingTakenPicture = false;
					btnCapture.setVisibility(View.VISIBLE);
					btnVideoRecord.setVisibility(View.GONE);
					btnCapture.startAnimation(onePulseAnimation);
					((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).
						vibrate(300L);
					llVideoActions.setVisibility(View.GONE);
					temporalDisable(btnCapture, onePulseAnimation.getDuration());
					tvPressAndHold.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});


		etTokensForContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Any text shows the send buttons, expands the panel and mirrors the amount; empty
			// text hides and collapses them. Clearing the field in onCloseTokensClicked therefore
			// also collapses the panel.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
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
			}

			@Override
			public void afterTextChanged(Editable s) {
				String tokens = etTokensForContent.getText().toString();
				// A lone 0 is wiped, so an amount cannot begin with zero: typing 0 leaves the
				// field empty.
				if (tokens != null && tokens.length() == 1 && tokens.equals("0")) {
					etTokensForContent.setText("");
					etTokensForContent.setSelection(0);
				}
			}
		});
		etUsername.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				// Spaces are stripped, and the cursor is moved to the end. Setting the text fires
				// this watcher again, and that second pass finds no spaces and changes nothing.
				// For example, john doe1 becomes johndoe1, which has 8 characters and differs from
				// the stored name, so availability is checked.
				String username = editable.toString().replaceAll(" ", "");
				if (!editable.toString().equals(username)) {
					etUsername.setText(username);
					etUsername.setSelection(username.length());
				}

				if (username.length() > 5 && !username.equals(sqLite.getProfile().getUsername())) {
					userExist(username);
				}

				// The error is cleared on every edit; a taken-name error from userExist arrives
				// later, when its response comes back.
				if (etUsername.getError() != null) {
					etUsername.setError(null);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,
				int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before,
				int count) {

			}
		});

		etPriceProfile.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Spaces are stripped as for the username. The confirm button appears only for a
				// non-empty price outside edit mode, so changing the price alone can be saved with
				// one tap.
				if (!firstInit) {
					String price = editable.toString().replaceAll(" ", "");
					if (!editable.toString().equals(price)) {
						etPriceProfile.setText(price);
						etPriceProfile.setSelection(price.length());
					}

					if (price.length() > 0 && !clickExcl) {
						btnConfirmPrice.setVisibility(View.VISIBLE);
					} else {
						btnConfirmPrice.setVisibility(View.GONE);
					}
				} else {
					firstInit = false;
				}
			}
		});

		btnConfirmPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckerClicked();
			}
		});

	}

	/**
	 * Shows the avatar from the stored relative path when that file exists; otherwise it downloads
	 * the image URL into the Profile Pictures folder under a name generated from the username.
	 */
	private void showProfilePicture() {
		String nameImage = downloadImage.generator(profile.getUsername());
		File fileImage = new File(ManageFolder.rootPath
			+ profile.getPathImage());
		if (fileImage.exists()) {
			downloadImage.showNormal(profile.getPathImage(), imgProfile);
		} else {
			downloadImage.download(profile.getUrlImage(), downloadImage
				.getConfig("TipOn/Profile Pictures", nameImage, true));
		}
	}

	/**
	 * Puts video mode back to the snap option and zeroes the tick counter and the limit; passing
	 * true also hides the video options row.
	 */
	private void restartVideoRecordVariables(boolean hideActionsLayout) {
		llVideoClicked(llVideoSnapAction);
		videoRecordTime = 0;
		maxVideoDuration = 0;
		if (hideActionsLayout) {
			llVideoActions.setVisibility(View.GONE);
		}
	}

	/**
	 * Highlights the chosen option's indicator in white and makes the other transparent; nothing
	 * changes while recording, so the option cannot switch mid-take.
	 */
	private void llVideoClicked(LinearLayout linearLayout) {
		if (!camera.isRecording()) {
			if (linearLayout == llVideoNormalAction) {
				vVideoNormalAction.setBackgroundColor(Color.WHITE);
				vVideoSnapAction
					.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			} else {
				vVideoSnapAction.setBackgroundColor(Color.WHITE);
				vVideoNormalAction
					.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		}
	}

	/**
	 * Local login state is cleared and the host is notified before the activity finishes and the
	 * splash screen opens.
	 */
	public void logout() {
		preferencesManager.putIsLoggedIn(false);
		preferencesManager.clearLogout();
		onLogoutCallback.onLogout();
		getActivity().finish();
		Intent intent = new Intent(getContext(), ActivitySplash.class);
		startActivity(intent);
	}

	/**
	 * Reloads the profile from the database, refreshes the avatar and fields, and resets the
	 * comparison baselines. The price is written only when positive, so a price of 0 leaves the
	 * field and oldPrice as they were.
	 */
	public void updateState() {
		Profile profile = sqLite.getProfile();

		String nameImage = downloadImage.generator(profile.getUsername());
		String pathImage = ManageFolder.rootPath + "TipOn/Profile Pictures/"
			+ nameImage;
		File fileImage = new File(pathImage);
		if (fileImage.exists()) {
			downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage,
				imgProfile);
		} else {
			downloadImage.download(profile.getUrlImage(), downloadImage
				.getConfig("TipOn/Profile Pictures", nameImage, true));
		}

		String state = profile.getState();

		etUsername.setText(profile.getUsername());

		etStatus.setText(state);

		if (profile.getPrice() > 0) {
			oldPrice = profile.getPrice() + "";
			etPriceProfile.setText(oldPrice);
		}

		oldUser = profile.getUsername();
		oldState = profile.getState();
	}

	/**
	 * Needs a network connection. Any social login session is closed, then local logout and the
	 * server logout request run; offline, only an error dialog is shown.
	 */
	private void onLogoutClicked() {
		if (NetworkState.isNetworkConnected(getActivity())) {
			Session session = Session.getActiveSession();
			if (session != null) {
				if (session.isOpened()) {
					session.closeAndClearTokenInformation();
					session.close();
					logout();
					logOutService();
				} else {
					session.closeAndClearTokenInformation();
					session.close();
					logout();
					logOutService();
				}
			} else {
				logout();
				logOutService();
			}
		}else if (isAdded()) {
			new SweetAlertDialog(getActivity(),
				SweetAlertDialog.ERROR_TYPE)
				.setTitleText(
					getActivity().getString(R.string.error))
				.setContentText(
					getActivity().getString(
						R.string.no_connection)).show();
		}
	}

	/**
	 * Opens edit mode for status and price. The username becomes editable only when the profile
	 * shows it has not been changed before.
	 */
	private void onEditClicked() {
		etPriceProfile.setEnabled(true);
		clickExcl = true;
		btnConfirmPrice.setVisibility(View.GONE);

		etStatus.setEnabled(true);
		etStatus.setFocusable(true);
		etStatus.setFocusableInTouchMode(true);
		etStatus.requestFocus();
		etStatus.setSelection(etStatus.getText().length());

		InputMethodManager imm = (InputMethodManager) getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(etStatus, InputMethodManager.SHOW_IMPLICIT);

		btnEdit.setVisibility(View.GONE);

		btnChangeProfilePicture.setVisibility(View.VISIBLE);
		btnChecker.setVisibility(View.VISIBLE);

		Profile profile = sqLite.getProfile();
		if (profile.getUserNameChanged()) {
			etUsername.setFocusable(false);
			etUsername.setFocusableInTouchMode(false);
		} else {
			etUsername.setFocusable(true);
			etUsername.setFocusableInTouchMode(true);
			etUsername.requestFocus();
			etUsername.setSelection(etUsername.getText().length());
		}
	}

	/**
	 * Sends at most one request chain. A username change goes first, and on success updateUser
	 * chains into updateStatePrice; otherwise only a changed status or price is sent; with nothing
	 * changed the dialog just closes. The fields return to view mode at once, before any response.
	 */
	private void onCheckerClicked() {

		if (!progressDialog.isAdded())
			progressDialog.show(getActivity().getSupportFragmentManager(), null);

		final String newUser = etUsername.getText().toString();
		final String newStatus = etStatus.getText().toString();
		final String newPrice = etPriceProfile.getText().toString();

		if (!oldUser.equals(newUser)) {
			updateUser(newUser, newPrice, newStatus);

		} else if (!oldPrice.equals(newPrice) || !newStatus.equals(oldState)) {

			updateStatePrice(newPrice, newStatus);

		} else {
			// No state/price update needed.
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {

			}
		}

		btnEdit.setVisibility(View.VISIBLE);

		btnChangeProfilePicture.setVisibility(View.GONE);
		btnChecker.setVisibility(View.GONE);

		// Set again so that price text written later by a server response does not reveal the
		// confirm button.
		firstInit = true;
		clickExcl = false;
		btnConfirmPrice.setVisibility(View.GONE);

		etUsername.clearFocus();
		etUsername.setFocusable(false);
		etUsername.setFocusableInTouchMode(false);

		etStatus.clearFocus();
		etStatus.setFocusable(false);
		etStatus.setFocusableInTouchMode(false);
		etPriceProfile.clearFocus();
		btnChecker.requestFocus();
		btnConfirmPrice.setVisibility(View.GONE);
		startHidingKeyboard();
	}

	/**
	 * Sends the username twice, as username and confirm_username. On success the name is saved to
	 * preferences and the database, and the status and price update follows; a taken name shows
	 * the exists dialog, and any other failure restores oldUser and shows the generic error.
	 */
	private void updateUser(final String newUser, final String newPrice, final String newStatus) {

		etPriceProfile.setEnabled(false);

		try {
			JSONObject jsonUser = new JSONObject();
			jsonUser.put("username", newUser);
			jsonUser.put("confirm_username", newUser);

			Projectile.start()
				.method(Method.PUT)
				.target(Routes.USER_NAME)
				.body(jsonUser)
				.header("Content-Type", "application/json")
				.header(
					"Authorization",
					"Bearer "
						+ preferencesManager
						.getDeprecatedToken())
				.response(new ResponseListener() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject data = response
								.getJSONObject("data");
							boolean success = data
								.getBoolean("success");

							if (success) {

								preferencesManager.setUsername(newUser);
								oldUser = newUser;
								profile.setUsername(newUser);
								etUsername.setText(newUser);
								sqLite.insertOrUpdateProfile(profile);

								updateStatePrice(newPrice, newStatus);
							} else {
								etUsername
									.setText(oldUser);
								boolean exits = data.getBoolean("exist");
								if (exits) {
									if (isAdded()) {
										initSweetAlert(
											SweetAlertDialog.ERROR_TYPE,
											getActivity().getString(R.string.exits_user),
											"");
									}
								} else {
									showError();
								}

							}
						} catch (Exception e) {
							etUsername.setText(oldUser);
							showError();
						}

					}

					@Override
					public void onError(JSONObject error) {
						etUsername.setText(oldUser);
						showError();

					}
				}).fire();
		} catch (JSONException e) {
			showError();
		}
	}

	/**
	 * Empty price text is sent as 0. The body holds only the changed keys: for example, old price
	 * 5, new price 8 and the same status give a body with price 8 alone. Success needs the text OK
	 * at msg.msg in the response.
	 */
	private void updateStatePrice(final String newPrice, final String newStatus) {

		int price = 0;
		if (!newPrice.equals("")) {
			price = Integer.parseInt(newPrice);
		}

		if (!oldPrice.equals(newPrice) || !newStatus.equals(oldState)) {
			try {
				JSONObject jsonUser = new JSONObject();
				if(!oldPrice.equals(newPrice)){
					jsonUser.put("price", price);

				}
				if(!oldState.equals(newStatus)){
					jsonUser.put("state", newStatus);

				}

				final int finalPrice = price;
				Projectile.start()
					.method(Method.PUT)
					.target(Routes.USER_PROFILE)
					.header("Content-Type", "application/json")
					.header(
						"Authorization",
						"Bearer "
							+ preferencesManager
							.getDeprecatedToken())
					.body(jsonUser)
					.response(new ResponseListener() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								JSONObject msg = response.getJSONObject("msg");
								String suc = msg.getString("msg");

								if (suc.equals("OK")) {

									profile.setState(newStatus);
									profile.setPrice(finalPrice);
									oldPrice = newPrice;
									oldState = newStatus;
									sqLite.insertOrUpdateProfile(profile);

									etStatus.setText(newStatus);
									etPriceProfile.setText(newPrice);

									if (progressDialog != null) {
										try {
											progressDialog.dismiss();
										} catch (Exception e1) {

										}
									}
								} else {
									etStatus.setText(oldState);
									etPriceProfile.setText(oldPrice);
									showError();
								}

							} catch (Exception e) {
								etStatus.setText(oldState);
								etPriceProfile.setText(oldPrice);
								showError();
							}

						}

						@Override
						public void onError(JSONObject error) {
							showError();
							etStatus.setText(oldState);
							etPriceProfile.setText(oldPrice);
						}
					}).fire();
			} catch (JSONException e) {
				showError();
			}
		} else {
			if (isAdded()) {
				initSweetAlert(SweetAlertDialog.SUCCESS_TYPE,
					getActivity()
						.getString(R.string.profile_update), "");
			}

			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e1) {

				}
			}
		}
	}

	/**
	 * The progress dialog is dismissed first; both steps swallow exceptions so a call after
	 * detach, when getActivity may be null, does not crash.
	 */
	public void showError() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e1) {

			}
		}

		try {
			new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
				.setTitleText(
					getActivity().getString(R.string.server_down))
				.setContentText(
					getActivity().getString(R.string.sweet_alert_something_error))
				.show();
		} catch (Exception ex) {

		}

	}

	/**
	 * The alert is shown only while attached, but the progress dialog is dismissed in either case.
	 */
	private void initSweetAlert(int alertType, String title,
								String errorDescription) {
		if (isAdded()) {
			new SweetAlertDialog(getActivity(), alertType)
				.setTitleText(title).setContentText(errorDescription)
				.show();
		}

		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e1) {

			}
		}
	}

	public void onGalleryClicked() {
		try {
			startGalleryIntent(MEDIA_PICKER_SELECT);

		} catch (ActivityNotFoundException anfe) {

		}
	}

	/**
	 * Toggles the camera using the normal 16:9 ratio with drawing enabled.
	 */
	private void onCameraClicked() {
		TLog.e("PUTA", "Pondrá la cámara en widescreen");
		onCameraClicked(16.0 / 9, true);
	}

	/**
	 * switchCamera returns the new camera id, which picks the icon. The button is locked for 1000
	 * ms except in the share flow, where onCameraPreviewStarted calls this on its own.
	 */
	public void onSwitchCameraClicked() {
		int actualCamera = camera.switchCamera();
		if (actualCamera == 0) {
			btnSwitchCamera
				.setBackgroundResource(R.drawable.ic_camera_rear);
		} else {
			btnSwitchCamera
				.setBackgroundResource(R.drawable.ic_camera_front);
		}
		if (!isSharingProfile) {
			temporalDisable(btnSwitchCamera, 1000);
		}
	}

	/**
	 * captureImage only reports whether a capture began; the image arrives later through
	 * onPictureTaken. The shutter stays disabled for the 300 ms slide-out and the switch button
	 * for 200 ms.
	 */
	public void onCaptureClicked() {
		if (!wasLongClick) {
			boolean wasTaken = camera.captureImage();

			if (wasTaken) {
				showRecentCameraPicture();
				pictureFromCamera = true;
				isReviewingTakenPicture = true;
				btnTopTokens.startAnimation(continuousPulseAnimation);
				temporalDisable(btnCapture, hideCameraAnimation.getDuration());
				temporalDisable(btnSwitchCamera,
					hideAlphaAnimation.getDuration());
			}
		} else {
			wasLongClick = false;
		}
	}

	/**
	 * Same as onCaptureClicked, minus the long-click check and the tokens pulse, which the share
	 * flow does not use.
	 */
	private void onCaptureProfileClicked() {
		boolean wasTaken = camera.captureImage();

		if (wasTaken) {
			showRecentCameraPicture();
			pictureFromCamera = true;
			isReviewingTakenPicture = true;
			temporalDisable(btnCapture, hideCameraAnimation.getDuration());
			temporalDisable(btnSwitchCamera,
				hideAlphaAnimation.getDuration());
		}
	}

	/**
	 * Goes through onAcceptClicked, so the framed picture is compressed and then handed to
	 * shareProfilePicture from onImageCompressed.
	 */
	private void onShareProfileClicked() {
		onAcceptClicked();
	}

	/**
	 * onCancelProfileClicked clears isReviewingTakenPicture through onCancelClicked, so the
	 * following onBackPressed closes the camera. The compressed file is then offered to other apps
	 * as an image stream.
	 */
	private void shareProfilePicture(String path) {
		rlShareCancel.setVisibility(View.GONE);
		onCancelProfileClicked();
		onBackPressed();

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/*");

		String pathToFile = ManageFolder.rootPath + path;
		shareIntent.putExtra(
			Intent.EXTRA_STREAM,
			Uri.fromFile(new File(pathToFile)));


		startActivity(Intent.createChooser(shareIntent,
			getResources().getString(R.string.share)));

	}

	/**
	 * Restores the overlay and the profile shutter so another framed picture can be taken.
	 */
	private void onCancelProfileClicked() {
		rlShareCancel.setVisibility(View.GONE);
		rlCameraOverlay.findViewById(R.id.iv_overlay).setVisibility(View.VISIBLE);
		btnCaptureProfile.setVisibility(View.VISIBLE);
		rlCameraOverlay.setVisibility(View.VISIBLE);
		onCancelClicked();
	}

	/**
	 * Toggles recording; recordVideo returns true when recording has just started. A null video
	 * path shows the unexpected error. Stopping shows the player and starts compression; starting
	 * runs the progress animation and the per-second timer.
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
				maxVideoDuration = CameraPreview.VIDEO_DURATION;

				if (!isRecording) {
					if (videoRecordTimer != null) {
						videoRecordTimer.cancel();
						videoRecordTimer.purge();
					}
					recordAnimation.cancel();
					pbCircular.setProgress(0);
					isReviewingTakenPicture = true;
					llVideoActions.setVisibility(View.GONE);

					((MainActivity) mCallback).exitImmersive();
					rlVideoFullscreen.setVisibility(View.VISIBLE);
					sVVideoPlayer.setVisibility(View.VISIBLE);
					btnPlayVideo.setVisibility(View.VISIBLE);
					btnTopTokens.startAnimation(continuousPulseAnimation);
					btnSwitchCamera.setEnabled(true);

					rlCameraBottomButtons.startAnimation(hideBottomButtonsAnimation);
					btnSwitchCamera.setVisibility(View.VISIBLE);
					btnVideoRecord.setTag("rec");

					videoHandler
						.setVideoPath(ManageFolder.rootPath + lastVideoPath);
					videoHandler.init(getActivity(), sVVideoPlayer, this, true);

					File video = new File(ManageFolder.rootPath + lastVideoPath);
					startVideoCompression(video);
				} else {
					recordAnimation.start();

					videoRecordTime = 0;
					videoRecordTimer = new Timer();
					// The first tick comes after 1000 ms and then once a second, each on the UI
					// thread. Once videoRecordTime reaches maxVideoDuration the method calls
					// itself to stop, so a limit of 10 would end the recording on the tenth tick.
					videoRecordTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									videoRecordTime++;
									if (videoRecordTime >= maxVideoDuration) {
										onVideoRecordClicked();
										videoRecordTimer.cancel();
									}
								}
							});
						}
					}, 1000, 1000);

					getActivity().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
	 * The dialog opens at the current timer value and reports the choice through onTimeSelected.
	 */
	private void onSnapClicked() {
		CustomDialog dialog = new CustomDialog(getActivity());
		dialog.setCallback(this);
		dialog.setValue(timer);
		dialog.show();
	}

	/**
	 * Accept and cancel are hidden while the token panel is open, so the user first confirms or
	 * closes the amount.
	 */
	private void onTokensClicked() {
		rlPictureActionsTopButtons.setVisibility(View.GONE);
		rlTokensInCamera.setVisibility(View.VISIBLE);
		btnBottomAccept.setVisibility(View.GONE);
		btnBottomCancel.setVisibility(View.GONE);

		etTokensForContent.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(etTokensForContent, 1);
	}

	/**
	 * Hides the keyboard, closes the panel and restores the review buttons; clearing the text also
	 * collapses the expandable part through the tokens watcher.
	 */
	private void onCloseTokensView() {
		InputMethodManager imm = (InputMethodManager) getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 1);
		imm.hideSoftInputFromInputMethod(etTokensForContent.getWindowToken(), 0);

		startClosingKeyboard();
		etTokensForContent.clearFocus();
		rlExpandableTokensInCamera.setVisibility(View.GONE);

		rlTokensInCamera.setVisibility(View.GONE);

		btnBottomAccept.setVisibility(View.VISIBLE);
		btnBottomCancel.setVisibility(View.VISIBLE);
		etTokensForContent.setText("");
		rlPictureActionsTopButtons.setVisibility(View.VISIBLE);
	}

	private void showUnexpectedError() {
		if (isAdded()) {
			Toast.makeText(getActivity(), getResources().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Files over 30,000,000 bytes are compressed and smaller ones are uploaded as they are: a 45
	 * MB video is compressed and a 12 MB one is not. Building the plugin checks that the muxer
	 * library exists; other exceptions still try compression.
	 */
	private void startVideoCompression(File video) {
		if (video.length() > 0 && video.length() > 30000000) {
			willCompressVideo = true;
			final String videoUri = new File(ManageFolder.rootPath + lastVideoPath).toURI().toString();

			try {
				// Fails with NoClassDefFoundError when the muxer library is unavailable
				MediaMuxerPlugin mediaMuxer = new MediaMuxerPlugin("archivo", 1);
				GlobalApplication.getInstance().startCompression(
					videoUri,
					camera.getUsedOrientation(), 0);

			} catch (NoClassDefFoundError ex) {
				willCompressVideo = false;
				GlobalApplication.getInstance().uploadWithoutCompression(
					ManageFolder.rootPath + lastVideoPath, 0);
			} catch (Exception ex) {
				GlobalApplication.getInstance().startCompression(
					videoUri,
					camera.getUsedOrientation(), 0);

			}

		} else {
			// video < 30 mb, no compresion necesaria.
			willCompressVideo = false;
			GlobalApplication.getInstance().uploadWithoutCompression(
				ManageFolder.rootPath + lastVideoPath, 0);
		}
	}

	/**
	 * Toggles the camera layer. The permission check comes first, and canClickCameraButton blocks
	 * a second toggle until showCamera or hideCamera releases it. An open camera is closed and
	 * left at NONE; otherwise the camera opens, and its preview starts here only when the surface
	 * already exists.
	 */
	private void onCameraClicked(double cameraRatio, boolean drawingEnabled) {
		if (camera.checkPermissions()) {
			camera.finishConstruction("off", cameraRatio, drawingEnabled);
			changingProfilePicture = false;

			if (canClickCameraButton) {
				boolean temp = false;
				canClickCameraButton = false;
				if (actualLayout == Layouts.CAMERA) {
					temp = true;
				}

				hideActualShownLayout(true);
				if (!temp) {
					actualLayout = Layouts.CAMERA;
					rlFullScreenImage.setVisibility(View.GONE);
					if (surfaceTextureIsAvailable) {
						startCameraPreviewInThread();
					}

					if (camera.getActualCameraId() == 1) {
						btnSwitchCamera.setBackgroundResource(R.drawable.ic_camera_rear);
					}

					showCamera();
				} else {
					actualLayout = Layouts.NONE;
				}
			}
		}

	}

	/**
	 * Sets up the overlay and the profile shutter, then opens a 4:3 preview without drawing and
	 * marks the share flow.
	 */
	private void onProfileCameraClicked() {
		if (camera.checkPermissions()) {
			rlCameraOverlay.findViewById(R.id.iv_overlay).setVisibility(View.VISIBLE);
			btnCaptureProfile.setVisibility(View.VISIBLE);
			btnSwitchCamera.setVisibility(View.GONE);
			tvPressAndHold.setVisibility(View.GONE);
			btnCapture.setVisibility(View.GONE);
			onCameraClicked(4.0 / 3, false);
			rlCameraOverlay.setVisibility(View.VISIBLE);
			isSharingProfile = true;
		}
	}

	/**
	 * The visible video player decides whether a video or an image is accepted. Outside the share
	 * flow the camera is closed and the review state reset; in the share flow onImageCompressed
	 * and shareProfilePicture do that cleanup.
	 */
	private void onAcceptClicked() {
		((MainActivity) getActivity()).unBlockDrawer();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (sVVideoPlayer.getVisibility() == View.VISIBLE) {
			onVideoAccepted();
		} else {

			onImageAccepted();
		}
		if (!isSharingProfile) {
			mCallback.onSetHalfScreen();
			if (actualLayout == Layouts.CAMERA) {
				onCameraClicked();
			}

			btnTopSnap.setBackgroundResource(R.drawable.ic_timer);
			tvAcceptedTokens.setVisibility(View.GONE);
			isReviewingTakenPicture = false;
			rlPictureActions.startAnimation(hideAlphaAnimation);
			onCloseTokensClicked();
			rlFullScreenImage.setVisibility(View.GONE);
			actualLayout = Layouts.NONE;

			temporarilyDisableImageActionButtons();
		}
	}

	private void onVideoAccepted() {
		String videoPath;

		// The compressed file is expected next to the original with dcd before the extension, so
		// clip.mp4 becomes clipdcd.mp4; other extensions keep the original path.
		if (willCompressVideo) {
			if (lastVideoPath.contains(".mp4")) {
				videoPath = lastVideoPath.replace(".mp4", "dcd.mp4");
			} else if (lastVideoPath.contains(".3gp")) {
				videoPath = lastVideoPath.replace(".3gp", "dcd.3gp");
			} else {
				videoPath = lastVideoPath;
			}
		} else {
			videoPath = lastVideoPath;
		}

		int selectedTokens = 0;
		if (!tvAcceptedTokens.getText().toString().equals("")) {
			selectedTokens = Integer.parseInt(tvAcceptedTokens.getText().toString());
		}

		tokens = selectedTokens;
		tvAcceptedTokens.setText("");

		Bitmap thumbnail;
		String thumbnailEnding;
		thumbnail = ThumbnailUtils.createVideoThumbnail(ManageFolder.rootPath + lastVideoPath,
				MediaStore.Video.Thumbnails.MINI_KIND);
		thumbnailEnding = ".jpg";

		// The thumbnail is taken from the original video; when that file is gone it comes from the
		// compressed one and the name ends in dcd.jpg instead.
		if (!new File(ManageFolder.rootPath + lastVideoPath)
			.exists()) {
			thumbnail = ThumbnailUtils.createVideoThumbnail(
				ManageFolder.rootPath + videoPath,
				MediaStore.Video.Thumbnails.MINI_KIND);
			thumbnailEnding = "dcd.jpg";
		}

		String extension = "THUMBNAIL-" + lastVideoName
			+ thumbnailEnding;

		File file = new File(ManageFolder.rootPath
			+ "TipOn/Media/Videos/Thumbnail", extension);

		OutputStream fout = null;
		try {
			fout = new FileOutputStream(file);

			thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		ProfileMedia profileMedia = new ProfileMedia(0, "0", "0",
				"TipOn/Media/Videos/Thumbnail/" + extension, "",
				0, tokens, 0, 0, false,
			etDescription.getText()
			.toString(), 0);

		// The media entry carrying the thumbnail, tokens and description is queued with the
		// application, and a placeholder appears in the gallery until the upload result refreshes
		// it.
		GlobalApplication.getInstance().canUpload(profileMedia);

		adapter.addLoadingVideo(ManageFolder.rootPath);
		etDescription.setText("");

		videoHandler.stopAndReleaseVideo();
		rlVideoFullscreen.setVisibility(View.GONE);
		sVVideoPlayer.setVisibility(View.GONE);
		btnPlayVideo.setVisibility(View.GONE);
		camera.setVisibility(View.VISIBLE);
	}


	/**
	 * A video under review is released and its compression, keyed by the original file's URI, is
	 * stopped. A gallery image simply closes its layer; otherwise the camera preview restarts for
	 * another capture. The review state is then reset and the buttons are locked for a second.
	 */
	private void onCancelClicked() {
		if (sVVideoPlayer.getVisibility() == View.VISIBLE) {
			videoHandler.stopAndReleaseVideo();
			rlVideoFullscreen.setVisibility(View.GONE);
			sVVideoPlayer.setVisibility(View.GONE);
			btnPlayVideo.setVisibility(View.GONE);
			camera.setVisibility(View.VISIBLE);

			String videoUri = new File(ManageFolder.rootPath + lastVideoPath).toURI().toString();
			GlobalApplication.getInstance().stopCompression(videoUri);
			mCallback.onSetHalfScreen();

			restartVideoRecordVariables(false);
		}
		tvAcceptedTokens.setVisibility(View.GONE);
		if (actualLayout == Layouts.GALLERY) {
			((MainActivity) getActivity()).unBlockDrawer();
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mCallback.onSetHalfScreen();
			actualLayout = Layouts.NONE;
		} else {
			startCameraPreviewInThread();
			hidePicture();
			mCallback.onSetFullScreen();
		}

		onCloseTokensClicked();
		etDescription.setText("");
		tvAcceptedTokens.setText("");
		if (rlPictureActions.getVisibility() == View.VISIBLE) {
			rlPictureActions.startAnimation(hideAlphaAnimation);
		}
		btnTopSnap.setBackgroundResource(R.drawable.ic_timer);
		isReviewingTakenPicture = false;
		btnCaptureProfile.setVisibility(View.VISIBLE);

		rlFullScreenImage.setVisibility(View.GONE);

		temporarilyDisableImageActionButtons();
	}

	/**
	 * Clearing the text also runs the tokens watcher, which hides and collapses the panel.
	 */
	private void onCloseTokensClicked() {
		llBtnsSend.setVisibility(View.GONE);
		etTokensForContent.setText("");
		expandableInTokens.collapse();
	}

	/**
	 * Only a positive amount is accepted. It is copied into tvAcceptedTokens, where the accept
	 * handlers read it, and the tokens button stops pulsing.
	 */
	private void onAcceptSendTokensClicked() {
		if (!etTokensForContent.getText().toString().equals("")
			&& Integer.parseInt(etTokensForContent.getText().toString()) > 0) {
			startClosingKeyboard();

			tvAcceptedTokens.setText(etTokensForContent.getText());
			tvAcceptedTokens.setVisibility(View.VISIBLE);
			btnTopTokens.getAnimation().cancel();
			onCloseTokensView();
		}
	}

	private void onChangeProfilePictureClicked() {
		startGalleryIntent(IMAGE_PROFILE_SELECT);
	}

	/**
	 * The profile is reloaded first; with no image URL the picker opens instead of the full-screen
	 * viewer.
	 */
	private void onImageProfileClicked() {
		profile = sqLite.getProfile();

		if (!profile.getUrlImage().equals("")) {
			ArrayList<ActivityFullScreenImage.ContentGallery> mediaPaths = new ArrayList<>();

			mediaPaths.add(new ActivityFullScreenImage.ContentGallery(profile.getPathImage(), 0, profile.getPathImage(), false, true, 0));

			Intent intentFullscreen = new Intent(getActivity(), ActivityFullScreenImage.class);
			intentFullscreen.putParcelableArrayListExtra("gallery", mediaPaths);
			intentFullscreen.putExtra("profilePicture", true);
			intentFullscreen.putExtra("position", 0);
			intentFullscreen.putExtra("isMyProfile", true);

			startActivity(intentFullscreen);
		} else {
			onChangeProfilePictureClicked();
		}
	}

	/**
	 * The media picker code asks for images and videos through EXTRA_MIME_TYPES; any other code
	 * asks for images only. When no app can handle the intent, a toast is shown.
	 */
	private void startGalleryIntent(int code) {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		if (code == MEDIA_PICKER_SELECT) {
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
		} else {
			intent.setType("image/*");
		}

		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivityForResult(intent, code);

		} else {
			if (isAdded()) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.no_app_filter), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fire-and-forget: both callbacks are empty, so the result of the logout request is ignored.
	 */
	public void logOutService() {
		Projectile.start()
			.method(Method.POST)
			.target(Routes.LOGOUT)
			.header("Content-Type", "application/json")
			.header(
				"Authorization",
				"Bearer "
					+ preferencesManager
					.getDeprecatedToken())
			.response(new ResponseListener() {
				@Override
				public void onResponse(JSONObject response) {

				}

				@Override
				public void onError(JSONObject error) {

				}
			}).fire();
	}

	/**
	 * Opens the review layer full screen. A gallery image is loaded from its path; camera bytes
	 * are decoded with the current orientation and the front-camera flag, and in the share flow
	 * they are framed by getOverlayedPicture.
	 */
	private void showPicture(boolean imageFromGallery, byte[] imageByteArray, boolean fromFrontCamera) {
		((MainActivity) getActivity()).blockDrawer();
		mCallback.onSetFullScreen();
		isReviewingTakenPicture = true;

		if (changingProfilePicture) {
			etDescription.setVisibility(View.GONE);
		} else {
			etDescription.setVisibility(View.VISIBLE);
		}

		if (imageFromGallery) {
			new DownloadImage().showFile(selectedGalleryPicture, ivFullScreenImage);
			rlFullScreenImage.setVisibility(View.VISIBLE);
			rlPictureActions.setVisibility(View.VISIBLE);
			actualLayout = Layouts.GALLERY;
			((MainActivity) mCallback).exitImmersive();
		} else {
			try {
				Bitmap picture = FilePicker.decodeBitmapOrientation(imageByteArray,
					camera.getUsedOrientation(), fromFrontCamera);
				if (isSharingProfile) {
					overlayedBitmap = getOverlayedPicture(picture);
					ivFullScreenImage.setImageBitmap(overlayedBitmap);
				} else {
					ivFullScreenImage.setImageBitmap(picture);
					((MainActivity) mCallback).exitImmersive();
				}
				rlCameraOverlay.findViewById(R.id.iv_overlay).setVisibility(View.GONE);
				rlCameraOverlay.setVisibility(View.GONE);
				rlFullScreenImage.setVisibility(View.VISIBLE);
				changeCameraButtons();
			} catch (Exception ex) {

			}
		}

		btnTopTokens.startAnimation(continuousPulseAnimation);
	}

	public void setCameraFullScreen() {
	}

	/**
	 * Only the camera layer needs teardown here; the state always ends at NONE.
	 */
	public void hideActualShownLayout(boolean clearAnim) {
		if (actualLayout == Layouts.CAMERA) {
			hideCamera();
		}
		actualLayout = Layouts.NONE;
	}

	/**
	 * Puts the camera controls back into photo mode, ends the share flow, releases the camera and
	 * makes the camera button clickable again.
	 */
	private void hideCamera() {
		getActivity().getWindow().clearFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		((MainActivity) getActivity()).unBlockDrawer();
		tvPressAndHold.setVisibility(View.VISIBLE);
		btnCapture.setVisibility(View.VISIBLE);
		btnSwitchCamera.setVisibility(View.VISIBLE);
		btnVideoRecord.setVisibility(View.GONE);
		rlCameraOverlay.setVisibility(View.GONE);
		isSharingProfile = false;
		rlCamera.setVisibility(View.GONE);
		mCallback.onSetHalfScreen();
		camera.releaseCameraAndPreview();
		canClickCameraButton = true;
	}

	/**
	 * Keeps the screen on and blocks the drawer while the camera shows. The camera button becomes
	 * clickable again after the 320 ms length of the show animation.
	 */
	private void showCamera() {
		getActivity().getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		((MainActivity) getActivity()).blockDrawer();
		camera.setVisibility(View.VISIBLE);
		rlCameraBottomButtons.setVisibility(View.VISIBLE);
		rlCamera.setVisibility(View.VISIBLE);

		mCallback.onSetFullScreen();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				canClickCameraButton = true;
			}
		}, showCameraAnimation.getDuration());
	}

	private void hidePicture() {
		rlFullScreenImage.setVisibility(View.GONE);
		camera.setVisibility(View.VISIBLE);
	}

	/**
	 * The touch must lie more than 130 px inside the top edge and above the bottom buttons, and
	 * more than 130 px inside both side edges. For example, with the buttons at y 1700 and width
	 * 1080, a touch at 500,500 is inside, and a touch at y 1600 is not, because 1730 is not below
	 * 1700.
	 */
	private boolean touchInsideEnabledSurface(MotionEvent event) {
		boolean isInside = false;
		float xPointer = event.getRawX();
		float yPointer = event.getRawY();

		if (yPointer + 130 < rlCameraBottomButtons.getY()
			&& yPointer - 130 > 0) {
			isInside = true;
		}
		if (xPointer + 130 < rlCameraBottomButtons.getX()
			+ rlCameraBottomButtons.getWidth()
			&& xPointer - 130 > 0) {
		} else {
			isInside = false;
		}
		return isInside;
	}

	/**
	 * The record progress runs from 1 to 100 over 120,000 ms. The listeners chain the button
	 * swaps: the fading bottom buttons bring in the review actions, and the fading review actions
	 * bring the camera buttons back.
	 */
	private void initAnimations(View root) {

		recordAnimation = ObjectAnimator.ofInt(pbCircular, "progress", 1, 100);
		recordAnimation.setDuration(120000);
		recordAnimation.setInterpolator(new DecelerateInterpolator());

		continuousPulseAnimation = AnimationUtils.loadAnimation(getActivity(),
			R.anim.continuous_pulse);
		onePulseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.one_pulse);

		hideAlphaAnimation = new AlphaAnimation(1, 0);
		hideAlphaAnimation.setDuration(200);

		showCameraAnimation = new TranslateAnimation(0, 0, metrics.heightPixels, 0);
		showCameraAnimation.setDuration(320);

		hideCameraAnimation = new TranslateAnimation(0, 0, 0, metrics.heightPixels);
		hideCameraAnimation.setDuration(300);

		showWithAlphaAnimation = new AlphaAnimation(0, 1);
		showWithAlphaAnimation.setDuration(200);

		hideBottomButtonsAnimation = new AlphaAnimation(1, 0);

		hideBottomButtonsAnimation.setDuration(200);
		hideBottomButtonsAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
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
				rlPictureActions.setVisibility(View.GONE);
				rlCameraBottomButtons.setVisibility(View.VISIBLE);
				rlCameraBottomButtons.startAnimation(showWithAlphaAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		hideCameraAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isHidingCamera = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rlCamera.setVisibility(View.INVISIBLE);
				isHidingCamera = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	/**
	 * Only starts the fade; the animation's end listener calls changeCameraButtons to show the
	 * review controls.
	 */
	private void showRecentCameraPicture() {
		rlCameraBottomButtons.startAnimation(hideBottomButtonsAnimation);
	}

	/**
	 * The normal flow swaps the camera buttons for the review actions; the share flow swaps the
	 * profile shutter for the share and cancel pair.
	 */
	private void changeCameraButtons() {
		if (!isSharingProfile) {
			rlCameraBottomButtons.setVisibility(View.GONE);
			rlPictureActions.setVisibility(View.VISIBLE);
			rlPictureActions.startAnimation(showWithAlphaAnimation);
		} else {
			btnCaptureProfile.setVisibility(View.GONE);
			rlShareCancel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The result arrives in onImageCompressed. A framed share picture is rotated by -90 degrees
	 * and encoded as PNG, then passed with orientation 0 and camera 0; normal camera bytes keep
	 * their recorded orientation and camera id; gallery images are compressed from their path. Any
	 * failure shows the unexpected error.
	 */
	private void onImageAccepted() {
		try {
			ImageCompresser compWrapper = new ImageCompresser(this,
				"TipOn/Media/Images/Profile");
			if (pictureFromCamera) {
				if (isSharingProfile) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					Matrix matrix = new Matrix();
					matrix.postRotate(-90);
					overlayedBitmap = Bitmap.createBitmap(overlayedBitmap, 0, 0, overlayedBitmap.getWidth(), overlayedBitmap.getHeight(), matrix, true);
					overlayedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

					byte[] byteArray = stream.toByteArray();

					try {
						stream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					overlayedBitmap.recycle();
					overlayedBitmap = null;
					compWrapper.startCompression(byteArray, 0, 0);
				} else {
					byte[] byteArray = camera.getLastImageByteArray();
					compWrapper.startCompression(byteArray,
						camera.getUsedOrientation(), camera.getActualCameraId());
				}
			} else {
				compWrapper.startCompression(selectedGalleryPicture);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			showUnexpectedError();
		}
	}

	/**
	 * Each call starts the preview on a new background thread.
	 */
	private void startCameraPreviewInThread() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				camera.startCameraPreview();
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * The upload id profile_picture is what uploadReceiver checks to route the result to
	 * profilePictureUploaded. The spinner shown here is hidden there or in onUploadError.
	 */
	public void uploadProfilePicture() {
		try {
			final String extension = ".jpeg";
			MultipartUploadRequest request =
				new MultipartUploadRequest(getActivity(), "profile_picture",
					Routes.PROFILE_PHOTO);
			request.addHeader(
					"Authorization",
					"Bearer "
						+ preferencesManager.getDeprecatedToken())
				.setMethod("PUT")
				.addFileToUpload(ManageFolder.rootPath + imagePath, "photo",
					"file" + extension, "image/jpeg")
				.startUpload();
			pbUploadingProfilePicture.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		timer = 0;
	}

	/**
	 * Posts only when myProfile is set, under upload id custom_id, after adding a loading
	 * placeholder. typo is 1 when tokens is above 0 and 0 otherwise, so 5 tokens send cost 5 and
	 * typo 1.
	 */
	public void uploadPictureToMyProfile() {
		try {
			if (myProfile) {
				adapter.addLoadingImage(ManageFolder.rootPath + imagePath);
				final String extension = ".jpeg";
				String typo;
				if (tokens > 0) {
					typo = "1";
				} else {
					typo = "0";
				}
				new MultipartUploadRequest(getActivity(), "custom_id",
					Routes.PHOTOS)
					.addHeader(
						"Authorization",
						"Bearer "
							+ preferencesManager.getDeprecatedToken())
					.addFileToUpload(ManageFolder.rootPath + imagePath, "file",
						"file" + extension, "image/jpeg")
					.addParameter("galleryName", "general")
					.addParameter("size", "original")
					.addParameter("description",
						""
							+ etDescription.getText()
							.toString()).addParameter("cost", "" + tokens)
					.addParameter("typo", typo).startUpload();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		timer = 0;
	}

	/**
	 * One upload under id massive_id carries every selected contact; a successful result falls
	 * into the image refresh branch of uploadReceiver. A local outgoing message is then stored for
	 * each contact, so three contacts give one request and three rows.
	 */
	public void sendMassiveMessage() {
		try {
			if (mSelectedContacts.size() > 0) {

				final String extension = ".jpeg";
				new MultipartUploadRequest(getActivity(), "massive_id",
					Routes.MASSIVE)
					.addHeader(
						"Authorization",
						"Bearer "
							+ preferencesManager.getDeprecatedToken())
					.addFileToUpload(ManageFolder.rootPath + imagePath, "file",
						"file" + extension, "image/jpeg")
					.addParameter("type", "file")
					.addParameter("id", UUID.randomUUID().toString())
					.addParameter(
						"text",
						etDescription.getText().toString())
					.addArrayParameter("members[]", mSelectedContacts)
					.addParameter("destroy", "" + timer)
					.addParameter("tokens", "" + tokens)
					.addParameter("encrypted", "true").startUpload();

				// Inserta cada mensaje en la base de datos cliente correspondiente a todos los contactos.

				for (int i = 0; i < mSelectedContacts.size(); i++) {
					Message message = new Message.BuilderMessage(Message.IMAGE_OUT)
						.setUIDSender(preferencesManager.getUserUID())
						.setUIDReceiver(mSelectedContacts.get(i))
						.setMediaPath(imagePath)
						.setMediaName("nombre_cualquiera")
						.setDate(System.currentTimeMillis())
						.setReceiveTimestamp(System.currentTimeMillis())
						.setTokens(tokens)
						.setDestroy(timer)
						.setMessage(etDescription.getText().toString())
						.setMediaDownloadStatus(93)
						.setStatus(
							MessageStatus.EVENT_DOUBLE_CHECK)
						.build();

					sqLite.insertOrUpdateMessage(message);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		timer = 0;
	}

	/**
	 * Stores the time in timer only when setBackground is true; the icon comes from Utils either
	 * way.
	 */
	public int getTimeIcon(int time, boolean setBackground) {

		if (setBackground)
			timer = time;

		return Utils.getTimeIcon(time);
	}

	/**
	 * With nothing focused, getCurrentFocus returns null, and the resulting exception is caught
	 * and printed.
	 */
	private void startClosingKeyboard() {
		try {
			InputMethodManager inputManager
				= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
				.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Locks the review buttons for 1000 ms so taps during the closing animations cannot trigger
	 * another accept or cancel.
	 */
	private void temporarilyDisableImageActionButtons() {
		btnBottomAccept.setEnabled(false);
		btnBottomCancel.setEnabled(false);
		btnTopSnap.setEnabled(false);
		btnTopTokens.setEnabled(false);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				btnBottomAccept.setEnabled(true);
				btnBottomCancel.setEnabled(true);
				btnTopSnap.setEnabled(true);
				btnTopTokens.setEnabled(true);
			}
		}, 1000);
	}

	/**
	 * Asks the server whether the name is taken and shows the error on the field when it is. A
	 * parse error, a failed request or no network all set existsUsername to true.
	 */
	private void userExist(String u) {
		if (NetworkState.isNetworkConnected(getActivity())) {
			Projectile.start()
				.method(Method.GET)
				.target("/users/username/{user}/available")
				.param("user", u).response(new ResponseListener() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						JSONObject data = response.getJSONObject("data");
						existsUsername = data.getBoolean("exist");

						if (existsUsername) {
							etUsername.setError(EXISTS_USER);
						}
					} catch (JSONException e) {
						existsUsername = true;
					}

				}

				@Override
				public void onError(JSONObject error) {
					existsUsername = true;
				}
			}).fire();
		} else {
			existsUsername = true;
		}
	}

	/**
	 * Re-enabling is posted to the view itself, so it runs on the UI thread after the given number
	 * of milliseconds.
	 */
	private void temporalDisable(final View v, long duration) {
		v.setEnabled(false);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, duration);
	}

	/**
	 * Each field's keyboard is hidden in its own try, so one failure does not stop the others.
	 */
	private void startHidingKeyboard() {
		etUsername.clearFocus();
		etStatus.clearFocus();
		etTokensForContent.clearFocus();
		try {
			InputMethodManager inputManager
				= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			InputMethodManager inputManager
				= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			InputMethodManager inputManager
				= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(etTokensForContent.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Results are routed by upload id: profile_picture updates the avatar, profile_video reloads
	 * the videos, and every other id reloads the images. Codes 200 to 299 count as success, and
	 * anything else goes to onUploadError.
	 */
	private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {

		@Override
		public void onProgress(String uploadId, int progress) {
		}

		@Override
		public void onError(String uploadId, Exception exception) {
			onUploadError(uploadId);
		}

		@Override
		public void onCompleted(String uploadId, int serverResponseCode,
								String serverResponseMessage) {
			if (serverResponseCode >= 200 && serverResponseCode <= 299) {

				if (uploadId.equals("profile_picture")) {
					profilePictureUploaded(serverResponseMessage);
				} else if (uploadId.equals("profile_video")) {
					adapter.reDownloadVideos();
				} else {
					adapter.reDownloadImages();
				}
			} else {
				onUploadError(uploadId);
			}
		}

	};

	/**
	 * Expects msg.msg equal to OK and data.url_picture. The new URL is stored, the compressed file
	 * is copied into Profile Pictures under the generated name and its source deleted, and the
	 * avatar and drawer header refresh. Any missing key or parse failure shows the error dialog.
	 */
	private void profilePictureUploaded(String serverResponseMessage) {
		boolean error = false;

		pbUploadingProfilePicture.setVisibility(View.GONE);

		try {
			JSONObject answer = new JSONObject(serverResponseMessage);

			if (answer.has("msg")) {
				JSONObject msg = answer.getJSONObject("msg");
				if (msg.has("msg") && msg.getString("msg").equals("OK")) {

					JSONObject data = answer.getJSONObject("data");
					if (data.has("url_picture")) {
						String urlPicture = data.getString("url_picture");
						Profile profile = sqLite.getProfile();
						profile.setUrlImage(urlPicture);
						sqLite.insertOrUpdateProfile(profile);

						DownloadImage downloadImage = new DownloadImage();
						String nameImage = downloadImage.generator(preferencesManager.getUsername());
						File file = new File(ManageFolder.rootPath + imagePath);
						Utils.copyFile(
							file,
							ManageFolder.rootPath
								+ "TipOn/Profile Pictures/" + nameImage);
						Utils.deleteExternalStorageFile(imagePath);
						showProfilePicture();

						onHeaderChangeListener.onHeaderChange(1);
					} else {
						error = true;
					}
				} else {
					error = true;
				}
			} else {
				error = true;
			}
		} catch (Exception e) {
			error = true;
		}

		if (error) {
			if (isAdded()) {
				new SweetAlertDialog(getActivity(),
					SweetAlertDialog.ERROR_TYPE)
					.setTitleText(
						getActivity().getString(R.string.server_down))
					.setContentText(getActivity().getString(R.string.sweet_alert_something_error))
					.show();
			}
		}
	}

	private void onUploadError(String uploadId) {
		pbUploadingProfilePicture.setVisibility(View.GONE);
		// A failed profile picture or send-to-contacts upload only hides the progress bar. Video
		// and gallery image failures also remove the placeholder the adapter added while loading.
		if (uploadId.equals("profile_video")) {
			adapter.removeLoadingVideo();
		} else if (uploadId.equals("custom_id")) {
			adapter.removeLoadingImage();
		}
	}
	/**
	 * Once permission is granted, the camera opens as if its button had been tapped.
	 */
	@Override
	public void onGrantedPermissions() {
		onCameraClicked();
	}

	/**
	 * The camera image is scaled to the frame's width at a 4:3 height, centred vertically, and
	 * drawn under the frame, and the username is drawn at 82 percent of the height. For a 720 by
	 * 1280 frame, the picture is 720 by 960, drawn at y 160, with the text baseline at 1049.
	 */
	public Bitmap getOverlayedPicture(Bitmap pictureInput) {
		Bitmap frame = BitmapFactory.decodeResource(getResources(), R.drawable.tipon_frame).copy(Bitmap.Config.ARGB_8888, true);
		Bitmap overlayedPicture = frame.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap cameraPicture = Bitmap.createScaledBitmap(pictureInput, frame.getWidth(), (int) (frame.getWidth() * (4.0 / 3)), false).copy(Bitmap.Config.ARGB_8888, true);

		int cameraX = 0;
		int cameraY = (frame.getHeight() / 2) - (cameraPicture.getHeight() / 2);

		Canvas localCanvas = new Canvas(overlayedPicture);
		localCanvas.drawBitmap(cameraPicture, (float) cameraX, (float) cameraY, null);
		localCanvas.drawBitmap(frame, 0.0f, 0.0f, null);

		int palabra_y = (int) (frame.getHeight() * 0.82);

		drawText(localCanvas, sqLite.getProfile().getUsername(), palabra_y);

		frame.recycle();
		cameraPicture.recycle();

		System.gc();
		return overlayedPicture;
	}

	/**
	 * Centres the text horizontally from its measured bounds: a 720 px canvas and a 200 px wide
	 * word give x 260; y is used as the baseline.
	 */
	public void drawText(Canvas canvas, String palabra, int y){

		Paint p = initPaint();

		Rect r = new Rect();
		p.getTextBounds(palabra, 0, palabra.length(), r);

		int bounds_width = r.width();

		int canvasW = canvas.getWidth();

		int x = (canvasW/2) - (bounds_width/2);

		canvas.drawText(palabra, x, y, p);
	}

	/**
	 * Loads the profile font from assets on each call and draws filled, stroked dark gray text at
	 * 40 px.
	 */
	private Paint initPaint() {
		Typeface profile_font = Typeface.createFromAsset(getContext().getAssets(), "fonts/profile_font.ttf");
		Paint p = new Paint();
		p.setColor(Color.DKGRAY);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setTextSize(40);
		p.setTypeface(profile_font);
		return p;
	}
}
