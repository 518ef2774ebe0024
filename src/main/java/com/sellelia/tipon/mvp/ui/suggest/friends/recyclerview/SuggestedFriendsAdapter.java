/*
 * Shows a list of Friend entries in a RecyclerView, one row per friend with a picture, a username,
 * a state text and a relation icon. onCreateViewHolder inflates the row and passes actionAdapter
 * to each holder, whose row click goes to dispatchClick. onBindViewHolder hands the friend at that
 * position to bindHolder, which fills in the texts and then chooses the picture source and the
 * icon. The holder's Resources object, created in getBaseResources, supplies every drawable, so it
 * must exist before the first bind.
 */
package com.sellelia.tipon.mvp.ui.suggest.friends.recyclerview;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.BindDrawable;

import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.recyclerview.BaseAdapter;
import com.sellelia.tipon.mvp.base.recyclerview.BaseViewHolder;
import com.sellelia.tipon.mvp.base.ui.BaseResources;
import com.sellelia.tipon.mvp.model.Friend;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;

import java.io.File;
import java.util.ArrayList;

public class SuggestedFriendsAdapter extends BaseAdapter<SuggestedFriendsAdapter.ViewHolder> {

    /**
     * The list starts empty, so getItemCount returns 0 before setList is called. setList stores
     * the caller's list itself rather than a copy.
     */
    private ArrayList<Friend> list = new ArrayList<>();
    private DownloadImage downloadImage;

    public SuggestedFriendsAdapter() {
        downloadImage = new DownloadImage();
    }

    public void setList(ArrayList<Friend> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Changes the friend in place and writes the same object back, then refreshes every row rather
     * than only this position. A position outside 0..size-1 throws from list.get.
     */
    public void changeItemRelation(int position, Friend.Relation relation) {
        Friend f = list.get(position);
        f.stateRelation(relation);
        list.set(position, f);
        notifyDataSetChanged();
    }

    @Override
    public SuggestedFriendsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SuggestedFriendsAdapter.ViewHolder vh = new SuggestedFriendsAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friends, parent, false));
        vh.setAction(actionAdapter);
        return vh;
    }

    @Override
    public void onBindViewHolder(SuggestedFriendsAdapter.ViewHolder holder, int position) {
        holder.bindHolder(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends BaseViewHolder<Friend> {

        @Bind(R.id.civ_profile)
        CircularImageView civProfile;

        @Bind(R.id.tv_username)
        TextView tvUsername;

        @Bind(R.id.tv_state)
        TextView tvState;

        @Bind(R.id.iv_state_relation)
        ImageView ivStateRelation;

        /**
         * This field is assigned only in getBaseResources. bindHolder and both show methods read
         * it, so that method must run before the first bind.
         */
        private Resources resources;

        /** Sets listeners. */

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchClick(v);
                }
            });
        }

        @Override
        public BaseResources getBaseResources() {
            resources = new Resources();
            return resources;
        }

        @Override
        public void bindHolder(Friend friend) {
            super.bindHolder(friend);
            tvUsername.setText(friend.getUsername());
            tvState.setText(friend.getState());
            ivStateRelation.setImageDrawable(resources.imageNothing);
            showImage();
            showTypeRelation();
        }

        /** If the friend has image, this one is shown. If not is shown a standard one. */

        private void showImage() {
            // The local file name comes from the username alone, so a saved picture is found
            // without using its URL.
            String nameImage = downloadImage.generator(item.getUsername());
            String path = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;
            File f = new File(path);
            // The cases are tried in order: a saved file is shown from disk; otherwise a non-blank
            // URL is downloaded into civProfile using a config for the same folder and file name;
            // otherwise the placeholder icon is shown. getUrlPicture must not be null, because
            // trim is called on it.
            if(f.exists()) {
                downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, civProfile);
            } else if(!item.getUrlPicture().trim().isEmpty()){
                downloadImage.download(item.getUrlPicture(), civProfile, downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
                // Marks the holder as not recyclable, so RecyclerView will not give its views to
                // another position after this download starts.
                setIsRecyclable(false);
            } else {
                civProfile.setImageDrawable(resources.imageNothing);
            }
        }

        /** Shows the icon for the relation with the friend. */
        private void showTypeRelation() {
            // The relation string is compared with each enum's value in turn, and any other string
            // falls back to imageNothing. A null relation throws on equals.
            String relation = item.getStateRelation();
            if(relation.equals(Friend.Relation.FRIENDS.value())) {
                ivStateRelation.setImageDrawable(resources.imageFriend);
            } else if(relation.equals(Friend.Relation.BLOCKED.value())) {
                ivStateRelation.setImageDrawable(resources.imageBlock);
            } else if(relation.equals(Friend.Relation.INVITED.value())) {
                ivStateRelation.setImageDrawable(resources.imageWait);
            } else {
                ivStateRelation.setImageDrawable(resources.imageNothing);
            }
        }

        /**
         * A new instance is made each time getBaseResources runs, and its binder fills the fields
         * from the app's resources.
         */
        class Resources implements BaseResources {

            /** Images */

            @BindDrawable(R.drawable.ic_nothing_search)
            Drawable imageNothing;

            @BindDrawable(R.drawable.ic_expand_friend)
            Drawable imageFriend;

            @BindDrawable(R.drawable.ic_block_search)
            Drawable imageBlock;

            @BindDrawable(R.drawable.ic_request_search)
            Drawable imageWait;
        }
    }
}
