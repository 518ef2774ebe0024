/*
 * Shows the user's token wallet (token count, dollar value and last redemption) and a form for
 * redeeming tokens. onCreate loads the cached Wallet from SQLite, or makes a new one keyed by the
 * user UID. onResume calls updateState, which loads the profile picture, shows the redeem card
 * number and fires two GET requests. The balance response goes through parseEarned, which updates
 * the shared wallet, saves it back to SQLite and refreshes the texts; checkWallet then sets the
 * swipe layout's visibility. Three panels are swapped by the buttons: the summary panel, the
 * redeem form and a result panel shown after a successful redeem POST.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Priority;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.model.Card;
import com.sellelia.tipon.old.model.Profile;
import com.sellelia.tipon.old.model.Wallet;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import com.sellelia.tipon.old.utils.typeface.CustomTypefaceSpan;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own refresh listener in onCreateView, so a swipe on the wallet layout calls
 * onRefresh.
 */
public class FragmentWallet extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Both fields must be non-empty and hold identical text before a redeem is sent, and both raw
     * strings go into the POST body.
     */
    private EditText et_amount, et_confirm_amount;

    private FancyButton btnWalletFirstLayout, btnFloatingWallet, btnRedeem;

    private DownloadImage downloadImage;
    /**
     * Shared by onCreate, parseEarned and checkWallet: parseEarned overwrites its fields and
     * persists it, and checkWallet decides visibility from its amount.
     */
    private Wallet wallet;
    private LinearLayout llThirdLayout;

    private ImageView imgProfile, imgCard;
    private TextView tvUserName, tvCardNumber, tvEarnedValue;
    private TextView tvTotalValue, tvLastRedeemValue;
    private TableRow trLastRedeem;

    /**
     * Captured right after inflation, before any click, so the floating button's original
     * placement can be reapplied after a redeem and when leaving the result panel.
     */
    private RelativeLayout.LayoutParams btnFloatingWalletParams;

    private SwipeRefreshLayout refreshLayout;
    private PreferencesManager preferencesManager;
    private SQLite sqLite;
    private RelativeLayout rlFirstLayout;
    private RelativeLayout rlSecondLayout;
    private TextView tv2, tv3, tvPush, tvBought1;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FragmentWallet() {
    }

    /**
     * Arguments set through setArguments are kept by the framework when the fragment is recreated.
     */
    public static FragmentWallet newInstance(Bundle arguments) {

        FragmentWallet fragment = new FragmentWallet();

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called for this fragment, where the menu is cleared.
        setHasOptionsMenu(true);
        preferencesManager = new PreferencesManager();
        downloadImage = new DownloadImage();
        sqLite = SQLite.getInstance();
        // The cached wallet lets checkWallet in onViewCreated pick a visibility before any network
        // response arrives.
        wallet = sqLite.getWallet();
        if (wallet == null)
            wallet = new Wallet(preferencesManager.getUserUID());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.old_fragment_wallet, container, false);

        rlFirstLayout = (RelativeLayout) v.findViewById(R.id.rl_first);
        rlSecondLayout = (RelativeLayout) v.findViewById(R.id.rl_second);
        llThirdLayout = (LinearLayout) v.findViewById(R.id.rl_third);

        imgProfile = (ImageView) v.findViewById(R.id.civ_profile);
        imgCard = (ImageView) v.findViewById(R.id.iv_actual_cardInfo);
        // This layout wraps the wallet content, so hiding it in checkWallet hides the whole wallet
        // view.
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.ll_wallet);
        refreshLayout.setColorSchemeResources(R.color.blue_logo_tipon,
                R.color.blue_logo_tipon, R.color.blue_logo_tipon);
        refreshLayout.setOnRefreshListener(this);

        btnWalletFirstLayout = (FancyButton) v.findViewById(R.id.btn_wallet_first_layout);
        btnFloatingWallet = (FancyButton) v.findViewById(R.id.btn_floating_wallet);
        btnRedeem = (FancyButton) v.findViewById(R.id.btn_redeem);

        // The cast works only because the button's parent in the layout is a RelativeLayout.
        btnFloatingWalletParams = (RelativeLayout.LayoutParams) btnFloatingWallet
                .getLayoutParams();

        et_amount = (EditText) v.findViewById(R.id.et_amount);
        et_confirm_amount = (EditText) v.findViewById(R.id.et_confirm_amount);

        tvUserName = (TextView) v.findViewById(R.id.tv_name);
        tvCardNumber = (TextView) v.findViewById(R.id.tv_card_number);
        tvEarnedValue = (TextView) v.findViewById(R.id.tv_received_value);

        tvPush = (TextView) v.findViewById(R.id.tvPush);
        tv2 = (TextView) v.findViewById(R.id.tv2);
        tv3 = (TextView) v.findViewById(R.id.tv3);
        tvPush = (TextView) v.findViewById(R.id.tvPush);

        tvTotalValue = (TextView) v.findViewById(R.id.tv_total_value);

        tvLastRedeemValue = (TextView) v.findViewById(R.id.tv_last_redeem_value);
        trLastRedeem = (TableRow) v.findViewById(R.id.tr_last_redeem);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // getString is used inside, so this must run while the fragment is attached.
        tvPush.setText(setSpannableString());
        // Runs once with the cached wallet; parseEarned calls it again once fresh data arrives.
        checkWallet();
        btnWalletFirstLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The redeem form opens only if a redeem card is stored and its id is non-null.
                // Otherwise control passes to MainActivity.displayView(6).
                Card card = sqLite.getRedeemCard();

                if (card != null && card.getPayoneerId() != null) {

                    rlFirstLayout.setVisibility(View.GONE);
                    rlSecondLayout.setVisibility(View.VISIBLE);
                    btnFloatingWallet.setVisibility(View.VISIBLE);

                } else {

                    ((MainActivity) getContext()).displayView(6);
                }
            }
        });

        btnFloatingWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The panel on screen picks the action. From the form (second panel) the button
                // returns to the summary. Otherwise the result panel is showing, so the button
                // hides it, shows the summary and restores the saved layout params. Each path
                // repeats the card check from the first button.
                if (rlSecondLayout.getVisibility() == View.VISIBLE) {

                    Card card = sqLite.getRedeemCard();

                    if (card != null && card.getPayoneerId() != null) {

                        rlSecondLayout.setVisibility(View.GONE);
                        rlFirstLayout.setVisibility(View.VISIBLE);
                        btnFloatingWallet.setVisibility(View.GONE);

                    } else {

                        ((MainActivity) getContext()).displayView(6);
                    }

                } else {

                    Card card = sqLite.getRedeemCard();

                    if (card != null && card.getPayoneerId() != null) {

                        rlFirstLayout.setVisibility(View.VISIBLE);
                        llThirdLayout.setVisibility(View.GONE);
                        btnFloatingWallet.setVisibility(View.GONE);
                        btnFloatingWallet.setLayoutParams(btnFloatingWalletParams);

                    } else {

                        ((MainActivity) getContext()).displayView(6);
                    }
                }
            }
        });

        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: empty, then mismatch, then amount. For example, "1500"
                // twice parses to 1500, which is > 1000, so redeemTokens runs. "1000" twice fails
                // because the test is strict. "abc" twice passes the equality check but parses to
                // 0 and shows the amount error.
                if (et_amount.getText().toString().equals("") || et_confirm_amount.getText().toString().equals("")) {

                    if (isAdded()) {

                        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.error))
                                .setContentText(getString(R.string.sweet_alert_redeem_error_empty))
                                .show();
                    }
                } else if (et_amount.getText().toString().equals(et_confirm_amount.getText().toString())) {

                    if (parseAmount(et_amount.getText().toString()) > 1000) {

                        redeemTokens();
                    } else {

                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.error))
                                .setContentText(getString(R.string.sweet_alert_redeem_error_amount))
                                .show();
                    }
                } else {

                    if (isAdded()) {

                        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.error))
                                .setContentText(getString(R.string.sweet_alert_redeem_error))
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Non-numeric text yields 0 instead of throwing, which sends it to the amount error branch.
     */
    private double parseAmount(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void redeemTokens() {

        // The amounts are sent as the typed strings, not as parsed numbers.
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("amount", et_amount.getText().toString());
            jsonObject.put("confirm_amount", et_confirm_amount.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Authenticated POST. On success the balance is refetched and the result panel shows the
        // dollar value from the response. On failure an error dialog appears and the form stays
        // open.
        Projectile
                .start()
                .method(Method.POST)
                .target(Routes.POST_REDEEM_TOKENS)
                .header("Content-Type", "application/json")
                .header("Authorization",
                        "Bearer " + preferencesManager.getDeprecatedToken())
                .body(jsonObject)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject data) {

                        try {

                            // The balance refresh starts before the response is read. If "data" or
                            // "amount_dollars" is missing, the JSONException skips the panel
                            // switch, but the refresh still goes out.
                            callProjectileWithoutDialog();
                            String amount = data.getJSONObject("data").getString("amount_dollars");
                            tv2.setText(amount);
                            rlSecondLayout.setVisibility(View.GONE);
                            llThirdLayout.setVisibility(View.VISIBLE);
                            btnFloatingWallet.setLayoutParams(btnFloatingWalletParams);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {

                        // getString and getContext need an attached fragment, and the response may
                        // arrive after the fragment has been detached.
                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.server_down))
                                .setContentText(getString(R.string.sweet_alert_something_error))
                                .show();
                    }
                }).fire();
    }

    /**
     * Bolds the first occurrence of each of four strings inside push2. Each one must occur in
     * push2: indexOf returns -1 otherwise, and setSpan rejects a negative start. For example, if
     * push2 were "Push the button" and Push were "Push", the span would cover 0 to 4.
     */
    private SpannableString setSpannableString() {

        String s, cc, pp, dd, ss;
        int Push, pushEnd, Button, buttonEnd, tokens, tokensEnd, redeem, redeemEnd;

        s = getString(R.string.push2);

        SpannableString style = new SpannableString(s);

        cc = getString(R.string.Push);
        Push = s.indexOf(cc);
        pushEnd = Push + cc.length();

        ss = getString(R.string.button);
        Button = s.indexOf(ss);
        buttonEnd = Button + ss.length();

        pp = getString(R.string.tokens);
        tokens = s.indexOf(pp);
        tokensEnd = tokens + pp.length();

        dd = getString(R.string.redeem);
        redeem = s.indexOf(dd);
        redeemEnd = redeem + dd.length();

        style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), Push, pushEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), Button, buttonEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), tokens, tokensEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), redeem, redeemEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing removes items that other parts of the app added, so the wallet screen shows no
        // menu items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Needs a stored profile, since getUsername is called on it without a null check. A cached
     * picture on disk is shown directly; otherwise the image is requested from the profile URL
     * with a config for the same folder and name.
     */
    public void updateState() {

        Profile profile = sqLite.getProfile();

        String nameImage = downloadImage.generator(profile.getUsername());

        String filePath = ManageFolder.rootPath
                + "TipOn/Profile Pictures/" + nameImage;

        File file = new File(filePath);

        if (file.exists()) {

            downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, imgProfile);
        } else {

            downloadImage.download(profile.getUrlImage(),
                    downloadImage.getConfig("TipOn/Profile Pictures", nameImage, true));
        }

        // Fires the network requests before the card views are filled; their responses arrive
        // later, asynchronously.
        downloadData();

        Card redeemCard = sqLite.getRedeemCard();

        // Without a stored card the card number and image keep whatever state the layout gave
        // them.
        if (redeemCard != null) {

            tvCardNumber.setText(redeemCard.getPayoneerId());
            imgCard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Every return to the fragment refetches the profile image, the balance and the last
        // redemption.
        updateState();
    }

    /**
     * Two independent requests; their responses can arrive in either order because each updates
     * separate views.
     */
    private void downloadData() {
        getWalletData();
        getLastRedeemData();
    }

    private void getWalletData() {

        Projectile
                .start()
                .method(Method.GET)
                .target(Routes.WALLET_AMOUNT)
                .priority(Priority.IMMEDIATE)
                .header("Authorization",
                        "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {

                    @Override
                    public void onResponse(JSONObject data) {

                        parseEarned(data);
                    }

                    @Override
                    public void onError(JSONObject error) {

                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.server_down))
                                .setContentText(getString(R.string.sweet_alert_something_error))
                                .show();
                    }
                })
                .fire();
    }

    private void getLastRedeemData() {

        // limit=1 asks for only the most recent entry, which parseLastRedeem reads from index 0 of
        // "history".
        Projectile
                .start()
                .method(Method.GET)
                .target(Routes.GET_REDEEM_TOKENS)
                .query("limit", "1")
                .priority(Priority.IMMEDIATE)
                .header("Authorization",
                        "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {

                    @Override
                    public void onResponse(JSONObject data) {

                        parseLastRedeem(data);
                    }

                    @Override
                    public void onError(JSONObject error) {

                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.server_down))
                                .setContentText(getString(R.string.sweet_alert_something_error))
                                .show();
                    }
                })
                .fire();
    }

    private void parseEarned(JSONObject data) {

        try {

            // Only a "getWallet" service with msg.msg exactly "Success" updates anything. Any
            // other reply skips the update but still reaches checkWallet. A missing key throws,
            // the catch swallows it and checkWallet is skipped.
            if (data.getString("service").equals("getWallet") && data.getJSONObject("msg").getString("msg").equals("Success")) {

                JSONObject msgData = data.getJSONObject("data");
                long amount = msgData.getLong("amount");
                double usdAmount = msgData.getDouble("usd");
                // Truncated for storage: 12.99 is stored as 12, while the label shows $12.99 from
                // usdAmount.
                long usd = (long) usdAmount;

                wallet.setAmount(amount);
                wallet.setUsd(usd);
                wallet.setUid(preferencesManager.getUserUID());

                sqLite.insertOrUpdateWallet(wallet);

                // Groups by thousands with the default locale's separator, so 1234567 becomes
                // "1,234,567" in a US locale.
                DecimalFormat decimalFormat = new DecimalFormat("###,###,###");
                String number = decimalFormat.format(amount);

                // Locale.US currency format, so 12.5 shows as "$12.50 " whatever the device
                // locale.
                tvTotalValue.setText(NumberFormat.getCurrencyInstance(Locale.US).format(usdAmount) + " ");
                tvEarnedValue.setText(number);
            }

            checkWallet();
        } catch (JSONException ignored) {
        }
    }

    private void parseLastRedeem(JSONObject data) {

        try {

            // Compared without regard to case, and unlike parseEarned the service name is not
            // checked.
            if (data.getJSONObject("msg").getString("msg").equalsIgnoreCase("success")) {

                JSONArray history = data.getJSONObject("data").getJSONArray("history");

                // An empty history hides the last-redeem row.
                if (history.length() > 0) {

                    trLastRedeem.setVisibility(View.VISIBLE);
                    JSONObject lastRedeem = history.getJSONObject(0);
                    // The amount is read as an int and shown as plain digits with no grouping. The
                    // broad catch leaves the row untouched on any malformed field.
                    tvLastRedeemValue.setText(lastRedeem.getInt("amount") + "");
                } else {

                    trLastRedeem.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A zero balance still shows the wallet; only a negative amount hides it. The spinner is
     * stopped in both cases.
     */
    private void checkWallet() {

        if (wallet.getAmount() >= 0) {
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.GONE);
        }

        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // Offline, the spinner is stopped at once. Online, only the balance is refetched, not the
        // last redemption.
        if (!NetworkState.isNetworkConnected(getContext())) {
            refreshLayout.setRefreshing(false);
        } else {
            callProjectileWithoutDialog();
            // A Handler made without arguments binds to the current thread's looper. onRefresh
            // runs on the main thread, so the Runnable touches the view there. After 2000 ms the
            // spinner stops even if no response has come; parseEarned may stop it sooner through
            // checkWallet.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            }, 2000);
        }
    }

    /**
     * Same GET as getWalletData, with responses sent to parseEarned. It is used by onRefresh and
     * after a redeem, so the balance and cached wallet update without a full updateState.
     */
    private void callProjectileWithoutDialog() {
        Projectile
                .start()
                .method(Method.GET)
                .target(Routes.WALLET_AMOUNT)
                .priority(Priority.IMMEDIATE)
                .header("Authorization",
                        "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {

                    @Override
                    public void onResponse(JSONObject data) {

                        parseEarned(data);
                    }

                    @Override
                    public void onError(JSONObject error) {

                        // Dialogs need an attached fragment and context, so late errors after
                        // detach are dropped silently.
                        if (!isAdded()) {
                            return;
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.server_down))
                                .setContentText(getString(R.string.sweet_alert_something_error))
                                .show();
                    }
                })
                .fire();
    }
}
