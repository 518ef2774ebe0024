/*
 * Shows live broadcasts from a local SQLite store kept in step with the server, and lets the user
 * open, buy access to, or remove one. getAllStreams fetches the server list, downloads a thumbnail
 * for each stream not yet stored, saves each stream once its thumbnail arrives, and deletes stored
 * streams the server no longer returns. updateUI, onResume, deleteFeed and viewersFeed reload the
 * shared list data from the store into the adapter, while search, item removal and newFeed replace
 * or edit that same list. Committed entries open BroadcastingActivity2 directly; others go through
 * startTransaction, a confirm dialog and commitTransaction, which saves the returned session
 * before opening it.
 */
package com.sellelia.tipon.old.streaming;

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
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.gcm.notification.NotificationHandler;
import com.sellelia.tipon.old.model.FeedBroadcasting;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.streaming.adapter.BroadcastingFeedAdapter;
import com.sellelia.tipon.old.streaming.config.OpenTokConfig;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own search listener, refresh listener and item-click target for the adapter,
 * so all user input comes back through the methods below.
 */
public class FragmentFeedBroadcasting extends Fragment implements SearchView.OnQueryTextListener, View.OnClickListener, onItemRecyclerClick, SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private BroadcastingFeedAdapter mAdapter;

    private SQLite sqlite;

    /**
     * The list currently handed to mAdapter; onItemClicked indexes into it by adapter position, so
     * it must be the same list last passed to setData.
     */
    private ArrayList<FeedBroadcasting> data;

    private SearchView mSearchViewFriend;

    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView tvNoBroadcasting;
    private CardView cardViewNoBroadcast;
    private float initialY, finalY;

    private DownloadImage downloadImage;

    /**
     * Set false while a purchase request is in flight; the confirm dialog's buttons and each new
     * item click set it back to true.
     */
    private boolean canStartTransaction = true;

    private PreferencesManager preferencesManager;


    /**
     * Factory that attaches the given arguments before the fragment is added.
     */
    public static FragmentFeedBroadcasting newInstance(Bundle arguments) {
        FragmentFeedBroadcasting f = new FragmentFeedBroadcasting();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sqlite = SQLite.getInstance();

        preferencesManager = new PreferencesManager();

        (new NotificationHandler()).clearBroadcast();

        // A layout manager can be attached to only one recycler view, so a new one is created each
        // time the view is created.
        mLayoutManager = new LinearLayoutManager(getContext());

        downloadImage = new DownloadImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.old_fragment_feed_broadcast, container, false);

        // Without this the framework would not call onCreateOptionsMenu and onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_srl_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_logo_tipon, R.color.blue_logo_tipon, R.color.blue_logo_tipon);
        swipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_broadcasting);

        tvNoBroadcasting = (TextView) rootView.findViewById(R.id.tv_noBroadcasting);

        cardViewNoBroadcast = (CardView) rootView.findViewById(R.id.cardview_no_broadcast);

        cardViewNoBroadcast.setAlpha(1);
        finalY = cardViewNoBroadcast.getY();
        initialY = 0;

        // Tapping the empty-state card retries the server fetch.
        cardViewNoBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAllStreams();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only starts the request; its response arrives later and reaches the adapter through
        // updateUI.
        getAllStreams();

        data = new ArrayList<>();

        // The adapter starts with an empty list; onResume fills it from the store.
        mAdapter = new BroadcastingFeedAdapter(this, data);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * uidBD starts with every stored stream UID and loses each UID the server returns, so after
     * the loop it holds only stale ones. Example: stored {a, b, c}, server returns {b, d}: b
     * leaves the set, d is downloaded and saved, and a and c are deleted.
     */
    private void getAllStreams() {
        final TreeSet<String> uidBD = sqlite.getAllUIDBroadcasting();

        // The current time goes in as a date parameter, so every request URL differs.
        Projectile.start().method(Method.GET)
                .target(Routes.ALL_STREAMS + "?date=" + System.currentTimeMillis())
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stops the swipe spinner as soon as any response arrives.
                        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);

                        try {
                            // Expects data.streams; a missing key or wrong type anywhere throws
                            // JSONException, which skips the remaining streams, the stale-stream
                            // deletion and the UI refresh.
                            JSONArray streamsArray = response.getJSONObject("data").getJSONArray("streams");
                            for (int i = 0; i < streamsArray.length(); i++) {
                                final JSONObject streams = streamsArray.getJSONObject(i);
                                final String streamUid = streams.getString("uid");
                                uidBD.remove(streamUid);

                                // Only UIDs the store does not already report are fetched, so rows
                                // already stored keep their old title, price and thumbnail.
                                if (!sqlite.checkBroadcasting(streamUid)) {
                                    final String imgUrl = "/" + streamUid + "/thumbnail";
                                    final String title = streams.getString("title");
                                    final String userUid = streams.getJSONObject("user").getString("uid");
                                    long streamsTokens = 0;
                                    String tempSessionToken = "", tempSessionId = "";
                                    // A missing tokens key counts as 0, so such a stream is
                                    // treated as free and must carry sessionToken and sessionId or
                                    // the whole parse fails.
                                    if (streams.has("tokens")) {
                                        streamsTokens = streams.getLong("tokens");
                                    }
                                    // free streams carry their session data directly
                                    if (streamsTokens <= 0) {
                                        tempSessionToken = streams.getString("sessionToken");
                                        tempSessionId = streams.getString("sessionId");
                                    }
                                    // For paid streams both stay empty strings until
                                    // commitTransaction fills them in.
                                    final String sessionToken = tempSessionToken;
                                    final String sessionId = tempSessionId;
                                    // The server's long timestamp is stored as its decimal string.
                                    final String date = Long.toString(streams.getLong("date"));

                                    // The file name comes from the stream UID and the current
                                    // time, so every thumbnail download writes a new file.
                                    final DownloadImage.DownloadImageConfiguration config = downloadImage.getConfig("StreamApp/Media/Broadcasting", downloadImage.generator(streamUid + System.currentTimeMillis()), false);

                                    final long finalStreamsTokens = streamsTokens;
                                    // The stream is stored only after its thumbnail downloads; a
                                    // failed or cancelled download leaves it out of the store and
                                    // off the list until a later fetch succeeds.
                                    downloadImage.download(Routes.BROADCASTING + imgUrl, config, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String s, View view) {
                                        }

                                        @Override
                                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                                        }

                                        @Override
                                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                            String internalPath = config.getPath();
                                            // The row keeps both the remote thumbnail path imgUrl
                                            // and the local file path from config.
                                            FeedBroadcasting feedBroadcasting = new FeedBroadcasting(streamUid, sessionId, sessionToken, 0, imgUrl, internalPath, title, "ON", finalStreamsTokens, userUid, false, date);
                                            if (feedBroadcasting.getSessionID() != null && feedBroadcasting.getUid() != null) {
                                                sqlite.insertOrUpdateBroadcasting(feedBroadcasting);
                                                // Each completed thumbnail triggers its own reload
                                                // of the whole list.
                                                updateUI();
                                            }
                                        }

                                        @Override
                                        public void onLoadingCancelled(String s, View view) {
                                        }
                                    });
                                }
                            }
                            // streams stored locally but no longer returned by the server
                            for (String uidStream : uidBD) {
                                sqlite.deleteBroadcasting(uidStream);
                            }
                            // Shows what is stored right now; new streams appear later, one by
                            // one, as their thumbnails complete.
                            updateUI();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                    }
                })
                .fire();
    }

    /**
     * The store read runs on the caller's thread; posting through mRecyclerView runs the adapter
     * and visibility changes on the UI thread whichever thread calls this.
     */
    private void updateUI() {
        data = sqlite.getAllBroadcasting();
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
                // Only the empty-state card is toggled here; the recycler view's visibility is
                // left as it is.
                if (data.size() > 0) {
                    cardViewNoBroadcast.setVisibility(View.GONE);
                } else {
                    cardViewNoBroadcast.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Reloads from the store each time the fragment resumes, so rows saved while it was paused are
     * shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        data = sqlite.getAllBroadcasting();
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
        if (data.size() > 0) {
            cardViewNoBroadcast.setVisibility(View.GONE);
            // Of the methods here, only deleteFeed hides the recycler view; this branch shows it
            // again.
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            cardViewNoBroadcast.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
    }

    /**
     * The framework runs onCreateOptionsMenu before this, which is where mSearchViewFriend is
     * assigned.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mSearchViewFriend.setQuery("", true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only this fragment's search item
        // remains after inflating.
        menu.close();
        menu.clear();
        inflater.inflate(R.menu.menu_search_friend_fragment, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_friend);
        mSearchViewFriend = (SearchView) searchItem.getActionView();

        // Finds SearchView's internal views by their platform id names; the casts require the
        // search button to be an ImageView laid out inside a LinearLayout.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = (ImageView) mSearchViewFriend.findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_search_actionbar);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        // Converts 47 dp to pixels, rounding up: density 2.0 gives 94 px, density 1.5 gives 70.5,
        // which becomes 71 px.
        int px = (int) Math.ceil(47 * logicalDensity);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.height = px;
        params.width = px;
        v.setLayoutParams(params);
        v.setAdjustViewBounds(true);

        EditText et = (EditText) mSearchViewFriend.findViewById(mSearchViewFriend.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        // Typed queries are capped at 15 characters, and onQueryTextChange ignores lengths of 15
        // or more, so a full-length query leaves the list unchanged.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

        mSearchViewFriend.setQueryHint(getString(R.string.search_streaming));
        mSearchViewFriend.setOnQueryTextListener(this);
        // Starts the search view collapsed, with an empty, unfocused query.
        mSearchViewFriend.onActionViewCollapsed();
        mSearchViewFriend.setQuery("", false);
        mSearchViewFriend.clearFocus();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Non-empty text replaces data with the store's matches for it; empty text may restore the
     * full list. Returning false leaves the SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Example: "abc" loads getAllBroadcastingLike("abc"); a 15-character query does nothing.
        if (newText.length() < 15) {
            if (newText.equals("")) {
                // data stays null until onViewCreated runs, and the menu can be set up before
                // that.
                if (this.data != null && sqlite != null) {
                    // The full list is reloaded only when the current list is shorter than the
                    // count returned by getAllBroadcasting().
                    if (data.size() < sqlite.getAllBroadcasting().size()) {
                        data = sqlite.getAllBroadcasting();
                        mAdapter.setData(data);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                data = sqlite.getAllBroadcastingLike(newText);
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
            }
        }
        return false;
    }

    /**
     * Same filtering as onQueryTextChange but with no length check; returns true for non-empty
     * text so the SearchView treats the submit as handled, and false for empty text.
     */
    @Override
    public boolean onQueryTextSubmit(String text) {
        if (text.equals("")) {
            if (data.size() < sqlite.getAllBroadcasting().size()) {
                data = sqlite.getAllBroadcasting();
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
            }
            return false;
        } else {
            data = sqlite.getAllBroadcastingLike(text);
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
            return true;
        }
    }

    /**
     * Event 0 opens or buys the stream; any other event removes it. Removal updates the list and
     * store before the server answers: the item disappears at once and is kept locally with state
     * OFF, and its row is deleted only when the server reports success.
     */
    @Override
    public void onItemClicked(View v, final int pos, int event) {

        final FeedBroadcasting feed = data.get(pos);

        // Reset on every click, so each click gets past the guard in startTransaction.
        canStartTransaction = true;

        if (event == 0) {
            // Committed entries already hold session values; the others need a purchase first.
            if (feed.isCommited()) {
                fireIntentBroadcast(feed);
            } else {
                startTransaction(feed);
            }
        } else {

            // The list item is removed before notifying so adapter positions match the list.
            data.remove(pos);
            mAdapter.notifyItemRemoved(pos);
            feed.setState("OFF");
            sqlite.insertOrUpdateBroadcasting(feed);

            // The route's {uid_stream} placeholder is replaced with this stream's UID.
            Projectile.start().method(Method.PUT)
                    .target(Routes.BROADCASTING_ERASE_STREAM.replace("{uid_stream}", feed.getUid()))
                    .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                    .response(new ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject jsonObject;
                                if (response.has("data"))
                                    jsonObject = response.getJSONObject("data");
                                else
                                    jsonObject = null;
                                // With no data object nothing more happens, and the stored row
                                // stays in state OFF.
                                if (jsonObject == null)
                                    return;
                                boolean success = jsonObject.getBoolean("success");
                                // The UID to delete comes from the response, not from the local
                                // entry.
                                String uid = jsonObject.getJSONObject("stream").getString("uid");
                                if (success) {
                                    sqlite.deleteBroadcasting(uid);
                                    // Shows the empty-state card once the last listed item is
                                    // gone.
                                    if (data.size() == 0)
                                        cardViewNoBroadcast.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(JSONObject error) {
                        }
                    })
                    .fire();
        }
    }

    /**
     * Callers reach this only when isCommited() is true or just after commitTransaction sets the
     * session values, so those values go into the OpenTokConfig sent under the _config_ key.
     */
    private void fireIntentBroadcast(final FeedBroadcasting b) {
        OpenTokConfig config = new OpenTokConfig(b.getUid(), b.getFrom(), b.getTitle(), b.getSessionID(), b.getTokenID(), 1);
        Intent i = new Intent(getContext(), BroadcastingActivity2.class);
        i.putExtra("_config_", config);
        startActivity(i);
    }

    /**
     * First step of a purchase: posts the stream UID and its token price, and on success hands the
     * returned transaction UID to the confirm dialog. canStartTransaction stays false until a
     * dialog button or the next item click resets it.
     */
    private void startTransaction(final FeedBroadcasting feed) {
        if (canStartTransaction) {
            canStartTransaction = false;
            // The price is sent as a decimal string; 25 tokens goes out as "25".
            Projectile.start().method(Method.POST)
                    .target(Routes.TRANSACTIONS_START_BROADCAST)
                    .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                    .body("stream_uid", feed.getUid())
                    .body("amount", "" + feed.getTokens())
                    .response(new ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.has("data")) {
                                try {
                                    JSONObject json = response.getJSONObject("data");
                                    // A data object with neither uid nor error shows nothing, and
                                    // the flag stays false.
                                    if (json.has("uid")) {
                                        String uidTransaction = json.getString("uid");
                                        showSweetAlertToCommitTransaction(uidTransaction, feed); //aqui se confirma o cancela la compra
                                    } else if (json.has("error")) {
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    showUnexpectedError();
                                }

                            } else {
                                showUnexpectedError();
                            }
                        }

                        @Override
                        public void onError(JSONObject error) {
                            try {
                                // The error body is read as dataError.data; any error text other
                                // than the exact wallet message falls through to the type check,
                                // and a missing type key throws and is only logged.
                                JSONObject json = error.getJSONObject("dataError");
                                if (json.getJSONObject("data").getString("error").equals("not Enough tokens on wallet")) {
                                    new SweetAlertDialog(getContext(), 4)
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
                                                    ((MainActivity) getContext()).getTokens();
                                                }
                                            }).show();
                                } else if (json.getJSONObject("data").getString("type").equals("Adult")) {
                                    new SweetAlertDialog(getContext(), 1)
                                            .setTitleText(getActivity().getString(R.string.over_21))
                                            .setContentText(getActivity().getString(R.string.want_to_fill_personal_info))
                                            .setCancelText(getActivity().getString(R.string.sweet_alert_cancel_get_tokens))
                                            .setConfirmText("OK")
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
                                                    ((MainActivity) getContext()).getPersonalInfo();
                                                    sweetAlertDialog.dismiss();
                                                }
                                            }).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .fire();

        }
    }

    /**
     * Second step: PUTs to the start route plus the transaction UID, with the same stream UID and
     * amount. A success of false shows the no-tokens dialog; a content key stores the returned
     * sessionID and sessionToken on the entry and opens the broadcast. A response without data
     * does nothing.
     */
    private void commitTransaction(final String transactionUid, final FeedBroadcasting feed) {
        Projectile.start().method(Method.PUT)
                .target(Routes.TRANSACTIONS_START_BROADCAST + "/" + transactionUid)
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .body("stream_uid", feed.getUid())
                .body("amount", "" + feed.getTokens())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.has("data")) {
                            try {
                                JSONObject jsonData = response.getJSONObject("data");
                                if (jsonData.has("success") && !jsonData.getBoolean("success")) {
                                    //alerta de no enough tokens
                                    showSweetAlertNoTokens();
                                } else if (jsonData.has("content")) {
                                    // f refers to the same object as feed, so these setters and
                                    // the ones below update one entry twice.
                                    FeedBroadcasting f = feed;
                                    f.setCommited(true);
                                    f.setSessionID(jsonData.getString("sessionID"));
                                    f.setTokenID(jsonData.getString("sessionToken"));

                                    feed.setCommited(true);
                                    feed.setSessionID(jsonData.getString("sessionID"));
                                    feed.setTokenID(jsonData.getString("sessionToken"));

                                    if (feed.getSessionID() != null && feed.getUid() != null) {
                                        sqlite.insertOrUpdateBroadcasting(feed);
                                    }
                                    // The broadcast opens even when the store write above is
                                    // skipped.
                                    fireIntentBroadcast(f);
                                } else {
                                    showUnexpectedError();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                showUnexpectedError();
                            }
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
     * Asks the user to confirm paying feed.getTokens() tokens; both buttons set
     * canStartTransaction back to true, and only confirm goes on to commitTransaction.
     */
    private void showSweetAlertToCommitTransaction(final String transactionUid, final FeedBroadcasting feed) {
        new SweetAlertDialog(getContext(), 4)
                .setTitleText(getString(R.string.get_media))
                .setContentText(getString(R.string.get_media_1) + " " + feed.getTokens() + " " + getString(R.string.get_media_2))
                .setCancelText(getString(R.string.sweet_alert_cancel_get_tokens))
                .setConfirmText(getString(R.string.sweet_alert_confirm_get_tokens))
                .setCustomImage(R.drawable.ic_tokens_1)
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        canStartTransaction = true;
                        sweetAlertDialog.dismiss();
                        commitTransaction(transactionUid, feed);
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        canStartTransaction = true;
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Both buttons only dismiss; unlike the wallet-error dialog in startTransaction, confirming
     * here does not call getTokens.
     */
    private void showSweetAlertNoTokens() {
        new SweetAlertDialog(getContext(), 4)
                .setTitleText(getString(R.string.sweet_alert_no_enough_tokens))
                .setContentText(getString(R.string.sweet_alert_get_tokens))
                .setCancelText(getString(R.string.sweet_alert_cancel_get_tokens))
                .setConfirmText(getString(R.string.sweet_alert_confirm_get_tokens))
                .setCustomImage(R.drawable.ic_tokens_1)
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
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

    /**
     * Shared by every purchase step for responses that are missing or cannot be parsed.
     */
    private void showUnexpectedError() {
        Toast.makeText(getContext(), getResources().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemLongClicked(View v, final int pos, int event) {
    }

    /**
     * Adds an entry pushed from outside the fetch, skipping it if any listed entry has the same
     * UID; the check runs against the current list, which may be a search result. Only the
     * in-memory list changes, not the store. Example: with 3 items the new one is inserted at
     * position 3.
     */
    public void newFeed(final FeedBroadcasting feed) {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                boolean a = false;
                for (FeedBroadcasting f : data) {
                    if (f.getUid().equals(feed.getUid())) {
                        a = true;
                        break;
                    }
                }
                if (!a) {
                    data.add(feed);
                    mAdapter.setData(data);
                    mAdapter.notifyItemInserted(data.size() - 1);
                    if (data.size() > 0) {
                        cardViewNoBroadcast.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Reloads the whole list from the store rather than removing one item, so it reflects whatever
     * rows were deleted; when empty it also hides the recycler view.
     */
    public void deleteFeed() {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                data = sqlite.getAllBroadcasting();
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
                if (data.size() > 0) {
                    cardViewNoBroadcast.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    cardViewNoBroadcast.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Same reload as deleteFeed, but when the list is empty the recycler view keeps its current
     * visibility.
     */
    public void viewersFeed() {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                data = sqlite.getAllBroadcasting();
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
                if (data.size() > 0) {
                    cardViewNoBroadcast.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    cardViewNoBroadcast.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Swipe-to-refresh entry point; the response and error handlers in getAllStreams also stop the
     * spinner, so whichever comes first ends it.
     */
    @Override
    public void onRefresh() {
        getAllStreams();
        // stop the refresh indicator even if no response arrives
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 10000);

    }
}
