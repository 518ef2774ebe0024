package com.sellelia.tipon.old.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelia.tipon.R;

public class GenericContextMenuAdapter extends BaseAdapter {

    /**
     * Type that controls the context menu adapter
     * 0 - Manage Friend
     * 1 - Process Request
     * 2 - add friend
     * 3 - cancel request
     */
    public static final int TYPE_CONTEXT_ADAPTER = 0;
    public static final int TYPE_MANAGE_FRIEND = 1;
    public static final int TYPE_SEARCH_FRIEND = 2;
    public static final int TYPE_SEARCH_FRIEND_CANCEL = 3;
    public static final int TYPE_SEARCH_FRIEND_UNBLOCK = 4;
    public static final int TYPE_CHAT = 5;

    private LayoutInflater layoutInflater;
    private Context mContext;
    private int type;
    private int tam;

    public GenericContextMenuAdapter(Context context, int type) {
        this.mContext = context;
        layoutInflater = LayoutInflater.from(context);
        // The row count is fixed once from the type and never changes for the life of the adapter.
        tam = getItems(type);
        this.type = type;
    }

    public int getCount() {
        return tam;
    }

    public Object getItem(int item) {
        // Returns the position itself, so callers identify the chosen action by its row index.
        return item;
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the view supplied by ListView
        // is null.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.old_context_list_item, parent, false);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.text_view);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        if (type == 0) {
            // Each branch sets both the text and the icon, because a recycled row still shows
            // whatever it held before.
            if (position == 0) {
                holder.textView.setText(mContext.getString(R.string.deleteFriend));
                holder.imageView.setImageResource(R.drawable.ic_delete_friend_context);
            } else if (position == 1) {
                holder.textView.setText(mContext.getString(R.string.blockFriend));
                holder.imageView.setImageResource(R.drawable.ic_block_user);
            }
        } else if (type == 1) {
            if (position == 0) {
                holder.textView.setText(mContext.getString(R.string.acceptUser));
                holder.imageView.setImageResource(R.drawable.ic_accept_user);
            } else if (position == 1) {
                holder.textView.setText(mContext.getString(R.string.denyUser));
                holder.imageView.setImageResource(R.drawable.ic_decline_user);
            } else {
                holder.textView.setText(mContext.getString(R.string.blockFriend));
                holder.imageView.setImageResource(R.drawable.ic_block_user);
            }
        } else if (type == 2) {
            if (position == 0) {
                holder.textView.setText(mContext.getString(R.string.addUser));
                holder.imageView.setImageResource(R.drawable.ic_add_friend_context);
            } else {
                holder.textView.setText(mContext.getString(R.string.blockFriend));
                holder.imageView.setImageResource(R.drawable.ic_block_friend_context);
            }
        } else if (type == 3) {
            holder.textView.setText(mContext.getString(R.string.cancel_request));
            holder.imageView.setImageResource(R.drawable.ic_cancel_request_context);
        }
        else if (type == 4) {
            holder.textView.setText(mContext.getString(R.string.unblockFriend));
            holder.imageView.setImageResource(R.drawable.ic_unblock);
        } else if (type == 5) {
            // Only position 0 is handled, which matches the single row getItems gives type 5.
            if (position == 0) {
                holder.textView.setText(mContext.getString(R.string.context_menu_delete_chat));
                holder.imageView.setImageResource(R.drawable.ic_delete_chat);
            }
        }
        return convertView;
    }

    /**
     * Rows per type: for example, type 1 gives 3 rows (accept, deny, block). An unknown type gives
     * 0, so the list stays empty and getView is never reached.
     */
    private int getItems(int type) {
        if (type == 0) {
            return 2;
        } else if (type == 1) {
            return 3;
        } else if (type == 2) {
            return 2;
        } else if (type == 3) {
            return 1;
        } else if (type == 4) {
            return 1;
        } else if (type == 5) {
            return 1;
        }
        return 0;
    }
}
