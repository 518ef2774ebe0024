/*
 * Lists friends in a RecyclerView in one of two modes. In selection mode, set by setData with a
 * list and a uid set, rows show checkboxes and row 0 acts as an "all" entry. In viewer mode, set
 * by setData with a map, rows show a delete area; clicking removes the row and reports its uid
 * through DeleteUsers. Selection is held as two uid TreeSets, and uids move between them as rows
 * are toggled. A setData call must come before binding, because the selection sets are first
 * created there. The viewer flag is read when each holder is built and cleaned.
 */
package com.sellelia.tipon.old.streaming.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class BroadcastingAddUserAdapter extends RecyclerView.Adapter<BroadcastingAddUserAdapter.BroadcastingAddUserViewHolder> {

    /**
     * In selection mode this refers to the caller's list itself, not a copy. In viewer mode the
     * map's values are appended to it.
     */
    private ArrayList<Friend> data;

    //Set of all user of the contact
    private TreeSet<String> tsAll;

    //Set of selected user
    private TreeSet<String> selectedContacts;

    //Set of no selected user
    private TreeSet<String> noSelectedContacts;

    /**
     * Chooses the mode: true after the map overload of setData, false after the list overload.
     */
    private boolean viewer;

    private DeleteUsers deleteUsers;

    /**
     * Becomes true when the "all" row selects everyone, which makes onBindViewHolder show
     * checkboxes on every friend row. It is reset by any selection-mode click.
     */
    private boolean allFriend = false;

    // Connector to DownloadImage
    private DownloadImage downloadImage;

    public BroadcastingAddUserAdapter(DeleteUsers delete) {
        super();
        deleteUsers = delete;
        data = new ArrayList<>();
        tsAll = new TreeSet<>();
        viewer = false;
       downloadImage = new DownloadImage();
    }

    /**
     * Set data
     *
     * @param list List of friends
     */
    public void setData(ArrayList<Friend> list, TreeSet<String> tsAllFriends) {

        // Every call starts with nothing selected. For example, tsAllFriends {a, b, c} gives
        // selected {} and not-selected {a, b, c}.
        data = list;
        tsAll = tsAllFriends;
        viewer = false;
        selectedContacts = new TreeSet<>();
        noSelectedContacts = new TreeSet<>();
        if(tsAll != null)
            noSelectedContacts.addAll(tsAll);
    }

    public void setData(HashMap<String, Friend> list) {
        // Values are appended to the rows already held rather than replacing them. The selection
        // sets are still reset to empty.
        data.addAll(list.values());
        tsAll = new TreeSet<>();
        viewer = true;
        selectedContacts = new TreeSet<>();
        noSelectedContacts = new TreeSet<>();
        if(tsAll != null)
            noSelectedContacts.addAll(tsAll);
    }

    /**
     * Create the ViewHolder
     *
     * @param parent   Parent viewGroup
     * @param viewType Types of items
     * @return A BroadcastingAddUserViewHolder
     */
    @Override
    public BroadcastingAddUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_viewers_or_add_user, parent, false);
        BroadcastingAddUserViewHolder broadcastingAddUserViewHolder = new BroadcastingAddUserViewHolder(v);

        return broadcastingAddUserViewHolder;
    }

    /**
     * Fill the holder with information
     *
     * @param holder   BroadcastingAddUserViewHolder
     * @param position Int position
     */
    @Override
    public void onBindViewHolder(final BroadcastingAddUserViewHolder holder, int position) {

        //Clean holder
        holder.clean();

        // clean() first hides the checkbox, then resetCheck shows it again only for selected uids,
        // so a recycled holder carries no stale check.
        holder.resetCheck();

        //Friend
        Friend actualFriend = data.get(position);

        //Setup name
        holder.tvUsername.setText(actualFriend.getUsername());

        // In selection mode row 0 is the "all" entry, with no status and a fixed icon. In viewer
        // mode every row is a regular friend.
        if (viewer || position != 0) {

            //Sets status
            holder.tvUserStatus.setText(actualFriend.getStatus());

            // The cached picture's file name is generated from the username. If that file exists
            // under the root folder it is shown; otherwise a download into the same folder is
            // started.
            String nameImage = downloadImage.generator(actualFriend.getUsername());
            String imagePath = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;

            File imageFile = new File(imagePath);

            if (imageFile.exists())
                downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, holder.civProfilePicture);

            //The image is not downloaded
            else {

                //Start downloading
                downloadImage.download(actualFriend.getPhotoUrl(), downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
            }
                // After "select all", checkboxes are forced visible on every friend row during
                // binding.
                if (!viewer && allFriend) {
                    //Give visibility to the checkbox
                    holder.checkbox.setVisibility(View.VISIBLE);
                }

        } else {

            //Hide status
            holder.tvUserStatus.setVisibility(View.GONE);

            //Setup ic_continent
            holder.civProfilePicture.setImageResource(R.drawable.ic_continent);
        }
    }

    /**
     * Get number of elements in the RecyclerView
     *
     * @return Integer number of elements
     */
    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * @return List of Contacts selected
     */
    public ArrayList<String> getSelectedContacts() {

        ArrayList<String> contacts = new ArrayList<>();

        // Returns a new list; the TreeSet order makes the uids sorted ascending.
        contacts.addAll(selectedContacts);
        return contacts;
    }

    /**
     * @return List of Contacts who are not selected
     */
    public ArrayList<String> getNoSelectedContacts() {

        ArrayList<String> contacts = new ArrayList<>();

        contacts.addAll(noSelectedContacts);
        return contacts;
    }

    /**
     * Called with the removed friend's uid before the row is taken out of the list.
     */
    public interface DeleteUsers {
        void onDeleteUser(String userUid);
    }

    /**
     * Class for define the elements come from the XML who represent an Item in the list
     */
    class BroadcastingAddUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected CircularImageView civProfilePicture;
        protected TextView tvUsername;
        protected TextView tvUserStatus;
        protected CheckBox checkbox;
        protected FrameLayout flCheckbox;
        protected FrameLayout flButtonsItem;
        protected RelativeLayout rlImageViewDelete;


        /**
         * Define and link the component with the itemView
         *
         * @param itemView View container of all components
         */
        public BroadcastingAddUserViewHolder(View itemView) {
            super(itemView);

            civProfilePicture = (CircularImageView) itemView.findViewById(R.id.civ_profile);
            tvUsername = (TextView) itemView.findViewById(R.id.tv_user_name);
            tvUserStatus = (TextView) itemView.findViewById(R.id.tv_user_status);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            flButtonsItem = (FrameLayout) itemView.findViewById(R.id.fl_buttons_item);
            flCheckbox = (FrameLayout) itemView.findViewById(R.id.fl_checkbox);
            rlImageViewDelete = (RelativeLayout) itemView.findViewById(R.id.rl_image_view_delete);

            flButtonsItem.setOnClickListener(this);
            rlImageViewDelete.setOnClickListener(this);
            // Only selection mode listens for clicks on the whole row. Viewer mode shows the
            // delete area and hides the checkbox area instead.
            if(!viewer){
                flCheckbox.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(this);
            }else{
                rlImageViewDelete.setVisibility(View.VISIBLE);
                flCheckbox.setVisibility(View.GONE);
            }
        }

        /**
         * Click on the item
         *
         * @param v View container of the element who make the click
         */
        @Override
        public void onClick(View v) {

            int viewId = v.getId();

            // A tap on the button area is forwarded to the row's own click, but only while the
            // delete area is not visible.
            if(viewId == flButtonsItem.getId()){
                if(rlImageViewDelete.getVisibility() != View.VISIBLE)
                    itemView.callOnClick();
            }
            // Selection mode
            else if(!viewer){

                allFriend = false;
                // The user select is All
                if (tvUsername.getText().toString().equals(GlobalApplication.getInstance().getString(R.string.all_streaming))) {

                    // Toggles everyone. If tsAll has 3 uids and 3 are selected, all are cleared.
                    // If only 1 is selected, all 3 become selected and the not-selected set is
                    // emptied.
                    if (selectedContacts.size() == tsAll.size()) {
                        selectedContacts.clear();
                        noSelectedContacts.addAll(tsAll);
                        allFriend = false;
                    } else {
                        selectedContacts.addAll(tsAll);
                        noSelectedContacts.clear();
                        allFriend = true;
                    }

                    //Notify the change
                    notifyDataSetChanged();

                }
                //Only one user
                else {
                    selectOrUnSelectCheckbox();
                }
            }else{
                // In viewer mode the uid is reported first, then the row is removed from data and
                // the removal is announced.
                deleteUsers.onDeleteUser(data.get(getAdapterPosition()).getUid());
                data.remove(getAdapterPosition());
                notifyItemRemoved(getAdapterPosition());
            }
        }

        /**
         * Remove all data and setup default the ViewHolder
         */
        public void clean() {
            tvUsername.setText("");
            tvUserStatus.setText("");
            civProfilePicture.setImageResource(R.drawable.ic_nothing_search);
            if(!viewer){
                flCheckbox.setVisibility(View.VISIBLE);
                checkbox.setVisibility(View.INVISIBLE);
            }else{
                rlImageViewDelete.setVisibility(View.VISIBLE);
                flCheckbox.setVisibility(View.GONE);
            }
        }

        /**
         * Reset the check
         */
        public void resetCheck(){

            // Row 0 is skipped in selection mode because it is the "all" row, not a friend.
            if(!viewer && getAdapterPosition() != 0) {
                Friend actualFriend = data.get(getAdapterPosition());
                if(selectedContacts.contains(actualFriend.getUid()))
                    checkbox.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Toggle the checkbox
         */
        public void selectOrUnSelectCheckbox() {

            String uid = data.get(getAdapterPosition()).getUid();

            // The checkbox's visibility is the selection state. For example, an invisible box for
            // uid "u1" moves "u1" into the selected set, removes it from the not-selected set, and
            // shows the box.
            if (checkbox.getVisibility() == View.INVISIBLE) {
                //Show the check
                selectedContacts.add(uid);
                noSelectedContacts.remove(uid);
                checkbox.setVisibility(View.VISIBLE);
            } else {
                selectedContacts.remove(uid);
                noSelectedContacts.add(uid);
                checkbox.setVisibility(View.INVISIBLE);
            }
        }
    }


}
