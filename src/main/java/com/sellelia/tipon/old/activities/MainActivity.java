/*
 * Runs the main drawer screen of the messaging client. It checks the stored profile, builds a
 * drawer of up to eight sections, and swaps the matching fragment into the content area through
 * displayView and transaction. It binds to SocketService in onStart and receives socket events
 * through a broadcast receiver that feeds onMessage. onMessage either hands an event to the
 * visible chat-list or broadcasting fragment, or writes messages, broadcasts and delivery states
 * into the SQLite store and raises notifications. When a sender is unknown, it first fetches the
 * contact list and merges it into the friends table. The lifecycle callbacks keep the service's
 * pause flag and online or offline state in step with what is on screen.
 */
package com.sellelia.tipon.old.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alexbbb.uploadservice.UploadService;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.mvp.ui.intro.splash.ActivitySplash;
import com.sellelia.tipon.mvp.ui.suggest.friends.ActivitySuggestedFriends;
import com.sellelia.tipon.mvp.utils.JSONHandler;
import com.sellelia.tipon.mvp.utils.log.TLog;
import com.sellelia.tipon.mvp.widgets.hardware.camera.CameraPreview;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.drawer.DrawerAdapter;
import com.sellelia.tipon.old.drawer.DrawerItem;
import com.sellelia.tipon.old.drawer.ItemDrawerListener;
import com.sellelia.tipon.old.drawer.onHeaderChange;
import com.sellelia.tipon.old.fragment.FragmentAllManagement;
import com.sellelia.tipon.old.fragment.FragmentChatList;
import com.sellelia.tipon.old.fragment.FragmentFriendList;
import com.sellelia.tipon.old.fragment.FragmentManagementWallet;
import com.sellelia.tipon.old.fragment.FragmentPaymentInformation;
import com.sellelia.tipon.old.fragment.FragmentProfile;
import com.sellelia.tipon.old.fragment.FragmentSettingsAbout;
import com.sellelia.tipon.old.fragment.FragmentTokensContainer;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.model.FeedBroadcasting;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.model.Profile;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.network.socketio.onMessage;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.services.BroadcastNetwork;
import com.sellelia.tipon.old.services.InterfaceSocketService;
import com.sellelia.tipon.old.services.SocketService;
import com.sellelia.tipon.old.streaming.FragmentBroadcasting;
import com.sellelia.tipon.old.utils.ChangeActionBarTitle;
import com.sellelia.tipon.old.utils.CryptoWrapper;
import com.sellelia.tipon.old.utils.LogoutUtils;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.OpenFragmentWithData;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single callback target for the drawer adapter, the hosted fragments (socket
 * emitting, logout, header changes, opening chats), the camera preview's full-screen switch, the
 * application's download-completed notice, the socket message listener and the permission handler.
 * Most callbacks either change activeFragment or delegate to it after checking its runtime type.
 */
public class MainActivity extends AppCompatActivity implements ItemDrawerListener, OpenFragmentWithData, ChangeActionBarTitle, onMessage, GlobalApplication.DownloadCompletedListener, CameraPreview.FullScreenListener, onHeaderChange, FragmentChatList.SocketEmitter, FragmentProfile.onLogout, PermissionsHandler.PermissionListener {

