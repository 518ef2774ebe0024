/*
 * Shows the videos of one profile in a three-column grid, and lets the viewer buy them, open them
 * full screen or, on their own profile, delete them and edit their price or description. onCreate
 * fills the grid from the SQLite copy. onViewCreated and pull-to-refresh fetch the gallery list
 * from the server, and a worker thread rewrites the SQLite rows from it before the result is
 * posted back to the UI thread. A purchase runs in three steps: startTransaction, a confirm
 * dialog, then commitTransaction. The transactionInProgress flag keeps a second purchase or
 * options menu from starting meanwhile. Every change to data is followed by fillMediaPaths, which
 * rebuilds the subset of items the full-screen gallery may open.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage.ContentGallery;
import com.sellelia.tipon.old.adapter.MyRecyclerView;
import com.sellelia.tipon.old.adapter.ProfileAdapter;
import com.sellelia.tipon.old.adapter.ProfileOperationAdapter;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.model.ProfileMedia;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.loadingview.ProgressDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes grid taps and long taps through onItemRecyclerClick, pull-to-refresh through
 * OnRefreshListener, and cannotScroll/canScroll from ProfileAdapter, which lock and unlock
 * scrolling through CustomScrollListener.
 */
public class FragmentProfileTabTwo extends Fragment implements onItemRecyclerClick, SwipeRefreshLayout.OnRefreshListener, ProfileAdapter.allowScrolling {

    private static final String TAG = "FragmentProfileTabTwo";
    /**
     * Request code for the full-screen gallery; onActivityResult only reacts when the result
     * carries this code.
     */
    private static final int GALLERY_ACTIVITY = 999;

    private String profileUid;
    private int mediaType;
    /**
     * Last "data" array taken from a successful gallery response; parseGalleryData writes it and
     * the worker in startDownloadingPictures reads it.
     */
    private JSONArray profilePictures;

    private ProfileAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    /**
     * List behind the grid. It is swapped for a fresh list read from SQLite after each download
     * and each edit, so code holding the old reference sees stale items.
     */
    private ArrayList<ProfileMedia> data;
    /**
     * Only the items the viewer may open (free, bought, or just committed here). A gallery
     * position is an index into this list, not into data.
     */
    private ArrayList<ContentGallery> mediaPaths = new ArrayList<>();

    private MyRecyclerView mRecyclerView;
    private RelativeLayout rlNoPhotos;
    private ProgressBar pbDownloadingMedia;

    private PreferencesManager preferencesManager;
    private SQLite sqLite;

    /**
     * Cleared by cannotScroll, which makes CustomScrollListener undo downward movement, and set
     * again by canScroll.
     */
    private boolean canScroll = true;
    /**
     * Set while a purchase or the delete confirmation is running; taps on priced items and long
     * taps are ignored while it is true. Any sweet alert closing clears it, and so do
     * onBackPressed and the end of each request.
     */
    private boolean transactionInProgress = false;
    private SwipeRefreshLayout srlMyPictures;
    private int initialDataSize;
    /**
     * Uids whose commit request got a response in this fragment. These items open in the gallery
     * even when their local bought flag was not updated. Being a set, the same uid is held once.
     */
    private TreeSet<String> uidForUpdate = new TreeSet<>();

