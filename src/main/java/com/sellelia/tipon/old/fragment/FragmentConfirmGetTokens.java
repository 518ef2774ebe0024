/*
 * Lets the user confirm buying a token pack with the stored payment card, posts the pack's opt
 * value to the payment route, and shows the outcome. newInstance stores the arguments;
 * onCreateView binds the views and hides the success panel; onViewCreated reads the "pack"
 * parcelable, fills the pack texts and the card details from SQLite, or switches MainActivity to
 * view 6 when no card is stored. The confirm button shows a confirmation dialog, getTokens sends
 * the request, and answerPayExpert turns the returned data.errorCode into panel visibility and an
 * alert. The isPressed flag keeps repeated taps from stacking confirmation dialogs.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.gettokens.GetTokens;
import com.sellelia.tipon.old.model.Card;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.loadingview.ProgressDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import com.sellelia.tipon.old.utils.typeface.CustomTypefaceSpan;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by MainActivity, since several handlers cast the context to it and call displayView.
 */
public class FragmentConfirmGetTokens extends Fragment implements View.OnClickListener {

    private TextView tvPackTokens;
    private TextView tvDescriptionTokens;
    private TextView tvCardNumber;
    private TextView tvCardExpirationDate;
    private ImageView ivCardTradeMark;
    private FancyButton btnGetCar;
    private FancyButton btnGetCancel;
    private CheckBox checkboxCard;
    private RelativeLayout rlCheck;
    private FrameLayout llCheckbox;
    private FrameLayout frameLayoutSuccesfulGet;
    private TextView tvTokensAmount;
    /**
     * Pack read from the "pack" argument; supplies the label, description, opt value and token
     * amount shown on success.
     */
    private GetTokens getTokens;
    private CardView cardViewSuccesful;
    /**
     * Copied from the pack in onViewCreated and sent as the only field of the POST body in
     * getTokens.
     */
    private String opt;
    private PreferencesManager preferencesManager = new PreferencesManager();
    /**
     * Set when the confirm button starts its flow and cleared on the error path and on either
     * dialog button, so a second tap while the dialog is open does nothing.
     */
    private boolean isPressed = false;


    /**
     * The bundle must hold a GetTokens parcelable under "pack", because onViewCreated reads it
     * without checking.
     */
    public static FragmentConfirmGetTokens newInstance(Bundle b) {
        FragmentConfirmGetTokens f = new FragmentConfirmGetTokens();
        if (b != null) {
            f.setArguments(b);
        }
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.old_fragment_confirm_get_tokens, container, false);
        tvPackTokens = (TextView) rootView.findViewById(R.id.tv_pack_tokens);
        tvDescriptionTokens = (TextView) rootView.findViewById(R.id.tv_description_tokens);
        tvCardNumber = (TextView) rootView.findViewById(R.id.tv_card_number);
        tvCardExpirationDate = (TextView) rootView.findViewById(R.id.tv_expiration_date);
        ivCardTradeMark = (ImageView) rootView.findViewById(R.id.iv_card_trademark);
        btnGetCar = (FancyButton) rootView.findViewById(R.id.btn_get_car);
        btnGetCancel = (FancyButton) rootView.findViewById(R.id.btn_get_cancel);
        checkboxCard = (CheckBox) rootView.findViewById(R.id.chk_card);
        rlCheck = (RelativeLayout) rootView.findViewById(R.id.rl_check);
        llCheckbox = (FrameLayout) rootView.findViewById(R.id.ll_checkbox);
        frameLayoutSuccesfulGet = (FrameLayout) rootView.findViewById(R.id.fl_succesful_get);
        tvTokensAmount = (TextView) rootView.findViewById(R.id.et_profile_media_data);
        cardViewSuccesful = (CardView) rootView.findViewById(R.id.card_success);
        // The success panel stays hidden until answerPayExpert receives code "000".
        frameLayoutSuccesfulGet.setVisibility(View.GONE);

        btnGetCar.setOnClickListener(this);
        btnGetCancel.setOnClickListener(this);
        cardViewSuccesful.setOnClickListener(this);

        // Needed so onCreateOptionsMenu is called and can clear the menu while this screen is
        // shown.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the pack texts and opt are read below, and before any request, since
        // getTokens and answerPayExpert rely on opt and getTokens.
        getTokens = getArguments().getParcelable("pack");

