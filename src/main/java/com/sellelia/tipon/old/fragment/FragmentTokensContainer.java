/*
 * Shows the token purchase flow inside its own child container, starting with the pack list and
 * replacing it with a confirmation screen when a pack is picked. The stored payment card is read
 * once from the SQLite singleton when the view is created. Each later pick is checked against that
 * card: with a card, the chosen pack goes to the confirmation fragment, and without one, control
 * passes to the main activity. The header text carries a tappable link.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.gettokens.FragmentPackTokens;
import com.sellelia.tipon.old.gettokens.GetTokens;
import com.sellelia.tipon.old.model.Card;

public class FragmentTokensContainer extends Fragment implements
        FragmentPackTokens.ConfirmTokenTransaction {

    private FragmentConfirmGetTokens fragmentConfirmGetTokens;
    private FragmentPackTokens fragmentPackTokens;
    private Fragment activeFragment;
    private TextView tvDescription;
    private TextView tvPackage;
    private Card paymentCard;

    /**
     * A null bundle leaves the fragment with no arguments at all rather than an empty bundle.
     */
    public static FragmentTokensContainer newInstance(Bundle b) {
        FragmentTokensContainer f = new FragmentTokensContainer();
        if (b != null)
            f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.old_fragment_tokens_container, container, false);
        tvDescription = (TextView) rootView.findViewById(R.id.tv_description_tokens);
        tvPackage = (TextView) rootView.findViewById(R.id.tv_pack_tokens);
        tvPackage.setText(getResources().getString(R.string.tokens_redirect));
        // The whole string is made tappable, so both spans below cover the range from 0 to its
        // length.
        SpannableString builder = new SpannableString("site.example");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Starting the browser can fail, for example when no app handles the view intent;
                // the error is printed and the tap does nothing.
                try {
                    Intent openNavigator = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/m"));
                    startActivity(openNavigator);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        builder.setSpan(clickableSpan, 0, builder.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

        URLSpan urlSpan = new URLSpan("http://site.example");
        // A second clickable span is laid over the same full range as the first.
        builder.setSpan(urlSpan, 0, builder.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        tvDescription.setText(builder);
        // Without LinkMovementMethod the spans would draw but never receive taps.
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        // Needed so the onCreateOptionsMenu override below is called at all.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SQLite mSQLHandler = SQLite.getInstance();
        // The card is read once here, so onTokenClicked decides with this value until the view is
        // created again.
        paymentCard = mSQLHandler.getPaymentCard();
        ((MainActivity) getContext()).setSee();
        // The pack list fills fl_root_tokens_container and reports a pick through onTokenClicked.
        fragmentPackTokens = new FragmentPackTokens();
        activeFragment = fragmentPackTokens;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fl_root_tokens_container, fragmentPackTokens).commit();
    }

    /*
     * On attach to activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /*
     * Detach the current activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /*
     * Clear the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item the host has added, so no menu actions show while this fragment is on
        // screen.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onTokenClicked(GetTokens getTokens) {

        // A pack can only be confirmed when a payment card was found; otherwise the main activity
        // is asked to show another screen.
        if (paymentCard != null) {
            Bundle b = new Bundle();
            // The picked pack reaches the confirmation fragment through its arguments under the
            // key "pack".
            b.putParcelable("pack", getTokens);
            fragmentConfirmGetTokens = FragmentConfirmGetTokens
                    .newInstance(b);
            activeFragment = fragmentConfirmGetTokens;
            // The transaction is not added to the back stack, so Back does not bring the pack list
            // back inside the container.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_root_tokens_container,
                            fragmentConfirmGetTokens)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } else {
            ((MainActivity) getActivity()).displayView(6);
        }
    }

}