    /**
     * The page and title are stored under their own keys, but onCreate reads back only profileUid
     * and mediaType.
     */
    public static FragmentProfileTabTwo newInstance(int page, String title, String uid, int mediaType) {
        FragmentProfileTabTwo fragmentFirst = new FragmentProfileTabTwo();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        args.putString("profileUid", uid);
        args.putInt("mediaType", mediaType);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only filled when the fragment was built through newInstance; otherwise
        // these lookups fail.
        profileUid = getArguments().getString("profileUid");
        mediaType = getArguments().getInt("mediaType");
        preferencesManager = new PreferencesManager();
        sqLite = SQLite.getInstance();
        // Shows the cached videos at once, before the network list arrives. mediaPaths must be
        // built from this same list so that a tap works before the first download.
        data = sqLite.getProfileVideos(profileUid);
        fillMediaPaths();
        initialDataSize = data.size();
        // The adapter gets the same list object as data. Later replacements go through setData.
        mAdapter = new ProfileAdapter(data, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the photo tab's layout; only the icon and the empty-state text are switched to
        // the video versions.
        View view = inflater.inflate(R.layout.old_fragment_profile_one, container, false);
        mRecyclerView = (MyRecyclerView) view.findViewById(R.id.rv_my_pictures);
        srlMyPictures = (SwipeRefreshLayout) view.findViewById(R.id.srl_my_pictures);
        srlMyPictures.setColorSchemeResources(R.color.blue_logo_tipon, R.color.red, R.color.color_tokens);
        srlMyPictures.setOnRefreshListener(this);
        ImageView ivPictureIcon = (ImageView) view.findViewById(R.id.iv_picture_icon);
        ivPictureIcon.setImageResource(R.drawable.ic_profile_videos);
        TextView tvPhotoAvailable = (TextView) view.findViewById(R.id.tv_photo_available);
        tvPhotoAvailable.setText(getString(R.string.availability_of_videos));
        pbDownloadingMedia = (ProgressBar) view.findViewById(R.id.pb_downloading_media);
        rlNoPhotos = (RelativeLayout) view.findViewById(R.id.rl_no_photos);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter and layout manager are attached here rather than in onCreateView, and the
        // first download starts only after that.
        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // The empty-state check is posted, so it runs after the view is laid out and sees the data
        // list as it is then.
        rlNoPhotos.post(new Runnable() {
            @Override
            public void run() {
                if (data.size() == 0)
                    rlNoPhotos.setVisibility(View.VISIBLE);
                else
                    rlNoPhotos.setVisibility(View.INVISIBLE);
            }
        });
        CustomScrollListener listener = new CustomScrollListener();
        mRecyclerView.setOnScrollListener(listener);
        // Each time the view is created, the server list is fetched again, so the grid is
        // refreshed even if the SQLite copy is current.
        downloadProfileVideos();
    }

    @Override
    public void onItemClicked(View v, final int pos, int event) {
        // Any exception here, such as a stale position past the end of data, is only printed and
        // the tap does nothing.
        try {
            final ProfileMedia pM = data.get(pos);
            boolean pass = true;
            // A uid committed in this session skips the purchase branch even if its price and
            // bought flag still say it must be paid for.
            if (uidForUpdate.contains(pM.getUid())) {
                pass = false;
            }
            // go through this condition if the video was not bought yet
            if (pass && pM.getTokens() > 0 && !pM.isBought() && !preferencesManager.getUserUID().equals(pM.getOwnerUid())) {
                // The purchase only starts when the item costs tokens, is not bought, belongs to
                // someone else and no other transaction is running. If one is running, the tap is
                // dropped, not queued.
                if (!transactionInProgress)
                    startTransaction(pM);
            } else {
                if (isAdded()) {
                    String uid = pM.getUid();
                    // Looks up the tapped uid inside mediaPaths, ignoring case, because the
                    // gallery only holds openable items. For example, with mediaPaths holding uids
                    // A, C and D, tapping D gives position 2. When no entry matches, position ends
                    // equal to the list size.
                    int position = 0;
                    for (ContentGallery cg : mediaPaths) {
                        if (cg.getContentUid().equalsIgnoreCase(uid))
                            break;
                        position++;
                    }
                    Intent i = new Intent(getActivity(), ActivityFullScreenImage.class);
                    i.putParcelableArrayListExtra("gallery", mediaPaths);
                    i.putExtra("profilePicture", true);
                    i.putExtra("position", position);
                    // Tells the gallery whether the viewer is looking at their own profile, by
                    // comparing the shown profile uid with the logged-in user's uid.
                    i.putExtra("isMyProfile", profileUid.equals(preferencesManager.getUserUID()));
                    startActivityForResult(i, GALLERY_ACTIVITY);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // As in FragmentProfileTabOne: the gallery asks for tokens with RESULT_OK.
        if (requestCode == GALLERY_ACTIVITY && resultCode == Activity.RESULT_OK && isAdded()) {
            ((ActivityChatWithTabs) getActivity()).getTokens();
        }
    }

    @Override
    public void onItemLongClicked(View v, int pos, int event) {
        // The options menu opens only on the viewer's own profile, for a valid position, and while
        // no transaction is running.
        if (pos >= 0)
            if (profileUid.equals(preferencesManager.getUserUID()) && !transactionInProgress) {
                showSweetAlertOptions(data.get(pos));
            }
    }

    /**
     * Offline, the spinner is stopped at once. Online, downloadProfileVideos stops it when its
     * request answers or fails.
     */
    @Override
    public void onRefresh() {
        //Do refresh
        if (!NetworkState.isNetworkConnected(getContext()))
            srlMyPictures.setRefreshing(false);
        else
            downloadProfileVideos();
    }

    @Override
    public void cannotScroll() {
        // Called by the adapter. The progress bar stays visible until canScroll is called.
        canScroll = false;
        pbDownloadingMedia.setVisibility(View.VISIBLE);
    }

    @Override
    public void canScroll() {
        canScroll = true;
        pbDownloadingMedia.setVisibility(View.GONE);
    }

    private void startTransaction(final ProfileMedia media) {
        String contentType = "video";
        // Set before the request is sent. Each failure branch below clears it, but on success it
        // stays set while the confirm dialog is open.
        transactionInProgress = true;
        Projectile.start()
                .method(Method.POST)
                .target(Routes.TRANSACTIONS_START)
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .body("content_type", contentType)
                .body("content_uid", media.getUid())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A successful start returns data.uid, the transaction id needed by
                        // commitTransaction. The user must confirm the price before that commit is
                        // sent.
                        if (response.has("data")) {
                            try {
                                JSONObject json = response.getJSONObject("data");
                                if (json.has("uid")) {
                                    String uid = json.getString("uid");
                                    showSweetAlertToCommitTransaction(uid, media);
                                } else if (json.has("error")) {
                                    showUnexpectedError();
                                    transactionInProgress = false;

                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                showUnexpectedError();
                                transactionInProgress = false;
                            }
                        } else {
                            showUnexpectedError();
                            transactionInProgress = false;
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        // The flag is cleared before parsing, so a malformed error body still
                        // frees the grid for another try.
                        transactionInProgress = false;
                        try {
                            // Only an explicit failure of type "Adult" gets a dialog. Any other
                            // type, or a success value of true, shows nothing, and a body without
                            // these keys shows the generic error toast.
                            JSONObject data = error.getJSONObject("dataError").getJSONObject("data");
                            boolean success = data.getBoolean("success");
                            if (!success) {
                                if (data.getString("type").equals("Adult"))
                                    showSweetAlertAdult();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showUnexpectedError();
                        }
                    }
                })
                .fire();
    }

    /**
     * Shown when the server refuses a purchase as adult content. Confirming hands over to the
     * activity's personal-info screen.
     */
    private void showSweetAlertAdult() {
        SweetAlertDialog.OnSweetClickListener listener = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                fillPersonalInfo();
            }
        };
        // Event 5 uses an error-type alert; no media is needed because its text has no price.
        showSweetAlert(null, 5, listener);
    }

    //sweet dialog of delete image
    private void showSweetAlertToDeleteImage(final ProfileMedia profileMedia) {
        SweetAlertDialog.OnSweetClickListener listener = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                deleteProfileMedia(profileMedia);
            }
        };
        // Event 4 is the delete confirmation. The request is only sent from its confirm button.
        showSweetAlert(profileMedia, 4, listener);
    }