        // Tapping the row shows the checkbox and hides the other frame; the confirm button treats
        // a visible checkbox as a selected card.
        rlCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxCard.setVisibility(View.VISIBLE);
                llCheckbox.setVisibility(View.GONE);
            }
        });

        // Any change hides the checkbox again and forces it checked; if the tap unchecked it,
        // setChecked(true) changes the state once more and re-runs this same listener, which
        // repeats the same visibility changes.
        checkboxCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkboxCard.setVisibility(View.GONE);
                checkboxCard.setChecked(true);
                llCheckbox.setVisibility(View.VISIBLE);
            }
        });

        tvPackTokens.setText(spannablePack(getTokens.getPack()));
        tvDescriptionTokens.setText(spannableDescription(getTokens.getDescription()));

        opt = getTokens.getOpt();

        // The stored payment card decides the branch: with a card, its brand image, number and
        // expiry are shown; without one, the host activity is switched to view 6 instead.
        SQLite sqLite = SQLite.getInstance();
        Card card = sqLite.getPaymentCard();
        if (card != null) {
            Utils.checkCardTradeMark(card.getNumber(), ivCardTradeMark);
            Utils.setCardNumber(card, tvCardNumber);
            tvCardExpirationDate.setText(card.getExpirationDate());
        } else {
            MainActivity activity = (MainActivity) getContext();
            activity.displayView(6);
        }
    }

    /**
     * Applies a bold span over the whole text, from index 0 to its length.
     */
    private SpannableString spannablePack(String text) {
        SpannableString style = new SpannableString(text);
        style.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT_BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }

    /**
     * The regular span covers the whole text first; for "10 tokens for $25", lastIndexOf gives 14
     * and the bold span covers 14 to 17, that is "$25"; text without "$" keeps only the regular
     * face.
     */
    private SpannableString spannableDescription(String text) {
        SpannableString style = new SpannableString(text);
        style.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT), 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Bold the price part, starting at the last "$"
        int l = text.lastIndexOf("$");
        if (l >= 0) {
            style.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT_BOLD), l, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return style;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Clearing removes the items already in the menu, so this screen shows none of them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The isAdded check avoids calling into the activity when the fragment is not attached, where
     * getActivity would have nothing to return.
     */
    public void onBackPressed() {
        if (this.isAdded()) {
            getActivity().onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        // The confirm button only proceeds when isPressed is false, so one tap owns the flow until
        // a dialog button or the error path resets it.
        if (v.getId() == R.id.btn_get_car) {

            if (!isPressed) {
                isPressed = true;
                // A hidden checkbox means no card is selected, so an error alert is shown and the
                // flag is released at once.
                if (checkboxCard.getVisibility() == View.GONE) {
                    initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.sweet_alert_confirm_get_tokens), getString(R.string.sweet_alert_not_credit_card));
                    isPressed = false;
                } else {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                            .setCustomImage(R.drawable.ic_car_green)
                            .setTitleText(getString(R.string.sweet_alert_sure))
                            .setContentText(getString(R.string.sweet_alert_get_tokens))
                            .setCancelText(getString(R.string.sweet_alert_sure_cancel))
                            .setConfirmText(getString(R.string.sweet_alert_confirm_get_tokens))
                            .showCancelButton(true)
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    isPressed = false;
                                    sDialog.dismiss();
                                }
                            })
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                // Releasing the flag before the request lets the user start
                                // another confirmation while the first request is still running.
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    isPressed = false;
                                    getTokens();

                                }
                            })
                            .show();
                }
            }


        } else if (v.getId() == R.id.btn_get_cancel) {
            onBackPressed();
        } else if (v.getId() == R.id.card_success) {
            MainActivity activity = (MainActivity) getContext();
            activity.displayView(4);
        }
    }

    /**
     * Shows a progress dialog, builds {"opt": opt}, and fires a POST with a Bearer token from
     * PreferencesManager; both response callbacks dismiss the dialog before reporting.
     */
    public void getTokens() {
        final ProgressDialog progressDialog = new ProgressDialog();
        // The dialog is shown only while the fragment is attached, because it needs the activity's
        // fragment manager.
        if (this.isAdded()) {
            if (!progressDialog.isAdded()) {
                progressDialog.show(getActivity().getSupportFragmentManager(), "Projectile");
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("opt", opt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Projectile
                .start()
                .method(Method.POST)
                .target(Routes.POST_GET_PAYEXPERT)
                .header("Content-Type", "application/json")
                .header("Authorization",
                        "Bearer " + preferencesManager.getDeprecatedToken())
                .body(jsonObject)
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        answerPayExpert(response);

                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.server_down))
                                .setContentText(getString(R.string.sweet_alert_something_error))
                                .show();
                    }
                })
                .fire();
    }

    /**
     * Shows an alert of the given SweetAlertDialog type with only a title and content text.
     */
    private void initSweetAlert(int type, String title, String content) {
        new SweetAlertDialog(getContext(), type)
                .setTitleText(title)
                .setContentText(content)
                .show();
    }

    /**
     * Only "000" counts as success: the panel is shown and the pack's token amount is written into
     * tvTokensAmount. Each listed failure code hides the panel and shows its own message, and any
     * other code falls to the generic error; for example {"data":{"errorCode":"307"}} hides the
     * panel and shows pay_expert_307.
     */
    public void answerPayExpert(JSONObject jsonObject) {
        try {

            // The result code is read from data.errorCode. If "data" or "errorCode" is missing, a
            // JSONException is thrown, logged and answered with the generic error alert, and the
            // success panel keeps its current visibility.
            String errorCode = jsonObject.getJSONObject("data").getString("errorCode");
            switch (errorCode) {
                case "000":
                    frameLayoutSuccesfulGet.setVisibility(View.VISIBLE);
                    // The amount comes from the pack loaded at startup, not from the response.
                    tvTokensAmount.setText(getTokens.getTokens());
                    initSweetAlert(SweetAlertDialog.SUCCESS_TYPE, getString(R.string.pay_expert), getString(R.string.pay_expert_000));
                    break;
                case "001":
                    frameLayoutSuccesfulGet.setVisibility(View.GONE);
                    initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.pay_expert), getString(R.string.pay_expert_001));
                    break;
                case "307":
                    frameLayoutSuccesfulGet.setVisibility(View.GONE);
                    initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.pay_expert), getString(R.string.pay_expert_307));
                    break;
                case "585":
                    frameLayoutSuccesfulGet.setVisibility(View.GONE);
                    initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.pay_expert), getString(R.string.pay_expert_585));
                    break;
                case "999":
                    frameLayoutSuccesfulGet.setVisibility(View.GONE);
                    initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.pay_expert), getString(R.string.pay_expert_999));
                    break;
                default:
                    frameLayoutSuccesfulGet.setVisibility(View.GONE);
                    initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.pay_expert), getString(R.string.error));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.pay_expert), getString(R.string.error));
        }
    }
}
