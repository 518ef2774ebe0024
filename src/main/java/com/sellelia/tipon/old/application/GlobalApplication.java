/*
 * Application singleton that sets up process-wide state at startup and runs the video send
 * pipeline. A video is compressed by VideoCompressionService or passed as is. It is uploaded only
 * once the file is ready (compressionReceiver or uploadWithoutCompression) and the item to send
 * has arrived through canUpload. Whichever of the two comes second triggers tryToSendVideo. Upload
 * results from the upload service update the upload's row in SQLite by upload id. Media downloads
 * each get their own broadcast receiver, and completions go to one registered listener.
 */
package com.sellelia.tipon.old.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.alexbbb.uploadservice.MultipartUploadRequest;
import com.alexbbb.uploadservice.UploadNotificationConfig;
import com.alexbbb.uploadservice.UploadService;
import com.alexbbb.uploadservice.UploadServiceBroadcastReceiver;
import com.ldpenal.rsa.CryptoHelper;
import com.ldpenal.rsa.KeyConstructor;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.mvp.App;
import com.sellelia.tipon.mvp.ui.oncrash.CustomOnCrash;
import com.sellelia.tipon.mvp.ui.oncrash.ErrorActivity;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.media.downloader.CompleteReceiver;
import com.sellelia.tipon.old.media.downloader.DownloadManagerHelper;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.ProfileMedia;
import com.sellelia.tipon.old.services.CompressionReceiver;
import com.sellelia.tipon.old.services.ImageCompressionService;
import com.sellelia.tipon.old.services.SocketService;
import com.sellelia.tipon.old.services.VideoCompressionService;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.SimplexOne;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

import java.security.interfaces.RSAPublicKey;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

public class GlobalApplication extends App implements CompleteReceiver.DownloadListener {
    public static final int COMPRESSION_VIDEO_PROFILE = 0;
    public static final int COMPRESSION_VIDEO_MESSAGE = 1;
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static GlobalApplication sInstance;
    /**
     * Static fields reachable without a Context, filled in onCreate and init and null before
     * onCreate runs.
     */
    public static volatile Handler mMainHandler;
    public static volatile Context mMainContext;
    public static volatile LayoutInflater mMainLayoutInflater;
    private SQLite mSQLHandler;
    public boolean isStreaming = false;
    public String UIDStreaming = "";
    /**
     * Path to upload, set when compression finishes or by uploadWithoutCompression and cleared
     * after each upload attempt; when null, uploadVideo uses the message's stored media path.
     */
    private String transcodedFile;
    /**
     * One half of the send handshake: true once the item to send is known, cleared after an upload
     * starts or when compression is stopped.
     */
    private boolean canUpload;
    private boolean isVideoMessage = false;
    private Message compressingMessage;
    /**
     * When non-null, compressionReceiver picks a profile upload (type 0) instead of a message
     * upload (type 1).
     */
    private ProfileMedia profileMedia;
    /**
     * True from startCompression until compressionReceiver.onFinish; while true, new compressions
     * are ignored and tryToSendVideo waits.
     */
    private boolean isTranscoding = false;
    private PreferencesManager pm;
    public StackTraceElement[] vector;
    private DownloadCompletedListener downloadCompletedListener;
    private DownloadManagerHelper downloadManagerHelper;

