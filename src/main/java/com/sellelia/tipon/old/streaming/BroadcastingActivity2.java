/*
 * Runs a live video session through the OpenTok SDK, in one of three modes picked by config type.
 * Type 0 publishes the camera and counts viewers, type 1 only subscribes, and type 2 publishes
 * into a small draggable pane while showing the other stream full size. onCreate reads the intent,
 * finds views and connects the session, and session callbacks then attach video views. Chat text,
 * tips, viewer counts and removal orders travel between devices as session signals and land in a
 * short list of messages that expire on timers. Separately, the activity binds to the socket
 * service and feeds socket events from a local broadcast receiver into onMessage, which stores
 * chat messages, raises notifications and runs the token transfer steps.
 */
package com.sellelia.tipon.old.streaming;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Priority;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.model.FeedBroadcasting;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageBroadcasting;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.model.Profile;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.network.socketio.onMessage;
import com.sellelia.tipon.old.services.BroadcastNetwork;
import com.sellelia.tipon.old.services.InterfaceSocketService;
import com.sellelia.tipon.old.services.SocketService;
import com.sellelia.tipon.old.streaming.adapter.BroadcastingAddUserAdapter;
import com.sellelia.tipon.old.streaming.adapter.BroadcastingMessageAdapter;
import com.sellelia.tipon.old.streaming.animator.FadeInAnimator;
import com.sellelia.tipon.old.streaming.config.CustomAudioDevice;
import com.sellelia.tipon.old.streaming.config.OpenTokConfig;
import com.sellelia.tipon.old.utils.AppConstant;
import com.sellelia.tipon.old.utils.CryptoWrapper;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.UUID;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastingActivity2 extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener,
        Session.SessionListener, Session.StreamPropertiesListener, PublisherKit.PublisherListener,
        Session.ConnectionListener, SubscriberKit.SubscriberListener, SubscriberKit.VideoListener,
        Session.SignalListener, onMessage, BroadcastingAddUserAdapter.DeleteUsers {

    /**
     * Result code that finishStream passes to setResult for every mode except type 1.
     */
    public static final int FINISH_STREAMING = 1;

    /**
     * addItem compares dataMessage.size() against this with a strict greater-than. With five
     * messages already on screen a sixth is added, and the oldest is trimmed after 200 ms, so the
     * list settles at about five.
     */
    private final int MAXMESSAGE = 4;

    /**
     * Signal type for chat and tip bubbles. The same string is also put in the payload's "msg"
     * field, and onSignalReceived checks that field before accepting a bubble.
     */
    private final String CHAT = "chat";
    /**
     * Signal type carrying the current viewer count as {"viewers": n}; only type 1 devices display
     * the value they receive.
     */
    private final String VIEWERS = "viewers";
    /**
     * Signal type sent by onDeleteUser. onSignalReceived treats any type other than CHAT or
     * VIEWERS as a removal order, so this exact value is not compared on the receiving side.
     */
    private final String DELETE = "delete";
    /**
     * Streams seen in this session, in arrival order. Only one is subscribed at a time; when the
     * subscribed stream drops, the first remaining entry is subscribed next.
     */
    private ArrayList<Stream> mStreams = new ArrayList<>();
    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    /**
     * Replaced by a fresh Handler in each reloadInterface call, which posts the delayed re-attach
     * of the subscriber view.
     */
    private Handler mHandler = new Handler();
    /**
     * Read by reloadInterface to keep the subscriber view hidden behind the spinner;
     * onStreamDropped resets it to false when the subscribed stream goes away.
     */
    private boolean novideo = false;
    /**
     * The first onResume, which follows onCreate, returns early after setting this. Only later
     * resumes call mSession.onResume and reloadInterface.
     */
    private boolean resumeHasRun = false;
    /**
     * Set when addBroadcast opens the card for inviting more friends; the info bar click then
     * replaces that content with the connected viewers list.
     */
    private boolean cardAddUsers = false;
    /**
     * True while the card shows connected viewers, who can be removed. addBroadcast checks it to
     * decide whether a back press closes the card or switches it to the invite list.
     */
    private boolean cardDeleteUsers = false;

    private OpenTokConfig config;

    private DownloadImage downloadImage;

    private TextView tvUsername;
    private TextView tvViewersNumber;
    private CircularImageView cvUserBroadcast;
    private LinearLayout llInfoBar;

    /**
     * One Handler per added message, in insertion order, each holding that message's 10-second
     * removal. addItem takes the oldest one off the front and cancels it when it trims the list
     * early.
     */
    private LinkedList<Handler> arrayListThread = new LinkedList<>();
    private boolean viewTokensOpen = false;
    /**
     * Starts true and is set false only by onStreamDropped. onDestroy then deletes the stored
     * broadcast row for type 1.
     */
    private boolean destroyFromBack = true;
    /**
     * Running total of tips received; onSignalReceived adds the integer text of each type 0 chat
     * bubble and shows the sum in tvTokensIn.
     */
    private long tokensin = 0;
    private boolean isAnimate = false;
    /**
     * True while the add-members PUT from onJokerButton is in flight; clicks on flInitLeft are
     * ignored until its response or error arrives.
     */
    private boolean responsee = false;
    private Random rnd = new Random();
    /**
     * Fresh UUID sent as "id" with each proposeStreamTokens request.
     */
    private String randomUID = "";
    /**
     * Amount typed in the tip field. It is kept after the field is cleared, because the later
     * "tokensStreamProposed" socket event commits this same amount.
     */
    private String tokensout = "";
    /**
     * Position in numbersRandom last handed out by getNumberRandom; -1 before the first call.
     */
    private int colors = -1;
    /**
     * Viewer count. On type 0 it follows connection create and destroy events; on type 1 it is
     * overwritten by VIEWERS signals.
     */
    private int viewers = 0;
    private NotificationHandler mNotificationHandler = new NotificationHandler();
    private PreferencesManager pm;

    /**
     * Filled once by setRandomNumbers with two shuffled runs of the values 1 to 7, used as bubble
     * style numbers for chat messages.
     */
    private int[] numbersRandom = new int[14];
    /**
     * Two halves of seven flags each; entries 0 to 6 mark values used in the first run and entries
     * 7 to 13 mark values used in the second.
     */
    private boolean[] usedNumbersRandom = new boolean[14];

    private SQLite sqLite;

    private Profile profile;

    private Animation continuousPulseAnimation;
    private Animation fadeOutBar;
    private Animation fadeOutBottom;

    private ExpandableSet expandableSetTokens;

    private RecyclerView mRecyclerViewMessage;
    private BroadcastingMessageAdapter mAdapterMessage;
    private RecyclerView.LayoutManager mLayoutManager;

    private RecyclerView mRecyclerViewUser;
    private BroadcastingAddUserAdapter mAdapterUser;
    private RecyclerView.LayoutManager mLayoutManager2;

    private Handler handler;

    private RelativeLayout rlActionbar;
    private FrameLayout flRecycler;
    private RelativeLayout rlSwapCamera;
    private ImageButton btnSwapCamera;
    private ImageButton ibtnHideMessage;
    private ImageButton ibtnHideMessage2;
    private RelativeLayout rlEndBroadcast;
    private RelativeLayout rlHideMessage;
    private RelativeLayout rlHideMessage2;
    private FancyButton btnEndBroadcast;
    private FancyButton btnJokerBroadcast;
    private CardView rlUserBroadcasting;
    private RelativeLayout rlMessageBroadcasting;

    private RelativeLayout rlSmallgView;
    private RelativeLayout rlBigView;
    private RelativeLayout rlRoot;
    private InputMethodManager inputMethodManager;

    private LinearLayout llViewerNumber;
    private RelativeLayout rlAddMorePeople;

    /**
     * Raw pointer positions at touch down and up on the end or joker button, recorded by onTouch.
     * onClick compares them to ignore drags longer than 60 px.
     */
    private float initialXPosition;
    private float initialYPosition;
    private float finalXPosition;
    private float finalYPosition;

    private InterfaceSocketService interfaceSocketService;

    /**
     * Uids of friends not yet invited to this stream, kept sorted by the TreeSet and seeded from
     * the "_noselected_" intent extra. addBroadcast shows the invite list only while it is
     * non-empty.
     */
    private TreeSet<String> noSelected;
    private TextView tvAllUserInvited;

    private String usernamePublisher;

    private LinearLayout llBtnTokens;
    private TextView tvTokensIn;
    private LinearLayout llTipLayout;
    private EditText etTipTokens;
    private TextView tvViewTokens;
    private LinearLayout llTextLayout;
    private EditText etEmoji;
    private ImageButton ibtnSend;

    private LinearLayout rlBtnTip;
    private FrameLayout flInitLeft;
    private Button btnTokens;
    private LinearLayout llBackButton;
    private Button btnAcceptTokens;
    private Button btnCancelTokens;
    private LinearLayout llBtnsSendTokens;
    private RelativeLayout rlTokensViewExpand;

    /**
     * Invite list rebuilt by recyclerAddUsers: a synthetic "all" entry first, then each uninvited
     * friend.
     */
    private ArrayList<Friend> dataFriend;
    /**
     * Viewers connected to a type 0 stream, keyed by the uid parsed from the connection data;
     * shown in the card where they can be removed.
     */
    private HashMap<String, Friend> dataFriendConnected;
    private ArrayList<String> dataFriendUid;
    /**
     * Chat bubbles with the newest at index 0. addFirst inserts at the front and runnableMessage
     * removes from the back.
     */
    private LinkedList<MessageBroadcasting> dataMessage;

    private RelativeLayout pbLoadingSpinner;

    private UpdateNetwork updateNetwork;

    /**
     * Position of the small pane at the start of the current drag. It starts at 0, which makes the
     * first touch measure the bounds.
     */
    private float startX;
    private float startY;

    /**
     * Right and bottom edges of rlRoot in its parent's coordinates; the drag keeps the pane inside
     * them.
     */
    private float windowWidth;
    private float windowHeight;

    private float dragHeight;
    private float dragWidth;

    /**
     * Raw finger position at ACTION_DOWN; move events add the finger's offset from here to startX
     * and startY.
     */
    private float dragStartX;
    private float dragStartY;

    private float translationX;
    private float translationY;

    // Lets the small video view be dragged inside its parent layout
    private View.OnTouchListener onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Bounds and pane size are measured only on the first drag, while startX is
                    // still 0. After that, ACTION_UP keeps startX at the pane's last position.
                    if (startX <= 0) {
                        windowWidth = rlRoot.getWidth() + rlRoot.getX();
                        windowHeight = rlRoot.getHeight() + rlRoot.getY();
                        startY = v.getY();
                        startX = v.getX();
                        dragWidth = v.getWidth();
                        dragHeight = v.getHeight();
                    }
                    dragStartX = event.getRawX();
                    dragStartY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Saving the resting position lets the next drag continue from where the pane
                    // was dropped instead of jumping back.
                    startX = v.getX();
                    startY = v.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: the pane rests at startX 100 and the finger moves from raw x 500 to
                    // 540, so translationX is 140.
                    translationX = startX + (event.getRawX() - dragStartX);
                    translationY = startY + (event.getRawY() - dragStartY);
                    // Each axis moves only while the pane stays strictly inside (0, window edge −
                    // pane size). A move past an edge leaves that axis where it was while the
                    // other axis still follows the finger.
                    if (translationX > 0 && translationX + dragWidth < windowWidth) {
                        v.setX(translationX);
                    }
                    if (translationY > 0 && translationY + dragHeight < windowHeight) {
                        v.setY(translationY);
                    }
                    break;
                default:
                    break;
            }
            // Returning true consumes every event on the pane, so the following MOVE and UP events
            // keep coming to this listener.
            return true;
        }
    };

    BroadcastReceiver receiverNetwork;
    private boolean canSendNewMessage = true;
    /**
     * Each run removes the last, oldest, bubble and reports the removal at the old last index.
     * Example: three bubbles, pollLast leaves two, so position 2 is removed. Any timer removes the
     * oldest bubble left, not necessarily the one it was scheduled for.
     */
    private Runnable runnableMessage = new Runnable() {
        @Override
        public void run() {
            try {
                boolean prepared = false;
                // A Looper is prepared and looped only when the running thread has none; runs
                // posted on the main thread skip both steps.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                    prepared = true;
                }
                dataMessage.pollLast();
                mAdapterMessage.notifyItemRemoved(dataMessage.size());
                if (prepared) {
                    Looper.loop();
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Toggles the overlays when the video area is tapped. Taps are ignored while the user card is
     * showing, while the tip panel is open, or while a fade is running.
     */
    private View.OnClickListener onViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (rlUserBroadcasting.getVisibility() != View.VISIBLE && !viewTokensOpen) {
                if (rlActionbar.getVisibility() == View.VISIBLE) {
                    if (!isAnimate) {
                        llTipLayout.setVisibility(View.GONE);
                        rlActionbar.startAnimation(fadeOutBar);
                        llViewerNumber.setVisibility(View.GONE);
                        // Type 0 fades out the end-broadcast area and the other modes fade out the
                        // text input; the animation listeners in mFindView set visibility to GONE
                        // when the fade ends.
                        if (config.getType() != 0) {
                            llTextLayout.startAnimation(fadeOutBottom);
                        } else {
                            rlEndBroadcast.startAnimation(fadeOutBottom);
                        }
                    }
                } else {
                    barVisible();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_activity_broadcasting);

        // Must run before any chat bubble is built, because getNumberRandom reads the array it
        // fills.
        setRandomNumbers();

        receiverNetwork = new BroadcastNetwork();

        sqLite = SQLite.getInstance();

        downloadImage = new DownloadImage();
        pm = new PreferencesManager();

        noSelected = new TreeSet<>();

        // The parcelable config is required: every mode branch, the session credentials and the
        // stream uid used in REST calls are read from it.
        config = getIntent().getParcelableExtra("_config_");

        // The uninvited friends list is optional; without it noSelected stays empty and the invite
        // card shows the all-invited message.
        if (getIntent().getStringArrayListExtra("_noselected_") != null) {
            noSelected.addAll(getIntent().getStringArrayListExtra("_noselected_"));
        }

        // Reverse layout places adapter position 0, the newest bubble added by addFirst, at the
        // bottom of the list.
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mLayoutManager2 = new LinearLayoutManager(this);
        dataMessage = new LinkedList<>();
        mAdapterMessage = new BroadcastingMessageAdapter(dataMessage);

        dataFriend = new ArrayList<>();

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        dataFriendConnected = new HashMap<>();
        dataFriendUid = new ArrayList<>();

        profile = sqLite.getProfile();
        // Views must be found before setListener attaches listeners to them and before the mode
        // branches below change their visibility.
        mFindView();
        setListener();

        String url = "";

        // Type 0: own broadcast, 1: watching a broadcast, 2: publishing while watching
        if (config.getType() == 0) {
            rlBigView = (RelativeLayout) findViewById(R.id.rl_big_view);
            rlBigView.setOnClickListener(onViewClick);
            rlEndBroadcast.setVisibility(View.VISIBLE);
            hideText();
            llBackButton.setVisibility(View.GONE);
            rlAddMorePeople.setVisibility(View.VISIBLE);
            usernamePublisher = profile.getUsername();
            url = profile.getUrlImage();
            llViewerNumber.setVisibility(View.VISIBLE);
            ibtnHideMessage.setBackgroundResource(R.drawable.ic_hide_messages_broadcasting);

        } else if (config.getType() == 1) {
            rlBigView = (RelativeLayout) findViewById(R.id.rl_big_view);
            rlBigView.setOnClickListener(onViewClick);
            rlEndBroadcast.setVisibility(View.GONE);
            showText();
            llBackButton.setVisibility(View.VISIBLE);
            rlAddMorePeople.setVisibility(View.GONE);
            Friend f = sqLite.getFriend(config.getFrom());
            usernamePublisher = f.getUsername();
            url = f.getPhotoUrl();
            llViewerNumber.setVisibility(View.VISIBLE);
            ibtnHideMessage2.setBackgroundResource(R.drawable.ic_hide_messages_broadcasting);

        } else if (config.getType() == 2) {
            // In type 2 the names swap roles: rlBigView holds the small pane, which receives the
            // publisher preview and can be dragged, while rlSmallgView holds the full-size pane
            // where attachSubscriberViewPub puts the remote video.
            rlBigView = (RelativeLayout) findViewById(R.id.rl_small_view);
            rlSmallgView = (RelativeLayout) findViewById(R.id.rl_big_view);
            rlBigView.setVisibility(View.VISIBLE);
            rlSmallgView.setVisibility(View.VISIBLE);
            rlBigView.setOnClickListener(onViewClick);
            rlSmallgView.setOnClickListener(onViewClick);
            rlBigView.setOnTouchListener(onTouch);
            rlEndBroadcast.setVisibility(View.GONE);
            rlMessageBroadcasting.setVisibility(View.VISIBLE);
            showText();
            // The flag read here was set from the stored personal info in mFindView, which runs
            // earlier in onCreate.
            if (!AppConstant.getAmOver()){
                tvTokensIn.setVisibility(View.GONE);
            }else{
                tvTokensIn.setVisibility(View.VISIBLE);
            }
            Friend f = sqLite.getFriend(config.getFrom());
            usernamePublisher = f.getUsername();
            url = f.getPhotoUrl();
            // Drag bounds in onTouch are measured against the full-size pane, so the small pane
            // cannot be dragged outside it.
            rlRoot = rlSmallgView;
            llViewerNumber.setVisibility(View.GONE);
        }
        // The avatar file name comes from the publisher's username. If that file is already in the
        // profile pictures folder it is shown directly; otherwise it is downloaded there from the
        // friend's or own photo URL.
        String nameImage = downloadImage.generator(usernamePublisher);
        String files2 = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;
        File f = new File(files2);
        if (f.exists()) {
            downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, cvUserBroadcast);
        } else {
            DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true);
            downloadImage.download(url, config);
        }

        // Viewers see the publisher's name; type 0 shows its own name, starts the counter at 0 and
        // makes the info bar open the connected viewers card.
        if (config.getType() != 0) {
            tvUsername.setText(usernamePublisher);
        } else {
            tvUsername.setText(profile.getUsername());
            tvViewersNumber.setText("0");
            llInfoBar.setOnClickListener(this);
        }

        updateNetwork = new UpdateNetwork(this);

        // Connecting comes last so that every view the session callbacks touch, such as rlBigView
        // and the spinner, is already in place.
        sessionConnect();
        llViewerNumber.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The socket service is bound here and unbound in onStop; serviceConnection stores its
        // interface once the bind completes.
        Intent intent = new Intent(this, SocketService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter("socket_notificator");
        // From API 33 the receiver is registered as not exported. Before that, only senders
        // holding the app-specific SOCKET permission can deliver to it. The receiver is
        // unregistered in onStop.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter, getPackageName() + ".permission.SOCKET", null);
        }

    }

    /**
     * Rebuilds dataFriend for the invite card: a synthetic "all" entry whose photoUrl names a
     * drawable, followed by each friend from getAllFriend whose uid is still in noSelected. When
     * noSelected is empty the list stays empty and the all-invited message shows instead.
     */
    private void recyclerAddUsers() {
        dataFriend.clear();
        if (noSelected.size() > 0) {

            tvAllUserInvited.setVisibility(View.GONE);
            ArrayList<Friend> alf = sqLite.getAllFriend(false);

            Friend all = new Friend();
            all.setUsername(getString(R.string.all_streaming));
            all.photoUrl = "R.drawable.ic_continent";
            dataFriend.add(all);

            for (int i = 0; i < alf.size(); i++) {
                Friend f = alf.get(i);
                if (noSelected.contains(f.getUid())) {
                    dataFriend.add(f);
                }
            }
        } else {
            tvAllUserInvited.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the guard lets finishStream run again after the activity comes back.
        oneFinish = false;
        // The connectivity receiver is paired with the unregister in onPause.
        registerReceiver(receiverNetwork, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (interfaceSocketService != null && interfaceSocketService.isConnected()) {
            interfaceSocketService.emmit("setOnline", null);
        }

        // The first resume after onCreate stops here, since the session was only just created and
        // no subscriber view has been removed yet.
        if (!resumeHasRun) {
            resumeHasRun = true;
            return;
        } else {
            if (mSession != null) {
                mSession.onResume();
            }
        }

        // Re-attaches the subscriber view that onPause removed, after a 500 ms delay.
        reloadInterface();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering is wrapped because the receiver may not be registered, and the exception
        // from that call is ignored.
        try {
            unregisterReceiver(receiverNetwork);
        } catch (Exception e) {
        }

        // When the activity is finishing the session is disconnected right away, not left to
        // onDestroy.
        if (isFinishing() && mSession != null) {
            mSession.disconnect();
        }

        if (interfaceSocketService != null) {
            interfaceSocketService.setOnPause(true);
            if (interfaceSocketService.isConnected()) {
                interfaceSocketService.emmit("setOffline", null);
            }
        }

        if (mSession != null) {
            mSession.onPause();

            // The subscriber view is taken out of rlBigView here and put back by reloadInterface
            // on the next resume.
            if (mSubscriber != null) {
                rlBigView.removeView(mSubscriber.getView());
            }

        }
    }


    @Override
    public void onStop(){
        super.onStop();
        // Leaving the screen ends the stream: finishStream finishes the activity, guarded by
        // oneFinish so it acts once per resume.
        finishStream();
        try {
            // unbindService throws IllegalArgumentException when the service is not bound, and
            // that exception is ignored here.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
        }
        BroadcastingActivity2.this.unregisterReceiver(messageReceiver);
        isBound = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSession != null) {
            mSession.disconnect();
        }

        if (interfaceSocketService != null) {
            interfaceSocketService.setOnPause(false);
            interfaceSocketService.emmit("setOffline", null);
        }

        // destroyFromBack is false only after a stream dropped; a type 1 viewer then deletes the
        // stored broadcast row.
        if (!destroyFromBack) {
            if (config.getType() == 1) {
                sqLite.deleteBroadcasting(config.getUid());
            }
        }
    }

    /**
     * Closes the tip panel. The visibility changes are posted to llTipLayout so they run on the
     * main thread after the current event. The typed amount and its preview are cleared and the
     * keyboard is hidden; viewers also get the text input back.
     */
    private void hideTokes() {
        viewTokensOpen = false;
        llTipLayout.post(new Runnable() {
            @Override
            public void run() {
                etTipTokens.setText("");
                tvViewTokens.setText("");
                llTipLayout.setVisibility(View.GONE);
                rlBtnTip.setVisibility(View.VISIBLE);
                llInfoBar.setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(etTipTokens.getWindowToken(), 0);
                if (config.getType() != 0)
                    showText();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A back press closes layers in order: first the user card, through addBroadcast, then the
        // tip panel, and only then asks for confirmation before leaving.
        if (rlUserBroadcasting.getVisibility() == View.VISIBLE) {
            addBroadcast();
        } else {
            if (viewTokensOpen) {
                hideTokes();
            } else {
                new SweetAlertDialog(BroadcastingActivity2.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.warning_close))
                        .setContentText(getString(R.string.warning_close_msg))
                        .setConfirmText(getString(R.string.warning_close_btn_1))
                        .setCancelText(getString(R.string.warning_close_btn_2))
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        })
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                                // finishStream runs before the session disconnects. Its oneFinish
                                // guard keeps the later onStop call from repeating the result and
                                // finish steps.
                                finishStream();
                                if (mSession != null) {
                                    mSession.disconnect();
                                }
                                destroyFromBack = true;
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Session Listener">

    @Override
    public void onConnected(Session session) {

        // The publisher is created once per session, since onDisconnected clears it. Type 1
        // creates it but never attaches or publishes it. Types 0 and 2 add its view to rlBigView
        // and publish, and the spinner shown here is hidden by the subscriber callbacks.
        if (mPublisher == null) {
            mPublisher = new Publisher(this, usernamePublisher, Publisher.CameraCaptureResolution.LOW, Publisher.CameraCaptureFrameRate.FPS_15);
            mPublisher.setPublisherListener(this);
            if (config.getType() != 1) {
                attachPublisherView(mPublisher);
                mSession.publish(mPublisher);
                pbLoadingSpinner.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDisconnected(Session session) {

        // The two checks together cover every mode, and type 2 matches both; the publisher view is
        // removed from rlBigView before the references are cleared.
        if (config.getType() != 1) {
            if (mPublisher != null) {
                rlBigView.removeView(mPublisher.getRenderer().getView());
            }
        }

        if (config.getType() != 0) {
            if (mPublisher != null) {
                rlBigView.removeView(mPublisher.getRenderer().getView());
            }
        }

        // Clearing mSession lets sessionConnect build a new Session, because it only connects when
        // mSession is null.
        mPublisher = null;
        mSubscriber = null;
        mStreams.clear();
        mSession = null;
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {

        // Every stream is recorded, but a new subscription starts only when none exists, so later
        // streams wait in mStreams.
        mStreams.add(stream);
        if (mSubscriber == null) {
            subscribeToStream(stream);
        }

    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        // Marks that the broadcast ended by a dropped stream; onDestroy then deletes the stored
        // row for type 1.
        destroyFromBack = false;
        // A type 0 publisher ignores dropped streams; only viewing modes react.
        if (config.getType() != 0) {
            mStreams.remove(stream);
            // Only the drop of the subscribed stream releases the subscriber and moves to the
            // first remaining stream. In type 2 its view is also taken out of the full-size pane.
            if (mSubscriber != null && mSubscriber.getStream().getStreamId().equals(stream.getStreamId())) {

                if (config.getType() == 2) {
                    rlSmallgView.removeView(mSubscriber.getView());
                }

                mSubscriber = null;
                novideo = false;
                if (!mStreams.isEmpty()) {
                    subscribeToStream(mStreams.get(0));
                }
            }

            try {
                // The end dialog appears for any dropped stream in a viewing mode. Confirming
                // deletes the stored broadcast, disconnects and finishes; exceptions while
                // building or showing the dialog are ignored.
                new SweetAlertDialog(BroadcastingActivity2.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.warning_close))
                        .setContentText(getString(R.string.warning_end_msg))
                        .setConfirmText(getString(R.string.warning_close_btn_ok))
                        .showCancelButton(false)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                                sqLite.deleteBroadcasting(config.getUid());
                                if (mSession != null) {
                                    mSession.disconnect();
                                }
                                finishStream();
                            }
                        })
                        .show();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Connection Listener">
    @Override
    public void onConnectionCreated(Session session, Connection connection) {

        // Viewers are counted only on the publishing side. The connection data is split on "=" and
        // its second token is the viewer's uid; for example "uid=abc" gives "abc".
        if (config.getType() == 0) {
            try {
                StringTokenizer st = new StringTokenizer(connection.getData(), "=");
                st.nextToken();
                String s1 = st.nextToken();
                Friend f = sqLite.getFriend(s1);

                // After the count changes it is shown locally, broadcast to every connection as a
                // VIEWERS signal, and sent to the server by viewersStream.
                viewers++;
                dataFriendConnected.put(s1, f);
                tvViewersNumber.setText("" + viewers);

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate(VIEWERS, viewers);
                mSession.sendSignal(VIEWERS, jsonObject.toString());

                viewersStream();

            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        // Mirrors onConnectionCreated: the uid is parsed the same way, the viewer is dropped from
        // the connected map, and the lower count is shown, signalled and sent to the server.
        if (config.getType() == 0) {
            try {
                StringTokenizer st = new StringTokenizer(connection.getData(), "=");
                st.nextToken();
                String s1 = st.nextToken();

                viewers--;
                dataFriendConnected.remove(s1);
                tvViewersNumber.setText("" + viewers);

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate(VIEWERS, viewers);
                mSession.sendSignal(VIEWERS, jsonObject.toString());

                viewersStream();

            } catch (Exception e) {

            }
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Stream Properties and Publisher Listener">

    @Override
    public void onStreamHasAudioChanged(Session session, Stream stream, boolean b) {

    }

    @Override
    public void onStreamHasVideoChanged(Session session, Stream stream, boolean b) {

    }

    @Override
    public void onStreamVideoDimensionsChanged(Session session, Stream stream, int i, int i1) {

    }

    @Override
    public void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType streamVideoType) {

    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        // Once the own stream exists, the video area click is replayed so onViewClick fades out
        // the overlays.
        rlBigView.callOnClick();
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {

    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {

    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Subscriber Part">
    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        pbLoadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {

    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {

    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        // The subscriber view goes into the full-size pane for type 2 and into rlBigView
        // otherwise. The overlays are then toggled through the video area's click listener.
        pbLoadingSpinner.setVisibility(View.GONE);
        if (config.getType() == 2) {
            attachSubscriberViewPub(mSubscriber);
        } else {
            attachSubscriberView(mSubscriber);
        }
        rlBigView.callOnClick();
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
        // Only the current subscriber's view is hidden; the spinner covers the gap until
        // onVideoEnabled shows it again.
        if (mSubscriber == subscriberKit) {
            mSubscriber.getView().setVisibility(View.GONE);
            pbLoadingSpinner.setVisibility(View.VISIBLE);
        }

        if (reason.equals("quality")) {

        }
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {

        if (mSubscriber == subscriberKit) {
            mSubscriber.getView().setVisibility(View.VISIBLE);
            pbLoadingSpinner.setVisibility(View.GONE);
        }

        if (reason.equals("quality")) {

        }
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {

    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {

    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Signal Part">

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {

        if (type != null) {

            // The two defaults differ, so if either connection id cannot be read the signal is
            // treated as coming from another device.
            String mycid = "";
            String cid = ".";

            try {
                mycid = mSession.getConnection().getConnectionId();
                cid = connection.getConnectionId();
            } catch (NullPointerException e) {

            }

            // Signals sent by this device come back to it as well; skipping its own connection
            // keeps chat bubbles and viewer counts from being applied twice.
            if (!cid.equals(mycid)) {

                if (type.equals(CHAT)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // A chat payload must carry "msg" equal to "chat" and the keys uid,
                        // username, url, text, type and mine, or the JSONException skips it.
                        if (jsonObject.getString("msg").equals(CHAT)) {
                            int typeMsg = jsonObject.getInt("type");
                            String text = jsonObject.getString("text");
                            // Bubble type 0 marks a tip: its text must be an integer amount, added
                            // to tokensin and shown with a pulse on the tokens button. Any other
                            // type is replaced by this device's own next style number from
                            // getNumberRandom.
                            if (typeMsg == 0) {
                                tokensin += Integer.parseInt(text);
                                tvTokensIn.setText(tokensin + "");
                                btnTokens.startAnimation(continuousPulseAnimation);
                            } else {
                                typeMsg = getNumberRandom();
                            }
                            MessageBroadcasting mb = new MessageBroadcasting(
                                    jsonObject.getString("uid"),
                                    jsonObject.getString("username"),
                                    jsonObject.getString("url"),
                                    text,
                                    typeMsg,
                                    jsonObject.getBoolean("mine"));
                            addItem(mb);
                        }
                    } catch (JSONException e) {

                    }
                } else if (type.equals(VIEWERS)) {
                    try {
                        // Only a type 1 viewer shows the count from the signal; the publisher
                        // keeps its own counter.
                        if (config.getType() == 1) {
                            JSONObject jsonObjectt = new JSONObject(data);
                            viewers = jsonObjectt.getInt("viewers");
                            tvViewersNumber.setText("" + viewers);
                            tvViewersNumber.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {

                    }
                } else {
                    Log.d("devlog", "Baneado jajajja!!!!!");
                    try {
                        // Any other signal type is handled as a removal order. If its "uid" equals
                        // this user's profile uid, the stored broadcast is deleted and the
                        // activity finishes.
                        JSONObject jsonObjectt = new JSONObject(data);
                        String uuid = jsonObjectt.getString("uid");
                        if (profile.getUid().equals(uuid)) {
                            sqLite.deleteBroadcasting(config.getUid());
                            finish();
                        }
                    } catch (JSONException e) {

                    }
                }
            }
        }
    }

    //</editor-fold>

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Clicks are dropped while a fade animation runs, so the overlays are not changed
        // mid-fade.
        if (!isAnimate) {
            if (id == flInitLeft.getId()) {
                // The left area acts as back for viewers and as the invite control for the
                // publisher, and does nothing while a members request is pending.
                if (!responsee) {
                    if (llBackButton.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    } else {
                        if (rlAddMorePeople.getVisibility() == View.VISIBLE) {
                            addBroadcast();
                        }
                    }
                }
            } else if (id == llBtnTokens.getId()) {
                // Viewers open the tip panel in place of the tip button, info bar and text input.
                // The publisher's tap only switches the received tokens count between visible and
                // invisible.
                if (config.getType() != 0) {
                    rlBtnTip.setVisibility(View.GONE);
                    llInfoBar.setVisibility(View.GONE);
                    hideText();
                    llTipLayout.setVisibility(View.VISIBLE);
                    viewTokensOpen = true;
                } else {
                    if (tvTokensIn.getVisibility() == View.VISIBLE) {
                        tvTokensIn.setVisibility(View.INVISIBLE);
                    } else {
                        tvTokensIn.setVisibility(View.VISIBLE);
                    }
                }
            } else if (id == rlSwapCamera.getId()) {
                if (mPublisher != null) {
                    mPublisher.swapCamera();
                    // The tag, set to 1 in mFindView, tracks which camera icon is shown. Tag 1
                    // shows the rear icon; after a swap it becomes 2 with the front icon, and the
                    // next swap sets it back.
                    if ((int) btnSwapCamera.getTag() == 1) {
                        btnSwapCamera.setBackgroundResource(R.drawable.ic_camera_front);
                        btnSwapCamera.setTag(2);
                    } else {
                        btnSwapCamera.setBackgroundResource(R.drawable.ic_camera_rear);
                        btnSwapCamera.setTag(1);
                    }
                }
            } else if (id == btnAcceptTokens.getId()) {
                // The amount is read before hideTokes, which clears the field. A non-empty amount
                // is proposed to the server under a new UUID; the reply comes back as the
                // "tokensStreamProposed" socket event in onMessage.
                tokensout = etTipTokens.getText().toString();
                hideTokes();
                if (tokensout.length() > 0) {
                    inputMethodManager.hideSoftInputFromWindow(etTipTokens.getWindowToken(), 0);
                    JSONObject data = new JSONObject();
                    try {
                        randomUID = UUID.randomUUID().toString();
                        data.put("id", randomUID);
                        data.put("to", config.getUid());
                        data.put("amount", tokensout);
                        if (interfaceSocketService != null) {
                            interfaceSocketService.emmit("proposeStreamTokens", data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    llBackButton.callOnClick();
                }
            } else if (id == btnCancelTokens.getId()) {
                etTipTokens.setText("");
                tvViewTokens.setText("");
            } else if (id == btnEndBroadcast.getId()) {
                // Counts as a click only if the finger moved at most 60 px on both axes. Down at
                // (100, 200) and up at (150, 230) passes; up at (170, 200) moves 70 px on x and is
                // ignored.
                if (!(Math.abs(initialXPosition - finalXPosition) > 60 || Math.abs(initialYPosition - finalYPosition) > 60)) {
                    onEndCall();
                }
            } else if (id == btnJokerBroadcast.getId()) {
                if (!(Math.abs(initialXPosition - finalXPosition) > 60 || Math.abs(initialYPosition - finalYPosition) > 60)) {
                    onJokerButton();
                }
            } else if (id == ibtnSend.getId()) {
                String text = etEmoji.getText().toString().trim();
                if (text.length() > 0) {
                    int number = getNumberRandom();
                    boolean mine = true;
                    // The local bubble is marked mine while the signal carries mine false, so
                    // receiving devices draw it as someone else's. getNumberRandom returns 1 to 7
                    // and never 0, so a chat message is never taken for a tip.
                    MessageBroadcasting mb = new MessageBroadcasting(profile.getUid(), profile.getUsername(), profile.getUrlImage(), text, number, mine);
                    addItem(mb);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("msg", CHAT);
                        jsonObject.put("uid", mb.getUid());
                        jsonObject.put("username", mb.getUsername());
                        jsonObject.put("url", mb.getUrlImage());
                        jsonObject.put("text", text);
                        jsonObject.put("type", number);
                        jsonObject.put("mine", !mine);
                        // mSession is used directly here, so sending requires a live session.
                        mSession.sendSignal(CHAT, jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    etEmoji.setText("");
                }
            } else if (id == rlHideMessage.getId()) {
                // Publisher-side toggle: hiding the messages swaps the icon, and showing them also
                // closes the user card.
                if (rlMessageBroadcasting.getVisibility() == View.VISIBLE) {
                    rlMessageBroadcasting.setVisibility(View.INVISIBLE);
                    ibtnHideMessage.setBackgroundResource(R.drawable.ic_hide_messages_broadcasting1);
                } else {
                    rlUserBroadcasting.setVisibility(View.GONE);
                    rlMessageBroadcasting.setVisibility(View.VISIBLE);
                    ibtnHideMessage.setBackgroundResource(R.drawable.ic_hide_messages_broadcasting);
                }
            } else if (id == rlHideMessage2.getId()) {
                // In type 2 this button switches between the own camera preview and the message
                // list, and acts only once a publisher exists. Other modes just show or hide the
                // messages.
                if (config.getType() == 2) {
                    if (mPublisher != null) {
                        if (mPublisher.getView().getVisibility() == View.VISIBLE) {
                            mPublisher.getView().setVisibility(View.GONE);
                            rlMessageBroadcasting.setVisibility(View.VISIBLE);
                            ibtnHideMessage2.setBackgroundResource(R.drawable.ic_camera_front);
                        } else {
                            mPublisher.getView().setVisibility(View.VISIBLE);
                            rlMessageBroadcasting.setVisibility(View.INVISIBLE);
                            ibtnHideMessage2.setBackgroundResource(R.drawable.ic_hide_messages_broadcasting);
                        }
                    }
                } else if (rlMessageBroadcasting.getVisibility() == View.VISIBLE) {
                    ibtnHideMessage2.setBackgroundResource(R.drawable.ic_hide_messages_broadcasting1);
                    rlMessageBroadcasting.setVisibility(View.INVISIBLE);
                } else {
                    rlMessageBroadcasting.setVisibility(View.VISIBLE);
                    ibtnHideMessage2.setBackgroundResource(R.drawable.ic_hide_messages_broadcasting);
                }
            } else if (id == flRecycler.getId()) {
                rlBigView.callOnClick();
            } else if (id == llInfoBar.getId()) {
                // Opens the connected viewers card when the card is hidden or shows the invite
                // list; otherwise it closes the card. A new adapter is built on each open from
                // dataFriendConnected, with this activity receiving onDeleteUser.
                if (cardAddUsers || rlUserBroadcasting.getVisibility() != View.VISIBLE) {
                    cardDeleteUsers = true;
                    cardAddUsers = false;
                    mAdapterUser = new BroadcastingAddUserAdapter(this);
                    mAdapterUser.setData(dataFriendConnected);
                    mRecyclerViewUser.setAdapter(mAdapterUser);
                    rlUserBroadcasting.setVisibility(View.VISIBLE);
                    btnJokerBroadcast.setVisibility(View.GONE);
                    btnEndBroadcast.setVisibility(View.GONE);
                    rlHideMessage.setVisibility(View.GONE);
                    rlSwapCamera.setVisibility(View.GONE);
                    if (dataFriendConnected.size() > 0) {
                        tvAllUserInvited.setVisibility(View.GONE);
                    } else {
                        tvAllUserInvited.setVisibility(View.VISIBLE);
                        tvAllUserInvited.setText(getString(R.string.all_user_in_broadcast2));
                    }
                } else {
                    cardDeleteUsers = false;
                    showBottomBeforeCard();
                }
            } else if (id == llViewerNumber.getId()) {
                llInfoBar.callOnClick();
            }
        }
    }

    /**
     * Gives pressed feedback on the end or joker button, whichever is visible, and records the
     * down and up positions for the drag check in onClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXPosition = event.getRawX();
            initialYPosition = event.getRawY();
            if (btnEndBroadcast.getVisibility() == View.VISIBLE) {
                btnEndBroadcast.setBackgroundColor(getResources().getColor(R.color.transparent));
                btnEndBroadcast.setTextColor(getResources().getColor(R.color.red));
            } else {
                btnJokerBroadcast.setBackgroundColor(getResources().getColor(R.color.transparent));
                btnJokerBroadcast.setTextColor(getResources().getColor(R.color.green));
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            finalXPosition = event.getRawX();
            finalYPosition = event.getRawY();
            if (btnEndBroadcast.getVisibility() == View.VISIBLE) {
                btnEndBroadcast.setBackgroundColor(getResources().getColor(R.color.red));
                btnEndBroadcast.setTextColor(getResources().getColor(R.color.white));
            } else {
                btnJokerBroadcast.setBackgroundColor(getResources().getColor(R.color.green));
                btnJokerBroadcast.setTextColor(getResources().getColor(R.color.white));
            }
        }
        // Returning false leaves the event to the button, so its click listener still runs.
        return false;
    }


    /**
     * Handles one socket event. Optional fields fall back to empty, 0 or "0", then the event name
     * selects a case. Events other than pushEvent and the stream token events need a sender that
     * is a known friend; otherwise contacts are refreshed instead.
     */
    @Override
    public void onMessage(String event, JSONObject data) {

        String url = "";
        String text = "";
        String uid = "";
        String mediaPath = "";
        // Current time in milliseconds, used as the base name for downloaded audio and video
        // files.
        String nameMedia = System.currentTimeMillis() + "";
        int destroyed = 0;
        int duration = 0;
        long date = 0;

        Message messageTemp;

        String from = "";
        String tokens = "";
        String fileUid = "";


        try {
            if (data.has("uid"))
                uid = data.getString("uid");
            if (data.has("from")) {
                from = data.getString("from");
            }
            if (data.has("text"))
                text = data.getString("text");
            // The stored last-message date only moves forward: it is set when unset (-1) or when
            // the new date is later.
            if (data.has("date")) {
                date = data.getLong("date");
                if(pm.getDateLastMessage() != -1){
                    if(date > pm.getDateLastMessage()){
                        pm.setDateLastMessage(date);
                    }
                }else{
                    pm.setDateLastMessage(date);
                }
            }
            if (data.has("event")) {
                data.getString("event");
            }

            if (data.has("destroy"))
                destroyed = data.getInt("destroy");
            if (data.has("duration"))
                duration = data.getInt("duration");

            if (data.has("tokens"))
                tokens = data.getString("tokens");
            else
                tokens = "0";

            if (data.has("fileUid"))
                fileUid = data.getString("fileUid");


            // For "msgSend" the text field is reused to hold the local message id from "id_check",
            // which the msgSend case looks up.
            if ((event.equals("msgSend")) && data.has("id_check")) {
                text = data.getString("id_check");

            }

            // For token events the transferred amount from "received" replaces the text.
            if (event.equals("tokenCommited") || event.equals("tokensTransferred") || event.equals("tokensStreamCommited") || event.equals("tokensStreamTransferred")) {
                if (data.has("received"))
                    text = data.getString("received");
            }


            boolean hh = false;
            if (event.equals("pushEvent") || event.equals("tokensStreamProposed") || event.equals("tokensStreamCommited") || event.equals("tokensStreamTransferred"))
                hh = true;

            if (hh || sqLite.checkFriend(from)) {
                String uri = "";
                String notificationContent = text;
                boolean canShowNotification = true;
                Chat chat;
                // notificationType, declared in the msgText case, stays in scope for the later
                // cases because a switch block is a single scope, so those cases only assign it.
                switch (event) {
                    case "pushEvent":
                        if (data.has("service")) {
                            String service = data.getString("service").toString();

                            if (service.equals("getContacts")) {
                                updateNetwork.UpdateContacts();
                            } else if (service.equals("deleteMessage")) {
                                sqLite.deleteMessage(data.getString("uid"));
                            } else if (service.equals("inviteStream")) {
                                JSONObject streams = data.getJSONObject("stream");
                                JSONObject userss = data.getJSONObject("user");
                                String userName = userss.getString("username");
                                String userUid = userss.getString("uid");
                                String streamUid = streams.getString("uid");
                                final String imgUrl = "/" + streamUid + "/thumbnail";
                                final String title = streams.getString("title");
                                final long streamsTokens = streams.getLong("tokens");
                                final String dateCreated = Long.toString(streams.getLong("date"));
                                String tempSessionToken = "";
                                String tempSessionId = "";

                                // Session credentials are read only for streams with tokens ≤ 0;
                                // for other streams they stay empty in the stored row.
                                if (streamsTokens <= 0) {
                                    tempSessionToken = streams.getString("sessionToken");
                                    tempSessionId = streams.getString("sessionId");
                                }

                                final String sessionToken = tempSessionToken;
                                final String sessionId = tempSessionId;

                                // When the stream title equals this fixed literal, the invite is
                                // answered with accept false and reason "busy", and nothing is
                                // stored.
                                if (title.equals("1Sjo_soloAl0ne")) {
                                    try {
                                        JSONObject jsonSweet = new JSONObject();
                                        jsonSweet.put("to", userUid);
                                        jsonSweet.put("uid", streamUid);
                                        jsonSweet.put("accept", false);
                                        jsonSweet.put("reason", "busy");
                                        if (interfaceSocketService != null) {
                                            interfaceSocketService.emmit("acceptStream", jsonSweet);
                                        }
                                    } catch (JSONException e) {

                                    }
                                } else {
                                    final String imageUrl = Routes.BROADCASTING + imgUrl;
                                    String imageName = "" + System.currentTimeMillis();
                                    imageName = downloadImage.generator(imageName);
                                    final DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Media/Broadcasting", imageName, false);

                                    // The broadcast row is stored and the notification raised only
                                    // after the thumbnail finishes downloading; on failure or
                                    // cancel the invite leaves no trace.
                                    downloadImage.download(imageUrl, config, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                            String internalPath = config.getPath();

                                            FeedBroadcasting feedBroadcasting = new FeedBroadcasting(
                                                    streamUid,
                                                    sessionId,
                                                    sessionToken,
                                                    0,
                                                    imgUrl,
                                                    internalPath,
                                                    title,
                                                    "ON",
                                                    streamsTokens,
                                                    userUid,
                                                    false,
                                                    dateCreated);

                                            // A row is stored only when its session id and uid are
                                            // non-null.
                                            if (feedBroadcasting != null && feedBroadcasting.getSessionID() != null && feedBroadcasting.getUid() != null) {
                                                sqLite.insertOrUpdateBroadcasting(feedBroadcasting);
                                            }

                                            String path = sqLite.getFriend(userUid).getPhotoPath();
                                            if (!title.equals("1Sjo_soloAl0ne")) {
                                                mNotificationHandler.createNotificationBroadcasting(userName, path);
                                            }
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {

                                        }
                                    });
                                }
                            } else if (service.equals("StreamFinished") || service.equals("eraseMembersStream") || service.equals("baneMembersStream")) {
                                JSONObject streams = data.getJSONObject("stream");
                                String streamUid = streams.getString("uid");
                                // Finished or removed streams are deleted from storage, except the
                                // one this screen is showing.
                                if (!streamUid.equals(this.config.getUid())) {
                                    sqLite.deleteBroadcasting(streamUid);
                                }

                            } else if (service.equals("StreamViewers")) {
                                JSONObject streams = data.getJSONObject("stream");
                                String streamUid = streams.getString("uid");
                                // Only the current stream's stored viewer count is updated, and
                                // only when that row exists.
                                if (config.getUid().equals(streamUid)) {
                                    int viewers = streams.getInt("viewers");
                                    FeedBroadcasting feedBroadcasting = sqLite.getBroadcasting(streamUid);
                                    if (feedBroadcasting != null) feedBroadcasting.setViewers(viewers);
                                    if (feedBroadcasting != null && feedBroadcasting.getSessionID() != null && feedBroadcasting.getUid() != null) {
                                        sqLite.insertOrUpdateBroadcasting(feedBroadcasting);
                                    }
                                }
                            }
                        }
                        break;

                    case "msgText":
                        // The chat row is created from the friend record on first contact; later
                        // messages reuse the stored chat.
                        if (!sqLite.checkChat(from)) {
                            chat = sqLite.getFriend(from).friendToChat();
                            sqLite.insertOrUpdateChat(chat);
                        } else {
                            chat = sqLite.getChat(from);
                        }
                        // Text from every sender except the uid equal to this fixed literal goes
                        // through CryptoWrapper before storage.
                        if (!"ThisIsTheTiponSupport0".equals(from)) {
                            text = CryptoWrapper.getString(sqLite, text);
                        }
                        messageTemp = new Message.BuilderMessage(Message.MESSAGE_IN)
                                .setUIDMessage(uid)
                                .setUIDSender(from)
                                .setUIDChat(from)
                                .setUIDReceiver(pm.getUserUID())
                                .setMediaUrl(url)
                                .setMessage(text)
                                .setStatus(MessageStatus.EVENT_ARRIVE)
                                .setDate(date)
                                .build();

                        sqLite.insertOrUpdateMessage(messageTemp);
                        uri = "";
                        int notificationType = 0;
                        notificationContent = text;

                        if (chat.getMediaPath() != null && !chat.getMediaPath().equals("")) {
                            uri = chat.getMediaPath();
                        }

                        JSONObject json = new JSONObject();

                        try {
                            json.put("uid", uid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The server is told the message arrived, which lets the sender's device
                        // move it to EVENT_DOUBLE_CHECK through its own msgReceived case.
                        if (interfaceSocketService != null) {
                            interfaceSocketService.emmit("msgReceived", json);
                        }

                        NotificationHandler.NotificationModel nm = new NotificationHandler.NotificationModel(chat.getNameChat(), from, uri, notificationType, notificationContent);
                        mNotificationHandler.createNotification(nm, chat, BroadcastingActivity2.class.getSimpleName());
                        break;
                    case "msgImg":
                        notificationType = 1;
                        if (!sqLite.checkChat(from)) {
                            chat = sqLite.getFriend(from).friendToChat();
                            sqLite.insertOrUpdateChat(chat);
                        } else {
                            chat = sqLite.getChat(from);
                        }
                        // Messages with a non-zero destroy value come from the snaps content path;
                        // others from the photos path.
                        if (destroyed != 0) {
                            url = Routes.GET_CONTENT + "snaps/" + fileUid;
                        } else {
                            url = Routes.PHOTOS + "/" + fileUid;
                        }

                        DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Media/Images", downloadImage.generator("" + System.currentTimeMillis()), false);
                        Chat innerChat = chat;
                        String innerFrom = from;
                        String innerUri = uri;
                        int innerNotificationType = notificationType;
                        // The generic notification at the end of this case is skipped. A normal
                        // image is notified once its download completes, with the local file path;
                        // a destroy-type image is notified at once with the text "Snap".
                        canShowNotification = false;
                        if (destroyed == 0) {
                            notificationContent = downloadImage.download(url, config, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                    String internalPath = config.getPath();
                                    final NotificationHandler.NotificationModel nm2 = new NotificationHandler.NotificationModel(innerChat.getNameChat(), innerFrom, innerUri, innerNotificationType, internalPath);
                                    mNotificationHandler.createNotification(nm2, innerChat, BroadcastingActivity2.class.getSimpleName());
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                        } else {
                            NotificationHandler.NotificationModel nm2 = new NotificationHandler.NotificationModel(innerChat.getNameChat(), innerFrom, innerUri, 0, "Snap");
                            mNotificationHandler.createNotification(nm2, innerChat, BroadcastingActivity2.class.getSimpleName());
                        }

                        if (!from.equals("ThisIsTheTiponSupport0") && !pm.getUserUID().equals("ThisIsTheTiponSupport0")) {
                            text = CryptoWrapper.getString(sqLite, text);
                        }

                        Message.BuilderMessage bm = new Message.BuilderMessage(Message.IMAGE_IN);
                        bm.setUIDMessage(uid)
                                .setUIDSender(from)
                                .setUIDChat(from)
                                .setUIDReceiver(pm.getUserUID())
                                .setMediaUid(fileUid)
                                .setMediaUrl(url)
                                .setMessage(text)
                                .setStatus(MessageStatus.EVENT_ARRIVE)
                                .setDestroy(destroyed)
                                .setTokens(Integer.parseInt(tokens))
                                .setDate(date);


                        // A normal image points at its local download path with status 95; a
                        // destroy-type image points at the remote URL with "/blur" appended and
                        // status 99.
                        if (destroyed == 0) {
                            bm.setMediaPath(config.getPath());
                            bm.setMediaDownloadStatus(95);
                        } else {
                            bm.setMediaPath(url + "/blur");
                            bm.setMediaDownloadStatus(99);
                        }

                        messageTemp = bm.build();
                        sqLite.insertOrUpdateMessage(messageTemp);

                        if (canShowNotification) {
                            NotificationHandler.NotificationModel nm2 = new NotificationHandler.NotificationModel(chat.getNameChat(), from, uri, notificationType, notificationContent);
                            mNotificationHandler.createNotification(nm2, chat, BroadcastingActivity2.class.getSimpleName());
                        }

                        json = new JSONObject();
                        try {
                            json.put("uid", uid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (interfaceSocketService != null) {
                            interfaceSocketService.emmit("msgReceived", json);
                        }
                        break;
                    case "msgAudio":
                        notificationType = 2;
                        if (!sqLite.checkChat(from)) {
                            chat = sqLite.getFriend(from).friendToChat();
                            sqLite.insertOrUpdateChat(chat);
                        } else {
                            chat = sqLite.getChat(from);
                        }
                        url = Routes.GET_CONTENT + "audios/" + fileUid;

                        bm = new Message.BuilderMessage(Message.AUDIO_IN);
                        bm.setUIDMessage(uid)
                                .setUIDSender(from)
                                .setUIDChat(from)
                                .setUIDReceiver(pm.getUserUID())
                                .setMediaName(nameMedia)
                                .setMediaUid(fileUid)
                                .setMediaUrl(url)
                                .setMediaDuration(duration)
                                .setMessage(text)
                                .setStatus(MessageStatus.EVENT_ARRIVE)
                                .setDestroy(destroyed)
                                .setDate(date);

                        // Only audio that is not destroy-type gets a local path, built from the
                        // timestamp name and ManageFolder.generator(6, …).
                        if (destroyed == 0) {
                            mediaPath = "TipOn/Media/Audios/" + ManageFolder.generator(6, nameMedia);
                            bm.setMediaPath(mediaPath);
                        }

                        messageTemp = bm.build();

                        // startDownload receives the message built before the download status is
                        // set. The stored copy is rebuilt afterwards with status 98, or 99 for
                        // destroy-type audio.
                        if (destroyed == 0) {
                            bm.setMediaDownloadStatus(98);
                            GlobalApplication.getInstance().startDownload(messageTemp);
                        }else{
                            bm.setMediaDownloadStatus(99);
                        }

                        if (canShowNotification) {
                            NotificationHandler.NotificationModel nm2 = new NotificationHandler.NotificationModel(chat.getNameChat(), from, uri, notificationType, notificationContent);
                            mNotificationHandler.createNotification(nm2, chat, BroadcastingActivity2.class.getSimpleName());
                        }

                        messageTemp = bm.build();
                        sqLite.insertOrUpdateMessage(messageTemp);

                        json = new JSONObject();
                        try {
                            json.put("uid", uid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (interfaceSocketService != null) {
                            interfaceSocketService.emmit("msgReceived", json);
                        }
                        break;
                    case "msgVideo":
                        notificationType = 3;

                        if (!sqLite.checkChat(from)) {
                            chat = sqLite.getFriend(from).friendToChat();
                            sqLite.insertOrUpdateChat(chat);
                        } else {
                            chat = sqLite.getChat(from);
                        }
                        url = Routes.VIDEOS + "/" + fileUid;
                        bm = new Message.BuilderMessage(Message.VIDEO_IN);


                        // For a video that is not destroy-type, the thumbnail is fetched to a
                        // fixed file name derived from nameMedia, and the same name is stored as
                        // the message's thumbnail path.
                        if (destroyed == 0) {
                            mediaPath = "TipOn/Media/Videos/" + ManageFolder.generator(4, nameMedia);
                            String thumbnailUrl = Routes.VIDEOS + "/" + fileUid;
                            downloadImage.download(thumbnailUrl + "/thumbnail",
                                    downloadImage.getConfig("TipOn/Media/Videos/Thumbnail", "THUMBNAIL-" + nameMedia + ".jpg", false));
                        }

                        if (!from.equals("ThisIsTheTiponSupport0") && !pm.getUserUID().equals("ThisIsTheTiponSupport0")) {
                            text = CryptoWrapper.getString(sqLite, text);
                        }

                        bm.setUIDMessage(uid)
                                .setUIDSender(from)
                                .setUIDChat(from)
                                .setUIDReceiver(pm.getUserUID())
                                .setMediaUid(fileUid)
                                .setMediaUrl(url)
                                .setMessage(text)
                                .setMediaDownloadStatus(98)
                                .setStatus(MessageStatus.EVENT_ARRIVE)
                                .setDestroy(destroyed)
                                .setDate(date);

                        if (destroyed == 0) {
                            bm.setMediaPath(mediaPath);
                            bm.setMediaThumbnail("TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + nameMedia + ".jpg");
                        }

                        messageTemp = bm.build();

                        // The message is stored before its download starts, with status 98.
                        sqLite.insertOrUpdateMessage(messageTemp);

                        if (destroyed == 0) {
                            GlobalApplication.getInstance().startDownload(messageTemp);
                        }

                        if (canShowNotification) {
                            NotificationHandler.NotificationModel nm2 = new NotificationHandler.NotificationModel(chat.getNameChat(), from, uri, notificationType, notificationContent);
                            mNotificationHandler.createNotification(nm2, chat, BroadcastingActivity2.class.getSimpleName());
                        }

                        json = new JSONObject();
                        try {
                            json.put("uid", uid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (interfaceSocketService != null) {
                            interfaceSocketService.emmit("msgReceived", json);
                        }
                        break;
                    case "msgReceived":
                        // An acknowledgement for a known message upgrades its status to
                        // EVENT_DOUBLE_CHECK; unknown uids are ignored.
                        if (sqLite.checkMessage(uid)) {
                            messageTemp = sqLite.getMessage(uid);
                            messageTemp.bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK);
                            sqLite.insertOrUpdateMessage(messageTemp.bm.build());
                        }
                        break;
                    case "msgSeen":
                        if (sqLite.checkMessage(uid)) {
                            messageTemp = sqLite.getMessage(uid);
                            messageTemp.bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK_COLOR);
                            sqLite.insertOrUpdateMessage(messageTemp.bm.build());
                        }
                        break;
                    case "msgSend":
                        // text holds the local id taken from "id_check". The stored message is
                        // re-keyed to the server uid and marked EVENT_DOUBLE_CHECK_COLOR.
                        if (sqLite.checkMessage(text)) {
                            messageTemp = sqLite.getMessage(text);
                            messageTemp.bm.setUIDMessage(uid);
                            messageTemp.bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK_COLOR);
                            sqLite.insertOrUpdateMessage(messageTemp.bm.build());
                        }
                        break;
                    case "tokensTransferred":
                        // text holds the amount from "received" and must parse as an integer; the
                        // message shows the localized prefix followed by the amount.
                        Message resultIn = new Message.BuilderMessage(Message.TOKEN_IN)
                                .setUIDMessage(uid)
                                .setUIDSender(from)
                                .setUIDChat(from)
                                .setUIDReceiver(pm.getUserUID())
                                .setMessage(getString(R.string.tokens_in) + " " + text)
                                .setDate(date)
                                .setStatus(MessageStatus.EVENT_ARRIVE)
                                .setTokens(Integer.parseInt(text))
                                .build();
                        sqLite.insertOrUpdateMessage(resultIn);

                        JSONObject jsonresultIn = new JSONObject();
                        try {
                            jsonresultIn.put("uid", resultIn.getUid());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (interfaceSocketService != null) {
                            interfaceSocketService.emmit("msgReceived", jsonresultIn);
                        }
                        chat = sqLite.getChat(from);

                        notificationType = 4;

                        NotificationHandler.NotificationModel nm2 = new NotificationHandler.NotificationModel(chat.getNameChat(), from, uri, notificationType, notificationContent);
                        mNotificationHandler.createNotification(nm2, chat, BroadcastingActivity2.class.getSimpleName());
                        break;
                    case "tokensStreamProposed":
                        try {
                            // A successful proposal is committed with the server's transfer uid,
                            // the echoed id_check and the amount kept in tokensout. A failure
                            // shows a dialog on the main thread, and its confirm button leaves
                            // through onBackPressed.
                            boolean success = data.getBoolean("success");
                            if (success) {
                                String uidTransfer = data.getString("uid");
                                JSONObject data2 = new JSONObject();
                                String st = data.getString("id_check");
                                data2.put("id_check", st);
                                data2.put("to", this.config.getUid());
                                data2.put("trans_uid", uidTransfer);
                                data2.put("amount", tokensout);
                                if (interfaceSocketService != null) {
                                    interfaceSocketService.emmit("commitStreamTokens", data2);
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new SweetAlertDialog(BroadcastingActivity2.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                                                .setCustomImage(R.drawable.ic_get_tokens)
                                                .setTitleText(getString(R.string.sweet_alert_no_enough_tokens))
                                                .setContentText(getString(R.string.sweet_alert_get_tokens))
                                                .setCancelText(getString(R.string.sweet_alert_cancel_get_tokens))
                                                .setConfirmText(getString(R.string.sweet_alert_confirm_get_tokens))
                                                .showCancelButton(true)
                                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        sweetAlertDialog.dismiss();
                                                    }
                                                })
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        sweetAlertDialog.dismiss();
                                                        onBackPressed();
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }
                        } catch (JSONException e) {

                        }
                        break;
                    case "tokensStreamCommited":

                        boolean mine = true;
                        // A committed tip becomes a local type 0 bubble and is signalled to the
                        // other devices, which add it to their tokensin total.
                        int tkks = data.getInt("transferred");
                        int typebuble = 0;
                        MessageBroadcasting mb = new MessageBroadcasting(profile.getUid(), profile.getUsername(), profile.getUrlImage(), tkks + "", typebuble, mine);
                        addItem(mb);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("msg", CHAT);
                            jsonObject.put("uid", mb.getUid());
                            jsonObject.put("username", mb.getUsername());
                            jsonObject.put("url", mb.getUrlImage());
                            jsonObject.put("text", "" + tkks);
                            jsonObject.put("type", typebuble);
                            jsonObject.put("mine", !mine);
                            mSession.sendSignal(CHAT, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "tokensStreamTransferred":
                        break;
                    case "tokensStreamCommitConflict":
                        break;
                }
            } else {
                updateNetwork.UpdateContacts();
            }
        } catch (JSONException e) {

        }
    }

    private void mFindView() {
        pbLoadingSpinner = (RelativeLayout) findViewById(R.id.rl_progress_bar);
        rlActionbar = (RelativeLayout) findViewById(R.id.rl_action_bar);

        flInitLeft = (FrameLayout) findViewById(R.id.fl_init_left);
        llBackButton = (LinearLayout) findViewById(R.id.ll_back_button);
        rlAddMorePeople = (RelativeLayout) findViewById(R.id.rl_add_more_people);
        cvUserBroadcast = (CircularImageView) findViewById(R.id.iv_user_broadcast);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        rlBtnTip = (LinearLayout) findViewById(R.id.rl_btn_tip);
        llBtnTokens = (LinearLayout) findViewById(R.id.ll_btn_tokens);
        llInfoBar = (LinearLayout) findViewById(R.id.ll_info_streaming_bar);
        btnTokens = (Button) findViewById(R.id.btn_tokens);
        tvTokensIn = (TextView) findViewById(R.id.tokens_in_broadcast);
        llTipLayout = (LinearLayout) findViewById(R.id.tip_action_bar);
        etTipTokens = (EditText) findViewById(R.id.tip_in_chat_et_tokens);
        llBtnsSendTokens = (LinearLayout) findViewById(R.id.ll_btns_send);
        btnAcceptTokens = (Button) findViewById(R.id.tip_in_chat_bnt_accept);
        btnCancelTokens = (Button) findViewById(R.id.tip_in_chat_btn_cancel);
        rlTokensViewExpand = (RelativeLayout) findViewById(R.id.rl_tokens_view_expand);
        tvViewTokens = (TextView) findViewById(R.id.tv_view_tokens);
        rlSwapCamera = (RelativeLayout) findViewById(R.id.rl_swap_camera);
        btnSwapCamera = (ImageButton) findViewById(R.id.btn_swap_camera);
        // Tag 1 is the starting state that the camera swap toggle expects.
        btnSwapCamera.setTag(1);
        llTextLayout = (LinearLayout) findViewById(R.id.ll_text_layout);
        etEmoji = (EditText) findViewById(R.id.et_emoji);
        ibtnSend = (ImageButton) findViewById(R.id.iv_send_text);
        ibtnHideMessage = (ImageButton) findViewById(R.id.iv_hide_message);
        ibtnHideMessage2 = (ImageButton) findViewById(R.id.iv_hide_message_2);

        rlEndBroadcast = (RelativeLayout) findViewById(R.id.rl_end_broadcast);
        rlHideMessage = (RelativeLayout) findViewById(R.id.rl_hide_message);
        rlHideMessage2 = (RelativeLayout) findViewById(R.id.rl_hide_message_2);
        btnEndBroadcast = (FancyButton) findViewById(R.id.btn_end_broadcasting);
        btnJokerBroadcast = (FancyButton) findViewById(R.id.btn_joker_broadcasting);
        tvViewersNumber = (TextView) findViewById(R.id.tv_viewers_number);
        llViewerNumber = (LinearLayout) findViewById(R.id.ll_viewer_number);
        flRecycler = (FrameLayout) findViewById(R.id.fl_recycler);
        rlUserBroadcasting = (CardView) findViewById(R.id.rl_user_broadcasting);
        rlMessageBroadcasting = (RelativeLayout) findViewById(R.id.rl_message_broadcasting);
        mRecyclerViewMessage = (RecyclerView) findViewById(R.id.list_messages_broadcasting);
        mRecyclerViewUser = (RecyclerView) findViewById(R.id.list_user_broadcasting);
        tvAllUserInvited = (TextView) findViewById(R.id.tv_all_user_invited);

        mRecyclerViewMessage.setLayoutManager(mLayoutManager);
        mRecyclerViewMessage.setAdapter(mAdapterMessage);

        FadeInAnimator fi = new FadeInAnimator();
        // The 900 ms remove duration gives bubbles trimmed by runnableMessage a visible fade-out.
        fi.setRemoveDuration(900);
        mRecyclerViewMessage.setItemAnimator(fi);

        mRecyclerViewUser.setLayoutManager(mLayoutManager2);
        mRecyclerViewUser.setAdapter(mAdapterUser);

        tvTokensIn.setText("" + tokensin);

        expandableSetTokens = new ExpandableSet(rlActionbar, rlTokensViewExpand);

        continuousPulseAnimation = AnimationUtils.loadAnimation(this, R.anim.continuous_pulse_broadcast);
        // Fades the action bar from opaque to clear over 700 ms. isAnimate is true while it runs,
        // and the bar is set to GONE at the end so it stays hidden.
        fadeOutBar = new AlphaAnimation(1, 0);
        fadeOutBar.setInterpolator(new AccelerateInterpolator());
        fadeOutBar.setDuration(700);
        fadeOutBar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimate = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rlActionbar.setVisibility(View.GONE);

                isAnimate = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Fades the bottom controls over 700 ms and hides the keyboard as it starts. At the end
        // the text input is hidden for viewers and the end-broadcast area for the publisher.
        fadeOutBottom = new AlphaAnimation(1, 0);
        fadeOutBottom.setInterpolator(new AccelerateInterpolator());
        fadeOutBottom.setDuration(700);
        fadeOutBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimate = true;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(llTextLayout.getWindowToken(), 0);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimate = false;
                if (config.getType() != 0) {
                    llTextLayout.setVisibility(View.GONE);
                    ibtnSend.setVisibility(View.GONE);
                } else {
                    rlEndBroadcast.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Reads the flag from the first stored personal info row. Any failure, such as no rows,
        // leaves it false, which hides the tokens button and count.
        boolean amOver = false;
        try {
            PersonalInfo p = sqLite.getAllPersonalInfo().get(0);
            amOver = p.isIamOver();
        } catch (Exception e) {

        }
        AppConstant.setAmOver(amOver);
        if (!AppConstant.getAmOver()){
            llBtnTokens.setVisibility(View.GONE);
            tvTokensIn.setVisibility(View.GONE);
        }
    }

    private void setListener() {
        flInitLeft.setOnClickListener(this);
        llBtnTokens.setOnClickListener(this);
        rlSwapCamera.setOnClickListener(this);
        btnAcceptTokens.setOnClickListener(this);
        btnCancelTokens.setOnClickListener(this);
        ibtnSend.setOnClickListener(this);
        btnEndBroadcast.setOnClickListener(this);
        btnJokerBroadcast.setOnClickListener(this);
        rlHideMessage.setOnClickListener(this);
        rlHideMessage2.setOnClickListener(this);
        flRecycler.setOnClickListener(this);
        btnEndBroadcast.setOnTouchListener(this);
        btnJokerBroadcast.setOnTouchListener(this);
        // Swaps the send icon while pressed; returning false lets the click still reach onClick.
        ibtnSend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ibtnSend.setBackgroundResource(R.drawable.ic_send_button_active);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ibtnSend.setBackgroundResource(R.drawable.ic_send_button);
                }
                return false;
            }
        });
        etTipTokens.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String tokens = etTipTokens.getText().toString();
                // While the field has text, the send buttons show, the preview panel expands once
                // and mirrors the amount. Clearing the field hides the buttons and collapses the
                // panel.
                if (tokens.length() > 0) {
                    llBtnsSendTokens.setVisibility(View.VISIBLE);
                    if (!expandableSetTokens.isExpand()) {
                        expandableSetTokens.expand();
                    }
                    tvViewTokens.setText(tokens);
                } else {
                    llBtnsSendTokens.setVisibility(View.INVISIBLE);
                    rlTokensViewExpand.setVisibility(View.GONE);
                    if (expandableSetTokens.isExpand()) {
                        expandableSetTokens.collapse();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String tokens = etTipTokens.getText().toString();
                // Only a field whose whole text is "0" is cleared, so an amount cannot start with
                // zero; typing "10" keeps both digits.
                if (tokens.length() == 1 && tokens.equals("0")) {
                    etTipTokens.setText("");
                    etTipTokens.setSelection(0);
                }
            }
        });
    }

    /**
     * The end button goes through the same confirmation dialog as a back press.
     */
    public void onEndCall() {
        onBackPressed();
    }

    /**
     * Acts only while the user card is visible. It closes the card and restores the end button,
     * then collects the selected contacts.
     */
    public void onJokerButton() {
        if (rlUserBroadcasting.getVisibility() == View.VISIBLE) {
            rlUserBroadcasting.setVisibility(View.GONE);
            btnJokerBroadcast.setVisibility(View.GONE);
            btnEndBroadcast.setVisibility(View.VISIBLE);

            JSONArray jsonArray = new JSONArray();
            ArrayList<String> al = mAdapterUser.getSelectedContacts();
            for (int i = 0; i < al.size(); i++) {
                jsonArray.put(al.get(i));
            }

            // Tag 1, set by addBroadcast when uninvited friends exist, sends the selection to the
            // members endpoint. Tag 0 just closes the card.
            if ((int) btnJokerBroadcast.getTag() == 1) {
                rlHideMessage.setVisibility(View.VISIBLE);
                rlSwapCamera.setVisibility(View.VISIBLE);
                responsee = true;
                Projectile.start().method(Method.PUT).target(Routes.ADD_USER_BROADCAST + config.getUid() + "/members")
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer " + pm.getDeprecatedToken())
                        .body("members", jsonArray.toString())
                        .response(new ResponseListener() {

                            @Override
                            public void onResponse(JSONObject response) {
                                // On success, noSelected is replaced by the contacts the adapter
                                // left unselected, so the next invite list shows only those.
                                noSelected.clear();
                                noSelected.addAll(mAdapterUser.getNoSelectedContacts());
                                responsee = false;
                            }

                            @Override
                            public void onError(JSONObject error) {
                                responsee = false;
                            }
                        }).fire();
            }
        }
    }

    private void sessionConnect() {
        if (mSession == null) {

            try {
                // The custom audio device and music volume stream are set up before the Session is
                // built; any failure there is ignored and the session still connects.
                CustomAudioDevice customAudioDevice = new CustomAudioDevice(this);
                AudioDeviceManager.setAudioDevice(customAudioDevice);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {

            }

            // The session uses the API key, session id and token from config; the listeners set
            // here receive the session, stream, signal and connection callbacks.
            mSession = new Session(this, config.getAPIKEY(), config.getSessionId());
            mSession.setSessionListener(this);
            mSession.setStreamPropertiesListener(this);
            mSession.setSignalListener(this);
            mSession.connect(config.getTokenId());
            mSession.setConnectionListener(this);
        }
    }

    /**
     * After 500 ms, re-attaches the subscriber view to the pane for the current mode. If novideo
     * is set, the view stays hidden behind the spinner.
     */
    private void reloadInterface() {
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mSubscriber != null) {
                    if (config.getType() == 2) {
                        attachSubscriberViewPub(mSubscriber);
                    } else {
                        attachSubscriberView(mSubscriber);
                    }
                    if (novideo) {
                        mSubscriber.getView().setVisibility(View.GONE);
                        pbLoadingSpinner.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 500);
    }

    /**
     * Adds the publisher view to fill rlBigView, with video scaled to fill it.
     */
    private void attachPublisherView(Publisher publisher) {
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        rlBigView.addView(publisher.getView(), layoutParams);
        rlBigView.setDrawingCacheEnabled(true);
        publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
    }

    private void attachSubscriberView(Subscriber subscriber) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Removing the view first means re-attaching it after a pause does not add a view that
        // already has a parent in rlBigView.
        rlBigView.removeView(subscriber.getView());
        rlBigView.addView(subscriber.getView(), layoutParams);
        subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
    }

    /**
     * Puts the subscriber in the full-size pane for type 2 and hides the own camera preview; the
     * rlHideMessage2 button can show the preview again.
     */
    private void attachSubscriberViewPub(Subscriber subscriber) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlSmallgView.removeView(mSubscriber.getView());
        rlSmallgView.addView(subscriber.getView(), layoutParams);
        mPublisher.getView().setVisibility(View.GONE);
        subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
    }

    private void subscribeToStream(Stream stream) {
        mSubscriber = new Subscriber(this, stream);
        mSubscriber.setSubscriberListener(this);
        mSubscriber.setVideoListener(this);
        // Float.MAX_VALUE asks for the highest frame rate the stream offers.
        mSubscriber.setPreferredFrameRate(Float.MAX_VALUE);
        mSession.subscribe(mSubscriber);
        // The spinner shows until onConnected or onVideoDataReceived hides it, and only when video
        // is being subscribed.
        if (mSubscriber.getSubscribeToVideo()) {
            pbLoadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cycles through numbersRandom positions 1 to 13, wrapping back to 1. From colors = -1 the
     * first call returns position 1; when colors reaches 13 it is reset and the next call returns
     * position 1 again, so position 0 is not returned.
     */
    private int getNumberRandom() {
        if (colors >= 13) {
            colors = -1;
        }
        if (colors < 0 || colors > 13) {
            colors = 0;
        }
        return numbersRandom[++colors];
    }

    /**
     * With five or more bubbles shown, the new one is still added first. Then the oldest pending
     * timer is cancelled and a 200 ms removal trims the list. Example: five bubbles become six and
     * drop back to five shortly after.
     */
    private void addItem(MessageBroadcasting mb) {
        if (dataMessage.size() > MAXMESSAGE) {
            addFirst(mb);
            Handler thread = arrayListThread.pollFirst();
            thread.removeCallbacksAndMessages(null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler = new Handler();
                    handler.postDelayed(runnableMessage, 200);
                }
            });
        } else {
            addFirst(mb);
        }
        // Scrolls to the last adapter position which, with the reversed layout, is the topmost
        // bubble.
        mRecyclerViewMessage.smoothScrollToPosition(dataMessage.size() - 1);
    }

    /**
     * The new bubble goes to index 0 and schedules its own 10-second removal. Its Handler is
     * queued in arrayListThread so addItem can cancel it when trimming early.
     */
    private void addFirst(MessageBroadcasting mb) {
        dataMessage.addFirst(mb);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapterMessage.notifyItemInserted(0);
                handler = new Handler();
                handler.postDelayed(runnableMessage, 10000);
                arrayListThread.add(handler);
            }
        });
    }

    private void hideText() {
        ibtnSend.setVisibility(View.GONE);
        llTextLayout.setVisibility(View.GONE);
    }

    private void showText() {
        ibtnSend.setVisibility(View.VISIBLE);
        llTextLayout.setVisibility(View.VISIBLE);
    }

    private void sessionNull() {
    }

    /**
     * Restores the overlays that onViewClick fades. The viewer count stays hidden in type 2, and
     * the publisher gets the end-broadcast area in place of the text input.
     */
    private void barVisible() {
        rlActionbar.setVisibility(View.VISIBLE);
        if (config.getType() != 2) {
            llViewerNumber.setVisibility(View.VISIBLE);
        }
        if (config.getType() != 0) {
            llTextLayout.setVisibility(View.VISIBLE);
            ibtnSend.setVisibility(View.VISIBLE);
        } else {
            rlEndBroadcast.setVisibility(View.VISIBLE);
        }
    }

    public void noConnection(int state) {
        switch (state) {
        }
    }

    private boolean oneFinish = false;

    /**
     * Runs once between resumes, guarded by oneFinish. Publishing modes record the streaming state
     * and stream uid on the application and set the FINISH_STREAMING result; every mode then
     * finishes.
     */
    private void finishStream() {
        if (!oneFinish) {
            oneFinish = true;
            if (config.getType() != 1) {
                Intent i = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("destination", "finish");
                GlobalApplication.getInstance().isStreaming = true;
                GlobalApplication.getInstance().UIDStreaming = config.getUid();
                setResult(FINISH_STREAMING, i);
            }
            finish();
        }
    }

    /**
     * Sends the current viewer count for this stream with immediate priority; both response and
     * error are ignored.
     */
    private void viewersStream() {
        Projectile.start().method(Method.PUT)
                .target(Routes.VIEWERS_ONE + config.getUid() + "/viewers")
                .priority(Priority.IMMEDIATE)
                .body("viewers", viewers)
                .header("Authorization", "Bearer " + pm.getDeprecatedToken())
                .response(new ResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }

                    @Override
                    public void onError(JSONObject error) {
                    }
                }).fire();
    }

    /**
     * Fills positions 0 to 6 with a shuffle of 1 to 7, then positions 7 to 13 with another
     * shuffle. A draw of an already used value is retried, so each run holds each value exactly
     * once. Example: drawing 3 stores 4 and marks flag 3 for the first run, or flag 10 for the
     * second.
     */
    private void setRandomNumbers() {
        int count = 0;
        int i = -1;
        while (count < 7) {
            int number = (int) (rnd.nextDouble() * 7);
            if (!usedNumbersRandom[number]) {
                numbersRandom[++i] = number + 1;
                usedNumbersRandom[number] = true;
                count++;
            }
        }
        while (count < 14) {
            int number = (int) (rnd.nextDouble() * 7);
            if (!usedNumbersRandom[number + 7]) {
                numbersRandom[++i] = number + 1;
                usedNumbersRandom[number + 7] = true;
                count++;
            }
        }
    }

    /**
     * Hides the card but keeps its space in the layout (INVISIBLE), restores the end button and
     * bottom controls, and replays the video area click so onViewClick toggles the overlays.
     */
    private void showBottomBeforeCard() {
        rlUserBroadcasting.setVisibility(View.INVISIBLE);
        btnEndBroadcast.setVisibility(View.VISIBLE);
        btnJokerBroadcast.setVisibility(View.GONE);
        rlBigView.callOnClick();
        rlHideMessage.setVisibility(View.VISIBLE);
        rlSwapCamera.setVisibility(View.VISIBLE);
    }

    private void addBroadcast() {
        // A visible card that is not the viewers list gets closed. Otherwise the invite card
        // opens: overlays show, messages hide, and the joker button becomes the add button (tag 1)
        // or a close button (tag 0) depending on whether uninvited friends remain.
        if (!cardDeleteUsers && rlUserBroadcasting.getVisibility() == View.VISIBLE) {
            cardAddUsers = false;
            showBottomBeforeCard();
        } else {
            cardAddUsers = true;
            cardDeleteUsers = false;
            barVisible();
            if (rlMessageBroadcasting.getVisibility() == View.VISIBLE) {
                rlMessageBroadcasting.setVisibility(View.INVISIBLE);
                ibtnHideMessage.setBackgroundResource(R.drawable.ic_hide_messages_broadcasting1);
            }
            rlHideMessage.setVisibility(View.GONE);
            rlSwapCamera.setVisibility(View.GONE);
            if (noSelected.size() > 0) {
                btnJokerBroadcast.setText(getString(R.string.add_user_broadcast));
                btnJokerBroadcast.setTag(1);
            } else {
                btnJokerBroadcast.setTag(0);
                btnJokerBroadcast.setText(getString(R.string.footer_button_close));
            }
            btnEndBroadcast.setVisibility(View.GONE);
            btnJokerBroadcast.setVisibility(View.VISIBLE);
            recyclerAddUsers();
            mAdapterUser = new BroadcastingAddUserAdapter(this);
            mAdapterUser.setData(dataFriend, noSelected);
            mRecyclerViewUser.setAdapter(mAdapterUser);
            rlUserBroadcasting.setVisibility(View.VISIBLE);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Delete User from CardView Friends">
    @Override
    public void onDeleteUser(String uid) {
        // The removed viewer becomes uninvited again and leaves the connected map. A ban request
        // goes to the server, and a DELETE signal carries the uid so the matching device closes
        // its screen.
        noSelected.add(uid);
        dataFriendConnected.remove(uid);
        deleteRequest(uid);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("uid", uid);
            mSession.sendSignal(DELETE, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteRequest(String uid) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(uid);
        // The stream uid replaces the {uid_stream} placeholder in the ban route; the body lists
        // the single uid, and both response and error are ignored.
        Projectile.start().method(Method.PUT).target(Routes.BROADCASTING_BAN_STREAM.replace("{uid_stream}", config.getUid()))
                .header("Authorization", "Bearer " + pm.getDeprecatedToken())
                .body("members", jsonArray.toString())
                .response(new ResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }

                    @Override
                    public void onError(JSONObject error) {
                    }
                }).fire();
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Socket connection">

    private boolean isBound = false;

    private MessageReceiver messageReceiver = new MessageReceiver();

    /**
     * Receives the socket service's local broadcasts. A "SocketNotConnected" flag set to true
     * triggers a reconnect attempt and an error dialog; anything else is parsed from "SocketJson"
     * and passed with its "SocketEvent" name to onMessage.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            boolean containError = extras.containsKey("SocketNotConnected");
            if (containError) {
                boolean isNotConnected = extras.getBoolean("SocketNotConnected");
                if (isNotConnected) {
                    if (interfaceSocketService != null) {
                        interfaceSocketService.tryToConnect();
                    }
                    new SweetAlertDialog(BroadcastingActivity2.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.sweet_alert_error_ocurred_title))
                            .setContentText(getString(R.string.sweet_alert_error_ocurred_content))
                            .show();
                    return;
                }
            }
            String event = extras.getString("SocketEvent");
            String info = extras.getString("SocketJson");
            try {
                // Extras that are not valid JSON are logged and dropped before reaching onMessage.
                JSONObject data = new JSONObject(info);
                onMessage(event, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the service interface used for every emit in this activity, marks it as not
            // paused, and asks it to connect when it is not already connected.
            interfaceSocketService = ((SocketService.SocketBinder) service).getService();
            interfaceSocketService.setOnPause(false);
            isBound = true;
            if (interfaceSocketService != null && !interfaceSocketService.isConnected()) {
                interfaceSocketService.tryToConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };


    //</editor-fold>
}
