/*
 * Shows the locally stored chats in a swipe-to-refresh RecyclerView and handles socket events that
 * the host activity passes to onMessage. Each event is parsed on the UI thread and written to the
 * SQLite singleton as chats, messages or broadcastings. Where the code does so, it acknowledges
 * the event through the host's SocketEmitter and raises a notification. The shared state is the
 * data list: refreshChatList reloads it from the database after almost every write, search
 * replaces it with filtered results, and checkChats and checkMessage use its size to switch
 * between the list and the empty-state views. Lifecycle order matters. onAttach casts the host and
 * creates the network and download helpers. onCreate loads the chats and builds the adapter.
 * onCreateView binds the views that checkChats needs. onViewCreated attaches the adapter, and
 * onResume reloads the list.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.adapter.ChatListAdapter;
import com.sellelia.tipon.old.adapter.GenericContextMenuAdapter;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.media.downloader.CompleteReceiver;
import com.sellelia.tipon.old.media.downloader.DownloadManagerHelper;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.model.FeedBroadcasting;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.CryptoWrapper;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the row click listener, the search listener, the download-complete listener and the
 * pull-to-refresh listener for one screen. The host activity must also implement the nested
 * SocketEmitter interface, because onAttach casts it unconditionally.
 */
public class FragmentChatList extends Fragment implements onItemRecyclerClick, SearchView.OnQueryTextListener, GlobalApplication.DownloadCompletedListener, SwipeRefreshLayout.OnRefreshListener {