    //function to delete this profileMedia
    private void deleteProfileMedia(final ProfileMedia profileMedia) {
        // Sets status 10 on the item and redraws its cell for the length of the request; every
        // failure path below resets it to 11.
        setLoadingStatusAndNotify(profileMedia, 10);
        Projectile.start()
                .method(Method.DELETE)
                .target(Routes.VIDEOS + "/" + profileMedia.getUid())
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a reply whose msg.msg equals "Success" exactly, with case
                            // counted, deletes the item locally. Any other reply goes to the error
                            // path below.
                            if (response.has("msg")) {
                                JSONObject msg = response.getJSONObject("msg");
                                if (msg.has("msg")) {
                                    if (msg.getString("msg").equals("Success")) {
                                        onDeleteConfirmed(profileMedia);
                                        return;
                                    }
                                }
                            }
                            transactionInProgress = false;
                            setLoadingStatusAndNotify(profileMedia, 11);
                            showUnexpectedError();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            transactionInProgress = false;
                            setLoadingStatusAndNotify(profileMedia, 11);
                            showUnexpectedError();
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        transactionInProgress = false;
                        setLoadingStatusAndNotify(profileMedia, 11);
                        showUnexpectedError();
                    }
                })
                .fire();
    }

    //if all went okay, here we delete it from sqlite
    private void onDeleteConfirmed(ProfileMedia profileMedia) {
        // The SQLite row goes first, so a reload from the database will not bring the item back.
        sqLite.deleteProfileMedia(profileMedia.getUid());
        // The position is looked up before removal, because removePosition works by index.
        int position = data.indexOf(profileMedia);
        mAdapter.removePosition(position);
        transactionInProgress = false;
        if (data.size() == 0)
            rlNoPhotos.setVisibility(View.VISIBLE);
        // mediaPaths is rebuilt on the UI thread after the item is removed.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                    fillMediaPaths();
            }
        });
    }

    //we go to activity personal info
    private void fillPersonalInfo() {
        // Assumes the fragment is hosted by ActivityChatWithTabs; the cast fails in any other
        // activity.
        ActivityChatWithTabs activityChatWithTabs = (ActivityChatWithTabs) getContext();
        activityChatWithTabs.fillPersonalInfo();
    }

    private void showSweetAlertToCommitTransaction(final String transactionUid, final ProfileMedia media) {
        SweetAlertDialog.OnSweetClickListener listener = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                commitTransaction(transactionUid, media);
            }
        };
        // Event 0 builds its text from the item's price, so the media must be passed.
        showSweetAlert(media, 0, listener);
    }

    private void commitTransaction(final String transactionUid, final ProfileMedia media) {
        // Status 10 is set before the request; on error it is reset to 11.
        setLoadingStatusAndNotify(media, 10);
        Projectile.start()
                .method(Method.POST)
                .target(Routes.TRANSACTIONS_START + "/" + transactionUid + "/committed")
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .body("content_type", "photo")
                .body("content_uid", media.getUid())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Recorded before the body is checked, so even a reply without content
                        // makes later taps open the item instead of starting another purchase.
                        uidForUpdate.add(media.getUid());
                        if (response.has("data")) {
                            try {
                                JSONObject jsonData = response.getJSONObject("data");
                                if (jsonData.has("content")) {
                                    // The returned object is not read, but the call throws if
                                    // content is not a JSON object, which ends in the catch with
                                    // the generic error.
                                    jsonData.getJSONObject("content");
                                    int position = data.indexOf(media);
                                    media.setBought(true);
                                    sqLite.insertOrUpdateProfileMedia(media);
                                    // Writes the same object back at its own index, so the list
                                    // keeps its order.
                                    data.set(position, media);
                                    // The cached thumbnail and file, plus the image loader's disk
                                    // cache, are dropped. The bought version is then fetched fresh
                                    // instead of reusing the copy cached before purchase.
                                    Utils.deleteCacheFile(media.getThumbnail());
                                    Utils.deleteCacheFile(media.getPath());
                                    DownloadImage.clearDiskCache();
                                    mAdapter.removeDownloadingPicture(media.getUid());
                                    setLoadingStatusAndNotify(media, 11);
                                    transactionInProgress = false;
                                    // Fetches the gallery list again and rebuilds the local cache from it.
                                    fillMediaPaths();
                                    downloadProfileVideos();
                                } else {
                                    showUnexpectedError();
                                    transactionInProgress = false;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                showUnexpectedError();
                                transactionInProgress = false;
                            }
                        } else {
                            transactionInProgress = false;
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        // The flag and the status are reset before the body is read, so the cell
                        // stops loading whatever the error says.
                        transactionInProgress = false;
                        setLoadingStatusAndNotify(media, 11);
                        try {
                            JSONObject json = error.getJSONObject("dataError");
                            if (json.has("data")) {
                                JSONObject jsonData = json.getJSONObject("data");
                                if (jsonData.has("success")) {
                                    if (!jsonData.getBoolean("success")) {
                                        // Only a failure of type "wallet" opens the no-tokens
                                        // dialog. Other failures and a true success value show the
                                        // toast, and a dataError without data shows nothing.
                                        if (jsonData.has("type") && jsonData.getString("type").equals("wallet")) {
                                            showSweetAlertNoTokens(media);
                                        } else {
                                            showUnexpectedError();
                                        }
                                    } else {
                                        showUnexpectedError();
                                    }
                                } else {
                                    showUnexpectedError();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showUnexpectedError();
                        }
                    }
                })
                .fire();
    }

    /**
     * Skipped when the fragment is detached, because getString and the context are not usable
     * then.
     */
    private void showUnexpectedError() {
        if (isAdded())
            Toast.makeText(getContext(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
    }

    //callback for buy
    private void showSweetAlertNoTokens(final ProfileMedia media) {
        SweetAlertDialog.OnSweetClickListener listener = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                // Confirming the no-tokens dialog sends the user to the activity's token purchase;
                // this only happens while the fragment is attached.
                getTokens();
            }
        };
        showSweetAlert(media, 1, listener);

    }

    //callback for buy
    private void getTokens() {
        if (isAdded()) {
            ActivityChatWithTabs activityChatWithTabs = (ActivityChatWithTabs) getActivity();
            activityChatWithTabs.getTokens();
        }
    }

    /**
     * Builds one of the SweetAlert dialogs from an event code. 0 is the purchase price, 1 is not
     * enough tokens, 3 is no connection, 4 is delete and 5 is the adult warning; 2 leaves every
     * text empty. Any other value keeps the empty defaults with the custom-image type. The dialog
     * is shown only while the fragment is attached.
     */
    private void showSweetAlert(ProfileMedia media, int event, SweetAlertDialog.OnSweetClickListener onConfirmListener) {
        if (isAdded()) {
            String title = "";
            String contentText = "";
            String cancelText = "";
            String confirmText = "";
            int customImage = 0;
            int alertType = SweetAlertDialog.CUSTOM_IMAGE_TYPE;
            if (event == 0) {
                title = getString(R.string.get_media);
                // For example, a media costing 5 tokens gives get_media_1, then " 5 ", then
                // get_media_2.
                contentText = getString(R.string.get_media_1) + " " + media.getTokens() + " " + getString(R.string.get_media_2);
                customImage = R.drawable.ic_tokens_1;
                cancelText = getString(R.string.sweet_alert_cancel_get_tokens);
                confirmText = getString(R.string.sweet_alert_confirm_get_tokens);
            } else if (event == 1) {
                title = getString(R.string.sweet_alert_no_enough_tokens);
                contentText = getString(R.string.sweet_alert_get_tokens);
                customImage = R.drawable.ic_tokens_1;
                cancelText = getString(R.string.dialog_cancel);
                confirmText = getString(R.string.sweet_alert_accept);
            } else if (event == 2) {
                title = "";
                contentText = "";
                customImage = 0;
            } else if (event == 3) {
                title = getString(R.string.error);
                contentText = getString(R.string.no_connection);
                customImage = 0;
                alertType = SweetAlertDialog.ERROR_TYPE;
            } else if (event == 4) {
                title = getString(R.string.delete);
                customImage = R.drawable.ic_warning_delete;
                contentText = getString(R.string.delete_confirmation);
                cancelText = getString(R.string.dialog_cancel);
                confirmText = getString(R.string.delete);
            } else if (event == 5) {
                title = getString(R.string.over_21);
                contentText = getString(R.string.want_to_fill_personal_info);
                customImage = 0;
                alertType = SweetAlertDialog.ERROR_TYPE;
                cancelText = getString(R.string.dialog_cancel);
                confirmText = getString(R.string.sweet_alert_accept);
            }
            // The cancel button is always shown, and cancelling clears transactionInProgress.
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), alertType)
                    .setTitleText(title)
                    .setContentText(contentText)
                    .setCancelText(cancelText)
                    .setConfirmText(confirmText)
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            transactionInProgress = false;
                        }
                    });
            // Clears the flag on every close, including the dismiss done by a confirm listener.
            // The flag is therefore already false while a confirmed request is still running.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    transactionInProgress = false;
                }
            });
            // A value of 0 means no custom image, so the alert type's own icon stays.
            if (customImage != 0)
                dialog.setCustomImage(customImage);
            if (onConfirmListener != null)
                dialog.setConfirmClickListener(onConfirmListener);
            dialog.show();
        }
    }

    //download JSON with all user's videos
    public void downloadProfileVideos() {
        // Creates the preferences helper itself if it is missing, so this public method can still
        // build the token header when onCreate has not set the field.
        if (preferencesManager == null)
            preferencesManager = new PreferencesManager();
        Projectile.start()
                .method(Method.GET)
                .target(Routes.GENERAL_VIDEO_GALLERY + profileUid)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both the answer and the error stop the pull-to-refresh spinner. Parsing
                        // runs before the spinner stops, but the rows are stored later on a worker
                        // thread.
                        parseGalleryData(response);
                        srlMyPictures.setRefreshing(false);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        srlMyPictures.setRefreshing(false);
                    }
                })
                .fire();
    }

    //parse data from videos JSON
    private void parseGalleryData(JSONObject response) {
        try {
            if (response.has("msg")) {
                JSONObject msg = response.getJSONObject("msg");
                if (msg.has("msg")) {
                    // Case is ignored here; without a "Success" message and a data array,
                    // profilePictures and the grid stay as they were.
                    if (msg.getString("msg").equalsIgnoreCase("Success")) {
                        if (response.has("data")) {
                            profilePictures = response.getJSONArray("data");
                                startDownloadingPictures();
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    //function to separate it from the UI
    private void startDownloadingPictures() {
        // Copies the current items before the worker starts. The price and purchase comparisons
        // then use the list as it was before the download, even if data is replaced meanwhile.
        final ArrayList<ProfileMedia> previous = new ArrayList<>(data);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Removes every row of type 2 for this profile and re-inserts only what the server
                // sent. Videos missing from the response therefore drop out of the local copy.
                sqLite.deleteAllProfileMediaByType(profileUid, 2);
                int length = profilePictures.length();
                for (int i = 0; i < length; i++) {
                    try {
                        JSONObject json = profilePictures.getJSONObject(i);
                        // Entries without uid or cost are skipped. A cost that is not a whole
                        // number, or a missing tips, description or bought key, throws inside the
                        // try and also skips that entry.
                        if (json.has("uid") && json.has("cost")) {
                            String uid = json.getString("uid");
                            int tokens = Integer.parseInt(json.getString("cost"));
                            JSONObject tips = json.getJSONObject("tips");
                            String description = json.getString("description");
                            int tipsCount = tips.getInt("count");
                            int tipsAmount = tips.getInt("amount");
                            boolean bought = json.getBoolean("bought");
                            String url = Routes.VIDEOS + "/" + uid;
                            String thumbnailName = ManageFolder.myProfileFileNameGenerator(uid, true);
                            // The new row starts with status 11 and a thumbnail path under the
                            // profile videos folder, named from the uid. Its URL is the videos
                            // route plus the uid.
                            ProfileMedia media = new ProfileMedia(uid, profileUid, "TipOn/Media/Videos/Profile/" + thumbnailName, url, 2, tokens, tipsCount, tipsAmount, bought, description, 11);
                            //calculate if price changed
                            ProfileMedia auxiliar = checkTokensChange(media);
                            // When the price changed since the previous list, the cached thumbnail
                            // is deleted. deleteVideo also removes the cached video file, but only
                            // if the item is not bought.
                            if (auxiliar != null) {
                                Utils.deleteCacheFile(auxiliar.getThumbnail());
                                if (isAdded()) {
                                    deleteVideo(auxiliar, bought);
                                }
                            }
                            //calculate if it was bought in the webpage
                            if (bought) {
                                // An item bought elsewhere since the last list loses its cached
                                // thumbnail and the image disk cache. deleteVideo gets bought as
                                // true here, so the cached video file is kept.
                                auxiliar = checkBoughtFromWeb(media);
                                if (auxiliar != null) {
                                    Utils.deleteCacheFile(auxiliar.getThumbnail());
                                    DownloadImage.clearDiskCache();
                                    if (isAdded()) {
                                        deleteVideo(auxiliar, bought);
                                    }
                                }
                            }
                            //insert or update in sqlite
                            sqLite.insertOrUpdateProfileMedia(media);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Reading back from SQLite, instead of using the parsed entries, gives the grid
                // the same rows and order as the database.
                final ArrayList<ProfileMedia> loaded = sqLite.getProfileVideos(profileUid);
                // The rows are read on the worker thread, but data, the adapter and views are only
                // touched inside this post, on the UI thread.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // data now points to the new list, so the list captured as previous and
                        // any list held from before are no longer updated.
                        data = loaded;
                        if (data.size() == 0)
                            rlNoPhotos.setVisibility(View.VISIBLE);
                        else
                            rlNoPhotos.setVisibility(View.INVISIBLE);
                        mAdapter.setData(data);
                        fillMediaPaths();
                    }
                });
            }

            //check for price changes
            private ProfileMedia checkTokensChange(ProfileMedia newProfileMedia) {
                ProfileMedia auxiliar = null;
                // Returns the first earlier item with the same uid and a different price, or null.
                // Earlier items without a uid are skipped. For example, an old price of 3 and a
                // new price of 5 return the old item.
                for (ProfileMedia aux : previous) {
                    if (aux.getUid() != null)
                        if (aux.getUid().equals(newProfileMedia.getUid()))
                            if (aux.getTokens() != newProfileMedia.getTokens()) {
                                auxiliar = aux;
                                break;
                            }
                }
                return auxiliar;
            }

            //check if it was bought in other platforms
            private ProfileMedia checkBoughtFromWeb(ProfileMedia newProfileMedia) {
                // Returns the earlier item only when the new entry is bought and the earlier one
                // was not, so an item already known as bought is not reported again.
                ProfileMedia auxiliar = null;
                for (ProfileMedia aux : previous) {
                    if (aux.getUid() != null)
                        if (aux.getUid().equals(newProfileMedia.getUid()))
                            if (newProfileMedia.isBought() && !aux.isBought()) {
                                auxiliar = aux;
                                break;
                            }
                }
                return auxiliar;
            }

            private void deleteVideo(ProfileMedia auxiliar, boolean bought) {
                // The cached file is looked up as the uid plus ".mp4" in the activity's external
                // cache directory.
                File video = new File(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + auxiliar.getUid() + ".mp4");
                if (video.exists() && !bought)
                    video.delete();
            }
        };
        // The database rewrite runs on a plain background thread; only the posted block inside it
        // touches views.
        new Thread(r).start();
    }

    //make a temporal arraylist to be able to open activity full screen
    private void fillMediaPaths() {
        // A new list is built instead of clearing the old one, so an Intent extra made from the
        // previous list is unaffected.
        mediaPaths = new ArrayList<>();
        for (ProfileMedia actual : data) {
            // Keeps items that are bought, free, or committed in this session. For example, a
            // 5-token unbought item is left out unless its uid is in uidForUpdate, while a free
            // item is always kept.
            if (actual.getTokens() > 0 && actual.isBought() ||
                    actual.getTokens() == 0 || uidForUpdate.contains(actual.getUid())) {
                boolean canSendTokens = false;
                // Sharing is offered only when the viewer owns the profile; sending tokens only
                // for free items on someone else's profile.
                boolean canShare = preferencesManager.getUserUID().equals(profileUid);
                if (actual.getTokens() == 0 && !(preferencesManager.getUserUID().equals(profileUid)))
                    canSendTokens = true;
                Log.i("tipOnAppp", actual.getUrl());
                mediaPaths.add(new ContentGallery(actual.getUrl(), 2,
                        actual.getThumbnail(), canSendTokens, canShare, actual.getUid(),
                        actual.getTipsAmount(), actual.getDescription()));
            }
        }
    }


    /**
     * Changes the status on the object and redraws only its cell. The position comes from indexOf
     * on the current data list.
     */
    private void setLoadingStatusAndNotify(ProfileMedia profileMedia, int status) {
        profileMedia.setStatus(status);
        int position = data.indexOf(profileMedia);
        mAdapter.notifyItemChanged(position);
    }

    /**
     * Public hook that clears the flag, so a purchase or the options menu can start again.
     */
    public void onBackPressed() {
        transactionInProgress = false;
    }

    private void showSweetAlertOptions(final ProfileMedia profileMedia) {
        Holder holder = new ListHolder();
        OnItemClickListener onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialogPlus, Object o, View view, int position) {
                // Menu rows are 0 delete, 1 edit price and 2 edit description, in the order given
                // by ProfileOperationAdapter.
                switch (position) {
                    case 0:
                        // Raised before the confirmation opens, so no tap can start a purchase
                        // while it is showing. The dialog's dismiss listener lowers it again.
                        transactionInProgress = true;
                        dialogPlus.dismiss();
                        showSweetAlertToDeleteImage(profileMedia);
                        break;
                    case 1:
                        dialogPlus.dismiss();
                        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.old_dialog_input_profile_media_data, null, false);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setView(dialogView);
                        final Dialog dialog = builder.create();
                        dialog.show();
                        final EditText etAmount = (EditText) dialogView.findViewById(R.id.et_profile_media_data);
                        etAmount.setText(String.valueOf(profileMedia.getTokens()));
                        etAmount.setSelection(etAmount.getText().toString().length());
                        etAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // Digits only, at most five of them, so the largest price is 99999 and
                        // always fits an int.
                        etAmount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                        Button btnOK = (Button) dialogView.findViewById(R.id.btn_accept);
                        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty field only shows the error and keeps the dialog open.
                                if (etAmount.getText().toString().equals("")) {
                                    etAmount.setError(getResources().getString(R.string.sweet_alert_redeem_error_empty));
                                } else {
                                    etAmount.setError(null);
                                    dialog.dismiss();
                                    // Passing null as the description tells modifyProfileMedia to
                                    // change only the price.
                                    int amount = Integer.parseInt(etAmount.getText().toString());
                                    modifyProfileMedia(profileMedia, amount, null);
                                }
                            }
                        });
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    case 2:
                        dialogPlus.dismiss();
                        View dialogView2 = LayoutInflater.from(getActivity()).inflate(R.layout.old_dialog_input_profile_media_data, null, false);
                        final AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                        builder2.setView(dialogView2);
                        final Dialog dialog2 = builder2.create();
                        dialog2.show();
                        final EditText etAmount2 = (EditText) dialogView2.findViewById(R.id.et_profile_media_data);
                        TextView tvDescription = (TextView) dialogView2.findViewById(R.id.tv_profile_media_description);
                        tvDescription.setText("File Description");
                        etAmount2.setText(profileMedia.getDescription());
                        etAmount2.setSelection(etAmount2.getText().toString().length());
                        etAmount2.setInputType(InputType.TYPE_CLASS_TEXT);
                        // The description is limited to 100 characters and may be left empty.
                        etAmount2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                        Button btnOK2 = (Button) dialogView2.findViewById(R.id.btn_accept);
                        Button btnCancel2 = (Button) dialogView2.findViewById(R.id.btn_cancel);
                        btnOK2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                etAmount2.getText().toString();
                                etAmount2.setError(null);
                                dialog2.dismiss();
                                String description = etAmount2.getText().toString();
                                // -1 as the cost tells modifyProfileMedia to change only the
                                // description.
                                modifyProfileMedia(profileMedia, -1, description);
                            }
                        });
                        btnCancel2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2.dismiss();
                            }
                        });
                        break;
                }
            }
        };
        ProfileOperationAdapter profileOperationAdapter = new ProfileOperationAdapter(getActivity());
        // The operations adapter is switched to its video mode before the DialogPlus list is
        // built.
        profileOperationAdapter.setIsVideo(true);
        DialogPlusBuilder builder = DialogPlus.newDialog(getActivity());
        DialogPlus dialog = builder.setGravity(Gravity.CENTER)
                .setContentHolder(holder)
                .setCancelable(true)
                .setAdapter(profileOperationAdapter)
                .setOnItemClickListener(onItemClickListener)
                .create();
        dialog.show();
    }

    /**
     * Sends a PUT with both cost and description every time. The field not being edited is filled
     * from the current item: cost -1 means a description edit, and a null description means a
     * price edit. The progress dialog has a timeout that closes it if no answer comes.
     */
    private void modifyProfileMedia(final ProfileMedia profileMedia, int cost, String description) {
        final ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.setTimeCancelable(true);
        // The progress dialog is only shown while the fragment is attached, but the request below
        // is sent either way.
        if (!progressDialog.isAdded() && isAdded()) {
            progressDialog
                    .show(getActivity().getSupportFragmentManager(), progressDialog.isTimeCancelable(), new ProgressDialog.TimeOut() {
                        @Override
                        public void timeOut() {
                            if (progressDialog != null) {
                                progressDialog.setTimeCancelable(false);
                                progressDialog.dismiss();
                            }
                        }
                    });
        }
        JSONObject data = new JSONObject();
        try {
            // With cost 7 and no description, the body holds cost 7 and the current description.
            // With -1 and "hi", it holds the current price and "hi".
            if (cost != -1) {
                data.put("cost", cost);
                data.put("description", profileMedia.getDescription());
            }
            if (description != null) {
                data.put("cost", profileMedia.getTokens());
                data.put("description", description);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Projectile.start()
                .method(Method.PUT)
                .target(Routes.VIDEOS + "/" + profileMedia.getUid())
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .body(data)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (progressDialog != null) {
                            progressDialog.setTimeCancelable(false);
                            progressDialog.dismiss();
                        }
                        try {
                            // A reply that does not match what onMediaEdited expects throws
                            // JSONException, which is only printed: no dialog and no error
                            // message.
                            onMediaEdited(response, profileMedia);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (progressDialog != null) {
                            progressDialog.setTimeCancelable(false);
                            progressDialog.dismiss();
                        }
                        try {
                            // Any failure to show the error dialog, for example when detached, is
                            // ignored.
                            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getResources().getString(R.string.error))
                                    .setContentText(getResources().getString(R.string.sweet_alert_no_profile_media_changed))
                                    .setConfirmText(getString(R.string.dialog_ok));
                            dialog.show();
                        } catch (Exception ex) {

                        }
                    }
                })
                .fire();
    }

    /**
     * Applies an edit only when the reply's service is "updateVideo", it has data, and
     * data.success is true. Otherwise nothing changes and no message appears. On success, the cost
     * and description are taken from the server, not from what was typed.
     */
    private void onMediaEdited(final JSONObject responseJsonObject, ProfileMedia profileMedia) throws JSONException {

        if (responseJsonObject.getString("service").equals("updateVideo") && responseJsonObject.has("data")) {
            JSONObject dataJSON = responseJsonObject.getJSONObject("data");
            boolean success = false;
            if (dataJSON.has("success"))
                success = dataJSON.getBoolean("success");
            if (success) {
                int tokens = dataJSON.getInt("cost");
                String description = dataJSON.getString("description");
                profileMedia.setTokens(tokens);
                profileMedia.setDescription(description);
                sqLite.insertOrUpdateProfileMedia(profileMedia);
                // Reloads the whole list from SQLite after saving, so the grid matches the stored
                // rows. The adapter is then given the new list.
                data = sqLite.getProfileVideos(profileUid);
                rlNoPhotos.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data.size() == 0)
                            rlNoPhotos.setVisibility(View.VISIBLE);
                        else
                            rlNoPhotos.setVisibility(View.INVISIBLE);
                    }
                });
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
                // Rebuilt because a new price can move an item into or out of the openable set.
                fillMediaPaths();
                try {
                    SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getResources().getString(R.string.success))
                            .setContentText(getResources().getString(R.string.sweet_alert_profile_media_changed))
                            .setConfirmText(getString(R.string.dialog_ok));
                    dialog.show();
                } catch (Exception ex) {

                }
            }
        }

    }

    /**
     * Puts a placeholder built from a local path at the top of the grid, and hides the empty-state
     * view so it does not cover the placeholder.
     */
    public void addLoadingVideo(String path) {
        if (rlNoPhotos.getVisibility() == View.VISIBLE)
            rlNoPhotos.setVisibility(View.GONE);
        data.add(0, new ProfileMedia(path));
        mAdapter.setData(data);
        mAdapter.notifyItemInserted(0);
    }

    /**
     * Always removes index 0, so it must follow addLoadingVideo before anything else is put at the
     * top. On an empty list it throws.
     */
    public void removeLoadingVideo() {
        data.remove(0);
        mAdapter.setData(data);
        mAdapter.notifyItemRemoved(0);
    }

    /**
     * Plugged into the grid in onViewCreated. Only onScrolled acts; the pause flags and the image
     * loader are not read by it.
     */
    class CustomScrollListener extends RecyclerView.OnScrollListener {

        boolean pauseOnScroll = true;
        boolean pauseOnSettling = true;
        ImageLoader imageLoader;

        public CustomScrollListener() {
        }

        public CustomScrollListener(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While scrolling is locked, any movement with dy of zero or more is stopped and
            // undone. For example, dy 30 triggers scrollBy(0, -30), while a negative dy (moving
            // up) is left alone.
            if (!canScroll) {
                if (dy >= 0) {
                    recyclerView.stopScroll();
                    recyclerView.scrollBy(0, -dy);
                }
            }
        }
    }
}
