/*
 * Shows pending friend requests in a RecyclerView and lets the user accept, deny or block each
 * one. A row's callback records the tapped friend and position. It then either fires an action at
 * once (events 4 and 5) or opens a DialogPlus menu whose items map to accept, deny and block. Each
 * action posts the friend's uid and a status to the contacts route and removes the row right away.
 * executionFinishedPost handles the reply: it deletes the stored request from SQLite, may reload
 * the list from SQLite, and updates the activity's badge. setManageFriendListFragment must be
 * called before any removal or reload, since both report the new count to that fragment.
 */
package com.sellelia.tipon.old.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.adapter.viewholder.ViewHolder;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.fragment.FragmentManageFriendList;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taps reach the adapter through the ViewHolder callback built in onCreateViewHolder, which passes
 * an event code; implementing View.OnClickListener is what lets the adapter be set on each row's
 * accept and deny layouts.
 */
public class ManageFriendListAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener{
    /**
     * The rows shown; loadManageOffline replaces it with the SQLite list, and while it is null
     * getItemCount reports zero rows.
     */
    private ArrayList<Friend> data;
    /**
     * The last tapped friend; the request methods read it when fired, and getFriend returns it
     * (null before any tap).
     */
    private Friend temp;
    private PreferencesManager preferencesManager;
    private Context context;
    private String uid_username;
    /**
     * Point only at the layouts of the most recently created row, because every call to
     * onCreateViewHolder overwrites them.
     */
    private RelativeLayout rlAcceptFriend, rlDenyFriend;
    /**
     * Adapter position of the last tapped row, read by removeItem after an action fires or a block
     * is confirmed.
     */
    private int actualposition;
    /**
     * The database and network updater are assigned in onCreateViewHolder, so they exist only once
     * the first row has been created.
     */
    private SQLite sqLite;
    private UpdateNetwork updateNetwork;
    private DownloadImage downloadImage;

    /**
     * Receives the empty-list message and the new row count after every removal or reload.
     */
    private FragmentManageFriendList manageFriendListFragment;

    /**
     * Prepares the preferences and image downloader that onBindViewHolder and the request methods
     * use.
     */
    public ManageFriendListAdapter (Context context) {
        this.context = context;
        preferencesManager = new PreferencesManager();
        downloadImage = new DownloadImage();
    }

    /**
     * Keeps only the list; context, preferences and the image downloader are set by the Context
     * constructor.
     */
    public ManageFriendListAdapter(ArrayList<Friend> data) {
        this.data = data;
    }

    /**
     * Swaps the list reference without notifying; callers redraw themselves, as loadManageOffline
     * does with notifyDataSetChanged.
     */
    public void setData(ArrayList<Friend> data) {
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_manage_friend, parent, false);
        // Only below API 21 does the card get explicit margins of 13 and 1, content padding of 2
        // and 3, and a radius of 16, all in pixels; newer versions keep the layout's values.
        if (Build.VERSION.SDK_INT < 21) {
            final View viewCardView = itemView.findViewById(R.id.card_selectable_friend);
            CardView cardView = (CardView) viewCardView;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(13, 1, 13, 1);
            cardView.setLayoutParams(layoutParams);
            cardView.setContentPadding(2, 3, 2, 3);
            cardView.setRadius(16);
        }
        rlAcceptFriend = (RelativeLayout) itemView.findViewById(R.id.manage_friend_item_rl_accept);
        rlDenyFriend = (RelativeLayout) itemView.findViewById(R.id.manage_friend_item_rl_deny);
        rlAcceptFriend.setOnClickListener(this);
        rlDenyFriend.setOnClickListener(this);

        // The user uid, the database singleton and a new UpdateNetwork are fetched on each row
        // creation; the reply handling later relies on sqLite and updateNetwork being set.
        uid_username = preferencesManager.getUserUID();
        sqLite = SQLite.getInstance();
        updateNetwork = new UpdateNetwork(context);

