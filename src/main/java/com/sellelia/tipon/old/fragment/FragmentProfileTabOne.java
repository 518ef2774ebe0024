/*
 * Shows one profile's photos in a three-column grid, first from rows cached in SQLite and then
 * from the server gallery, which a background thread writes into SQLite before the reloaded list
 * is swapped in on the UI thread. Tapping a priced photo that the viewer has not bought and does
 * not own runs a two-step purchase: startTransaction gets a transaction uid, a confirm dialog
 * follows, and commitTransaction completes it. Any other tap opens ActivityFullScreenImage with
 * mediaPaths. The profile owner can long-press a photo to delete it or change its price or
 * description. data backs the adapter and mediaPaths mirrors it in the same order, so the sync,
 * delete and edit paths rebuild mediaPaths after changing data. transactionInProgress blocks new
 * purchases and owner actions until a request callback, a dialog closing or onBackPressed clears
 * it.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives item taps from the adapter, pull-to-refresh from the SwipeRefreshLayout, and scroll
 * lock and unlock calls from ProfileAdapter through allowScrolling.
 */
public class FragmentProfileTabOne extends Fragment implements onItemRecyclerClick, SwipeRefreshLayout.OnRefreshListener, ProfileAdapter.allowScrolling {

    private static final String TAG = "FragmentProfileTabOne";
    private GridLayoutManager mLayoutManager;
    private MyRecyclerView mRecyclerView;
    private ProfileAdapter mAdapter;
    /**
     * The list handed to ProfileAdapter, so a position here is the same position in the grid. It
     * is replaced wholesale after a server sync or a successful edit, and each replacement is
     * passed back to the adapter with setData.
     */
    private ArrayList<ProfileMedia> data;
    private PreferencesManager preferencesManager;
    private SQLite sqLite;
    private int initialDataSize;
    /**
     * The last gallery array from a successful response; the background thread in
     * startDownloadingPictures reads it after parseGalleryData stores it.
     */
    private JSONArray profilePictures;
    /**
     * One gallery entry per item of data, in the same order, so the tapped position can be passed
     * straight to ActivityFullScreenImage as the start index.
     */
    private ArrayList<ActivityFullScreenImage.ContentGallery> mediaPaths = new ArrayList<ActivityFullScreenImage.ContentGallery>();
    /**
     * Request code for the full-screen gallery; onActivityResult matches it to decide whether to
     * refresh the token balance.
     */
    private static final int GALLERY_ACTIVITY = 999;
    private SwipeRefreshLayout srlMyPictures;
    private ProgressBar pbDownloadingMedia;
    private RelativeLayout rlNoPhotos;
    private int mediaType;
    private String profileUid;
    /**
     * Set by cannotScroll and canScroll from the adapter; CustomScrollListener reads it on every
     * scroll step.
     */
    private boolean canScroll = true;
    /**
     * True while a purchase or a delete is being set up or sent. Clicks and long-clicks are
     * ignored while it is set, and it is cleared on every response path, whenever a SweetAlert
     * dialog from showSweetAlert closes, and by onBackPressed.
     */
    private boolean transactionInProgress = false;


