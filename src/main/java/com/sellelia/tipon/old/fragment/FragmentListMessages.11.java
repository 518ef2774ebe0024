package com.sellelia.tipon.old.fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import com.ldpenal.rsa.CryptoHelper;
import com.ldpenal.rsa.KeyConstructor;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.activities.ActivityFullScreenSnap;
import com.sellelia.tipon.old.adapter.MessageListAdapter;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.network.CustomImageLoadingListener;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.SimplexOne;

import java.io.File;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

import javax.crypto.Cipher;
import org.json.JSONObject;

public class FragmentListMessages extends Fragment implements
        CameraPreview.CameraPreviewListener, MyOrientationEventListener.OnRotationChange,
        AudioHandler.MediaHandlerListener, View.OnClickListener,
        ImageCompresser.ImageCompresserListener, CustomDialog.TimerListener,
        onItemRecyclerClick, TrackTouch,
        VideoHandler.showMediaPlayer, PermissionsHandler.PermissionResultTrigger {

    private NewStructure data;
    private ChatActivityListener mCallback;
    private MessageListAdapter listAdapter;
    private SQLite mSQLHandler;

    private boolean canNotifyUploadStatus;

    private String _uid_receiver;
    private String _uid_mine;
    

    private boolean inTransaction;

    private Button btnAccept;
    private Button btnCancel;
    private Button btnTokens;
    private Button btnAudioSnap;



    /**
     * A message not found in the list (-1) is neither shown nor saved as failed.
     */
    public void notifyDownloadFailed(Message imageMessage) {

        int messagePosition = getMessagePosition(imageMessage);

        if(messagePosition != -1) {

            imageMessage.bm.setMediaDownloadStatus(96);
            Message message = imageMessage.bm.build();

            data.set(messagePosition, message);
            listAdapter.setData(data);
            listAdapter.notifyItemChanged(messagePosition);

            mSQLHandler.insertOrUpdateMessage(message);
        }
    }

    /**
     * position must be a valid index. The message is saved before the list entry is replaced.
     */
    public void setBlurUrl(int position, String url){
        Message m = data.get(position);
        Message.BuilderMessage bm = m.bm;
        bm.setMediaPath(url);
        bm.setMediaDownloadStatus(99);
        m = bm.build();
        mSQLHandler.insertOrUpdateMessage(m);
        data.set(position, m);
        listAdapter.notifyItemChanged(position);
    }

    /**
     * m is read before removal so its media path and uid are still available. The call does not
     * return until the file delete reports success.
     */
    private void destroyMessageAndContent(int destroyPosition){
        Message m = data.get(destroyPosition);

            String path = ManageFolder.rootPath + m.getMediaPath();

            File f = new File(path);

            if(f.exists()){
                boolean deleted = f.delete();
                while(!deleted){
                    deleted = f.delete();
                }
            }


        data.remove(destroyPosition);
        try{
            // If the adapter rejects the item removal, it falls back to a full refresh.
            listAdapter.notifyItemRemoved(destroyPosition);
        }catch(Exception e){
            listAdapter.notifyDataSetChanged();
        }

        // The database row is deleted last, after the file and the list entry.
        mSQLHandler.deleteMessage(m.getUid());

    }


    /**
     * Disables the four action buttons for 1000 ms to block repeated taps. The Handler posts to
     * the looper of the calling thread.
     */
    private void temporarilyDisableImageActionButtons(){

        btnAccept.setEnabled(false);
        btnCancel.setEnabled(false);
        btnAudioSnap.setEnabled(false);
        btnTokens.setEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                btnAccept.setEnabled(true);
                btnCancel.setEnabled(true);
                btnAudioSnap.setEnabled(true);
                btnTokens.setEnabled(true);

            }
        }, 1000);

    }

    public void startGalleryViewer(Message clickedMessage){

        Intent fullViewIntent = new Intent(getContext(), ActivityFullScreenImage.class);
        ArrayList<ActivityFullScreenImage.ContentGallery> imagesAndVideos = new ArrayList<>();
        ActivityFullScreenImage.ContentGallery contentGallery;
        boolean canShare;
        int isVideo;
        String thumbnailPath;

        // A self-destroying type-4 message that needs no tokens, or whose transaction is
        // committed, opens alone in ActivityFullScreenSnap by uid. Everything else opens the
        // shared gallery.
        if (clickedMessage.getType() == 4 &&
                clickedMessage.getDestroy() != 0 &&
                (clickedMessage.getTokens() == 0 || clickedMessage.getTransactionCommitted()))
        {
            Intent snapActivity = new Intent(getContext(), ActivityFullScreenSnap.class);
            snapActivity.putExtra("_uid", clickedMessage.getUid());
            startActivity(snapActivity);
        }
        else {

            for (Message auxiliar : data.list) {

                isVideo = 0;
                thumbnailPath = auxiliar.getMediaThumbnail();
                canShare = false;

                // Sharing is allowed for my own messages, or for messages that neither
                // self-destroy nor cost tokens.
                if (auxiliar.getUidSender().equals(_uid_mine) ||
                    (auxiliar.getDestroy() == 0 && auxiliar.getTokens() == 0)) {
                    canShare = true;
                }

                if (auxiliar.getType() == 2 ||
                    auxiliar.getType() == 3){

                    contentGallery = new ActivityFullScreenImage.ContentGallery(auxiliar.getMediaPath(),
                            isVideo, thumbnailPath, false, canShare, "", 0, auxiliar.getMessage());

                    // Types 2 and 3 enter the gallery only when they don't self-destroy and are
                    // free or paid. A type-3 message also enters unpaid, as long as it doesn't
                    // self-destroy.
                    if(auxiliar.getDestroy() == 0 && (auxiliar.getTokens() == 0 || auxiliar.getTransactionCommitted())){
                        imagesAndVideos.add(contentGallery);
                    }
                    else{
                        if(auxiliar.getType() == 3){
                            if(auxiliar.getDestroy() == 0){
                                imagesAndVideos.add(contentGallery);
                            }
                        }
                    }
                }
                else{
                    if (auxiliar.getType() == 5 ||
                            auxiliar.getType() == 4) {

                        // Both type 5 and type 4 are passed to the gallery with isVideo set to 1.
                        isVideo = 1;

                        if (auxiliar.getType() == 5) {

                            contentGallery = new ActivityFullScreenImage.ContentGallery(auxiliar.getMediaPath(),
                                    isVideo, thumbnailPath, false, canShare, "", 0, auxiliar.getMessage());

                            if(auxiliar.getDestroy() == 0){
                                imagesAndVideos.add(contentGallery);
                            }
                        }
                        if (auxiliar.getType() == 4) {

                            isVideo = 1;

                            contentGallery = new ActivityFullScreenImage.ContentGallery(auxiliar.getMediaPath(),
                                    isVideo, thumbnailPath, false, canShare, "", 0, auxiliar.getMessage());

                            // A type-4 item in the gallery needs the same free-or-committed check
                            // as the single-snap branch, minus self-destroy.
                            if(auxiliar.getDestroy() == 0 &&
                                    (auxiliar.getTransactionCommitted() ||
                                    auxiliar.getTokens() == 0))
                            {
                                imagesAndVideos.add(contentGallery);
                            }
                        }
                    }
                }
            }

            String stemp;
            int startIndex = 0;

            // The clicked message is matched by local path or by remote URL. If nothing matches,
            // for example because it was filtered out, the gallery opens at index 0.
            for (int i = 0; i < imagesAndVideos.size(); i++) {

                stemp = imagesAndVideos.get(i).getUrl();

                if (clickedMessage.getMediaPath().equals(stemp) || clickedMessage.getMediaUrl().equals(stemp)) {
                    startIndex = i;
                    break;
                }

            }

            fullViewIntent.putParcelableArrayListExtra("gallery", imagesAndVideos);
            fullViewIntent.putExtra("position", startIndex);
            startActivity(fullViewIntent);
        }
    }

    public void selectedMessagesChanged(ArrayList<Integer> selectedMessages) {

        EnumSet<ActivityChatWithTabs.FlagHideActionMode> flags;
        flags = EnumSet.noneOf(ActivityChatWithTabs.FlagHideActionMode.class);

        // The flags name actions to hide. Any media message (type other than 0 or 1) hides COPY,
        // and a text-only selection hides SHARE. Any message of mine hides REPORT.
        if(containsMediaMessages(selectedMessages)) /* At least one media message */
            flags.add(ActivityChatWithTabs.FlagHideActionMode.COPY);
        else
            flags.add(ActivityChatWithTabs.FlagHideActionMode.SHARE);

        if(containsMessagesFromMe(selectedMessages))
            flags.add(ActivityChatWithTabs.FlagHideActionMode.REPORT);


        // SHARE stays visible only for a single selection. Types 10 and 11 skip the self-destroy
        // and paid-content checks.
        if(selectedMessages.size() == 1){

            Message selectedMessage = data.get(selectedMessages.get(0));

            if(selectedMessage.getType() != 11 &&
                selectedMessage.getType() != 10)
            {
                if( selectedMessage.getDestroy() > 0 ){ /* Self-destroying message */
                    flags.add(ActivityChatWithTabs.FlagHideActionMode.SHARE);
                }

                // Share is hidden for a received message that costs tokens, whether paid or not.
                if( !selectedMessage.getUidSender().equals(_uid_mine) && selectedMessage.getTokens() > 0) {
                    flags.add(ActivityChatWithTabs.FlagHideActionMode.SHARE);
                }
            }

        }
        else{
            flags.add(ActivityChatWithTabs.FlagHideActionMode.SHARE);
        }

        mCallback.showActionMode(flags);

    }

    private boolean containsMediaMessages(ArrayList<Integer> selectedMessages){

        for(int i : selectedMessages){
            Message m = data.get(i);
            if(m.getType() != 0 &&
                    m.getType() != 1){
                return true;
            }
        }

        return false;

    }

    private boolean containsMessagesFromMe(ArrayList<Integer> selectedMessages){

        for(int i : selectedMessages){
            Message m = data.get(i);
            if(m.getUidSender().equals(_uid_mine)){
                return true;
            }
        }

        return false;

    }

    public void hideActionMode(){
        mCallback.hideActionMode();
    }

    public void clearSelected(){

        try{
            hideActionMode();
            listAdapter.clearSelected();
        }catch(Exception e){}

    }

    private void messageUploaded(String message_id) {


        // With a null id or no open conversation, nothing is written, and the progress flag is not
        // re-armed.
        if(message_id!=null && _uid_receiver !=null) {
            if (mSQLHandler == null) {
                mSQLHandler = SQLite.getInstance();
            }
            canNotifyUploadStatus = true;
            mSQLHandler.updateUploadCompleted(message_id);
            Message message = mSQLHandler.getMessageByOldUid(message_id);
            // An upload for another conversation is still saved, but the visible list is only
            // updated when the receiver matches.
            if (message != null && message.getUidReceiver().equals(_uid_receiver)) {
                int position = getMessagePosition(message);
                if(position!= -1) {
                    data.set(position, message);
                    listAdapter.setData(data);
                    listAdapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Only the first progress call after the flag is re-armed reaches the database and the list.
     * Later calls are dropped until messageUploaded or onUploadError sets it again.
     */
    private void messageUploadInProgress(String message_id) {
        if(canNotifyUploadStatus) {
            canNotifyUploadStatus = false;
            mSQLHandler.updateUploadInProgress(message_id);
            Message message = mSQLHandler.getMessageByOldUid(message_id);
            if (message != null && message.getUidReceiver().equals(_uid_receiver)) {
                int position = getMessagePosition(message);
                if (position != -1) {
                    data.set(position, message);
                    listAdapter.setData(data);
                    listAdapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Ends the transaction state and stamps status 88 on the given message, but does not write it
     * to the database.
     */
    public void refreshAdapter(Message message, int position) {
        inTransaction=false;
        message.setTransactionStatus(88);
        data.set(position, message);
        listAdapter.notifyItemChanged(position);
    }

    /**
     * Replaces the in-memory list with the conversation reread from the database, so any unsaved
     * list-only change is lost.
     */
    public void refreshAdapterPushEvent(){
        data = mSQLHandler.getConversation(_uid_receiver);
        listAdapter.setData(data);
        listAdapter.notifyDataSetChanged();
    }

    public CustomImageLoadingListener createCustomImageLoadingListener(){

        // Forwards image-loader callbacks to the fragment with the message held by the listener.
        // Cancellation is ignored.
        CustomImageLoadingListener cILL = new CustomImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                FragmentListMessages.this.notifyDownloadStarted(getMessage());
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                FragmentListMessages.this.imageDownloadFailed(getMessage());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                FragmentListMessages.this.imageDownloaded(getMessage());
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

        };

        return cILL;
    }

    /**
     * Re-arms progress notifications and reloads the whole conversation from the database, so the
     * list shows the failed status. Any exception is printed and the current list is kept.
     */
    private void onUploadError(String oldUid){

        try {
            canNotifyUploadStatus = true;
            mSQLHandler.updateUploadFailed(oldUid);
            data = mSQLHandler.getConversation(_uid_receiver);
            listAdapter.setData(data);
            listAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onGrantedPermissions() {
        onCameraClicked();
    }

    public void onRecordAudioPermissionGranted() {
        onAudioRecordClicked();
    }

    /**
    * Clase que permite tener un hilo para el envío de mensajes
    * que no pudieron ser enviados por algun error tipo -> not sent
    **/
    private class ReenviarMensajes extends AsyncTask<String, Float, Void>
    {
        private boolean onPause = false;

        public boolean isOnPause() {
            return onPause;
        }

        public void setOnPause(boolean onPause) {
            this.onPause = onPause;
        }

        protected void onPreExecute() {

        }

        /**
         * Runs until the task is cancelled. Every 10 s (10000 ms) it walks the whole list and
         * resends each type-1 message whose status is still EVENT_NOT_SENT. An
         * InterruptedException only ends the current sleep, so the loop carries on.
         */
        protected Void doInBackground(String... urls) {
            while(!isCancelled()) {
                try {
                    Thread.sleep(10000);

                    //verify if have message no sent to send again
                    for(int i=0; i< data.size(); i++) {
                        Message messageTemp = data.get(i);
                        if(messageTemp.getStatus()==MessageStatus.EVENT_NOT_SENT.getValue() && messageTemp.getType()== 1) {
                            Date today = new Date();
                            // Waits 5 s (5*1000 ms) from creation before a resend. A message
                            // created at 1,000,000 ms becomes eligible after 1,005,000 ms. The 10
                            // s poll means the real delay is often longer.
                            if(today.getTime()- messageTemp.getCreateDate()>5*1000) {
                                try {
                                    //send the message
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("id", messageTemp.getUid());
                                    jsonObject.put("to", _uid_receiver);
                                    String text = messageTemp.getMessage();
                                    Cipher c = Cipher.getInstance("RSA/None/PKCS1Padding");
                                    KeyConstructor kc = new KeyConstructor();
                                    Friend friend = mSQLHandler.getFriend(_uid_receiver);
                                    // The friend's stored public key goes through
                                    // SimplexOne.decrypt before it is parsed into an RSAPublicKey.
                                    // A missing friend or key throws here, and the outer catch
                                    // skips only this message.
                                    RSAPublicKey publicKey = kc.generateRsaPublicKeyFromString(new SimplexOne().decrypt(friend.getPublicKey()));
                                    // When either side is the fixed uid "ThisIsTheTiponSupport0",
                                    // the text is sent as is. Every other receiver gets it
                                    // RSA-encrypted with the friend's key.
                                    if(_uid_mine.equals("ThisIsTheTiponSupport0") || messageTemp.getUidReceiver().equals("ThisIsTheTiponSupport0")) {
                                        jsonObject.put("text", text);
                                    } else {
                                        CryptoHelper cryptoHelper = new CryptoHelper(c, publicKey, null);
                                        cryptoHelper.setOperationMode(1);
                                        // If encryption fails, no "text" field is added, but the
                                        // event is still emitted with only id and to.
                                        try {
                                            String textEn = cryptoHelper.encryptString(text);
                                            jsonObject.put("text", textEn);
                                        } catch (Exception e) {

                                        }
                                    }
                                    // The resend uses the same "msgText" event name as a normal
                                    // send, with the original message uid as "id".
                                    mCallback.emitEvent("msgText", jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } catch (InterruptedException e) {
                }

                publishProgress((float) 250);
            }

            return null;
        }

        protected void onProgressUpdate(Float... valores) {
            Math.round(100 * valores[0]);
        }

        protected void onPostExecute(Integer bytes) {

        }

    }


    public interface ChatActivityListener {

        void enterImmersiveMode();
        void exitImmersiveMode();
        void onSetFullScreen();
        void onSetHalfScreen();
        void enableTokensButton();
        void disableTokensButton();
        void reDownloadImage(String key, String UrlToDownload, int position);
        void showActionMode(EnumSet<ActivityChatWithTabs.FlagHideActionMode> enumFlags);
        void hideActionMode();
        void downloadSnap(String key, ImageView iv, ImageLoadingListener cILL);
        void emitEvent(String StringEvent, JSONObject ObParam);
        void canStartDownload(Message m);

    }

    private enum Layouts{
        NONE, KEYBOARD, EMOJI, CAMERA, AUDIO, GALLERY
    }

}
