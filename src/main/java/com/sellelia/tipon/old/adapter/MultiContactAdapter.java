/*
 * Shows a friend list for picking contacts, where position 0 is a special row with a world icon
 * and no status, and every other row shows the friend's status and profile picture. Selection is
 * kept by uid in two sorted sets, one of selected and one of unselected uids, and each tap moves a
 * uid from one set to the other. The checkbox's visibility is the row's shown state and is what a
 * tap reads, so binding must rebuild it from the selected set. Tapping the row whose name is the
 * all_streaming text selects or clears every uid in tsAll and rebinds the whole list.
 */
package com.sellelia.tipon.old.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import java.util.TreeSet;

public class MultiContactAdapter extends RecyclerView.Adapter<MultiContactAdapter.MultiContactViewHolder> {

    /**
     * Position 0 is always bound as the "all" row, so its Friend supplies only the username text.
     */
    private ArrayList<Friend> data;
    private TreeSet<String> noSelectedContacts; // store temporary contacts
    private TreeSet<String> selectedContacts; // store temporary contacts
    private DownloadImage downloadImage;
    /**
     * The full uid list. It fills the unselected set at start and is the target size for the
     * select-all toggle.
     */
    private ArrayList<String> tsAll;
    /**
     * Set to true only by select-all. While true, every friend row is bound with a visible check.
     * Any card tap resets it.
     */
    private boolean allFriend = false;

    public MultiContactAdapter(ArrayList<Friend> data, ArrayList<String> tsAll) {
        this.data = data;
        this.tsAll = tsAll;
        // Every uid starts out unselected, so getSelectedContacts is empty until the user taps.
        noSelectedContacts = new TreeSet<>();
        noSelectedContacts.addAll(tsAll);
        selectedContacts = new TreeSet<>();
        downloadImage = new DownloadImage();
    }

    @Override
    public MultiContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.old_item_selectable_contact, parent, false);
        MultiContactViewHolder vh = new MultiContactViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(MultiContactViewHolder holder, int position) {
        // The order matters: clean hides the checkbox on a recycled holder, then resetCheck shows
        // it again only if this friend's uid is selected.
        holder.clean();
        holder.resetCheck();

        Friend actualFriend = data.get(position);

        holder.tvUsername.setText(actualFriend.getUsername());

        // The "all" row has no uid to check, so its checkbox stays hidden as clean left it.
        if (position == 0) {
            holder.tvUserStatus.setVisibility(View.GONE);
            holder.civProfilePicture.setImageResource(R.drawable.ic_world);
        } else {
            holder.tvUserStatus.setVisibility(View.VISIBLE);
            holder.tvUserStatus.setText(actualFriend.getStatus());

            // The same generated name is used to look for the file on disk and to save the
            // download, so a picture fetched once is found on later binds.
            String nameImage = downloadImage.generator(actualFriend.getUsername());
            String imagePath = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;
            File f = new File(imagePath);
            if (f.exists()) {
                // A cached picture is shown straight into the holder. Otherwise the download call
                // is not given the view, so this bind keeps the placeholder set by clean.
                downloadImage.showNormal(
                        "TipOn/Profile Pictures/" + nameImage,
                        holder.civProfilePicture
                );
            } else {
                downloadImage.download(
                        actualFriend.getPhotoUrl(),
                        downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true)
                );
            }

            // After select-all, this forces the check on for every friend row, whatever resetCheck
            // decided.
            if (allFriend) {
                holder.checkbox.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Get all the selected contacts
     */
    public ArrayList<String> getSelectedContacts() {
        // The list follows the TreeSet's sorted uid order. It is a new list, so editing it does
        // not change the adapter's selection.
        ArrayList<String> contacts = new ArrayList<>();
        contacts.addAll(selectedContacts);
        return contacts;
    }

    class MultiContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView tvUsername;
        protected TextView tvUserStatus;
        protected CheckBox checkbox;
        protected CircularImageView civProfilePicture;
        protected CardView cardView;
        protected RelativeLayout llCheckbox;

        public MultiContactViewHolder(View itemView) {
            super(itemView);
            civProfilePicture = (CircularImageView) itemView.findViewById(R.id.civ_profile);
            tvUsername = (TextView) itemView.findViewById(R.id.tv_user_name);
            tvUserStatus = (TextView) itemView.findViewById(R.id.tv_user_status);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            cardView = (CardView) itemView.findViewById(R.id.card_selectable_friend);
            llCheckbox = (RelativeLayout) itemView.findViewById(R.id.ll_checkbox);
            // Both targets send taps to onClick. A tap on the checkbox area is passed on as a card
            // click, so both end on the same path.
            llCheckbox.setOnClickListener(this);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == llCheckbox.getId()) {
                // callOnClick runs onClick again, this time with the card as the view.
                cardView.callOnClick();
            } else {
                // A single toggle ends the select-all mode for later binds. The uids already
                // selected stay in selectedContacts.
                allFriend = false;
                // The "all" row is found by its displayed text, not by its position.
                if (tvUsername.getText().toString().equals(GlobalApplication.getInstance().getString(R.string.all_streaming))) {
                    // Example: tsAll has 5 uids. If all 5 are selected, a tap clears them all. If
                    // only 3 are selected, a tap selects all 5.
                    if (selectedContacts.size() == tsAll.size()) {
                        selectedContacts.clear();
                        noSelectedContacts.addAll(tsAll);
                        allFriend = false;
                    } else {
                        selectedContacts.addAll(tsAll);
                        noSelectedContacts.clear();
                        allFriend = true;
                    }
                    // Every row is rebound so the checkboxes match the new sets.
                    notifyDataSetChanged();
                } else {
                    selectOrUnSelectCheckbox();
                }
            }
        }

        /**
         * Clean fields until are assigned
         */
        public void clean() {
            tvUsername.setText("");
            tvUserStatus.setText("");
            checkbox.setVisibility(View.INVISIBLE);
            civProfilePicture.setImageResource(R.drawable.ic_nothing_search);
        }

        /**
         * Reset the check box according to the data
         */
        public void resetCheck() {
            // Reads the holder's adapter position, not the position argument that onBindViewHolder
            // received.
            if (getAdapterPosition() != 0) {
                Friend f = data.get(getAdapterPosition());
                if (selectedContacts.contains(f.getUid())) {
                    checkbox.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Select or unselect the friend in the current position
         */
        public void selectOrUnSelectCheckbox() {
            Friend f = data.get(getAdapterPosition());
            String uid = f.getUid();
            // The direction of the toggle comes from the checkbox, so bind must keep the checkbox
            // in step with the sets. Example: a hidden check adds the uid to selected, removes it
            // from unselected, and shows the check.
            if (checkbox.getVisibility() == View.INVISIBLE) {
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
