package com.sellelia.tipon.mvp.widgets.hardware.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.media.camera.DrawingView;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.ManageFolder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * TextureView that shows the camera preview and drives capture, touch focus and recording.
 * setmCallback must be called before finishConstruction, which already reports button visibility
 * through the callback.
 */
public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener {

	// *****************************************	LOG TAG		*************************************************
	private static final String TAG = "CameraPreview";

	// *****************************************	CAMERA RELATED VARIABLES		*************************************************
	private Camera mCamera;						// Physical camera object
	public int mActualCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private Camera.Size mOptimalPreviewSize, mSquaredSize;
	private int mAvailableCameras;
	private MediaRecorder mR;
	private Camera.PictureCallback rawCallback, jpegCallback;
	private Camera.ShutterCallback shutterCallback;
	private Camera.AutoFocusCallback myAutoFocusCallback;
	private CameraPreviewListener mCallback;
	private DrawingView drawingView;

	private byte[] pictureArray;

	private String videoPath, videoName;
	private String pictureName;
	private boolean isRecording;
	private List<Camera.Size> mSupportedPreviewSizes, mSupportedVideoSizes;
	private List<String> mSupportedFlashModes;
	private List<String> mSupportedFocusModes;

	private SurfaceTexture mSurfaceTexture;
	private int initialFlashMode;

	private DisplayMetrics metrics;
	// Preview ratio (long side over short side) given to finishConstruction; 0 means the screen's.
	private double ratio;
	private boolean drawingEnabled = true;

	// Camera and microphone, asked for by checkPermissions with request code 128.
	public static final int CAMERA_PERMISSION_REQUEST = 128;
	public static String[] requiredPermissions = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

	// *****************************************	CAMERA CONFIG FOR SNAPPINGS AND VIDEOS		*************************************************
	public static final int SNAP_DURATION = 20;
	public static int VIDEO_DURATION = 120;

	private int usedOrientation;

	// *****************************************	MODES TO SWITCH CAPTURINGS MODES	*************************************************
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	// *****************************************	CONSTRUCTORS		*************************************************
	public CameraPreview(Context context) {
		super(context);
	}

	public CameraPreview(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public CameraPreview(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	/**
	 * Optional horizontal mirror (x scaled by -1), then a rotation by displayOrientation degrees.
	 */
	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation) {
		matrix.setScale(mirror ? -1 : 1, 1);
		matrix.postRotate(displayOrientation);
	}

	/*
	 * Builds a Uri for a new image or video file in storage.
	 */
	private static Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/*
	 * Creates a file in the pictures folder and sets its name. Returns the file or null on error
	 */
	private static File getOutputMediaFile(int type) {
		// Decided where to save file.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tipOn");

		if (!mediaStorageDir.exists()){
			if (!mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Creates a media file
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
		} else if(type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
		} else {
			return null;
		}
		return mediaFile;
	}

	/**
	 * Called by the interface {@link android.view.TextureView.SurfaceTextureListener} when a {@link SurfaceTexture} is ready to be used.
	 * @param surface {@link SurfaceTexture} to hold data from the opened camera frames.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

		// Stored before the callback, because the callback starts the preview, and startPreview
		// hands this texture to the camera.
		mSurfaceTexture = surface;
		// Call for activity to start camera preview
		mCallback.onSurfaceTextureAvailable();
	}

	/**
	 * Called by the interface {@link android.view.TextureView.SurfaceTextureListener} when the {@link SurfaceTexture} size changed
	 * @param surface {@link SurfaceTexture} with the new size
	 * @param width New {@link SurfaceTexture} width
	 * @param height New {@link SurfaceTexture} height
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		//Nothing to do here.
	}

	/**
	 * Called by the interface {@link android.view.TextureView.SurfaceTextureListener} when the {@link SurfaceTexture} is about to be destroyed.
	 * @param surface {@link SurfaceTexture} about to be destroyed
	 * @return Always will return true and release Camera.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The camera is released before the texture goes away, so it no longer writes frames into
		// it.
		releaseCameraAndPreview();
		return true;
	}

	/**
	 * Called by the interface {@link android.view.TextureView.SurfaceTextureListener} when the {@link SurfaceTexture} gets updated by calling {@link SurfaceTexture#updateTexImage()}
	 * @param surface {@link SurfaceTexture} that is being updated by calling {@link SurfaceTexture#updateTexImage()}
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		//Nothing to do here.
	}

	/*
	 * This is called when user touch screen. We need this to calculate coordinates too to make
	 * touch focus work correctly.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if(event.getActionMasked() == MotionEvent.ACTION_UP) {

			float x, y;
			x = event.getX();
			y = event.getY();
			// A 200x200 px box centred on the touch point. fixCoordinates shifts it back inside
			// the view while keeping its size.
			Rect touchRect = new Rect((int)(x - 100), (int)(y - 100), (int)(x + 100), (int)(y + 100));

			Rect fixTouchRect = fixCoordinates(touchRect);

			Matrix m = new Matrix();

			// The 270 degree turn offsets the 90 degree display orientation set in
			// setCameraParameters. If either value changes, the other must change with it.
			CameraPreview.prepareMatrix(m, false, 270);

			// Maps view pixels to the camera area space of -1000..1000 using int division. For
			// example, left 440 in a 1080 px wide view gives 440*2000/1080 - 1000 = -186.
			RectF targetFocusRect = new RectF(fixTouchRect.left * 2000 / getWidth() - 1000, fixTouchRect.top * 2000 / getHeight() - 1000, fixTouchRect.right * 2000 / getWidth() - 1000, fixTouchRect.bottom * 2000 / getHeight() - 1000);

			m.mapRect(targetFocusRect);

			Rect r = new Rect();

			targetFocusRect.roundOut(r);

			doTouchFocus(r);

			if (drawingEnabled && drawingView != null) {
			drawingView.setHaveTouch(true, touchRect);
			drawingView.invalidate();
			// The handler is bound to the calling (touch) thread's looper, and the posted runnable
			// clears the drawn box 1 s later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					drawingView.setHaveTouch(false, new Rect(0, 0, 0, 0));
					drawingView.invalidate();
				}
			}, 1000);
			}
		}

		// Returning true consumes the gesture, so the up event reaches this listener.
		return true;
	}

	/*
	 * Setting focus areas after touch event
	 */
	public void setFocusArea(MotionEvent event, boolean draw) {

		float x, y;
		x = event.getX();
		y = event.getY();
		Rect touchRect = new Rect((int)(x - 100), (int)(y - 100), (int)(x + 100), (int)(y + 100));

		Rect fixTouchRect = fixCoordinates(touchRect);

		// Checking where the user has touched
		Matrix m = new Matrix();

		CameraPreview.prepareMatrix(m, false, 270);

		Rect r = null;
		RectF targetFocusRect = null;

		try {
			targetFocusRect = new RectF(
					fixTouchRect.left * 2000 / getWidth() - 1000,
					fixTouchRect.top * 2000 / getHeight() - 1000,
					fixTouchRect.right * 2000 / getWidth() - 1000,
					fixTouchRect.bottom * 2000 / getHeight() - 1000
			);

			m.mapRect(targetFocusRect);

			r = new Rect();
			targetFocusRect.roundOut(r);

			doTouchFocus(r);

			if(draw && drawingEnabled && drawingView != null) {
				drawingView.setHaveTouch(true, touchRect);
				drawingView.invalidate();

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						drawingView.setHaveTouch(false, new Rect(0, 0, 0, 0));
						drawingView.invalidate();
					}
				}, 1500);
			}

		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Set callbacks to capture actions and communicate with rest of the activity / fragment.
	 */
	public void setmCallback(CameraPreviewListener mCallback) {
		this.mCallback = mCallback;
	}

	public void restartPreview() { startCameraPreview(); }

	/**
	 * Opens the camera only to read sizes and modes, then releases it at the end. The preview
	 * reopens it later through setCameraParameters.
	 */
	public void finishConstruction(Context context, DrawingView drawingView, int initialFlashMode) {

		metrics = context.getResources().getDisplayMetrics();
		this.drawingView = drawingView;

		setSurfaceTextureListener(this);
		this.initialFlashMode = initialFlashMode;

		createDrawingView(context);

		getCameraInformation();

		setOnTouchListener(this);

		updateLayoutParams(metrics.widthPixels, ratio > 0 ? (int) (metrics.widthPixels * ratio) : metrics.heightPixels, false);

		createCallbacks();

		// if there aren't two cameras, we need to disable buttons
		mAvailableCameras = Camera.getNumberOfCameras();
		if (mAvailableCameras < 2) {
			mCallback.setCameraButtonVisible(GONE);
		}

		// Hide the flash button when no flash modes are supported
		if(mSupportedFlashModes == null || mSupportedFlashModes.isEmpty())
			mCallback.setFlashButtonVisible(GONE);

		// The preview is not running here. It starts once the surface is available and the
		// listener calls startCameraPreview.
		releaseCameraAndPreview();
	}

	/**
	 * Flash mode is "on", "auto" or "off"; ratio is the preview's long side over its short side,
	 * e.g. 4.0 / 3. The focus overlay is the layout's camera_drawing_view, if it has one.
	 */
	public void finishConstruction(String flashMode, double ratio) {
		finishConstruction(flashMode, ratio, true);
	}

	public void finishConstruction(String flashMode, double ratio, boolean drawingEnabled) {
		this.ratio = ratio;
		this.drawingEnabled = drawingEnabled;
		View overlay = getRootView().findViewById(R.id.camera_drawing_view);
		int flash = "on".equalsIgnoreCase(flashMode) ? 0 : "auto".equalsIgnoreCase(flashMode) ? 1 : 2;
		finishConstruction(getContext(), overlay instanceof DrawingView ? (DrawingView) overlay : null, flash);
	}

	/**
	 * True when camera and microphone are granted. Otherwise the listener is told which are
	 * missing and the host activity asks for them with CAMERA_PERMISSION_REQUEST; the caller tries
	 * again once they are granted.
	 */
	public boolean checkPermissions() {
		PermissionsHandler permissionsHandler = new PermissionsHandler(getContext());
		List<String> missing = new ArrayList<>();
		for (String permission : requiredPermissions) {
			if (!permissionsHandler.checkPermissionsGranted(new String[] { permission }))
				missing.add(permission);
		}
		if (missing.isEmpty())
			return true;
		if (mCallback != null)
			mCallback.requestPermissions(missing);
		if (getContext() instanceof Activity)
			permissionsHandler.askForPermissions((Activity) getContext(), missing.toArray(new String[missing.size()]), CAMERA_PERMISSION_REQUEST);
		return false;
	}

	/**
	 * Sizes this view, keeping the kind of layout params its parent gave it. With isSquareFormat
	 * the height follows the 3:4 picture format instead of the given one.
	 */
	public void updateLayoutParams(int width, int height, boolean isSquareFormat) {
		if (isSquareFormat)
			height = width * 4 / 3;
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null)
			params = new FrameLayout.LayoutParams(width, height);
		params.width = width;
		params.height = height;
		setLayoutParams(params);
	}

	private void createDrawingView(Context context) {
		if (drawingView == null) {
			drawingView = new DrawingView(context);
			// The overlay is attached only when the listener is an Activity. Otherwise a
			// DrawingView must be passed in.
			if (mCallback instanceof Activity)
				((Activity) mCallback).addContentView(drawingView, new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));
		}
	}

	/*
	 * Get default information about camera from system
	 */
	public void getCameraInformation() {
		isRecording = false;

		try {
			mCamera = getCameraInstance();

			if (mCamera != null) {
				Camera.Parameters parameters = mCamera.getParameters();

				mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
				mSupportedVideoSizes = parameters.getSupportedVideoSizes();

				if (mSupportedVideoSizes == null) {
					mSupportedVideoSizes = mSupportedPreviewSizes;
				}

				// Height and width are swapped because camera sizes are landscape. A 1080x1920
				// portrait screen gives target ratio 1080/1920 = 0.5625 and target height 1080.
				getOptimalPreviewSize(ratio > 0 ? (int) (metrics.widthPixels * ratio) : metrics.heightPixels, metrics.widthPixels);

				mSupportedFlashModes = parameters.getSupportedFlashModes();
				mSupportedFocusModes = parameters.getSupportedFocusModes();
			}
		} catch (IllegalAccessException accessException) {
			mCallback.onCameraError();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Creating all necessary callbacks for camera actions and image processing.
	 */
	public void createCallbacks() {
		rawCallback = new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) { }
		};

		shutterCallback = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {	}
		};

		jpegCallback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Log.e("PUTA", "jPEGCallback");

				pictureArray = data;
				// The preview stays stopped after a shot until restartPreview is called.
				camera.stopPreview();

				mCallback.onPictureTaken(pictureArray, (mActualCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT));
			}
		};

		myAutoFocusCallback = new Camera.AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if(success) {
					// Cancelling after a successful focus releases the focus lock that autoFocus
					// left behind.
					mCamera.cancelAutoFocus();
				}
			}
		};
	}

	/*
	 * Opens the camera with the current id - remember about permission
	 */
	private Camera getCameraInstance() throws IllegalAccessException {

		try {
			// Any previously held camera is released first, because a camera opened by this object
			// must be released before it can be opened again.
			releaseCameraAndPreview();
			mCamera = Camera.open(mActualCameraId);
		} catch (Exception exception) {
			exception.printStackTrace();
			releaseCameraAndPreview();
			throw new IllegalAccessException("Cannot access camera");
		}
		return mCamera;
	}

	/*
	 * Set desired parameters to camera.
	 */
	public void setCameraParameters(boolean isSquareFormat) {
		if (mCamera == null) {
			// Reopens the camera when it was released, for example after finishConstruction or
			// switchCamera.
			getCameraInformation();
		}

		// Portrait display orientation. The touch focus mapping assumes this value.
		mCamera.setDisplayOrientation(90);

		// Fresh pull of parameters
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> mPictureSize = parameters.getSupportedPictureSizes();

		// Set preview size
		parameters.setPreviewSize(mOptimalPreviewSize.width, mOptimalPreviewSize.height);

		// Use the 3:4 size or the first supported picture size
		if(isSquareFormat)
			parameters.setPictureSize(mSquaredSize.width, mSquaredSize.height);
		else
			try {
				// The first supported picture size is used. If that list cannot be read, the
				// preview size is used instead.
				parameters.setPictureSize(mPictureSize.get(0).width, mPictureSize.get(0).height);
			} catch (Exception e) {
				parameters.setPictureSize(mOptimalPreviewSize.width, mOptimalPreviewSize.height);
			}

		// Activate focus if available
		if(mSupportedFocusModes != null && mSupportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			Log.e("PUTA", "Continuous");
		}
		else if(mSupportedFocusModes != null && mSupportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			Log.e("PUTA", "Auto");
		} else if(mSupportedFocusModes != null && mSupportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
			Log.e("PUTA", "Fixed");
		} else if(mSupportedFocusModes != null && mSupportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
			Log.e("PUTA", "Infinity");
		}

		// Apply the initial flash mode
		updateFlashStatus(parameters, initialFlashMode);

		// Apply parameters
		try {
			mCamera.setParameters(parameters);
		} catch (Exception parameterException) {
			parameterException.printStackTrace();
		}
	}

	public void startCameraPreview(boolean isSquareFormat) {
		startPreview(isSquareFormat);
	}

	public void startCameraPreview() {
		startPreview(false);
	}

	/*
	 * This will start preview stream.
	 */
	private void startPreview(boolean isSquareFormat) {

		try {
			setCameraParameters(isSquareFormat);

			mCamera.setPreviewTexture(mSurfaceTexture);

			mCamera.startPreview();

			// Portrait view of a landscape preview size: as wide as the screen, as tall as the
			// preview's aspect needs.
			mCallback.updateLayoutParams(metrics.widthPixels, metrics.widthPixels * mOptimalPreviewSize.width / mOptimalPreviewSize.height);
			mCallback.onCameraPreviewStarted();
		} catch (Exception ioe) {
			ioe.printStackTrace();
			mCallback.onCameraError();
		}
	}

	/*
	 * If we have more than one camera on device, this will switch between back and front camera.
	 * It will release last object and create new one
	 */
	public int switchCamera() {
		if (mAvailableCameras > 1) {
			if (mActualCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mActualCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
				mCallback.setFlashButtonVisible(GONE);
			} else {
				mActualCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				mCallback.setFlashButtonVisible(VISIBLE);
			}

			// The old camera is released. startCameraPreview then reopens the camera with the new
			// id, because mCamera is null at that point.
			releaseCameraAndPreview();
			startCameraPreview();
		}
		return mActualCameraId;
	}

	/*
	 * It will set flash mode. When no parameters are passed, they are read from and applied to the camera.
	 */
	public Camera.Parameters updateFlashStatus(Camera.Parameters params, int flashStatus){
		// flag is true when the caller passed parameters and will apply them itself. Otherwise
		// they are read from the camera and applied here.
		boolean flag = true;

		if (params == null) {
			params = mCamera.getParameters();
			flag = false;
		}

		// The codes are 0 = on, 1 = auto and 2 = off. Any other code, or a mode the camera does
		// not support, leaves the flash mode unchanged.
		switch(flashStatus) {
			case 0:
				if(mSupportedFlashModes != null && mSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				}
				break;
			case 1:
				if(mSupportedFlashModes != null && mSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				}
				break;
			case 2:
				if(mSupportedFlashModes != null && mSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				break;
		}

		if(!flag)
			mCamera.setParameters(params);
		return params;
	}

	/*
	 * It will take picture. Returns false if taking the picture failed.
	 */
	public boolean captureImage() {
		boolean status = true;

		try{

			// First we will prepare our parameters
			Camera.Parameters params = mCamera.getParameters();

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mActualCameraId, info);

			if (mActualCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// For the front camera the device orientation is subtracted. Adding 360 keeps the
				// value non-negative before the modulo, for example 90 - 270 + 360 = 180.
				usedOrientation = (info.orientation - MyOrientationEventListener.orientation + 360) % 360;
			}
			else {
				usedOrientation = (info.orientation + MyOrientationEventListener.orientation) % 360;
			}

			params.setRotation(usedOrientation);

			mCamera.setParameters(params);

			mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);

		}catch (Exception e) {
			status = false;
		}

		return status;
	}

	public void captureImageStream(){
		try{

			// First we will prepare our parameters
			Camera.Parameters params = mCamera.getParameters();

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mActualCameraId, info);

			if (mActualCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				usedOrientation = (info.orientation - MyOrientationEventListener.orientation + 360) % 360;
			}
			else {
				usedOrientation = (info.orientation + MyOrientationEventListener.orientation) % 360;
			}

			params.setRotation(usedOrientation);

			mCamera.setParameters(params);

			// Same as captureImage but without a shutter callback.
			mCamera.takePicture(null, rawCallback, jpegCallback);

		}catch (Exception e) {
			mCallback.onCameraError();
		}

	}

	/*
	 * Starts recording a video, or stops the running recording. Returns whether recording is active.
	 */
	public boolean recordVideo() {
		boolean resultValue = true;
		try {
			if(mR == null)
				mR = new MediaRecorder();

			if (!isRecording) {

				videoName = System.currentTimeMillis() + "";
				videoPath = ManageFolder.generator(5, videoName);

				// The camera must be unlocked before MediaRecorder can take it through setCamera.
				mCamera.unlock();

				mR.setCamera(mCamera);
				mR.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				mR.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				// Both sources must be set before setProfile. setProfile in turn sets the output
				// format, which setOutputFile and prepare require.
				mR.setProfile(getRecordQuality());

				mR.setOrientationHint(getOrientation());

				usedOrientation = getOrientation();

				// Set video name and path
				mR.setOutputFile(ManageFolder.rootPath + "TipOn/Media/Videos/Sent/" + videoPath);

				// prepareMediaRecorder returns true when preparing failed
				resultValue = prepareMediaRecorder();

				// A failed prepare relocks the camera. The second attempt runs on that locked
				// camera.
				if(resultValue) { //second try
					resultValue = prepareMediaRecorder();
				}

				if(!resultValue) {
					mR.start();
					isRecording = true;
				}

			} else {
				try {
					mR.stop();
					isRecording = false;
					mCamera.stopPreview();
				} catch (Exception exception) {
					exception.printStackTrace();
				} finally {
					mR.release();
					mR = null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		// The return value is the recording state after this call, not whether the call succeeded.
		return isRecording;
	}

	public boolean isRecording(){
		return isRecording;
	}

	/*
	 * Picks the recording profile based on the largest supported video width.
	 */
	private CamcorderProfile getRecordQuality() {
		CamcorderProfile camcorder = CamcorderProfile.get(mActualCameraId, CamcorderProfile.QUALITY_HIGH);
		int largestWidth = 0;
		for (Camera.Size sizes : mSupportedVideoSizes) {
			int currentWidth = sizes.width;
			if (largestWidth < currentWidth) {
				largestWidth = currentWidth;
			}
		}

		// Devices whose video sizes go above 1280 px wide get 720P when that profile exists, then
		// QVGA, and 480P if neither exists. All other devices keep QUALITY_HIGH.
		if (largestWidth > 1280) {

			camcorder = CamcorderProfile.get(mActualCameraId, CamcorderProfile.QUALITY_480P);

			if(CamcorderProfile.hasProfile(mActualCameraId, CamcorderProfile.QUALITY_720P)){
				camcorder = CamcorderProfile.get(mActualCameraId, CamcorderProfile.QUALITY_720P);
			}
			else if(CamcorderProfile.hasProfile(mActualCameraId, CamcorderProfile.QUALITY_QVGA)){
				camcorder = CamcorderProfile.get(mActualCameraId, CamcorderProfile.QUALITY_QVGA);
			}
		}
		return camcorder;
	}

	private int getOrientation() {
			int orientation;
			// Portrait gives 90, landscape with rotation 90 gives 180, and anything else gives 0.
			// The front camera always gives 270.
			if (MyOrientationEventListener.isPortrait)
				orientation = 90;
			else if (MyOrientationEventListener.rotation == 90)
				orientation = 180;
			else
				orientation = 0;
			if(mActualCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
				orientation = 270;
		return orientation;
	}
	/*
	 * Basic free recording resource
	 */
	public void releaseCameraAndPreview() {

		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;

			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/*
	 * Get best preview size from camera object: closest height among sizes with a matching ratio, otherwise closest height overall
	 */
	private void getOptimalPreviewSize(int w, int h){

		// Ratio of the target, compared with each size's height/width ratio.
		double targetRatio = (double)h / w;

		// With no preview sizes, mOptimalPreviewSize keeps its earlier value, which may be null.
		if (mSupportedPreviewSizes == null) return ;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;
		for (Camera.Size size : mSupportedPreviewSizes) {
			double ratio = (double) size.height / size.width;
			// Sizes whose ratio differs by more than 0.1 are skipped. If none are left, the second
			// loop ignores the ratio.
			if (Math.abs(ratio - targetRatio) > 0.1) continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;

			for (Camera.Size size : mSupportedPreviewSizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		// This needs the open camera, so it must run before releaseCameraAndPreview.
		getOptimalSquareSize();

		mOptimalPreviewSize = optimalSize;
	}

	/*
		it will get the first picture size with a 3/4 ratio
	 */
	private void getOptimalSquareSize(){
		double targetRatio = 0.75;
		List<Camera.Size> mSquarePreviewSizes = mCamera.getParameters().getSupportedPictureSizes();
		mSquaredSize = null;

		for(Camera.Size size: mSquarePreviewSizes){
			// Only an exact 3:4 ratio matches, such as 4000x3000. The first match is kept for the
			// current camera, and the field stays null if nothing matches.
			if(mSquaredSize == null && ((double) size.height / size.width) == targetRatio){
				mSquaredSize = size;
			}
		}
	}

	/*
	 * This fix will prevent rectangle from be outside the screen
	 */
	private Rect fixCoordinates(Rect rectArea) {

		int left = rectArea.left, top = rectArea.top, right = rectArea.right, bottom = rectArea.bottom;

		int screenWidth = getWidth(), screenHeight = getHeight();

		// Each edge that overflows shifts the whole box back rather than clipping it. For example,
		// right 1150 in a 1080 px view moves the box to 880..1080.
		if(right > screenWidth) {
			int difference = right - screenWidth;
			right = screenWidth;
			left = left - difference;
		}

		if(bottom > screenHeight) {
			int difference = bottom - screenHeight;
			bottom = screenHeight;
			top = top - difference;
		}

		if(left < 0) {
			int difference = left;
			left = 0;
			right = right - difference;
		}

		if(top < 0) {
			int difference = top;
			top = 0;
			bottom = bottom - difference;
		}

		return new Rect(left, top, right, bottom);
	}

	/*
		Touch focusing area
	 */
	public void doTouchFocus(Rect tfocusRect) {
		try {
			List<Camera.Area> focusList = new ArrayList<>();
			// Weight 1000 is the top of the allowed 1..1000 range. The same area is used for both
			// focus and metering.
			Camera.Area focusArea = new Camera.Area(tfocusRect, 1000);
			focusList.add(focusArea);

			Camera.Parameters param = mCamera.getParameters();
			param.setFocusAreas(focusList);
			param.setMeteringAreas(focusList);
			mCamera.setParameters(param);

			mCamera.autoFocus(myAutoFocusCallback);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prepares the MediaRecorder. Returns true if preparing failed.
	 */
	private boolean prepareMediaRecorder() {
		boolean resultValue = false;

		try {
			mR.prepare();

		} catch (IOException ioe) {
			mCamera.lock();
			resultValue = true;
		}

		return resultValue;
	}

	/*
	 *	Methods to warn other fragment about action and get data back to render on screen
	 */
	public interface CameraPreviewListener {
		public void onPictureTaken(byte[] inputStream, boolean isFrontCamera);
		public void onSurfaceTextureAvailable();
		public void onCameraPreviewStarted();
		public void onCameraError();
		public void requestPermissions(List<String> permissions);
		public void updateLayoutParams(int width, int height);
		public void setCameraButtonVisible(int isVisible);
		public void setFlashButtonVisible(int isVisible);
	}

	public interface FullScreenListener{
		public void onSetFullScreen();
		public void onSetHalfScreen();
	}
	/*
	 *	Getters for data from camera
	 */
	public int getUsedOrientation() { return usedOrientation; }

	public byte[] getLastImageByteArray() {
		return pictureArray;
	}

	public int getActualCameraId() { return mActualCameraId; }

	public String getLastVideoPath() {
		String toReturn = null;
		// Returns the path relative to ManageFolder.rootPath, matching the directory used by
		// setOutputFile.
		if(videoPath != null && !videoPath.equalsIgnoreCase("null"))
			toReturn = "TipOn/Media/Videos/Sent/" + videoPath;
		return toReturn;
	}
	public String getLastVideoName() {
		return videoName;
	}
}
