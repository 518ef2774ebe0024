/*
 * SocketService is bound in onStart and unbound in onStop. In between, each broadcast goes through
 * onMessage, which either hands the event to the messages fragment, handles it here (token
 * answers, typing state, push events) or returns it to the service with storeOtherChat. The
 * messages fragment calls back through ChatActivityListener and onEmit to store messages, emit
 * socket events, start downloads, drive the selection bar and switch full screen. Sending tokens
 * takes two steps linked by proposeId: sendTokens emits a proposal, and onTokensProposed commits
 * it only when the answer carries the same id. The inFront flag, set by onResume and onPause,
 * decides whether a late service connection marks the user online.
 */
package com.sellelia.tipon.old.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.ViewPagerAdapter;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.FragmentListMessages;
import com.sellelia.tipon.old.fragment.FragmentUserChatProfile;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.library.PagerSlidingTabStrip;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.media.audio.AudioHandler;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.network.CustomImageLoadingListener;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.network.socketio.TiponSocket;
import com.sellelia.tipon.old.network.socketio.onEmit;
import com.sellelia.tipon.old.network.socketio.onMessage;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.services.SocketService;
import com.sellelia.tipon.old.splashslider.CustomViewPager;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.loadingview.ProgressDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation: FragmentListMessages and FragmentUserChatProfile in a tab pager under a toolbar
 * with the friend's picture, name and state and the "send tokens" panel. It reads the extras
 * "_chat_" (Chat), "_open" ("open" when a notification opened it) and, through the messages
 * fragment, "sharedImageUri". Socket events arrive as the "socket_notificator" broadcast of the
 * bound SocketService: those of this chat go to the messages fragment, those of other chats are
 * stored and notified by the service.
 */
