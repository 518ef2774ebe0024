/*
 * Builds one GetTokens pack per entry of OPTIONS and shows them in a PackTokenListAdapter that
 * calls back into this fragment. Each pack carries two texts: a label "<tokens> <tokens string>"
 * and a button text "<get string> <label>". A tap looks the pack up by adapter position and hands
 * it to the parent fragment.
 */
package com.sellelia.tipon.old.gettokens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.viewholder.onItemRecyclerClick;

import java.util.ArrayList;

/**
 * The list of token packs (options "1" to "6"). A tapped pack is reported to the parent fragment,
 * the FragmentTokensContainer that added this list, through ConfirmTokenTransaction.
 */
public class FragmentPackTokens extends Fragment implements onItemRecyclerClick {

    /**
     * Array order is list order: onItemClicked indexes packs by the same position.
     */
    private static final String[] OPTIONS = {"1", "2", "3", "4", "5", "6"};

    private ArrayList<GetTokens> packs;

    public interface ConfirmTokenTransaction {
        void onTokenClicked(GetTokens getTokens);
    }

    public FragmentPackTokens() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.old_fragment_pack_tokens, container, false);
        // The list is rebuilt on every onCreateView, so it always matches the adapter created just
        // below.
        packs = new ArrayList<>();
        for (String opt : OPTIONS) {
            // The token count of each option comes from GetTokens itself.
            String tokens = new GetTokens("", "", opt).getTokens();
            String pack = tokens + " " + getString(R.string.tokens);
            packs.add(new GetTokens(pack, getString(R.string.get) + " " + pack, opt));
        }
        RecyclerView rvPacks = (RecyclerView) rootView.findViewById(R.id.rv_pack_tokens);
        rvPacks.setLayoutManager(new LinearLayoutManager(getContext()));
        rvPacks.setAdapter(new PackTokenListAdapter(getContext(), packs, this));
        return rootView;
    }

    @Override
    public void onItemClicked(View caller, int position, int code) {
        // If the parent fragment does not implement ConfirmTokenTransaction, the tap is ignored.
        if (getParentFragment() instanceof ConfirmTokenTransaction) {
            ((ConfirmTokenTransaction) getParentFragment()).onTokenClicked(packs.get(position));
        }
    }

    @Override
    public void onItemLongClicked(View caller, int position, int code) {
    }
}
