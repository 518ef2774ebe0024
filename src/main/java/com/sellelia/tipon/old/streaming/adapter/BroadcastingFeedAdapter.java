/*
 * Shows broadcasts as cards, each with the sender's profile picture, title, viewer count, elapsed
 * time since creation, token count and a thumbnail. An image is shown from its file under
 * ManageFolder.rootPath when that file exists. Otherwise a download is started that saves it
 * there, so a later bind can show it. The sender's name and picture come from a local SQLite
 * lookup by the broadcast's sender id. Taps on a card or on its close area are passed to the
 * callback with the row position and an action code.
 */
package com.sellelia.tipon.old.streaming.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.model.FeedBroadcasting;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class BroadcastingFeedAdapter extends RecyclerView.Adapter<BroadcastingFeedAdapter.BroadcastingFeedViewHolder> {
    /**
     * Receives clicks from every holder: code 1 when the close area was tapped, 0 for anything
     * else on the card.
     */
    private onItemRecyclerClick onItemRecyclerClick;
    /**
     * Holds the caller's list by reference, so changes the caller makes to it appear once the
     * adapter is notified.
     */
    private ArrayList<FeedBroadcasting> data;
    private TreeSet<String> uidSet;
    private DownloadImage downloadImage;
    private SQLite sqLite;

    public BroadcastingFeedAdapter(onItemRecyclerClick callback, ArrayList<FeedBroadcasting> data) {
        this.data = new ArrayList<>();
        uidSet = new TreeSet<>();
        onItemRecyclerClick = callback;
        downloadImage = new DownloadImage();
        sqLite = SQLite.getInstance();
        setData(data);
    }

    /**
     * Replaces the list reference without notifying the RecyclerView; the caller must trigger the
     * refresh.
     */
    public void setData(ArrayList<FeedBroadcasting> data) {
        this.data = data;
    }

    @Override
    public BroadcastingFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.old_item_broadcasting, parent, false);
        BroadcastingFeedViewHolder tvh = new BroadcastingFeedViewHolder(view);
        tvh.ivThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The card radius is in pixels while setCornerRadiusDP takes dp, so it is divided by the
        // screen density. For example, a 12 px radius at density 2.0 gives 6 dp. Only two of the
        // four corner arguments get that radius; the other two stay 0.
        float radiusCardView = tvh.cvBroadCasting.getRadius();
        float radiusPhoto = radiusCardView / GlobalApplication.getInstance().getResources().getDisplayMetrics().density;
        tvh.ivThumbnail.setCornerRadiusDP(radiusPhoto, 0, radiusPhoto, 0);
        return tvh;
    }

    @Override
    public void onBindViewHolder(BroadcastingFeedViewHolder holder, int position) {
        FeedBroadcasting transmission = data.get(position);
        // clean runs first because holders are reused. Without it, text and images from an earlier
        // broadcast would stay when this one has no friend record or its image is still
        // downloading.
        holder.clean();
        // getFriend may return null when the sender is not in the local table; the username then
        // stays empty and the placeholder picture set by clean remains.
        Friend friend = sqLite.getFriend(transmission.getFrom());

        CircularImageView cimProfile = holder.cimProfile;
        ImageView ivThumbnail = holder.ivThumbnail;
        TextView tvTitleTransmission = holder.tvTitleBroadcasting;
        TextView tvViewersNumber = holder.tvViewersNumber;
        Button btnTokens = holder.btnTokens;
        TextView tvTokens = holder.tvTokens;
        TextView tvUsername = holder.tvUsername;
        TextView tvPastTime = holder.tvPastTime;

        tvTitleTransmission.setText(transmission.getTitle());
        tvViewersNumber.setText(transmission.getViewers() + " " + GlobalApplication.getInstance().getString(R.string.broadcast_number_connected).toLowerCase());
        if (friend != null) tvUsername.setText(friend.getUsername());
        // Se descarga la foto del usuario
        if (friend != null){
            // The file name is derived from the username, so the same user always maps to the same
            // saved file. When the file is missing, this bind only starts the download; the
            // picture appears on a later bind.
            String nameImage = downloadImage.generator(friend.getUsername());
            String urlImageFriend = ManageFolder.rootPath + "TipOn/Profile Pictures" + "/" + nameImage;
            File file = new File(urlImageFriend);

            if (file.exists()) {
                downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, cimProfile);
            } else {
                downloadImage.download(friend.getPhotoUrl(), downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
            }
        }

        // Se calcula el tiempo que ha pasado desde que se ha creado la transmisión hasta el
        // actual momento
        String language = Locale.getDefault().getDisplayLanguage();
        // getDate must hold epoch milliseconds as a decimal string, or parseLong throws. Whole
        // days, then remaining hours, then remaining minutes are split off, and seconds are
        // dropped. For example, an age of 93,900,000 ms gives 1 day, leaving 7,500,000 ms, which
        // gives 2 hours, leaving 300,000 ms, which gives 5 minutes.
        long resta = System.currentTimeMillis();
        long date = Long.parseLong(transmission.getDate());
        resta = resta - date;
        long days = TimeUnit.MILLISECONDS.toDays(resta);
        resta -= (days * 24 * 60 * 60 * 1000);
        long hour = TimeUnit.MILLISECONDS.toHours(resta);
        resta -= (hour * 60 * 60 * 1000);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(resta);
        StringBuffer timePast = new StringBuffer();

        Context context = GlobalApplication.getInstance().getApplicationContext();
        Resources res = context.getResources();

        // Each count is cast to int to pick its plural form. Every part starts with a space so the
        // parts can be appended in a row, and the outer spaces are trimmed before display.
        String cadenaDay = " " + days + " " + res.getQuantityString(R.plurals.days, (int) days);
        String cadenaHoras = " " + hour + " " + res.getQuantityString(R.plurals.hours, (int) hour);
        String cadenaMinutos = " " + minutes + " " + res.getQuantityString(R.plurals.minutes, (int) minutes);

        // El idioma sólo aplica para el castellano ya que para el inglés funciona con el simple sufijo
        boolean spanish = false;
        // getDisplayLanguage returns the language name in the default locale's own language, so
        // both spellings are accepted. For Spanish the ago word goes before the amounts; for every
        // other language it goes after them.
        if (language.equalsIgnoreCase("spanish") || language.equalsIgnoreCase("español")) {
            spanish = true;
        }
        if (spanish) {
            timePast.append(" " + res.getString(R.string.ago));
        }

        if (days == 0)
            timePast.append("");
        else
            timePast.append(cadenaDay);

        if (hour == 0)
            timePast.append("");
        else
            timePast.append(cadenaHoras);

        // Zero days and zero hours are left out. Minutes are left out only when they are zero and
        // a larger unit was shown. So an age under one minute still prints a zero-minute count,
        // while exactly 2 hours prints only the hours.
        if (minutes == 0 && (days != 0 || hour != 0))
            timePast.append("");
        else
            timePast.append(cadenaMinutos);

        if (!spanish) {
            timePast.append(" " + res.getString(R.string.ago));
        }

        tvPastTime.setText(timePast.toString().trim());


        // Se determinan la cantidad de tokens que tiene la transmisión y en base a ello se muestra
        // (activa) o no (gone) el botón

        if (transmission.getTokens() > 0) {
            // A positive count shows the button and the text as the number followed by tks, so 25
            // gives 25 tks. Zero or a negative count hides both, so a reused row does not keep an
            // earlier count.
            StringBuilder sbGetTokens = new StringBuilder();
            sbGetTokens.append("");
            sbGetTokens.append(transmission.getTokens());
            sbGetTokens.append(" tks");
            btnTokens.setVisibility(View.VISIBLE);
            tvTokens.setVisibility(View.VISIBLE);
            tvTokens.setText(sbGetTokens.toString());
        } else {
            btnTokens.setVisibility(View.GONE);
            tvTokens.setVisibility(View.GONE);
        }


        // Se descarga la imagen de la transmisión de modo recortado
        File fileThumbnail = new File(ManageFolder.rootPath + transmission.getPathThumbnail());
        // getPathThumbnail() is relative to rootPath. When the file is missing, the download saves
        // it at that path, where the next bind finds it.
        if (fileThumbnail.exists()) {
            downloadImage.showNormal(transmission.getPathThumbnail(), ivThumbnail);
        } else {
            // Si el archivo no existe, se descarga
            downloadImage.download(Routes.BROADCASTING + transmission.getUrlThumbnail(), downloadImage.getConfig(fileThumbnail.getPath(), false));
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    class BroadcastingFeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(R.id.profile_picture) protected CircularImageView cimProfile;
        @Bind(R.id.iv_streaming) protected RoundImageView ivThumbnail;
        @Bind(R.id.tv_title_broadcasting) protected TextView tvTitleBroadcasting;
        @Bind(R.id.tv_viewers_number) protected TextView tvViewersNumber;
        @Bind(R.id.rl_close) protected RelativeLayout btnDeleteStreaming;
        @Bind(R.id.btn_tokens) protected Button btnTokens;
        @Bind(R.id.tv_tokens) protected TextView tvTokens;
        @Bind(R.id.card_notification_settings) protected CardView cvBroadCasting;
        @Bind(R.id.tv_user_name) protected TextView  tvUsername;
        @Bind(R.id.tv_past_time) protected TextView tvPastTime;

        public BroadcastingFeedViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
            btnDeleteStreaming.setOnClickListener(this);
        }

        /**
         * Resets the text views and both images that onBindViewHolder may leave unset or fill
         * later. Token views and elapsed time are skipped because every bind writes them.
         */
        public void clean(){
            tvTitleBroadcasting.setText("");
            tvViewersNumber.setText("");
            tvUsername.setText("");
            ivThumbnail.setImageDrawable(null);
            cimProfile.setImageResource(R.drawable.ic_nothing_search);
        }

        @Override public void onClick(View v) {
            // Compares view ids, so the close area reports action 1 and any other click on the
            // card reports action 0, together with the holder's current position.
            if (v.getId() == btnDeleteStreaming.getId()){
                onItemRecyclerClick.onItemClicked(v, getPosition(), 1);
            }
            else {
                onItemRecyclerClick.onItemClicked(v, getPosition(), 0);
            }
        }
    }
}
