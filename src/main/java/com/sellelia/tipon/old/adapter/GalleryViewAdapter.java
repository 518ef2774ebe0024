/*
 * Backs a list of profile media thumbnails. Each position yields a padded, center-cropped
 * ImageView, sized to the width and height given to the constructor, whose picture is loaded from
 * the entry's URL through one shared DownloadImage. The media list lives in a static field, so all
 * instances read the list passed to the most recent constructor.
 */
package com.sellelia.tipon.old.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sellelia.tipon.old.fragment.FragmentProfileTabTwo;
import com.sellelia.tipon.old.model.ProfileMedia;
import com.sellelia.tipon.old.network.DownloadImage;

import java.util.ArrayList;

public class GalleryViewAdapter extends BaseAdapter {
    private Activity context;
    private FragmentProfileTabTwo profileFragmentTwo;
    /**
     * Because this field is static, each constructor call replaces the list seen by every existing
     * adapter instance.
     */
    public static ArrayList<ProfileMedia> data;
    private final DownloadImage downloadImage;
    private final int imageWidth;
    private final int imageHeight;

    public GalleryViewAdapter(Activity context, ArrayList<ProfileMedia> objects, int width, int height) {
        this.context = context;
        this.data = objects;
        this.imageWidth = width;
        this.imageHeight = height;
        downloadImage = new DownloadImage();
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public Object getItem(int item) {
        return data != null ? data.get(item) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        public ImageView image;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Unlike getCount and getItem, this does not check data for null, because it is only
        // reached for positions below getCount.
        String url = data.get(position).getUrl();
        // A fresh ImageView is created for every position; convertView is not reused
        ImageView imageView = new ImageView(context);
        imageView.setMaxHeight(100);
        imageView.setMaxWidth(100);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(2, 2, 2, 2);
        // The cell's layout size is taken from the width and height given to the constructor.
        imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));
        downloadImage.showFromWeb(url, imageView, false);
        return imageView;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }
}
