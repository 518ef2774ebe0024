/*
 * RecyclerView adapter that shows a list of GetTokens as cards. Each card shows the pack name in
 * bold and the description in the normal weight, with the part from the last "$" onward in bold. A
 * tap on a card sends the view and the adapter position to the onItemRecyclerClick listener. The
 * adapter keeps the same list object it was given, so the caller must notify the adapter after
 * changing that list.
 */
package com.sellelia.tipon.old.gettokens;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;
import com.sellelia.tipon.old.utils.typeface.CustomTypefaceSpan;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

public class PackTokenListAdapter extends RecyclerView.Adapter<PackTokenListAdapter.ViewHolder> {

    private ArrayList<GetTokens> packs;
    private onItemRecyclerClick onItemRecyclerClick;
    private Context mContext;

    /**
     * A non-static inner class, so each holder can reach the adapter's listener field.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RelativeLayout rlCard;
        public TextView tvPack;
        public TextView tvDescription;
        public FancyButton btnGetTokens;

        public ViewHolder(View v) {
            super(v);
            rlCard = (RelativeLayout) v.findViewById(R.id.rl_card_tokens);
            tvPack = (TextView) v.findViewById(R.id.tv_pack_tokens);
            tvDescription = (TextView) v.findViewById(R.id.tv_description_tokens);
            btnGetTokens = (FancyButton) v.findViewById(R.id.btn_get_car);
            // Only the card layout gets a click listener. btnGetTokens has none here.
            rlCard.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getPosition() gives this holder's place in the list, and the third argument is
            // always 0.
            onItemRecyclerClick.onItemClicked(view, getPosition(), 0);
        }
    }


    public PackTokenListAdapter(Context context, ArrayList<GetTokens> packs, onItemRecyclerClick onItemRecyclerClick) {
        this.packs = packs;
        this.mContext = context;
        this.onItemRecyclerClick = onItemRecyclerClick;
    }


    @Override
    public PackTokenListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with no parent, so its root layout attributes are not resolved
        // against the RecyclerView.
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.old_item_get_tokens, null);
        PackTokenListAdapter.ViewHolder mh = new ViewHolder(v);
        return mh;
    }

    @Override
    public void onBindViewHolder(PackTokenListAdapter.ViewHolder holder, int position) {

        // position indexes packs directly, so it must stay in step with getItemCount.
        GetTokens getTokens = packs.get(position);
        holder.tvPack.setText(spannablePack(getTokens.getPack()));
        holder.tvDescription.setText(spannableDescription(getTokens.getDescription()));

    }

    @Override
    public int getItemCount() {
        return packs.size();
    }


    /**
     * Makes the whole pack name bold. With SPAN_EXCLUSIVE_INCLUSIVE, any text added at the end
     * also takes the span.
     */
    private SpannableString spannablePack(String s) {
        SpannableString style;

        style = new SpannableString(s);
        style.setSpan(
                new CustomTypefaceSpan("", Typeface.DEFAULT_BOLD),
                0,
                s.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }

    /**
     * Sets the normal weight on all of the text, then adds bold from the last "$" to the end. For
     * example, in "Pack of 220 for $1.99" only "$1.99" is bold.
     */
    private SpannableString spannableDescription(String s) {
        SpannableString style;

        style = new SpannableString(s);
        style.setSpan(
                new CustomTypefaceSpan("", Typeface.DEFAULT),
                0,
                s.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Returns -1 when there is no "$", which skips the bold span.
        int l = s.lastIndexOf("$");

        // Bold from the last "$" to the end, only when present
        if (l >= 0) {
            style.setSpan(
                    new CustomTypefaceSpan("", Typeface.DEFAULT_BOLD),
                    l,
                    s.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return style;
    }
}