        // Event 0 opens the action menu, 4 accepts and 5 denies; other codes do nothing. When
        // offline only an error dialog appears, though the friend and position have already been
        // recorded.
        return new ViewHolder(itemView, new ViewHolder.IMyViewHolderClicks() {
            @Override
            public void onCaller(View caller, int position, int event) {
                // The tapped friend and row are kept in fields shared by every row. Accept, deny
                // and block read them when the request is fired.
                temp = data.get(position);
                actualposition = position;
                if (NetworkState.isNetworkConnected(context)) {
                    switch (event) {
                        case 0: {
                            boolean header = false;
                            boolean footer = false;
                            // Holder 1 selects a ListHolder, and with both flags false showDialog
                            // falls through to showOnlyContentDialog, a menu with no header or
                            // footer.
                            showDialog(1, Gravity.CENTER, header, footer);
                            break;
                        }
                        case 4: {
                            acceptFriend();
                            // The row is removed right after the request is fired, before any
                            // reply; if the request errors, showActionError reloads the list from
                            // SQLite.
                            removeItem(actualposition);
                            break;
                        }
                        case 5: {
                            denyFriend();
                            removeItem(actualposition);
                            break;
                        }
                    }
                } else {
                    new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(context.getString(R.string.error))
                            .setContentText(context.getString(R.string.no_connection))
                            .show();
                }
            }
        });
    }


    /**
     * Returns the friend from the last tap, or null before any row has been tapped.
     */
    public Friend getFriend() {
        return temp;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        LinearLayout llMsgInvitation = ((LinearLayout) holder.getView(R.id.ll_msg_invitation));
        TextView tvMsgInvitation = ((TextView) holder.getView(R.id.tv_msg_invitation));
        CircularImageView ivProfile = ((CircularImageView) holder.getView(R.id.civ_profile));
        TextView tvNick = ((TextView) holder.getView(R.id.tv_nick));

        Friend mFriend = data.get(position);

        // The avatar file name comes from the username, so every bind of the same user looks for
        // the same cached file under ManageFolder.rootPath.
        String nameImage = downloadImage.generator(mFriend.getUsername());
        String imagePath = ManageFolder.rootPath+"TipOn/Profile Pictures/"+nameImage;
        File imageFile = new File (imagePath);
        if (imageFile.exists()) {
            // A cached file is shown from disk; otherwise a non-empty photo URL is downloaded with
            // getConfig given the same folder and generated name.
            downloadImage.showNormal("TipOn/Profile Pictures/"+nameImage, ivProfile);
        } else {
            // An empty photo URL means no picture, so the row gets the placeholder drawable
            // instead.
            if (!mFriend.getPhotoUrl().equals("")) {
                downloadImage.download(mFriend.getPhotoUrl(), ivProfile, downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
            } else {
                ((ImageView) holder.getView(R.id.civ_profile)).setImageResource(R.drawable.ic_nothing_search);
            }
        }

        tvNick.setText(mFriend.getUsername());
        // An empty invitation hides its block; otherwise the text is shown and can scroll inside
        // its box.
        if (mFriend.getMsgInvitation().equals("")) {
            llMsgInvitation.setVisibility(View.GONE);
        } else {
            // Recycled holders may have the invitation hidden
            llMsgInvitation.setVisibility(View.VISIBLE);
            tvMsgInvitation.setText(mFriend.getMsgInvitation());
            tvMsgInvitation.setMovementMethod(new ScrollingMovementMethod());
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
    }

    @Override
    public int getItemCount() {
        return (data != null ? data.size() : 0);
    }

    /**
     * holderPosition 1 gives a ListHolder and any other value a three-column grid. The two flags
     * pick one of four layouts: header and footer, header only, footer only, or content only.
     */
    private void showDialog(int holderPosition, int gravity, boolean isExpanded,
                            boolean hasFooter) {
        Holder holder;
        switch (holderPosition) {
            case 1:
                holder = new ListHolder();
                break;
            default:
                holder = new GridHolder(3);
                break;
        }

        // Any click on header or footer views dismisses the dialog; the content-only variant takes
        // no click listener.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                switch (view.getId()) {
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        };

        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                TextView textView = (TextView) view.findViewById(R.id.text_view);
                String clickedApp = textView.getText().toString();
                if (NetworkState.isNetworkConnected(context)) {
                    dialog.dismiss();
                    switch (position) {
                        case 0: {
                            acceptFriend();
                            removeItem(actualposition);
                            break;
                        }
                        case 1: {
                            denyFriend();
                            removeItem(actualposition);
                            break;
                        }
                        case 2: {
                            // Cancel only closes the confirmation. Confirm fires blockFriend and
                            // removes the row at actualposition as it stands when confirmed.
                            SweetAlertDialog confirmFriend = new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                                    .setCustomImage(R.drawable.ic_warning_block)
                                    .setTitleText(context.getString(R.string.sweet_alert_sure))
                                    .setContentText(context.getString(R.string.sweet_alert_sure_message))
                                    .setCancelText(context.getString(R.string.sweet_alert_sure_cancel))
                                    .setConfirmText(context.getString(R.string.sweet_alert_sure_ok_block))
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
                                            blockFriend();
                                            removeItem(actualposition);
                                        }
                                    });
                            confirmFriend.show();
                            break;
                        }
                    }
                } else {
                    dialog.dismiss();
                    new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(context.getString(R.string.error))
                            .setContentText(context.getString(R.string.no_connection))
                            .show();
                }
            }
        };

        // Supplies the menu items whose positions 0, 1 and 2 the item listener maps to accept,
        // deny and block.
        BaseAdapter adapter = new GenericContextMenuAdapter(context, 1);

        if (isExpanded && hasFooter)
            showCompleteDialog(holder, gravity, adapter, clickListener, itemClickListener);
        else if (isExpanded && !hasFooter)
            showNoFooterDialog(holder, gravity, adapter, clickListener, itemClickListener);
        else if (!isExpanded && hasFooter)
            showNoHeaderDialog(holder, gravity, adapter, clickListener, itemClickListener);
        else
            showOnlyContentDialog(holder, gravity, adapter, itemClickListener);
    }

    /**
     * Footer only, cancelable, placed by gravity, with both listeners attached.
     */
    private void showNoHeaderDialog(Holder holder, int gravity, BaseAdapter adapter, OnClickListener clickListener, OnItemClickListener itemClickListener) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(holder)
                .setFooter(R.layout.old_context_footer)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(clickListener)
                .setOnItemClickListener(itemClickListener)
                .create();

        dialog.show();
    }

    /**
     * Content only; with no header or footer, only the item listener is attached.
     */
    private void showOnlyContentDialog(Holder holder, int gravity, BaseAdapter adapter, OnItemClickListener itemClickListener) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnItemClickListener(itemClickListener)
                .create();
        dialog.show();
    }

    /**
     * Header and footer both shown, with both listeners attached.
     */
    private void showCompleteDialog(Holder holder, int gravity, BaseAdapter adapter, OnClickListener clickListener, OnItemClickListener itemClickListener) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(holder)
                .setHeader(R.layout.old_context_header)
                .setFooter(R.layout.old_context_footer)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(clickListener)
                .setOnItemClickListener(itemClickListener)
                .create();

        dialog.show();
    }

    /**
     * Header only, with both listeners attached.
     */
    private void showNoFooterDialog(Holder holder, int gravity, BaseAdapter adapter, OnClickListener clickListener, OnItemClickListener itemClickListener) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(holder)
                .setHeader(R.layout.old_context_header)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(clickListener)
                .setOnItemClickListener(itemClickListener)
                .create();

        dialog.show();
    }

    /**
     * Posts the friend's uid with status "accept" and a bearer token. On error the list is
     * reloaded from SQLite and an error dialog is shown.
     */
    public void acceptFriend() {
        try {
            if (NetworkState.isNetworkConnected(context)){
                JSONObject json = new JSONObject();
                // Captured before the request so the reply is applied to this friend even if
                // another row is tapped in the meantime. For example, with uid 7 the body is
                // {"friendId":7,"status":"accept"}.
                final Friend friend = temp;
                json.put("friendId", temp.getUid());
                json.put("status", "accept");
                String token = preferencesManager.getDeprecatedToken();

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer "+ token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                executionFinishedPost(response, friend);
                            }

                            @Override
                            public void onError(JSONObject response) {
                                showActionError();
                            }
                        })
                        .fire();
            } else {
                // When offline nothing is sent; only the no-connection dialog appears.
                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }
        }
        catch (JSONException e){
        }
    }

    /**
     * Same request as acceptFriend with status "deny"; the reply and error paths are identical.
     */
    public void denyFriend() {
        try {
            if (NetworkState.isNetworkConnected(context)){
                JSONObject json = new JSONObject();
                final Friend friend = temp;
                json.put("friendId", temp.getUid());
                json.put("status", "deny");
                String token = preferencesManager.getDeprecatedToken();

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer "+ token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                executionFinishedPost(response, friend);
                            }

                            @Override
                            public void onError(JSONObject response) {
                                showActionError();
                            }
                        })
                        .fire();
            } else {
                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }
        }
        catch (JSONException e){
        }
    }


    /**
     * Same request with status "block"; the menu reaches it only after the confirmation dialog.
     */
    public void blockFriend() {
        try {
            if (NetworkState.isNetworkConnected(context)){
                JSONObject json = new JSONObject();
                final Friend friend = temp;
                json.put("friendId", temp.getUid());
                json.put("status", "block");
                String token = preferencesManager.getDeprecatedToken();

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer "+ token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                executionFinishedPost(response, friend);
                            }

                            @Override
                            public void onError(JSONObject response) {
                                showActionError();
                            }
                        })
                        .fire();
            } else {
                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }
        }
        catch (JSONException e){
        }
    }

    /**
     * Applies a reply to temp, the last tapped friend, rather than to a friend captured when the
     * request was fired.
     */
    public void executionFinishedPost(JSONObject out) {
        executionFinishedPost(out, temp);
    }

    /**
     * Only service "addFriend" is handled, keyed on data.status and data.success, and context must
     * be a MainActivity for the badge update. For example,
     * {"service":"addFriend","data":{"success":true,"status":"Friend"}} deletes the stored
     * request, updates contacts from the network, reloads the list and updates the badge.
     */
    private void executionFinishedPost(JSONObject out, Friend friend) {
        try {
            SweetAlertDialog sd;
            if (out.getString("service").equals("addFriend")) {
                boolean success = out.getJSONObject("data").getBoolean("success");

                if (out.getJSONObject("data").getString("status").equals("Friend")){
                    if (success) {
                        sqLite.deleteFromManageTable(friend.getUid());
                        updateNetwork.UpdateContacts();
                        loadManageOffline();
                        ((MainActivity)context).updateManageCount();
                    } else {
                        sd = new SweetAlertDialog(context);
                        sd.setTitleText(context.getString(R.string.sweet_alert_no_accept));
                        // The failure dialog cannot be cancelled or closed by an outside touch, so
                        // it only closes through confirm, which also calls refresh.
                        sd.setCancelable(false);
                        sd.setCanceledOnTouchOutside(false);
                        sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                refresh();
                                sDialog.dismiss();
                            }
                        });
                        sd.show();
                    }
                }

                // For a block, failure is reported. On success the row was already removed from
                // the list when the request was fired; the stored request goes too, so the badge
                // follows.
                if (out.getJSONObject("data").getString("status").equals("Blocked")){
                    if (success) {
                        sqLite.deleteFromManageTable(friend.getUid());
                        ((MainActivity)context).updateManageCount();
                    } else {
                        sd = new SweetAlertDialog(context);
                        sd.setTitleText(context.getString(R.string.sweet_alert_no_block));
                        sd.setCancelable(false);
                        sd.setCanceledOnTouchOutside(false);
                        sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                refresh();
                                sDialog.dismiss();
                            }
                        });
                        sd.show();
                    }
                }

                if (out.getJSONObject("data").getString("status").equals("Invited")) {
                    if (success) {
                    }
                }

                if (out.getJSONObject("data").getString("status").equals("Requested")) {
                }

                // On success the stored request is deleted and the list is reloaded, without the
                // contacts update the "Friend" case makes; on failure the generic no-action dialog
                // appears.
                if (out.getJSONObject("data").getString("status").equals("Nothing")) {
                    if (success) {
                        sqLite.deleteFromManageTable(friend.getUid());
                        loadManageOffline();
                        ((MainActivity)context).updateManageCount();
                    } else {
                        sd = new SweetAlertDialog(context);
                        sd.setTitleText(context.getString(R.string.sweet_alert_no_action));
                        sd.setCancelable(false);
                        sd.setCanceledOnTouchOutside(false);
                        sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                refresh();
                                sDialog.dismiss();
                            }
                        });
                        sd.show();
                    }
                }
            }
        } catch (JSONException e){
            // A missing "service", "data", "success" or "status" key lands here: the trace is
            // printed and the list and dialogs stay as they are.
            e.printStackTrace();
        }
    }

    /**
     * Reloading from SQLite brings back the row removed when the request fired, because its stored
     * request was never deleted; the error dialog follows.
     */
    private void showActionError() {
        loadManageOffline();
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(context.getString(R.string.error))
                .setContentText(context.getString(R.string.sweet_alert_no_action))
                .show();
    }

    /**
     * Asks UpdateNetwork to fetch the manage list again; this adapter's data is not touched here.
     */
    public void refresh(){
        updateNetwork.UpdateManage();
    }

    /**
     * Position must be within the current list. Removing row 2 of 3 animates that row out and then
     * passes 2 to the fragment as the new count.
     */
    public void removeItem (int position) {
        data.remove(position);
        notifyItemRemoved(position);
        manageFriendListFragment.checkMessage(context.getResources().getString(R.string.no_requests));
        manageFriendListFragment.refresh(data.size());
    }

    /**
     * Replaces the list with the rows stored in SQLite, redraws every row, and then reports the
     * message and count to the fragment.
     */
    public void loadManageOffline(){
        data = sqLite.getListManage();
        setData(data);
        notifyDataSetChanged();
        manageFriendListFragment.checkMessage(context.getResources().getString(R.string.no_requests));
        manageFriendListFragment.refresh(data.size());
    }

    /**
     * Must be called before any removal or reload, since both call into this fragment.
     */
    public void setManageFriendListFragment(FragmentManageFriendList manageFriendListFragment) {
        this.manageFriendListFragment = manageFriendListFragment;
    }

}
