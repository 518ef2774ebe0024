package com.sellelia.tipon.old.fragment;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.adapter.MessageListAdapter;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.media.camera.MyOrientationEventListener;
import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.network.CustomImageLoadingListener;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.CustomDialog;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class shows the conversation between the two users
 */
public class FragmentListMessages extends Fragment implements
        CameraPreview.CameraPreviewListener,
        MyOrientationEventListener.OnRotationChange,
        AudioHandler.MediaHandlerListener, View.OnClickListener,
        ImageCompresser.ImageCompresserListener, CustomDialog.TimerListener,
        onItemRecyclerClick, TrackTouch,
        VideoHandler.showMediaPlayer,PermissionsHandler.PermissionResultTrigger {

    private ChatActivityListener mCallback;
    private Button btnFullScreenSnapTimer,btnMessageAudioSnap;
    private RecyclerView recyclerMessages;
    private NewStructure data;
    private MessageListAdapter listAdapter;
    private boolean isReviewingSnap, inTransaction;
    private AudioHandler audioHandler;
    private Timer audioTimer;
    private ProgressBar pbCircularSnapTimer;
    private RelativeLayout rlFullScreenSnap;
    private ImageView ivFullScreenImage;
    private SQLite mSQLHandler;

    private Message actualSnap;
    private Bitmap actualSnapBitmap;
    private PreferencesManager myPreferencesManager;
    private CountDownTimer snapCountDownTimer;
    private boolean snapTimerRunning;
    private OnPageSlider onPageSlider;
    private String  _uid_receiver;


    /**
     * Handles a tap on a snap row. The tap may land on the image itself or on a sibling inside the
     * same row, so the ImageView is found by id from the parent when v is not one.
     */
    private void onSnapClicked(final View v, final Message message) {
        ImageView iv;
        if(v instanceof ImageView)
            iv = (ImageView) v;
        else
            iv = (ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.iv_msg);


        // 97: media download finished
        if(message.getDownloadStatus()!= 97&&actualSnap==null){
            // The timer button sits next to the image in some row layouts and one level higher in
            // others. If the lookup from the image's parent throws, it is retried from the tapped
            // view's grandparent.
            try{
                btnMessageAudioSnap= (Button) ((ViewGroup) iv.getParent()).findViewById(R.id.btn_snap_timer);
            }catch (Exception e) {
                btnMessageAudioSnap=(Button) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.btn_snap_timer);
            }

            // actualSnap is claimed before the download starts, so a second tap during loading
            // falls into the else branch and cannot start another download.
            actualSnap=message;
            CustomImageLoadingListener r = new CustomImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Marks the row as downloading (98) both in SQLite and in the adapter, so the
                    // state survives a reload of the conversation. It is skipped when the message
                    // is no longer found in the list.
                    Message m = message;
                    int position = getMessagePosition(m);
                    if (position != -1) {
                        Message.BuilderMessage bm = m.bm;
                        // 98: media download in progress
                        bm.setMediaDownloadStatus(98);
                        m = bm.build();
                        mSQLHandler.insertOrUpdateMessage(m);
                        data.set(position, m);
                        listAdapter.notifyItemChanged(position);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Clears the slot so a later tap can try the download again.
                    actualSnap=null;
                    notifyDownloadFailed(message);


                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    // The countdown and the progress ring both start from getDestroy(), which is
                    // in seconds. A value of 5 gives a 5000 ms timer and a 5000 ms animation.
                    int position = getMessagePosition(message);
                    pbCircularSnapTimer.setVisibility(View.VISIBLE);
                    startSnapTimer(message);
                    startCircularProgressAnimation(message.getDestroy() * 1000);
                    Message m = message;
                    Message.BuilderMessage bm = m.bm;
                    bm.setMediaDownloadStatus(97);
                    m = bm.build();
                    mSQLHandler.insertOrUpdateMessage(m);
                    actualSnapBitmap = loadedImage;
                    // actualSnap now points to the rebuilt message, not the one passed in. The
                    // identity check in the else branch above compares against this object.
                    actualSnap=m;
                    data.set(position, m);
                    listAdapter.notifyItemChanged(position);
                    showSnap();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            };
            r.setMessage(message);

            mCallback.downloadSnap(message.getMediaUrl(), iv,r);
        }else{
            // A tap on a different message while a snap is open does nothing. A tap on the open
            // snap shows it again.
            if(actualSnap==message)
                showSnap();
        }
    }


    /**
     * Runs the self-destruct countdown for an opened snap. The row position is taken once, at the
     * start, and is reused in onFinish to animate the removal.
     */
    private void startSnapTimer(final Message m) {
        final int position = getMessagePosition(m);
        final int destroy = m.getDestroy();
        // Converts seconds to milliseconds, ticking once per second. For example, destroy 5 gives
        // 5000 ms, and the ticks pass about 4, 3, 2, 1 seconds left to getTimeIcon.
        int millis = destroy * 1000;
        if (m != null) {
            snapCountDownTimer = new CountDownTimer(millis,
                    1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    final int id = getTimeIcon((int) millisUntilFinished / 1000, false);
                    // Both timer buttons are updated with the same icon. Either one may be null
                    // when its view was not found, hence the separate checks.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(btnMessageAudioSnap!=null)btnMessageAudioSnap.setBackgroundResource(id);
                            if(btnFullScreenSnapTimer!=null)btnFullScreenSnapTimer.setBackgroundResource(id);
                        }
                    });
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, it resets all snap state and hides the full-screen
                    // view before the message is deleted, so no view still shows the bitmap.
                    isReviewingSnap = false;
                    actualSnap=null;
                    actualSnapBitmap=null;
                    ivFullScreenImage.setImageBitmap(null);
                    rlFullScreenSnap.setVisibility(View.GONE);
                    mCallback.onSetHalfScreen();
                    snapTimerRunning=false;
                    onPageSlider.onPageSlider(true);

                    // The message is removed from SQLite and the list is reloaded from the
                    // database, rather than removing the item in memory.
                    mSQLHandler.deleteMessage(m.getUid());
                    data=mSQLHandler.getConversation(_uid_receiver);
                    listAdapter.setData(data);
                    // If notifyItemRemoved throws, a full refresh is done instead. An empty list
                    // always gets a full refresh.
                    if (data.size() > 0) {
                        if(position != -1){
                            try {
                                listAdapter.notifyItemRemoved(position);
                            }catch (Exception ex){
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }else{
                        listAdapter.notifyDataSetChanged();
                    }

                    try {
                        // The scroll is delayed by 200 ms so it runs after the removal has been
                        // applied. The last index is size minus 1, and nothing happens when the
                        // list is empty.
                        recyclerMessages.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if ((data.size() - 1) >= 0) {
                                        recyclerMessages.smoothScrollToPosition(data.size() - 1);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }, 200);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
            }.start();
            snapTimerRunning = true;
        }
    }




    /**
     * Drives the circular ring from 100 down toward 0, ticking every 100 ms. destroy is in
     * milliseconds here.
     */
    private void startCircularProgressAnimation(final int destroy) {
        new CountDownTimer(destroy, 100l) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The percentage left is 100 times the milliseconds remaining, divided by the
                // total, using integer division. For example, 2500 ms left of 5000 gives 50.
                final int left = (int) (100l * millisUntilFinished) / destroy;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pbCircularSnapTimer.setProgress(left);
                    }
                });
            }

            @Override
            public void onFinish() {
                pbCircularSnapTimer.setVisibility(View.GONE);
            }
        }.start();
    }



    /**
     * Asks the server to open a purchase for the media at pos. On success, the user is asked to
     * confirm before commitTransaction is called.
     */
    private void startTransaction(final Message message, final int pos) {
        //Start the transaction
        String t="photo";
        // A message with a self-destruct time counts as "snap". Type 4 overrides both and counts
        // as "video".
        if(message.getDestroy()>0) t="snap";
        // type 4: video
        if(message.getType()==4)t= "video";


        Projectile.start()
                .method(Method.POST)
                .target("https://api.chat-service.example/api/transactions")
                .header("Authorization", "Bearer " + myPreferencesManager.getDeprecatedToken())
                .body("content_type", t)
                .body("content_uid", message.getMediaUid())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A "data" object with a "uid" opens the confirm dialog. An "error" key
                        // only refreshes the row. A reply without "data" refreshes the row and
                        // shows a generic error.
                        if (response.has("data")) {
                            try {
                                JSONObject json = response.getJSONObject("data");
                                if (json.has("uid")) {
                                    String uid = json.getString("uid");
                                    showSweetAlertToCommitTransaction(uid, message.getMediaUid(), pos);
                                } else if (json.has("error")) {
                                    refreshAdapter(message,pos);

                                }
                            } catch (JSONException ex) {
                                refreshAdapter(message,pos);
                                ex.printStackTrace();
                                showUnexpectedError();
                            }
                        } else {
                            refreshAdapter(message,pos);
                            showUnexpectedError();
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        try {
                            // An "Adult" failure type leads to the personal-info prompt. Any other
                            // shape of error body shows the generic error.
                            JSONObject data=error.getJSONObject("dataError");
                            data=data.getJSONObject("data");
                            boolean success=data.getBoolean("success");
                            if(!success){
                                    if(data.getString("type").equals("Adult")){
                                        showSweetAlertAdult(pos);
                                    }
                            }

                            } catch(Exception ex){
                            ex.printStackTrace();
                            showUnexpectedError();
                        }
                        // inTransaction is cleared here on the error path. The onResponse branches
                        // above leave it unchanged.
                        inTransaction=false;
                    }
                })
                .fire();
    }


    /**
     * Event types: 0 buy content, 1 not enough tokens, 2 report message,
     * 3 no connection, 4 not adult.
     */
    private void showSweetAlert(final int position, int eventType, SweetAlertDialog.OnSweetClickListener listener) {

        // With position -1 an empty Message is used. Its values then appear only where the text
        // reads them, which is the token count for event 0.
        Message m = new Message();

        String title="",text="",confirm="",cancel=getString(R.string.sweet_alert_cancel_get_tokens);
        int img=0,type=SweetAlertDialog.CUSTOM_IMAGE_TYPE;
        confirm=getString(R.string.sweet_alert_confirm_get_tokens);

        if(position!=-1)
            m=data.get(position);//Get the message from the list

        if (eventType == 0) {
            title = getString(R.string.get_media);
            text = getString(R.string.get_media_1)+" "+ m.getTokens()+" "+ getString(R.string.get_media_2);
            img =R.drawable.ic_tokens_1;
            confirm = "OK";
        }else if(eventType == 1){
            title = getString(R.string.sweet_alert_no_enough_tokens);
            text = getString(R.string.sweet_alert_get_tokens);
            img=R.drawable.ic_tokens_1;
        } else if(eventType == 2){
            title = getString(R.string.report);
            text = getString(R.string.sweet_alert_want_to_report);
            img = 0;
            confirm = "OK";
        }else if(eventType==3){
            title=getString(R.string.error);
            text=getString(R.string.no_connection);
            img=0;
            type=SweetAlertDialog.ERROR_TYPE;
            confirm="OK";
        }else if (eventType==4){
            title=getString(R.string.over_21);
            text=getString(R.string.want_to_fill_personal_info);
            img=0;
            type=SweetAlertDialog.ERROR_TYPE;
            confirm="OK";
        }




        SweetAlertDialog s;
        // Event 3 (no connection) has no cancel button and only dismisses itself. Every other
        // event gets a cancel that dismisses the dialog and refreshes the row at position.
        if(eventType!=3){
        s= new SweetAlertDialog(getContext(), type)
                .setTitleText(title)
                .setContentText(text)
                .setCancelText(cancel)
                .setConfirmText(confirm)
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        refreshAdapter(data.get(position),position);
                    }
                });
        }else{
            s=new SweetAlertDialog(getContext(), type)
                    .setTitleText(title)
                    .setContentText(text)
                    .setConfirmText(getString(R.string.sweet_alert_accept))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            return;
                        }
                    });
        }
        if(img!=0) s.setCustomImage(img);
        // A listener passed in replaces the default confirm action, including event 3's
        // dismiss-only listener.
        if(listener!=null)s.setConfirmClickListener(listener);

        s.show();
    }


    private void showSweetAlertToCommitTransaction(final String transactionUid,final String mediaUid,
                                                   final int pos) {
        // Confirming refreshes the row first and then commits the purchase, using the transaction
        // uid returned by startTransaction.
        SweetAlertDialog.OnSweetClickListener s=new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                refreshAdapter(data.get(pos),pos);
                commitTransaction(transactionUid, mediaUid,pos);
            }
        };
        showSweetAlert(pos,0,s);
    }

    private void showSweetAlertToReport(final ArrayList<String> selectedMessages){
        SweetAlertDialog.OnSweetClickListener s=new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                reportMessage(selectedMessages);
                sDialog.dismiss();
            }
        };
        // Position 0 is passed because the report text does not use any message fields.
        showSweetAlert(0, 2,s);
    }

    private void showSweetAlertNoTokens(final int pos) {
        SweetAlertDialog.OnSweetClickListener s=new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                getTokens();
            }
        };
        showSweetAlert(pos, 1,s);
    }

    private void showSweetAlertAdult(final int pos){
        SweetAlertDialog.OnSweetClickListener s=new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                fillPersonalInfo();
            }
        };
        showSweetAlert(pos, 4,s);
    }

    /**
     * Sends the selected message uids in one report request. The result counts as a success only
     * when the reply's msg.msg equals "Created".
     */
    private void reportMessage(final ArrayList<String> selectedMessages) {
        JSONArray uids = new JSONArray();
        for (String id : selectedMessages)
            uids.put(id);

        String type = "message";
        JSONObject body = new JSONObject();
        try {
            body.put("uids", uids);
            body.put("reason", "manual report");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Projectile.start()
                .method(Method.POST)
                .target("https://api.chat-service.example/api/denounce/" +
                        type+"/content")
                .header("Authorization", "Bearer "+myPreferencesManager.getDeprecatedToken())
                .body(body)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            JSONObject msg=response.getJSONObject("msg");
                            if(msg.getString("msg").equals("Created")){
                                initSweetAlert(SweetAlertDialog.SUCCESS_TYPE,getString(R.string.success),
                                        getString(R.string.report_successful));
                            }else{
                                initSweetAlert(SweetAlertDialog.ERROR_TYPE,getString(R.string.error),
                                        getString(R.string.error_occurred_msg));
                            }
                        }catch (Exception e){
                            showUnexpectedError();
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        showUnexpectedError();
                    }
                })
                .fire();
    }

    /**
     * Confirms an opened transaction. On success, it rewrites the message's media URL to the
     * bought content and stores it.
     */
    private void commitTransaction(final String uid_transaction,String mediaUid,final int pos) {
        //Confirm transaction
        Projectile.start()
                .method(Method.POST)
                .target("https://api.chat-service.example/api/transactions/" +
                uid_transaction+
                "/committed")
                .header("Authorization", "Bearer " + myPreferencesManager.getDeprecatedToken())
                .body("content_type", "photo")
                .body("content_uid", mediaUid)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.has("data")) {
                            try {
                                JSONObject json = response.getJSONObject("data");
                                if (json.has("content")) {
                                    json=json.getJSONObject("content");
                                            Message message = data.get(pos);
                                            // The path depends on the message: snaps for a
                                            // self-destruct time, photos when destroy is 0, and
                                            // videos for type 4 whatever the destroy value.
                                            String source = "snaps/";
                                            if (message.getDestroy() == 0)
                                                source = "photos/";
                                            if(message.getType()==4)source="videos/";
                                            String mediaUrl = "https://api.chat-service.example/api/"+source
                                                    + message.getMediaUid();
                                            Message.BuilderMessage bm = message.bm;
                                            bm.setMediaUrl(mediaUrl);
                                            bm.setTransactionCommitted(true);
                                            message = bm.build();
                                            mSQLHandler.insertOrUpdateMessage(message);
                                            //Update the interface with the message url
                                            data.set(pos, message);
                                            listAdapter.notifyItemChanged(pos);
                                            // Only non-snap content is downloaded right away. A
                                            // video's existing local file is deleted first, so the
                                            // bought copy replaces it.
                                            if(message.getDestroy()==0){
                                     //Start downloading the message if the message is not a snap
                                                if(message.getType()==4){
                                                    //delete the file in case of videos
                                                    Utils.deleteExternalStorageFile(message.getMediaPath());
                                                }
                                                ((ActivityChatWithTabs) getContext()). downloadBoughtContent(message);
                                            }
                                } else {
                                    showUnexpectedError();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showUnexpectedError();
                            }

                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        try {
                            JSONObject d = error.getJSONObject("dataError");
                            if(d.has("data")){
                                d=d.getJSONObject("data");
                                if(d.has("success") && !d.getBoolean("success")) {
                                            // A "wallet" failure type means there are not enough
                                            // tokens and leads to the get-tokens prompt. Other
                                            // failures show the generic error. An error body
                                            // without "data" shows nothing.
                                            if (d.has("type") && d.getString("type").equals("wallet")) {
                                                showSweetAlertNoTokens(pos);
                                            } else {
                                                showUnexpectedError();
                                            }
                                } else {
                                    showUnexpectedError();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showUnexpectedError();
                        }
                    }
                })
                .fire();
    }

    private void initSweetAlert(int sweetAlertType, final String title, final String text) {
        new SweetAlertDialog(getContext(), sweetAlertType)
                .setTitleText(title)
                .setContentText(text)
                .show();
    }

    /**
     * Called once bought content is saved. It marks the message as finished (97) with its path and
     * name. SQLite is updated even when the message is no longer in the list.
     */
    public void boughtImageDownloaded(Message message, String  mediaPath, String mediaName) {
        Message.BuilderMessage bm = message.bm;
        bm.setMediaPath( mediaPath);
        bm.setMediaName(mediaName);
        bm.setMediaDownloadStatus(97);
        Message updatedMessage = bm.build();
        mSQLHandler.insertOrUpdateMessage(updatedMessage);
        int position = getMessagePosition(updatedMessage);

        if (position != -1) {
            data.set(position, updatedMessage);
            listAdapter.setData(data);
            listAdapter.notifyItemChanged(position);
        }
    }

    private void getTokens() {
        ((ActivityChatWithTabs) getContext()).getTokens();
    }

    private void fillPersonalInfo() {
        ((ActivityChatWithTabs) getContext()).fillPersonalInfo();
    }

    private void showUnexpectedError() {
        Toast.makeText(getContext(),getResources().getString(R.string.unexpected_error),Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the index of the first message whose uid equals the given one. It returns -1 when
     * the lookup throws, for example when the message or a listed uid is null.
     */
    private int getMessagePosition(Message message) {
        int position = 0;
        try {
            String uidMessage = message.getUid();
            for (Message m : data.list) {
                String uid=m.getUid();
                if(uid.equals(uidMessage)) {
                    break;
                }
                position++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            position = -1;
        }
        return position;
    }

    @Override
    public void onStartTrackingTouch(View v, int p) {
        // Playback is paused only when the file being played is this row's file. The audio timer
        // is cancelled and purged so it stops updating the row.
        String file=ManageFolder.rootPath+data.get(p).getMediaPath();
        if(audioHandler.isPlaying()&&audioHandler.getPlayingFile().equals(file)) {
            audioHandler.pausePlaying();
            audioTimer.cancel();
            audioTimer.purge();
        }
    }

}