    /**
     * Stores the values in the fragment arguments so they survive recreation; onCreate reads back
     * profileUid and mediaType.
     */
    public static FragmentProfileTabOne newInstance(int page, String title, String profileUid, int mediaType) {
        FragmentProfileTabOne fragmentFirst = new FragmentProfileTabOne();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        args.putString("profileUid", profileUid);
        args.putInt("mediaType", mediaType);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileUid = getArguments().getString("profileUid");
        mediaType = getArguments().getInt("mediaType");
        preferencesManager = new PreferencesManager();
        sqLite = SQLite.getInstance();
        // Cached rows are loaded synchronously so the grid has content before the network request
        // started in onViewCreated returns.
        data = sqLite.getProfileImages(profileUid);
        // preferencesManager must already exist here, because fillMediaPaths compares the
        // logged-in user uid with profileUid for each item.
        fillMediaPaths();
        initialDataSize = data.size();
        if (data == null) {
            data = new ArrayList<ProfileMedia>();
        }
        // The adapter gets the same list object and this fragment as both its click listener and
        // its scroll-lock listener.
        mAdapter = new ProfileAdapter(data, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.old_fragment_profile_one, container, false);
        mRecyclerView = (MyRecyclerView) view.findViewById(R.id.rv_my_pictures);
        srlMyPictures = (SwipeRefreshLayout) view.findViewById(R.id.srl_my_pictures);
        srlMyPictures.setColorSchemeResources(R.color.blue_logo_tipon, R.color.red, R.color.color_tokens);
        srlMyPictures.setOnRefreshListener(this);
        pbDownloadingMedia = (ProgressBar) view.findViewById(R.id.pb_downloading_media);
        rlNoPhotos = (RelativeLayout) view.findViewById(R.id.rl_no_photos);
        // Queued with post so the check runs on the UI thread after the view has been returned;
        // the placeholder appears only when no cached row was found.
        rlNoPhotos.post(new Runnable() {
            @Override
            public void run() {
                if (data.size() == 0) {
                    rlNoPhotos.setVisibility(View.VISIBLE);
                } else {
                    rlNoPhotos.setVisibility(View.INVISIBLE);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Three photos per row.
        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        CustomScrollListener listener = new CustomScrollListener();
        mRecyclerView.addOnScrollListener(listener);
        // A server refresh starts every time the view is created; its result replaces the cached
        // list once it has been written to SQLite.
        downloadProfilePictures();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery that returns RESULT_OK makes the host reload the token balance; isAdded keeps
        // getActivity from being used after the fragment has left its activity. The cast requires
        // the host to be an ActivityChatWithTabs.
        if (requestCode == GALLERY_ACTIVITY && resultCode == Activity.RESULT_OK && isAdded()) {
            ((ActivityChatWithTabs) getActivity()).getTokens();
        }
    }

    @Override
    public void onItemClicked(View v, int pos, int event) {
        try {
            ProfileMedia pM = data.get(pos);
            if (pM.getTokens() > 0 && !pM.isBought() && !TextUtils.equals(pM.getOwnerUid(), preferencesManager.getUserUID())) {
                if (!transactionInProgress) {
                    startTransaction(pM);
                }
            } else {
                Intent i = new Intent(getActivity(), ActivityFullScreenImage.class);
                i.putParcelableArrayListExtra("gallery", mediaPaths);
                i.putExtra("profilePicture", true);
                i.putExtra("position", pos);
                // The gallery is told whether the viewer is looking at their own profile by
                // comparing profileUid with the logged-in uid.
                i.putExtra("isMyProfile", (profileUid.equals(preferencesManager.getUserUID())));
                startActivityForResult(i, GALLERY_ACTIVITY);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemLongClicked(View v, int pos, int event) {
        // Owner options open only for a valid position, only on the viewer's own profile, and only
        // when no purchase or delete is in progress.
        if (pos >= 0) {
            if (profileUid.equals(preferencesManager.getUserUID())) {
                if (!transactionInProgress) {
                    showSweetAlertOptions(data.get(pos));
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the spinner is stopped at once; online, the callbacks of
        // downloadProfilePictures stop it when the request ends.
        if (!NetworkState.isNetworkConnected(getContext())) {
            srlMyPictures.setRefreshing(false);
        } else {
            downloadProfilePictures();
        }
    }

    @Override
    public void cannotScroll() {
        canScroll = false;
        pbDownloadingMedia.setVisibility(View.VISIBLE);
    }

    @Override
    public void canScroll() {
        canScroll = true;
        pbDownloadingMedia.setVisibility(View.GONE);
    }

    /**
     * First step of a purchase. The flag is set before the request so a second tap on a photo is
     * ignored. A response of the form data.uid passes that uid to the confirm dialog. Every other
     * response shape, and any parse error, shows a toast and clears the flag.
     */
    private void startTransaction(final ProfileMedia media) {
        String contentType = "photo";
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
                        // Only the shape data.uid counts as success; anything else is treated as
                        // unexpected.
                        if (response.has("data")) {
                            try {
                                JSONObject json = response.getJSONObject("data");
                                if (json.has("uid")) {
                                    String uid = json.getString("uid");
                                    showSweetAlertToCommitTransaction(uid, media);
                                } else {
                                    showUnexpectedError();
                                    transactionInProgress = false;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                showUnexpectedError();
                                Log.i("APPTIPON", "--> " + ex.getLocalizedMessage());
                                transactionInProgress = false;
                            }
                        } else {
                            showUnexpectedError();
                            Log.i("APPTIPON", "--> " + 1);
                            transactionInProgress = false;
                        }

                    }

                    @Override
                    public void onError(JSONObject error) {
                        // The flag is cleared before the body is parsed, so it is released even
                        // when parsing throws.
                        transactionInProgress = false;
                        try {
                            // Errors are expected under dataError.data. Only an unsuccessful
                            // result of type "Adult" shows a dialog; other well-formed errors show
                            // nothing, and a missing key shows the generic toast.
                            JSONObject dataError = error.getJSONObject("dataError");
                            JSONObject data = dataError.getJSONObject("data");
                            boolean success = data.getBoolean("success");
                            if (!success && data.getString("type").equals("Adult")) {
                                showSweetAlertAdult();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showUnexpectedError();
                            Log.i("APPTIPON", "--> " + ex.getLocalizedMessage());
                        }
                    }
                })
                .fire();
    }

    private void showSweetAlertAdult() {
        // Although named for cancel, this listener is installed as the confirm action of the event
        // 5 dialog: confirming closes it and asks the host activity to open personal info.
        SweetAlertDialog.OnSweetClickListener cancelListener = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                fillPersonalInfo();
            }
        };
        showSweetAlert(null, 5, cancelListener);
    }

    /**
     * Shows the event 4 delete confirmation; only its confirm button sends the DELETE request.
     */
    private void showSweetAlertToDeleteImage(final ProfileMedia profileMedia) {
        SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                deleteProfileMedia(profileMedia);
            }
        };
        showSweetAlert(profileMedia, 4, confirmListener);
    }

    private void showSweetAlertOptions(final ProfileMedia profileMedia) {
        // Builds a DialogPlus list whose rows come from ProfileOperationAdapter; the click handler
        // below treats row 0 as delete, row 1 as a price edit and row 2 as a description edit.
        Holder holder = new ListHolder();
        OnItemClickListener onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialogPlus, Object item, View view, int position) {
                switch (position) {
                    case 0:
                        // The flag is set before the confirmation dialog opens; cancelling or
                        // dismissing that dialog clears it through the listeners added in
                        // showSweetAlert.
                        transactionInProgress = true;
                        dialogPlus.dismiss();
                        showSweetAlertToDeleteImage(profileMedia);
                        break;
                    case 1:
                        dialogPlus.dismiss();
                        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.old_dialog_input_profile_media_data, null, false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setView(dialogView);
                        final Dialog dialog = builder.create();
                        dialog.show();
                        final EditText etAmount = (EditText) dialogView.findViewById(R.id.et_profile_media_data);
                        // The field starts with the current price, with the cursor placed at the
                        // end of the text.
                        etAmount.setText(String.valueOf(profileMedia.getTokens()));
                        etAmount.setSelection(etAmount.getText().toString().length());
                        etAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // Numeric keyboard and at most 5 characters, which keeps the entered
                        // number in the range 0 to 99999.
                        etAmount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                        Button btnOK = (Button) dialogView.findViewById(R.id.btn_accept);
                        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);

                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty field shows an error and leaves the dialog open;
                                // anything else closes it and sends the new price.
                                if (etAmount.getText().toString().equals("")) {
                                    etAmount.setError(getResources().getString(R.string.sweet_alert_redeem_error_empty));
                                } else {
                                    etAmount.setError(null);
                                    dialog.dismiss();
                                    int amount = Integer.parseInt(etAmount.getText().toString());
                                    // A null description marks this as a price-only change.
                                    // Example: entering 250 calls modifyProfileMedia with cost
                                    // 250.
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
                        View dialogView2 = LayoutInflater.from(getContext()).inflate(R.layout.old_dialog_input_profile_media_data, null, false);
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                        builder2.setView(dialogView2);
                        final Dialog descriptionDialog = builder2.create();
                        descriptionDialog.show();
                        final EditText etDescription = (EditText) dialogView2.findViewById(R.id.et_profile_media_data);
                        TextView tvDescription = (TextView) dialogView2.findViewById(R.id.tv_profile_media_description);
                        tvDescription.setText(R.string.file_description);
                        etDescription.setText(profileMedia.getDescription());
                        etDescription.setSelection(etDescription.getText().toString().length());
                        etDescription.setInputType(InputType.TYPE_CLASS_TEXT);
                        // The description may be empty and is cut at 100 characters.
                        etDescription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                        Button btnOKD = (Button) dialogView2.findViewById(R.id.btn_accept);
                        Button btnCancelD = (Button) dialogView2.findViewById(R.id.btn_cancel);

                        btnOKD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                etDescription.setError(null);
                                descriptionDialog.dismiss();
                                String description = etDescription.getText().toString();
                                // Cost -1 marks this as a description-only change;
                                // modifyProfileMedia then sends the current price unchanged.
                                modifyProfileMedia(profileMedia, -1, description);
                            }
                        });
                        btnCancelD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                descriptionDialog.dismiss();
                            }
                        });
                        break;
                }
            }
        };

        DialogPlusBuilder builder = DialogPlus.newDialog(getContext());
        // Centered and cancelable, so tapping outside closes the menu without doing anything.
        DialogPlus dialog = builder.setGravity(Gravity.CENTER)
                .setContentHolder(holder)
                .setCancelable(true)
                .setAdapter(new ProfileOperationAdapter(getContext()))
                .setOnItemClickListener(onItemClickListener)
                .create();
        dialog.show();


    }

    /**
     * Sets status 10 on the row before the DELETE request. Only a response whose msg.msg is
     * exactly "Success" removes the photo; this comparison is case-sensitive, unlike the one in
     * parseGalleryData. Every other response and any error restores status 11, clears the flag and
     * shows a toast.
     */
    private void deleteProfileMedia(final ProfileMedia profileMedia) {
        setLoadingStatusAndNotify(profileMedia, 10);

        Projectile.start()
                .method(Method.DELETE)
                .target(Routes.PHOTOS + "/" + profileMedia.getUid())
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("msg")) {
                                JSONObject msg = response.getJSONObject("msg");
                                if (msg.has("msg")) {
                                    String msgSent = msg.getString("msg");
                                    if (msgSent.equals("Success")) {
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
                            Log.i("APPTIPON", "--> " + ex.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        transactionInProgress = false;
                        setLoadingStatusAndNotify(profileMedia, 11);
                        showUnexpectedError();
                        Log.i("APPTIPON", "--> " + error.toString());
                    }
                })
                .fire();
    }

    /**
     * The row is deleted from SQLite first, then from the adapter. indexOf finds the item through
     * ProfileMedia.equals. mediaPaths is rebuilt on the UI thread.
     */
    private void onDeleteConfirmed(ProfileMedia profileMedia) {
        sqLite.deleteProfileMedia(profileMedia.getUid());
        int position = data.indexOf(profileMedia);
        mAdapter.removePosition(position);
        transactionInProgress = false;
        // Only the empty case is handled here; addLoadingImage or a later sync hides the
        // placeholder again.
        if (data.size() == 0) {
            rlNoPhotos.setVisibility(View.VISIBLE);
        }
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                fillMediaPaths();
            }
        };
        mRecyclerView.post(r);
    }

    /**
     * The cast requires the fragment to be hosted by ActivityChatWithTabs.
     */
    private void fillPersonalInfo() {
        ((ActivityChatWithTabs) getContext()).fillPersonalInfo();
    }

    /**
     * Second purchase step: the event 0 dialog shows the price, and its confirm button commits the
     * transaction uid returned by startTransaction.
     */
    private void showSweetAlertToCommitTransaction(final String transactionUid, final ProfileMedia media) {
        SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                commitTransaction(transactionUid, media);
            }
        };
        showSweetAlert(media, 0, confirmListener);
    }

    /**
     * Sets status 10 on the row, then posts the commit for the same content type and uid that
     * startTransaction used. A response holding data.content marks the photo bought, saves it to
     * SQLite and deletes the cached thumbnail, the cached full file and the image loader disk
     * cache, so the images are fetched again instead of being served from cache. The adapter is
     * then told to stop tracking the download for this uid and the row gets status 11.
     */
    private void commitTransaction(final String transactionUid, final ProfileMedia media) {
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
                        if (response.has("data")) {
                            try {
                                JSONObject jsonData = response.getJSONObject("data");
                                if (jsonData.has("content")) {
                                    JSONObject content = jsonData.getJSONObject("content");
                                    media.setBought(true);
                                    sqLite.insertOrUpdateProfileMedia(media);
                                    Utils.deleteCacheFile(media.getThumbnail());
                                    Utils.deleteCacheFile(media.getPath());
                                    DownloadImage.clearDiskCache();
                                    mAdapter.removeDownloadingPicture(media.getUid());
                                    setLoadingStatusAndNotify(media, 11);
                                    transactionInProgress = false;
                                } else {
                                    showUnexpectedError();
                                    Log.i("APPTIPON", "--> " + 2);
                                    transactionInProgress = false;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                showUnexpectedError();
                                transactionInProgress = false;
                                Log.i("APPTIPON", "--> " + ex.getLocalizedMessage());
                            }
                        } else {
                            // A response without a data key only clears the flag.
                            transactionInProgress = false;
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        // Status and flag are reset before the error body is parsed, so the row is
                        // restored even if parsing fails.
                        transactionInProgress = false;
                        setLoadingStatusAndNotify(media, 11);
                        try {
                            JSONObject json = error.getJSONObject("dataError");
                            if (json.has("data")) {
                                JSONObject jsonData = json.getJSONObject("data");
                                if (jsonData.has("success") && !jsonData.getBoolean("success")) {
                                    // A "wallet" failure opens the dialog that sends the user to
                                    // buy tokens; any other unsuccessful type, or an unsuccessful
                                    // flag that is missing, shows the generic toast. An error with
                                    // no data key shows nothing.
                                    if (jsonData.has("type") && jsonData.getString("type").equals("wallet")) {
                                        showSweetAlertNoTokens(media);
                                    } else {
                                        showUnexpectedError();
                                        Log.i("APPTIPON", "--> " + 3);
                                    }
                                } else {
                                    showUnexpectedError();
                                    Log.i("APPTIPON", "--> " + 4);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showUnexpectedError();
                            Log.i("APPTIPON", "--> " + ex.getLocalizedMessage());
                        }
                    }
                })
                .fire();

    }

    private void showUnexpectedError() {
        Toast.makeText(getContext(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the event 1 dialog; its confirm button opens the host's token screen.
     */
    private void showSweetAlertNoTokens(ProfileMedia media) {
        SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                getTokens();
            }
        };
        showSweetAlert(media, 1, confirmListener);
    }

    /**
     * The cast requires the fragment to be hosted by ActivityChatWithTabs.
     */
    private void getTokens() {
        ((ActivityChatWithTabs) getActivity()).getTokens();
    }


    /**
     * Builds a SweetAlert dialog whose texts and icon depend on event: 0 purchase confirm, 1 not
     * enough tokens, 2 blank, 3 no connection (error type), 4 delete confirm, 5 the over-21
     * personal info prompt (error type). Any other event shows empty texts with the custom image
     * type. Nothing is shown when the fragment is detached, and then transactionInProgress is left
     * unchanged.
     */
    private void showSweetAlert(final ProfileMedia media, int event, SweetAlertDialog.OnSweetClickListener onConfirmListener) {
        if (getActivity() == null || !isAdded()) {
            //Do nothing
        } else {
            String title = "";
            String contentText = "";
            String cancelText = "";
            String confirmText = "";
            int customImage = 0;
            int alertType = SweetAlertDialog.CUSTOM_IMAGE_TYPE;

            if (event == 0) {
                title = getString(R.string.get_media);
                // Example: media with 20 tokens gives the text get_media_1, then 20, then
                // get_media_2, each part joined with a single space. media may be null only for
                // events that do not read it, as showSweetAlertAdult does with event 5.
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
                alertType = SweetAlertDialog.ERROR_TYPE;
                title = getString(R.string.error);
                contentText = getString(R.string.no_connection);
                customImage = 0;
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

            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), alertType)
                    .setTitleText(title)
                    .setContentText(contentText)
                    .setCancelText(cancelText)
                    .setConfirmText(confirmText)
                    .showCancelButton(true);

            // Cancelling closes the dialog and releases the transaction lock.
            dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    transactionInProgress = false;
                }
            });

            // The dismiss listener clears the flag however the dialog closes; because the confirm
            // listeners call dismiss before starting their action, the flag is already false when
            // a confirmed commit or delete begins.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    transactionInProgress = false;
                }
            });

            // Zero keeps the default icon of the alert type.
            if (customImage != 0) {
                dialog.setCustomImage(customImage);
            }

            // Only a non-null listener is installed on the confirm button.
            if (onConfirmListener != null) {
                dialog.setConfirmClickListener(onConfirmListener);
            }

            dialog.show();
        }

    }

    /**
     * Called from outside the fragment to show a new upload at the top of the grid. The
     * placeholder ProfileMedia is built only from a local path and is inserted at index 0 of the
     * shared list before the adapter is notified of that insert.
     */
    public void addLoadingImage(String path) {

        if (rlNoPhotos.getVisibility() == View.VISIBLE) {
            rlNoPhotos.setVisibility(View.GONE);
        }

        data.add(0, new ProfileMedia(path));
        mAdapter.setData(data);
        mAdapter.notifyItemInserted(0);
    }

    /**
     * Removes whatever sits at index 0, so it relies on nothing having been inserted ahead of the
     * placeholder since addLoadingImage; on an empty list remove(0) throws
     * IndexOutOfBoundsException.
     */
    public void removeLoadingImage() {
        data.remove(0);
        mAdapter.setData(data);
        mAdapter.notifyItemRemoved(0);
    }

    /**
     * Public so the host can trigger a sync. preferencesManager is created here if it is still
     * null. Both callbacks stop the refresh spinner, and an error changes nothing else.
     */
    public void downloadProfilePictures() {
        if (preferencesManager == null) {
            preferencesManager = new PreferencesManager();
        }

        Projectile.start()
                .method(Method.GET)
                .target(Routes.GENERAL_PHOTO_GALLERY + profileUid)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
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

    /**
     * Acts only when msg.msg equals "success", ignoring case, and a data array is present; any
     * other response leaves the list as it is, and JSON errors are only printed.
     */
    private void parseGalleryData(JSONObject response) {
        try {
            if (response.has("msg")) {
                JSONObject msg = response.getJSONObject("msg");
                if (msg.has("msg")) {
                    String msgSent = msg.getString("msg");
                    if (msgSent.equalsIgnoreCase("success") && response.has("data")) {
                        profilePictures = response.getJSONArray("data");
                        startDownloadingPictures();
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The snapshot is taken on the calling thread before the worker starts, so the worker compares
     * against the list as it was at sync time. The worker first deletes every cached row of type 1
     * for this profile, then writes back each valid gallery entry, so an entry that fails to parse
     * disappears from the cache until a later sync succeeds.
     */
    private void startDownloadingPictures() {

        final ArrayList<ProfileMedia> oldData = new ArrayList<>(data);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                sqLite.deleteAllProfileMediaByType(profileUid, 1);

                int length = profilePictures.length();
                for (int i = 0; i < length; i++) {
                    try {
                        JSONObject json = profilePictures.getJSONObject(i);
                        // Entries without uid or cost are skipped. A missing tips, bought or
                        // description key throws, and the catch below skips only that entry.
                        if (json.has("uid") && json.has("cost")) {
                            String uid = json.getString("uid");
                            // cost arrives as a string; a non-numeric value throws
                            // NumberFormatException and skips the entry.
                            int tokens = Integer.parseInt(json.getString("cost"));
                            JSONObject tips = json.getJSONObject("tips");
                            boolean bought = json.getBoolean("bought");
                            String description = json.getString("description");
                            int tipsCount = tips.getInt("count");
                            int tipsAmount = tips.getInt("amount");
                            // The full image URL is built from the photo uid. The thumbnail goes
                            // to a generated name under the local profile media folder, and each
                            // row gets type 1 and status 11.
                            String url = Routes.PHOTOS + "/" + uid;
                            String thumbnailName = ManageFolder.myProfileFileNameGenerator(uid, true);
                            ProfileMedia media = new ProfileMedia(uid, profileUid, "TipOn/Media/Images/Profile/" + thumbnailName, url, 1, tokens, tipsCount, tipsAmount, bought, description, 11);
                            // oldData is a copy of the previous list; data is replaced only
                            // after the loop. This is what lets old and new price and bought
                            // state be compared.
                            ProfileMedia auxiliar = checkTokensChanges(media);
                            if (auxiliar != null) {
                                Utils.deleteCacheFile(auxiliar.getPath());
                                Utils.deleteCacheFile(auxiliar.getThumbnail());
                            }
                            // A photo that the server reports as bought but the snapshot held as
                            // not bought also clears the image loader disk cache, so both files
                            // are fetched again.
                            if (bought) {
                                auxiliar = checkBoughtFromWeb(media);
                                if (auxiliar != null) {
                                    DownloadImage.clearDiskCache();
                                    Utils.deleteCacheFile(auxiliar.getPath());
                                    Utils.deleteCacheFile(auxiliar.getThumbnail());
                                }
                            }
                            sqLite.insertOrUpdateProfileMedia(media);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The list is reloaded from SQLite rather than built from the JSON. data, the adapter
                // and the empty view are then updated through post, so these changes run on the
                // UI thread.
                final ArrayList<ProfileMedia> newData = sqLite.getProfileImages(profileUid);
                rlNoPhotos.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newData.size() == 0) {
                            rlNoPhotos.setVisibility(View.VISIBLE);
                        } else {
                            rlNoPhotos.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        data = newData;
                        mAdapter.setData(data);
                        fillMediaPaths();
                    }
                });
            }

            // Returns the first snapshot item with the same uid but a different cost, or null.
            // Example: cached cost 10 and server cost 15 returns the cached item, whose files are
            // then deleted; equal costs or an unknown uid return null. Items with a null uid, such
            // as placeholders from addLoadingImage, are skipped.
            private ProfileMedia checkTokensChanges(ProfileMedia newProfileMedia) {
                ProfileMedia auxiliar = null;
                for (ProfileMedia aux : oldData) {
                    if (aux.getUid() != null) {
                        if (aux.getUid().equals(newProfileMedia.getUid())) {
                            if (aux.getTokens() != newProfileMedia.getTokens()) {
                                auxiliar = aux;
                                break;
                            }
                        }
                    }
                }
                return auxiliar;
            }

            // Returns the snapshot item with the same uid only when the server now says bought and
            // the snapshot said not bought; otherwise null.
            private ProfileMedia checkBoughtFromWeb(ProfileMedia newProfileMedia) {
                ProfileMedia auxiliar = null;
                for (ProfileMedia aux : oldData) {
                    if (aux.getUid() != null) {
                        if (aux.getUid().equals(newProfileMedia.getUid())) {
                            if (newProfileMedia.isBought() && !aux.isBought()) {
                                auxiliar = aux;
                                break;
                            }
                        }
                    }
                }
                return auxiliar;
            }

        };
        // A plain thread runs the SQLite work off the UI thread; only the posted runnables touch
        // views and the adapter.
        new Thread(r).start();
    }

    /**
     * Rebuilds mediaPaths from data in the same order. canShare is true only on the viewer's own
     * profile; canSendTokens is true only for a free photo, cost 0, seen by another user. Example:
     * a visitor sees cost 0 as canSendTokens true, canShare false, and cost 5 as both false; the
     * owner gets canShare true and canSendTokens false for every photo.
     */
    private void fillMediaPaths() {
        mediaPaths = new ArrayList<>();
        boolean canSendTokens, canShare;
        for (ProfileMedia actual : data) {
            canSendTokens = false;
            canShare = preferencesManager.getUserUID().equals(profileUid) ? true : false;
            if (actual.getTokens() == 0 && !preferencesManager.getUserUID().equals(profileUid)) {
                canSendTokens = true;
            }
            mediaPaths.add(new ActivityFullScreenImage.ContentGallery(actual.getUrl(), 0, actual.getThumbnail(), canSendTokens, canShare, actual.getUid(), actual.getTipsAmount(), actual.getDescription()));
        }
    }

    /**
     * Applies the canScroll lock of the enclosing fragment; only onScrolled does any work.
     */
    class CustomScrollListener extends RecyclerView.OnScrollListener {

        ImageLoader imageLoader;
        boolean pauseOnScroll = true; // or false
        boolean pauseOnSettling = true;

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
            // While media is loading, undo any downward scroll
            if (!canScroll) {
                if (dy >= 0) {
                    // Stopping the scroll first ends any fling, then scrollBy reverses the offset
                    // just applied, so the grid stays where it was. A dy of zero also passes this
                    // check.
                    recyclerView.stopScroll();
                    recyclerView.scrollBy(0, -dy);
                }
            }
        }
    }

    /**
     * Changes the status on the object itself, then finds its row through equals and redraws only
     * that row.
     */
    private void setLoadingStatusAndNotify(ProfileMedia profileMedia, int status) {
        profileMedia.setStatus(status);
        int position = data.indexOf(profileMedia);
        mAdapter.notifyItemChanged(position);
    }

    /**
     * Public hook for the host's back handling; it only releases the transaction lock.
     */
    public void onBackPressed() {
        transactionInProgress = false;
    }

    /**
     * Sends a PUT that always carries both cost and description, taking the field not being
     * changed from the current object. Example: cost 250 with a null description sends cost 250
     * and the current description; cost -1 with "hi" sends the current cost and "hi". If both were
     * given, the description branch would overwrite the cost. The local JSONObject named data
     * hides the list field inside this method.
     */
    private void modifyProfileMedia(final ProfileMedia profileMedia, final int cost, String description) {

        final ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.setTimeCancelable(true);

        // The progress dialog is shown only while the fragment is attached; its timeout callback
        // closes it if no response arrives in time.
        if (!progressDialog.isAdded() && isAdded()) {
            progressDialog.show(getActivity().getSupportFragmentManager(), progressDialog.isTimeCancelable(), new ProgressDialog.TimeOut() {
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
                .target(Routes.PHOTOS + "/" + profileMedia.getUid())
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
                            onMediaEdited(response, profileMedia);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // On failure the progress dialog is closed and an error dialog is shown;
                    // exceptions thrown while showing it are ignored.
                    @Override
                    public void onError(JSONObject error) {

                        if (progressDialog != null) {
                            progressDialog.setTimeCancelable(false);
                            progressDialog.dismiss();
                        }

                        try {
                            SweetAlertDialog mSweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getResources().getString(R.string.error))
                                    .setContentText(getResources().getString(R.string.sweet_alert_no_profile_media_changed))
                                    .setConfirmText(getString(R.string.dialog_ok));
                            mSweetAlertDialog.show();
                        } catch (Exception ex) {
                        }

                    }
                })
                .fire();
    }

    /**
     * Accepts only a response whose service is "updatePhoto" and whose data.success is true. Cost
     * and description are taken from the server reply, not from the values sent, then saved and
     * reloaded from SQLite. A missing service, success, cost or description key throws
     * JSONException, which modifyProfileMedia catches.
     */
    private void onMediaEdited(JSONObject responseJsonObject, ProfileMedia profileMedia) throws JSONException {

        String service = responseJsonObject.getString("service");
        if (service.equals("updatePhoto")) {
            if (responseJsonObject.has("data")) {
                JSONObject dataJSON = responseJsonObject.getJSONObject("data");
                boolean success = dataJSON.getBoolean("success");
                if (success) {

                    int tokens = dataJSON.getInt("cost");
                    String description = dataJSON.getString("description");

                    profileMedia.setTokens(tokens);
                    profileMedia.setDescription(description);

                    sqLite.insertOrUpdateProfileMedia(profileMedia);
                    // The list is replaced with a fresh query, so the adapter and mediaPaths
                    // follow the stored rows.
                    data = sqLite.getProfileImages(profileUid);
                    rlNoPhotos.post(new Runnable() {
                        @Override
                        public void run() {
                            if (data.size() == 0) {
                                rlNoPhotos.setVisibility(View.VISIBLE);
                            } else {
                                rlNoPhotos.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    mAdapter.setData(data);
                    mAdapter.notifyDataSetChanged();
                    fillMediaPaths();

                    // Exceptions thrown while showing the success dialog are ignored; the list has
                    // already been updated by then.
                    try {
                        SweetAlertDialog mSweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText(getResources().getString(R.string.success))
                                .setContentText(getResources().getString(R.string.sweet_alert_profile_media_changed))
                                .setConfirmText(getString(R.string.dialog_ok));
                        mSweetAlertDialog.show();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
}
