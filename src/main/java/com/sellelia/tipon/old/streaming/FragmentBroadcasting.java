/*
 * Hosts a two-page pager holding a stream feed page and a streaming page, and keeps the local
 * SQLite store and the feed in step with socket messages. onCreate builds the helpers.
 * onCreateView builds the adapter and both child fragments before wiring the pager and tab strip.
 * onMessage then dispatches each socket message on its "service" field. Returning from an activity
 * result with request code 1 while a stream is active ends that stream with an HTTP DELETE. The
 * host activity must implement FragmentChatList.SocketEmitter, because onAttach casts to it.
 */
package com.sellelia.tipon.old.streaming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Priority;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.adapter.ViewPagerAdapter;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.fragment.FragmentChatList;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.library.PagerSlidingTabStrip;
import com.sellelia.tipon.old.model.FeedBroadcasting;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.network.socketio.onMessage;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBroadcasting extends Fragment implements ViewPager.OnPageChangeListener, onMessage, PermissionsHandler.PermissionResultTrigger {

    // Connector to webSockets
    private FragmentChatList.SocketEmitter socketEmitter;

    // Instance of FragmentFeedBroadcasting
    private FragmentFeedBroadcasting fragmentFeedBroadcasting;

    // Instance of Creator Broadcasting
    private FragmentStreaming fragmentStreaming;

    //Adapter
    private ViewPagerAdapter viewPagerAdapter;

    private ViewPager viewPager;

    /**
     * One image view per pager page. The array is allocated with two slots in
     * prepareViewPagerAdapter and filled in loadViewArrays.
     */
    private ImageView[] imageViewsItems;

    private PagerSlidingTabStrip pagerSlidingTabStrip;

    private PreferencesManager preferencesManager;

    // Connector to DownloadImage
    private DownloadImage downloadImage;

    // Connector to Send notifications
    private NotificationHandler mNotificationHandler;

    // Manager SQLite
    private SQLite sqlite;

    private UpdateNetwork updateNetwork;

    /**
     * Set only in onPageSelected, so it stays null until the first page change. Until then
     * onBackPressed returns true without asking the streaming page.
     */
    private Fragment activeFragment;

    public FragmentBroadcasting() {
        super();
    }

    public static FragmentBroadcasting newInstance(Bundle args) {
        FragmentBroadcasting fragment = new FragmentBroadcasting();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement SocketEmitter. The emitter
        // is later used to refuse stream invitations.
        socketEmitter = (FragmentChatList.SocketEmitter) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sqlite = SQLite.getInstance();

        // getContext() is valid here because onAttach has already run.
        updateNetwork = new UpdateNetwork(getContext());

        downloadImage = new DownloadImage();

        mNotificationHandler = new NotificationHandler();

        preferencesManager = new PreferencesManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.old_fragment_broadcasting, container, false);

        // Order matters: the adapter and the image array must exist before findViewPager sets the
        // adapter and loadViewArrays fills the array. The tab strip is bound only after the pager
        // has its adapter.
        prepareViewPagerAdapter();

        findViewPager(rootView);

        findPagerSlidingTabStrip(rootView);

        loadViewArrays(rootView);

        pagerSlidingTabStrip.setViewPager(viewPager);

        // The tab strip also gets this fragment as its page-change listener, alongside the pager's
        // own registration in findViewPager.
        pagerSlidingTabStrip.setOnPageChangeListener(this);

        viewPagerAdapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Hides the soft keyboard on every page switch. getView() is non-null here because pages
        // can only change once the view exists.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // Tracks the fragment at the selected position. Pages were added feed first, streaming
        // second, which onBackPressed relies on.
        activeFragment = viewPagerAdapter.getItem(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera is hidden for every result. The stream is ended only for request code 1 and
        // only while the application reports an active stream.
        fragmentStreaming.hideCamera();
        if(requestCode == 1) {
            if (GlobalApplication.getInstance().isStreaming)
                finishStreaming();
        }
    }

    private void finishStreaming() {

        // Sends a DELETE to FINISH_ONE_STREAM followed by the stream uid, with the stored bearer
        // token. isStreaming is cleared only on a successful response, so after an error a later
        // result with code 1 sends the request again.
        Projectile.start()
                .method(Method.DELETE)
                .target(Routes.FINISH_ONE_STREAM + GlobalApplication.getInstance().UIDStreaming)
                .priority(Priority.IMMEDIATE)
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        GlobalApplication.getInstance().isStreaming = false;
                    }

                    @Override
                    public void onError(JSONObject error) {

                    }
                })
                .fire();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onMessage(String event, final JSONObject response) {
        try {

            // Messages without a "service" key are ignored. A missing key inside a known service
            // throws JSONException, which the outer catch logs, aborting that message only.
            if (response.has("service")){

                String service = response.getString("service");

                if(service.equals("getContacts")){

                    updateNetwork.UpdateContacts();
                }
                //Delete Message
                else if(service.equals("deleteMessage")){

                    sqlite.deleteMessage(response.getString("uid"));
                }
                else if(service.equals("inviteStream")){

                    JSONObject stream = response.getJSONObject("stream");
                    JSONObject user = response.getJSONObject("user");

                    Log.d("BROADCAST", "INVITE");
                    Log.d("BROADCAST", stream.optString("uid"));
                    Log.d("BROADCAST", user.toString());

                    final String userName = user.getString("username");
                    final String userUid = user.getString("uid");
                    final String streamUid = stream.getString("uid");
                    // Relative thumbnail path: for a stream uid "abc" it becomes "/abc/thumbnail".
                    // It is appended to Routes.BROADCASTING for the download and stored as-is in
                    // the feed record.
                    final String imgUrl = "/" + streamUid + "/thumbnail";
                    final String title = stream.getString("title");
                    final long streamTokens = stream.getLong("tokens");
                    final String date = Long.toString(stream.getLong("date"));

                    String tempSessionToken = "";
                    String tempSessionId = "";

                    // Session id and token are read only when the stream's token count is zero or
                    // below. Otherwise both stay empty strings.
                    if(streamTokens <= 0) {

                        tempSessionToken = stream.getString("sessionToken");
                        tempSessionId = stream.getString("sessionId");
                    }

                    // Final copies are needed because the anonymous image listener reads them.
                    final String sessionToken = tempSessionToken;
                    final String sessionId = tempSessionId;

                    // The thumbnail is saved under "TipOn/Media/Broadcasting" with a name
                    // generated from the current time in milliseconds. config is final so the
                    // callback can read its path.
                    final DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("TipOn/Media/Broadcasting", downloadImage.generator(System.currentTimeMillis() + ""), false);

                     downloadImage.download(Routes.BROADCASTING + imgUrl, config, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            // All handling of an invite happens only after the thumbnail loads. If
                            // loading fails or is cancelled, nothing is stored, shown or answered.
                            final String internalPath = config.getPath();

                            // New feed records start with zero viewers and status "ON".
                            final FeedBroadcasting feedBroadcasting = new FeedBroadcasting(streamUid, sessionId, sessionToken, 0, imgUrl, internalPath, title, "ON", streamTokens, userUid, false, date);

                            if (feedBroadcasting.getSessionID() != null && feedBroadcasting.getUid() != null)
                                sqlite.insertOrUpdateBroadcasting(feedBroadcasting);

                            if (fragmentFeedBroadcasting != null)
                                fragmentFeedBroadcasting.viewersFeed();

                            // The inviter's photo path comes from the local friend table and is
                            // used as the notification image.
                            String path = sqlite.getFriend(userUid).getPhotoPath();

                            // If the title equals the fixed marker string, no notification or feed
                            // entry is made. Instead an "acceptStream" event with accept false and
                            // reason "busy" goes back to the inviter. It is sent only while an
                            // emitter is attached, and a JSONException drops the reply.
                            if (!title.equals("1Sjo_soloAl0ne")) {
                                mNotificationHandler.createNotificationBroadcasting(userName, path);
                                fragmentFeedBroadcasting.newFeed(feedBroadcasting);
                            } else {
                                try {
                                    JSONObject jsonSweet = new JSONObject();
                                    jsonSweet.put("to", userUid);
                                    jsonSweet.put("uid", streamUid);
                                    jsonSweet.put("accept",    false);
                                    jsonSweet.put("reason", "busy");

                                    if (socketEmitter != null)
                                        socketEmitter.emitEvent("acceptStream", jsonSweet);

                                } catch (JSONException e) {

                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });


                } else if (service.equals("StreamFinished") || service.equals("eraseMembersStream") || service.equals("baneMembersStream")){
                    // All three services remove the stream row by uid and then refresh the feed.
                    JSONObject stream = response.getJSONObject("stream");

                    String streamUid = stream.getString("uid");

                    sqlite.deleteBroadcasting(streamUid);
                    fragmentFeedBroadcasting.deleteFeed();
                }
                else if (service.equals("StreamViewers")){
                    JSONObject stream = response.getJSONObject("stream");
                    String streamUid = stream.getString("uid");

                    int viewers = stream.getInt("viewers");

                    // Any exception while loading, updating or refreshing is swallowed, so a
                    // failed viewer update leaves the store and feed unchanged.
                    try {
                        FeedBroadcasting feedBroadcasting = sqlite.getBroadcasting(streamUid);
                        feedBroadcasting.setViewers(viewers);
                        if (feedBroadcasting.getSessionID() != null && feedBroadcasting.getUid() != null)
                            sqlite.insertOrUpdateBroadcasting(feedBroadcasting);
                        fragmentFeedBroadcasting.viewersFeed();
                    } catch (Exception ignore){

                    }
                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void findViewPager(View fragmentView) {
        viewPager = (ViewPager) fragmentView.findViewById(R.id.vp_fragment_broadcasting);
        viewPager.setAdapter(viewPagerAdapter);
        // With two pages, a limit of 2 keeps both child fragments alive while the other page is
        // shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(this);
    }
    /**
     * Position 0 is the feed page and 1 is the streaming page.
     */
    public void setCurrentFragment(int fragmentPosition) {
        viewPager.setCurrentItem(fragmentPosition);
    }

    public boolean onBackPressed() {
        // Delegates the back press to the streaming fragment only while it is the active page;
        // otherwise returns true.
        return (activeFragment == fragmentStreaming ? fragmentStreaming.onBackPressed() : true);
    }

    private void findPagerSlidingTabStrip(View fragmentView) {
        pagerSlidingTabStrip = (PagerSlidingTabStrip ) fragmentView.findViewById(R.id.fragment_psts_broadcasting);
    }

    private void prepareViewPagerAdapter() {
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        fragmentFeedBroadcasting = new FragmentFeedBroadcasting();
        fragmentStreaming = new FragmentStreaming();

        viewPagerAdapter.addFragmentPage(fragmentFeedBroadcasting);
        viewPagerAdapter.addFragmentPage(fragmentStreaming);
        // Two slots, matching the two pages just added.
        imageViewsItems = new ImageView[2];
    }

    private void loadViewArrays(View fragmentView) {
        imageViewsItems[0] = (ImageView) fragmentView.findViewById(R.id.iv_item_one);
        imageViewsItems[1] = (ImageView) fragmentView.findViewById(R.id.iv_item_two);
    }

    @Override
    public void onGrantedPermissions() {
        try{
            // Forwards a permission grant to the streaming page. Before onCreateView runs,
            // fragmentStreaming is null, and the resulting exception is only printed.
            fragmentStreaming.onGrantedPermissions();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
