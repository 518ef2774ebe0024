/*
 * Grid adapter for a profile's media list. Each cell shows a thumbnail, a tokens marker when
 * tokens is non-zero, a spinner for status 10 or for items with no uid, and a tips count only for
 * free media on the user's own profile. A thumbnail is shown from a cache file when one exists;
 * otherwise it is downloaded, and a listener tracks in-flight uids in a static set. When that set
 * grows past 15, the click listener (cast to allowScrolling) is told to block scrolling, and when
 * it drops below 10 it is told to allow it again. Clicks and long clicks are passed on with the
 * holder's position.
 */
package com.sellelia.tipon.old.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.model.ProfileMedia;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.GridImageViewHolder> {

    private ArrayList<ProfileMedia> data;
    private onItemRecyclerClick onItemRecyclerClick;
    private DownloadImage downloadImage;
    int counter = 0;
    /**
     * Worked out once, in the constructor, from the first item's owner. It stays false for an
     * empty list and is not recalculated by setData.
     */
    private boolean isMyProfile = false;
    /**
     * The two limits form a band. Example: a 16th download blocks scrolling, and scrolling is
     * allowed again only when 9 remain. From 10 to 15 in flight, the state does not change.
     */
    private static final int MAXIMUM_SCROLLABLE = 15;
    private static final int MINIMUM_SCROLLABLE = 10;
    /**
     * Static, so it is shared by every instance, and each constructor replaces it with a new empty
     * set.
     */
    private static TreeSet<String> downloadingPictures;

    public ProfileAdapter(ArrayList<ProfileMedia> data, onItemRecyclerClick onItemRecyclerClick) {
        this.data = data;
        this.onItemRecyclerClick = onItemRecyclerClick;
        downloadImage = new DownloadImage();
        // Skips the owner check for an empty list, where data.get(0) would throw.
        if (data.size() > 0) {
            isMyProfile = data.get(0).getOwnerUid().equals(new PreferencesManager().getUserUID());
        }
        downloadingPictures = new TreeSet<>();
    }

    @Override
    public GridImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        counter++;
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.old_item_grid_image, parent, false);
        GridImageViewHolder vh = new GridImageViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(GridImageViewHolder holder, int position) {
        final GridImageViewHolder myHolder = holder;
        final ProfileMedia actual = data.get(position);

        myHolder.clear();

        // Items with no uid always show the spinner and load their thumbnail value through show.
        // The tokens and tips views stay hidden.
        if (actual.getUid() == null) {
            holder.ivTokens.setVisibility(View.GONE);
            holder.pbLoading.setVisibility(View.VISIBLE);
            new DownloadImage().show(actual.getThumbnail(),holder.iv);
        } else {
            if (actual.getTokens() == 0) {
                holder.ivTokens.setVisibility(View.GONE);
            } else {
                holder.ivTokens.setVisibility(View.VISIBLE);
            }
            if (actual.getStatus() == 10) {
                holder.pbLoading.setVisibility(View.VISIBLE);
            } else {
                holder.pbLoading.setVisibility(View.GONE);
            }
            // Tips appear only when the amount is positive, the profile is the user's own and the
            // media is free. In every other case, clear has already hidden them.
            if (actual.getTipsAmount() > 0) {
                // tips are only shown on the own profile for free media
                if (isMyProfile && actual.getTokens() == 0) {
                    holder.llTips.setVisibility(View.VISIBLE);
                    holder.tvTips.setText("" + actual.getTipsAmount());
                }
            }

            // The cache path comes from the thumbnail name, and f.getName() is reused as the file
            // name for the download.
            final File f = new File("/data/data/com.sellelia.tipon/cache/" + actual.getThumbnail());
            // A uid of "-1" skips image loading altogether, so the cell keeps the empty image set
            // by clear.
            if (!actual.getUid().equals("-1")) {
                if (!f.exists()) {
                    // No second download is started for a uid that is already in flight.
                    if (!downloadingPictures.contains(actual.getUid())) {
                        ImageLoadingListener listener = new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                downloadingPictures.add(actual.getUid());
                                // The uid counts as in flight only once loading starts. The cast
                                // needs onItemRecyclerClick to also implement allowScrolling, or
                                // it throws ClassCastException.
                                if (downloadingPictures.size() > MAXIMUM_SCROLLABLE) {

                                    ((allowScrolling) onItemRecyclerClick).cannotScroll();
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // Failure, completion and cancellation all remove the uid in the
                                // same way, so any finished load can allow scrolling again.
                                removeDownloadingPicture(actual.getUid());
                                if (downloadingPictures.size() < MINIMUM_SCROLLABLE) {
                                    ((allowScrolling) onItemRecyclerClick).canScroll();
                                }
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                removeDownloadingPicture(actual.getUid());
                                if (downloadingPictures.size() < MINIMUM_SCROLLABLE) {
                                    ((allowScrolling) onItemRecyclerClick).canScroll();
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                removeDownloadingPicture(actual.getUid());
                                if (downloadingPictures.size() < MINIMUM_SCROLLABLE) {
                                    ((allowScrolling) onItemRecyclerClick).canScroll();
                                }
                            }
                        };
                        // Type 1 goes to the images folder, and any other type goes to the videos
                        // folder.
                        String folder = actual.getType() == 1 ? "TipOn/Media/Images/Profile" : "TipOn/Media/Videos/Profile";
                        // The thumbnail URL is the media URL plus "/thumbnail".
                        downloadImage.download(actual.getUrl() + "/thumbnail", myHolder.iv, downloadImage.getProfileConfig(folder, f.getName(), false), listener);
                        // The holder is kept out of recycling while the download targets its image
                        // view, so it is not rebound to another item in the middle of a load.
                        // Nothing in this adapter turns the flag back on.
                        holder.setIsRecyclable(false);
                    }
                } else {
                    downloadImage.showFile(f.getAbsolutePath(), myHolder.iv);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /* ------------------------------------------------
                Adapter Implementation
    * -----------------------------------------------*/

    /**
     * ViewHolder class
     */
    class GridImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView iv;
        private ProgressBar pbLoading;
        private ImageView ivTokens;
        private LinearLayout llTips;
        private TextView tvTips;

        public GridImageViewHolder(View itemView) {
            super(itemView);
            iv = (ImageView) itemView.findViewById(R.id.iv_my_image);
            ivTokens = (ImageView) itemView.findViewById(R.id.iv_tokens);
            pbLoading = (ProgressBar) itemView.findViewById(R.id.pb_loading);
            llTips = (LinearLayout) itemView.findViewById(R.id.ll_tips);
            tvTips = (TextView) itemView.findViewById(R.id.tv_tips);

            iv.setOnClickListener(this);
            iv.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The third argument is always 0.
            onItemRecyclerClick.onItemClicked(view, getPosition(), 0);
        }

        @Override
        public boolean onLongClick(View view) {
            onItemRecyclerClick.onItemLongClicked(view, getPosition(), 0);
            // Returning true consumes the long press, so a normal click does not also fire.
            return true;
        }

        /**
         * The tips views and the image are reset here. The other views are set in each bind branch.
         */
        public void clear() {
            llTips.setVisibility(View.GONE);
            tvTips.setText("");
            iv.setImageDrawable(null);
        }
    }

    public static interface allowScrolling {
        void cannotScroll();

        void canScroll();
    }

    public void removeDownloadingPicture(String uid) {
        downloadingPictures.remove(uid);
    }

    public int getDownloadingQuantity() {
        return downloadingPictures.size();

    }

    public void setData(ArrayList<ProfileMedia> mediaList) {
        this.data = mediaList;
        // Clearing the shared set drops old downloads from the scroll counts. Their later
        // callbacks then remove uids that are already gone.
        downloadingPictures.clear();
        notifyDataSetChanged();
    }

    public void addData(int position, ProfileMedia serverItem) {
        // Does nothing while data is null. The position must lie between 0 and the list size.
        if (data != null) {
            data.add(position, serverItem);
            notifyItemInserted(position);
        }
    }

    public void removePosition(int position) {
        // ArrayList throws if the position is out of range.
        data.remove(position);
        notifyItemRemoved(position);
    }
}
