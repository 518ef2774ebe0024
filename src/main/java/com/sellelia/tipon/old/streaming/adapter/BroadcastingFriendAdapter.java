/*
 * Shows a list of friends to choose broadcast recipients from; the first row is an all-friends
 * entry with a world icon and no status. Two sorted id sets split the ids given in tsAll into
 * selected and not selected. Tapping a friend moves its id between the sets and toggles its
 * checkbox. Tapping the all row moves every id at once and rebinds the list. The caller reads the
 * result through getSelectedContacts and getNoSelectedContacts.
 */
package com.sellelia.tipon.old.streaming.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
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

public class BroadcastingFriendAdapter extends RecyclerView.Adapter<BroadcastingFriendAdapter.BroadcastingFriendViewHolder> {
    private ArrayList<Friend> data;
    /**
     * Together with noSelectedContacts this splits the ids of tsAll; every id starts out
     * unselected.
     */
    private TreeSet<String> selectedContacts;
    private TreeSet<String> noSelectedContacts;
    private ArrayList<String> tsAll;
    /**
     * Set when the all row selects everyone, so the following rebind shows each friend's checkbox.
     * Any later click clears it again.
     */
    private boolean allFriend = false;
    private DownloadImage downloadImage;

    public BroadcastingFriendAdapter(ArrayList<Friend> data, ArrayList<String> tsAll) {
        this.data = data;
        this.tsAll = tsAll;
        selectedContacts = new TreeSet<>();
        noSelectedContacts = new TreeSet<>();
        // tsAll is copied into the unselected set here, but the list itself is also kept so later
        // all-row taps can add or restore every id.
        noSelectedContacts.addAll(tsAll);
        downloadImage = new DownloadImage();
    }

    @Override
    public BroadcastingFriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_selectable_contact_broadcast, parent, false);
        return new BroadcastingFriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BroadcastingFriendViewHolder holder, int position) {
        // clean hides the checkbox and resetCheck shows it again if this friend's uid is selected,
        // so the checkbox follows the sets rather than the reused view.
        holder.clean();
        holder.resetCheck();
        Friend friend = data.get(position);
        holder.tvUsername.setText(friend.getUsername());
        // Row 0 is always drawn as the all entry, whatever its Friend holds, except for its
        // username text. onClick compares that text with the all_streaming string to recognise the
        // row.
        if (position == 0) {
            holder.tvUserStatus.setVisibility(View.GONE);
            holder.civProfilePicture.setImageResource(R.drawable.ic_world);
        } else {
            holder.tvUserStatus.setText(friend.getStatus());
            // Se descarga la foto del usuario


            String nameImage = downloadImage.generator(friend.getUsername());
            String urlImageFriend = ManageFolder.rootPath + "TipOn/Profile Pictures" + "/" + nameImage;
            File file = new File(urlImageFriend);

            // A saved picture is shown from its file; otherwise a download starts and this bind
            // keeps the placeholder from clean.
            if (file.exists()) {
                downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, holder.civProfilePicture);
            } else {
                downloadImage.download(friend.getPhotoUrl(), downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
            }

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
     * Both getters return new lists in ascending uid order, so callers can change them without
     * touching the adapter's sets.
     */
    public ArrayList<String> getSelectedContacts() {
        ArrayList<String> contacts = new ArrayList<>();
        contacts.addAll(selectedContacts);
        return contacts;
    }

    public ArrayList<String> getNoSelectedContacts() {
        ArrayList<String> contacts = new ArrayList<>();
        contacts.addAll(noSelectedContacts);
        return contacts;
    }

    class BroadcastingFriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected CircularImageView civProfilePicture;
        protected TextView tvUsername;
        protected TextView tvUserStatus;
        protected CheckBox checkbox;
        protected FrameLayout flCheckbox;


        public BroadcastingFriendViewHolder(View itemView) {
            super(itemView);
            civProfilePicture = (CircularImageView) itemView.findViewById(R.id.civ_profile);
            tvUsername = (TextView) itemView.findViewById(R.id.tv_user_name);
            tvUserStatus = (TextView) itemView.findViewById(R.id.tv_user_status);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            flCheckbox = (FrameLayout) itemView.findViewById(R.id.fl_checkbox);
            flCheckbox.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == flCheckbox.getId()) {
                // Taps on the checkbox area are forwarded to the row itself, so both run the same
                // selection logic.
                itemView.callOnClick();
            } else {
                allFriend = false;
                // The all row is recognised by its label text, so any row showing the
                // all_streaming string takes this path.
                if ((tvUsername.getText().toString()).equals(GlobalApplication.getInstance().getString(R.string.all_streaming))) {

                    // Only sizes are compared. When every id is selected, the all row clears the
                    // selection; otherwise, for example with 3 of 5 selected, it selects all 5.
                    // notifyDataSetChanged then rebinds every row so the checkboxes match the
                    // sets.
                    if (selectedContacts.size() == tsAll.size()) {
                        selectedContacts.clear();
                        noSelectedContacts.addAll(tsAll);
                        allFriend = false;
                    } else {
                        selectedContacts.addAll(tsAll);
                        noSelectedContacts.clear();
                        allFriend = true;
                    }
                    notifyDataSetChanged();
                } else {
                    selectOrUnSelectCheckbox();
                }
            }
        }

        public void clean() {
            tvUsername.setText("");
            tvUserStatus.setText("");
            tvUserStatus.setVisibility(View.VISIBLE);
            checkbox.setVisibility(View.INVISIBLE);
            civProfilePicture.setImageResource(R.drawable.ic_nothing_search);
        }

        public void resetCheck() {
            // Row 0 is skipped because the all entry has no uid in the sets.
            if (getAdapterPosition() != 0) {
                Friend current = data.get(getAdapterPosition());
                if (selectedContacts.contains(current.getUid())) {
                    checkbox.setVisibility(View.VISIBLE);
                }
            }
        }

        public void selectOrUnSelectCheckbox() {
            Friend current = data.get(getAdapterPosition());
            String uid = current.getUid();
            // The checkbox visibility serves as the row's selection state. Invisible means
            // unselected, so the uid moves to the selected set and the checkbox is shown; visible
            // means the reverse.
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
