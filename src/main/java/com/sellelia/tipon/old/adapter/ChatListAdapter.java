/*
 * Binds each Chat in the list to an old_item_chat row. The last message is loaded from SQLite by
 * the id the chat holds. That message supplies both the preview text and the sender check that
 * decides whether a delivery icon shows. myUid is read once from PreferencesManager when the
 * adapter is built. setData only swaps the list reference, so the caller must notify the adapter
 * before rows change.
 */
package com.sellelia.tipon.old.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the chat list: picture, name, last message (or the typing/recording state), its time,
 * the delivery icon of an own last message and the unread count. A tap on the row reports event
 * 0, a tap on the picture event 1 and a long press goes to onItemLongClicked.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {

    private Context context;
    private onItemRecyclerClick onItemRecyclerClick;
    private ArrayList<Chat> data;
    private SQLite sqLite;
    private DownloadImage downloadImage;
    /**
     * Read once in the constructor, so the sender check in onBindViewHolder always compares
     * against the uid current at creation.
     */
    private String myUid;

    class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        CircularImageView civProfile;
        TextView tvName;
        TextView tvLastMessage;
        TextView tvDate;
        TextView tvUnread;
        ImageView ivStatus;

        ChatViewHolder(View v) {
            super(v);
            civProfile = (CircularImageView) v.findViewById(R.id.civ_profile);
            tvName = (TextView) v.findViewById(R.id.tv_chat_name);
            tvLastMessage = (TextView) v.findViewById(R.id.tv_chat_last_message);
            tvDate = (TextView) v.findViewById(R.id.tv_chat_date);
            tvUnread = (TextView) v.findViewById(R.id.tv_chat_unread);
            ivStatus = (ImageView) v.findViewById(R.id.iv_chat_status);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            // The picture shares the holder's listener, so onClick can tell a picture tap from a
            // row tap by comparing the clicked view.
            civProfile.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Code 1 for a tap on the picture, 0 for a tap anywhere else on the row.
            onItemRecyclerClick.onItemClicked(view, getAdapterPosition(), view == civProfile ? 1 : 0);
        }

        @Override
        public boolean onLongClick(View view) {
            onItemRecyclerClick.onItemLongClicked(view, getAdapterPosition(), 0);
            // Returning true consumes the long press, so no ordinary click is reported after it.
            return true;
        }
    }

    public ChatListAdapter(Context context, onItemRecyclerClick onItemRecyclerClick, ArrayList<Chat> data) {
        this.context = context;
        this.onItemRecyclerClick = onItemRecyclerClick;
        this.data = data;
        this.sqLite = SQLite.getInstance();
        this.downloadImage = new DownloadImage();
        this.myUid = new PreferencesManager().getUserUID();
    }

    /**
     * Swaps the reference only; RecyclerView shows the new rows after the caller calls a notify
     * method.
     */
    public void setData(ArrayList<Chat> data) {
        this.data = data;
    }

    public Chat getItem(int position) {
        return data.get(position);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_chat, parent, false);
        return new ChatViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        Chat chat = data.get(position);
        holder.tvName.setText(chat.getNameChat());
        showPicture(chat, holder.civProfile);

        // The message is loaded even while typing or recording are shown, because the status icon
        // below still needs its sender.
        Message last = chat.getLastMessage() != null ? sqLite.getMessage(chat.getLastMessage()) : null;
        // Recording wins over typing, and both replace the last-message preview.
        if (chat.isRecording()) {
            holder.tvLastMessage.setText(R.string.chat_recording);
        } else if (chat.isTyping()) {
            holder.tvLastMessage.setText(R.string.chat_typing);
        } else {
            holder.tvLastMessage.setText(last != null ? describe(last) : "");
        }

        // A date of 0 or less leaves the time empty instead of formatting it.
        holder.tvDate.setText(chat.getDate() > 0 ? Utils.convertMillisecondsToTime(chat.getDate()) : "");

        // Both branches set visibility because holders are recycled, so a badge hidden for one
        // chat must be shown again for the next.
        if (chat.getUnReadMessages() > 0) {
            holder.tvUnread.setText(String.valueOf(chat.getUnReadMessages()));
            holder.tvUnread.setVisibility(View.VISIBLE);
        } else {
            holder.tvUnread.setVisibility(View.GONE);
        }

        // The delivery icon is shown only for a last message of mine.
        int statusIcon = last != null && last.getUidSender().equals(myUid) ? getStatusIcon(chat.getLastMessageStatus()) : 0;
        // 0 means no icon: the last message is missing or not mine, or getStatusIcon did not
        // recognise the status.
        if (statusIcon != 0) {
            holder.ivStatus.setImageResource(statusIcon);
            holder.ivStatus.setVisibility(View.VISIBLE);
        } else {
            holder.ivStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        return data != null ? data.size() : 0;
    }

    /**
     * Types 2–7 come in pairs mapped to a media label: for example type 5 shows the video string.
     * Every other type shows the message text itself.
     */
    private String describe(Message message) {
        switch (message.getType()) {
            case 2:
            case 3:
                return context.getString(R.string.type_image);
            case 4:
            case 5:
                return context.getString(R.string.video);
            case 6:
            case 7:
                return context.getString(R.string.type_audio);
            default:
                return message.getMessage();
        }
    }

    /**
     * Same cached-file-or-download rule as the friend list: the picture is stored under a name made
     * from the chat's name.
     */
    private void showPicture(Chat chat, ImageView ivProfile) {
        String nameImage = downloadImage.generator(chat.getNameChat());
        File f = new File(ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage);
        if (f.exists()) {
            downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, ivProfile);
        } else if (chat.getMediaUrl() != null && !chat.getMediaUrl().equals("")) {
            downloadImage.download(chat.getMediaUrl(), ivProfile, downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
        } else {
            ivProfile.setImageResource(R.drawable.ic_nothing_search);
        }
    }

    /**
     * Only the three event constants have icons; any other status returns 0, which
     * onBindViewHolder treats as "hide the icon".
     */
    private int getStatusIcon(int status) {
        switch (status) {
            case Chat.EVENT_CHECK:
                return R.drawable.ic_event_check_message;
            case Chat.EVENT_DOUBLE_CHECK:
                return R.drawable.ic_event_check_received;
            case Chat.EVENT_DOUBLE_CHECK_COLOR:
                return R.drawable.ic_event_double_check_color;
            default:
                return 0;
        }
    }
}
