/*
 * List adapter for a fixed three-row menu of media actions: delete (worded for a picture or a
 * video according to isVideo), change the tokens amount, and change the description. No data backs
 * the rows, so items are placeholder strings with id 0. The third row uses its own layout and its
 * own view type, so a recycled view always comes back with a layout that matches its row. Views
 * are cached in a holder stored in each row's tag.
 */
package com.sellelia.tipon.old.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelia.tipon.R;

public class ProfileOperationAdapter extends BaseAdapter {

    /**
     * Must be set before the list binds. Rows that are already shown keep their old wording until
     * they are bound again.
     */
    private boolean isVideo=false;
    private String[] items;
    private Context context;
    private LayoutInflater layoutInflater;

    public ProfileOperationAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Always three rows, matching the three branches in getView.
        return 3;
    }

    @Override
    public Object getItem(int i) {
        return "Element " + i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: position 2 gives type 1 and every other position gives type 0, so the edit
        // layout is only reused for position 2.
        return position == 2 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        OperationsHolder holder;
        // A new view and holder are made only when nothing is recycled. Otherwise the holder comes
        // from the tag, which works because the view types keep the layouts apart.
        if (view == null) {
            if(position==2) {
                view = layoutInflater.inflate(R.layout.old_item_picture_action_edit, parent, false);
            }else{
                view = layoutInflater.inflate(R.layout.old_item_picture_action, parent, false);
            }
            holder = new OperationsHolder();
            holder.tvOperation = (TextView) view.findViewById(R.id.tv_content);
            holder.ivIcon = (ImageView) view.findViewById(R.id.iv_icon_action);
            view.setTag(holder);
        } else {
            holder = (OperationsHolder) view.getTag();
        }
        // Only the text and icon change per row. The delete row reads isVideo every time it is
        // bound.
        if (position == 0) {
            if(isVideo()) {
                holder.tvOperation.setText(context.getString(R.string.delete_video));
            }else{
                holder.tvOperation.setText(context.getString(R.string.delete_picture));
            }
            holder.ivIcon.setImageResource(R.drawable.ic_warning_delete);
        } else if (position == 1) {
            holder.tvOperation.setText(context.getString(R.string.change_tokens_amount));
            holder.ivIcon.setImageResource(R.drawable.ic_tokens_1);
        }else if(position==2){
            holder.tvOperation.setText(context.getString(R.string.change_content_description));
            holder.ivIcon.setImageResource(R.drawable.ic_edit_media_description);
        }

        return view;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    static class OperationsHolder {
        TextView tvOperation;
        ImageView ivIcon;
    }
}