    public boolean buildAdpater = false;
    /**
     * The host activity seen as the channel for outgoing acknowledgements; every emit in this
     * class is guarded by a null check.
     */
    private SocketEmitter socketEmitter;
    private Activity activity;
    private RecyclerView mRecyclerView;
    private ChatListAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private SearchView mSearchViewChat;
    private SQLite sqLite;
    /**
     * The chats currently rendered. The whole list is replaced by refreshChatList and by search,
     * and row positions from adapter callbacks and actualPosition index into it.
     */
    private ArrayList<Chat> data;
    private CardView cardNoChats;
    private UpdateNetwork updateNetwork;
    private DownloadManagerHelper downloadManagerHelper;
    private DownloadImage downloadImage;
    private String sharedImageUri;
    private CompleteReceiver completeReceiver;
    private TextView emptyList;
    private RelativeLayout rlChatList;
    private PreferencesManager pm;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Row index saved on long press and consumed later by deleteChat once the user confirms, so
     * deletion always targets the last long-pressed row.
     */
    private int actualPosition = 0;
    /**
     * One handler shared by every notification this fragment raises, whether for text, image,
     * audio, video, token or broadcasting events.
     */
    private NotificationHandler mNotificationHandler = new NotificationHandler();
    /**
     * Handles the long-press context menu. Menu position 0 asks for confirmation and then deletes
     * the chat, and any other position calls muteChat. Both actions run only while the device
     * reports a network connection; otherwise the menu closes and an error dialog is shown
     * instead.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(DialogPlus dialog, Object o, View view, int position) {
            // The connectivity check covers both entries, even though deleteChat itself only
            // changes the local list and database.
            if (NetworkState.isNetworkConnected(getContext())) {
                dialog.dismiss();
                // The mapping of position 0 to delete relies on the order of entries produced by
                // the menu adapter created in onItemLongClicked.
                if (position == 0) {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                            .setCustomImage(R.drawable.ic_warning_delete)
                            .setTitleText(getString(R.string.sweet_alert_sure))
                            .setContentText(getString(R.string.sweet_alert_sure_message))
                            .setCancelText(getString(R.string.sweet_alert_sure_cancel))
                            .setConfirmText(getString(R.string.sweet_alert_sure_ok_delete))
                            .showCancelButton(true)
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                }
                            })
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    // The chat is removed only from the confirm button; cancelling
                                    // just closes the dialog and leaves actualPosition unchanged.
                                    deleteChat();
                                }
                            })
                            .show();
                } else {
                    // muteChat has an empty body, so choosing this entry only closes the menu.
                    muteChat();
                }
            } else {
                dialog.dismiss();
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getContext().getString(R.string.error))
                        .setContentText(getContext().getString(R.string.no_connection))
                        .show();
            }
        }
    };

    /**
     * Factory that stores the given bundle as the fragment's arguments before the fragment is
     * attached.
     */
    public static FragmentChatList newInstance(Bundle b) {
        FragmentChatList f = new FragmentChatList();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created here, with the attaching activity, so that contact synchronisation can be
        // started from onMessage and onRefresh.
        this.updateNetwork = new UpdateNetwork(activity);

        this.activity = activity;
        this.downloadManagerHelper = new DownloadManagerHelper(activity);
        // A host that does not implement SocketEmitter makes this cast throw ClassCastException
        // while the fragment is being attached.
        this.socketEmitter = (SocketEmitter) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onPrepareOptionsMenu are never called, and the
        // search view is never set up.
        setHasOptionsMenu(true);

        // instance SQLite
        this.sqLite = SQLite.getInstance();

        // get data for sending as arg for setData
        this.data = this.sqLite.getAllChat();

        //Instanciamos variables
        this.mAdapter = new ChatListAdapter(getContext(), this, this.data);
        this.mLayoutManager = new LinearLayoutManager(getContext());

        //Instanciamos pm
        this.pm = new PreferencesManager();

        // One image downloader is used for broadcasting thumbnails, image messages and video
        // thumbnails.
        this.downloadImage = new DownloadImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.old_fragment_chat, container, false);
        this.mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_chats);
        this.rlChatList = (RelativeLayout) rootView.findViewById(R.id.fragment_rl_chat);

        this.swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_chat_list_refresh);
        // Giving the same colour three times makes the refresh spinner a single colour.
        this.swipeRefreshLayout.setColorSchemeResources(R.color.blue_logo_tipon, R.color.blue_logo_tipon, R.color.blue_logo_tipon);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        this.emptyList = (TextView) rootView.findViewById(R.id.tv_no_chats);
        this.cardNoChats = (CardView) rootView.findViewById(R.id.card_no_chats);

        // Tapping the empty-state text asks the host to switch to view index 1; the cast means
        // this listener only works while the host is MainActivity.
        emptyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getContext()).displayView(1);
            }
        });

        // Must run after the views are looked up above, because checkChats changes their
        // visibility; data was already loaded in onCreate.
        checkChats();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Seteamos el mAdapter y el Layout Manager para el RecyclerView
        this.mRecyclerView.setLayoutManager(mLayoutManager);
        // Layout manager and adapter are attached here, once the view hierarchy exists, reusing
        // the instances created in onCreate.
        this.mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up database changes made while another screen, such as
        // the opened chat, was in front.
        refreshChatList();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the empty catch ignores this and any other failure.
        try {
            this.getContext().unregisterReceiver(completeReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClicked(View v, int pos, int event) {
        // The event code chooses the action: 0 opens the conversation, 1 opens the contact's photo
        // full screen, and any other value does nothing.
        Chat c = this.mAdapter.getItem(pos);

        if (event == 0) {
            Intent i = new Intent(getContext(), ActivityChatWithTabs.class);

            Bundle b = new Bundle();
            // The chat is passed as a Parcelable under the key "_chat_". Starting it through the
            // activity with request code 1 sends the result to the activity's onActivityResult,
            // not to this fragment's.
            b.putParcelable("_chat_", c);
            i.putExtras(b);

            if (this.isAdded())
                getActivity().startActivityForResult(i, 1);
        } else if (event == 1) {

            // The photo path is read from this.data at the same position, not from the adapter
            // item c.
            String photoPath = this.data.get(pos).getMediaPath();

            // An empty media path means there is no photo, so nothing is opened.
            if (!photoPath.equals("")) {
                ArrayList<ActivityFullScreenImage.ContentGallery> mediaPaths = new ArrayList<>();
                // The viewer receives a one-element gallery built from the single photo path.
                mediaPaths.add(new ActivityFullScreenImage.ContentGallery(photoPath, 0, photoPath, false, false, 0));

                Intent i = new Intent(getContext(), ActivityFullScreenImage.class);
                i.putParcelableArrayListExtra("gallery", mediaPaths);
                // These extras mark the image as a profile picture that does not belong to the
                // current user; position is the row index in the chat list.
                i.putExtra("profilePicture", true);
                i.putExtra("position", pos);
                i.putExtra("isMyProfile", false);

                String to = this.data.get(pos).getUid();

                startActivity(i);
            }
        }

    }

    @Override
    public void onItemLongClicked(View v, int pos, int event) {
        // Saved before the menu opens, because the menu listener has no access to the pressed row.
        this.actualPosition = pos;
        Holder holder = new ListHolder();
        // The entries of the context menu come from this adapter, and itemClickListener interprets
        // their positions.
        GenericContextMenuAdapter adapter = new GenericContextMenuAdapter(getContext(), 5);
        DialogPlus dialog = DialogPlus.newDialog(getContext())
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setAdapter(adapter)
                .setOnItemClickListener(itemClickListener)
                .create();

        dialog.show();
    }

    private void deleteChat() {
        // The row is removed from the list first and the adapter is notified with the same index
        // so it can animate the removal. Only then is the database row deleted by chat uid.
        // checkChats switches to the empty state when this was the last chat.
        Chat c = this.data.remove(this.actualPosition);
        this.mAdapter.notifyItemRemoved(this.actualPosition);
        this.sqLite.deleteChat(c.getUid());
        checkChats();
    }

    private void muteChat() {

    }

    /**
     * Entry point for socket events. Events that arrive while the fragment is not attached are
     * dropped without effect. Otherwise all parsing, database writes and adapter updates are
     * posted to the UI thread, because they touch views and the shared data list.
     */
    public void onMessage(final String event, final JSONObject data) {

        if (this.isAdded() && this.getActivity() != null) {

            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Fields absent from the payload keep these defaults: empty strings and zero
                    // numbers.
                    String text = "", uid = "", eventM = "", from = "", url = "", fileUid = "";
                    int destroy = 0, duration = 0;
                    long date = 0;
                    // Millisecond timestamp used as the base media file name for audio messages
                    // handled in this event.
                    String nameMedia = "" + System.currentTimeMillis();

                    // Server push events are dispatched on their "service" field. Every other
                    // event name is treated as a chat event in the else branch.
                    if (event.equals("pushEvent")) {
                        try {
                            if (data.has("service")) {
                                String service = data.getString("service").toString();

                                if (service.equals("getContacts")) {
                                    Log.e("PUTA", "1 LLAMARA UPDATE CONTACTS DESDE " + getClass().getName().toString());
                                    // A getContacts push only starts a contact synchronisation,
                                    // and nothing else is stored.
                                    updateNetwork.UpdateContacts();
                                } else if (service.equals("deleteMessage")) {
                                    sqLite.deleteMessage(data.getString("uid"));
                                } else if (service.equals("inviteStream")) {

                                    JSONObject streams = data.getJSONObject("stream");
                                    JSONObject userss = data.getJSONObject("user");

                                    String userName, userUid, streamUid, title, dateCreated, imgUrl, sessionToken, sessionId;
                                    long streamsTokens;
                                    userName = userss.getString("username");
                                    userUid = userss.getString("uid");
                                    streamUid = streams.getString("uid");
                                    // The thumbnail path is relative and is appended to the
                                    // broadcasting route below, for example
                                    // "/<streamUid>/thumbnail".
                                    imgUrl = "/" + streamUid + "/thumbnail";

                                    title = streams.getString("title");
                                    streamsTokens = streams.getLong("tokens");
                                    dateCreated = Long.toString(streams.getLong("date"));

                                    // session data is only sent for free streams
                                    sessionToken = streamsTokens <= 0 ? streams.getString("sessionToken") : "";
                                    sessionId = streamsTokens <= 0 ? streams.getString("sessionId") : "";

                                    // Final copies let the anonymous download listener below
                                    // capture these values.
                                    final String sessT = sessionToken;
                                    final long tk = streamsTokens;
                                    final String t = title;
                                    final String uUid = userUid;
                                    final String sId = streamUid;
                                    final String uName = userName;
                                    final String sessId = sessionId;
                                    final String iUrl = imgUrl;
                                    final String dt = dateCreated;

                                    // The thumbnail is saved in the broadcasting media folder
                                    // under a name generated from the current time; config2 later
                                    // provides the local path.
                                    final DownloadImage.DownloadImageConfiguration config2 = downloadImage.getConfig("TipOn/Media/Broadcasting",
                                            downloadImage.generator("" + System.currentTimeMillis()), false);
                                    downloadImage.download(Routes.BROADCASTING + imgUrl, config2, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                            // The broadcasting is stored only after the thumbnail
                                            // download completes. If the download fails or is
                                            // cancelled, the stream is neither recorded nor
                                            // notified.
                                            String internalPath = config2.getPath();

                                            FeedBroadcasting feedBroadcasting = new FeedBroadcasting(sId, sessId, sessT, 0, iUrl, internalPath, t, "ON", tk, uUid, false, dt);

                                            // Both ids must be present before the broadcasting is
                                            // written.
                                            if (feedBroadcasting.getSessionID() != null && feedBroadcasting.getUid() != null) {
                                                sqLite.insertOrUpdateBroadcasting(feedBroadcasting);
                                            }

                                            // A notification or automatic reply happens only when
                                            // the inviting user is a stored friend who has a photo
                                            // path; getFriend is queried once for each check and
                                            // once for the read.
                                            if (sqLite.getFriend(uUid) != null && sqLite.getFriend(uUid).getPhotoPath() != null) {
                                                String path = sqLite.getFriend(uUid).getPhotoPath();
                                                // Streams with this exact title are declined
                                                // automatically instead of being notified: an
                                                // acceptStream event is sent back with accept false
                                                // and reason "busy".
                                                if (!t.equals("1Sjo_soloAl0ne")) {
                                                    mNotificationHandler.createNotificationBroadcasting(uName, path);
                                                } else {
                                                    try {
                                                        JSONObject jsonSweet = new JSONObject();
                                                        jsonSweet.put("to", uUid);
                                                        jsonSweet.put("uid", sId);
                                                        jsonSweet.put("accept", false);
                                                        jsonSweet.put("reason", "busy");
                                                        if (socketEmitter != null) {
                                                            socketEmitter.emitEvent("acceptStream", jsonSweet);
                                                        }

                                                    } catch (JSONException e) {

                                                    }
                                                }
                                            }

                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {

                                        }
                                    });
                                } else if (service.equals("StreamFinished") || service.equals("eraseMembersStream") || service.equals("baneMembersStream")) {
                                    // Three different services all lead to the same result, which
                                    // is removing the stream from the local database by its uid.
                                    JSONObject streams = data.getJSONObject("stream");
                                    String streamUid = streams.getString("uid");

                                    sqLite.deleteBroadcasting(streamUid);
                                } else if (service.equals("StreamViewers")) {
                                    JSONObject streams = data.getJSONObject("stream");
                                    String streamUid = streams.getString("uid");
                                    int viewers = streams.getInt("viewers");

                                    // The viewer count is written onto the stored broadcasting,
                                    // which is saved again only if its session id and uid are
                                    // present.
                                    FeedBroadcasting feedBroadcasting = sqLite.getBroadcasting(streamUid);
                                    feedBroadcasting.setViewers(viewers);

                                    if (feedBroadcasting.getSessionID() != null && feedBroadcasting.getUid() != null) {
                                        sqLite.insertOrUpdateBroadcasting(feedBroadcasting);
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // The token count defaults to "0" when the payload has no tokens
                            // field, so Integer.parseInt in the media helpers receives a number.
                            String tk = "";
                            if (data.has("uid")) {
                                uid = data.getString("uid");
                            }
                            if (data.has("from")) {
                                from = data.getString("from");
                            }
                            if (data.has("text")) {
                                text = data.getString("text");
                            }
                            if (data.has("date")) {
                                date = data.getLong("date");
                            }

                            // Keeps the newest message date. Once a positive date is stored it
                            // only moves forward: with 1000 stored, a date of 900 is ignored and
                            // 1200 replaces it. While nothing positive is stored, only a msgText
                            // event from a sender other than the fixed support uid sets it.
                            if (pm.getDateLastMessage() > 0) {
                                if (date > pm.getDateLastMessage()) {
                                    pm.setDateLastMessage(date);
                                }
                            } else {
                                if (event.equals("msgText") && !from.equals("ThisIsTheTiponSupport0")) {
                                    pm.setDateLastMessage(date);
                                }
                            }

                            if (data.has("event")) {
                                eventM = data.getString("event");
                            }
                            if (data.has("url")) {
                                url = data.getString("url");
                            }
                            if (data.has("destroy")) {
                                destroy = data.getInt("destroy");
                            }
                            if (data.has("tokens")) {
                                tk = data.getString("tokens");
                            } else {
                                tk = "0";
                            }
                            if (data.has("duration")) {
                                duration = data.getInt("duration");
                            }
                            if (data.has("fileUid")) {
                                fileUid = data.getString("fileUid");
                            }
                            // For msgSend, the client-side check id replaces the text, so the
                            // switch below can find the pending local message that has this id.
                            if (event.equals("msgSend") && data.has("id_check")) {
                                text = data.getString("id_check");
                            }
                            // Token events carry the amount in "received", which then travels in
                            // text; tokensTransferred later parses it as an integer.
                            if ((event.equals("tokenCommited") || event.equals("tokensTransferred")) && data.has("received")) {
                                text = data.getString("received");
                            }

                            //Si es diferente de evento de servidor y el remitente no es un contacto conocido, se actualizan los contactos
                            if (!event.equals("pushEvent") && !sqLite.checkFriend(from) && from.length() > 0 && !sqLite.getProfile().getUid().equals(from)) {
                                Log.e("PUTA", "Llega el texto: " + text + " del uid: " + from);
                                Log.e("PUTA", "2 LLAMARA UPDATE CONTACTS DESDE " + getClass().getName().toString());

                                updateNetwork.UpdateContacts();
                            } else {

                                Chat innerChat;
                                Message messageTemp;
                                switch (event) {
                                    case "msgText":
                                        innerChat = null;

                                        // When no chat exists for the sender, one is created from
                                        // the stored friend. Otherwise the contacts are
                                        // synchronised and innerChat stays null, so the message is
                                        // stored but no notification is raised.
                                        if (!sqLite.checkChat(from)) {
                                            if (event.equals("pushEvent") || sqLite.checkFriend(from)) {
                                                Friend friendTemp = sqLite.getFriend(from);
                                                innerChat = friendTemp.friendToChat();
                                                sqLite.insertOrUpdateChat(innerChat);
                                            } else {
                                                Log.e("PUTA", "3 LLAMARA UPDATE CONTACTS DESDE " + getClass().getName().toString());
                                                updateNetwork.UpdateContacts();
                                            }
                                        } else {
                                            innerChat = sqLite.getChat(from);
                                        }

                                        // The text is decrypted unless the sender or the current
                                        // user is the fixed support uid.
                                        if (!from.equals("ThisIsTheTiponSupport0") && !pm.getUserUID().equals("ThisIsTheTiponSupport0")) {
                                            text = CryptoWrapper.getString(sqLite, text);
                                        }
                                        // Stored as message type 0, with the sender as both author
                                        // and chat uid and the current user as receiver; the
                                        // helper also reloads the list.
                                        prepareAndInsertMessage(uid, text, from, from, pm.getUserUID(), url, date, 0, MessageStatus.EVENT_ARRIVE);

                                        JSONObject msgobj = new JSONObject();

                                        try {
                                            msgobj.put("uid", uid);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (socketEmitter != null) {
                                            // The delivery acknowledgement echoes the message uid
                                            // back to the server.
                                            socketEmitter.emitEvent("msgReceived", msgobj);
                                        }

                                        // Without a chat there is nothing to notify about.
                                        if (innerChat == null) {
                                            break;
                                        }

                                        // url is reused here to carry the chat's media path into
                                        // the notification, and stays empty when the chat has
                                        // none.
                                        url = "";
                                        if (innerChat.getMediaPath() != null && !innerChat.getMediaPath().equals("")) {
                                            url = innerChat.getMediaPath();
                                        }

                                        NotificationHandler.NotificationModel nm = new NotificationHandler.NotificationModel(innerChat.getNameChat(), from, url, 0, text);
                                        mNotificationHandler.createNotification(nm, innerChat, "FRAGMENTCHATLIST");
                                        break;
                                    case "msgImg":

                                        // Image, audio and video events from a sender without a
                                        // chat and without a stored friend are abandoned at this
                                        // point, before anything is stored or acknowledged.
                                        if (!sqLite.checkChat(from)) {
                                            Friend friendTemp = sqLite.getFriend(from);
                                            if (friendTemp == null) break;
                                            innerChat = friendTemp.friendToChat();
                                            sqLite.insertOrUpdateChat(innerChat);
                                        } else {
                                            innerChat = sqLite.getChat(from);
                                        }

                                        // Type 2 is an incoming image, and the final true asks the
                                        // helper to raise a notification. The helper and the next
                                        // line each reload the list.
                                        prepareAndInserImageMessage(2, uid, innerChat, destroy, fileUid, from, from, pm.getUserUID(), "", MessageStatus.EVENT_ARRIVE, text, tk, date, true);

                                        refreshChatList();

                                        JSONObject msgobjMessage = new JSONObject();

                                        try {
                                            msgobjMessage.put("uid", uid);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (socketEmitter != null) {
                                            socketEmitter.emitEvent("msgReceived", msgobjMessage);
                                        }
                                        break;
                                    case "msgAudio":

                                        if (!sqLite.checkChat(from)) {
                                            Friend friendTemp = sqLite.getFriend(from);
                                            if (friendTemp == null) break;
                                            innerChat = friendTemp.friendToChat();
                                            sqLite.insertOrUpdateChat(innerChat);
                                        } else {
                                            innerChat = sqLite.getChat(from);
                                        }

                                        // Type 6 is an incoming audio message; the final true
                                        // makes the helper raise a notification.
                                        prepareAndInsertAudioMessage(6, uid, innerChat, destroy, fileUid, from, from, pm.getUserUID(), "", MessageStatus.EVENT_ARRIVE, duration, text, date, nameMedia, true);

                                        JSONObject msgobjAudio = new JSONObject();

                                        try {
                                            msgobjAudio.put("uid", uid);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (socketEmitter != null) {
                                            socketEmitter.emitEvent("msgReceived", msgobjAudio);
                                        }
                                        break;
                                    case "msgVideo":

                                        if (!sqLite.checkChat(from)) {
                                            Friend friendTemp = sqLite.getFriend(from);
                                            if (friendTemp == null) break;
                                            innerChat = friendTemp.friendToChat();
                                            sqLite.insertOrUpdateChat(innerChat);
                                        } else {
                                            innerChat = sqLite.getChat(from);
                                        }

                                        // Type 4 is an incoming video, stored with download status
                                        // 98; the notification below uses model type 3.
                                        prepareAndInsertVideoMessage(uid, from, from, pm.getUserUID(), fileUid, text, destroy, date, 4, 98, duration, MessageStatus.EVENT_ARRIVE, tk);

                                        nm = new NotificationHandler.NotificationModel(innerChat.getNameChat(), from, "", 3, text);
                                        mNotificationHandler.createNotification(nm, innerChat, "FRAGMENTCHATLIST");

                                        JSONObject msgobjVideo = new JSONObject();
                                        try {
                                            msgobjVideo.put("uid", uid);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (socketEmitter != null) {
                                            socketEmitter.emitEvent("msgReceived", msgobjVideo);
                                        }
                                        break;
                                    case "isOnAction":
                                        // Every row whose chat uid equals the sender gets the
                                        // typing or recording flag, and each changed row is
                                        // rebound on its own.
                                        if (eventM.equals("isTyping")) {
                                            for (int i = 0; i < FragmentChatList.this.data.size(); i++) {
                                                Chat postTemp = FragmentChatList.this.data.get(i);
                                                if (postTemp.getUid().equals(from)) {
                                                    postTemp.setIsTyping(true);
                                                    FragmentChatList.this.data.set(i, postTemp);
                                                    mAdapter.notifyItemChanged(i);
                                                }
                                            }
                                        } else if (eventM.equals("isRecording")) {
                                            for (int i = 0; i < FragmentChatList.this.data.size(); i++) {
                                                Chat postTemp = FragmentChatList.this.data.get(i);
                                                if (postTemp.getUid().equals(from)) {
                                                    postTemp.setIsRecording(true);
                                                    FragmentChatList.this.data.set(i, postTemp);
                                                    mAdapter.notifyItemChanged(i);
                                                }
                                            }
                                        }

                                        break;
                                    case "onActionStop":
                                        // Clearing the flags mirrors the start events above. A
                                        // stop event for a chat that is not in the current list,
                                        // for example one filtered out by search, leaves nothing
                                        // to update.
                                        if (eventM.equals("stopTyping")) {
                                            for (int i = 0; i < FragmentChatList.this.data.size(); i++) {
                                                Chat postTemp = FragmentChatList.this.data.get(i);
                                                if (postTemp.getUid().equals(from)) {
                                                    postTemp.setIsTyping(false);
                                                    FragmentChatList.this.data.set(i, postTemp);
                                                    mAdapter.notifyItemChanged(i);
                                                }
                                            }
                                        } else if (eventM.equals("stopRecording")) {
                                            for (int i = 0; i < FragmentChatList.this.data.size(); i++) {
                                                Chat postTemp = FragmentChatList.this.data.get(i);
                                                if (postTemp.getUid().equals(from)) {
                                                    postTemp.setIsRecording(false);
                                                    FragmentChatList.this.data.set(i, postTemp);
                                                    mAdapter.notifyItemChanged(i);
                                                }
                                            }
                                        }

                                        break;
                                    case "msgSend":
                                        try {
                                            // text holds id_check here. A matching local message
                                            // receives the server uid and the check status, and it
                                            // is updated under its old id.
                                            if (sqLite.checkMessage(text)) {
                                                Log.d("devlog", "mensaje existe -> " + text);
                                                messageTemp = sqLite.getMessage(text);
                                                messageTemp.bm.setUIDMessage(uid);
                                                messageTemp.bm.setStatus(MessageStatus.EVENT_CHECK);

                                                messageTemp = messageTemp.bm.build();
                                                sqLite.updateMessage(messageTemp, text);
                                            } else {
                                                // message sent from another session of this account
                                                String to = "";
                                                if (data.has("to")) {
                                                    to = data.getString("to");
                                                }

                                                // A message with no recipient is ignored.
                                                if (!to.equals("")) {
                                                    if (!sqLite.checkChat(to)) {
                                                        // The recipient's chat is created from the stored
                                                        // friend when it does not exist yet. Any exception
                                                        // in this case, including a missing friend, is
                                                        // swallowed by the catch at the end of msgSend.
                                                        Friend friendTemp = sqLite.getFriend(to);
                                                        innerChat = friendTemp.friendToChat();
                                                        sqLite.insertOrUpdateChat(innerChat);
                                                    } else {
                                                        innerChat = sqLite.getChat(to);
                                                    }

                                                    String textWeb = "", uidWeb = "", fromWeb = "", toWeb = "", typeWeb = "";
                                                    long dateWeb = 0;
                                                    String urlWeb = "";
                                                    if (data.has("text")) {
                                                        textWeb = data.getString("text");
                                                    }
                                                    if (data.has("uid")) {
                                                        uidWeb = data.getString("uid");
                                                    }
                                                    if (data.has("from")) {
                                                        fromWeb = data.getString("from");
                                                    }
                                                    if (data.has("to")) {
                                                        toWeb = data.getString("to");
                                                    }
                                                    if (data.has("date")) {
                                                        dateWeb = data.getLong("date");
                                                    }
                                                    if (data.has("url")) {
                                                        urlWeb = data.getString("url");
                                                    }
                                                    if (data.has("type")) {
                                                        typeWeb = data.getString("type");
                                                    }

                                                    Log.d("devlog", "mensaje no existe -> " + textWeb);
                                                    // Text sent from another session is stored as type
                                                    // 1, with the recipient as both chat uid and
                                                    // receiver, and the same support-uid rule for
                                                    // decryption applies.
                                                    if (typeWeb.equals("text")) {
                                                        if (!fromWeb.equals("ThisIsTheTiponSupport0") && !pm.getUserUID().equals("ThisIsTheTiponSupport0")) {
                                                            Log.d("devlog", "mensaje no existe -> " + text);
                                                            textWeb = CryptoWrapper.getString(sqLite, textWeb);
                                                        }

                                                        prepareAndInsertMessage(uid, textWeb, fromWeb, to, to, urlWeb, dateWeb, 1, MessageStatus.EVENT_CHECK);
                                                    } else if (typeWeb.equals("file")) {
                                                        String eventWeb = "", fileUidWeb = "";
                                                        int destroyWeb = 0, durationWeb = 0;

                                                        if (data.has("event")) {
                                                            eventWeb = data.getString("event");
                                                        }
                                                        if (data.has("destroy")) {
                                                            destroyWeb = data.getInt("destroy");
                                                        }

                                                        String tk2 = "";
                                                        // For files, the nested event field picks the media
                                                        // kind; without it nothing is stored.
                                                        if (!eventWeb.equals("")) {
                                                            if (data.has("fileUid")) {
                                                                fileUidWeb = data.getString("fileUid");
                                                            }
                                                            if (data.has("tokens")) {
                                                                tk2 = data.getString("tokens");
                                                            } else {
                                                                tk2 = "0";
                                                            }

                                                            switch (eventWeb) {
                                                                case "msgImg":
                                                                    // Type 3 is an outgoing image with no notification.
                                                                    // Because the sender is the current user, the helper
                                                                    // also sets download status 93.
                                                                    prepareAndInserImageMessage(3, uid, innerChat, destroyWeb, fileUidWeb, pm.getUserUID(), to, to, urlWeb, MessageStatus.EVENT_CHECK, textWeb, tk2, dateWeb, false);

                                                                    break;
                                                                case "msgVideo":
                                                                    if (data.has("duration")) {
                                                                        durationWeb = data.getInt("duration");
                                                                    }
                                                                    // Type 5 is an outgoing video with status 93,
                                                                    // written under the Sent video folder.
                                                                    prepareAndInsertVideoMessage(uid, pm.getUserUID(), to, to, fileUidWeb, textWeb, destroyWeb, dateWeb, 5, 93, durationWeb, MessageStatus.EVENT_CHECK, tk2);
                                                                    break;
                                                                case "msgAudio":
                                                                    // The outer duration variable is reset and reused
                                                                    // for this outgoing audio message, which is type 7
                                                                    // with no notification.
                                                                    duration = 0;
                                                                    if (data.has("duration")) {
                                                                        duration = data.getInt("duration");
                                                                    }
                                                                    prepareAndInsertAudioMessage(7, uid, innerChat, destroyWeb, fileUidWeb, pm.getUserUID(), to, to, urlWeb, MessageStatus.EVENT_CHECK, duration, textWeb, dateWeb, nameMedia, false);
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                        break;

                                    case "msgReceived":
                                        // Delivery receipts upgrade the status to double check,
                                        // but only for messages already stored locally; unknown
                                        // uids are ignored.
                                        if (sqLite.checkMessage(uid)) {
                                            messageTemp = sqLite.getMessage(uid);
                                            messageTemp.bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK);
                                            messageTemp = messageTemp.bm.build();
                                            sqLite.insertOrUpdateMessage(messageTemp);
                                        }
                                        break;
                                    case "msgSeen":
                                        // Read receipts follow the same pattern and set the
                                        // coloured double-check status.
                                        if (sqLite.checkMessage(uid)) {
                                            messageTemp = sqLite.getMessage(uid);
                                            messageTemp.bm.setStatus(MessageStatus.EVENT_DOUBLE_CHECK_COLOR);
                                            messageTemp = messageTemp.bm.build();
                                            sqLite.insertOrUpdateMessage(messageTemp);
                                        }
                                        break;

                                    case "tokensTransferred":
                                        // Incoming tokens become a TOKEN_IN message. Its text is
                                        // the localized prefix plus the amount, and its token
                                        // count is the amount parsed from text.
                                        Message resultIn = new Message.BuilderMessage(Message.TOKEN_IN).setUIDMessage(uid)
                                                .setUIDSender(from).setUIDChat(from)
                                                .setStatus(MessageStatus.EVENT_ARRIVE)
                                                .setUIDReceiver(pm.getUserUID())
                                                .setMessage(getString(R.string.tokens_in) + " " + text)
                                                .setTokens(Integer.parseInt(text))
                                                .setDate(date)
                                                .build();
                                        sqLite.insertOrUpdateMessage(resultIn);

                                        JSONObject jsonresultIn = new JSONObject();
                                        try {
                                            // The acknowledgement uses the uid of the message that
                                            // was just built, which is the uid from the payload.
                                            jsonresultIn.put("uid", resultIn.getUid());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (socketEmitter != null) {
                                            socketEmitter.emitEvent("msgReceived", jsonresultIn);
                                        }

                                        // The notification reads the sender's chat without
                                        // creating one first, unlike the media cases above.
                                        innerChat = sqLite.getChat(from);
                                        nm = new NotificationHandler.NotificationModel(innerChat.getNameChat(), from, "", 4, text);
                                        mNotificationHandler.createNotification(nm, innerChat, "FRAGMENTCHATLIST");

                                        refreshChatList();
                                        break;
                                }
                            }

                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Reloads every chat from the database, updates the empty-state views, hands the new list to
     * the adapter and rebinds all rows. Almost every database write in this class ends here, so
     * the screen follows the stored state.
     */
    public void refreshChatList() {
        this.data = this.sqLite.getAllChat();
        checkChats();
        this.mAdapter.setData(this.data);
        this.mAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onQueryTextSubmit(String s) {

        boolean result = true;
        // Returning false for an empty query leaves the default handling to the SearchView. A
        // non-empty query is handled here and returns true.
        if (s.toString().equals("")) {

            // An empty query reloads all chats when the current list is shorter than the stored
            // chats.
            if (this.data.size() < this.sqLite.getAllChat().size()) {
                // For example, a filtered list of 2 rows with 5 stored chats is reloaded; equal
                // sizes keep the current list.
                this.data = this.sqLite.getAllChat();
                this.mAdapter.setData(this.data);
                this.mAdapter.notifyDataSetChanged();
            }

            result = false;
        } else {
            this.data = this.sqLite.getChatLike(s);
            this.mAdapter.setData(this.data);
            this.mAdapter.notifyDataSetChanged();
        }
        return result;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        if (s.toString().equals("")) {

            // The null checks let this run safely even if the list or database handle has not been
            // assigned yet.
            if (this.data != null && this.sqLite != null && this.data.size() < this.sqLite.getAllChat().size()) {
                this.data = this.sqLite.getAllChat();
                this.mAdapter.setData(this.data);
                this.mAdapter.notifyDataSetChanged();
            }

            // The empty-state text tells apart "no chats at all" from "no matches for this query".
            checkMessage(getString(R.string.no_chats));
        } else {
            this.data = this.sqLite.getChatLike(s);
            this.mAdapter.setData(this.data);
            this.mAdapter.notifyDataSetChanged();
            checkMessage(getString(R.string.no_results));
        }
        return false;
    }

    /**
     * Both empty-state views are shown together only when there is no chat; checkMessage changes
     * the text view but leaves the card alone.
     */
    public void checkChats() {
        if (data != null && data.size() > 0) {
            emptyList.setVisibility(View.GONE);
            cardNoChats.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            cardNoChats.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Each menu preparation submits an empty query, which goes through onQueryTextSubmit
            // and restores the full list if a filter had shortened it. The catch also covers a
            // search view that does not exist yet.
            mSearchViewChat.setQuery("", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is cleared before inflating so that items from an earlier inflation do not pile
        // up.
        menu.close();
        menu.clear();
        inflater.inflate(R.menu.menu_search_friend_fragment, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_friend);

        this.mSearchViewChat = (SearchView) searchItem.getActionView();

        // The framework's own search button is looked up by resource name so its icon can be
        // replaced.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = (ImageView) mSearchViewChat.findViewById(searchImgId);

        if (this.isAdded())
            v.setImageResource(R.drawable.ic_search_actionbar);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        // Converts 47 dp to pixels, rounding up: at density 2.0 this gives 94, and at 1.5 it gives
        // 70.5, which becomes 71.
        int px = (int) Math.ceil(47 * logicalDensity);

        // The cast assumes the button sits inside a LinearLayout in the SearchView's layout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.height = px;
        params.width = px;

        v.setLayoutParams(params);
        v.setAdjustViewBounds(true);

        mSearchViewChat.setQueryHint(getString(R.string.search_conversation));

        this.mSearchViewChat.setOnQueryTextListener(this);
        // The search field starts collapsed, empty and unfocused.
        this.mSearchViewChat.onActionViewCollapsed();

        this.mSearchViewChat.setQuery("", false);
        this.mSearchViewChat.clearFocus();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Like checkChats, but it also sets the given text on the empty view and leaves the card's
     * visibility unchanged.
     */
    public void checkMessage(String mssg) {
        if (data != null && data.size() > 0) {
            emptyList.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            emptyList.setText(mssg.toString());
            emptyList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void notifyDownloadCompleted(Message message) {
        refreshChatList();
    }

    @Override
    public void onRefresh() {
        // Contact synchronisation is started but not awaited. The list is simply reloaded after a
        // fixed 3000 ms delay, and then the spinner is stopped.
        Log.e("PUTA", "4 LLAMARA UPDATE CONTACTS DESDE " + getClass().getName().toString());
        this.updateNetwork.UpdateContacts();

        // The Handler binds to the looper of the calling thread, which for this callback is the
        // main thread, so the delayed runnable can touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshChatList();
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 3000);
    }

    /**
     * Builds one message from the given fields, writes it with insert-or-update and reloads the
     * chat list. The type and status come from the caller.
     */
    private void prepareAndInsertMessage(String uid, String uncryptedText, String from, String uidChat, String uidReceiver, String url, long date, int type, MessageStatus status) {
        Message message = new Message.BuilderMessage(type)
                .setUIDMessage(uid)
                .setUIDSender(from)
                .setUIDChat(uidChat)
                .setUIDReceiver(uidReceiver)
                .setMediaUrl(url)
                .setMessage(uncryptedText)
                .setStatus(status)
                .setDate(date)
                .build();

        sqLite.insertOrUpdateMessage(message);
        refreshChatList();
    }

    /**
     * Stores an image message. A non-zero destroy value marks a snap: it is addressed through the
     * snaps content route, never downloaded, and gets a media path of the URL plus "/blur" with
     * download status 99. A normal image starts downloading to the images folder, and its final
     * local path is stored right away with status 95. When the sender is the current user, status
     * becomes 93. Notifications are raised only when shouldInsert is true.
     */
    private void prepareAndInserImageMessage(int type, String uid, Chat updateChat, int destroy, String fileUid, String from, String uidChat, String uidReceiver, String uri, MessageStatus StatusNext, String text, String tk, long dateMessage, final boolean shouldInsert) {
        String url = "";
        int notType = 1;

        // self-destroying images are snaps
        if (destroy != 0) {
            url = Routes.GET_CONTENT + "snaps/" + fileUid;
        } else {
            url = Routes.PHOTOS + "/" + fileUid;
        }

        final Chat innerChat = updateChat;
        final String innerFrom = from;
        final String innerUri = uri;
        final int innerType = notType;

        // The target path is fixed before the download starts, so the message can record it even
        // while the file is still loading.
        final DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Media/Images", downloadImage.generator("" + System.currentTimeMillis()), false);

        if (destroy == 0) {
            downloadImage.download(url, config, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    String internalPath = config.getPath();

                    // For normal images the notification waits for the download and carries the
                    // local path; a failed or cancelled download raises none.
                    if (shouldInsert) {
                        NotificationHandler.NotificationModel nm = new NotificationHandler.NotificationModel(innerChat.getNameChat(), innerFrom, innerUri, innerType, internalPath);
                        mNotificationHandler.createNotification(nm, innerChat, "FRAGMENTCHATLIST");
                    }

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            if (shouldInsert) {
                // Snaps are notified immediately with model type 0 and the text "Snap", because
                // they are never downloaded.
                NotificationHandler.NotificationModel snapNm = new NotificationHandler.NotificationModel(innerChat.getNameChat(), innerFrom, innerUri, 0, "Snap");
                mNotificationHandler.createNotification(snapNm, innerChat, "FRAGMENTCHATLIST");
            }
        }

        // The text is decrypted unless the sender or the receiver is the fixed support uid.
        if (!from.equals("ThisIsTheTiponSupport0") && !uidReceiver.equals("ThisIsTheTiponSupport0")) {
            text = CryptoWrapper.getString(sqLite, text);
        }

        Message.BuilderMessage bm = new Message.BuilderMessage(type);
        bm.setUIDMessage(uid)
                .setUIDSender(from)
                .setUIDChat(uidChat)
                .setUIDReceiver(uidReceiver)
                .setMediaUid(fileUid)
                .setMediaUrl(url)
                .setMessage(text)
                .setStatus(StatusNext)
                .setDestroy(destroy)
                .setTokens(Integer.parseInt(tk))
                .setDate(dateMessage);

        if (destroy == 0) {
            bm.setMediaPath(config.getPath());
            bm.setMediaDownloadStatus(95);
        } else {
            bm.setMediaPath(url + "/blur");
            bm.setMediaDownloadStatus(99);
        }

        // Applied last, so for the user's own messages it replaces both 95 and 99.
        if (from.equals(pm.getUserUID())) {
            bm.setMediaDownloadStatus(93);
        }

        Message messageTemp = bm.build();
        sqLite.insertOrUpdateMessage(messageTemp);
        refreshChatList();
    }

    /**
     * Stores a video message. The caller sets the type and initial download status. A thumbnail
     * download starts first, using a timestamp file name that is also recorded on the message.
     * Received videos go to the Videos folder and the user's own to Videos/Sent. A non-zero
     * destroy value clears the path and sets status 99, and the user's own videos get 93. Only
     * non-destroying videos are handed to the application's download queue after the message is
     * stored.
     */
    private void prepareAndInsertVideoMessage(String uid, String from, String uidChat, String uidReceiver, String fileUid, String text, int destroy, long date, int type, int messageDownloadStatus, int duration, MessageStatus status, String tk) {
        String nameMedia = "" + System.currentTimeMillis();
        String path, url;
        Message.BuilderMessage bm;
        url = Routes.VIDEOS + "/" + fileUid;
        bm = new Message.BuilderMessage(type);
        // The file name comes from ManageFolder.generator with the message type; sent videos use
        // type 5 instead.
        path = "TipOn/Media/Videos/" + ManageFolder.generator(type, nameMedia);
        if (from.equals(pm.getUserUID()))
            path = "TipOn/Media/Videos/Sent/" + ManageFolder.generator(5, nameMedia);

        String miniaturaUrl = Routes.VIDEOS + "/" + fileUid;
        // Same folder and "THUMBNAIL-<timestamp>.jpg" name as the path set on the message further
        // down, so the stored thumbnail path points at this download.
        downloadImage.download(miniaturaUrl + "/thumbnail", downloadImage.getConfig("TipOn/Media/Videos/Thumbnail", "THUMBNAIL-" + nameMedia + ".jpg", false));

        if (!from.equals("ThisIsTheTiponSupport0") && !uidReceiver.equals("ThisIsTheTiponSupport0")) {
            text = CryptoWrapper.getString(sqLite, text);
        }

        bm.setUIDMessage(uid)
                .setUIDSender(from)
                .setUIDChat(uidChat)
                .setUIDReceiver(uidReceiver)
                .setMediaUid(fileUid)
                .setMediaUrl(url)
                .setMessage(text)
                .setMediaDownloadStatus(messageDownloadStatus)
                .setStatus(status)
                .setDestroy(destroy)
                .setMediaDuration(duration)
                .setTokens(Integer.parseInt(tk))
                .setDate(date);

        if (destroy == 0) {
            bm.setMediaPath(path);
        } else {
            path = "";
            bm.setMediaPath(path);
            bm.setMediaDownloadStatus(99);
        }

        if (from.equals(pm.getUserUID()))
            bm.setMediaDownloadStatus(93);

        bm.setMediaThumbnail("TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + nameMedia + ".jpg");

        Message messageTemp = bm.build();
        // The message is stored before the download starts, so the download works on a message
        // that already exists in the database.
        sqLite.insertOrUpdateMessage(messageTemp);

        if (destroy == 0) {
            GlobalApplication.getInstance().startDownload(messageTemp);
            bm.setMediaThumbnail("TipOn/Media/Videos/Thumbnail/THUMBNAIL-" + nameMedia + ".jpg");
        }
        refreshChatList();
    }

    /**
     * Stores an audio message under the content route "audios/<fileUid>". Non-destroying audio
     * gets a path in the Audios folder, or in Audios/Sent when the user is the sender. It is also
     * handed to the download queue, while destroying audio gets status 99. When downloadNoti is
     * true a notification with model type 2 is raised. The message is rebuilt from the builder and
     * saved before the list is reloaded.
     */
    private void prepareAndInsertAudioMessage(int msgType, String uid, Chat innerChat, int destroy, String fileUid, String from, String uidChat, String uidReceiver, String uri, MessageStatus status, int duration, String text, long date, String name, boolean downloadNoti) {
        String url = Routes.GET_CONTENT + "audios/" + fileUid;
        Message.BuilderMessage bmAudio = new Message.BuilderMessage(msgType);
        bmAudio.setUIDMessage(uid).setUIDSender(from)
                .setUIDChat(uidChat).setUIDReceiver(uidReceiver)
                .setMediaUid(fileUid).setMediaName(name)
                .setMediaDuration(duration)
                .setMessage(text).setMediaUrl(url)
                .setStatus(status)
                .setDestroy(destroy)
                .setDate(date);

        if (destroy == 0) {
            String path = "TipOn/Media/Audios/" + ManageFolder.generator(6, name);
            if (from.equals(pm.getUserUID()))
                path = "TipOn/Media/Audios/Sent/" + ManageFolder.generator(7, name);

            bmAudio.setMediaPath(path);
        }

        Message messageTemp = bmAudio.build();

        if (destroy == 0) {
            // The download status is set on the builder after the first build, so it appears in
            // the message rebuilt and saved below.
            bmAudio.setMediaDownloadStatus(98);
            GlobalApplication.getInstance().startDownload(messageTemp);
        } else {
            bmAudio.setMediaDownloadStatus(99);
        }
        if (downloadNoti) {
            // This path uses innerChat, so callers must pass a chat whenever downloadNoti is true.
            NotificationHandler.NotificationModel nm = new NotificationHandler.NotificationModel(innerChat.getNameChat(), from, uri, 2, "Title");
            mNotificationHandler.createNotification(nm, innerChat, "FRAGMENTCHATLIST");
        }

        messageTemp = bmAudio.build();
        sqLite.insertOrUpdateMessage(messageTemp);
        refreshChatList();
    }

    /**
     * Implemented by the host activity. It sends a named event with its JSON payload, such as
     * "msgReceived" with a message uid or "acceptStream" with a decline.
     */
    public interface SocketEmitter {
        void emitEvent(String event, JSONObject jsonObject);
    }

}
