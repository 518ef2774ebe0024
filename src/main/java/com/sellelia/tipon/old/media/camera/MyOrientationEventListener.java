/*
 * Turns raw orientation readings into the nearest multiple of 90 degrees and keeps them in static
 * fields, which CameraPreview reads to rotate pictures and videos. The callback is told only when
 * the device moves between portrait and landscape.
 */
package com.sellelia.tipon.old.media.camera;

import android.content.Context;
import android.view.OrientationEventListener;

public class MyOrientationEventListener extends OrientationEventListener {
	
	private final int TRESHOLD = 20;
	
	public static int rotation;
	
	public static boolean isPortrait = true;

	/**
	 * Last rounded reading: 0, 90, 180, 270 or 360.
	 */
	public static int orientation;
	
	private OnRotationChange mCallback;
	
	public MyOrientationEventListener(Context context) {
        super(context);
    }

	public void setCallback(OnRotationChange callback){
		mCallback = callback;
	}
	
	@Override
	public void onOrientationChanged(int actualOrientation) {

		// Ignore updates while the orientation is unknown (device lying flat)
		if(actualOrientation != ORIENTATION_UNKNOWN) {
			// Round to the nearest multiple of 90 degrees
			orientation = (actualOrientation + 45) / 90 * 90;

			// Example: a reading of 359 becomes 404 / 90 * 90 = 360, which counts as portrait; 130
			// becomes 90, which counts as landscape.
			if (isLandscape(orientation)) {
				// A reading of 180 matches neither range, so the stored state is kept.
				if (isPortrait) {
					isPortrait = false;
					if (mCallback != null)
						mCallback.onOrientationLandscape();
				}
			} else if (isPortrait(orientation)) {
				if (!isPortrait) {
					isPortrait = true;
					if (mCallback != null)
						mCallback.onOrientationPortrait();
				}
			}
		}
	}

	private boolean isLandscape(int orientation){
		return (orientation >= 70 && orientation <= 110) || (orientation >= 250 && orientation <= 290);
	}

	private boolean isPortrait(int orientation){
		return (orientation >= 340 && orientation <= 360) || (orientation >= 0 && orientation <= 20);
	}
	
	/**
	 * Drops the callback and stops further orientation updates.
	 */
	public void release() {
		mCallback = null;
		this.disable();
	}
	
	public interface OnRotationChange {
		public void onOrientationLandscape();
		public void onOrientationPortrait();
	}
}
