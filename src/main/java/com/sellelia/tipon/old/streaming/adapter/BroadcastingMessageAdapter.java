/*
 * Shows a broadcast's chat messages, choosing each row's layout and bubble colour from the
 * message's type. Type 0 messages carry tokens: they use their own layout, and their text is
 * prefixed with a sent or received label depending on whether the message is the user's own. Each
 * row shows the sender's name and a profile picture from a saved file. When the file is missing, a
 * download starts and the picture appears on a later bind.
 */
package com.sellelia.tipon.old.streaming.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.model.MessageBroadcasting;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.widgets.ChatLayout;

import java.io.File;
import java.util.LinkedList;

public class BroadcastingMessageAdapter extends RecyclerView.Adapter<BroadcastingMessageAdapter.BroadcastingMessageViewHolder> {
    private LinkedList<MessageBroadcasting> data;
    private DownloadImage downloadImage;

    /**
     * Both labels are read once in the constructor, so binds reuse them instead of looking them up
     * each time.
     */
    private String tokensOut = "";
    private String tokensIn = "";

    public BroadcastingMessageAdapter(LinkedList<MessageBroadcasting> data) {
        this.data = data;
        downloadImage = new DownloadImage();
        tokensOut = GlobalApplication.getInstance().getResources().getString(R.string.tokens_out);
        tokensIn = GlobalApplication.getInstance().getResources().getString(R.string.tokens_in);
    }

    /**
     * Swaps the list reference without notifying the RecyclerView; the caller must trigger the
     * refresh.
     */
    public void setData(LinkedList<MessageBroadcasting> data) {
        this.data = data;
    }

    @Override
    public BroadcastingMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The default layout is always inflated first to reach its bubble. Type 0 then replaces
        // the whole view with the token layout, and types 1 to 7 each set one balloon colour. Any
        // other type keeps the default layout's own background.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_messages_broadcasting, parent, false);
        // Set dinamically the background for each message
        ChatLayout cl = (ChatLayout) view.findViewById(R.id.rl_bubble);
        Context context = GlobalApplication.getInstance();
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_messages_broadcasting_token_left, parent, false);
                break;
            case 1:
                cl.setBackground(context.getResources().getDrawable(R.drawable.balloon_blue));
                break;
            case 2:
                cl.setBackground(context.getResources().getDrawable(R.drawable.balloon_gray));
                break;
            case 3:
                cl.setBackground(context.getResources().getDrawable(R.drawable.balloon_green));
                break;
            case 4:
                cl.setBackground(context.getResources().getDrawable(R.drawable.balloon_magenta));
                break;
            case 5:
                cl.setBackground(context.getResources().getDrawable(R.drawable.balloon_pink));
                break;
            case 6:
                cl.setBackground(context.getResources().getDrawable(R.drawable.balloon_orange));
                break;
            case 7:
                cl.setBackground(context.getResources().getDrawable(R.drawable.balloon_red));
                break;
        }


        // Both layouts must contain img_profile, tv_emoji_msg and tv_username, because the holder
        // and clean use all three without null checks.
        return new BroadcastingMessageViewHolder(view);
    }


    @Override
    public int getItemViewType(int position) {
        // The message type doubles as the view type, so the RecyclerView reuses a holder only for
        // rows with the same layout and colour.
        return data.get(position).getType();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so getItemViewType and onBindViewHolder are never called on
        // it.
        return data != null ? data.size() : 0;
    }

    @Override
    public void onBindViewHolder(BroadcastingMessageViewHolder holder, int position) {
        MessageBroadcasting msg = data.get(position);

        // Clears the reused row so text and picture from an earlier message don't stay while a
        // download is pending.
        holder.clean();

        CircularImageView civProfilePicture = holder.civProfilePicture;
        TextView tvMessage = holder.tvMessage;
        TextView tvUsername = holder.tvUsername;

        // Descarga la imagen
        String nameImage = downloadImage.generator(msg.getUsername());
        String urlImageFriend = ManageFolder.rootPath + "TipOn/Profile Pictures" + "/" + nameImage;
        File file = new File(urlImageFriend);

        if (file.exists()) {
            downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, civProfilePicture);
        } else {
            downloadImage.download(msg.getUrlImage(), downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
        }

        String message = msg.getMessage();

        // LOS MENSAJES CON TOKENS (ENVIADOS O RECIBIDOS)
        if (msg.getType() == 0) {
            // Token message text reads as the label, a space, then the message; the user's own
            // messages get tokensOut and everyone else's get tokensIn.
            if (msg.isMine()) {
                message = tokensOut + " " + msg.getMessage();
            } else {
                message = tokensIn + " " + msg.getMessage();
            }
        }

        tvMessage.setText(message);
        tvUsername.setText(msg.getUsername());
    }


    class BroadcastingMessageViewHolder extends RecyclerView.ViewHolder {
        protected CircularImageView civProfilePicture;
        protected TextView tvMessage;
        protected TextView tvUsername;


        public BroadcastingMessageViewHolder(View itemView) {
            super(itemView);
            civProfilePicture = (CircularImageView) itemView.findViewById(R.id.img_profile);
            tvMessage = (TextView) itemView.findViewById(R.id.tv_emoji_msg);
            tvUsername = (TextView) itemView.findViewById(R.id.tv_username);
        }

        public void clean() {
            tvUsername.setText("");
            tvMessage.setText("");
            civProfilePicture.setImageResource(R.drawable.ic_nothing_search);
        }
    }
}
