// Stand-in for android-upload-service's UploadNotificationConfig: how the upload's notification behaves.
package com.alexbbb.uploadservice;

import java.io.Serializable;

/**
 * Settings for the progress notification that UploadService shows while a request runs.
 */
public class UploadNotificationConfig implements Serializable {

    boolean autoClearOnSuccess;
    boolean ringToneEnabled = true;

    /** When true, the notification goes away once the server answered with a 2xx code. */
    public UploadNotificationConfig setAutoClearOnSuccess(boolean autoClearOnSuccess) {
        this.autoClearOnSuccess = autoClearOnSuccess;
        return this;
    }

    /** When true, the final notification plays the default notification sound. */
    public UploadNotificationConfig setRingToneEnabled(boolean ringToneEnabled) {
        this.ringToneEnabled = ringToneEnabled;
        return this;
    }
}
