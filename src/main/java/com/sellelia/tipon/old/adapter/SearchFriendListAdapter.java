/*
 * Shows people found by a search as RecyclerView rows whose layout and icon depend on the person's
 * relation string: Blocked, Invited, Waiting, Friends, or anything else. A row tap reaches the
 * ViewHolder callback with an event code. The callback saves the tapped Friend and position in
 * shared fields, then runs a contact action directly, asks for confirmation first, or opens a
 * DialogPlus context menu whose entries depend on the relation. Each action posts friendId and a
 * status word to the contacts action route with a bearer token. The reply updates the local SQLite
 * store and network data, then resubmits the fragment's search query. The host fragment must be
 * set before any tap.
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
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.adapter.viewholder.ViewHolder;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.fragment.FragmentSearchFriend;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.listener.CallbackDialog;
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
 * Rows come from the data list, and all row interaction goes through the ViewHolder click callback
 * built in onCreateViewHolder. The View.OnClickListener implementation below has an empty body.
 */
public class SearchFriendListAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

    /**
     * Items shown in the list.
     */
    private ArrayList<Friend> data;

    /**
     * Set only in onCreateViewHolder, so it stays null until the first view holder is created.
     * executionFinishedPost relies on it.
     */
    private SQLite sqLite;

    /**
     * Replaced by a new instance every time a view holder is created, so replies always use the
     * latest one.
     */
    private UpdateNetwork updateNetwork;

    /**
     * Supplies the token sent in each request's Authorization header. Only the two-argument
     * constructor creates it.
     */
    private PreferencesManager preferencesManager;

    /**
     * Used to hide the keyboard, show a profile picture and rerun the search. Stays null until
     * setSearchFriendFragment is called.
     */
    private FragmentSearchFriend searchFriendFragment;

    /**
     * Inflates nothing here but backs every alert, toast and connectivity check. Accept and deny
     * replies cast it to MainActivity, so it must be that activity when those replies arrive.
     */
    private Context context;

    /**
     * The Friend from the row tapped most recently. Every action method and the context menu read
     * it at the moment they run.
     */
    private Friend temp;

    /**
     * Position of the item being acted on.
     */
    private int actualposition;

    /**
     * Index of the entry chosen in the context menu. Its meaning depends on which menu type was
     * built for the current relation.
     */
    private int contextPosition;

    /**
     * Receives the row position when a row is expanded (event 1).
     */
    private CallbackDialog callbackDialog;

    /**
     * Gate that lets only one expand dialog open at a time. It is set on the first expand tap and
     * cleared only by setDefaultWindow.
     */
    private boolean clickWindow = false;

    /**
     * Resolves cached picture names and loads profile pictures, either from disk or from the web.
     */
    private DownloadImage downloadImage;

    /**
     * The only constructor that sets the context, callback, preferences and image loader, which
     * binding and the actions all need. The list itself must still be supplied through setData.
     */
    public SearchFriendListAdapter(Context context, CallbackDialog callbackDialog) {

        this.callbackDialog = callbackDialog;

        this.context = context;

        preferencesManager = new PreferencesManager();

        downloadImage = new DownloadImage();
    }

    /**
     * Constructor for new values
     * @param data
     */
    public SearchFriendListAdapter(ArrayList<Friend> data) {
        // Leaves context, callback, preferences and image loader null, so onBindViewHolder and the
        // contact actions cannot work on an adapter built only this way.
        this.data = data;
    }

    /**
     * Set new data for displayed item in @RecyclerView
     * @param data
     */
    public void setData(ArrayList<Friend> data) {
        // Only swaps the list reference and does not call any notify method, so the RecyclerView
        // redraws only when something else notifies it.
        this.data = data;
    }

    /**
     * Return the view type for the item, based on its relation:
     * 0 = Blocked, 1 = Invited, 2 = Waiting, 3 = Friends, 4 = anything else.
     */
    @Override
    public int getItemViewType(int position) {

        // The relation is compared with equals, so a Friend whose relation is null throws here.
        // Example: relation "Waiting" falls through the first two tests and returns 2.
        Friend friendTemp = data.get(position);

        String relation = friendTemp.getRelation();

        int type;

        if (relation.equals("Blocked")) {
            type = 0;

        } else if (relation.equals("Invited")) {
            type = 1;

        } else if (relation.equals("Waiting")) {
            type = 2;

        } else if (relation.equals("Friends")) {
            type = 3;

        } else {
            type = 4;
        }

        return type;
    }

    /**
     * The view type chosen by getItemViewType selects one of five layouts, and type 3 uses the
     * ordinary friend item layout. Every layout must contain the ids looked up below.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        // Choose from card view
        if (viewType == 0) {

            // Inflate the inside view to card view
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_friend_search_blocked, parent, false);

        } else if (viewType == 1) {

            // Inflate the inside view to card view
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_friend_search_invited, parent, false);

        } else if (viewType == 2) {

            // Inflate the inside view to card view
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_friend_search_waiting, parent, false);

        } else if (viewType == 3) {

            // Inflate the inside view to card view
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_friend, parent, false);

        } else {

            // Inflate the inside view to card view
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_friend_search_nothing, parent, false);
        }

        // ExpandableSet connects the card header to its collapsible part. The instance is not
        // stored, so whatever it attaches to the views is what keeps it working.
        View parentViewForExpandable = v.findViewById(R.id.rl_card);

        View childViewForExpandable = v.findViewById(R.id.expandable_part);

        new ExpandableSet(parentViewForExpandable, childViewForExpandable);

        // Below Lollipop the card's margins, content padding and corner radius are set in code.
        // The numbers go straight to the framework calls, so they are raw pixels rather than dp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            View viewCardView = v.findViewById(R.id.friend_item_card_native);

            CardView cardView = (CardView) viewCardView;

            // Set card layout for pre-Lollipop devices
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            lp.setMargins(13, 1, 13, 1);

            cardView.setLayoutParams(lp);

            cardView.setContentPadding(2, 3, 2, 3);

            cardView.setRadius(16);
        }

        // DB variable
        sqLite = SQLite.getInstance();

        // A new instance is created for each view holder, overwriting the one made for the
        // previous holder.
        updateNetwork = new UpdateNetwork(context);

        // The callback gets the adapter position and an event code for each tap. Codes with no
        // case here, such as 9, fall out of the switch and do nothing.
        return new ViewHolder(v, new ViewHolder.IMyViewHolderClicks() {
            @Override
            public void onCaller(View caller, int position, int event) {

                // temp and actualposition are shared fields that are overwritten on every tap. The
                // dialog confirm handlers read them when they run, not
                // when the dialog opened, so they act on whichever row was tapped last.
                temp = data.get(position);

                actualposition = position;

                // When offline, no action runs and only an error alert is shown. temp and
                // actualposition have already been overwritten by then.
                if (NetworkState.isNetworkConnected(context)) {

                    switch (event) {
                        // Context menu
                        case 0:
                            // With both flags false, showDialog picks the content-only variant
                            // with no header or footer.
                            boolean header = false;
                            boolean footer = false;

                            searchFriendFragment.hideSoftKeyBoard();

                            showDialog(1, Gravity.CENTER, header, footer);

                            break;

                        // Expand item
                        case 1:
                            // A second expand tap is ignored until setDefaultWindow clears the
                            // flag.
                            if (!clickWindow) {
                                clickWindow = true;

                                callbackDialog.inflateDialog(position);

                            }
                            break;

                        // Delete friend
                        case 2:
                            // Nothing is sent until the user confirms, and cancelling only closes
                            // the alert.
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
                                            // The row leaves the list at once, before the server
                                            // answers. The list is rebuilt only by reloadSearch,
                                            // which runs after a successful reply or an error.
                                            removeItem(actualposition);
                                        }
                                    })
                                    .show();
                            break;

                        // Block friend
                        case 3:
                            // Uses the same block request as event 7, and the row is removed only
                            // after the user confirms.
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

                        // Accept request
                        case 4:
                            // Accepting runs without a confirmation step, and the row is removed
                            // right away, before the reply arrives.
                            acceptFriend();
                            removeItem(actualposition);

                            break;

                        // Deny request
                        case 5:
                            // Denying also runs without confirmation and removes the row at once.
                            denyFriend();
                            removeItem(actualposition);

                            break;

                        // Add user
                        case 6:
                            // Sends the invite and drops the row from the results immediately. A
                            // later reloadSearch can bring the row back with its new relation.
                            addUser();
                            removeItem(actualposition);

                            break;

                        // Block user
                        case 7:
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

                        // Unblock user
                        case 8:
                            // Unblocking runs without confirmation.
                            unblockFriend();
                            removeItem(actualposition);
                            break;

                        // Profile picture
                        case 10:
                            // Passes the row position to the fragment rather than the Friend
                            // object.
                            searchFriendFragment.showProfilePicture(position);
                            break;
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
     * The position must be a valid index in data, or ArrayList.remove throws. The list and the
     * RecyclerView are updated together, so the item count stays in step with the animation.
     */
    public void removeItem(int position) {
        data.remove(position);

        // notify the item removed by position
        // to perform recycler view delete animation
        notifyItemRemoved(position);
    }

    /**
     * Returns the last tapped Friend, or null if no row has been tapped yet.
     */
    public Friend getFriend() {
        return temp;
    }

    /**
     * Fills the picture, nickname and status, then picks the expand icon from the same relation
     * strings that getItemViewType uses.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        CircularImageView ivProfile = (CircularImageView) holder.getView(R.id.civ_profile);

        ImageView ic_expandable = (ImageView) holder.getView(R.id.friend_item_civ_more);

        TextView tvNick = (TextView) holder.getView(R.id.tv_nick);

        TextView tvState = (TextView) holder.getView(R.id.tv_user_status);

        Friend mFriend = data.get(position);

        // Use the cached picture if present, otherwise load it from the web
        String nameImage = downloadImage.generator(mFriend.getUsername());

        String imagePath = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;

        File imageFile = new File(imagePath);

        // The existence test uses the full path under ManageFolder.rootPath, while showNormal
        // receives only the relative part.
        if (imageFile.exists()) {

            downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, ivProfile);

        } else if (!mFriend.getPhotoUrl().equals("")) {

            downloadImage.showFromWeb(mFriend.getPhotoUrl(), ivProfile, true);
            // Keeps RecyclerView from reusing this holder for another position. Nothing in this
            // adapter sets it back to recyclable.
            holder.setIsRecyclable(false);

        } else {

            ((ImageView) holder.getView(R.id.civ_profile)).setImageResource(R.drawable.ic_nothing_search);
        }

        tvNick.setText(mFriend.getUsername());

        tvState.setText(mFriend.getState());

        String relation = mFriend.getRelation();

        // Each branch makes the icon clickable. Only the image differs, and Invited and Waiting
        // share the same image.
        if (relation.equals("Blocked")) {

            ic_expandable.setImageResource(R.drawable.ic_block_search);
            ic_expandable.setClickable(true);

        } else if (relation.equals("Invited")) {

            ic_expandable.setImageResource(R.drawable.ic_request_search);
            ic_expandable.setClickable(true);

        } else if (relation.equals("Waiting")) {

            ic_expandable.setImageResource(R.drawable.ic_request_search);
            ic_expandable.setClickable(true);

        } else if (relation.equals("Friends")) {

            ic_expandable.setImageResource(R.drawable.ic_expand_friend);
            ic_expandable.setClickable(true);

        } else {

            ic_expandable.setImageResource(R.drawable.ic_nothing_search);
            ic_expandable.setClickable(true);
        }
    }

    /**
     * Return the size of your dataset
     */
    @Override
    public int getItemCount() {

        // Reports zero before setData is called, so the RecyclerView can be attached before any
        // results exist.
        return data != null ? data.size() : 0;
    }

    /**
     * holderId 1 gives a list, and any other value gives a three-column grid. The only caller
     * passes 1, center gravity and no header or footer, so the content-only dialog is the one
     * shown.
     */
    private void showDialog(int holderId, int gravity, boolean showHeader, boolean showFooter) {
        // Create holder
        Holder holder;

        switch (holderId) {
            case 1:
                holder = new ListHolder();
                break;

            case 2:
            default:
                holder = new GridHolder(3);
                break;
        }

        // Init listeners
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                int id = view.getId();

                switch (id) {
                    case R.id.header_container:
                        Toast.makeText(context, "Header clicked", Toast.LENGTH_LONG).show();
                        break;
                    case R.id.footer_confirm_button:
                        Toast.makeText(context, "Confirm button clicked " + temp.getUsername(), Toast.LENGTH_LONG).show();
                    case R.id.footer_close_button:
                        Toast.makeText(context, "Close button clicked" + temp.getUsername(), Toast.LENGTH_LONG).show();
                        break;
                }
                dialog.dismiss();
            }
        };

        // The entry index is interpreted according to the relation of temp. Blocked: 0 unblocks.
        // Invited: 0 denies. Waiting: 0 accepts, 1 denies, 2 blocks after confirmation. Friends: 0
        // deletes and 1 blocks, both after confirmation. Any other relation: 0 adds and 1 blocks
        // through blocksUser. Other indices only close the dialog.
        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                TextView textView = (TextView) view.findViewById(R.id.text_view);

                textView.getText().toString();

                contextPosition = position;

                // Connectivity is checked again here because time may have passed since the menu
                // opened. The dialog is closed in both branches.
                if (NetworkState.isNetworkConnected(context)) {

                    dialog.dismiss();

                    // Reads the relation of the row tapped last, which is the row this menu was
                    // opened for unless another tap happened in between.
                    if (temp.getRelation().equals("Blocked")) {
                        switch (contextPosition) {

                            case 0:
                                unblockFriend();
                                removeItem(actualposition);
                                break;
                        }

                    } else if (temp.getRelation().equals("Invited")) {
                        switch (contextPosition) {

                            case 0:
                                denyFriend();
                                removeItem(actualposition);
                                break;
                        }

                    } else if (temp.getRelation().equals("Waiting")) {
                        switch (contextPosition) {

                            case 0:
                                acceptFriend();
                                removeItem(actualposition);
                                break;

                            case 1:
                                denyFriend();
                                removeItem(actualposition);
                                break;

                            case 2:
                                // Blocking a pending request goes through blockFriend, the same
                                // request the Friends branch sends.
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

                    } else if (temp.getRelation().equals("Friends")) {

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

                        switch (contextPosition) {

                            case 0:
                                addUser();
                                removeItem(actualposition);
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

                                                // For people with no relation, blocking goes through
                                                // blocksUser, which sends the same block status as
                                                // blockFriend.
                                                blocksUser();
                                                removeItem(actualposition);
                                            }
                                        })
                                        .show();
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

        // Prepare the adapter
        BaseAdapter adapter;

        // The menu type must agree with the index mapping in itemClickListener. For example,
        // Waiting gives type 1, whose entries 0, 1 and 2 map to accept, deny and block.
        if (temp.getRelation().equals("Blocked")) {

            adapter = new GenericContextMenuAdapter(context, 4);

        } else if (temp.getRelation().equals("Invited")) {

            adapter = new GenericContextMenuAdapter(context, 3);

        } else if (temp.getRelation().equals("Waiting")) {

            adapter = new GenericContextMenuAdapter(context, 1);

        } else if (temp.getRelation().equals("Friends")) {

            adapter = new GenericContextMenuAdapter(context, 0);

        } else {
            adapter = new GenericContextMenuAdapter(context, 2);
        }


        // Set the dialog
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

    /**
     * Cancelable, so a back press or an outside tap closes the dialog without choosing anything,
     * and temp keeps its value.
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
     * Same as the complete dialog but without the footer layout.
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
     * Same as the complete dialog but without the header layout.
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
     * Only the item list is shown, so only the item listener is attached.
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
     * Has no effect. Row interaction arrives through the ViewHolder callback set up in
     * onCreateViewHolder.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Sends status "invite" for temp. It is the only request here that sets a timeout of 7000. If
     * building the JSON throws, the exception is swallowed and nothing is sent, although the
     * caller has already removed the row.
     */
    public void addUser() {

        try {

            if (NetworkState.isNetworkConnected(context)) {

                JSONObject json = new JSONObject();

                json.put("friendId", temp.getUid());
                json.put("status", "invite");

                String token = preferencesManager.getDeprecatedToken();
                // The Friend is captured at send time, so the reply handler works on this person
                // even if temp changes before the reply arrives.
                final Friend friend = temp;

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .timeout(7000)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                executionFinishedPost(response, friend);
                            }

                            @Override
                            public void onError(JSONObject error) {
                                executionFailedPost();
                            }
                        })
                        .fire();
            } else {

                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Sends the same block body as blockFriend, but the context menu uses this method only for
     * people with no relation.
     */
    public void blocksUser() {

        try {

            if (NetworkState.isNetworkConnected(context)) {

                JSONObject json = new JSONObject();

                json.put("friendId", temp.getUid());
                json.put("status", "block");

                String token = preferencesManager.getDeprecatedToken();
                // The captured Friend is the one whose uid goes to the local store when the reply
                // arrives.
                final Friend friend = temp;

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                executionFinishedPost(response, friend);
                            }

                            @Override
                            public void onError(JSONObject error) {
                                executionFailedPost();
                            }
                        })
                        .fire();

            } else {

                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Sends status "unfriend". On success the reply handler deletes the friend locally and
     * refreshes contacts.
     */
    public void deleteFriend() {

        try {

            if (NetworkState.isNetworkConnected(context)) {

                JSONObject json = new JSONObject();

                json.put("friendId", temp.getUid());
                json.put("status", "unfriend");

                String token = preferencesManager.getDeprecatedToken();
                // The captured Friend is the one later removed from the local friend table.
                final Friend friend = temp;

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                executionFinishedPost(response, friend);
                            }

                            @Override
                            public void onError(JSONObject error) {
                                executionFailedPost();
                            }
                        })
                        .fire();
            } else {

                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Sends status "block". A successful reply whose status is Blocked removes the friend from the
     * local table.
     */
    public void blockFriend() {

        try {

            if (NetworkState.isNetworkConnected(context)) {

                JSONObject json = new JSONObject();

                json.put("friendId", temp.getUid());
                json.put("status", "block");

                String token = preferencesManager.getDeprecatedToken();
                // The captured Friend keeps the reply tied to the person who was blocked.
                final Friend friend = temp;


                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                executionFinishedPost(response, friend);
                            }

                            @Override
                            public void onError(JSONObject error) {
                                executionFailedPost();
                            }
                        })
                        .fire();
            } else {

                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Sends status "unblock". A successful reply refreshes only the contacts.
     */
    public void unblockFriend() {

        try {

            if (NetworkState.isNetworkConnected(context)) {

                JSONObject json = new JSONObject();

                json.put("friendId", temp.getUid());
                json.put("status", "unblock");

                String token = preferencesManager.getDeprecatedToken();
                // The captured Friend is passed to the reply handler, even though the unblock
                // branch there does not read it.
                final Friend friend = temp;

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                executionFinishedPost(response, friend);
                            }

                            @Override
                            public void onError(JSONObject error) {
                                executionFailedPost();
                            }
                        })
                        .fire();
            } else {

                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }


        } catch (JSONException e) {

        }
    }

    /**
     * Sends status "accept". A successful reply removes the request from the manage table and
     * refreshes the contacts and the manage counter.
     */
    public void acceptFriend() {

        try {

            if (NetworkState.isNetworkConnected(context)) {

                JSONObject json = new JSONObject();
                json.put("friendId", temp.getUid());
                json.put("status", "accept");

                String token = preferencesManager.getDeprecatedToken();
                // The captured Friend's uid is the one removed from the manage table.
                final Friend friend = temp;

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                executionFinishedPost(response, friend);
                            }

                            @Override
                            public void onError(JSONObject error) {
                                executionFailedPost();
                            }
                        })
                        .fire();
            } else {

                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Sends status "deny". It is used both for incoming requests (Waiting) and for Invited rows.
     */
    public void denyFriend() {

        try {

            if (NetworkState.isNetworkConnected(context)) {

                JSONObject json = new JSONObject();
                json.put("friendId", temp.getUid());
                json.put("status", "deny");

                String token = preferencesManager.getDeprecatedToken();
                // The captured Friend's uid is the one removed from the manage table on success.
                final Friend friend = temp;

                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.CONTACTS_ACTION)
                        .body(json)
                        .header("Authorization", "Bearer " + token)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                executionFinishedPost(response, friend);
                            }

                            @Override
                            public void onError(JSONObject error) {
                                executionFailedPost();
                            }
                        })
                        .fire();
            } else {

                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(context.getString(R.string.error))
                        .setContentText(context.getString(R.string.no_connection))
                        .show();
            }

        } catch (JSONException e) {

        }
    }


    /**
     * Public entry that uses whatever temp holds when it is called, unlike the request callbacks,
     * which pass their captured Friend.
     */
    public void executionFinishedPost(JSONObject out) {
        executionFinishedPost(out, temp);
    }

    /**
     * Acts only when the reply's service is "addFriend". A missing key makes getString throw a
     * JSONException, which is caught and printed, and any steps already done stay done. Example:
     * with success true, status "Friends" and status_request "unfriend", neither alert runs, the
     * friend is deleted locally, contacts are refreshed and the search is resubmitted.
     */
    private void executionFinishedPost(JSONObject out, Friend friend) {

        try {

            if (out.getString("service").equals("addFriend")) {

                boolean success = out.getJSONObject("data").getBoolean("success");

                // A Blocked status with success false shows an alert that the block failed and
                // makes no local change.
                if (out.getJSONObject("data").getString("status").equals("Blocked")) {
                    if (success) {

                        // friend is the one the request was sent for.
                        sqLite.deleteFriend(friend.getUid());
                    } else {
                        SweetAlertDialog sd = new SweetAlertDialog(context);

                        sd.setTitleText(context.getString(R.string.sweet_alert_no_block));
                        sd.setCancelable(true);
                        sd.setCanceledOnTouchOutside(true);
                        sd.show();
                    }
                }

                // An Invited status with success false shows an alert that the request was not
                // sent.
                if (out.getJSONObject("data").getString("status").equals("Invited")) {

                    if (!success) {

                        SweetAlertDialog sd = new SweetAlertDialog(context);

                        sd.setTitleText(context.getString(R.string.sweet_alert_no_send));
                        sd.setCancelable(true);
                        sd.setCanceledOnTouchOutside(true);
                        sd.show();
                    }
                }

                // On success, update local data according to the performed request
                if (success) {

                    // Read only when success is true, so a failed reply needs no status_request
                    // key. "invite" and "cancel" change nothing locally but still lead to the
                    // search reload.
                    String status_request = out.getJSONObject("data").getString("status_request");

                    if (status_request.equals("accept")) {

                        // The context must be a MainActivity for the manage counter update that
                        // follows, or the cast throws.
                        sqLite.deleteFromManageTable(friend.getUid());
                        updateNetwork.UpdateContacts();
                        ((MainActivity) context).updateManageCount();

                    } else if (status_request.equals("deny")) {

                        sqLite.deleteFromManageTable(friend.getUid());
                        updateNetwork.UpdateManage();
                        ((MainActivity) context).updateManageCount();

                    } else if (status_request.equals("invite")) {


                    } else if (status_request.equals("block")) {

                        // A block can touch both a contact and a pending request, so both lists
                        // are refreshed.
                        updateNetwork.UpdateContacts();
                        updateNetwork.UpdateManage();

                    } else if (status_request.equals("unfriend")) {

                        // Removed locally first, then the server copy of the contacts is fetched
                        // again.
                        sqLite.deleteFriend(friend.getUid());
                        updateNetwork.UpdateContacts();

                    } else if (status_request.equals("unblock")) {

                        // Only the contacts are refreshed, since an unblocked person is not added
                        // to the manage table.
                        updateNetwork.UpdateContacts();

                    } else if (status_request.equals("cancel")) {

                    }

                    // Reload the search results
                    reloadSearch(searchFriendFragment);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for every request error. Resubmitting the search restores the result list, including
     * rows that were removed from it before the reply came.
     */
    private void executionFailedPost() {
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(context.getString(R.string.error))
                .show();
        reloadSearch(searchFriendFragment);
    }

    private void reloadSearch(FragmentSearchFriend searchFriendFragment) {
        // Resubmits whatever text is in the fragment's search view at this moment. If the user has
        // edited the query since the action, the results follow the new text.
        searchFriendFragment.onQueryTextSubmit(searchFriendFragment.getmSearchViewPeople().getQuery().toString());
    }

    /**
     * Set the fragment that hosts the search.
     *
     * @param searchFriendFragment
     */
    public void setSearchFriendFragment(FragmentSearchFriend searchFriendFragment) {
        // Must be called before any row tap, menu action or reply, since all of them use the
        // fragment.
        this.searchFriendFragment = searchFriendFragment;
    }

    public void setDefaultWindow() {
        // Lets the next expand tap open a dialog again. Until it is called, expand taps are
        // ignored.
        clickWindow = false;
    }

}
