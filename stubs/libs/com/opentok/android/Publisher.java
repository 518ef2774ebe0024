// Stand-in for the OpenTok SDK's Publisher: a PublisherKit fed by the device camera.
package com.opentok.android;

import android.content.Context;

/**
 * The view names the publisher and the camera in use; swapCamera switches front and back. With no
 * camera capture in the stand-in, resolution and frame rate have nothing to set.
 */
public class Publisher extends PublisherKit {

    public enum CameraCaptureResolution {
        LOW
    }

    public enum CameraCaptureFrameRate {
        FPS_15
    }

    private boolean frontCamera = true;

    public Publisher(Context context, String name, CameraCaptureResolution resolution,
                     CameraCaptureFrameRate frameRate) {
        super(context, name);
        showCamera();
    }

    public void swapCamera() {
        frontCamera = !frontCamera;
        showCamera();
    }

    private void showCamera() {
        renderer.setLabel(name + (frontCamera ? " (front camera)" : " (back camera)"));
    }
}
