/*
 * Binds a chat list of Message rows from a NewStructure to RecyclerView rows, choosing one of
 * twelve layouts per message type and a separate pass per type for text, media, token and
 * date-label rows. onCreateViewHolder inflates a layout by type, and the MessageViewHolder
 * constructor looks up only the widgets that layout has, so every other widget field stays null.
 * onBindViewHolder first resets a recycled row, then fills it from the message's type, download
 * status, destroy timer and status code. Multi-select state lives in the adapter and is shared by
 * every holder, and touch events move it through long click, tap toggling and clearing. The
 * callback handed in is also cast to FragmentListMessages and TrackTouch, so it must implement
 * both for the media, selection and seek-bar paths.
 */
package com.sellelia.tipon.old.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.viewholder.TrackTouch;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.fragment.FragmentListMessages;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * RecyclerView adapter that holds the shared selection state, while MessageViewHolder reads and
 * writes that state from touch callbacks.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {


    /**
     * Message source indexed by adapter position; getItemCount treats null as an empty list.
     */
    private NewStructure data;
    /**
     * One loader shared by all rows, used to show local media files, snap images and downloaded
     * video thumbnails.
     */
    private DownloadImage downloadImage;
    /**
     * Adapter positions of the highlighted rows, kept unsorted in the order they were chosen until
     * getSelectedMessages(true) sorts them in place.
     */
    private ArrayList<Integer> selectedMessages;
    /**
     * True from the first long click until the selection becomes empty or clearSelected runs;
     * while true, onTouch consumes taps to toggle rows.
     */
    private boolean inSelectionMode;
    /**
     * Set by onLongClick so that the ACTION_UP ending the same gesture is skipped by onTouch once
     * and then cleared.
     */
    private boolean wasLongClick;
    /**
     * Compared with each message's sender uid in resetBackground to choose outgoing or incoming
     * bubble backgrounds.
     */
    private String myUid;
    /**
     * Receives clicks and long clicks, and is also cast to FragmentListMessages and TrackTouch, so
     * any other implementation throws ClassCastException on those paths.
     */
    private onItemRecyclerClick onItemRecyclerClick;

    /**
     * Starts outside selection mode with an empty selection; data may be null until setData
     * supplies it.
     */
    public MessageListAdapter(onItemRecyclerClick callback, NewStructure data, String myUid) {
        this.onItemRecyclerClick = callback;
        this.data = data;
        downloadImage = new DownloadImage();
        selectedMessages = new ArrayList<>();
        inSelectionMode = false;
        wasLongClick = false;
        this.myUid = myUid;
    }

    /**
     * Only swaps the reference; nothing is notified here, so the caller has to trigger a notify
     * for visible rows to redraw.
     */
    public void setData(NewStructure data) {
        this.data = data;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view type comes from getItemViewType, that is the message type, so only 0 to 11 get
        // a layout; any other value leaves view null.
        View view = null;
        switch (viewType) {

            case 0: // Message Open- Text
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_left_msg, parent, false);
                break;
            case 1: // Message Close Text
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_right_msg, parent, false);
                break;
            case 2: // Message Open Media
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_left_img, parent, false);
                break;
            case 3: // Message Closed Media
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_right_img, parent, false);
                break;
            case 4: // Message Open Video
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_left_video, parent, false);
                break;
            case 5: // Message Closed Video
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_right_video, parent, false);
                break;
            case 6: // Message Open Audio
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_left_audio, parent, false);
                break;
            case 7: // Message Closed Audio
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_right_audio, parent, false);
                break;
            case 8: // Token In
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_token_in, parent, false);
                break;
            case 9: // Token Out
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_token_out, parent, false);
                break;
            case 10: // Load previous
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_messages_load_previous, parent, false);
                break;
            case 11: // Label Date
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_messages_date, parent, false);
                break;
        }
        // The same type is passed on so the holder knows which widget ids exist in the inflated
        // layout.
        MessageViewHolder messageViewHolder = new MessageViewHolder(view, viewType);
        return messageViewHolder;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // Looked up again on each bind because holders are reused for different positions.
        Message current = data.get(position);
        int currentType = current.getType();

        //reset all the elements
        if (currentType != 10 && currentType != 11) {
            // Order matters: the background and leftover widgets from the row's previous message
            // must be reset before the type branches below set new values; load-previous and date
            // rows have no bubble to reset.
            holder.resetBackground();
            holder.clean();
        }
        // check date and set label
        if (currentType == 11){
            TextView tvTime = holder.getTvTimeText();
            // Today's date is formatted as "MMMM dd, yyyy" and compared with the message date from
            // Utils; only an exact string match shows "Today", otherwise the Utils date string is
            // shown.
            Date date = new Date();
            DateFormat format = new SimpleDateFormat("MMMM dd, yyyy");
            String Today = format.format(date);
            if(Today.equals(Utils.convertTimeStamptoMontDayYear(current.getCreateDate()))){
                tvTime.setText("Today");;
            }else {
                tvTime.setText(Utils.convertTimeStamptoMontDayYear(current.getCreateDate()));
            }
        }

        if (currentType == 0) { //Open Text Message
            // Text rows only set the text and the time; incoming text has no status icon to
            // update.
            TextView tvEmoji = holder.getTvEmojiMsg();
            tvEmoji.setText(current.getMessage());
            TextView tvTime = holder.getTvTimeText();
            tvTime.setText(Utils.convertMillisecondsToTime(current.getCreateDate()));
        } else if (currentType == 1) { //Close Text Messages
            TextView tvEmoji = holder.getTvEmojiMsg();
            tvEmoji.setText(current.getMessage());
            ImageView ivStatus = holder.getIvStatus();
            TextView tvTime = holder.getTvTimeText();
            tvTime.setText(Utils.convertMillisecondsToTime(current.getCreateDate()));
            if (current.getStatus() != -1 || current.getStatus() != 18) {
                // getDrawableResource returns 0 for status codes it does not list, which
                // setImageResource treats as no image.
                int drawable = getDrawableResource(current.getStatus());
                ivStatus.setImageResource(drawable);
            }
            // Status 18 hides the delivery icon; any other status leaves it visible with the icon
            // chosen above.
            if (current.getStatus() == 18) {
                ivStatus.setVisibility(View.GONE);
            } else {
                ivStatus.setVisibility(View.VISIBLE);
            }
        } else if (currentType == 2) { //Camera snaps
            // Incoming image row: the token button starts visible and the progress bar hidden,
            // then the checks below narrow that down.
            TextView tvTime = holder.getTvTimeText();
            tvTime.setText(Utils.convertMillisecondsToTime(current.getCreateDate()));
            holder.btnSnapTimer.setVisibility(View.GONE);
            holder.btnTokens.setVisibility(View.VISIBLE);
            holder.pbDownloadingMedia.setVisibility(View.GONE);
            // A caption is shown only for a non-empty message; clean already hid and emptied it
            // for this recycled row.
            if (current.getMessage().length() > 0) {
                holder.tvDescription.setVisibility(View.VISIBLE);
                holder.tvDescription.setText(current.getMessage());
            }
            // Transaction status 89 replaces the token button with the progress bar.
            if (current.getTransactionStatus() == 89) {
                holder.btnTokens.setVisibility(View.GONE);
                holder.pbDownloadingMedia.setVisibility(View.VISIBLE);
            }
            // The token button is hidden when the message carries no tokens or its transaction is
            // committed, even if status 89 showed progress above.
            if (current.getTokens() == 0 || current.getTransactionCommitted() == true) {
                holder.btnTokens.setVisibility(View.GONE);
            }
            // A positive destroy value marks a timed image: its number picks the timer icon, and
            // the image is drawn through snap instead of show.
            if (current.getDestroy() > 0) { //Snap Mode
                int Icon = setSnapTimeIcon(current.getDestroy());
                holder.btnSnapTimer.setBackgroundResource(Icon);
                holder.btnSnapTimer.setVisibility(View.VISIBLE);
                holder.btnRedownloadMedia.setVisibility(View.GONE);
                // In timed mode only download status 98 shows progress and 96 shows the
                // re-download button; other statuses leave both as set above.
                if (current.getDownloadStatus() == 98) { //Media in Downloading state and set the image in snap mode
                    holder.pbDownloadingMedia.setVisibility(View.VISIBLE);
                } else if (current.getDownloadStatus() == 96) {
                    holder.btnRedownloadMedia.setVisibility(View.VISIBLE);
                }
                // The image is handed to snap whatever the download status, so a still-downloading
                // snap is drawn from the same media path.
                downloadImage.snap(current.getMediaPath(), holder.ivMsg);

            } else { //Permanent Mode
                // Permanent images branch on both whether the local file exists and the download
                // status; combinations not listed leave the row as clean left it.
                boolean existsFile = existsMediaFile(current.getMediaPath());

                // Status 97 without a file draws the broken-image placeholder and offers no
                // re-download.
                if (!existsFile && current.getDownloadStatus() == 97) {
                    holder.ivMsg.setImageResource(R.drawable.ic_img_broken);
                    holder.btnRedownloadMedia.setVisibility(View.GONE);
                } else if (!existsFile && current.getDownloadStatus() == 96) {
                    holder.btnRedownloadMedia.setVisibility(View.VISIBLE);
                } else if (existsFile && current.getDownloadStatus() == 97) {
                    //Media downloaded and set the image
                    ImageView ivImage = holder.getIvMsg();
                    downloadImage.show(current.getMediaPath(), ivImage);
                    holder.btnRedownloadMedia.setVisibility(View.GONE);
                } else if (existsFile && current.getDownloadStatus() == 95) {
                    // Status 95 with the file present tells the fragment this position has
                    // finished downloading before drawing it.
                    ImageView ivImage = holder.getIvMsg();
                    ((FragmentListMessages)onItemRecyclerClick).mediaDownloaded(position);
                    downloadImage.show(current.getMediaPath(), ivImage);
                    holder.btnRedownloadMedia.setVisibility(View.GONE);

                } else if (!existsFile && current.getDownloadStatus() == 95) {
                    // Status 95 without a file hides the re-download button and leaves the loading
                    // placeholder from clean.
                    holder.btnRedownloadMedia.setVisibility(View.GONE);
                } else if (current.getDownloadStatus() == 98) {
                    // Reached only when none of the file and status pairs above matched, e.g.
                    // status 98 with or without the file.
                    holder.pbDownloadingMedia.setVisibility(View.VISIBLE);
                }

            }
        } else if (currentType == 3) { //Image
            // Outgoing image row; the caption is suppressed for timed images, unlike the incoming
            // row.
            ImageView ivImage = holder.getIvMsg();
            ImageView ivStatus = holder.getIvStatus();
            TextView tvTime = holder.getTvTimeText();
            tvTime.setText(Utils.convertMillisecondsToTime(current.getCreateDate()));
            if (current.getMessage().length() > 0 && current.getDestroy()==0) {
                holder.tvDescription.setVisibility(View.VISIBLE);
                holder.tvDescription.setText(current.getMessage());
            }
            // Upload state drives the retry button and progress bar; other status values keep what
            // clean set (retry hidden).
            if (current.getDownloadStatus() == 92) { // Pending
                holder.btnReuploadMedia.setVisibility(View.VISIBLE);
                holder.pbDownloadingMedia.setVisibility(View.GONE);
            } else if (current.getDownloadStatus() == 94) { // Uploading
                holder.pbDownloadingMedia.setVisibility(View.VISIBLE);
            } else if (current.getDownloadStatus() == 93) { // Uploaded
                holder.pbDownloadingMedia.setVisibility(View.GONE);
                holder.btnReuploadMedia.setVisibility(View.GONE);
            }
            // The token button shows for any non-zero token count, with no transaction check as on
            // incoming rows.
            if (current.getTokens() == 0) {
                holder.btnTokens.setVisibility(View.GONE);
            } else {
                holder.btnTokens.setVisibility(View.VISIBLE);
            }
            if (current.getDestroy() > 0) {
                // Timed outgoing images show a fixed snap placeholder instead of the media itself.
                int Icon = setSnapTimeIcon(current.getDestroy());
                holder.btnSnapTimer.setBackgroundResource(Icon);
                holder.btnSnapTimer.setVisibility(View.VISIBLE);
                ivImage.setImageResource(R.drawable.img_snap_out);
            } else {
                holder.btnSnapTimer.setVisibility(View.GONE);
                // Permanent outgoing images are drawn from the local file, or from the
                // broken-image placeholder when it is missing.
                boolean existFile = existsMediaFile(current.getMediaPath());
                if (!existFile) {
                    holder.ivMsg.setImageResource(R.drawable.ic_img_broken);
                } else {
                    downloadImage.show(current.getMediaPath(), ivImage);
                }
            }
            if (current.getStatus() != -1 || current.getStatus() != 18) {
                int drawable = getDrawableResource(current.getStatus());
                // Any exception from setting the icon is ignored so the rest of the row still
                // binds.
                try {
                    ivStatus.setImageResource(drawable);
                } catch (Exception ex) {

                }
            }
            if (current.getStatus() == 18) {
                ivStatus.setVisibility(View.GONE);
            } else {
                ivStatus.setVisibility(View.VISIBLE);
            }
        } else if (currentType == 4) { //Camera Video
            // Incoming video row; the token and progress handling matches the incoming image row,
            // except that the token visibility below is set in both branches.
            TextView tvTime = holder.getTvTimeText();
            tvTime.setText(Utils.convertMillisecondsToTime(current.getCreateDate()));
            if (current.getMessage().length() > 0) {
                holder.tvDescription.setVisibility(View.VISIBLE);
                holder.tvDescription.setText(current.getMessage());
            }
            if (current.getTransactionStatus() == 89) {
                holder.btnTokens.setVisibility(View.GONE);
                holder.pbDownloadingMedia.setVisibility(View.VISIBLE);
            }
            // Visible only with tokens and an uncommitted transaction; this runs after the status
            // 89 check, so it can show the button again in that case.
            if (current.getTokens() != 0 && current.getTransactionCommitted() == false) {
                holder.btnTokens.setVisibility(View.VISIBLE);
            } else {
                holder.btnTokens.setVisibility(View.GONE);
            }

            // Timed videos fetch a thumbnail from the media URL plus "/thumbnail", passing a
            // Thumbnail folder under TipOn/Media/Videos and a file name of "THUMBNAIL-" plus the
            // media name plus ".jpg", e.g. media name abc gives THUMBNAIL-abc.jpg.
            if (current.getDestroy() > 0) {
                int Icon = setSnapTimeIcon(current.getDestroy()); //Snap Mode
                holder.btnSnapTimer.setBackgroundResource(Icon);
                holder.btnSnapTimer.setVisibility(View.VISIBLE);
                holder.btnRedownloadMedia.setVisibility(View.GONE);
                downloadImage.download(current.getMediaUrl()+"/thumbnail", holder.ivMsg, downloadImage.getConfig("TipOn/Media/Videos/Thumbnail", "THUMBNAIL-"+current.getMediaName()+".jpg", false));
            } else { //Permanent Mode
                // Permanent videos follow the same file and status branches as permanent images,
                // but draw the stored thumbnail and show the play button when the file exists.
                holder.btnSnapTimer.setVisibility(View.GONE);
                boolean existFile = existsMediaFile(current.getMediaPath());
                if (!existFile && current.getDownloadStatus() == 97) {
                    holder.ivMsg.setImageResource(R.drawable.ic_img_broken);
                    holder.btnRedownloadMedia.setVisibility(View.GONE);
                } else if (!existFile && current.getDownloadStatus() == 96) {
                    holder.btnRedownloadMedia.setVisibility(View.VISIBLE);
                } else if (existFile && current.getDownloadStatus() == 97) {
                    ImageView ivImage = holder.getIvMsg();
                    downloadImage.show(current.getMediaThumbnail(), ivImage);
                    holder.btnRedownloadMedia.setVisibility(View.GONE);
                    holder.btnPlayMsg.setVisibility(View.VISIBLE);
                } else if (existFile && current.getDownloadStatus() == 95) {
                    // As with images, status 95 with the file present reports this position to the
                    // fragment as downloaded.
                    ImageView ivImage = holder.getIvMsg();
                    downloadImage.show(current.getMediaThumbnail(), ivImage);
                    ((FragmentListMessages)onItemRecyclerClick).mediaDownloaded(position);
                    holder.btnRedownloadMedia.setVisibility(View.GONE);
                    holder.btnPlayMsg.setVisibility(View.VISIBLE);

                } else if (!existFile && current.getDownloadStatus() == 95) {
                    holder.btnRedownloadMedia.setVisibility(View.GONE);
                } else if (current.getDownloadStatus() == 98) {
                    holder.pbDownloadingMedia.setVisibility(View.VISIBLE);
                }
            }
        } else if (currentType == 5) { //Media Video Type
            // Outgoing video row; token, caption and upload handling mirror the outgoing image
            // row.
            if (current.getTokens() == 0) {
                holder.btnTokens.setVisibility(View.GONE);
            } else {
                holder.btnTokens.setVisibility(View.VISIBLE);
            }
            if (current.getMessage().length() > 0 && current.getDestroy() == 0) {
                holder.tvDescription.setVisibility(View.VISIBLE);
                holder.tvDescription.setText(current.getMessage());
            }
            TextView tvTime = holder.tvTimeText;
            tvTime.setText(Utils.convertMillisecondsToTime(current.getCreateDate()));
            if (current.getDownloadStatus() == 92) { // Pending
                holder.btnReuploadMedia.setVisibility(View.VISIBLE);
                holder.pbDownloadingMedia.setVisibility(View.GONE);
            } else if (current.getDownloadStatus() == 94) { // Uploading
                holder.pbDownloadingMedia.setVisibility(View.VISIBLE);
            } else if (current.getDownloadStatus() == 93) {    // Uploaded
                holder.pbDownloadingMedia.setVisibility(View.GONE);
                holder.btnReuploadMedia.setVisibility(View.GONE);
            }
            // Falls back to an empty string when the stored thumbnail path is null or empty.
            String pathThum = "";
            String videoThumbnail = current.getMediaThumbnail();
            if(videoThumbnail != null && !videoThumbnail.equals("")){
                pathThum = current.getMediaThumbnail();
            }
            // Timed outgoing videos show the snap placeholder; otherwise the thumbnail is shown
            // only when the video file itself exists locally.
            if (current.getDestroy() > 0) {
                int Icon = setSnapTimeIcon(current.getDestroy());
                holder.btnSnapTimer.setBackgroundResource(Icon);
                holder.btnSnapTimer.setVisibility(View.VISIBLE);
                holder.ivMsg.setImageResource(R.drawable.img_snap_out);
            } else {
                holder.btnSnapTimer.setVisibility(View.GONE);
                boolean existFile = existsMediaFile(current.getMediaPath());
                if (!existFile) {
                    holder.ivMsg.setImageResource(R.drawable.ic_img_broken);
                    holder.ivMsg.setVisibility(View.VISIBLE);
                } else {
                    // Video Thumbnails
                    holder.ivMsg.setVisibility(View.VISIBLE);
                    downloadImage.show(pathThum, holder.ivMsg);
                }
            }
            // The status icon here follows the same 18-hides rule as the other outgoing rows.
            ImageView ivStatus = holder.getIvStatus();
            if (current.getStatus() != -1 || current.getStatus() != 18) {
                int drawable = getDrawableResource(current.getStatus());
                ivStatus.setImageResource(drawable);
            }
            if (current.getStatus() == 18) {
                ivStatus.setVisibility(View.GONE);
            } else {
                ivStatus.setVisibility(View.VISIBLE);
            }

        } else if (currentType == 6) { //Audio Type
            // A non-zero destroy value starts an incoming audio row with the download button
            // instead of play; the download block after this chain can still change both.
            if (data.get(position).getDestroy()!=0){
                holder.getPbDownloadingMedia().setVisibility(View.GONE);
                holder.getBtnDownloadMsg().setVisibility(View.VISIBLE);
                holder.getBtnPlayMsg().setVisibility(View.GONE);
            } else {
                holder.getBtnDownloadMsg().setVisibility(View.GONE);
                holder.getBtnPlayMsg().setVisibility(View.VISIBLE);
            }
            TextView tvTime = holder.tvTimeText;
            tvTime.setText(Utils.convertMillisecondsToTime(current.getCreateDate()));
            TextView tvAudioTimer = holder.tvAudioTimer;
            // The duration text is formatted from the stored media duration by Utils.
            tvAudioTimer.setText(Utils.convertMillisecondsToAudioTime(current.getMediaDuration()));

        } else if (currentType == 7) { //Media Audio Type
            // Outgoing audio row: status icon, upload state and duration; the play button is
            // decided after this chain by whether the file exists.
            TextView tvTime = holder.getTvTimeText();
            ImageView ivStatus = holder.getIvStatus();
            tvTime.setText(Utils.convertMillisecondsToTime(current.getCreateDate()));
            if (current.getStatus() != -1 || current.getStatus() != 18) {
                int drawable = getDrawableResource(current.getStatus());
                ivStatus.setImageResource(drawable);
            }
            if (current.getDownloadStatus() == 92) {// Pending
                holder.btnReuploadMedia.setVisibility(View.VISIBLE);
                holder.pbDownloadingMedia.setVisibility(View.GONE);
            } else if (current.getDownloadStatus() == 94) { // Uploading
                holder.btnReuploadMedia.setVisibility(View.GONE);
                holder.pbDownloadingMedia.setVisibility(View.VISIBLE);
            } else if (current.getDownloadStatus() == 93) {    // Uploaded
                holder.btnReuploadMedia.setVisibility(View.GONE);
                holder.pbDownloadingMedia.setVisibility(View.GONE);
            }
            if (current.getStatus() == 18) {
                ivStatus.setVisibility(View.GONE);
            } else {
                ivStatus.setVisibility(View.VISIBLE);
            }
            TextView tvAudioTimer = holder.tvAudioTimer;
            tvAudioTimer.setText(Utils.convertMillisecondsToAudioTime(current.getMediaDuration()));

        } else if (currentType == 8) { //Token Received
            // Incoming token rows show only the message text and time.
            TextView tvTokenMessage = holder.getTvTokenMessage();
            tvTokenMessage.setText(current.getMessage());
            TextView tvTime = holder.getTvTimeText();
            tvTime.setText(Utils.convertMillisecondsToTime(current.getCreateDate()));

        } else if (currentType == 9) { //Token Sent
            // Outgoing token rows add the status icon with the same 18-hides rule.
            TextView tvTokenMessage = holder.getTvTokenMessage();
            tvTokenMessage.setText(current.getMessage());
            TextView tvTime = holder.getTvTimeText();
            ImageView ivStatus = holder.getIvStatus();
            tvTime.setText(Utils.convertMillisecondsToTime(current.getCreateDate()));
            if (current.getStatus() != -1 || current.getStatus() != 18) {
                int drawable = getDrawableResource(current.getStatus());
                ivStatus.setImageResource(drawable);
            }
            if (current.getStatus() == 18) {
                ivStatus.setVisibility(View.GONE);
            } else {
                ivStatus.setVisibility(View.VISIBLE);
            }
        }
        // Download and play state of received audio and video
        if (currentType == 6 || currentType == 4) {
            // Shared pass for incoming audio and video: progress is hidden first so only status 98
            // below shows it again.
            holder.pbDownloadingMedia.setVisibility(View.GONE);

            // If the file is already on disk, the row is handled as status 97 even when the stored
            // status says otherwise; only the local current is reassigned here.
            if (current.getDownloadStatus() != 97 && existsMediaFile(current.getMediaPath())){
                current =current.bm.setMediaDownloadStatus(97).build();
            }
            // For status 97 the re-download button (video) or download button (audio) is hidden,
            // and play is shown only when the file still exists.
            if (current.getDownloadStatus() == 97) {
                Button btnPlay = holder.getBtnPlayMsg();
                if(currentType == 4) {
                    holder.btnRedownloadMedia.setVisibility(View.GONE);
                }else{
                    holder.btnDownloadMsg.setVisibility(View.GONE);
                }
                btnPlay.setVisibility(View.VISIBLE);
                boolean existFile = existsMediaFile(current.getMediaPath());
                if (!existFile) {
                    btnPlay.setVisibility(View.GONE);
                } else {
                    btnPlay.setVisibility(View.VISIBLE);
                }
            } else if (current.getDownloadStatus() == 98) {
                // Status 98 shows progress; 99 keeps it hidden, and other statuses leave the
                // buttons as the type branch set them.
                holder.pbDownloadingMedia.setVisibility(View.VISIBLE);
            } else if (current.getDownloadStatus() == 99) {
                holder.pbDownloadingMedia.setVisibility(View.GONE);
            }
        } else if (currentType == 7 || currentType == 5) {
            // Outgoing audio and video rows show play exactly when the local file exists, whatever
            // their upload status.
            boolean existFile = existsMediaFile(current.getMediaPath());
            if (!existFile) {
                holder.getBtnPlayMsg().setVisibility(View.GONE);
            } else {
                holder.getBtnPlayMsg().setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public int getItemCount() {
        // A null data source counts as zero rows, so no bind or type lookup runs before setData.
        return (data != null) ? data.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The message type doubles as the view type, which ties the type codes to the cases in
        // onCreateViewHolder and the holder constructor.
        return data.get(position).getType();
    }

    /**
     * Checks whether a media file exists
     *
     * @param filePath path relative to ManageFolder.rootPath
     * @return true if the file exists
     */
    private boolean existsMediaFile(String filePath) {

        // The path is joined onto ManageFolder.rootPath by plain string concatenation, so the
        // stored media path must be relative and must match the root's separator.
        File f = new File(ManageFolder.rootPath + filePath);


        return f.exists();

    }


    /**
     * Reset all messages positions
     * Clean selected messages array-list
     */
    public void clearSelected() {
        // Both flags are reset so the next touch behaves as outside selection mode.
        inSelectionMode = false;
        wasLongClick = false;
        selectedMessages.clear();
        // Rebinds every row so that resetBackground removes the highlight from rows that were
        // selected.
        this.notifyDataSetChanged();
    }

    /**
     * @param order whether to sort the positions first
     * @return selected messages
     */
    public ArrayList<Integer> getSelectedMessages(boolean order) {
        // Sorting reorders the adapter's own list, and the same list is returned, so callers see
        // and share the live selection.
        if (order) {
            Collections.sort(selectedMessages);
        }
        return selectedMessages;
    }

    /**
     * Method to get the snap time icon
     *
     * @param selectedTime Time of destroy
     * @return Clock resource
     */
    public int setSnapTimeIcon(int selectedTime) {
        // Destroy values 2 to 20 pick the matching numbered icon, e.g. 5 gives ic_snap_05; any
        // other value, such as 1 or 25, keeps ic_timer.
        int id = R.drawable.ic_timer;
        switch (selectedTime) {
            case 2:
                id = R.drawable.ic_snap_02;
                break;
            case 3:
                id = R.drawable.ic_snap_03;
                break;
            case 4:
                id = R.drawable.ic_snap_04;
                break;
            case 5:
                id = R.drawable.ic_snap_05;
                break;
            case 6:
                id = R.drawable.ic_snap_06;
                break;
            case 7:
                id = R.drawable.ic_snap_07;
                break;
            case 8:
                id = R.drawable.ic_snap_08;
                break;
            case 9:
                id = R.drawable.ic_snap_09;
                break;
            case 10:
                id = R.drawable.ic_snap_10;
                break;
            case 11:
                id = R.drawable.ic_snap_11;
                break;
            case 12:
                id = R.drawable.ic_snap_12;
                break;
            case 13:
                id = R.drawable.ic_snap_13;
                break;
            case 14:
                id = R.drawable.ic_snap_14;
                break;
            case 15:
                id = R.drawable.ic_snap_15;
                break;
            case 16:
                id = R.drawable.ic_snap_16;
                break;
            case 17:
                id = R.drawable.ic_snap_17;
                break;
            case 18:
                id = R.drawable.ic_snap_18;
                break;
            case 19:
                id = R.drawable.ic_snap_19;
                break;
            case 20:
                id = R.drawable.ic_snap_20;
                break;
        }
        return id;
    }

    /**
     * Get drawable resource for each event
     * @param event Event type
     * @return  Drawable resource
     */
    private int getDrawableResource(int event) {
        // Starts with the coloured double check, which only statuses 2 and 18 keep; statuses with
        // no case get 0.
        int Drawable = R.drawable.ic_event_double_check_color;
        switch (event) {
            case 0:
                Drawable = R.drawable.ic_event_check_white;
                break;
            case 1:
                Drawable = R.drawable.ic_event_doublecheck_white;
                break;
            case 2:
            // Cases 2 and 18 fall through to break, so they keep the initial drawable.
            case 18:
                break;
            case 3:
                Drawable = R.drawable.ic_event_check_received;
                break;
            case 4:
                Drawable = R.drawable.ic_event_check_received_color;
                break;
            case 5:
                Drawable = R.drawable.ic_event_check_audio;
                break;
            case 6:
                Drawable = R.drawable.ic_event_check_audio_color;
                break;
            // Statuses 15 and 17 share the same server icon.
            case 7:
                Drawable = R.drawable.ic_event_check_audio_destroy;
                break;
            case 8:
                Drawable = R.drawable.ic_event_check_audio_destroy_color;
                break;
            case 9:
                Drawable = R.drawable.ic_event_check_image;
                break;
            case 10:
                Drawable = R.drawable.ic_event_check_image_color;
                break;
            case 11:
                Drawable = R.drawable.ic_event_check_video;
                break;
            case 12:
                Drawable = R.drawable.ic_event_check_video_color;
                break;
            case 13:
                Drawable = R.drawable.ic_event_check_video_destroy;
                break;
            case 14:
                Drawable = R.drawable.ic_event_check_video_destroy_color;
                break;
            case 15:
                Drawable = R.drawable.ic_event_server_white;
                break;
            case 16:
                Drawable = R.drawable.ic_event_check_snap_color;
                break;
            case 17:
                Drawable = R.drawable.ic_event_server_white;
                break;
            // Status codes outside 0 to 18 yield 0, which setImageResource treats as clearing the
            // icon.
            default:
                Drawable = 0;
                break;
        }
        return Drawable;
    }

    //region View Holder

    /**
     * View holder for every message row type
     */
    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

        /**
         * Widget fields are filled only for the layout given in the constructor; the others stay
         * null, so code that touches them must first be sure of the row type.
         */
        private TextView tvEmojiMsg; //Open Text
        private TextView tvTokenMessage; //Token Message

        private ImageView ivMsg; //Media
        /**
         * Row root that carries the selection highlight and receives touch and long click.
         */
        private RelativeLayout rlRow;
        /**
         * Message bubble whose background resetBackground picks from sender and type.
         */
        private RelativeLayout rlBubble;
        private Button btnPlayMsg;
        private ProgressBar pbUploadingVideo;
        private SeekBar sbProgressMsg;
        private TextView tvAudioTimer;
        private TextView tvTimeText; //Time text
        private Button btnSnapTimer;
        private ImageView ivStatus;
        private Button btnReuploadMedia;
        private Button btnTokens; // Message tokens

        private Button btnDownloadMsg;
        private LinearLayout llActionButtons;
        // Camera Snaps
        private TextView tvDescription;
        private ProgressBar pbDownloadingMedia;
        private TextView timer;
        private Button btnRedownloadMedia; // Camera
        private TextView tvTokens;
        private RelativeLayout rlLoadMessages;

        /**
         * Binds widgets by view type, so later code depends on this mapping: e.g. type 2 gets the
         * image, caption, timer, token, re-download and progress views but no status icon.
         */
        public MessageViewHolder(View itemView, int itnType) { //itemView is equals to the layout

            super(itemView);

            // Every message row has a root, a bubble and a time text; types 10 and 11 do not, and
            // type 11 reuses tvTimeText for its day label further down.
            if (itnType != 10 && itnType != 11) {
                rlRow = (RelativeLayout) itemView.findViewById(R.id.rl_msg_root);
                rlBubble = (RelativeLayout) itemView.findViewById(R.id.rl_bubble);

                tvTimeText = (TextView) itemView.findViewById(R.id.tv_msg_time);
                tvTimeText.setTypeface(TypeFace.tfRobotoLight);
            }
            // Audio rows have the play button, seek bar and duration text; the reupload lookup
            // here also runs for incoming audio.
            if (itnType == 6 || itnType == 7) {
                btnPlayMsg = (Button) itemView.findViewById(R.id.btn_play_msg);
                // Audio Message
                sbProgressMsg = (SeekBar) itemView.findViewById(R.id.sb_progress_msg);
                tvAudioTimer = (TextView) itemView.findViewById(R.id.tv_msg_timer);
                // Reupload
                btnReuploadMedia = (Button) itemView.findViewById(R.id.btn_reupload_media);
            } else if (itnType == 4 || itnType == 5) {
                ivMsg = (ImageView) itemView.findViewById(R.id.iv_msg);
                btnPlayMsg = (Button) itemView.findViewById(R.id.btn_play_msg);
                // Action Button
                llActionButtons = (LinearLayout) itemView.findViewById(R.id.ll_action_buttons);
                btnSnapTimer = (Button) itemView.findViewById(R.id.btn_snap_timer);
                btnTokens = (Button) itemView.findViewById(R.id.btn_tokens);
                tvDescription = (TextView) itemView.findViewById(R.id.tv_msg_description); ;
                // Only incoming video has the re-download button; outgoing video gets its reupload
                // button in the media-closed block below.
                if (itnType == 4) {
                    btnRedownloadMedia = (Button) itemView.findViewById(R.id.btn_re_download_media);
                }
            } else if (itnType == 0 || itnType == 1) { //Text Message
                ivStatus = (ImageView) itemView.findViewById(R.id.iv_msg_status);
                tvEmojiMsg = (TextView) itemView.findViewById(R.id.tv_emoji_msg);
            } else if (itnType == 2 || itnType == 3) { //Media Image
                tvEmojiMsg = (TextView) itemView.findViewById(R.id.tv_emoji_msg);
                ivMsg = (ImageView) itemView.findViewById(R.id.iv_msg);
                // Action Button
                llActionButtons = (LinearLayout) itemView.findViewById(R.id.ll_action_buttons);
                btnSnapTimer = (Button) itemView.findViewById(R.id.btn_snap_timer);
                btnTokens = (Button) itemView.findViewById(R.id.btn_tokens);
                tvDescription = (TextView) itemView.findViewById(R.id.tv_msg_description);

                // Incoming images get re-download and outgoing images get reupload, matching what
                // clean hides for each.
                if(itnType == 2){
                    btnRedownloadMedia = (Button) itemView.findViewById(R.id.btn_re_download_media);
                } else{
                    btnReuploadMedia = (Button) itemView.findViewById(R.id.btn_reupload_media);
                }
            } else if (itnType == 8 || itnType == 9) { //Token
                tvTokenMessage = (TextView) itemView.findViewById(R.id.tv_content);
                tvTokens = (TextView) itemView.findViewById(R.id.tks_tks);
            } else if (itnType == 10) { //Load Previous Messages
                rlLoadMessages = (RelativeLayout) itemView.findViewById(R.id.rl_load_messages);
            }else if (itnType == 11) { //Date label
                tvTimeText = (TextView) itemView.findViewById(R.id.tv_day);
            }
            // Audio and Camera
            if (itnType == 6 || itnType == 4 || itnType == 2) {
                // Incoming camera and audio rows share the downloading progress bar; audio adds
                // the download button, image and video the re-download button.
                pbDownloadingMedia = (ProgressBar) itemView.findViewById(R.id.pb_downloading_media);
                if (itnType == 6) {
                    btnDownloadMsg = (Button) itemView.findViewById(R.id.btn_download_msg);
                }else {
                    btnRedownloadMedia = (Button) itemView.findViewById(R.id.btn_re_download_media);
                }
                // Looked up with the same id as tvTimeText, so both fields refer to the same view.
                timer = (TextView) itemView.findViewById(R.id.tv_msg_time);
            }
            // Media Closed
            if (itnType == 3 || itnType == 9 || itnType == 7 || itnType == 5) {
                // Outgoing image, token, audio and video rows share the status icon and progress
                // bar; token rows have no reupload button.
                pbDownloadingMedia = (ProgressBar) itemView.findViewById(R.id.pb_downloading_media);
                ivStatus = (ImageView) itemView.findViewById(R.id.iv_msg_status);
                if(itnType!=9) {
                    btnReuploadMedia = (Button) itemView.findViewById(R.id.btn_reupload_media);
                }
            }

            // The date label is never clickable or selectable; every other type gets listeners on
            // whichever widgets it has.
            if(itnType!=11){
                setListeners();
            }
        }

        private void setListeners() {

            // Each widget is checked for null because only the widgets of this row's layout were
            // looked up.
            if (tvEmojiMsg != null) {
                tvEmojiMsg.setOnClickListener(this);
                tvEmojiMsg.setOnTouchListener(this);
                tvEmojiMsg.setOnLongClickListener(this);
            }
            if (ivMsg != null) {
                ivMsg.setOnClickListener(this);
                ivMsg.setOnTouchListener(this);
                ivMsg.setOnLongClickListener(this);
            }
            if (llActionButtons != null) {
                llActionButtons.setOnClickListener(this);
            }
            if (btnPlayMsg != null) {
                btnPlayMsg.setOnClickListener(this);
            }
            if (btnDownloadMsg != null) {
                btnDownloadMsg.setOnClickListener(this);
            }
            if (sbProgressMsg != null) {
                sbProgressMsg.setOnSeekBarChangeListener(this);
            }
            // The row root and the time and status views take touch and long click but not click,
            // so they take part in selection without opening the message.
            if (rlRow != null) {
                rlRow.setOnTouchListener(this);
                rlRow.setOnLongClickListener(this);
            }
            if (tvTimeText != null) {
                tvTimeText.setOnTouchListener(this);
                tvTimeText.setOnLongClickListener(this);
            }
            if (ivStatus != null) {
                ivStatus.setOnTouchListener(this);
                ivStatus.setOnLongClickListener(this);
            }
            if (rlLoadMessages != null) {
                rlLoadMessages.setOnClickListener(this);
            }

            if (btnReuploadMedia != null) {
                btnReuploadMedia.setOnClickListener(this);
            }
            if (btnRedownloadMedia != null) {
                btnRedownloadMedia.setOnClickListener(this);
            }


        }

        @Override
        public void onClick(View view) {
            // Views are matched by id, hiding the tapped retry button at once before the callback
            // starts the work.
            if (btnReuploadMedia != null && btnReuploadMedia.getId() == view.getId()) {
                btnReuploadMedia.setVisibility(View.GONE);
            }
            if (btnDownloadMsg != null && btnDownloadMsg.getId() == view.getId()) {
                btnDownloadMsg.setVisibility(View.GONE);
                // Tapping download swaps the button for the progress bar; this holder's layout
                // always has both because only incoming audio has the download button.
                pbDownloadingMedia.setVisibility(View.VISIBLE);
            } else if (btnRedownloadMedia != null && btnRedownloadMedia.getId() == view.getId()) {
                btnRedownloadMedia.setVisibility(View.GONE);
            }
            // Every click, including action buttons and load-previous, goes to the callback with
            // the row position and 0, so the callback tells them apart by the view.
            onItemRecyclerClick.onItemClicked(view, getPosition(), 0);

        }

        @Override
        public boolean onLongClick(View v) {
            // Lets onTouch ignore the ACTION_UP that ends this long click.
            wasLongClick = true;

            // Only the first long click starts selection: it highlights this row, tells the
            // fragment, and turns on selection mode; later long clicks only set the flag.
            if (inSelectionMode == false) {
                selectedMessages.add(getPosition());
                resetBackground();
                // ARGB colour with partial alpha used as the selection highlight, also set in
                // onTouch and resetBackground.
                rlRow.setBackgroundColor(0x7a2c5794);
                // Send to the fragment
                onItemRecyclerClick.onItemLongClicked(v, 0, 0);
                ((FragmentListMessages) onItemRecyclerClick).selectedMessagesChanged(selectedMessages);
                inSelectionMode = true;
            }
            // Returning true consumes the long click, so no click follows it.
            return true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            ((TrackTouch) onItemRecyclerClick).onStartTrackingTouch(seekBar, getPosition());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ((TrackTouch) onItemRecyclerClick).onStopTrackingTouch(seekBar, getPosition());
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Outside selection mode the ACTION_UP only refreshes the background, and false lets
            // the view go on to handle click and long click.
            if (inSelectionMode == false) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    resetBackground();
                }
                return false;
            }

            int action = motionEvent.getAction();
            try {
                if (action == MotionEvent.ACTION_UP) {
                    // In selection mode each tap's ACTION_UP toggles this position, except the
                    // ACTION_UP of the long click that started selection, which only clears the
                    // flag.
                    if (!wasLongClick) {
                        if (selectedMessages.contains(getPosition())) {
                            rlRow.setBackgroundColor(0x00000000);
                            // Boxing the position makes remove take the value, not the index; e.g.
                            // removing position 3 from [7, 3] deletes the 3 instead of the element
                            // at index 3.
                            selectedMessages.remove(new Integer(getPosition()));
                        } else {
                            rlRow.setBackgroundColor(0x7a2c5794);
                            selectedMessages.add(new Integer(getPosition()));
                        }
                        // Deselecting the last row leaves selection mode and tells the fragment to
                        // hide its action mode; otherwise the fragment gets the updated list.
                        if (selectedMessages.size() == 0) {
                            inSelectionMode = false;
                            ((FragmentListMessages) onItemRecyclerClick).hideActionMode();
                        } else {
                            // Send to the fragment
                            ((FragmentListMessages) onItemRecyclerClick).selectedMessagesChanged(selectedMessages);
                        }
                    } else {
                        wasLongClick = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // All events are consumed in selection mode, so taps there never reach onClick.
            return true;
        }

        /**
         * Quick helper method for resetting the background of this row.
         */
        private void resetBackground() {
            try {
                // Reads the message at this holder's position, so it has to run after the holder
                // is bound to that position.
                Message m = data.get(getPosition());
                String messaegUid = m.getUidSender();
                // The highlight is drawn from membership in the shared selection, so recycled rows
                // show the right state.
                if (selectedMessages.contains(new Integer(getPosition()))) {
                    rlRow.setBackgroundColor(0x7a2c5794);
                } else {
                    rlRow.setBackgroundColor(0x00000000);
                }
                // The bubble depends on the sender: own token-sent rows (type 9) and others'
                // token-received rows (type 8) use the token bubble, otherwise outgoing or
                // incoming.
                if (messaegUid.equals(myUid)) {
                    if (m.getType() == 9) {
                        rlBubble.setBackgroundResource(R.drawable.balloon_incoming_normal_tokens);
                    } else {
                        rlBubble.setBackgroundResource(R.drawable.balloon_outgoing_normal);
                    }
                } else {
                    if (m.getType() == 8) {
                        rlBubble.setBackgroundResource(R.drawable.balloon_incoming_normal_tokens);
                    } else {
                        rlBubble.setBackgroundResource(R.drawable.balloon_incoming_normal);
                    }
                }
            } catch (Exception e) {
                // Failures here, such as a null sender uid, are printed and skipped, leaving the
                // row's previous backgrounds.
                e.printStackTrace();
            }
        }

        /**
         * Clean all values and elements when the bindHolder is called
         */
        private void clean() {
            // Uses the bound message's type to clear only widgets that exist for it;
            // onBindViewHolder never calls this for types 10 and 11, which lack time text in the
            // row layout sense used here.
            Message m = data.get(getPosition());
            int itnType = m.getType();
            tvTimeText.setText("");
            if (itnType == 0 || itnType == 1) {
                tvEmojiMsg.setText("");
            } else if (itnType == 6 || itnType == 7) {
                if (itnType == 6) {
                    // Restores the play icon, incoming audio with the bubble variant and outgoing
                    // with the white one.
                    btnPlayMsg.setBackgroundResource(R.drawable.ic_play_bublee);
                } else {
                    btnPlayMsg.setBackgroundResource(R.drawable.ic_play_bublee_white);
                }
                tvAudioTimer.setText("00:00");
                if (itnType == 7) {
                    btnReuploadMedia.setVisibility(View.GONE);
                }
            } else if (itnType == 2 || itnType == 3) {
                // Media rows fall back to the loading placeholder and hidden timer, token and
                // caption views before binding sets the real state.
                ivMsg.setImageResource(R.drawable.ic_img_load1);
                btnSnapTimer.setVisibility(View.GONE);
                btnTokens.setVisibility(View.GONE);
                tvDescription.setText("");
                tvDescription.setVisibility(View.GONE);
                if (itnType == 2) {
                    btnRedownloadMedia.setVisibility(View.GONE);

                } else {
                    btnReuploadMedia.setVisibility(View.GONE);
                }
            } else if (itnType == 4 || itnType == 5) {
                ivMsg.setImageResource(R.drawable.ic_img_load1);
                // Video rows start with play visible, unlike image rows which have no play button.
                btnPlayMsg.setVisibility(View.VISIBLE);
                tvDescription.setText("");
                tvDescription.setVisibility(View.GONE);
                btnSnapTimer.setVisibility(View.GONE);
                btnTokens.setVisibility(View.GONE);
                if (itnType == 4) {
                    btnRedownloadMedia.setVisibility(View.GONE);
                } else {
                    btnReuploadMedia.setVisibility(View.GONE);
                }
            }
        }
        // Getters
        public TextView getTvTimeText() {
            return tvTimeText;
        }

        public ImageView getIvStatus() {
            return ivStatus;
        }

        public TextView getTvEmojiMsg() {
            return tvEmojiMsg;
        }

        public ImageView getIvMsg() {
            return ivMsg;
        }

        public Button getBtnPlayMsg() {
            return btnPlayMsg;
        }

        public ProgressBar getPbDownloadingMedia() {
            return pbDownloadingMedia;
        }

        public Button getBtnDownloadMsg() {
            return btnDownloadMsg;
        }

        public TextView getTvTokenMessage() {
            return tvTokenMessage;
        }
    }


    //endregion


}
