package com.sellelia.tipon.old.fragment;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.utils.log.TLog;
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
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.network.CustomImageLoadingListener;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.network.socketio.onEmit;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.streaming.BroadcastingActivity2;
import com.sellelia.tipon.old.streaming.config.OpenTokConfig;
import com.sellelia.tipon.old.utils.CryptoWrapper;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentListMessages extends Fragment implements View.OnClickListener, CameraPreview.CameraPreviewListener, MyOrientationEventListener.OnRotationChange, AudioHandler.MediaHandlerListener, ImageCompresser.ImageCompresserListener, CustomDialog.TimerListener , onItemRecyclerClick, VideoHandler.showMediaPlayer, TrackTouch, PermissionsHandler.PermissionResultTrigger {

    private SQLite mSQLHandler;
    private RecyclerView recyclerMessages;
    private PreferencesManager myPreferencesManager;
    private MessageListAdapter listAdapter;
    private NewStructure data;
    private onEmit emit;
    private ChatActivityListener mCallback;
    private ImageButton ibSend;
    private ImageButton ibGallery;
    private ImageButton ibCamera;
    private ImageButton ibRecord;
    private ImageButton ibBroadcast;
    private Button btnFullScreen;
    private Button btnSwitchCamera;
    private Button btnCloseTokensView;
    private Button btnCapture;
    private Button btnVideoRecord;
    private Button btnAccept;
    private Button btnCancel;
    private Button btnTimer;
    private Button btnTokens;
    private Button btnCancelSendTokens;
    private Button btnAcceptSendTokens;
    private Button btnAudioSnap;
    private LinearLayout llVideoNormalAction;
    private LinearLayout llVideoSnapAction;
    private Button btnRecordActions;
    private TextView tvAcceptedTokens;
    private FrameLayout flActions;
    private CameraPreview camera;
    private AudioHandler audioHandler;
    private Handler mHandlerBusyTime;
    private Runnable mBusyRunnableTime;
    private boolean userBusy;
    private boolean inTransaction;
    private int page;
    private String _uid_receiver;
    private String _uid_mine;
    private View vVideoNormalAction;
    private View vVideoSnapAction;
    private boolean videoSnapActive;
    private int tokens;
    private OpenTokConfig config;

    public void onMessage(String message, final String uid, String idCheck, final String from, String text, String url, String mediaPath, String nameMedia, String duration, final long date, final int tokens,final int destroy, final String mediaUid, String msgTo) {
        // Captured before anything is added, so the scroll decision reflects whether the user was
        // at the bottom before the new item arrived.
        boolean b = isLastItemVisible();
        Message message_ = null;
        switch (message) {
            case "msgText":
                // Support messages are not encrypted
                if (!from.equals("ThisIsTheTiponSupport0") && !_uid_mine.equals("ThisIsTheTiponSupport0"))
                    text = CryptoWrapper.getString(mSQLHandler.getProfile(), text);
                message_ = new Message.BuilderMessage(0)
                        .setUIDMessage(uid)
                        .setUIDSender(from)
                        .setUIDChat(from)
                        .setUIDReceiver(_uid_mine)
                        .setMessage(text)
                        .setStatus(MessageStatus.EVENT_READ)
                        .setDate(date).build();
                mSQLHandler.insertOrUpdateMessage(message_);

                data.add(message_);
                listAdapter.notifyItemInserted(data.size() - 1);
                scrollMessageArrived(b);
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback.emitEvent("msgReceived", json);
                mCallback.emitEvent("msgSeen", json);
                break;

            case "msgImg":
                refreshListContent(uid, from, text, url, mediaPath, nameMedia, duration, date, destroy, tokens, mediaUid, 2);
                break;
            case "msgAudio":
                refreshListContent(uid, from, text, url, mediaPath, nameMedia, duration, date, destroy, tokens, mediaUid, 6);
                break;
            case "msgVideo":
                refreshListContent(uid, from, text, url, mediaPath, nameMedia, duration, date, destroy, tokens, mediaUid, 4);
                break;
            case "msgSend":
                try {
                    boolean insert = true;
                    Message message1, newMessage;
                    Message.BuilderMessage bm;
                    // Confirm a locally pending message with the server-assigned uid
                    for (int i = 0; i < data.size(); i++) {
                        message1 = data.get(i);
                        if (message1.getUid().equals(idCheck)) {
                            bm = message1.bm;
                            bm.setStatus(MessageStatus.EVENT_CHECK);
                            // The previous uid is kept apart because the rebuilt message already
                            // carries the server uid, and the database call needs both.
                            String oldUid = message1.getUid();
                            bm.setUIDMessage(uid);
                            bm.setDate(date);
                            message1 = bm.build();
                            mSQLHandler.updateMessage(message1, oldUid);
                            data.set(i, message1);
                            listAdapter.notifyItemChanged(i);
                            insert = false;
                        }
                    }
                    if (insert) {
                        DownloadImage dl = new DownloadImage();
                        DownloadImage.DownloadImageConfiguration config = null;
                        CustomImageLoadingListener cILL = null;
                        // An empty duration becomes "0" so the parseInt below cannot fail on it.
                        // Any other non-numeric value still throws, and the outer catch then drops
                        // the whole message.
                        duration = duration.equals("") ? "0" : duration;
                        // The new entry is stamped with local time, not the event's date.
                        long time = System.currentTimeMillis();
                        // Skipped when either the sender or the receiver is the support uid. This
                        // branch checks _uid_receiver, where msgText checks _uid_mine.
                        if (!from.equals("ThisIsTheTiponSupport0") && !_uid_receiver.equals("ThisIsTheTiponSupport0"))
                            text = CryptoWrapper.getString(mSQLHandler, text);

                        // 1 stays when msgTo matches no case. Outgoing media use 3, 7 and 5, while
                        // incoming media use 2, 6 and 4, and onItemClicked branches on these same
                        // pairs.
                        int msgType = 1;
                        String mediaUrl = "";
                        switch (msgTo) {
                            case "msgImg":
                                msgType = 3;
                                mediaUrl = "https://api.chat-app.example/api/photos/" + mediaUid;

                                config = dl.getConfig("TipOn/Media/Images/Sent", dl.generator(nameMedia), false);
                                cILL = createCustomImageLoadingListener();
                                break;
                            case "msgAudio":
                                msgType = 7;
                                // Audio file names are generated from the date, video file names
                                // from nameMedia.
                                mediaPath = "TipOn/Media/Audios/Sent/" + ManageFolder.generator(7, "" + date);
                                mediaUrl = "https://api.chat-app.example/api/audios/" + mediaUid;
                                break;
                            case "msgVideo":
                                msgType = 5;
                                mediaPath = "TipOn/Media/Videos/Sent/" + ManageFolder.generator(5, nameMedia);
                                mediaUrl = "https://api.chat-app.example/api/videos/" + mediaUid;
                                // The file name here matches the thumbnail path set on the message
                                // below. That path is set for every type, not only video.
                                dl.download(mediaUrl + "/thumbnail", dl.getConfig("TipOn/Media/Videos/Thumbnail", "THUMBNAIL-" + nameMedia + ".jpg", false));
                                break;
                        }

                        newMessage = new Message.BuilderMessage(msgType)
                                .setUIDSender(myPreferencesManager.getUserUID())
                                .setMessage(text)
                                .setUIDChat(_uid_receiver)
                                .setUIDReceiver(_uid_receiver)
                                .setUIDMessage(uid)
                                .setDestroy(destroy)
                                .setMediaPath(mediaPath)
                                .setMediaThumbnail("TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + nameMedia + ".jpg")
                                .setMediaDuration(Integer.parseInt(duration))
                                .setMediaName(nameMedia)
                                .setStatus(MessageStatus.EVENT_CHECK)
                                .setDate(time)
                                .setMediaUrl(mediaUrl)
                                .setMediaUid(mediaUid)
                                .setTokens(tokens)
                                .build();
                        // Audio and video are fetched through the callback. Images are fetched in
                        // this method.
                        if (msgTo.equals("msgAudio") || msgTo.equals("msgVideo")) {
                            TLog.e("PUTA", "En onMessage FragmentListMessage");
                            mCallback.canStartDownload(newMessage);
                        }
                        // cILL is only set for images, so this block runs only for msgImg.
                        if (cILL != null) {
                            cILL.setMessage(newMessage);
                            try {
                                // Snaps with a destroy timer get only the blurred preview, with no
                                // local media path. data.size() is the index the message takes
                                // when it is appended below.
                                if (destroy != 0) {
                                    mediaUrl = "https://api.chat-app.example/api/snaps/" + mediaUid + "/blur";
                                    setBlurUrl(data.size(), mediaUrl);
                                } else {
                                    // download returns the local path, so the message is rebuilt
                                    // with it. Any failure here is swallowed so the message is
                                    // still listed.
                                    mediaPath = dl.download("https://api.chat-app.example/api/photos/" + mediaUid, config, cILL);
                                    newMessage = newMessage.bm.setMediaPath(mediaPath).build();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Guards against repeated msgSend events for the same uid. The message is
                        // emitted before it is written to the database.
                        boolean exists = mSQLHandler.checkMessage(newMessage.getUid());
                        if (!exists) {
                            data.add(newMessage);
                            listAdapter.setData(data);
                            listAdapter.notifyItemInserted(data.size() - 1);
                            recyclerMessages.smoothScrollToPosition(data.size() - 1);
                            emit.onMessageLeave(newMessage);
                            mSQLHandler.insertOrUpdateMessage(newMessage);
                        }
                    }
                } catch (Exception Ex) {
                    Ex.printStackTrace();
                }
                break;

            // Matching on idCheck as well lets a receipt that arrives before its msgSend
            // confirmation still update the pending entry and swap in the server uid. Any
            // exception is ignored.
            case "msgReceived":
                try {
                    for (int i = 0; i < data.size(); i++) {
                        Message message1 = data.get(i);
                        if (message1.getUid().equals(uid)) {
                            Message.BuilderMessage bm = message1.bm;
                            bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK);
                            message1 = bm.build();
                            mSQLHandler.insertOrUpdateMessage(message1);
                            data.set(i, message1);
                            listAdapter.notifyItemChanged(i);
                        } else if (message1.getUid().equals(idCheck)) {
                            Message.BuilderMessage bm = message1.bm;
                            bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK);
                            String oldUid = message1.getUid();
                            bm.setUIDMessage(uid);
                            bm.setDate(date);
                            message1 = bm.build();
                            mSQLHandler.updateMessage(message1, oldUid);
                            data.set(i, message1);
                            listAdapter.notifyItemChanged(i);
                        }
                    }
                } catch (Exception e) {
                }
                break;

            case "msgSeen":
                // Only this branch guards against a null list.
                if (data != null) {
                    Message.BuilderMessage bm;
                    for (int i = 0; i < data.size(); i++) {
                        Message message1 = data.get(i);
                        if (message1.getUid().equals(uid)) {
                            bm = message1.bm;
                            bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK_COLOR);
                            message1 = bm.build();
                            mSQLHandler.insertOrUpdateMessage(message1);
                            data.set(i, message1);
                            listAdapter.notifyItemChanged(i);
                        } else if (message1.getUid().equals(idCheck)) {
                            bm = message1.bm;
                            bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK_COLOR);
                            String oldUid = message1.getUid();
                            bm.setUIDMessage(uid);
                            bm.setDate(date);
                            message1 = bm.build();
                            mSQLHandler.updateMessage(message1, oldUid);
                            data.set(i, message1);
                            listAdapter.notifyItemChanged(i);
                        }
                    }
                }
                break;

            case "tokenCommited":
                // This branch emits and shows the entry but never writes it through mSQLHandler.
                message_ = new Message.BuilderMessage(9)
                        .setUIDMessage(uid)
                        .setUIDSender(from)
                        .setStatus(MessageStatus.EVENT_CHECK)
                        .setUIDReceiver(_uid_receiver)
                        .setMessage(getString(R.string.tokens_out) + " " + text)
                        .setDate(date).build();
                emit.onMessageLeave(message_);
                data.add(message_);
                listAdapter.notifyItemInserted(data.size() - 1);
                scrollMessageArrived(b);
                break;

            case "tokensTransferred":
                message_ = new Message.BuilderMessage(8)
                        .setUIDMessage(uid)
                        .setUIDSender(from)
                        .setUIDReceiver(_uid_receiver)
                        .setUIDChat(from)
                        .setStatus(MessageStatus.EVENT_READ)
                        .setMessage(getString(R.string.tokens_in) + " " + text)
                        .setTokens(Integer.parseInt(text))
                        .setDate(date).build();
                mSQLHandler.insertOrUpdateMessage(message_);
                data.add(message_);
                listAdapter.notifyItemInserted(data.size() - 1);
                scrollMessageArrived(b);
                JSONObject jsonresultIn = new JSONObject();
                try {
                    jsonresultIn.put("uid", message_.getUid());
                    // Sound errors are caught so the msgSeen receipt below is still sent.
                    if (myPreferencesManager.getTokenSound()) {
                        MediaPlayer mp = MediaPlayer.create(GlobalApplication.getInstance(), R.raw.tokens_sound);
                        mp.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCallback.emitEvent("msgSeen", jsonresultIn);
                break;
        }
    }

    /**
     * Ignored entirely while userBusy is true, including removing the busy timer. A missing
     * "accept" key is silently ignored.
     */
    public void acceptStremingEvent(JSONObject json) {
        try {
            boolean accepted = json.getBoolean("accept");
            if (!userBusy) {
                if (accepted) {
                    ((ActivityChatWithTabs) getContext()).hideDialog();
                    Intent i = new Intent(getContext(), BroadcastingActivity2.class);
                    i.putExtra("_config_", config);
                    startActivity(i);
                } else {
                    sweetAlertBusy();
                }
                mHandlerBusyTime.removeCallbacks(mBusyRunnableTime);
            }
        } catch (JSONException e) {

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibSend.getId()) {
            if (NetworkState.isNetworkConnected(getContext())) {
                onSendClicked();
            } else {
                showSweetAlert(-1, 3, null);
            }
        } else if (v.getId() == ibGallery.getId()) {
            onGalleryClicked();
        } else if (v.getId() == ibCamera.getId()) {
            onCameraClicked();
        } else if (v.getId() == ibRecord.getId()) {
            if (audioHandler.checkPermissions()) {
                onAudioRecordClicked();
            }
        } else if (v.getId() == ibBroadcast.getId()) {
            onBroadcastClicked();
            // Reset after starting a broadcast so the answer in acceptStremingEvent is processed.
            userBusy = false;
        } else if (v.getId() == flActions.getId()) {
            // Forwards to the record button so the same permission check applies.
            btnRecordActions.callOnClick();
        } else if (v.getId() == btnRecordActions.getId()) {
            if (audioHandler.checkPermissions()) {
                onRecordActionsClicked();
            }
        } else if (v.getId() == btnFullScreen.getId()) {
            onFullScreenClicked();
        } else if (v.getId() == btnSwitchCamera.getId()) {
            onSwitchCameraClicked();
        } else if (v.getId() == btnCapture.getId()) {
            onCaptureClicked();
        } else if (v.getId() == btnVideoRecord.getId()) {
            onVideoRecordClicked();
        } else if (v.getId() == btnAccept.getId()) {
            onAcceptClicked();
        } else if (v.getId() == btnCancel.getId()) {
            onCancelClicked();
        } else if (v.getId() == btnTimer.getId()) {
            onTimerClicked();
        } else if (v.getId() == btnTokens.getId()) {
            onTokensClicked();
        } else if (v.getId() == btnCloseTokensView.getId()) {
            onCloseTokensView();
        } else if (v.getId() == btnAcceptSendTokens.getId()) {
            onAcceptSendTokensClicked();
        } else if (v.getId() == btnCancelSendTokens.getId()) {
            onCancelTokensClicked();
        } else if (v.getId() == btnAudioSnap.getId()) {
            onAudioSnapClicked();
        } else if (v.getId() == llVideoSnapAction.getId()) {
            llVideoClicked(llVideoSnapAction);
        } else if (v.getId() == llVideoNormalAction.getId()) {
            llVideoClicked(llVideoNormalAction);
        }
    }

    private void llVideoClicked(LinearLayout linearLayout) {
        // The mode cannot change while recording. videoSnapActive and the highlight always change
        // together.
        if (!camera.isRecording()) {
            if (linearLayout == llVideoNormalAction) {
                vVideoNormalAction.setBackgroundColor(Color.WHITE);
                vVideoSnapAction.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                videoSnapActive = false;
            } else {
                vVideoSnapAction.setBackgroundColor(Color.WHITE);
                vVideoNormalAction.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                videoSnapActive = true;
            }
        }
    }

    @Override
    public void onImageCompressed(boolean error, String imgPath, String nameMedia) {
        if (!error) {
            int tokens = 0;
            // An empty field means 0 tokens. Any other non-numeric text throws.
            if (!tvAcceptedTokens.getText().toString().equals("")) {
                tokens = Integer.parseInt(tvAcceptedTokens.getText().toString());
            }
            createImageMessage(imgPath, tokens, nameMedia);
        }
        // Runs whether or not compression failed.
        hidePicture();
    }

    @Override
    public void onItemClicked(View v, int pos, int event) {
        Message message = data.get(pos);
        startClosingKeyboard();
        int type = message.getType();
        if (type == 10) {
            // "Load more" item: prepend the next page of older messages
            page++;
            data.remove(pos);
            listAdapter.notifyItemChanged(pos);

            NewStructure temp = mSQLHandler.getConversationLimiteTo(_uid_receiver, String.valueOf(page * 50));
            // Taken before the current list is appended. With 50 loaded rows the scroll target is
            // 49 + 7 = 56.
            int size = temp.size() - 1;
            temp.addAll(data);
            data = temp;
            listAdapter.setData(data);
            listAdapter.notifyDataSetChanged();
            recyclerMessages.scrollToPosition(size + 7);
        }
        // Audio of both directions: the reupload button uploads, any other view toggles playback.
        if (type == 7 || type == 6) {
            if (v.getId() == R.id.btn_reupload_media) {
                upload(message);
            } else {
                onAudioMessageClicked(pos, v);
            }
        } else if (type == 2 || type == 4) {
            // Media with tokens open only after the transaction is committed. A timed image goes
            // to the snap viewer, and a timed video to the gallery.
            if (message.getTokens() > 0) {
                if (message.getTransactionCommitted()) {
                    if (message.getDestroy() > 0) {
                        if (type == 2)
                            onSnapClicked(v, message);
                        else
                            startGalleryViewer(message);
                    } else {
                        startGalleryViewer(message);
                    }
                } else {
                    // Only one transaction at a time. The flag is set and the item marked 89
                    // before the transaction starts, so repeated taps do nothing.
                    if (!inTransaction) {
                        inTransaction = true;
                        message.setTransactionStatus(89);
                        data.set(pos, message);
                        listAdapter.notifyItemChanged(pos);
                        startTransaction(message, pos);
                    }
                }
            } else {
                if (message.getDestroy() > 0) {
                    if (type == 2)
                        onSnapClicked(v, message);
                    else
                        startGalleryViewer(message);
                } else {
                    startGalleryViewer(message);
                }
            }
        } else if (type == 3 || type == 5) {
            // Reupload only when the download status is 92 and the tap was on the reupload button.
            // Images go through upload, videos through the application. Sent media with a destroy
            // timer never open.
            if (message.getDownloadStatus() == 92 && v.getId() == R.id.btn_reupload_media) {
                if (type == 3) {
                    upload(message);
                } else {
                    GlobalApplication.getInstance().canUpload(message);
                }
            } else if (message.getDestroy() == 0) {
                startGalleryViewer(message);
            }
        }
    }

    @Override
    public void onItemLongClicked(View v, int pos, int event) {
    }
}
