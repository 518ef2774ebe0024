package com.sellelia.tipon.old.fragment;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alexbbb.uploadservice.MultipartUploadRequest;
import com.ldpenal.rsa.CryptoHelper;
import com.ldpenal.rsa.KeyConstructor;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.adapter.MessageListAdapter;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.network.socketio.onEmit;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.SimplexOne;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for one conversation: builds text, image, video and audio messages, appends them to
 * the list, and tracks each media item's download status in the list and in SQLite.
 */
public class FragmentListMessages extends Fragment implements CameraPreview.CameraPreviewListener,
        MyOrientationEventListener.OnRotationChange, AudioHandler.MediaHandlerListener,
        View.OnClickListener, ImageCompresser.ImageCompresserListener,
        CustomDialog.TimerListener, onItemRecyclerClick, TrackTouch,
        VideoHandler.showMediaPlayer,
        PermissionsHandler.PermissionResultTrigger {


    ////////////////////////////
    //Data/////////////////////
    private RecyclerView recyclerMessages;

    private MessageListAdapter listAdapter;
    private CameraPreview camera;

    //Handlers
    private PreferencesManager myPreferencesManager;
    private VideoHandler videoHandler;

    private NewStructure data;

    private String lastVideoPath;
    String lastVideoName;

    private onEmit emit;

    private String _uid_receiver, _uid_mine;


    private EditText etEmoji, etDescription;

    private InputMethodManager imm;

    private AlphaAnimation hideBottomButtonsAnimation, showWithAlphaAnimation;

    //Buttons

    private Button btnPlayVideo, btnTimer;

    //Layouts

    private RelativeLayout rlCamera, rlVideoFullscreen, rlCameraBottomButtons, rlActionsInPicture;
    private RelativeLayout.LayoutParams cameraParams;
    private RelativeLayout rlFullScreenImage;

    //TextViews

    private TextView tvAcceptedTokens;


    //SurfaceView

    private SurfaceView sVVideoPlayer;

    //Layouts
    private Layouts actualLayout;
    /**
     * NONE and KEYBOARD mean no custom panel is open. Any other value is a panel that must be
     * closed before the soft keyboard comes back.
     */
    private enum Layouts {
        NONE, KEYBOARD, EMOJI, CAMERA, AUDIO, GALLERY;
    }



    //GalleryViewsMargins

    private int initialTopMargin,maxTopMargin;
    //controls

    private int timer;
    int audioRecordTime;
    private boolean videoSnapActive, willCompressVideo, pictureFromCamera;
    private String selectedGalleryPicture;

    private ChatActivityListener mCallback;

    private SQLite mSQLHandler;
    private boolean isReviewingTakenPicture,isReviewingSnap,isHidingCamera;

    /**
     * Final, so the same receiver instance is registered on every image accept.
     */
    private final BroadcastReceiver imageCompressionReceiver;

    /**
     * A visible player hides the picture actions. isHide true shows the play button; false hides
     * it.
     */
    @Override
    public void isShowMediaPlayer(boolean isVisible, boolean isHide) {
        if (isVisible) {
            rlActionsInPicture.setVisibility(View.GONE);
        } else {
            rlActionsInPicture.setVisibility(View.VISIBLE);
        }
        if (isHide){
            btnPlayVideo.setVisibility(View.VISIBLE);
        }else {
            btnPlayVideo.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the camera view with a vertical drag, but only while nothing is being reviewed or
     * hidden.
     */
    private void updateTextureViewSize(int initialY, int actualY) {
        if (cameraParams.topMargin >= 0) {
            // With initialTopMargin 400, initialY 900 and actualY 700, the padding is 200 and the
            // new top margin is 200.
            int modifiedPadding = initialY - actualY;
            if (!isReviewingTakenPicture && !isReviewingSnap && !isHidingCamera) {
                int newPositiion = initialTopMargin - modifiedPadding;
                // The margin is applied only while below maxTopMargin, so dragging down stops at
                // that limit.
                if (newPositiion < maxTopMargin) {
                    cameraParams.topMargin = newPositiion;
                    rlCamera.setLayoutParams(cameraParams);
                }

            }
        }
    }

    private void showRecentCameraPicture() {
        rlCameraBottomButtons.startAnimation(hideBottomButtonsAnimation);
    }

    private void hidePicture() {
        rlFullScreenImage.setVisibility(View.GONE);
        camera.setVisibility(View.VISIBLE);
    }

    /**
     * The timer button is offered only for pictures, so it stays hidden while the video surface is
     * showing.
     */
    private void changeCameraButtons() {
        rlCameraBottomButtons.setVisibility(View.GONE);
        rlActionsInPicture.setVisibility(View.VISIBLE);
        if (sVVideoPlayer.getVisibility() == View.VISIBLE) {
            btnTimer.setVisibility(View.GONE);
        } else {
            btnTimer.setVisibility(View.VISIBLE);
        }
        setCameraFullScreen();
        mCallback.exitImmersiveMode();
        rlActionsInPicture.startAnimation(showWithAlphaAnimation);
    }

    private void onVideoAccepted() {
        // The message is built before the player is released, because createVideoMessage reads the
        // duration from videoHandler.
        createVideoMessage();
        videoHandler.stopAndReleaseVideo();
        rlVideoFullscreen.setVisibility(View.GONE);
        sVVideoPlayer.setVisibility(View.GONE);
        btnPlayVideo.setVisibility(View.GONE);
        camera.setVisibility(View.VISIBLE);
    }

    /**
     * Camera pictures hand their raw bytes, orientation and camera id to compression. Gallery
     * pictures pass -1 for both and use selectedGalleryPicture instead.
     */
    private void onImageAccepted() {
        int usedOrientation = -1, usedCamera = -1;
        if (pictureFromCamera) {
            myPreferencesManager.setImageByteArray(camera.getLastImageByteArray());
            usedOrientation = camera.getUsedOrientation();
            usedCamera = camera.getActualCameraId();
        }
        // Compression runs in GlobalApplication. Its result comes back only through the broadcast
        // registered below.
        GlobalApplication.getInstance().startImageCompression(pictureFromCamera, usedOrientation, usedCamera, selectedGalleryPicture);
        // Wait for the compression result broadcast
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelia.tipon.imagecompression.BROADCAST");
        getContext().registerReceiver(imageCompressionReceiver, intentFilter);
    }

    /**
     * Uploads an image (3) or audio (7) message as multipart. The timer is reset to 0 on every
     * exit path.
     */
    public void upload(Message message) {

        try{
            String uid = message.getUid();
            String messageAux = message.getMessage();
            int type = message.getType();

            // Types 3 and 5 have their text RSA-encrypted with the receiver's stored key, unless
            // either uid is ThisIsTheTiponSupport0.
            if ((type == 3 || type == 5) && !_uid_mine.equals("ThisIsTheTiponSupport0") && !_uid_receiver.equals("ThisIsTheTiponSupport0")) {
                try {
                    Friend friend = mSQLHandler.getFriend(_uid_receiver);
                    Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
                    KeyConstructor keyConstructor = new KeyConstructor();
                    RSAPublicKey rsaPublicKey = keyConstructor.generateRsaPublicKeyFromString(new SimplexOne().decrypt(friend.getPublicKey()));
                    CryptoHelper cryptoHelper = new CryptoHelper(cipher, rsaPublicKey, null);
                    cryptoHelper.setOperationMode(Cipher.ENCRYPT_MODE);
                    messageAux = cryptoHelper.encryptString(messageAux);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If encryption fails, nothing is uploaded. The message has already been added
                    // to the list by the caller.
                    timer = 0;
                    return;
                }
            }

            String contentType = "image/jpeg";
            String fileExtension = ".mp4";

            // Type 7 goes up as audio/mpeg. Every other type goes up as image/jpeg with a .jpeg
            // file name, because the else-if below is always true.
            if (message.getType() == 7) {
                contentType = "audio/mpeg";
            }else if (contentType.equalsIgnoreCase("image/jpeg")) {
                fileExtension = ".jpeg";
            }

            final MultipartUploadRequest request = new MultipartUploadRequest(getContext(), uid, "https://api.messenger.example/api/conversations/" + _uid_receiver + "/files");
            // Only audio uploads carry a duration parameter.
            if (contentType.equalsIgnoreCase("audio/mpeg")) {
                request.addParameter("duration", ""+message.getMediaDuration());
            }
            request.addHeader("Authorization", "Bearer " + myPreferencesManager.getDeprecatedToken())
                    .addFileToUpload(ManageFolder.rootPath + message.getMediaPath(), "file", "file" + fileExtension, contentType)
                    .addParameter("id", uid)
                    .addParameter("destroy", "" + message.getDestroy())
                    .addParameter("text", messageAux)
                    .addParameter("tokens", "" + message.getTokens())
                    .startUpload();

        } catch (Exception e ) {
            e.printStackTrace();
        }

        timer = 0;

    }

    /**
     * Sends the trimmed input as a type 1 message over the socket. Empty or whitespace-only input
     * does nothing.
     */
    private void createTextMessage() {
        String text = etEmoji.getText().toString().trim();
        if (text.length()>0 || !text.equals("")) {
            long time = System.currentTimeMillis();
            try {
                Message message =
                        new Message.BuilderMessage(1)
                                .setUIDSender(myPreferencesManager.getUserUID())
                                .setMessage(text)
                                .setUIDReceiver(_uid_receiver)
                                .setDate(time)
                                .build();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", message.getUid());
                jsonObject.put("to", _uid_receiver);
                Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
                KeyConstructor keyConstructor = new KeyConstructor();
                Friend friend = mSQLHandler.getFriend(_uid_receiver);
                // The key is read before the support check. A receiver with no friend row
                // therefore always lands in the NullPointerException branch, even when the text
                // would be sent plain.
                RSAPublicKey rsaPublicKey = keyConstructor.generateRsaPublicKeyFromString(new SimplexOne().decrypt(friend.getPublicKey()));

                if (!_uid_mine.equals("ThisIsTheTiponSupport0") && !_uid_receiver.equals("ThisIsTheTiponSupport0")) {
                    CryptoHelper cryptoHelper = new CryptoHelper(cipher, rsaPublicKey, null);
                    cryptoHelper.setOperationMode(Cipher.ENCRYPT_MODE);
                    String encryptedText;
                    try {
                        encryptedText = cryptoHelper.encryptString(text);
                        jsonObject.put("text", encryptedText);
                    } catch (Exception e) {
                        // If encryption fails, the input is cleared and the message is neither
                        // listed nor emitted.
                        etEmoji.setText("");
                        return;
                    }
                } else {
                    jsonObject.put("text", text);
                }
                // The message is added to the list only after its payload is ready, so an abort
                // above leaves the list untouched.
                data.add(message);
                listAdapter.setData(data);
                listAdapter.notifyItemInserted(data.size()-1);
                recyclerMessages.smoothScrollToPosition(data.size() - 1);
                mCallback.emitEvent("msgText", jsonObject);
                emit.onMessageLeave(message);
                etEmoji.setText("");
                // Only when an emoji, camera, audio or gallery panel is open: close it, then bring
                // the soft keyboard back.
                if (actualLayout != Layouts.KEYBOARD && actualLayout != Layouts.NONE) {
                    hideActualShownLayout(true);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }catch (NullPointerException e){
                Friend friend = mSQLHandler.getFriend(_uid_receiver);
                if (friend == null) {
                    String userName = " " + ((ActivityChatWithTabs)getContext()).getTvNameToolbar().getText().toString();
                    new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.message_no_sent))
                            .setContentText(getString(R.string.friends_anymore)+userName)
                            .show();

                }else {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.sweet_alert_unexpected_error))
                            .setContentText(getString(R.string.sweet_alert_try_to_login_again))
                            .show();
                }
            }
        }
    }

    /**
     * maxSeconds becomes the destroy value. The duration comes from audioRecordTime, which must be
     * set before this call.
     */
    private void createAudioMessage(String path, int reproductionCount, int maxSeconds, String name) {
        long time = System.currentTimeMillis();
        Message message =
                new Message.BuilderMessage(7)
                        .setUIDSender(myPreferencesManager.getUserUID())
                        .setUIDReceiver(_uid_receiver)
                        .setMediaPath(path)
                        .setDestroy(maxSeconds)
                        .setMediaName(name)
                        .setDate(time)
                        .setMediaDuration(audioRecordTime)
                        .setMessage("")
                        .build();
        data.add(message);
        listAdapter.notifyItemInserted(data.size()-1);
        recyclerMessages.smoothScrollToPosition(data.size() - 1);
        emit.onMessageLeave(message);
        upload(message);
        etDescription.setText("");
    }



    /**
     * Builds a type 5 message from lastVideoPath. When compression is on, the path points at the
     * "dcd" copy, e.g. "clip.mp4" becomes "clipdcd.mp4".
     */
    private void createVideoMessage() {
        String path = lastVideoPath;
        if (willCompressVideo) {
            if (lastVideoPath.contains(".mp4")) {
                path = lastVideoPath.replace(".mp4", "dcd.mp4");
            } else if (lastVideoPath.contains(".3gp")) {
                path = lastVideoPath.replace(".3gp", "dcd.3gp");
            }
        }

        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(ManageFolder.rootPath + lastVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        String extensionThumbnail = ".jpg";
        // If the original file is gone, the thumbnail is taken from the compressed copy and named
        // with a "dcd.jpg" suffix.
        if (!new File(ManageFolder.rootPath+lastVideoPath).exists()) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(ManageFolder.rootPath + path, MediaStore.Video.Thumbnails.MINI_KIND);
            extensionThumbnail = "dcd.jpg";
        }


        String nameThumbnail = "THUMBNAIL-" + lastVideoName + extensionThumbnail;
        File file = new File(ManageFolder.rootPath + "TipOn/Media/Videos/Thumbnail", nameThumbnail);
        try {
            OutputStream fout;
            fout = new FileOutputStream(file);
            // If no thumbnail could be made, the exception is caught here. The message still
            // references the thumbnail path.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fout);
            fout.flush();
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int tokens = 0;
        // The tokens field must be empty (counted as 0) or digits only. It is cleared right after
        // reading.
        if (!tvAcceptedTokens.getText().toString().equals("")) {
            tokens = Integer.parseInt(tvAcceptedTokens.getText().toString());
        }
        tvAcceptedTokens.setText("");
        long time = System.currentTimeMillis();

        Message.BuilderMessage bm =
                new Message.BuilderMessage(5)
                        .setUIDSender(myPreferencesManager.getUserUID())
                        .setUIDReceiver(_uid_receiver)
                        .setMediaPath(path)
                        .setMediaName(lastVideoName)
                        .setMediaThumbnail("TipOn/Media/Videos/Thumbnail/" + nameThumbnail)
                        .setTokens(tokens)
                        .setMessage(etDescription.getText().toString())
                        .setDate(time)
                        .setMediaDuration(videoHandler.getDuration());
        // Snap videos get destroy 1; all others get 0.
        if (videoSnapActive) {
            bm.setDestroy(1);
        } else {
            bm.setDestroy(0);
        }
        Message message = bm.build();
        data.add(message);
        listAdapter.notifyItemInserted(data.size()-1);
        recyclerMessages.smoothScrollToPosition(data.size() - 1);
        emit.onMessageLeave(message);
        // Videos are uploaded through GlobalApplication.canUpload rather than upload().
        GlobalApplication.getInstance().canUpload(message);
        etDescription.setText("");

    }

    /**
     * The current timer is stored as the destroy value. It is reset here, and upload resets it as
     * well.
     */
    private void createImageMessage(String imagePath, int tokens, String nameImage) {
        long time = System.currentTimeMillis();

        Message message = new Message.BuilderMessage(3)
                .setUIDSender(myPreferencesManager.getUserUID())
                .setUIDReceiver(_uid_receiver)
                .setMediaPath(imagePath)
                .setMediaName(nameImage)
                .setDate(time)
                .setTokens(tokens)
                .setDestroy(timer)
                .setMessage(etDescription.getText().toString())
                .build();
        data.add(message);
        listAdapter.setData(data);
        listAdapter.notifyItemInserted(data.size()-1);
        recyclerMessages.smoothScrollToPosition(data.size() - 1);
        emit.onMessageLeave(message);
        upload(message);
        etDescription.setText("");
        timer = 0;
        tvAcceptedTokens.setText("");
    }

    public int getNextMessagePosition() {
        return data.size();
    }

    /**
     * Throws when the conversation is empty.
     */
    public Message getLastMessage() {
        return data.get(data.size() - 1);
    }

    /**
     * Deletes the selected rows from SQLite, then reloads the whole conversation. The positions
     * are only valid against the list as it was before the reload.
     */
    public void onDelete() {
        ArrayList<Integer> positions = listAdapter.getSelectedMessages(false);
        Message m;
        for (int position : positions) {
            m = data.get(position);
            // Messages still downloading (98) or not yet stored (94) are not deleted from the database
            if (m.getDownloadStatus() != 98 &&
                    m.getDownloadStatus() != 94) {
                mSQLHandler.deleteMessage(m.getUid());
            }
        }
        data = mSQLHandler.getConversation(_uid_receiver);
        listAdapter.setData(data);
        listAdapter.notifyDataSetChanged();
        // With an empty conversation the target position is -1. The try keeps a scroll failure
        // from escaping.
        try {
            recyclerMessages.smoothScrollToPosition(data.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty selection copies nothing.
     */
    public void onCopy() {
        ArrayList<Integer> positions = listAdapter.getSelectedMessages(true);
        String textToCopy = "";
        if (positions.size() > 0) {
            if (positions.size() == 1) {
                int position = positions.get(0);
                textToCopy = data.get(position).getMessage();
            } else if (positions.size() > 1) {
                Message m;
                for (int position : positions) {
                    m = data.get(position);
                    // Each text is prefixed with a newline, so "a" and "b" copy as "\na\nb".
                    textToCopy = textToCopy + "\n" + m.getMessage();
                }
            }
            int sdk = android.os.Build.VERSION.SDK_INT;
            // Below Honeycomb only the older text clipboard exists.
            if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
                clipboard.setText(textToCopy);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", textToCopy);
                clipboard.setPrimaryClip(clip);
            }
        }
    }

    /**
     * Shares only the first selected message. It throws when nothing is selected.
     */
    public void onShare() {
        ArrayList<Integer> positions = listAdapter.getSelectedMessages(false);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        Message message = data.get(positions.get(0));

        // Types 2/3 share as image, 4/5 as video and 6/7 as audio. Any other type gets no MIME
        // type.
        if (message.getType() == 2 || message.getType() == 3) {
            sharingIntent.setType("image/*");
        } else if (message.getType() == 4 || message.getType() == 5) {
            sharingIntent.setType("video/*");
        } else if (message.getType() == 6 || message.getType() == 7) {
            sharingIntent.setType("audio/*");
        }

        String pathMediaName = ManageFolder.rootPath + message.getMediaPath();
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pathMediaName)));
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
    }

    public void onReport() {
        ArrayList<Integer> positions = listAdapter.getSelectedMessages(false);
        ArrayList<String> strings = new ArrayList<>();
        for (Integer tmp : positions) {
            strings.add(data.get(tmp).getUid());
        }
        showSweetAlertToReport(strings);
    }


    /**
     * Takes a list index, not a lookup. Any failure, including a bad index, is dropped silently.
     */
    public void mediaDownloaded(int downloaded_message) {
        Message message = data.get(downloaded_message);
        try {
            message.bm.setMediaDownloadStatus(97);
            message = message.bm.build();
            data.set(downloaded_message, message);
            listAdapter.notifyItemChanged(downloaded_message);
            mSQLHandler.insertOrUpdateMessage(message);
        } catch (Exception e) {
        }
    }

    /**
     * The position comes from getMessagePosition. When it returns -1, the message is not in this
     * list and nothing changes.
     */
    public void mediaDownloaded(Message message) {
        try {
            int downloaded_message = getMessagePosition(message);
            if (downloaded_message != -1) {
                Message.BuilderMessage bm = message.bm;
                // Types 4 and 6 become 97; types 5 and 7 become 93. Other types keep their current
                // status.
                if (message.getType() == 4 || message.getType() == 6) {
                    bm.setMediaDownloadStatus(97);
                } else if (message.getType() == 5 || message.getType() == 7) {
                    bm.setMediaDownloadStatus(93);
                }
                Message m = message.bm.build();
                data.set(downloaded_message, m);
                listAdapter.notifyItemChanged(downloaded_message);
                mSQLHandler.insertOrUpdateMessage(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //Download messages
    public void imageDownloaded(Message imageMessage) {
        try {
            int position = getMessagePosition(imageMessage);
            if (position != -1) {
                Message.BuilderMessage messageBuilder = imageMessage.bm;
                // Type 2 becomes 97 and type 3 becomes 93, matching the split used for video and
                // audio.
                if (imageMessage.getType() == 2) {
                    messageBuilder.setMediaDownloadStatus(97);
                } else if (imageMessage.getType() == 3) {
                    messageBuilder.setMediaDownloadStatus(93);
                }
                Message downloadedMessage = imageMessage.bm.build();
                data.set(position, downloadedMessage);
                listAdapter.notifyItemChanged(position);
                mSQLHandler.insertOrUpdateMessage(downloadedMessage);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Status 96 marks the failed download, in the list and in SQLite.
     */
    public void imageDownloadFailed(Message message) {
        int position = getMessagePosition(message);
        if (position != -1) {
            try {
                message.bm.setMediaDownloadStatus(96);
                Message builtMessage = message.bm.build();
                data.set(position, builtMessage);
                listAdapter.notifyItemChanged(position);
                mSQLHandler.insertOrUpdateMessage(builtMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The index is passed back so the retry result can be matched to this row.
     */
    public void reDownloadImage(int message) {
        Message m = data.get(message);
        mCallback.reDownloadImage(m.getMediaPath(), m.getMediaUrl(), message);
    }

    /**
     * Status 98 is the "still downloading" value that onDelete keeps out of the database delete.
     */
    public void notifyDownloadStarted(Message imageMessage) {
        try {
            int position = getMessagePosition(imageMessage);
            if (position != -1) {
                imageMessage.bm.setMediaDownloadStatus(98);
                Message downloadStarted = imageMessage.bm.build();
                data.set(position, downloadStarted);
                listAdapter.setData(data);
                listAdapter.notifyItemChanged(position);
                mSQLHandler.insertOrUpdateMessage(downloadStarted);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