    /**
     * The uploadId in each callback is the id given to MultipartUploadRequest, which for message
     * videos is the message's old uid, so SQLite rows are matched by it.
     */
    UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {

        @Override
        public void onProgress(String uploadId, int progress) {
            Log.e("PUTA", "GlobalApplication onProgressUpload: " + uploadId + " " + progress);
        }

        @Override
        public void onError(String uploadId, Exception exception) {
            Log.e("PUTA", "GlobalApplication onError: " + exception.getLocalizedMessage());
            onUploadError(uploadId);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            Log.e("PUTA", "GlobalApplication onCompleted: " + uploadId + " " + serverResponseMessage + " serverResponseCode: "  + serverResponseCode);
            // Any code outside 200–299 counts as failed, e.g. a 413 is recorded as failed although
            // the transfer finished.
            if (serverResponseCode < 200 || serverResponseCode > 299) {
                onUploadError(uploadId);
            } else {
                try {
                    mSQLHandler.updateUploadCompleted(uploadId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    private void onUploadError(String uploadId) {
        try {
            mSQLHandler.updateUploadFailed(uploadId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final CompressionReceiver compressionReceiver = new CompressionReceiver() {
        
        @Override
        public void onFinish(String path) {
            transcodedFile = path;
            isTranscoding = false;
            // If canUpload has not run yet, tryToSendVideo does nothing here and the later
            // canUpload call sends the file instead.
            int type = 1;
            if (profileMedia != null)
                type = 0;
            tryToSendVideo(type);
        }

        @Override
        public void onProgress(float progress) {
        }
    };

    public static GlobalApplication getInstance() {
        return sInstance;
    }

    /**
     * Crops the status bar off the decor view's drawing cache. With a display height of 1920 and a
     * visible frame top of 72, the result is the full width by 1848 pixels, starting at y = 72.
     */
    public static Bitmap takeScreenShot(Activity activity) {
        // Función para tomar una captura de pantalla para los dialog (estilo facebook)
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay()
                .getHeight();

        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);

        view.destroyDrawingCache();
        System.gc();
        return b;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        CustomOnCrash.init(this, ErrorActivity.class);

        // Set before the upload receiver is registered below.
        UploadService.NAMESPACE = "com.sellelia.tipon";

        sInstance = this;
        TypeFace.init(this);
        mMainHandler = new Handler(getMainLooper());
        mMainLayoutInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init();

        // Obtained before the receivers are registered, because their callbacks write upload
        // status through it.
        mSQLHandler = SQLite.getInstance();

        uploadReceiver.register(this);
        compressionReceiver.register(this);
        pm = new PreferencesManager();
        downloadManagerHelper = new DownloadManagerHelper(this);

    }


    /**
     * Each download gets its own CompleteReceiver, which answers only to its download's id. It is
     * registered before the download is queued, so the completion broadcast always finds a receiver.
     */
    @Override
    public void startDownload(Message message) {
        Log.e("PUTA","Iniciará descarga del mensaje: " + message.getMediaUrl());
        CompleteReceiver completeReceiver = new CompleteReceiver();
        completeReceiver.setmCallback(this);
        completeReceiver.setChatUid(message.getUidSender());
        completeReceiver.setMessage(message);
        completeReceiver.setDownloadManagerHelper(downloadManagerHelper);
        registerReceiver(completeReceiver, CompleteReceiver.filter);

        downloadManagerHelper.addDownload(message.getMediaUrl(), message.getMediaPath());
        completeReceiver.setDownloadId(downloadManagerHelper.getDownloadId());
    }


    /**
     * Each receiver is unregistered after its one completion; requires a listener set through
     * setDownloadCompletedListener.
     */
    @Override
    public void onDownloadCompleted(Message message, CompleteReceiver completeReceiver) {
        downloadCompletedListener.notifyDownloadCompleted(message);
        unregisterReceiver(completeReceiver);
    }

    private void init() {
        mMainContext = getApplicationContext();
    }

    /**
     * Every other combination replaces the current listener, including an activity replacing a
     * service, or null clearing it.
     */
    public void setDownloadCompletedListener(DownloadCompletedListener downloadCompletedListener) {
        if((downloadCompletedListener instanceof SocketService) &&
                (this.downloadCompletedListener instanceof ActivityChatWithTabs)){
            //no sobreescribe el callback si ya hay activityWithTabs.
            return;
        }
        this.downloadCompletedListener = downloadCompletedListener;
    }

    /**
     * Marks the file ready at once, so the upload starts here if canUpload already ran, or on the
     * later canUpload call.
     */
    public void uploadWithoutCompression(String file,int videoType) {
        transcodedFile = file;
        isTranscoding = false;
        tryToSendVideo(videoType);
    }

    public void startImageCompression(boolean pictureFromCamera,int usedOrientation,int cameraId, String selectedGalleryPicture){
        Intent mServiceIntent = new Intent(this, ImageCompressionService.class);
        final Bundle b = new Bundle();

        b.putBoolean("pictureFromCamera",pictureFromCamera);
        b.putInt("usedOrientation",usedOrientation);
        b.putInt("cameraId", cameraId);
        b.putString("selectedGalleryPicture",selectedGalleryPicture);

        mServiceIntent.putExtras(b);

        startService(mServiceIntent);
    }

    /**
     * Only one compression at a time: a second video started before the first finishes is ignored.
     */
    public void startCompression(String videoUri,int usedOrientation,int videoType) {
        if (!isTranscoding) {
            String lastVideoPath = Uri.parse(videoUri).getPath(); //Es la ruta desde la cual se quiere transcodificar. Video original
            Intent mServiceIntent = new Intent(this, VideoCompressionService.class);
            mServiceIntent.setAction(videoUri);
            mServiceIntent.putExtra(VideoCompressionService.URI, lastVideoPath);
            mServiceIntent.putExtra(VideoCompressionService.ORIENTATION, usedOrientation);
            startService(mServiceIntent);
            if (videoType == COMPRESSION_VIDEO_MESSAGE)
                isVideoMessage = true;
            else
                isVideoMessage = false;
            isTranscoding = true;
        }
    }

    /**
     * Clearing canUpload keeps a compression that still finishes from triggering an upload.
     */
    public void stopCompression(String videoUri) {
        Intent mServiceIntent = new Intent(this, VideoCompressionService.class);
        mServiceIntent.setAction(videoUri);
        stopService(mServiceIntent);
        canUpload = false;
    }

    /**
     * Uploads at once if the file is already ready; otherwise compressionReceiver.onFinish sends
     * it when compression ends.
     */
    public void canUpload(Message message) {
        canUpload = true;
        compressingMessage = message;
        tryToSendVideo(COMPRESSION_VIDEO_MESSAGE);
    }

    public void canUpload(ProfileMedia pM) {
        canUpload = true;
        this.profileMedia = pM;
        tryToSendVideo(COMPRESSION_VIDEO_PROFILE);
    }

    /**
     * Type 1 sends a message video and any other value a profile video. canUpload is cleared
     * afterwards, so one ready file is sent once.
     */
    public void tryToSendVideo(int type) {
        if (!isTranscoding && canUpload) {
            if (type == COMPRESSION_VIDEO_MESSAGE)
                uploadVideo();
            else
                uploadVideoToMyProfile();
            canUpload = false;
        }
    }

    public void uploadVideo() {
        String encryptedMessage = compressingMessage.getMessage();
        String uidReceiver = compressingMessage.getUidReceiver();
        String uidSender = compressingMessage.getUidSender();
        Friend friend = mSQLHandler.getFriend(uidReceiver);
        // Text to or from the support uid is sent as is. Otherwise it is RSA encrypted with the
        // receiver's stored public key, which SimplexOne decodes first.
        if(!uidReceiver.equals("ThisIsTheTiponSupport0") && !uidSender.equals("ThisIsTheTiponSupport0")){
            try {
                Cipher aCipher = Cipher.getInstance("RSA/None/" + "PKCS1Padding");
                KeyConstructor keyConstructor = new KeyConstructor();
                RSAPublicKey key = keyConstructor.generateRsaPublicKeyFromString(new SimplexOne().decrypt(friend.getPublicKey()));
                CryptoHelper helper = new CryptoHelper(aCipher, key, null);
                helper.setOperationMode(Cipher.ENCRYPT_MODE);
                encryptedMessage = helper.encryptString(encryptedMessage);
            } catch (Exception e) {
                e.printStackTrace();
                onUploadError(compressingMessage.getOldUid());
                transcodedFile = null;
                return;
            }
        }
        if (transcodedFile == null)
            transcodedFile = ManageFolder.rootPath+compressingMessage.getMediaPath();
        // The old uid is both the upload service id and the SQLite key, so uploadReceiver's
        // callbacks update this message's row.
        String uploadId = compressingMessage.getOldUid();


        MultipartUploadRequest request = new MultipartUploadRequest(this, uploadId, Routes.SAVE_FILE + "/" + compressingMessage.getUidReceiver() + "/files");
        try {
            Log.e("PUTA","Subiendo mensaje de video");
            request.addHeader("Authorization", "Bearer " + pm.getDeprecatedToken())
                    .addFileToUpload(ManageFolder.rootPath+compressingMessage.getMediaThumbnail(), "thumbnail", "thumbnail.jpg", "image/jpeg")
                    .addFileToUpload(transcodedFile, "file", "file", "video/mpeg")
                    .addParameter("id",compressingMessage.getUid())
                    .addParameter("destroy", ""+compressingMessage.getDestroy())
                    .addParameter("text", encryptedMessage)
                    .addParameter("tokens", ""+compressingMessage.getTokens())
                    .addParameter("duration",""+compressingMessage.getMediaDuration())
                    .setMaxRetries(2)
                    .setNotificationConfig(new UploadNotificationConfig().setAutoClearOnSuccess(true).setRingToneEnabled(false))
                    .startUpload();
            // Marked in progress only after startUpload returns; the final status arrives later
            // through uploadReceiver.
            mSQLHandler.updateUploadInProgress(uploadId);
            compressingMessage = null;
            transcodedFile = null;
        }catch (Exception e){
            e.printStackTrace();
            onUploadError(uploadId);
            transcodedFile = null;
        }

    }

    /**
     * Uses the fixed id profile_video, and the shown code writes no SQLite status row for profile
     * uploads.
     */
    public void uploadVideoToMyProfile(){
        try{
            MultipartUploadRequest request = new MultipartUploadRequest(this, "profile_video", Routes.VIDEOS);
            request.addHeader("Authorization", "Bearer " + pm.getDeprecatedToken())
                    .addFileToUpload(transcodedFile, "video", "file.mp4", "video/mpeg")
                    .addFileToUpload(ManageFolder.rootPath + profileMedia.getThumbnail(), "image", "file.jpg", "image/jpeg")
                    .addParameter("galleryName","videos")
                    .addParameter("typo", "" + (profileMedia.getTokens() > 0)).addParameter("cost",profileMedia.getTokens() + "")
                    .addParameter("description",profileMedia.getDescription())
                    .startUpload();
            profileMedia = null;
            transcodedFile = null;
        }catch (Exception Ex){
            Ex.printStackTrace();
            profileMedia = null;
            transcodedFile = null;
        }
    }

    @Deprecated
    public void temporarilyDisableNotifications(){
        Log.e("PUTA", "En temporarilyDisableNotifications");
        pm.setSounds(false);
        pm.setVibration(false);
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.e("PUTA", "Pondrá las notificaciones en true");
                pm.setSounds(true);
                pm.setVibration(true);
            }
        };
        timer.schedule(timerTask, 30000);
    }

    /**
     * Only one implementation is registered at a time, via setDownloadCompletedListener.
     */
    public static interface DownloadCompletedListener{
        void notifyDownloadCompleted(Message message);
    }
}
