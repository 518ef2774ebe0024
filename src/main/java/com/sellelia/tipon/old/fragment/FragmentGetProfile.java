/*
 * A dialog shows another user's profile (name, state, picture, up to two photo thumbnails and a
 * price) and lets the user act on the relation with them: pay to get the profile, send, cancel or
 * remove a friendship, and block or unblock. newInstance packs the arguments, onCreate unpacks
 * them and picks up the parent fragment as callback, onCreateView binds the views, and
 * onViewCreated fills them before typeRelation applies the layout for the current relation. A
 * button press shows a progress dialog and posts JSON with a bearer token. A successful reply
 * updates local tables and switches the layout through the call* methods, and any reply or offline
 * check closes the progress dialog. The relation string in friend is the shared state: the
 * handlers read it, and the call* methods rewrite it so the next press acts on the new state.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.mvp.utils.log.TLog;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.loadingview.ProgressDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGetProfile extends DialogFragment {

    String tag = "GETPROFILE.";
    /**
     * The profile on show. Its relation decides what each button does, and callBlocked,
     * callInvited, callFriend and callNothing overwrite it after a successful request.
     */
    private Friend friend;
    private DownloadImage downloadImage;
    private PreferencesManager preferencesManager;
    private ProgressDialog progressDialog;
    private UpdateNetwork updateNetwork;
    /**
     * The last toast shown, kept so showToast can cancel it before showing the next one.
     */
    private Toast toast;

    /**
     * Set once the user starts any action. onDestroyView uses it to choose between reloadSearch
     * and defaultClickWindow.
     */
    private boolean interaction = false;

    private int position;
    /**
     * Photo ids for the two thumbnails, where an empty string means no photo. onViewCreated calls
     * equals on both, so neither may be null.
     */
    private String url1, url2;

    /**
     * These fields are bound in onCreateView and set to null in onDestroyView, so they can only be
     * used between those two calls.
     */
    @Bind(R.id.civ_profile) CircularImageView ivProfile;
    @Bind(R.id.tv_username) TextView tvUsername;
    @Bind(R.id.tv_user_status) TextView tvStatus;

    @Bind(R.id.llCost) LinearLayout llCost;
    @Bind(R.id.tv_cost) TextView tvCost;

    @Bind(R.id.iv_picture_icon) ImageView ivPictureIcon;
    @Bind(R.id.tv_photo_available) TextView tvPhotoAvailable;

    @Bind(R.id.iv_image_one) ImageView ivImageOne;
    @Bind(R.id.iv_image_two) ImageView ivImageTwo;

    @Bind(R.id.tv_cancel_request) TextView tvRequestMessage;
    @Bind(R.id.ll_btn_two) LinearLayout llBtnTwo;

    @Bind(R.id.et_message) EditText etMessage;

    @Bind(R.id.tv_type_relation) TextView tvRelation;
    @Bind(R.id.iv_relation_icon) ImageView ivRelation;

    @Bind(R.id.ib_button_one) ImageView ibButtonOne;
    @Bind(R.id.ib_button_two) ImageView ibButtonTwo;
    @Bind(R.id.ib_button_three) ImageView ibButtonThree;

    @Bind(R.id.ll_btn_one) LinearLayout llBtnOne;
    @Bind(R.id.ll_btn_three) LinearLayout llBtnThree;

    @Bind(R.id.tv_block_user) TextView tvBlockUser;

    /**
     * onDestroyView calls this without a null check, so the parent fragment must implement
     * callbackGet.
     */
    private callbackGet callback;

    /**
     * The parent fragment's hooks. reloadSearch runs when the dialog closes after an action was
     * started, and defaultClickWindow runs when it closes without one.
     */
    public interface callbackGet{

        void defaultClickWindow();
        void reloadSearch();

    }

    /**
     * Called from onCreate with getParentFragment(). A fragment of another type leaves callback
     * unchanged because the ClassCastException is swallowed, and a null parent sets callback to
     * null.
     */
    public void onAttachFragment(Fragment fragment) {
        try {
            callback = (FragmentGetProfile.callbackGet) fragment;
        } catch (ClassCastException e) {
        }
    }

    /**
     * The values go into the arguments Bundle under "friend", "url1", "url2" and "pos", the same
     * keys onCreate reads back, so they survive the fragment being recreated.
     */
    public static FragmentGetProfile newInstance(Friend fr, String url1, String url2, int pos) {

        Bundle b = new Bundle();
        b.putParcelable("friend", fr);
        b.putString("url1", url1);
        b.putString("url2", url2);
        b.putInt("pos", pos);

        FragmentGetProfile frag = new FragmentGetProfile();
        frag.setArguments(b);
        return frag;

    }

    /**
     * Handles taps on the three buttons. Button one buys the profile after a confirm prompt,
     * button two invites, denies or unfriends depending on the relation, and button three toggles
     * the block.
     */
    @OnClick(value = {R.id.ib_button_one, R.id.ib_button_two, R.id.ib_button_three})
    public void acctionForButtons(View v) {

        switch (v.getId()) {

            case R.id.ib_button_one:

                // A price of 0 makes this tap do nothing; onViewCreated also hides this button's
                // container in that case.
                if(friend.getPrice() > 0) {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                            .setTitleText(getString(R.string.get_media))
                            .setContentText(getString(R.string.get_media_friend) +
                                    " " + friend.getPrice() + " " +
                                    getString(R.string.get_media_2))
                            .setCancelText(getString(R.string.sweet_alert_cancel_get_tokens))
                            .setConfirmText(getString(R.string.sweet_alert_confirm_get_tokens))
                            .setCustomImage(R.drawable.ic_tokens_1)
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
                                    // The progress dialog is shown before the request so that
                                    // stopDialog in the response callbacks has something to close.
                                    callDialog();
                                    interaction = true;
                                    getProfileProposed();

                                }
                            })
                            .show();
                }
                break;

            case R.id.ib_button_two:

                // This is set before the relation check, so even cancelling the unfriend prompt
                // counts as an interaction when the dialog closes.
                interaction = true;
                // "Invited" means a request is pending with this user, so the button denies it.
                if(friend.getRelation().equals("Invited")) {

                    callDialog();
                    denyFriend();

                } else if (friend.getRelation().equals("Friends")) {

                    // For "Friends" the removal needs a confirmation. deleteFriend runs without
                    // callDialog, and its offline branch therefore skips stopDialog.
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

                                    deleteFriend();
                                }
                            })
                            .show();

                } else {

                    // Every other relation (for example "Not" or "Waiting") sends a friend request
                    // that carries the typed message.
                    callDialog();
                    String message = etMessage.getText().toString();
                    addUser(message);

                }
                break;

            case R.id.ib_button_three:

                // The same button unblocks when the relation is "Blocked" and blocks in every
                // other case.
                callDialog();
                interaction = true;
                if(friend.getRelation().equals("Blocked")) {
                    unBlocksUser();
                } else {
                    blocksUser();
                }

                break;

            default:
                break;

        }

    }

    /**
     * Long-press hints. Each button shows the toast that describes what a tap would do for the
     * current relation, and returning true stops a tap from following.
     */
    @OnLongClick(value = {R.id.ib_button_one, R.id.ib_button_two, R.id.ib_button_three})
    public boolean actionLongForButtons(View v) {

        switch (v.getId()) {

            case R.id.ib_button_one:

                showToast(R.string.get_profle);

                break;

            case R.id.ib_button_two:

                // These relation checks mirror those in acctionForButtons, so the hint matches the
                // action.
                if(friend.getRelation().equals("Invited")) {

                    showToast(R.string.msg_cancel_request);

                } else if (friend.getRelation().equals("Friends")) {

                    showToast(R.string.msg_delete_friend);

                } else {

                    showToast(R.string.msg_send_request);

                }
                break;

            case R.id.ib_button_three:

                showToast(R.string.msg_block_friend);

                break;

            default:
                break;

        }

        return true;

    }

    /**
     * Builds a plain Dialog without a title around an empty RelativeLayout. DialogFragment later
     * sets the view from onCreateView as the dialog's content in place of that layout.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        RelativeLayout root = new RelativeLayout(getContext());
        root.setLayoutParams(params);

        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // This second call overrides the white background set above, so the window is transparent
        // and only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The callback is resolved before the arguments are read, so it is in place for the whole
        // lifetime of the dialog.
        onAttachFragment(getParentFragment());

        Bundle args = getArguments();
        // friend and both urls must come from these arguments, because onViewCreated uses them
        // without null checks.
        if (args != null) {

            friend = args.getParcelable("friend");
            url1 = args.getString("url1");
            url2 = args.getString("url2");
            position = args.getInt("pos");

        }

        // These helpers are created once here and shared by all the request methods and image
        // loading below.
        downloadImage = new DownloadImage();
        preferencesManager = new PreferencesManager();

        progressDialog = new ProgressDialog();
        // The progress dialog cannot be dismissed by the user, so only stopDialog closes it while
        // a request is running.
        progressDialog.setCancelable(false);

        updateNetwork = new UpdateNetwork(getContext());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.old_fragment_get_profile, container, false);
        // Binding has to happen here, before onViewCreated reads the bound fields.
        ButterKnife.bind(this, rootView);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        tvUsername.setText(friend.getUsername());
        tvStatus.setText(friend.getState());

        // When there is nothing to buy (price 0) or the users are already friends, the cost row
        // and button one are hidden. The two remaining containers each get a 25-pixel inner margin
        // so they are spaced apart.
        if(friend.getPrice() == 0 || friend.getRelation().equals("Friends")) {

            // The cast requires these containers to sit inside a LinearLayout in the layout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llBtnThree.getLayoutParams();
            params.setMargins(0, 0, 25, 0);
            llBtnThree.setLayoutParams(params);

            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) llBtnTwo.getLayoutParams();
            params1.setMargins(25, 0, 0, 0);
            llBtnTwo.setLayoutParams(params1);

            llCost.setVisibility(View.GONE);
            llBtnOne.setVisibility(View.GONE);

        } else {

            tvCost.setText(String.valueOf(friend.getPrice()));

        }

        // The picture is first looked up as a cached file named by generator(username) under
        // rootPath. If that file is missing, the web photo URL is used, and if the URL is empty a
        // placeholder image is shown. An existing file therefore means no network fetch.
        String nameImage = downloadImage.generator(friend.getUsername());
        String imagePath = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;

        File file = new File(imagePath);
        if(file.exists()) {

            downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, ivProfile);

        } else {

            // getPhotoUrl must not be null, because equals is called on it; an empty string means
            // the user has no photo.
            if(!friend.getPhotoUrl().equals("")) {

                downloadImage.showFromWeb(friend.getPhotoUrl(), ivProfile, true);

            } else {

                ivProfile.setImageResource(R.drawable.ic_nothing_search);

            }

        }

        // With both ids empty, only the "no photo" text and icon appear. Otherwise each non-empty
        // id loads PHOTOS + "/" + id + "/thumbnail" (id "abc" gives PHOTOS/abc/thumbnail), and the
        // view for an empty id is hidden.
        if(url1.equals("") && url2.equals("")) {

            tvPhotoAvailable.setVisibility(View.VISIBLE);
            ivPictureIcon.setVisibility(View.VISIBLE);

        } else {

            TLog.d("DEVDEV", url1);
            TLog.d("DEVDEV", url2);

            if(!url1.equals("")) {

                downloadImage.showFromWeb(Routes.PHOTOS + "/" + url1 + "/thumbnail", ivImageOne, false);

            } else {

                ivImageOne.setVisibility(View.GONE);

            }

            if(!url2.equals("")) {

                downloadImage.showFromWeb(Routes.PHOTOS + "/" + url2 + "/thumbnail", ivImageTwo, false);

            } else {

                ivImageTwo.setVisibility(View.GONE);

            }

        }

        // This runs last because typeRelation also applies the relation's layout through the call*
        // methods. Its returned label then replaces the raw relation text that those methods
        // wrote. For "Invited", callInvited also closes the dialog.
        tvRelation.setText(typeRelation(friend.getRelation()));

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Views are unbound before the parent is notified, so neither callback may touch this
        // fragment's views.
        ButterKnife.unbind(this);

        if(interaction) {
            callback.reloadSearch();
        } else {
            callback.defaultClickWindow();
        }

    }

    /**
     * Sends a friend request. It POSTs friendId, status "invite" and the message to
     * CONTACTS_ACTION. On success it removes the user from the local manage table, refreshes
     * contacts and MainActivity's manage count, switches to the invited layout (which closes the
     * dialog) and stops the progress dialog. On error or when offline it only stops progress,
     * adding an alert when offline. The other request methods follow the same shape.
     */
    private void addUser(String message) {

        try {

            if(NetworkState.isNetworkConnected(getContext())) {

                JSONObject json = new JSONObject();
                json.put("friendId", friend.getUid());
                json.put("status", "invite");
                json.put("request_message", message);

                // The stored token is sent as a Bearer Authorization header, the same way in every
                // request below.
                String token = preferencesManager.getDeprecatedToken();
                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {

                                SQLite.getInstance().deleteFromManageTable(friend.getUid());

                                updateNetwork.UpdateContacts();
                                ((MainActivity) getContext()).updateManageCount();
                                callInvited();

                                stopDialog();

                            }

                            @Override
                            public void onError(JSONObject error) {

                                stopDialog();

                            }
                        })
                        .fire();

            } else {

                stopDialog();
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.no_connection))
                        .show();

            }

        } catch (JSONException e) {
        }

    }

    /**
     * Blocks the user by POSTing status "block". On success it refreshes both the contacts and the
     * manage lists and switches to the blocked layout, which hides the message field and buttons
     * one and two and turns button three into unblock.
     */
    private void blocksUser() {

        try {

            if(NetworkState.isNetworkConnected(getContext())) {

                JSONObject json = new JSONObject();
                json.put("friendId", friend.getUid());
                json.put("status", "block");

                String token = preferencesManager.getDeprecatedToken();
                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {

                                updateNetwork.UpdateContacts();
                                updateNetwork.UpdateManage();
                                callBlocked();

                                stopDialog();

                            }

                            @Override
                            public void onError(JSONObject error) {

                                stopDialog();

                            }
                        })
                        .fire();

            } else {

                stopDialog();
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.no_connection))
                        .show();

            }

        } catch (JSONException e) {
        }

    }

    /**
     * Unblocks by POSTing status "unblock". On success it refreshes contacts and closes the dialog
     * instead of switching the layout.
     */
    private void unBlocksUser() {

        try {

            if(NetworkState.isNetworkConnected(getContext())) {

                JSONObject json = new JSONObject();
                json.put("friendId", friend.getUid());
                json.put("status", "unblock");

                String token = preferencesManager.getDeprecatedToken();
                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {

                                updateNetwork.UpdateContacts();

                                stopDialog();
                                // The progress dialog is stopped before this dialog closes, so it
                                // does not stay on screen after it.
                                getDialog().dismiss();

                            }

                            @Override
                            public void onError(JSONObject error) {

                                stopDialog();

                            }
                        })
                        .fire();

            } else {

                stopDialog();
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.no_connection))
                        .show();

            }

        } catch (JSONException e) {
        }

    }

    /**
     * Ends a friendship by POSTing status "unfriend". On success it deletes the friend from the
     * local table, refreshes contacts and resets the layout to no relation, so button two then
     * offers a new invite.
     */
    public void deleteFriend() {

        try {

            if(NetworkState.isNetworkConnected(getContext())) {

                JSONObject json = new JSONObject();
                json.put("friendId", friend.getUid());
                json.put("status", "unfriend");

                String token = preferencesManager.getDeprecatedToken();
                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {

                                SQLite.getInstance().deleteFriend(friend.getUid());

                                updateNetwork.UpdateContacts();
                                callNothing();

                                stopDialog();

                            }

                            @Override
                            public void onError(JSONObject error) {

                                stopDialog();

                            }
                        })
                        .fire();

            } else {

                // This path was reached without callDialog, so unlike the other offline branches
                // there is no progress dialog to stop.
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.no_connection))
                        .show();

            }

        } catch (JSONException e) {
        }

    }

    /**
     * Declines a pending request by POSTing status "deny". On success it removes the user from the
     * manage table, refreshes the manage list and MainActivity's count, and resets the layout to
     * no relation.
     */
    public void denyFriend() {

        try {

            if(NetworkState.isNetworkConnected(getContext())) {

                JSONObject json = new JSONObject();
                json.put("friendId", friend.getUid());
                json.put("status", "deny");

                String token = preferencesManager.getDeprecatedToken();
                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {

                                SQLite.getInstance().deleteFromManageTable(friend.getUid());

                                updateNetwork.UpdateManage();
                                ((MainActivity) getContext()).updateManageCount();
                                callNothing();

                                stopDialog();

                            }

                            @Override
                            public void onError(JSONObject error) {

                                stopDialog();

                            }
                        })
                        .fire();

            } else {

                stopDialog();
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.no_connection))
                        .show();

            }

        } catch (JSONException e) {
        }

    }

    /**
     * First step of buying the profile: POSTs friendId to TRANSACTION_CONTACTS. A success hands
     * the reply to getProfileCommited with the progress dialog still open. An error is first
     * turned into an alert by processError.
     */
    private void getProfileProposed() {

        try {

            if (NetworkState.isNetworkConnected(getContext())) {

                JSONObject json = new JSONObject();
                json.put("friendId", friend.getUid());

                String token = preferencesManager.getDeprecatedToken();
                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.TRANSACTION_CONTACTS)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {

                                getProfileCommited(response);

                            }

                            @Override
                            public void onError(JSONObject error) {

                                processError(error);
                                stopDialog();

                            }
                        })
                        .fire();

            } else {

                stopDialog();
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.no_connection))
                        .show();

            }

        } catch (JSONException e) {
        }

    }

    /**
     * Second step: reads data.amount and data.uid from the first reply and PUTs friendId and
     * amount to TRANSACTION_CONTACTS + uid + "/committed". No separator is added, so uid "t1"
     * gives TRANSACTION_CONTACTS + "t1/committed". If data, amount or uid is missing, the
     * JSONException is caught and no commit is sent.
     */
    private void getProfileCommited(JSONObject response) {

        try {

            JSONObject json = new JSONObject();
            json.put("friendId", friend.getUid());
            json.put("amount", response.getJSONObject("data").getString("amount"));

            String token = preferencesManager.getDeprecatedToken();
            Projectile.start()
                    .method(Method.PUT)
                    .target(Routes.TRANSACTION_CONTACTS + response.getJSONObject("data").getString("uid") + "/committed")
                    .body(json)
                    .header("Authorization", "Bearer " + token)
                    .response(new ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // Progress and this dialog close before the success alert appears, so
                            // the alert is the only thing left on screen.
                            stopDialog();
                            getDialog().dismiss();

                            new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(getString(R.string.sweet_alert_get_profile_title))
                                    .setContentText(getString(R.string.sweet_alert_get_profile_context))
                                    .setConfirmText(getString(R.string.sweet_alert_get_profile_ok))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                        }
                                    })
                                    .show();

                        }

                        @Override
                        public void onError(JSONObject error) {

                            stopDialog();
                            processError(error);

                        }
                    })
                    .fire();

        } catch (JSONException e) {
        }

    }

    /**
     * Maps the relation to its localized label and applies the matching layout. "Blocked",
     * "Invited" and "Friends" run their call* method, "Waiting" only sets the label, and any other
     * value runs callNothing and gets an empty label. The icon is picked from the original
     * argument even after callNothing has rewritten it to "Not".
     */
    private String typeRelation(String relation) {

        String type = "";

        if(relation.equals("Blocked")) {

            type = getString(R.string.blocked_friend);
            callBlocked();

        } else if(relation.equals("Invited")) {

            type = getString(R.string.invited_friend);
            callInvited();

        } else if(relation.equals("Waiting")) {

            type = getString(R.string.waiting_friend);

        } else if(relation.equals("Friends")) {

            type = getString(R.string.friends_friend);
            callFriend();

        } else {

            callNothing();

        }

        ivRelation.setImageResource(relationIcon(relation));

        return type;

    }

    /**
     * Only "Blocked" and "Friends" have their own icons; every other relation falls back to the
     * no-friendship icon.
     */
    private int relationIcon(String relation) {

        int icon = R.drawable.ic_friendship_none;

        if(relation.equals("Blocked")) {

            icon = R.drawable.ic_friendship_blocked;

        } else if(relation.equals("Friends")) {

            icon = R.drawable.ic_friendship_active;

        }

        return icon;

    }

    /**
     * Cancelling the previous toast means repeated long presses replace the hint instead of
     * queueing behind it.
     */
    private void showToast(int res) {

        if(toast != null)
            toast.cancel();

        toast = Toast.makeText(getContext(), res, Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Writing "Blocked" into friend makes the next tap on button three unblock. The message field
     * and buttons one and two are hidden, and button three's label and icon change to unblock.
     */
    private void callBlocked() {

        friend.setRelation("Blocked");
        ivRelation.setImageResource(relationIcon("Blocked"));
        ivRelation.setVisibility(View.VISIBLE);

        tvRelation.setVisibility(View.VISIBLE);
        tvRelation.setText(friend.getRelation());

        etMessage.setVisibility(View.GONE);
        llBtnTwo.setVisibility(View.GONE);

        llBtnOne.setVisibility(View.GONE);
        tvBlockUser.setText(getString(R.string.unblock_string));
        ibButtonThree.setImageDrawable(getResources().getDrawable(R.drawable.ic_unblock));

    }

    /**
     * Writing "Invited" makes the next tap on button two deny the request, with its label and icon
     * changed to cancel. The block button is hidden, and the method ends by closing the dialog.
     */
    private void callInvited() {

        friend.setRelation("Invited");
        ivRelation.setImageResource(relationIcon("Invited"));
        ivRelation.setVisibility(View.VISIBLE);

        tvRelation.setVisibility(View.VISIBLE);
        tvRelation.setText(friend.getRelation());

        etMessage.setVisibility(View.GONE);
        llBtnThree.setVisibility(View.GONE);

        llBtnTwo.setVisibility(View.VISIBLE);
        tvRequestMessage.setText(getString(R.string.cancel_request));
        ibButtonTwo.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_request_context));

        getDialog().dismiss();

    }

    /**
     * Only the message field is hidden here. Button two becomes delete and button three block, and
     * the hiding of button one for friends is done in onViewCreated.
     */
    private void callFriend() {

        friend.setRelation("Friends");
        ivRelation.setImageResource(relationIcon("Friends"));
        ivRelation.setVisibility(View.VISIBLE);

        tvRelation.setVisibility(View.VISIBLE);
        tvRelation.setText(friend.getRelation());

        etMessage.setVisibility(View.GONE);

        tvRequestMessage.setText(getString(R.string.delete));
        tvBlockUser.setText(getString(R.string.block_string));
        ibButtonTwo.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_friend_context));
        ibButtonThree.setImageDrawable(getResources().getDrawable(R.drawable.ic_block_user));

    }

    /**
     * Writing "Not" matches none of the relation checks, so button two sends an invite and button
     * three blocks. The cost row and button one reappear only when the price is not 0.
     */
    private void callNothing() {

        friend.setRelation("Not");
        ivRelation.setImageResource(relationIcon("Not"));
        ivRelation.setVisibility(View.GONE);

        tvRelation.setVisibility(View.GONE);
        tvRelation.setText("");

        if(friend.getPrice() == 0) {

            llCost.setVisibility(View.GONE);
            llBtnOne.setVisibility(View.GONE);

        } else {

            llCost.setVisibility(View.VISIBLE);
            llBtnOne.setVisibility(View.VISIBLE);
            tvCost.setText(String.valueOf(friend.getPrice()));

        }

        etMessage.setVisibility(View.VISIBLE);
        ibButtonTwo.setVisibility(View.VISIBLE);
        llBtnThree.setVisibility(View.VISIBLE);

        tvRequestMessage.setText(getString(R.string.addUser1));
        tvBlockUser.setText(getString(R.string.block_string));
        ibButtonTwo.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_friend_context));
        ibButtonThree.setImageDrawable(getResources().getDrawable(R.drawable.ic_block_search));

    }

    private void callDialog() {

        // The progress dialog is shown only while this fragment is attached and only if it is not
        // already added, so pressing twice does not add it twice.
        if (isAdded() && !progressDialog.isAdded()) {

            progressDialog.show(getActivity().getSupportFragmentManager(), null);

        }

    }

    private void stopDialog() {

        // Any exception from dismiss is ignored, so this can be called whether or not the progress
        // dialog is showing.
        if(progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Picks an alert from dataError.data.type. "relation" shows the existing-relation alert,
     * "wallet" the not-enough-tokens alert, and any other type the generic error. Without a data
     * object no alert appears. A data object without a type leaves type null, the string switch
     * then throws, and the catch ends the method silently.
     */
    private void processError(JSONObject error) {

        try {

            String type = null;

            JSONObject jsonError = error.getJSONObject("dataError");
            JSONObject jsonData = null;

            if (jsonError.has("data"))
                jsonData = jsonError.getJSONObject("data");

            if (jsonData != null) {

                if (jsonData.has("type"))
                    type = jsonData.getString("type");

                switch (type) {

                    case "relation": showRelationSweetAlert(); break;
                    case "wallet": showNoTokensSweetAlert(); break;
                    default: showServerIssuesAlert(); break;

                }

            }

        } catch (Exception e) {
        }

    }

    /**
     * Confirming asks MainActivity to start getting tokens and then closes this dialog, while
     * Cancel only closes the alert.
     */
    private void showNoTokensSweetAlert() {

        new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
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
                        getDialog().dismiss();

                    }
                })
                .show();

    }

    /**
     * Confirming closes both the alert and this dialog.
     */
    private void showRelationSweetAlert() {

        new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(getString(R.string.sweet_alert_existing_relation))
                .setContentText(getString(R.string.sweet_alert_check_relation_again))
                .setConfirmText(getString(R.string.sweet_alert_accept))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                        sweetAlertDialog.dismiss();
                        getDialog().dismiss();

                    }
                })
                .show();

    }

    /**
     * Generic failure alert; confirming closes both the alert and this dialog, like the relation
     * alert.
     */
    private void showServerIssuesAlert() {

        new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(getString(R.string.sweet_alert_error))
                .setContentText(getString(R.string.sweet_alert_something_error))
                .setConfirmText(getString(R.string.sweet_alert_accept))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                        sweetAlertDialog.dismiss();
                        getDialog().dismiss();

                    }
                })
                .show();

    }

}