    /**
     * Bundle key under which displayView and showProfileFragment pass the page title to each new
     * fragment.
     */
    public static final String CUR_PAGE_TITLE = "Title";
    /**
     * Drawer titles indexed by displayView position 0 to 7. initNavigation fills it, so
     * displayView must not run before initNavigation or it fails on the null array.
     */
    private String[] titles = null;
    /**
     * ButterKnife fills this and the other annotated views in onCreate, right after
     * setContentView. They are null before that point.
     */
    @Bind(R.id.drawer_layout)
    DrawerLayout mDrawer;
    @Bind(R.id.list) RecyclerView list;
    @Bind(R.id.image_blur) View imageBlur;
    @Bind(R.id.civ_profile) CircularImageView ivUserImage;
    @Bind(R.id.tv_nav_username) TextView tvName;
    @Bind(R.id.tv_nav_description) TextView tvDescription;
    @Bind(R.id.tv_tokens_count) TextView tvTokensAmount;
    @Bind(R.id.fl_header_drawer) FrameLayout flHeaderDrawer;
    @Bind(R.id.iv_navigation_background) ImageView ivNavigationBackground;
    @Bind(R.id.toolbar) Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer rows in display order. Rows 0 to 4 always hold positions 0 to 4, so
     * updateManageAndChatCounts can address rows 0, 2 and 3 directly. Later rows shift when the
     * support account leaves out positions 5 and 6.
     */
    private ArrayList<DrawerItem> data;
    private DrawerAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private ActionBar actionBar;
    private String title;
    private DownloadImage downloadImage;
    private SQLite sqlite;
    private Profile profile;
    private UpdateNetwork updateNetwork;
    private NotificationHandler mNotificationHandler = new NotificationHandler();
    /**
     * Image URI taken from an ACTION_SEND intent at creation. onOpenChat consumes it once and then
     * sets it back to null.
     */
    private String sharedImageUri;
    private PreferencesManager pm;
    /**
     * Network receiver registered in every onResume and unregistered in onPause.
     */
    BroadcastReceiver receiverNetwork;
    /**
     * True when the activity was started with a shared image or with any intent extras. While
     * true, setSelection highlights the drawer row of the opened section.
     */
    private boolean otherAction = false;
    /**
     * Fragment currently placed in the content frame. onMessage, onBackPressed,
     * notifyDownloadCompleted and the permission callbacks branch on its type, and the delayed
     * transaction reads it when it finally runs.
     */
    private Fragment activeFragment = null;
    /**
     * Registered in onStart and unregistered in onStop. It turns socket broadcasts into onMessage
     * calls.
     */
    private MessageReceiver messageReceiver = new MessageReceiver();
    /**
     * Service handle, set only between onServiceConnected and onServiceDisconnected. Every use
     * outside onServiceConnected checks it for null, so events emitted while unbound are dropped.
     */
    private InterfaceSocketService interfaceService;
    private boolean mBound;
    /**
     * Copied from the first-time preference in onCreate. onServiceConnected clears that preference
     * after emitting imNew, so onVersionResponse relies on this copy to decide whether to open the
     * suggested-friends screen.
     */
    private boolean launchSuggest = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_activity_main);
        ButterKnife.bind(this);
        Log.d("TIPONAPP","ONCREATE");
        receiverNetwork = new BroadcastNetwork();
        sqlite = SQLite.getInstance();
        // Loads the logged-in user's profile from the shared SQLite instance. checkProfileIsValid
        // inspects it next.
        profile = sqlite.getProfile();
        pm = new PreferencesManager();
        // Read before the service can bind, because binding resets the first-time flag.
        launchSuggest = pm.getFirstTime();

        // If the profile lacks a uid or username, a dialog leads back to the splash screen and
        // none of the setup below runs. The drawer adapter, titles and updateNetwork stay null,
        // which is why updateManageCount checks the adapter.
        boolean profileIsValid = checkProfileIsValid();
        if (profileIsValid) {
            updateNetwork = new UpdateNetwork(this);
            downloadImage = new DownloadImage();
            setSupportActionBar(this.mToolbar);
            this.actionBar = getSupportActionBar();
            if (this.actionBar != null) {
                this.actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // init needs downloadImage, created just above. updateState and updateBackground then
            // fill the drawer header's name, state, photo and background.
            this.init();
            this.updateState();
            this.updateBackground();

            // The drawer toggle subclass refreshes the unread, request, broadcast and token
            // figures every time the drawer fully opens or closes.
            this.mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                    updateManageAndChatCounts();
                    // Hides the soft keyboard when the drawer opens. A missing input service or
                    // window token raises NullPointerException, which is ignored.
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(flHeaderDrawer.getWindowToken(), 0);
                    } catch (NullPointerException npe) {
                    }

                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    invalidateOptionsMenu();
                    updateManageAndChatCounts();
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // Fades the toolbar by up to a quarter as the drawer slides. An offset of 0
                    // gives alpha 1, 0.5 gives 0.875 and fully open gives 0.75.
                    mToolbar.setAlpha(1 - (slideOffset / 4));
                }
            };
            this.mDrawer.setDrawerListener(this.mDrawerToggle);

            // Posting to the drawer defers syncState until after layout, so the toggle icon
            // matches the drawer's restored open or closed state.
            this.mDrawer.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });

            // Builds titles, drawer rows, the adapter and the layout manager. The two lines after
            // it and every displayView call depend on these.
            this.initNavigation();
            this.list.setLayoutManager(this.linearLayoutManager);
            this.list.setAdapter(this.adapter);


            this.mToolbar.setLogo(R.drawable.ic_actionbar);
            // Returns the shared image URI, or null when the activity was not opened through an
            // image share.
            this.sharedImageUri = this.checkImageIntent();


            // A shared image opens the contacts section (position 1), where picking a contact
            // opens a chat that receives the image through onOpenChat.
            if (this.sharedImageUri != null) {
                this.displayView(1);
                this.otherAction = true;
            } else {
                // Routes by extras: destination "tokens" goes to 5 and "personalInfo" to 6. The
                // broadcast flag goes to 3, the friend-request flag to 2, and any other extras to
                // contacts. Only an intent with no extras at all opens the chat list.
                Bundle b = getIntent().getExtras();
                if (b !=
                        null) {
                    this.otherAction = true;
                    String
                            result = b.getString("destination", "none");
                    if (result.equals("tokens")) {
                        this.displayView(5);
                    } else if (result.equals("personalInfo")) {
                        this.displayView(6);
                    } else if (b.getBoolean("_data_br_")) {
                        this.displayView(3);
                    } else if (b.getBoolean("_friend_request")) {
                        this.displayView(2);
                    } else if (b.getBoolean("_friend_accepted")) {
                        this.displayView(1);
                    } else {
                        this.displayView(1);
                    }
                } else {
                    this.displayView(0);
                    this.otherAction = false;
                }

            }

            // Offers a username change once. The preference is set before the dialog shows, so the
            // prompt does not come back whether the user confirms or cancels.
            if (!pm.getUsernameChangeNotified() && !sqlite.getProfile().getUserNameChanged()) {
                pm.setUsernameChangeNotified(true);
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.sweet_alert_change_username))
                        .setContentText(getString(R.string.sweet_alert_want_to_change_username))
                        .setCancelText(getString(R.string.dialog_cancel))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();

                                showProfileFragment();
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
            // Set after updateBackground has already run. A later onHeaderChange(0) therefore
            // downloads a newly chosen background when no cached file exists yet.
            pm.setChangeNavigationBackground(true);
            // The notification handler reads the LED colour from a static field, so it is copied
            // from preferences here.
            NotificationHandler.ledColor = pm.getLedNotificationColor();

            // Tapping the drawer header closes the drawer. It opens the profile only while the
            // adapter reports a selected row, meaning getPosSelector is not -1.
            flHeaderDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawer.closeDrawers();
                    if (adapter.getPosSelector() != -1) {
                        showProfileFragment();
                    }
                }
            });
            // The version check runs only when a network is available. It may force a logout or
            // open the suggested-friends screen.
            if (checkInternetConnection()) {
                checkVersion();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume to match the unregister in onPause.
        this.registerReceiver(receiverNetwork, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        updateManageCount();
        updateChatListCount();
        // When the service is already bound, it is told the screen is in front again and the user
        // goes online. On first start the binding completes later, in onServiceConnected.
        if (interfaceService != null) {
            interfaceService.setOnPause(false);
            interfaceService.emmit("setOnline", null);
        }

        // Routes the application's download-completed notices to this activity so
        // notifyDownloadCompleted can update stored messages.
        GlobalApplication.getInstance().setDownloadCompletedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the service paused and the user offline before the activity goes away.
        if (interfaceService != null) {
            interfaceService.setOnPause(true);
            interfaceService.emmit("setOffline", null);
        }

        if (sqlite != null) {
            sqlite.close();
        }
            // Stops any upload in progress. Exceptions are ignored, including when no upload is
            // running.
            try
            {
            UploadService.stopCurrentUpload();
            }
            catch(Exception e){

            }
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        this.mDrawer.closeDrawers();
        try {
            // The adapter's row index is mapped to the row's own position. For the support
            // account, row 5 holds settings, so it opens position 7 rather than 5.
            this.displayView(data.get(position).getPosition());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCloseDrawer() {
        mDrawer.closeDrawers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage and camera request codes are forwarded. The handler then reports back
        // through onAllPermissionsGranted or onPermissionDenied on this activity.
        PermissionsHandler permissionsHandler = new PermissionsHandler(this);
        if (requestCode == ManageFolder.STORAGE_PERMISSION_REQUEST) {
            permissionsHandler.onRequestPermissionsResult(requestCode, ManageFolder.STORAGE_PERMISSION_REQUEST, permissions, grantResults, this);
        } else if (requestCode == CameraPreview.CAMERA_PERMISSION_REQUEST) {
            permissionsHandler.onRequestPermissionsResult(requestCode, CameraPreview.CAMERA_PERMISSION_REQUEST, permissions, grantResults, this);
        }
    }

    public void updateManageCount() {
        // onResume calls this too; without a valid profile the drawer is never built.
        if (adapter != null) {
            updateManageAndChatCounts();
        }
    }

    public void updateChatListCount() {
    }


    /*---------------------------------------Displayview-----------------------------------------------*/

    public void displayView(int position) {
        // The title lookup runs before the switch, so a position outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException and the default branch is never reached.
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.CUR_PAGE_TITLE, this.titles[position]);
        this.title = this.titles[position];
        // Kept so transaction can remove the previous fragment before the new one is placed.
        Fragment oldFragment = activeFragment;
        switch (position) {
            case 0:
                activeFragment = FragmentChatList.newInstance(bundle);
                break;
            case 1:
                activeFragment = FragmentFriendList.newInstance(bundle);
                break;
            case 2:
                // The friend-requests fragment gets the current pending count from the store as
                // its starting value.
                bundle.putInt("manage_count", sqlite.getManageCount());
                activeFragment = FragmentAllManagement.newInstance(bundle);
                setSelection(position);
                break;
            case 3:
                activeFragment = FragmentBroadcasting.newInstance(bundle);
                setSelection(position);
                break;

            case 4:
                activeFragment = FragmentManagementWallet.newInstance(bundle);
                setSelection(position);
                break;


            case 5:
                activeFragment = FragmentTokensContainer.newInstance(bundle);
                setSelection(position);
                break;

            case 6:
                activeFragment = FragmentPaymentInformation.newInstance(bundle);
                setSelection(position);
                break;

            case 7:
                activeFragment = FragmentSettingsAbout.newInstance(bundle);
                break;
            default:
                break;
        }

        // The adapter is null only when the profile check failed. Otherwise the row with this
        // position is highlighted.
        if(adapter != null) {
            adapter.setSelectItem(position);
        }

        this.transaction(oldFragment);
    }

    @Override
    public void onMessage(String event, JSONObject data) {
        // On connect, the user goes online. The service is asked to resend events after the newest
        // stored message date, but only once such a date exists (greater than 0).
        if (event.equals("onConnect")) {
            long lastDate = pm.getDateLastMessage();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("after", lastDate);
            }catch (JSONException ex){
                ex.printStackTrace();
            }
            if (interfaceService != null) {
                interfaceService.emmit("setOnline", null);
                if (pm.getDateLastMessage() > 0) {
                    interfaceService.emmit("sendMeEvents", jsonObject);
                }
            }
        }
        // pushEvent goes to the broadcasting fragment when it is visible. Every event goes to the
        // chat-list fragment when that is visible, and nothing is stored here in that case.
        // Otherwise the event is parsed and stored below.
        if (event.equals("pushEvent") && this.activeFragment instanceof FragmentBroadcasting) {
            ((FragmentBroadcasting) this.activeFragment).onMessage(event, data);
        } else if (this.activeFragment instanceof FragmentChatList) {
            ((FragmentChatList) this.activeFragment).onMessage(event, data);
        } else {
            // Defaults used when a payload field is missing. url is never taken from the payload,
            // so every handler below receives an empty url.
            String url = "";
            String text = "";
            String uid = "";
            String mediaPath = "";
            String from = "";
            String fileUid = "";
            long date = 0;
            // Timestamp string used by the media handlers as the file-name seed for this event's
            // download.
            String nameMedia = System.currentTimeMillis() + "";
            int destroy = 0;
            int duration = 0;
            try {

                if (data.has("uid")) {
                    uid = data.getString("uid");
                }

                if (data.has("from")) {
                    from = data.getString("from");
                }

                if (data.has("text")) {
                    text = data.getString("text");
                }

                // Keeps the newest message date. Once a date is stored, only a larger one replaces
                // it: with 1000 stored, 900 is ignored and 1200 is saved. The first date is
                // recorded only from a msgText not sent by the support account.
                if (data.has("date")) {
                    date = data.getLong("date");
                    if (pm.getDateLastMessage() > 0) {
                        if (date > pm.getDateLastMessage()) {
                            pm.setDateLastMessage(date);
                        }
                    } else if (event.equals("msgText") && !from.equals("ThisIsTheTiponSupport0")) {
                        pm.setDateLastMessage(date);
                    }
                }
                if (data.has("event")) {
                    data.getString("event");
                }

                if (data.has("destroy")) {
                    destroy = data.getInt("destroy");
                }

                if (data.has("duration")) {
                    duration = data.getInt("duration");
                }

                // Kept as a string. The image handlers and the video parsing convert it to an int
                // later, and a missing value counts as 0.
                String tokens;
                if (data.has("tokens")) {
                    tokens = data.getString("tokens");
                } else {
                    tokens = "0";
                }

                if (data.has("fileUid")) {
                    fileUid = data.getString("fileUid");
                }

                // For a send acknowledgement, text is replaced by the id_check value. The msgSend
                // case uses it to find the locally stored message.
                if (event.equals("msgSend")) {
                    if (data.has("id_check")) {
                        text = data.getString("id_check");
                    }
                }

                // For token events, text is replaced by the received amount. The tokensTransferred
                // case parses it with Integer.parseInt, so it must be an integer string.
                if (event.equals("tokenCommited") || event.equals("tokensTransferred")) {
                    if (data.has("received")) {
                        text = data.getString("received");
                    }
                }
                // The notification text is the payload text before any decryption in the handlers.
                String notificationContent = text;
                Chat chat;
                NotificationHandler.NotificationModel nm = null;
                switch (event) {
                    case "pushEvent":
                        try {
                            if (data.has("service")) {
                                String service = data.getString("service");
                                // The getContacts service triggers a contact refresh through
                                // UpdateNetwork.
                                if (service.equals("getContacts")) {
                                    Log.e("PUTA", "LLAMARA UPDATE CONTACTS DESDE " + getClass().getName().toString());
                                    updateNetwork.UpdateContacts();
                                } else if (service.equals("deleteMessage")) {
                                    sqlite.deleteMessage(data.getString("uid"));
                                } else if (service.equals("inviteStream")) {
                                    // An invite carries the stream and the inviting user. The
                                    // thumbnail URL is derived from the stream uid, for example
                                    // "/abc/thumbnail" for uid abc.
                                    final JSONObject streams = data.getJSONObject("stream");
                                    JSONObject userss = data.getJSONObject("user");
                                    final String userName = userss.getString("username");
                                    final String userUid = userss.getString("uid");
                                    final String streamUid = streams.getString("uid");
                                    final String imgUrl = "/" + streamUid + "/thumbnail";
                                    final String title = streams.getString("title");
                                    final long streamsTokens = streams.getLong("tokens");
                                    final String dateStream = Long.toString(streams.getLong("date"));

                                    String tempSessionToken = "";
                                    String tempSessionId = "";
                                    // Session token and id are read only for streams costing no
                                    // tokens. Paid streams are stored with empty strings here.
                                    if (streamsTokens <= 0) {
                                        tempSessionToken = streams.getString("sessionToken");
                                        tempSessionId = streams.getString("sessionId");
                                    }
                                    final String sessionToken = tempSessionToken;
                                    final String sessionId = tempSessionId;
                                    // The thumbnail is saved under the broadcasting media folder
                                    // with a timestamp-based name. config.getPath gives the stored
                                    // path once loading completes.
                                    final DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Media/Broadcasting", downloadImage.generator("" + System.currentTimeMillis()), false);
                                    downloadImage.download(Routes.BROADCASTING + imgUrl, config, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            String internalPath = config.getPath();

                                            // The broadcast row is written only after the
                                            // thumbnail download completes, with 0 viewers and
                                            // state "ON". A failed or cancelled download stores
                                            // nothing.
                                            FeedBroadcasting feedBroadcasting = new FeedBroadcasting(streamUid, sessionId, sessionToken, 0, imgUrl, internalPath, title, "ON", streamsTokens, userUid, false, dateStream);
                                            if (feedBroadcasting.getSessionID() != null && feedBroadcasting.getUid() != null) {
                                                sqlite.insertOrUpdateBroadcasting(feedBroadcasting);
                                            }
                                            String path = sqlite.getFriend(userUid).getPhotoPath();
                                            // For every other title, a broadcast notification uses
                                            // the friend's photo. For this one title value, the
                                            // invite is answered with acceptStream, accept false
                                            // and reason "busy", and no notification is shown.
                                            if (!title.equals("1Sjo_soloAl0ne")) {
                                                mNotificationHandler.createNotificationBroadcasting(userName, path);
                                            } else {

                                                try {
                                                    JSONObject jsonSweet = new JSONObject();
                                                    jsonSweet.put("to", userUid);
                                                    jsonSweet.put("uid", streamUid);
                                                    jsonSweet.put("accept", false);
                                                    jsonSweet.put("reason", "busy");
                                                    if (interfaceService != null) {
                                                        interfaceService.emmit("acceptStream", jsonSweet);
                                                    }
                                                } catch (JSONException ex) {

                                                }
                                            }
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {

                                        }
                                    });
                                } else if (service.equals("StreamFinished") || service.equals("eraseMembersStream") || service.equals("baneMembersStream")) {
                                    JSONObject streams = data.getJSONObject("stream");
                                    String streamUid = streams.getString("uid");
                                    sqlite.deleteBroadcasting(streamUid);
                                } else if (service.equals("StreamViewers")) {
                                    JSONObject streams = data.getJSONObject("stream");
                                    String streamUid = streams.getString("uid");
                                    int viewers = streams.getInt("viewers");
                                    FeedBroadcasting feedBroadcasting = sqlite.getBroadcasting(streamUid);
                                    feedBroadcasting.setViewers(viewers);
                                    if (feedBroadcasting.getSessionID() != null && feedBroadcasting.getUid() != null) {
                                        sqlite.insertOrUpdateBroadcasting(feedBroadcasting);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    // Uses an existing chat if there is one. Otherwise it builds a chat from a
                    // known friend. For an unknown sender, it fetches the contact list, merges it
                    // with processJSON, and handles the message in the response callback.
                    case "msgText":
                        if (!this.sqlite.checkChat(from)) {
                            if (sqlite.getFriend(from) != null) {
                                chat = sqlite.getFriend(from).friendToChat();
                                this.handleIncomingText(text, from, uid, url, date, chat, nm);
                            } else {
                                // Final copies let the anonymous response listener capture the
                                // values.
                                final String finalTEXT = text;
                                final String finalFrom = from;
                                final String finalURL = url;
                                final String finalUID = uid;
                                final NotificationHandler.NotificationModel finalNm = nm;
                                final long finalDATE = date;
                                Projectile.start()
                                        .method(Method.GET)
                                        .target(Routes.CONTACTS_LIST)
                                        .header("Authorization", "Bearer " + pm.getDeprecatedToken())
                                        .response(new ResponseListener() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // The friend row must exist before friendToChat is
                                                // called, so the contact merge comes first.
                                                processJSON(response);
                                                Chat chat = sqlite.getFriend(finalFrom).friendToChat();
                                                handleIncomingText(finalTEXT, finalFrom, finalUID, finalURL, finalDATE, chat, finalNm);
                                            }

                                            // On a contacts request error, the incoming message is
                                            // not stored.
                                            @Override
                                            public void onError(JSONObject error) {

                                            }
                                        })
                                        .fire();
                            }

                        } else {
                            chat = this.sqlite.getChat(from);
                            this.handleIncomingText(text, from, uid, url, date, chat, nm);
                        }
                        break;

                    // Same three-way chat resolution as msgText. Images go through
                    // handleIncomingImage with an empty notification URI.
                    case "msgImg":
                        if (!this.sqlite.checkChat(from)) {
                            if (sqlite.getFriend(from) != null) {
                                chat = sqlite.getFriend(from).friendToChat();
                                this.handleIncomingImage(destroy, fileUid, url, chat, from, "", uid, nameMedia, text, tokens, date, nm);

                            } else {
                                final String finalFrom = from;
                                final int finalDestroy = destroy;
                                final String finalFileUid = fileUid;
                                final String finalUrl = url;
                                final String finalUid = uid;
                                final String finalText = text;
                                final String finalTokens = tokens;
                                final long finalDate = date;
                                final NotificationHandler.NotificationModel finalNm = nm;
                                Projectile.start()
                                        .method(Method.GET)
                                        .target(Routes.CONTACTS_LIST)
                                        .header("Authorization", "Bearer " + pm.getDeprecatedToken())
                                        .response(new ResponseListener() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                processJSON(response);
                                                Chat chat = sqlite.getFriend(finalFrom).friendToChat();
                                                handleIncomingImage(finalDestroy, finalFileUid, finalUrl, chat, finalFrom, "", finalUid, nameMedia, finalText, finalTokens, finalDate, finalNm);

                                            }

                                            @Override
                                            public void onError(JSONObject error) {

                                            }
                                        })
                                        .fire();
                            }
                        } else {
                            chat = this.sqlite.getChat(from);
                            this.handleIncomingImage(destroy, fileUid, url, chat, from, "", uid, nameMedia, text, tokens, date, nm);
                        }

                        break;

                    // Same resolution for audio. Notifications are always requested, and the
                    // notification text is the raw payload text.
                    case "msgAudio":
                        if (!this.sqlite.checkChat(from)) {
                            if (sqlite.getFriend(from) != null) {
                                chat = sqlite.getFriend(from).friendToChat();
                                this.handleIncomingAudio(fileUid, uid, from, nameMedia, duration, text, destroy, date, mediaPath, true, chat, "", notificationContent, nm);
                            } else {
                                final String finalFrom = from;
                                final String finalFileUid = fileUid;
                                final String finalUid = uid;
                                final int finalDuration = duration;
                                final String finalText = text;
                                final int finalDestroy = destroy;
                                final long finalDate = date;
                                final String finalMediaPath = mediaPath;
                                final NotificationHandler.NotificationModel finalNm = nm;
                                Projectile.start()
                                        .method(Method.GET)
                                        .target(Routes.CONTACTS_LIST)
                                        .header("Authorization", "Bearer " + pm.getDeprecatedToken())
                                        .response(new ResponseListener() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                processJSON(response);
                                                Chat chat = sqlite.getFriend(finalFrom).friendToChat();

                                                handleIncomingAudio(finalFileUid, finalUid, finalFrom, nameMedia, finalDuration, finalText, finalDestroy, finalDate, finalMediaPath, true, chat, "", notificationContent, finalNm);
                                            }

                                            @Override
                                            public void onError(JSONObject error) {

                                            }
                                        })
                                        .fire();

                            }
                        } else {
                            chat = this.sqlite.getChat(from);
                            this.handleIncomingAudio(fileUid, uid, from, nameMedia, duration, text, destroy, date, mediaPath, true,
                                    chat, "", notificationContent, nm);
                        }

                        break;
                    case "msgVideo":
                        // A missing or non-numeric tokens value becomes 0: "5" gives 5, "abc"
                        // gives 0.
                        int innerTokens = 0;
                        try {
                            innerTokens = Integer.parseInt(tokens);
                        } catch (Exception e) {
                        }

                        if (!this.sqlite.checkChat(from)) {
                            if (sqlite.getFriend(from) != null) {
                                chat = sqlite.getFriend(from).friendToChat();

                                this.handleIncomingVideo(fileUid, nameMedia, uid, from, text, destroy, innerTokens, date, true, chat, "", notificationContent, nm);

                            } else {
                                final String finalFrom = from;
                                final String finalUid = uid;
                                final String finalFileUid = fileUid;
                                final NotificationHandler.NotificationModel finalNm = nm;
                                final long finalDATE = date;
                                final int finalDestroy = destroy;
                                final String finalText = text;
                                final int finalTokens = innerTokens;
                                Projectile.start()
                                        .method(Method.GET)
                                        .target(Routes.CONTACTS_LIST)
                                        .header("Authorization", "Bearer " + pm.getDeprecatedToken())
                                        .response(new ResponseListener() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                processJSON(response);
                                                Chat chat = sqlite.getFriend(finalFrom).friendToChat();
                                                handleIncomingVideo(finalFileUid, nameMedia, finalUid, finalFrom, finalText, finalDestroy, finalTokens, finalDATE, true, chat, "", notificationContent, finalNm);
                                            }

                                            @Override
                                            public void onError(JSONObject error) {

                                            }
                                        })
                                        .fire();

                            }
                        } else {
                            chat = this.sqlite.getChat(from);
                            this.handleIncomingVideo(fileUid, nameMedia, uid, from, text, destroy, innerTokens, date, true, chat, "", notificationContent, nm);
                        }
                        break;

                    // Read receipt: an already stored message moves to the coloured double-check
                    // status. Unknown uids are ignored.
                    case "msgSeen":
                        if (this.sqlite.checkMessage(uid)) {
                            Message messageTemp = this.sqlite.getMessage(uid);
                            messageTemp.bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK_COLOR);
                            // The builder attached to the message is changed and rebuilt, because
                            // the status is applied through it.
                            messageTemp = messageTemp.bm.build();
                            this.sqlite.insertOrUpdateMessage(messageTemp);
                        }
                        break;

                    // Delivery receipt: a stored message moves to the double-check status.
                    case "msgReceived":
                        if (this.sqlite.checkMessage(uid)) {
                            Message messageTemp = this.sqlite.getMessage(uid);
                            messageTemp.bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK);
                            messageTemp = messageTemp.bm.build();
                            this.sqlite.insertOrUpdateMessage(messageTemp);

                        }
                        break;

                    case "msgSend":
                        try {
                            // text holds id_check at this point. If a local row has that id, it
                            // gets the server uid and the single-check status. updateMessage is
                            // keyed by the old id so the row is replaced rather than duplicated.
                            if (this.sqlite.checkMessage(text)) {
                                Message messageTemp = this.sqlite.getMessage(text);
                                messageTemp.bm.setUIDMessage(uid);
                                messageTemp.bm.setStatus(MessageStatus.EVENT_CHECK);
                                messageTemp = messageTemp.bm.build();
                                this.sqlite.updateMessage(messageTemp, text);
                            } else {
                                // With no local row, the payload describes an outgoing message
                                // this device never stored. It is written as a new row in the chat
                                // with the "to" user, creating that chat from the friend record
                                // when needed.
                                String to = "";
                                if (data.has("to")) {
                                    to = data.getString("to");
                                }
                                if (!to.equals("")) {
                                    String textWeb;
                                    Friend f;
                                    if (!this.sqlite.checkChat(to)) {
                                        f = sqlite.getFriend(to);
                                        chat = f.friendToChat();
                                        this.sqlite.insertOrUpdateChat(chat);
                                    } else {
                                        chat = this.sqlite.getChat(to);
                                    }


                                    if (data.has("text")) {
                                        textWeb = data.getString("text");
                                    } else {
                                        textWeb = "";
                                    }
                                    String uidWeb;
                                    if (data.has("uid")) {
                                        uidWeb = data.getString("uid");
                                    } else {
                                        uidWeb = null;
                                    }
                                    String fromWeb;
                                    if (data.has("from")) {
                                        fromWeb = data.getString("from");
                                    } else {
                                        fromWeb = null;
                                    }
                                    String toWeb;
                                    if (data.has("to")) {
                                        toWeb = data.getString("to");
                                    } else {
                                        toWeb = null;
                                    }
                                    long dateWeb;
                                    if (data.has("date")) {
                                        dateWeb = data.getLong("date");
                                    } else {
                                        dateWeb = 0;
                                    }

                                    String urlWeb;

                                    if (data.has("url")) {
                                        urlWeb = data.getString("url");
                                    } else {
                                        urlWeb = "";
                                    }

                                    String type;
                                    if (data.has("type")) {
                                        type = data.getString("type");
                                    } else {
                                        type = "";
                                    }
                                    // Text messages use type 1 and are decrypted unless the
                                    // support account is the sender or the recipient. The "to"
                                    // user serves as both chat id and receiver.
                                    if (type.equals("text")) {
                                        int msgType = 1;
                                        if (!fromWeb.equals("ThisIsTheTiponSupport0") && !toWeb.equals("ThisIsTheTiponSupport0"))
                                            textWeb = CryptoWrapper.getString(sqlite, textWeb);

                                        prepareAndInsertMessage(uid, textWeb, fromWeb, to, to, urlWeb, dateWeb, msgType, MessageStatus.EVENT_CHECK);
                                    } else if (type.equals("file")) {
                                        String string;
                                        if (data.has("event")) {
                                            string = data.getString("event");
                                        } else {
                                            string = "";
                                        }

                                        int destroyWeb;
                                        if (data.has("destroy")) {
                                            destroyWeb = data.getInt("destroy");
                                        } else {
                                            destroyWeb = 0;
                                        }

                                        if (!string.equals("")) {
                                            String fileUidWeb;
                                            if (data.has("fileUid")) {
                                                fileUidWeb = data.getString("fileUid");
                                            } else {
                                                fileUidWeb = "";
                                            }

                                            String tokensWeb;
                                            if (data.has("tokens")) {
                                                tokensWeb = data.getString("tokens");
                                            } else {
                                                tokensWeb = "0";
                                            }

                                            switch (string) {
                                                case "msgImg":
                                                    // Stored as type 3 with this user as sender and no
                                                    // notification.
                                                    prepareAndInserImageMessage(3, uid, chat, destroyWeb, fileUidWeb, pm.getUserUID(), to, to, urlWeb, MessageStatus.EVENT_CHECK, textWeb, tokensWeb, dateWeb, false);
                                                    break;
                                                case "msgVideo":
                                                    int durationWeb;
                                                    if (data.has("duration")) {
                                                        durationWeb = data.getInt("duration");
                                                    } else {
                                                        durationWeb = 0;
                                                    }
                                                    // Stored as type 5 with download status 93. The
                                                    // helper starts the video download when destroy is
                                                    // 0.
                                                    prepareAndInsertVideoMessage(uid, pm.getUserUID(), to, to, fileUidWeb, textWeb, destroyWeb, dateWeb, 5, 93, durationWeb, MessageStatus.EVENT_CHECK, tokensWeb);
                                                    break;
                                                case "msgAudio":
                                                    int durationValue;
                                                    if (data.has("duration")) {
                                                        durationValue = data.getInt("duration");
                                                    } else {
                                                        durationValue = 0;
                                                    }
                                                    // Stored as type 7, without notification. The helper
                                                    // starts the audio download when destroy is 0.
                                                    prepareAndInsertAudioMessage(7, uid, chat, destroyWeb, fileUidWeb, pm.getUserUID(), to, to, urlWeb, MessageStatus.EVENT_CHECK, durationValue, textWeb, dateWeb, nameMedia, false);
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case "tokensTransferred":
                        // A token transfer is stored as an incoming token message. Its text is the
                        // localized label plus the amount, and the parsed amount is its token
                        // count. It is then acknowledged with msgReceived and notified with type
                        // 4.
                        int notificationType = 4;
                        Message resultIn = new Message.BuilderMessage(Message.TOKEN_IN).setUIDMessage(uid).setUIDSender(from).setUIDChat(from).setStatus(MessageStatus.EVENT_ARRIVE).setUIDReceiver(pm.getUserUID()).setMessage(this.getString(R.string.tokens_in) + " " + text).setTokens(Integer.parseInt(text)).setDate(date).build();
                        this.sqlite.insertOrUpdateMessage(resultIn);
                        JSONObject jsonresultIn = new JSONObject();

                        try {
                            jsonresultIn.put("uid", resultIn.getUid());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (interfaceService != null) {
                            interfaceService.emmit("msgReceived", jsonresultIn);

                        }

                        chat = sqlite.getChat(from);
                        NotificationHandler.NotificationModel nm1 = new
                                NotificationHandler.NotificationModel(chat.getNameChat(), from, "", notificationType, notificationContent);
                        mNotificationHandler.createNotification(nm1, chat, "MainActivity");
                        break;
                }

            } catch (JSONException e) {

            }
        }
    }

    @Override
    public void onOpenChat(Chat chat) {
        // The chat goes to the chat screen as a parcelable. A pending shared image goes along once
        // and is then cleared, so later chats do not get it.
        Intent i = new Intent(this, ActivityChatWithTabs.class);
        Bundle b = new Bundle();
        b.putParcelable("_chat_", chat);
        if (sharedImageUri != null) {
            b.putString("sharedImageUri", Uri.parse(sharedImageUri.toString()).toString());
            sharedImageUri = null;
        }
        i.putExtras(b);
        // A negative request code means no result comes back to onActivityResult.
        this.startActivityForResult(i, -1);
    }

    public void onOpenBroadcast(Intent i) {
        startActivity(i);
    }

    /**
     * Accepts only ACTION_SEND intents whose MIME type starts with "image/". It then removes
     * EXTRA_STREAM from the activity's intent so later reads of that intent no longer find the
     * shared image.
     */
    private String checkImageIntent() {
        String result = null;

        Intent intent = this.getIntent();
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    result = this.handleSendImage(intent); // Handle single image being sent
                    this.getIntent().removeExtra(Intent.EXTRA_STREAM);
                }
            }
        }
        return result;
    }

    /**
     * Returns the EXTRA_STREAM URI as a string, or null when the extra is absent.
     */
    private String handleSendImage(Intent intent) {
        String result = null;
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            result = imageUri.toString();
        }
        return result;
    }

    @Override
    public void setActionBarTitle(int s) {
        // Takes a string resource id. It needs the action bar, which exists only after a
        // successful onCreate.
        this.actionBar.setTitle(this.getResources().getString(s));
    }

    boolean mStartActivity = false;

    public void setStartActivity(boolean s) {
        mStartActivity = s;
    }

    /*-------------------------------------------------Socket.io-------------------------------------------------------*/

    private ServiceConnection mConnection = new ServiceConnection() {
        // Runs asynchronously after bindService in onStart. Until then, interfaceService stays
        // null and emits are skipped.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the socket service: cast the IBinder and get the service instance
            SocketService.SocketBinder binder = (SocketService.SocketBinder) service;
            interfaceService = binder.getService();
            // This screen is in front: the service forwards events instead of storing them itself.
            interfaceService.setOnPause(false);
            // Starts a connection if the service is not already connected. onMessage's onConnect
            // branch then handles going online.
            if (interfaceService != null && !interfaceService.isConnected()) {
                interfaceService.tryToConnect();
            }
            // The imNew event is sent once, on the first login. Clearing the flag here also stops
            // onStart from disabling notifications on later starts.
            if (pm.getFirstTime()) {
                interfaceService.emmit("imNew", null);
                pm.setIsFirstTime(false);
            }
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            interfaceService = null;
            mBound = false;
        }
    };

    private BroadcastReceiver myBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                NetworkInfo mWifi = intent.getParcelableExtra("networkInfo");
                if (mWifi != null && mWifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {

                }
                if (mWifi == null || mWifi.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {

                }
            }

        }
    };

    /**
     * Receives the service's "socket_notificator" broadcasts. An intent flagged SocketNotConnected
     * true triggers a reconnect attempt and a warning dialog and is not processed further.
     * Otherwise the SocketEvent name and the SocketJson text are parsed and passed to onMessage.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            boolean containError = extra.containsKey("SocketNotConnected");
            if (containError) {
                boolean isNotConnected = extra.getBoolean("SocketNotConnected");
                if (isNotConnected) {
                    if (interfaceService != null) {
                        interfaceService.tryToConnect();
                    }

                    new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.sweet_alert_error_ocurred_title))
                            .setContentText(getString(R.string.sweet_alert_error_ocurred_content))
                            .show();
                    return;
                }
            }
            String event = extra.getString("SocketEvent");
            String message = extra.getString("SocketJson");
            // A payload that is not valid JSON is logged and dropped.
            try {
                JSONObject jsonObject = new JSONObject(message);
                onMessage(event, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The user goes offline before the receiver is removed and the service is marked paused.
        actionSocket();

        // Unregistering a receiver that is not registered throws, and that exception is ignored
        // here.
        try {
            this.unregisterReceiver(this.receiverNetwork);
        } catch (Exception e) {
        }
        if (this.interfaceService != null) {
            this.interfaceService.setOnPause(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On the first login, application notifications are disabled for a time. The flag is
        // cleared later in onServiceConnected.
        if (pm.getFirstTime()) {
            Log.e("PUTA", "Es la primera vez que hace login");
            GlobalApplication.getInstance().temporarilyDisableNotifications();
        }
        // BIND_AUTO_CREATE starts the service if it is not running. The binding is released in
        // onStop.
        this.bindService(new Intent(this, SocketService.class), mConnection, Context.BIND_AUTO_CREATE);

        IntentFilter i = new IntentFilter();
        i.addAction("socket_notificator");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it. Below that, senders must hold the package's SOCKET permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiver, i, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, i, getPackageName() + ".permission.SOCKET", null);
        }

        // Checks storage permission on every start. A result comes back through
        // onRequestPermissionsResult.
        ManageFolder.checkPermissionsAndTryUse(this);
    }

    private void actionSocket() {
        if (interfaceService != null) {
            interfaceService.emmit("setOffline", null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the bind and register calls in onStart. Unregistering here means socket
        // events stop reaching onMessage while the activity is hidden.
        this.unbindService(mConnection);
        this.unregisterReceiver(messageReceiver);
        mBound = false;
    }

    @Override
    public void onBackPressed() {
        // The profile and broadcasting fragments handle back first. Only when they return true
        // does the drawer logic run. For any other fragment, the first back opens the drawer and
        // the next falls through to the default behaviour.
        if (activeFragment instanceof FragmentProfile) {
            boolean canHandleBack = ((FragmentProfile) activeFragment).onBackPressed();
            if (canHandleBack) {
                handleBackPressed();
            }
        } else if (activeFragment instanceof FragmentBroadcasting) {
            boolean canHandleBack = ((FragmentBroadcasting) activeFragment).onBackPressed();
            if (canHandleBack) {
                handleBackPressed();
            }
        } else if (!mDrawer.isDrawerOpen(Gravity.LEFT)) {
            mDrawer.openDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }


    }

    /**
     * With the drawer open, the default back behaviour runs; otherwise the drawer opens. Errors
     * while opening are ignored.
     */
    private void handleBackPressed() {
        if (mDrawer.isDrawerOpen(Gravity.LEFT)) {
            super.onBackPressed();
        } else {
            try {
                mDrawer.openDrawer(Gravity.LEFT);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Precondition: the visible fragment must be the friend-requests fragment from position 2, or
     * the cast throws ClassCastException.
     */
    public void setCurretContactFragment(int curretContactFragment) {
        ((FragmentAllManagement) this.activeFragment).setCurrentFragment(curretContactFragment);
    }

    /**
     * Precondition: the broadcasting fragment from position 3 must be active, or the cast fails.
     */
    public void setCurretBroadcastFragment(int curretContactFragment) {
        ((FragmentBroadcasting) this.activeFragment).setCurrentFragment(curretContactFragment);
    }

    /**
     * Finished downloads of types 5 and 7, the kinds stored by the outgoing video and audio
     * helpers, get status 93. All others get 97. The row is saved and the visible chat list is
     * told.
     */
    @Override
    public void notifyDownloadCompleted(Message message) {
        Message.BuilderMessage bm = message.bm;
        int type = message.getType();

        if (type == 5 || type == 7) {
            bm.setMediaDownloadStatus(93);
        } else {
            bm.setMediaDownloadStatus(97);
        }
        Message message1 = bm.build();
        this.sqlite.insertOrUpdateMessage(message1);

        if (this.activeFragment instanceof FragmentChatList) {
            ((FragmentChatList) this.activeFragment).notifyDownloadCompleted(message1);
        }
    }

    /**
     * Full screen hides the action bar, pulls the drawer up by a negative margin and enters sticky
     * immersive mode. onSetHalfScreen undoes the bar and immersive parts.
     */
    @Override
    public void onSetFullScreen() {
        this.actionBar.hide();
        this.noMarginTop();
        enterImmersive();
    }

    @Override
    public void onSetHalfScreen() {
        this.actionBar.show();
        this.correctMarginTop();
        exitImmersive();
    }


    public void enterImmersive() {
        // These flags hide both the status and navigation bars and let content draw behind them.
        // The sticky immersive flag keeps the bars hidden after a swipe briefly shows them.
        this.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void exitImmersive() {
        // Keeping only LAYOUT_STABLE brings the system bars back without resizing the layout.
        this.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the suggested-friends screen started by onVersionResponse. Its result
        // can route to the tokens section (5) or the personal-information section (6).
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            String result = data.getExtras().getString("destination", "none");
            if (result.equals("tokens")) {
                this.displayView(5);
            } else if (result.equals("personalInfo")) {
                this.displayView(6);
            }
        }
    }

    private void correctMarginTop() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.mDrawer.getLayoutParams();
        this.mDrawer.setLayoutParams(params);
    }

    private void noMarginTop() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.mDrawer.getLayoutParams();
        // The negative top margin shifts the drawer up by ten pixels while in full screen.
        params.topMargin = -10;
        this.mDrawer.setLayoutParams(params);
    }

    //------------- Inicion del Navigation----------------//

    private void initNavigation() {
        // The support account is recognised by its fixed uid. Every other uid counts as a regular
        // user.
        boolean tipOnUser = !"ThisIsTheTiponSupport0".equals(this.profile.getUid());
        this.titles = new String[8];
        this.titles[0] = this.getString(R.string.drawer_chat);
        this.titles[1] = this.getString(R.string.drawer_contacts);
        this.titles[2] = this.getString(R.string.drawer_friend_requests);
        this.titles[3] = this.getString(R.string.drawer_broadcasting);
        this.titles[4] = this.getString(R.string.drawer_wallet);
        this.titles[5] = this.getString(R.string.drawer_get);
        this.titles[6] = this.getString(R.string.drawer_payment);
        this.titles[7] = this.getString(R.string.drawer_settings);
        data = new ArrayList<DrawerItem>();
        // The first argument of each row is its displayView position. Only the chat row starts
        // selected.
        data.add(new DrawerItem(0, this.titles[0], "", 0, true, false));
        data.add(new DrawerItem(1, this.titles[1], "", 0, false, false));
        data.add(new DrawerItem(2, this.titles[2], "", 0, false, false));
        data.add(new DrawerItem(3, this.titles[3], "", 0, false, true));
        data.add(new DrawerItem(4, this.titles[4], "", 0, false, false));
        // The support account has no token store or payment entries
        if (tipOnUser) {
            data.add(new DrawerItem(5, this.titles[5], "", 0, false, false));
            data.add(new DrawerItem(6, this.titles[6], "", 0, false, true));
        }


        data.add(new DrawerItem(7, this.titles[7], "", 0, false, true));
        this.adapter = new DrawerAdapter(this.data, this);
        this.linearLayoutManager = new LinearLayoutManager(this);

    }

    public void updateManageAndChatCounts() {
        // Collects unread chats, pending requests, the number of stored broadcasts, the profile
        // state and the wallet balance, then redraws the drawer.
        int chatListUnread = this.sqlite.getChatListUnRead();
        int manageCount = this.sqlite.getManageCount();
        int currentBroadCasting = this.sqlite.getAllBroadcasting().size();
        String state = this.sqlite.getProfile().getState();
        long totalTokens = this.sqlite.getWallet().getAmount();
        // Groups thousands using the default locale. For example, 1234567 shows as "1,234,567
        // tokens" in English locales.
        DecimalFormat myFormatter = new DecimalFormat("###,###,###");
        this.tvTokensAmount.setText(myFormatter.format(totalTokens) + " tokens");
        this.tvDescription.setText(state);
        this.data.get(0).setNotificationCount(chatListUnread);

        this.data.get(2).setNotificationCount(manageCount);
        this.data.get(3).setNotificationCount(currentBroadCasting);
        this.adapter.notifyDataSetChanged();
    }

    public void init() {

        // A null image URL becomes an empty string before the download. The file name is derived
        // from the username, and the image goes straight into the header avatar.
        String urlImage = "";
        if (this.profile.getUrlImage() != null) {
            urlImage = this.profile.getUrlImage();
        }
        String nameImage = this.downloadImage.generator(this.profile.getUsername());
        this.downloadImage.download(urlImage, this.ivUserImage, this.downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
        this.tvName.setText(this.profile.getUsername());
        this.tvDescription.setText(profile.getState());
    }

    public void updateState() {

        this.tvName.setText(this.profile.getUsername());
        this.tvDescription.setText(profile.getState());

        // A cached avatar under the profile-pictures folder is shown directly. Otherwise the URL
        // is downloaded into that cache without a target view.
        String nameImage = this.downloadImage.generator(this.profile.getUsername());
        String path = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;
        File f = new File(path);
        if (f.exists()) {
            this.downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, this.ivUserImage);
        } else {
            this.downloadImage.download(this.profile.getUrlImage(), this.downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
        }

    }

    public void updateBackground() {
        // Four cases, depending on whether "<username>background.jpg" is cached and whether a
        // background path is stored. No stored path shows a solid blue overlay. A cached file with
        // a path shows the file under a white 40% overlay. No file, with a path and the change
        // flag set, loads the path and caches it.
        String urlNavigationBackground = pm.getImageNavigationBackground();
        String nameImage = this.profile.getUsername() + "background.jpg";
        String path = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;
        File f = new File(path);
        if (f.exists()) {
            if (urlNavigationBackground.equals("")) {
                this.ivNavigationBackground.setVisibility(View.INVISIBLE);
                this.imageBlur.setBackgroundColor(getResources().getColor(R.color.blue_logo_tipon));
                this.imageBlur.setAlpha(1);
            } else {
                this.downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, this.ivNavigationBackground);
                this.imageBlur.setBackgroundColor(Color.WHITE);
                this.imageBlur.setAlpha(0.40f);

                pm.setChangeNavigationBackground(false);
            }
        } else {
            if (urlNavigationBackground.equals("")) {
                this.ivNavigationBackground.setVisibility(View.INVISIBLE);
                this.imageBlur.setBackgroundColor(getResources().getColor(R.color.blue_logo_tipon));
                this.imageBlur.setAlpha(1);
            } else if (pm.getChangeNavigationBackground()) {
                this.ivNavigationBackground.setVisibility(View.VISIBLE);
                downloadImage.download("file://" + urlNavigationBackground, this.ivNavigationBackground, this.downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
                this.imageBlur.setBackgroundColor(Color.WHITE);
                this.imageBlur.setAlpha(0.40f);
                pm.setChangeNavigationBackground(false);

            }
        }
    }

    /**
     * Highlights the row only when the activity was opened for a specific action.
     */
    public void setSelection(int pos) {
        if (this.otherAction)
            this.adapter.setSelectItem(pos);
    }

    public void transaction(final Fragment oldFragment) {
        // The old fragment is removed at once. The replacement is committed 400 ms later on the
        // main thread with commitAllowingStateLoss, so a commit after the state is saved does not
        // throw.
        if (this.activeFragment != null) {
            if (oldFragment != null) {
                try {
                    this.getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            final FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            // The runnable reads activeFragment and title when it runs. If displayView is called
            // twice within 400 ms, both runs place the latest fragment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        fragmentTransaction.replace(R.id.content_fragment, activeFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                        actionBar.setTitle(title);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 400);
        }
    }

    /**
     * Type 0 redraws the drawer background. Any other type reloads name, state and avatar.
     */
    @Override
    public void onHeaderChange(int type) {
        if (type == 0) {
            this.updateBackground();
        } else {
            this.updateState();
        }
    }

    /**
     * Deletes the cached background file and restores the solid blue header. The stored background
     * path in preferences is left as is.
     */
    public void navigationDefault() {
        String nameImage = this.profile.getUsername() + "background.jpg";
        String path = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;
        File f = new File(path);
        if (f.exists()) f.delete();
        this.ivNavigationBackground.setVisibility(View.INVISIBLE);
        this.imageBlur.setBackgroundColor(getResources().getColor(R.color.blue_logo_tipon));
        this.imageBlur.setAlpha(1);
    }

    /**
     * Opens the tokens section (position 5), as intent routing and onActivityResult do.
     */
    public void getTokens() {
        this.displayView(5);
    }

    public void getPersonalInfo() {
        this.displayView(6);
    }

    /**
     * Only highlights the tokens row. The content fragment does not change.
     */
    public void setSee() {
        this.adapter.setSelectItem(5);
    }

    public void setSee2() {
        this.adapter.setSelectItem(6);
    }

    private void prepareAndInsertMessage(String uid, String uncryptedText, String from, String uidChat, String uidReceiver, String url, long date, int type, MessageStatus status) {

        // Builds the row through the message builder and upserts it. The text is stored as given,
        // so callers decrypt first.
        Message message = new Message.BuilderMessage(type).setUIDMessage(uid).setUIDSender(from).setUIDChat(uidChat).setUIDReceiver(uidReceiver).setMediaUrl(url).setMessage(uncryptedText).setStatus(status).setDate(date).build();
        this.sqlite.insertOrUpdateMessage(message);
    }

    /**
     * Stores an image message. A self-destructing image (destroy not 0) uses the snaps route and a
     * "/blur" path with status 99 and is not downloaded. A regular image is downloaded into the
     * images folder with status 95. Messages sent by this user are always set to 93.
     */
    private void prepareAndInserImageMessage(int type, final String uid, final Chat chat, int destroy, final String fileUid, final String from, String uidChat, final String uidReceiver, final String notificationUri, final MessageStatus messageStatus, String text, String tokens, long date, final boolean notification) {
        String url;
        final String notificationContent = null;

        if (destroy != 0) {
            url = Routes.GET_CONTENT + "snaps/" + fileUid;
        } else {
            url = Routes.PHOTOS + "/" + fileUid;
        }
        final int notificationType = 1;
        final Chat innerChat = chat;
        final String innerFrom = from;
        final String innerUri = notificationUri;
        final int innerNotificationType = notificationType;
        final boolean canShowNotification = notification;
        final DownloadImage.DownloadImageConfiguration config = this.downloadImage.getConfig("TipOn/Media/Images", this.downloadImage.generator("" + System.currentTimeMillis()), false);

        final String notificationContent1;
        if (destroy == 0) {
            // The value returned by download is reused as notification content. The completion
            // callback raises its own notification with the saved file path.
            notificationContent1 = this.downloadImage.download(url, config, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    String internalPath = config.getPath();
                    if (canShowNotification) {
                        NotificationHandler.NotificationModel nm = new NotificationHandler.NotificationModel(innerChat.getNameChat(), innerFrom, innerUri, innerNotificationType, internalPath);
                        mNotificationHandler.createNotification(nm, innerChat, "MainActivity");
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }else{
            notificationContent1 = notificationContent;
            if (canShowNotification) {
                NotificationHandler.NotificationModel nm = new NotificationHandler.NotificationModel(innerChat.getNameChat(), innerFrom, innerUri, 0, "Snap");
                mNotificationHandler.createNotification(nm, innerChat, "MainActivity");
            }
        }

        // Text is decrypted unless the support account is on either side.
        if (!from.equals("ThisIsTheTiponSupport0") && !uidReceiver.equals("ThisIsTheTiponSupport0"))
            text = CryptoWrapper.getString(sqlite, text);

        Message.BuilderMessage bm = new Message.BuilderMessage(type);
        // tokens must be an integer string; msgSend passes "0" when the field is missing.
        bm.setUIDMessage(uid).setUIDSender(from).setUIDChat(uidChat).setUIDReceiver(uidReceiver).setMediaUid(fileUid).setMediaUrl(url).setMessage(text).setStatus(messageStatus).setDestroy(destroy).setTokens(Integer.parseInt(tokens)).setDate(date);

        if (destroy == 0) {
            bm.setMediaPath(config.getPath());
            bm.setMediaDownloadStatus(95);
        } else {
            bm.setMediaPath(url + "/blur");
            bm.setMediaDownloadStatus(99);
        }

        if (from.equals(pm.getUserUID())) {
            bm.setMediaDownloadStatus(93);
        }

        Message messageTemp = bm.build();
        this.sqlite.insertOrUpdateMessage(messageTemp);

        if (canShowNotification) {
            NotificationHandler.NotificationModel nm = new NotificationHandler.NotificationModel(chat.getNameChat(), from, notificationUri, notificationType, notificationContent1);
            mNotificationHandler.createNotification(nm, chat, "MainActivity");
        }
    }

    private void prepareAndInsertVideoMessage(String uid, String from, String uidChat, String uidReceiver, String fileUid, String text, int destroy, long date, int type, int messageDownloadStatus, int duration, MessageStatus messageStatus, String tokensWeb) {
        // The file name comes from the current time. Incoming and outgoing videos use different
        // folders, and the outgoing one uses generator type 5.
        String nameMedia = System.currentTimeMillis() + "";
        String url = Routes.VIDEOS + "/" + fileUid;
        Message.BuilderMessage bm = new Message.BuilderMessage(type);
        String mediaPath = "TipOn/Media/Videos/" + ManageFolder.generator(type, nameMedia);

        if (from.equals(pm.getUserUID())) {
            mediaPath = "TipOn/Media/Videos/Sent/" + ManageFolder.generator(5, nameMedia);
        }

        String thumbnailUrl = Routes.VIDEOS + "/" + fileUid;
        // The thumbnail is fetched from the video's "/thumbnail" route into a fixed name that the
        // stored row references below.
        this.downloadImage.download(thumbnailUrl + "/thumbnail", this.downloadImage.getConfig("TipOn/Media/Videos/Thumbnail", "THUMBNAIL-" + nameMedia + ".jpg", false));

        if (!from.equals("ThisIsTheTiponSupport0") && !uidReceiver.equals("ThisIsTheTiponSupport0"))
            text = CryptoWrapper.getString(sqlite, text);

        bm.setUIDMessage(uid).setUIDSender(from).setUIDChat(uidChat).setUIDReceiver(uidReceiver).setMediaUid(fileUid).setMediaUrl(url).setMessage(text).setMediaDownloadStatus(messageDownloadStatus).setStatus(messageStatus).setDestroy(destroy).setMediaDuration(duration).setTokens(Integer.parseInt(tokensWeb)).setDate(date);

        // A self-destructing video gets no local path and status 99. A regular one keeps the
        // generated path.
        if (destroy == 0) {
            bm.setMediaPath(mediaPath);
        } else {
            bm.setMediaPath("");
            bm.setMediaDownloadStatus(99);
        }

        if (from == pm.getUserUID()) {
            bm.setMediaDownloadStatus(93);
        }
        bm.setMediaThumbnail("TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + nameMedia + ".jpg");
        Message messageTemp = bm.build();
        sqlite.insertOrUpdateMessage(messageTemp);

        // The row is saved first, then a regular video's download starts. Completion comes back
        // through notifyDownloadCompleted.
        if (destroy == 0) {
            GlobalApplication.getInstance().startDownload(messageTemp);
            bm.setMediaThumbnail("TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + nameMedia + ".jpg");
        }

    }

    private void prepareAndInsertAudioMessage(int type, String uid, Chat chat, int destroy, String fileUid, String from, String uidChat, String uidReceiver, final String notificationUri, MessageStatus messageStatus, int duration, String text, long date, String nameMedia, boolean notification) {
        // Audio is fetched from the content route. Incoming files use generator type 6 and
        // outgoing ones type 7 in the Sent folder.
        final String url = Routes.GET_CONTENT + "audios/" + fileUid;
        Message.BuilderMessage builder = new Message.BuilderMessage(type);
        builder.setUIDMessage(uid).setUIDSender(from).setUIDChat(uidChat).setUIDReceiver(uidReceiver).setMediaUid(fileUid).setMediaName(nameMedia).setMediaDuration(duration).setMessage(text).setMediaUrl(url).setStatus(messageStatus).setDestroy(destroy).setDate(date);

        if (destroy == 0) {
            String mediaPath = "TipOn/Media/Audios/" + ManageFolder.generator(6, nameMedia);
            if (from.equals(pm.getUserUID())) {
                mediaPath = "TipOn/Media/Audios/Sent/" + ManageFolder.generator(7, nameMedia);
            }
            builder.setMediaPath(mediaPath);
        }

        final int notificationType = 2;

        // The download starts with the message built before the status is set, while the row saved
        // at the end carries status 98, or 99 for self-destructing audio.
        Message messageTemp = builder.build();
        if (destroy == 0) {

            builder.setMediaDownloadStatus(98);
            GlobalApplication.getInstance().startDownload(messageTemp);
        } else {
            builder.setMediaDownloadStatus(99);
        }

        if (notification) {
            NotificationHandler.NotificationModel nm = new NotificationHandler.NotificationModel(chat.getNameChat(), from, notificationUri, notificationType, "Title");
            mNotificationHandler.createNotification(nm, chat, "MainActivity");
        }
        messageTemp = builder.build();
        sqlite.insertOrUpdateMessage(messageTemp);
    }

    /**
     * Merges the server contact list into the friends table. Each entry's picture is downloaded,
     * an old photo file is deleted when its URL changed, and the friend is upserted with the
     * current time as creation date.
     */
    private void processJSON(JSONObject out) {

        try {
            JSONArray data = out.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {

                String friend_username = data.getJSONObject(i).getString("username");
                String friend_uid = data.getJSONObject(i).getString("uid");
                String url_picture = data.getJSONObject(i).getString("url_picture");
                String friend_status = data.getJSONObject(i).getString("state");
                String data_create_friend = System.currentTimeMillis() + "";
                String public_key = data.getJSONObject(i).getString("public_key");
                DownloadImage d = new DownloadImage();
                String nameG = d.generator(friend_username);
                d.download(url_picture, d.getConfig("TipOn/Profile Pictures", nameG, true));
                String folder = "TipOn/Profile Pictures/" + nameG;
                // Compares against the stored friend so a changed picture URL removes the previous
                // local file.
                Friend actualFriend = sqlite.getFriend(friend_uid);
                if (actualFriend != null) {
                    String actualUrl = actualFriend.getPhotoUrl();
                    if (!actualUrl.equals(url_picture)) {
                        Utils.deleteExternalStorageFile(actualFriend.getPhotoPath());

                    }
                }
                Friend f = new Friend();
                f.setUid(friend_uid);
                f.setUsername(friend_username);
                f.setStatus(friend_status);
                f.setPhotoPath(folder);
                f.setPhotoUrl(url_picture);
                f.setCreateDate(Long.parseLong(data_create_friend));
                f.setPublicKey(public_key);
                this.sqlite.insertOrUpdateFriend(f);
            }


            // Pruning runs only when the server list is shorter than the local one. For example,
            // with 5 local friends and 3 from the server, each local uid missing from the response
            // is deleted.
            final ArrayList<Friend> friends = this.sqlite.getAllFriend(true);

            // Remove local friends that are no longer in the server's contact list
            if (data.length() < friends.size()) {
                for (int i = 0; i < friends.size(); i++) {
                    boolean borrar = true;
                    for (int j = 0; j < data.length(); j++) {
                        String
                                friend_uid = data.getJSONObject(j)
                                .getString(
                                        "uid"
                                );
                        if (friends.get(i)
                                .getUid()
                                .equals(friend_uid)) {
                            borrar =
                                    false;
                        }
                    }
                    if (borrar) {
                        this.sqlite.deleteFriend(friends.get(i)
                                .getUid());
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void handleIncomingText(String text, String from, String uid, String url, long date, Chat chat, NotificationHandler.NotificationModel nm) {
        // Incoming text is decrypted unless the sender or this user is the support account. The
        // chat id is the sender's uid.
        if (!from.equals("ThisIsTheTiponSupport0") && !this.pm.getUserUID().equals("ThisIsTheTiponSupport0")) {
            text = CryptoWrapper.getString(this.sqlite, text);
        }


        Message messageTemp = new Message.BuilderMessage(Message.MESSAGE_IN).setUIDMessage(uid).setUIDSender(from).setUIDChat(from).setUIDReceiver(this.pm.getUserUID()).setMediaUrl(url).setMessage(text).setStatus(MessageStatus.EVENT_ARRIVE).setDate(date).build();
        this.sqlite.insertOrUpdateMessage(messageTemp);

        final int notificationType = 0;
        final String notificationContent = text;
        String uri = "";
        // The chat's media path, when not empty, is used as the notification image.
        if(chat.getMediaPath()!= null && !chat.getMediaPath().equals("")){
            uri = chat.getMediaPath();
        }
        // Acknowledges delivery to the server with msgReceived and the message uid, then notifies.
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (interfaceService != null) {
            interfaceService.emmit("msgReceived", json);
        }

        NotificationHandler.NotificationModel nm1 = new NotificationHandler.NotificationModel(chat.getNameChat(), from, uri, notificationType, notificationContent);
        mNotificationHandler.createNotification(nm1, chat, "MainActivity");

    }

    /**
     * Regular images are downloaded into the images folder, and a notification with the saved path
     * follows when the download completes. Self-destructing images get an immediate "Snap"
     * notification and a "/blur" path.
     */
    private void handleIncomingImage(int destroy, String fileUid, String url, Chat chat, String from, final String notificationUri, String uid, String nameMedia, String text, String tokens, long date, NotificationHandler.NotificationModel nm) {
        final String notificationContent;
        if (destroy != 0) {
            url = Routes.GET_CONTENT + "snaps/" + fileUid;
        } else {
            url = Routes.PHOTOS + "/" + fileUid;
        }
        final int notificationType = 1;
        final Chat innerChat = chat;
        final String innerFrom = from;
        final String innerUri = notificationUri;
        final int innerNotificationType = notificationType;
        boolean canShowNotification = false;
        final DownloadImage.DownloadImageConfiguration config = this.downloadImage.getConfig("TipOn/Media/Images", this.downloadImage.generator("" + System.currentTimeMillis()), false);


        if (destroy == 0) {
            notificationContent = this.downloadImage.download(url, config, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    String internalPath = config.getPath();

                    NotificationHandler.NotificationModel nm = new NotificationHandler.NotificationModel(innerChat.getNameChat(), innerFrom, innerUri, innerNotificationType, internalPath);
                    mNotificationHandler.createNotification(nm, innerChat, "MainActivity");

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            notificationContent = "";
            NotificationHandler.NotificationModel snapNm = new NotificationHandler.NotificationModel(innerChat.getNameChat(), innerFrom, innerUri, 0, "Snap");
            mNotificationHandler.createNotification(snapNm, innerChat, "MainActivity");
        }


        if (!from.equals("ThisIsTheTiponSupport0") && !this.pm.getUserUID().equals("ThisIsTheTiponSupport0")) {
            text = CryptoWrapper.getString(this.sqlite, text);
        }
        Message.BuilderMessage bm = new Message.BuilderMessage(Message.IMAGE_IN);
        // tokens must parse as an int, or Integer.parseInt throws before the row is stored.
        bm.setUIDMessage(uid).setUIDSender(from).setUIDChat(from).setUIDReceiver(this.pm.getUserUID()).setMediaUid(fileUid).setMediaUrl(url).setMediaName(nameMedia).setMessage(text).setStatus(MessageStatus.EVENT_ARRIVE).setDestroy(destroy).setTokens(Integer.parseInt(tokens)).setDate(date);


        if (destroy == 0) {
            bm.setMediaPath(config.getPath());
            bm.setMediaDownloadStatus(95);
        } else {
            bm.setMediaPath(url + "/blur");
            bm.setMediaDownloadStatus(99);
        }

        Message messageTemp = bm.build();
        this.sqlite.insertOrUpdateMessage(messageTemp);
        if (canShowNotification) {
            NotificationHandler.NotificationModel nm1 = new NotificationHandler.NotificationModel(chat.getNameChat(), from, notificationUri, notificationType, notificationContent);
            mNotificationHandler.createNotification(nm1, chat, "MainActivity");
        }

        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (interfaceService != null) {
            interfaceService.emmit("msgReceived", json);
        }
    }

    /**
     * Stores incoming audio with a generator type 6 path when it does not self-destruct, starts
     * its download, and notifies with type 2.
     */
    private void handleIncomingAudio(String fileUid, String uid, String from, String nameMedia, int duration, String text, int destroy, long date, String mediaPath, boolean canShowNotification, Chat chat, String uri, String notificationContent, NotificationHandler.NotificationModel nm) {
        String url = Routes.GET_CONTENT + "audios/" + fileUid;

        final int notificationType = 2;
        Message.BuilderMessage bm = new Message.BuilderMessage(Message.AUDIO_IN);
        bm.setUIDMessage(uid).setUIDSender(from).setUIDChat(from).setUIDReceiver(pm.getUserUID()).setMediaName(nameMedia).setMediaUid(fileUid).setMediaUrl(url).setMediaDuration(duration).setMessage(text).setStatus(MessageStatus.EVENT_ARRIVE).setDestroy(destroy).setDate(date);

        if (destroy == 0) {
            bm.setMediaPath("TipOn/Media/Audios/" + ManageFolder.generator(6, nameMedia));
        }

        Message messageTemp = bm.build();
        if (destroy == 0) {

            bm.setMediaDownloadStatus(98);
            GlobalApplication.getInstance().startDownload(messageTemp);
        } else {
            bm.setMediaDownloadStatus(99);
        }

        if (canShowNotification) {
            NotificationHandler.NotificationModel nm1 = new NotificationHandler.NotificationModel(chat.getNameChat(), from, uri, notificationType, notificationContent);
            mNotificationHandler.createNotification(nm1, chat, "MainActivity");
        }

        messageTemp = bm.build();
        this.sqlite.insertOrUpdateMessage(messageTemp);

        // Delivery is acknowledged with msgReceived after the row is saved.
        JSONObject json = new JSONObject();
        try {

            json.put("uid", uid);


            if (interfaceService != null) {
                interfaceService.emmit("msgReceived", json);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores an incoming video with status 98. A self-destructing video gets an empty path and 99
     * instead. The thumbnail is fetched under a name tied to this event's timestamp.
     */
    private void handleIncomingVideo(String fileUid, String nameMedia, String uid, String from, String text, int destroy, int tokens, long date, boolean canShowNotification, Chat chat, String uri, String notificationContent, NotificationHandler.NotificationModel nm) {
        String url = Routes.VIDEOS + "/" + fileUid;
        Message.BuilderMessage bm = new Message.BuilderMessage(Message.VIDEO_IN);
        String mediaPath = "TipOn/Media/Videos/" + ManageFolder.generator(4, nameMedia);

        String thumbnailUrl = Routes.VIDEOS + "/" + fileUid;

        downloadImage.download(thumbnailUrl + "/thumbnail", downloadImage.getConfig("TipOn/Media/Videos/Thumbnail", "THUMBNAIL-" + nameMedia + ".jpg", false));

        final int notificationType = 3;

        if (!from.equals("ThisIsTheTiponSupport0") && !pm.getUserUID()
                .equals(
                        "ThisIsTheTiponSupport0"
                )
                ) {
            text = CryptoWrapper.getString(
                    this.sqlite, text
            );
        }

        bm.setUIDMessage(uid)
                .setUIDSender(from)
                .setUIDChat(from)
                .setUIDReceiver(
                        pm.getUserUID()
                )
                .setMediaUid(fileUid)
                .setMediaUrl(url)
                .setMessage(text)
                .setTokens(tokens)
                .setMediaDownloadStatus(
                        98
                )
                .setStatus(
                        MessageStatus.EVENT_ARRIVE
                )
                .setDestroy(destroy)
                .setDate(date);

        if (destroy == 0) {
            bm.setMediaPath(mediaPath);
        } else {
            bm.setMediaPath("");
            bm.setMediaDownloadStatus(99);
        }

        bm.setMediaThumbnail(
                "TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + nameMedia + ".jpg"
        );
        Message messageTemp = bm.build();
        this.sqlite.insertOrUpdateMessage(messageTemp);

        // Only regular videos are downloaded. Self-destructing ones are stored with no local file.
        if (destroy == 0) {
            GlobalApplication.getInstance()
                    .startDownload(messageTemp);
            bm.setMediaThumbnail(
                    "TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + nameMedia + ".jpg"
            );
        }


        if (canShowNotification) {
            NotificationHandler.NotificationModel nm1 = new NotificationHandler.NotificationModel(chat.getNameChat(),
                    from, uri, notificationType, notificationContent);
            mNotificationHandler.createNotification(nm1, chat, "MainActivity");
        }

        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (interfaceService != null) {
            interfaceService.emmit("msgReceived", json);
        }
    }

    /**
     * Locks the drawer closed so neither swipe nor toggle opens it until unBlockDrawer.
     */
    public void blockDrawer() {
        Log.d("DrawerLock", "Block");
        this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unBlockDrawer() {
        Log.d("DrawerLock", "unBlock");
        this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }


    /**
     * A null image URL is replaced by an empty string so later loads get a string. A missing
     * profile, uid or username clears the login state and shows an error dialog whose only button
     * goes to the splash screen and finishes this activity.
     */
    private boolean checkProfileIsValid() {
        boolean isValid = true;

        if (this.profile != null && this.profile.getUrlImage() == null) {
            this.profile.setUrlImage("");
        }
        if (this.profile == null || this.profile.getUid() == null || this.profile.getUsername() == null) {
            isValid = false;

            this.pm.putIsLoggedIn(false);
            this.pm.clearLogout();
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.sweet_alert_unexpected_error))
                    .setContentText(getString(R.string.unexpected_error))
                    .showCancelButton(false)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            Intent i = new Intent(MainActivity.this, ActivitySplash.class);
                            MainActivity.this.startActivity(i);
                            MainActivity.this.finish();
                        }
                    })
                    .show();
        }

        return isValid;
    }

    /**
     * Lets fragments send socket events. They are dropped while the service is unbound.
     */
    @Override
    public void emitEvent(String event, JSONObject data) {
        if (interfaceService != null) {
            interfaceService.emmit(event, data);
        }
    }

    /**
     * Disconnects the socket on logout, whether the profile fragment or forceLogout requested it.
     */
    @Override
    public void onLogout() {
        if (interfaceService != null) {
            interfaceService.disconnect();
        }
    }

    @Override
    public void onAllPermissionsGranted(String[] permissions) {
        if (activeFragment instanceof PermissionsHandler.PermissionResultTrigger) {
            ((PermissionsHandler.PermissionResultTrigger) activeFragment).onGrantedPermissions();
        }
    }

    @Override
    public void onPermissionDenied(String[] permissions) {
        // The camera permissions are checked first, so when camera and storage are both denied,
        // only the camera dialog shows. Confirming opens the app's settings page.
        List<String> list = Arrays.asList(permissions);

        if (list.contains(CameraPreview.requiredPermissions[0]) || list.contains(CameraPreview.requiredPermissions[1])) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.permission_camera_title))
                    .setContentText(getString(R.string.permission_camera_explanation))
                    .setConfirmText(getString(R.string.permission_settings))
                    .setCancelText(getString(R.string.permission_cancel))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            PermissionsHandler.launchSettingsIntent(MainActivity.this, "com.sellelia.tipon");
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
        } else if (list.contains(ManageFolder.requiredPermissions[0]) || list.contains(ManageFolder.requiredPermissions[1])) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.permission_storage_title))
                    .setContentText(getString(R.string.permission_storage_explanation))
                    .setConfirmText(getString(R.string.permission_settings))
                    .setCancelText(getString(R.string.permission_cancel))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            PermissionsHandler.launchSettingsIntent(MainActivity.this, "com.sellelia.tipon");
                            sweetAlertDialog.dismiss();

                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            forceLogout();
                        }
                    })
                    .show();
        }
    }

    /**
     * Clears the session through LogoutUtils, then disconnects the socket.
     */
    private void forceLogout() {
        LogoutUtils.forceLogout(this);
        onLogout();
    }

    public boolean checkInternetConnection() {
        TLog.e("PUTA", "En checkInternetConnection");
        return NetworkState.isNetworkConnected(getApplicationContext());
    }

    /**
     * The profile is not a drawer section. Every row is unselected and the profile fragment is
     * shown through the same delayed transaction.
     */
    private void showProfileFragment() {
        this.adapter.unSelectedAll();

        Bundle bundle = new Bundle();
        Fragment oldFragment = activeFragment;
        this.title = getString(R.string.actionbar_profile);
        bundle.putString(MainActivity.CUR_PAGE_TITLE, this.title);
        activeFragment = FragmentProfile.newInstance(bundle);
        transaction(oldFragment);
    }

    public void checkVersion() {
        Log.e("PUTA", "En checkVersion");

        // The request sends no authorization header. Both success and error bodies go to
        // onVersionResponse, so an error body carrying "min" is honoured too.
        Projectile.start()
                .method(Method.GET)
                .target("/version/android")
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onVersionResponse(response);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        onVersionResponse(error);
                    }
                })
                .fire();
    }

    public void onVersionResponse(JSONObject response) {
        JSONHandler jsonHandler = new JSONHandler(response);
        JSONHandler.JSONValue minValue = jsonHandler.getInt("min");
        // A body without an integer "min" changes nothing. A minimum above 38 forces a logout: 40
        // logs out, 38 continues.
        if (minValue.hasValue()) {
            int min = minValue.getIntValue();
            if (min > 38) {
                isVersionEnabled(false);
            } else {
                // On a first login, the suggested-friends screen opens with request code 1, which
                // onActivityResult handles.
                if(launchSuggest) {
                    Intent i = new Intent(this, ActivitySuggestedFriends.class);
                    this.startActivityForResult(i, 1);
                }
            }
        }

    }

    public void isVersionEnabled(boolean versionEnabled) {
        // The flag is stored either way. A false value also ends the session through forceLogout.
        pm.setVersionEnabled(versionEnabled);
        if (!versionEnabled) {
            forceLogout();
        }
    }

    private void launchActivity(Class activity) {
        Intent intent = new Intent(this, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