public class ActivityChatWithTabs extends AppCompatActivity implements FragmentListMessages.ChatActivityListener,
        onEmit, OnPageSlider, onMessage, GlobalApplication.DownloadCompletedListener,
        PermissionsHandler.PermissionListener, View.OnClickListener {

    /**
     * Actions of the selection action bar that the messages fragment asks to hide.
     */
    public enum FlagHideActionMode {COPY, SHARE, REPORT}

    /**
     * onPushEvent handles a stream invitation from this friend inside the chat only when the
     * stream carries this title.
     */
    private static final String SOLO_STREAM_TITLE = "1Sjo_soloAl0ne";

    PagerSlidingTabStrip tabSlider;
    LinearLayout llRoot;
    RelativeLayout rlBtnTokensView;
    LinearLayout llBtnsSend;
    EditText etTokensSend;
    TextView tvTokensSend;
    Button btnAcceptTokens;
    Button btnCancelTokens;
    RelativeLayout rlTokensChild;
    CircularImageView ivChatToolbar;
    TextView tvNameToolbar;
    TextView tvStateToolbar;
    Toolbar toolbar;
    LinearLayout llProfile;
    ImageView tipToolbar;
    LinearLayout llHomeButton;

    /**
     * Looked up by id in initTabs and cast to CustomViewPager, which allows paging to be switched
     * off.
     */
    private CustomViewPager vpChatTabs;
    private ActionBar actionBar;
    private FragmentListMessages fragmentListMessages;
    private Chat chat;
    /**
     * Status text of the stored friend, shown again in the toolbar when typing or recording stops;
     * it stays empty when no friend or status is stored.
     */
    private String friendState = "";
    private SQLite sqlite;
    private PreferencesManager pm;
    private DownloadImage downloadImage;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop; every use
     * checks for null because events and clicks can come before binding has finished.
     */
    private SocketService socketService;
    private boolean mBound;
    /**
     * True between onResume and onPause; onServiceConnected reads it to set the user online when
     * binding completes after onResume has already run.
     */
    private boolean inFront;
    /**
     * Registered in onStart and unregistered in onStop, so socket broadcasts reach this screen
     * only while it is started.
     */
    private MessageReceiver messageReceiver = new MessageReceiver();
    /**
     * The selection bar, or null when none is shown; showActionMode starts a new one or refreshes
     * the one that exists.
     */
    private ActionMode actionMode;
    /**
     * onPrepareActionMode reads it, and each showActionMode call replaces it.
     */
    private EnumSet<FlagHideActionMode> hiddenActions = EnumSet.noneOf(FlagHideActionMode.class);
    private ProgressDialog progressDialog;
    /**
     * Code of the last permission result, which onAllPermissionsGranted uses to recognise an audio
     * recording grant.
     */
    private int permissionRequestCode;
    /**
     * Id of the pending token proposal, or null when none is pending; it is set by sendTokens and
     * cleared once a matching answer has been handled.
     */
    private String proposeId;
    /**
     * The typed amount, kept so that the commit sends the same value that was proposed.
     */
    private String tokensOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_activity_chat_with_tabs);
        ButterKnife.bind(this);
        sqlite = SQLite.getInstance();
        pm = new PreferencesManager();
        downloadImage = new DownloadImage();
        chat = getIntent().getParcelableExtra("_chat_");
        // Without a chat there is nothing to show, so the activity closes before any view setup;
        // the code below assumes chat is non-null.
        if (chat == null) {
            finish();
            return;
        }
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is hidden because the name and state appear in the toolbar's own views.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        fillToolbar();
        initTabs();
        initTokensPanel();
    }

    /**
     * Keeps the messages fragment also when the pager restores it after a recreation.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FragmentListMessages) {
            fragmentListMessages = (FragmentListMessages) fragment;
        }
    }

    private void fillToolbar() {
        tvNameToolbar.setText(chat.getNameChat());
        // The friend is read from the local database, not from the chat extra.
        Friend friend = sqlite.getFriend(chat.getUid());
        if (friend != null && friend.getStatus() != null) {
            friendState = friend.getStatus();
        }
        tvStateToolbar.setText(friendState);
        // The same generated file name is used to find a stored picture and to save a downloaded
        // one.
        String nameImage = downloadImage.generator(chat.getNameChat());
        // A stored picture is used first; otherwise a non-empty media url is downloaded into that
        // same folder, and with neither a placeholder is shown.
        if (new File(ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage).exists()) {
            downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, ivChatToolbar);
        } else if (chat.getMediaUrl() != null && !chat.getMediaUrl().equals("")) {
            downloadImage.download(chat.getMediaUrl(), ivChatToolbar, downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
        } else {
            ivChatToolbar.setImageResource(R.drawable.ic_nothing_search);
        }
    }

    private void initTabs() {
        Bundle b = new Bundle();
        // Tells the messages fragment which chat to load.
        b.putString("_uid_", chat.getUid());
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Page 0 holds the messages and page 1 the profile; onPageSelected and onBackPressed rely
        // on this order.
        viewPagerAdapter.addFragmentPage(FragmentListMessages.newInstance(b));
        viewPagerAdapter.addFragmentPage(FragmentUserChatProfile.newInstance(chat.getUid()));
        vpChatTabs = (CustomViewPager) findViewById(R.id.vp_chat_tabs);
        vpChatTabs.setAdapter(viewPagerAdapter);
        tabSlider.setViewPager(vpChatTabs);
        tabSlider.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Leaving the messages page closes the selection bar and the tokens panel, which
                // belong to that page.
                if (position != 0) {
                    hideActionMode();
                    closeTokensPanel();
                }
            }
        });
    }

    private void initTokensPanel() {
        rlTokensChild.setVisibility(View.GONE);
        // INVISIBLE, unlike GONE, keeps the buttons' space while no amount is typed.
        llBtnsSend.setVisibility(View.INVISIBLE);
        etTokensSend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String tokens = etTokensSend.getText().toString();
                // The buttons show only while the field holds text, and the preview label repeats
                // the field's text.
                llBtnsSend.setVisibility(tokens.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                tvTokensSend.setText(tokens);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A leading zero is not an amount.
                if (s.toString().equals("0")) {
                    // Clearing the field runs the watcher again with empty text, which hides the
                    // buttons; only the whole text "0" is cleared, so "0" typed alone is removed
                    // while "10" is kept.
                    etTokensSend.setText("");
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_home_button) {
            leaveChat();
        } else if (id == R.id.rl_btn_tip) {
            // The tip button toggles the panel: it closes the panel when it is open, and otherwise
            // opens it and asks for the soft keyboard.
            if (rlTokensChild.getVisibility() == View.VISIBLE) {
                closeTokensPanel();
            } else {
                rlTokensChild.setVisibility(View.VISIBLE);
                etTokensSend.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(etTokensSend, InputMethodManager.SHOW_IMPLICIT);
            }
        } else if (id == R.id.tip_in_chat_bnt_accept) {
            // The amount is read before sendTokens clears the field, so closing the panel there
            // does not lose it.
            sendTokens(etTokensSend.getText().toString());
        } else if (id == R.id.tip_in_chat_btn_cancel) {
            closeTokensPanel();
        }
    }

    private void closeTokensPanel() {
        // Emptying the field also hides the send buttons through the watcher.
        etTokensSend.setText("");
        rlTokensChild.setVisibility(View.GONE);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etTokensSend.getWindowToken(), 0);
    }

    /**
     * Proposes the transfer; the server answers tokensProposed, and the transfer is committed
     * there (see onTokensProposed), as the live broadcast screen does with its stream tokens.
     */
    private void sendTokens(String amount) {
        closeTokensPanel();
        // An empty field proposes nothing.
        if (amount.length() == 0) {
            return;
        }
        // Without a network, only an error dialog is shown and no proposal is stored.
        if (!NetworkState.isNetworkConnected(this)) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.error))
                    .setContentText(getString(R.string.no_connection))
                    .show();
            return;
        }
        try {
            // Each proposal gets a fresh id; onTokensProposed ignores answers whose id_check
            // differs, so an older answer cannot commit this proposal.
            proposeId = UUID.randomUUID().toString();
            tokensOut = amount;
            JSONObject json = new JSONObject();
            json.put("id", proposeId);
            json.put("to", chat.getUid());
            // The amount is sent as the typed string, not as a number.
            json.put("amount", amount);
            emitEvent(TiponSocket.outEvent.OUT_PROPOSE_TOKENS, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onTokensProposed(JSONObject data) throws JSONException {
        // When nothing is pending or the id differs, the method returns early and the pending
        // proposal stays as it is.
        if (proposeId == null || !proposeId.equals(data.optString("id_check"))) {
            return;
        }
        if (data.optBoolean("success")) {
            JSONObject commit = new JSONObject();
            commit.put("id_check", proposeId);
            commit.put("to", chat.getUid());
            // trans_uid comes from the server's answer; a missing uid throws a JSONException that
            // onMessage catches, and proposeId then stays set.
            commit.put("trans_uid", data.getString("uid"));
            commit.put("amount", tokensOut);
            emitEvent(TiponSocket.outEvent.OUT_COMMIT_TRANS_TOKENS, commit);
        } else {
            new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setCustomImage(R.drawable.ic_get_tokens)
                    .setTitleText(getString(R.string.sweet_alert_no_enough_tokens))
                    .setContentText(getString(R.string.sweet_alert_get_tokens))
                    .setCancelText(getString(R.string.sweet_alert_cancel_get_tokens))
                    .setConfirmText(getString(R.string.sweet_alert_confirm_get_tokens))
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            getTokens();
                        }
                    })
                    .show();
        }
        // Cleared after both success and refusal, so a repeated answer with the same id is
        // ignored.
        proposeId = null;
    }

    /*-------------------------------------------------Socket.io-------------------------------------------------------*/

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            socketService = ((SocketService.SocketBinder) service).getService();
            mBound = true;
            // The connection is started on every bind when the socket is down.
            if (!socketService.isConnected()) {
                socketService.tryToConnect();
            }
            // If onResume ran before binding finished, it could not mark the user online; inFront
            // catches up on that here.
            if (inFront) {
                socketService.setOnPause(false);
                socketService.emmit("setOnline", null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            socketService = null;
            mBound = false;
        }
    };

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            // This broadcast carries no event: a reconnect is tried when the service is bound, and
            // a warning is shown.
            if (extra.getBoolean("SocketNotConnected", false)) {
                if (socketService != null) {
                    socketService.tryToConnect();
                }
                new SweetAlertDialog(ActivityChatWithTabs.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.sweet_alert_error_ocurred_title))
                        .setContentText(getString(R.string.sweet_alert_error_ocurred_content))
                        .show();
                return;
            }
            try {
                // The event name and its JSON text travel as extras; a JSON parse error drops the
                // event.
                onMessage(extra.getString("SocketEvent"), new JSONObject(extra.getString("SocketJson")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMessage(String event, JSONObject data) {
        if (event == null) {
            return;
        }
        // Missing fields default to empty strings or 0, so every case below can pass them all
        // without checks.
        String uid = data.optString("uid", "");
        String from = data.optString("from", "");
        String text = data.optString("text", "");
        String idCheck = data.optString("id_check", "");
        String fileUid = data.optString("fileUid", "");
        String duration = data.optString("duration", "");
        long date = data.optLong("date", 0);
        int destroy = data.optInt("destroy", 0);
        int tokens = data.optInt("tokens", 0);
        // The current time in milliseconds as text serves as the base for local media file names.
        String nameMedia = System.currentTimeMillis() + "";
        // A from equal to this chat's uid marks an incoming event of this conversation.
        boolean fromThisChat = chat.getUid().equals(from);
        // The stored date only grows; after a reconnect, onConnect asks for the events after it.
        if (date > pm.getDateLastMessage()) {
            pm.setDateLastMessage(date);
        }
        try {
            // On connect the user is marked online, and when a date is stored the events after it
            // are requested; a stored 1500 sends {"after":1500}.
            if (event.equals("onConnect")) {
                emitEvent("setOnline", null);
                if (pm.getDateLastMessage() > 0) {
                    JSONObject after = new JSONObject();
                    after.put("after", pm.getDateLastMessage());
                    emitEvent("sendMeEvents", after);
                }
                return;
            }
            // Until the pager has built the conversation, its events are stored like the others.
            if (fragmentListMessages == null || fragmentListMessages.getView() == null) {
                storeOtherChat(event, data);
                return;
            }
            switch (event) {
                // Incoming message types go to the fragment only when from is this chat; for any
                // other chat, storeOtherChat hands them to the service.
                case "msgText":
                    if (fromThisChat) {
                        fragmentListMessages.onMessage(event, uid, idCheck, from, text, "", "", nameMedia, duration, date, tokens, destroy, fileUid, "");
                    } else {
                        storeOtherChat(event, data);
                    }
                    break;
                case "msgImg":
                    if (fromThisChat) {
                        showIncomingImage(uid, from, text, date, tokens, destroy, fileUid, nameMedia);
                    } else {
                        storeOtherChat(event, data);
                    }
                    break;
                case "msgAudio":
                    if (fromThisChat) {
                        // The audio is listed with its remote address under audios/ and a local
                        // path built from nameMedia.
                        fragmentListMessages.onMessage(event, uid, idCheck, from, text, Routes.GET_CONTENT + "audios/" + fileUid,
                                "TipOn/Media/Audios/" + ManageFolder.generator(6, nameMedia), nameMedia, duration, date, tokens, destroy, fileUid, "");
                    } else {
                        storeOtherChat(event, data);
                    }
                    break;
                case "msgVideo":
                    if (fromThisChat) {
                        String url = Routes.VIDEOS + "/" + fileUid;
                        // Only the thumbnail is downloaded here, under a name built from
                        // nameMedia; the video itself is passed on as its url and a local path.
                        downloadImage.download(url + "/thumbnail", downloadImage.getConfig("TipOn/Media/Videos/Thumbnail", "THUMBNAIL-" + nameMedia + ".jpg", false));
                        fragmentListMessages.onMessage(event, uid, idCheck, from, text, url,
                                "TipOn/Media/Videos/" + ManageFolder.generator(4, nameMedia), nameMedia, duration, date, tokens, destroy, fileUid, "");
                    } else {
                        storeOtherChat(event, data);
                    }
                    break;
                case "tokensTransferred":
                    if (fromThisChat) {
                        // When received is present, it replaces text as the content that is shown.
                        fragmentListMessages.onMessage(event, uid, idCheck, from, data.optString("received", text), "", "", nameMedia, duration, date, tokens, destroy, fileUid, "");
                    } else {
                        storeOtherChat(event, data);
                    }
                    break;
                case "msgSend":
                    // The echo of a message sent from here or from another session of this user.
                    if (chat.getUid().equals(data.optString("to")) || isOfThisChat(idCheck)) {
                        // The echo's own event field is passed as the last argument, where the
                        // other cases pass an empty string.
                        fragmentListMessages.onMessage(event, uid, idCheck, from, text, "", "", nameMedia, duration, date, tokens, destroy, fileUid, data.optString("event", ""));
                    } else {
                        storeOtherChat(event, data);
                    }
                    break;
                case "msgReceived":
                case "msgSeen":
                    // Receipts are matched through the stored message's chat, looked up by uid or
                    // id_check, not through from.
                    if (isOfThisChat(uid) || isOfThisChat(idCheck)) {
                        fragmentListMessages.onMessage(event, uid, idCheck, from, text, "", "", nameMedia, duration, date, tokens, destroy, fileUid, "");
                    } else {
                        storeOtherChat(event, data);
                    }
                    break;
                case "tokenCommited":
                    // A missing to counts as this chat, and a missing from as the current user.
                    if (chat.getUid().equals(data.optString("to", chat.getUid()))) {
                        fragmentListMessages.onMessage(event, uid, idCheck, data.optString("from", pm.getUserUID()), data.optString("received", text),
                                "", "", nameMedia, duration, date, tokens, destroy, fileUid, "");
                    } else {
                        storeOtherChat(event, data);
                    }
                    break;
                case "tokensProposed":
                    // Reached only once the fragment's view exists; before that, the check above
                    // stores the answer.
                    onTokensProposed(data);
                    break;
                case "tokenCommitConflict":
                    new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.sweet_alert_error_ocurred_title))
                            .setContentText(getString(R.string.sweet_alert_error_ocurred_content))
                            .show();
                    break;
                case "isOnAction":
                    if (fromThisChat) {
                        // isRecording shows the recording text, and any other action shows the
                        // typing text.
                        tvStateToolbar.setText(data.optString("event").equals("isRecording") ? R.string.chat_recording : R.string.chat_typing);
                    }
                    break;
                case "onActionStop":
                    if (fromThisChat) {
                        tvStateToolbar.setText(friendState);
                    }
                    break;
                case "acceptStream":
                    if (fromThisChat) {
                        fragmentListMessages.acceptStremingEvent(data);
                    }
                    break;
                case "pushEvent":
                    onPushEvent(data);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isOfThisChat(String messageUid) {
        // Empty ids are not looked up, and an unknown id counts as belonging to another chat.
        Message message = messageUid.equals("") ? null : sqlite.getMessage(messageUid);
        return message != null && chat.getUid().equals(message.getUidChat());
    }

    private void storeOtherChat(String event, JSONObject data) {
        // When no service is bound, the event goes nowhere.
        if (socketService != null) {
            socketService.storeAndNotify(event, data);
        }
    }

    /**
     * A received picture is listed first and then downloaded; the fragment's listener follows the
     * download. Snaps keep only their blurred preview.
     */
    private void showIncomingImage(String uid, String from, String text, long date, int tokens, int destroy, String fileUid, String nameMedia) {
        // Snaps (destroy not 0) come from the snaps address and other pictures from PHOTOS; both
        // are saved under a name generated from nameMedia.
        String url = destroy != 0 ? Routes.GET_CONTENT + "snaps/" + fileUid : Routes.PHOTOS + "/" + fileUid;
        DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Media/Images", downloadImage.generator(nameMedia), false);
        // Listed before the download starts, so the getLastMessage call below returns this entry
        // and the listener follows it.
        fragmentListMessages.onMessage("msgImg", uid, "", from, text, url, config.getPath(), nameMedia, "", date, tokens, destroy, fileUid, "");
        if (destroy == 0) {
            CustomImageLoadingListener listener = fragmentListMessages.createCustomImageLoadingListener();
            listener.setMessage(fragmentListMessages.getLastMessage());
            downloadImage.download(url, config, listener);
        }
    }

    private void onPushEvent(JSONObject data) throws JSONException {
        String service = data.optString("service", "");
        if (service.equals("inviteStream")) {
            JSONObject stream = data.getJSONObject("stream");
            JSONObject user = data.getJSONObject("user");
            // An invitation of this friend to a stream inside the chat is answered here.
            if (chat.getUid().equals(user.getString("uid")) && SOLO_STREAM_TITLE.equals(stream.getString("title"))) {
                fragmentListMessages.createSweetAlertStreaming(stream, user);
                return;
            }
        } else if (service.equals("deleteMessage")) {
            // The message is deleted from the local database first, and the list is then refreshed
            // from it.
            sqlite.deleteMessage(data.getString("uid"));
            fragmentListMessages.refreshAdapterPushEvent();
            return;
        }
        // Other push services, and invitations that are not for this chat, go to the service.
        storeOtherChat("pushEvent", data);
    }

    /*-------------------------------------------------Lifecycle-------------------------------------------------------*/

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, SocketService.class), mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(SocketService.ACTION_SOCKET);
        // From API 33 the receiver is registered as not exported; below that, only senders holding
        // the app's socket permission can reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter, getPackageName() + ".permission.SOCKET", null);
        }
        ManageFolder.checkPermissionsAndTryUse(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
        // Only possible when the service is still bound at resume; otherwise onServiceConnected
        // does this step through inFront.
        if (socketService != null) {
            socketService.setOnPause(false);
            socketService.emmit("setOnline", null);
        }
        // Set on each resume so that download completions report to this screen.
        GlobalApplication.getInstance().setDownloadCompletedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        inFront = false;
        if (socketService != null) {
            // Offline is emitted before the service is told it is paused.
            socketService.emmit("setOffline", null);
            socketService.setOnPause(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Exceptions from unregistering and unbinding are swallowed, so the service fields below
        // are always cleared.
        try {
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
        }
        try {
            unbindService(mConnection);
        } catch (IllegalArgumentException e) {
        }
        // Cleared here because onServiceDisconnected is not called on an explicit unbind.
        mBound = false;
        socketService = null;
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before the activity is torn down.
        hideDialog();
        super.onDestroy();
    }

    /**
     * A notification for another chat opens that chat in place of this one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Chat newChat = intent.getParcelableExtra("_chat_");
        // A notification for the same chat changes nothing; a different chat restarts the activity
        // with the new extras, because chat and its views are set up only in onCreate.
        if (newChat != null && chat != null && !newChat.getUid().equals(chat.getUid())) {
            Intent other = new Intent(this, ActivityChatWithTabs.class);
            other.putExtras(intent);
            finish();
            startActivity(other);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes, in this order, the tokens panel, then the profile tab, then anything the
        // messages fragment consumes, and only then the chat.
        if (rlTokensChild.getVisibility() == View.VISIBLE) {
            closeTokensPanel();
        } else if (vpChatTabs.getCurrentItem() != 0) {
            vpChatTabs.setCurrentItem(0);
        } else if (fragmentListMessages == null || !fragmentListMessages.onBackPressed()) {
            leaveChat();
        }
    }

    /**
     * A chat opened from a notification has no main screen below it, so it opens one.
     */
    private void leaveChat() {
        // isTaskRoot is true when no other activity lies below this one in its task.
        if ("open".equals(getIntent().getStringExtra("_open")) && isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * The main screen shows the given section: as this activity's result when it was started for
     * one, otherwise by opening it with the same "destination" extra it reads at launch.
     */
    private void leaveTo(String destination) {
        Intent data = new Intent();
        data.putExtra("destination", destination);
        // getCallingActivity is non-null only when this activity was started for a result.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, data);
        } else {
            data.setClass(this, MainActivity.class);
            // CLEAR_TOP removes the activities above a main screen that is already running instead
            // of stacking a new one on top.
            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(data);
        }
        finish();
    }

    public void getTokens() {
        leaveTo("tokens");
    }

    public void fillPersonalInfo() {
        leaveTo("personalInfo");
    }

    public TextView getTvNameToolbar() {
        return tvNameToolbar;
    }

    public void showChatToolBar() {
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void showDialog() {
        // A dialog that is already added is kept, so repeated calls show only one dialog.
        if (progressDialog == null || !progressDialog.isAdded()) {
            try {
                progressDialog = new ProgressDialog();
                progressDialog.setCancelable(false);
                // show throws IllegalStateException once state has been saved; the dialog is then
                // skipped.
                progressDialog.show(getSupportFragmentManager(), "chat_progress");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void hideDialog() {
        if (progressDialog != null && progressDialog.isAdded()) {
            // dismissAllowingStateLoss works even after state has been saved, as it may have been
            // when onDestroy calls this.
            progressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Bought content: pictures are fetched again from their now unlocked address, videos through
     * the download manager.
     */
    public void downloadBoughtContent(final Message message) {
        // Types 2 and 3 are reloaded through the image loader into a new file named after the
        // current time; any other type goes to the app-wide download through canStartDownload.
        if (message.getType() == 2 || message.getType() == 3) {
            final String name = downloadImage.generator("" + System.currentTimeMillis());
            final DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Media/Images", name, false);
            downloadImage.download(message.getMediaUrl(), config, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The fragment may be gone by the time the download finishes.
                    if (fragmentListMessages != null) {
                        fragmentListMessages.boughtImageDownloaded(message, config.getPath(), name);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            canStartDownload(message);
        }
    }

    /*------------------------------------------ChatActivityListener / onEmit------------------------------------------*/

    /**
     * Every message the conversation lists (sent, received or confirmed) is stored here; SQLite
     * keeps the chat row in step.
     */
    @Override
    public void onMessageLeave(Message message) {
        sqlite.insertOrUpdateMessage(message);
    }

    @Override
    public void emitEvent(String event, JSONObject json) {
        // Without a bound service, the event is dropped without a retry.
        if (socketService != null) {
            socketService.emmit(event, json);
        }
    }

    @Override
    public void downloadSnap(String url, ImageView iv, ImageLoadingListener listener) {
        downloadImage.snap(url, iv, listener);
    }

    /**
     * Downloads a picture again into the path its message already has.
     */
    @Override
    public void reDownloadImage(String mediaPath, String mediaUrl, final int position) {
        // Splits the path at its last slash into folder and file name, e.g.
        // "TipOn/Media/Images/a.jpg" gives "TipOn/Media/Images" and "a.jpg"; a path with no slash,
        // or with one only at index 0, is skipped.
        int slash = mediaPath.lastIndexOf('/');
        if (slash <= 0) {
            return;
        }
        downloadImage.download(mediaUrl, downloadImage.getConfig(mediaPath.substring(0, slash), mediaPath.substring(slash + 1), false), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (fragmentListMessages != null) {
                    fragmentListMessages.mediaDownloaded(position);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    @Override
    public void canStartDownload(Message message) {
        // The listener is set again before each start, so the completion reaches this activity
        // even if another screen replaced it.
        GlobalApplication.getInstance().setDownloadCompletedListener(this);
        GlobalApplication.getInstance().startDownload(message);
    }

    @Override
    public void notifyDownloadCompleted(Message message) {
        int type = message.getType();
        // Types 5 and 7 are marked 93 and all other types 97; the status is set on the builder bm,
        // and the Message built from it is what gets stored and shown.
        message.bm.setMediaDownloadStatus(type == 5 || type == 7 ? 93 : 97);
        Message downloaded = message.bm.build();
        sqlite.insertOrUpdateMessage(downloaded);
        // Downloads that belong to other chats are stored but not shown here.
        if (fragmentListMessages != null && chat.getUid().equals(downloaded.getUidChat())) {
            fragmentListMessages.mediaDownloaded(downloaded);
        }
    }

    @Override
    public void showActionMode(EnumSet<FlagHideActionMode> flags) {
        // Stored before starting or refreshing the mode, because onPrepareActionMode reads these
        // flags.
        hiddenActions = flags;
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        } else {
            actionMode.invalidate();
        }
    }

    @Override
    public void hideActionMode() {
        if (actionMode != null) {
            // The field is cleared before finish, so code running during onDestroyActionMode
            // already sees no mode.
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.old_menu_chat_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Each of copy, share and report is hidden when its flag is set; delete is always
            // shown.
            menu.findItem(R.id.action_chat_copy).setVisible(!hiddenActions.contains(FlagHideActionMode.COPY));
            menu.findItem(R.id.action_chat_share).setVisible(!hiddenActions.contains(FlagHideActionMode.SHARE));
            menu.findItem(R.id.action_chat_report).setVisible(!hiddenActions.contains(FlagHideActionMode.REPORT));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_chat_copy) {
                fragmentListMessages.onCopy();
            } else if (id == R.id.action_chat_share) {
                fragmentListMessages.onShare();
            } else if (id == R.id.action_chat_delete) {
                fragmentListMessages.onDelete();
            } else if (id == R.id.action_chat_report) {
                fragmentListMessages.onReport();
            } else {
                // An unknown item leaves both the selection and the bar as they are.
                return false;
            }
            // The selection is cleared after every handled action; the bar itself stays open.
            fragmentListMessages.clearSelected();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Also runs when the user closes the bar, so the field and the selection are reset
            // either way.
            actionMode = null;
            if (fragmentListMessages != null) {
                fragmentListMessages.clearSelected();
            }
        }
    };

    @Override
    public void disableTokensButton() {
        // The panel is closed first, so no open amount remains behind a disabled button.
        closeTokensPanel();
        rlBtnTokensView.setEnabled(false);
        rlBtnTokensView.setAlpha(0.4f);
    }

    @Override
    public void enableTokensButton() {
        rlBtnTokensView.setEnabled(true);
        rlBtnTokensView.setAlpha(1f);
    }

    @Override
    public void enterImmersiveMode() {
        // IMMERSIVE_STICKY hides the status and navigation bars until the user swipes, after which
        // they hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void exitImmersiveMode() {
        // Keeps only LAYOUT_STABLE, which clears every flag set by enterImmersiveMode.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void onSetFullScreen() {
        if (actionBar != null) {
            actionBar.hide();
        }
        tabSlider.setVisibility(View.GONE);
        // Closes the tokens panel, which cannot be reached while the bars are hidden.
        closeTokensPanel();
        enterImmersiveMode();
    }

    @Override
    public void onSetHalfScreen() {
        if (actionBar != null) {
            actionBar.show();
        }
        tabSlider.setVisibility(View.VISIBLE);
        exitImmersiveMode();
    }

    /**
     * Paging to the profile tab is off while the messages fragment shows a panel that slides.
     */
    @Override
    public void onPageSlider(boolean left) {
        // true turns swiping between tabs on, and false turns it off.
        vpChatTabs.setPagingEnabled(left);
    }

    /*-------------------------------------------------Permissions-----------------------------------------------------*/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stored first, because onAllPermissionsGranted reads it to tell an audio recording
        // request apart.
        permissionRequestCode = requestCode;
        new PermissionsHandler(this).onRequestPermissionsResult(requestCode, requestCode, permissions, grantResults, this);
    }

    @Override
    public void onAllPermissionsGranted(String[] permissions) {
        // A storage grant is checked first, then an audio recording request, and any other grant
        // goes to the fragment's general handler.
        if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Storage granted: the media folders can be made now.
            ManageFolder.checkPermissionsAndTryUse(this);
        } else if (fragmentListMessages != null && permissionRequestCode == AudioHandler.AUDIO_RECORD_PERMISSION) {
            fragmentListMessages.onRecordAudioPermissionGranted();
        } else if (fragmentListMessages != null) {
            fragmentListMessages.onGrantedPermissions();
        }
    }

    @Override
    public void onPermissionDenied(String[] permissions) {
        // A denied storage read or write selects the storage texts; any other denial shows the
        // camera texts.
        boolean storage = Arrays.asList(permissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || Arrays.asList(permissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE);
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(storage ? R.string.permission_storage_title : R.string.permission_camera_title))
                .setContentText(getString(storage ? R.string.permission_storage_explanation : R.string.permission_camera_explanation))
                .setConfirmText(getString(R.string.permission_settings))
                .setCancelText(getString(R.string.permission_cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Opens the system settings page of this package, where the permission can
                        // be granted by hand.
                        PermissionsHandler.launchSettingsIntent(ActivityChatWithTabs.this, "com.sellelia.tipon");
                        sweetAlertDialog.dismiss();
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }
}
