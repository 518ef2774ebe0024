/*
 * Drives a RecyclerView of friends, showing each friend's picture, nickname and status in an
 * expandable card, and turns row events into actions. A tap records the row in the shared temp and
 * actualposition fields. It can then open a context-menu dialog, open a chat, show the profile
 * picture, or ask to confirm delete or block. Confirmed delete and block send a POST with a bearer
 * token to the contacts route. Replies go to executionFinishedPost, which removes the friend from
 * SQLite and has the fragment reload the list, or shows a dialog whose button calls refresh. The
 * Context constructor and setFragmentFriendList must both run before rows are created or tapped.
 */
package com.sellelia.tipon.old.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.sellelia.tipon.old.adapter.viewholder.ViewHolder;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.fragment.FragmentFriendList;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.OpenFragmentWithData;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter registers itself as click listener on the delete and block labels of every card, so
 * it also implements View.OnClickListener.
 */
public class FriendListAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

    /**
     * Rows are drawn from this list. setData and the list constructor store the caller's reference
     * rather than a copy, so removeItem's data.remove also changes the caller's list.
     */
    private ArrayList<Friend> data;
    private FragmentFriendList fragmentFriendList;
    /**
     * These two views are overwritten on every onCreateViewHolder call, so they hold the labels of
     * the most recently inflated card only.
     */
    private TextView tvDeleteFriend;
    private TextView tvBlockFriend;
    /**
     * Index of the last tapped row, read by removeItem once a delete or block is confirmed.
     */
    private int actualposition;
    /**
     * Assigned in onCreateViewHolder, so executionFinishedPost relies on at least one row having
     * been created.
     */
    private SQLite sqLite;
    private Context context;
    /**
     * Item index picked in the context-menu dialog: 0 means delete and 1 means block, both in the
     * item listener and in the footer confirm handler.
     */
    private int contextPosition = 0;
    /**
     * Friend of the last tapped row. deleteFriend and blockFriend build their requests from it,
     * and executionFinishedPost deletes its uid locally.
     */
    private Friend temp;
    private UpdateNetwork updateNetwork;
    private String uid_username;

    private PreferencesManager preferencesManager;

    private DownloadImage downloadImage;

    /**
     * Only this constructor sets context, updateNetwork, preferencesManager and downloadImage.
     * onCreateViewHolder, onBindViewHolder, the dialogs and refresh all read these fields.
     */
    public FriendListAdapter(Context c) {
        context = c;
        updateNetwork = new UpdateNetwork(context);
        preferencesManager = new PreferencesManager();
        downloadImage = new DownloadImage();
    }


    /**
     * Sets only the list, so the context-dependent fields stay null with this constructor.
     */
    public FriendListAdapter(ArrayList<Friend> list) {
        data = list;
    }

    public void setData(ArrayList<Friend> list) {
        data = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // infalte the item Layout
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_friend, parent, false);
        // The user uid and the SQLite singleton are fetched again for every card created.
        uid_username = preferencesManager.getUserUID();
        sqLite = SQLite.getInstance();
        View parentViewForExpandable = v.findViewById(R.id.rl_card);
        View childViewForExpandable = v.findViewById(R.id.expandable_part);
        // Card setup for devices below Lollipop
        View viewCardView;
        // The margins (13 and 1), padding (2 and 3) and radius (16) are plain pixel values,
        // applied only below API 21. From Lollipop on, the card keeps its layout values.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            viewCardView = v.findViewById(R.id.friend_item_card_native);
            CardView cv = (CardView) viewCardView;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(13, 1, 13, 1);
            cv.setLayoutParams(lp);
            cv.setContentPadding(2, 3, 2, 3);
            cv.setRadius(16);

        }

        // The labels sit inside the expandable part, so they become reachable only after the card
        // has been expanded.
        tvDeleteFriend = (TextView) childViewForExpandable.findViewById(R.id.friend_item_tv_delete);
        tvBlockFriend = (TextView) childViewForExpandable.findViewById(R.id.friend_item_tv_block);
        tvDeleteFriend.setOnClickListener(this);
        tvBlockFriend.setOnClickListener(this);

        // Pairs the card header (rl_card) with its expandable_part. friend_item_rl_expand is the
        // view that toggles it, and friend_item_civ_more is the icon it updates.
        ExpandableSet expandableSet = new ExpandableSet(parentViewForExpandable, childViewForExpandable);
        expandableSet.setViewToClickToExpand(parentViewForExpandable.findViewById(R.id.friend_item_rl_expand));
        expandableSet.setIvExpandableIcon((ImageView) parentViewForExpandable.findViewById(R.id.friend_item_civ_more));
        // The callback receives a numeric event code. Code 0 opens the context menu, 1 opens a
        // chat, 2 asks to delete, 3 asks to block, and 10 shows the profile picture. Any other
        // code is ignored after temp and actualposition have been updated.
        return new ViewHolder(v, new ViewHolder.IMyViewHolderClicks() {
            @Override
            public void onCaller(View caller, int position, int event) {
                // Every event first records the tapped row in the shared temp and actualposition
                // fields; the dialogs, deleteFriend and blockFriend all read these fields later,
                // so they act on whichever row was tapped most recently.
                temp = data.get(position);
                actualposition = position;
                switch (event) {
                    case 0:
                        // A friend whose uid is the literal ThisIsTheTiponSupport0 gets no menu,
                        // delete or block, though chat and picture still work for it.
                        if (!temp.getUid().equals("ThisIsTheTiponSupport0")) {
                            fragmentFriendList.hideSoftKeyBoard();
                            // With type 1 and no header or footer, showDialog builds a ListHolder
                            // and goes to showOnlyContentDialog. Only the item listener is
                            // attached, so the footer confirm branch is not used on this path.
                            showDialog(1, Gravity.CENTER, false, false);
                        }

                        break;

                    case 1:
                        Chat c = data.get(position).friendToChat();
                        ((OpenFragmentWithData) context).onOpenChat(c);
                        break;

                    case 2:
                        if (!temp.getUid().equals("ThisIsTheTiponSupport0")) {
                            // Connectivity is checked before the confirmation dialog is shown, and
                            // deleteFriend checks it again when the request is sent.
                            if (NetworkState.isNetworkConnected(context)) {
                                new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                                        .setCustomImage(R.drawable.ic_warning_delete)
                                        .setTitleText(context.getString(R.string.sweet_alert_sure))
                                        .setContentText(context.getString(R.string.sweet_alert_sure_message))
                                        .setCancelText(context.getString(R.string.sweet_alert_sure_cancel))
                                        .setConfirmText(context.getString(R.string.sweet_alert_sure_ok_delete))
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
                                                // deleteFriend and removeItem read temp and
                                                // actualposition when the button is pressed, not
                                                // when the dialog opened. The row leaves the list at
                                                // once, without waiting for the server reply.
                                                deleteFriend();
                                                removeItem(actualposition);
                                            }
                                        })
                                        .show();
                            } else {
                                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(context.getString(R.string.error))
                                        .setContentText(context.getString(R.string.no_connection))
                                        .show();
                            }
                        }
                        break;

                    case 3:
                        if (!temp.getUid().equals("ThisIsTheTiponSupport0")) {
                            if (NetworkState.isNetworkConnected(context)) {
                                new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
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
                                                // Same flow as delete: blockFriend sends the
                                                // request, and the row is removed locally straight
                                                // away.
                                                blockFriend();
                                                removeItem(actualposition);
                                            }
                                        })
                                        .show();
                            } else {
                                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(context.getString(R.string.error))
                                        .setContentText(context.getString(R.string.no_connection))
                                        .show();
                            }
                        }
                        break;

                    case 10:
                        // Passes the adapter position; the fragment looks up the friend itself.
                        fragmentFriendList.showProfilePicture(position);
                        break;

                    default:
                        break;
                }
            }

        });

    }

    /**
     * Returns the last tapped friend, or null if no row has been tapped yet.
     */
    public Friend getFriend() {
        return temp;
    }

    /**
     * Finds the picture through a local file name made by downloadImage.generator from the
     * username. If that file exists under rootPath + TipOn/Profile Pictures, it is shown from
     * disk. If not, a non-empty photo URL is downloaded with a config naming that folder and file.
     * With an empty URL the placeholder ic_nothing_search is set.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        CircularImageView ivProfile = (CircularImageView) holder.getView(R.id.civ_profile);
        TextView tvNick = (TextView) holder.getView(R.id.tv_nick);
        TextView tvState = (TextView) holder.getView(R.id.tv_user_status);

        Friend mFriend = data.get(position);

        String nameImage = downloadImage.generator(mFriend.getUsername());
        String imagePath = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;
        File f = new File(imagePath);


        if (f.exists()) {
            downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, ivProfile);
        } else {
            if (!mFriend.getPhotoUrl().equals("")) {
                downloadImage.download(mFriend.getPhotoUrl(), ivProfile,downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
            } else ((ImageView) holder.getView(R.id.civ_profile)).setImageResource(R.drawable.ic_nothing_search);
        }

        tvNick.setText(mFriend.getUsername());
        tvState.setText(mFriend.getStatus());

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be attached before setData is
        // called.
        return (null != data ? data.size() : 0);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Type 1 uses a vertical ListHolder, and any other type uses a GridHolder with 3 columns. The
     * two flags pick one of four builders; for example, (true, false) goes to showNoFooterDialog.
     * The menu items come from GenericContextMenuAdapter.
     */
    private void showDialog(int type, int gravity, boolean showHeader, boolean showFooter) {
        Holder holder;
        switch (type) {
            case 1:
                holder = new ListHolder();
                break;
            default:
                holder = new GridHolder(3);
        }

        // Used only when a header or footer exists. Header and close clicks show a toast and fall
        // through to the dismiss at the end. The confirm button acts on contextPosition and
        // returns from every inner case, so it never reaches that dismiss.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                switch (view.getId()) {
                    case R.id.header_container:
                        Toast.makeText(context, "Header clicked", Toast.LENGTH_LONG).show();
                        break;
                    case R.id.footer_close_button:
                        Toast.makeText(context, "Close button clicked" + temp.getUsername(), Toast.LENGTH_LONG).show();
                        break;
                    case R.id.footer_confirm_button:
                        Toast.makeText(context, "Confirm button clicked " + temp.getUsername(), Toast.LENGTH_LONG).show();

                        switch (contextPosition) {

                            case 0:
                                deleteFriend();
                                dialog.dismiss();
                                return;

                            case 1:
                                blockFriend();
                                dialog.dismiss();
                                return;

                            default:
                                dialog.dismiss();
                                return;
                        }
                    default:
                        break;
                }
                dialog.dismiss();
            }
        };

        // Stores the picked index in contextPosition. When online, the menu is dismissed before
        // the confirmation dialog for delete (0) or block (1) appears. Other indices just close
        // the menu. When offline, the menu closes and an error is shown instead.
        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                TextView textView = (TextView) view.findViewById(R.id.text_view);
                String clickedAppName = textView.getText().toString();
                contextPosition = position;

                //CHECK IF CONNECTED
                if (NetworkState.isNetworkConnected(context)) {
                    dialog.dismiss();
                    switch (contextPosition) {

                        case 0:
                            new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                                    .setCustomImage(R.drawable.ic_warning_delete)
                                    .setTitleText(context.getString(R.string.sweet_alert_sure))
                                    .setContentText(context.getString(R.string.sweet_alert_sure_message))
                                    .setCancelText(context.getString(R.string.sweet_alert_sure_cancel))
                                    .setConfirmText(context.getString(R.string.sweet_alert_sure_ok_delete))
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
                                            removeItem(actualposition);
                                        }
                                    })
                                    .show();

                            break;

                        case 1:
                            new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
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
                                    })
                                    .show();
                            break;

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

        // Only the list-only variant is reached from the row tap, which passes false for both
        // flags.
        BaseAdapter adapter = new GenericContextMenuAdapter(context, 0);
        if (showHeader && showFooter) {
            showCompleteDialog(holder, gravity, adapter, clickListener, itemClickListener);
        } else if (showHeader && !showFooter) {
            showNoFooterDialog(holder, gravity, adapter, clickListener, itemClickListener);
        } else if (!showHeader && showFooter) {
            showNoHeaderDialog(holder, gravity, adapter, clickListener, itemClickListener);
        } else {
            showOnlyContentDialog(holder, gravity, adapter, itemClickListener);
        }
    }

    private void showCompleteDialog(Holder holder, int gravity, BaseAdapter adapter,
                                    OnClickListener clickListener, OnItemClickListener itemClickListener) {

        // Full variant: header and footer layouts, so the click listener is needed.
        // setCancelable(true) lets the user dismiss it without picking anything.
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

    private void showNoFooterDialog(Holder holder, int gravity, BaseAdapter adapter,
                                    OnClickListener clickListener, OnItemClickListener itemClickListener) {

        // Header only; footer buttons do not exist in this variant.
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

    private void showNoHeaderDialog(Holder holder, int gravity, BaseAdapter adapter,
                                    OnClickListener clickListener, OnItemClickListener itemClickListener) {

        // Footer only, so the confirm button is the one that reaches contextPosition here.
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

    private void showOnlyContentDialog(Holder holder, int gravity, BaseAdapter adapter,
                                       OnItemClickListener itemClickListener) {

        // No header or footer, so no click listener is passed; everything is handled by the item
        // listener.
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
     * Handles only replies whose service is addFriend. data.success is read first, and a missing
     * key throws JSONException, which is only printed. The status checks are separate ifs, not an
     * else chain, but each compares against a different string, so one branch at most runs. For
     * example, {"service":"addFriend","data":{"success":true,"status":"Nothing"}} deletes temp's
     * uid from SQLite and reloads the list.
     */
    public void executionFinishedPost(JSONObject out) {
        try {
            if (out.getString("service").equals("addFriend")) {
                boolean success = out.getJSONObject("data").getBoolean("success");
                if (out.getJSONObject("data").getString("status").equals("Friend")) {

                    // On failure, the friend is kept and a dialog that cannot be cancelled offers
                    // a single button. That button calls refresh to resync contacts from the
                    // server.
                    if (success) {
                        // temp is set by deleteFriend to the friend the request was sent for
                        // while its reply is handled.
                        sqLite.deleteFriend(temp.getUid());
                        contact_list_offline();
                    } else {
                        SweetAlertDialog sd = new SweetAlertDialog(context);
                        sd.setTitleText(context.getString(R.string.sweet_alert_no_accept));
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
                if (out.getJSONObject("data").getString("status").equals("Blocked")) {
                    if (success) {
                        sqLite.deleteFriend(temp.getUid());
                        contact_list_offline();
                    } else {
                        SweetAlertDialog sd = new SweetAlertDialog(context);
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
                // For Invited, a success changes nothing locally; only a failure shows a dialog.
                if (out.getJSONObject("data").getString("status").equals("Invited")) {
                    if (!success) {
                        SweetAlertDialog sd = new SweetAlertDialog(context);
                        sd.setTitleText(context.getString(R.string.sweet_alert_no_send));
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
                // Requested shows its dialog whatever the success flag says.
                if (out.getJSONObject("data").getString("status").equals("Requested")) {
                    SweetAlertDialog sd = new SweetAlertDialog(context);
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
                if (out.getJSONObject("data").getString("status").equals("Nothing")) {

                    if (success) {
                        sqLite.deleteFriend(temp.getUid());
                        contact_list_offline();
                    } else {
                        SweetAlertDialog sd = new SweetAlertDialog(context);
                        sd.setTitleText(context.getString(R.string.sweet_alert_no_send));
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
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Delete a Friend from List Friend and updates the GUI
     */
    public void removeItem(int position) {
        // Throws IndexOutOfBoundsException if position is not a current row. notifyItemRemoved
        // animates only that row instead of rebinding the whole list.
        data.remove(position);
        notifyItemRemoved(position);
        // Passes the no-friends text to the fragment, which decides whether to show it now that
        // the list may be shorter.
        fragmentFriendList.checkMessage(context.getResources().getString(R.string.no_friends));
    }

    public void contact_list_offline() {
        // The fragment reloads its contacts from local storage first. Then notifyDataSetChanged
        // rebinds every visible row from the list this adapter holds.
        fragmentFriendList.contact_list_offline();
        fragmentFriendList.checkMessage(context.getResources().getString(R.string.no_friends));
        // This stores the list already held, so new contents reach the rows only through that same
        // list object or a later setData call.
        setData(data);
        this.notifyDataSetChanged();
    }

    /**
     * Sends {"friendId": uid of temp, "status": "unfriend"} as a POST to Routes.CONTACTS_ACTION.
     * The Authorization header is "Bearer " plus the stored token. Offline, it shows the
     * no-connection error and sends nothing.
     */
    public void deleteFriend() {
        try {
            if (NetworkState.isNetworkConnected(context)) {
                JSONObject json = new JSONObject();
                json.put("friendId", temp.getUid());
                json.put("status", "unfriend");
                // Captures the friend now, because temp may point to another row by the time the
                // reply arrives.
                final Friend target = temp;

                String token = preferencesManager.getDeprecatedToken();

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // temp is switched to the captured friend only while
                                // executionFinishedPost runs, then restored. This keeps the
                                // last-tapped row for later taps while the reply still acts on the
                                // friend the request was for.
                                Friend last = temp;
                                temp = target;
                                executionFinishedPost(response);
                                temp = last;
                            }

                            @Override
                            public void onError(JSONObject error) {
                                // On a failed request, the list is reloaded from local storage
                                // before the error is shown. A row already removed optimistically
                                // can come back this way if local data still has it.
                                contact_list_offline();
                                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(context.getString(R.string.error))
                                        .setContentText(context.getString(R.string.sweet_alert_no_accept))
                                        .show();
                            }
                        })
                        .fire();

            } else {
                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }
        } catch (JSONException e1) {
        }
    }

    /**
     * Same request as deleteFriend, but with status block. Its error dialog uses the no-block
     * text.
     */
    public void blockFriend() {
        try {
            if (NetworkState.isNetworkConnected(context)) {
                JSONObject json = new JSONObject();
                json.put("friendId", temp.getUid());
                json.put("status", "block");
                final Friend target = temp;
                String token = preferencesManager.getDeprecatedToken();
                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Friend last = temp;
                                temp = target;
                                executionFinishedPost(response);
                                temp = last;
                            }

                            @Override
                            public void onError(JSONObject error) {
                                contact_list_offline();
                                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(context.getString(R.string.error))
                                        .setContentText(context.getString(R.string.sweet_alert_no_block))
                                        .show();
                            }
                        })
                        .fire();
            } else {
                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();

            }
        } catch (JSONException e1) {
        }
    }

    /**
     * Must be called before any row event, removeItem or contact_list_offline, since all of them
     * call into the fragment.
     */
    public void setFragmentFriendList(FragmentFriendList fragmentFriendList) {
        this.fragmentFriendList = fragmentFriendList;
    }

    /**
     * Resubmits the current text of the fragment's friend search view as a search query.
     */
    private void reloadSearch(FragmentFriendList mFragmentFriendList) {
        mFragmentFriendList.onQueryTextSubmit(mFragmentFriendList.getmSearchViewFriend().getQuery().toString());
    }

    /**
     * Called from the buttons of the failure dialogs in executionFinishedPost. It asks
     * UpdateNetwork to update contacts, which only the Context constructor creates.
     */
    public void refresh() {
        updateNetwork.UpdateContacts();

    }

}
