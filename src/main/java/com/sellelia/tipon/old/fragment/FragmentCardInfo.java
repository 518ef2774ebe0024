/*
 * Shows the card screen: a prompt card when the local database holds no personal info, otherwise a
 * panel with the stored payment card (masked) and the stored redeem card with an expandable form.
 * Every click, and the expand and collapse events of that form, comes back to this fragment, which
 * dispatches by view id. Saving first validates the form, then builds a Card, stores it through
 * the shared SQLite singleton and posts it to the server. Payment card fields are RSA-encrypted
 * with a server key before they are posted. All view fields are bound in onCreateView, so the
 * other methods run only after it, and setFragmentPaymentInformationListener must be called before
 * the prompt card is tapped.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ldpenal.rsa.CryptoHelper;
import com.ldpenal.rsa.KeyConstructor;
import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Priority;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.cards.ExpandableSet;
import com.sellelia.tipon.old.cards.onClickExpandable;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.model.Card;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.utils.InputValidator;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.loadingview.ProgressDialog;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;
import com.sellelia.tipon.old.utils.typeface.CustomTypefaceSpan;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows either a prompt card, when no personal info is stored, or the stored payment card (masked)
 * with its form and the stored redeem card with an expandable edit form. It listens to its own
 * views and to expand and collapse events of that form.
 */
public class FragmentCardInfo extends Fragment implements onClickExpandable, View.OnClickListener {
    private EditText etActualRedeemCardCcv, etActualRedeemCardExpirationDate;
    private EditText etActualRedeemCardNumber, etActualRedeemCardHolder, etNamePayoneer, etMailiDPayoneer, etLastnamePayoneer;
    private TextView tvActualRedeemCardProvider, tvActualPaymentCardExpirationDateTitle, tvActualPaymentCardProvider, tvAddRedeemCardInfo, tvActualRedeemCardEmail;
    private TextView tvRedeemCardinfo, tvRedeemCardInfo1, tvRedeemCardInfo2, tvInfoBack, tvActualRedeemCardExpirationDateTitle, tvActualRedeemCardExpirationDate, tvActualRedeemCardNumber;
    private ImageView ivRedeemCardProvider, ivActualRedeemProvider;
    private Button btnRedeemCardDelete, btnRedeemCardEdit;
    private FancyButton btnSaveRedeemCard;
    private TextWatcher twCard, twDate;
    private boolean isVisa = false;
    private boolean isMasterCard = false;
    private boolean hasDeletedFromCardNumber = false;
    private boolean hasDeletedFromExpirationDate = false;
    private boolean hypenAddedByCode = false;
    private int deleteCharInCard = -1;
    private LinearLayout llRedeemCardActualInfo;
    /**
     * Wraps the redeem frame as the view that toggles and the part that opens; its expand and
     * collapse callbacks arrive in onExpand and onCollapse with the parent's id.
     */
    private ExpandableSet redeemCardExpandableSet;
    private FrameLayout parentViewForRedeemCardExpandable;
    /**
     * Shared singleton used for every personal-info and card lookup, insert and delete in this
     * fragment; the screen state always comes from it, not from the server.
     */
    private SQLite mSQLHandler;
    private PreferencesManager preferencesManager;
    private CardView cvInfo;
    private RelativeLayout rlCardsInfo;
    /**
     * Assigned only by the setter at the bottom; onClick calls it without a null check when the
     * prompt card is tapped.
     */
    private FragmentPaymentInformationListener mFragmentListener;

    /**
     * Implemented by the host so a tap on the prompt card can open the personal-info form instead
     * of the card panel.
     */
    public interface FragmentPaymentInformationListener {
        void fillPersonalInfo();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds every view field used later and registers this fragment as the click listener, so
     * onClick can tell the buttons apart by id. It also builds the expandable redeem form and the
     * tappable link text before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.old_fragment_card_info, container, false);
        rlCardsInfo = (RelativeLayout) rootView.findViewById(R.id.rl_cards_info);
        cvInfo = (CardView) rootView.findViewById(R.id.card_info);
        cvInfo.setOnClickListener(this);

        tvActualPaymentCardExpirationDateTitle = (TextView) rootView.findViewById(R.id.tv_actual_payment_card_expiration_date_title);
        tvActualPaymentCardProvider = (TextView) rootView.findViewById(R.id.tv_actual_payment_card_provider);

        tvInfoBack = (TextView) rootView.findViewById(R.id.infoBack);

        tvRedeemCardInfo1 = (TextView) rootView.findViewById(R.id.tv_redeem_card_info);
        tvRedeemCardInfo2 = (TextView) rootView.findViewById(R.id.tv_redeem_card_info2);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.expandable_notifications);
        //Initializing expandable parent for redeem card
        parentViewForRedeemCardExpandable = (FrameLayout) rootView.findViewById(R.id.fl_add_redeem_card);
        llRedeemCardActualInfo = (LinearLayout) rootView.findViewById(R.id.ll_actual_redeem_card_info);
        tvAddRedeemCardInfo = (TextView) rootView.findViewById(R.id.tv_add_redeem_card_info);
        etMailiDPayoneer = (EditText) rootView.findViewById(R.id.et_redeem_card_number_payoneer);
        etNamePayoneer = (EditText) rootView.findViewById(R.id.et_redeem_card_name_payoneer);
        etLastnamePayoneer = (EditText) rootView.findViewById(R.id.et_redeem_card_lastname_payoneer);
        tvActualRedeemCardEmail = (TextView) rootView.findViewById(R.id.tv_actual_redeem_card_email);
        btnRedeemCardEdit = (Button) rootView.findViewById(R.id.btn_edit_redeem_card);
        btnRedeemCardDelete = (Button) rootView.findViewById(R.id.btn_delete_redeem_card);
        btnSaveRedeemCard = (FancyButton) rootView.findViewById(R.id.btn_save_redeem_card);
        btnSaveRedeemCard.setOnClickListener(this);
        btnRedeemCardDelete.setOnClickListener(this);
        btnRedeemCardEdit.setOnClickListener(this);
        etActualRedeemCardNumber = (EditText) rootView.findViewById(R.id.et_actual_redeem_card_number);
        etActualRedeemCardHolder = (EditText) rootView.findViewById(R.id.et_actual_redeem_card_holder);
        etActualRedeemCardExpirationDate = (EditText) rootView.findViewById(R.id.et_actual_redeem_card_expiration_date);
        etActualRedeemCardCcv = (EditText) rootView.findViewById(R.id.et_actual_redeem_card_ccv);
        tvActualRedeemCardNumber = (TextView) rootView.findViewById(R.id.tv_actual_redeem_card_number);
        // The payment buttons are not kept in fields; onClick matches them against these R.id
        // constants directly.
        rootView.findViewById(R.id.btn_save_payment_card).setOnClickListener(this);
        rootView.findViewById(R.id.btn_edit_payment_card).setOnClickListener(this);
        rootView.findViewById(R.id.btn_delete_payment_card).setOnClickListener(this);


        LinearLayout makeRedeemCardForExpandable = (LinearLayout) rootView.findViewById(R.id.expandable_part_apparence);

        // The frame is both the parent and, on the next line, the view to tap, so tapping the
        // redeem area itself opens and closes the form.
        redeemCardExpandableSet = new ExpandableSet(parentViewForRedeemCardExpandable, makeRedeemCardForExpandable);
        redeemCardExpandableSet.setViewToClickToExpand(parentViewForRedeemCardExpandable);
        // Registering this fragment is what routes expand and collapse events to onExpand and
        // onCollapse.
        redeemCardExpandableSet.setOnClickExpandable(this);

        TextView link1 = (TextView) rootView.findViewById(R.id.tv_link1);

        // getInstance returns one shared handler, so a card saved here is visible to any other
        // screen that reads it.
        mSQLHandler = SQLite.getInstance();

        preferencesManager = new PreferencesManager();

        // The span covers the whole text, so the entire label is one link.
        SpannableString ss = new SpannableString("http://www.payoneer.com/");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // startActivity throws when no installed app handles ACTION_VIEW for the link; the
                // catch only logs, so the tap then does nothing instead of crashing.
                try {
                    // Open the link in a browser
                    Intent openNavigator = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.payoneer.com/"));
                    startActivity(openNavigator);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Both spans run from 0 to the text length, so the click and the link style apply to every
        // character.
        ss.setSpan(clickableSpan, 0, ss.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        URLSpan urlSpan = new URLSpan("http://www.payoneer.com/");
        ss.setSpan(urlSpan, 0, ss.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        link1.setText(ss);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, and the
        // link would show but never open.
        link1.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Position 1 bolds one word of the first text and position 2 two words of the second; see
        // setSpannableString.
        tvRedeemCardInfo1.setText(setSpannableString(1, R.string.add_redeem_card_info));
        tvRedeemCardInfo2.setText(setSpannableString(2, R.string.add_redeem_card_info1));
        refreshInterface();
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onExpand(int parentId) {
        if (parentId == parentViewForRedeemCardExpandable.getId()) {

            tvAddRedeemCardInfo.setText(getString(R.string.add_your_card));
            clearFormInfo(Card.TYPE_REDEEM);
        }

    }

    @Override
    public void onCollapse(int parentId) {

        if (redeemCardExpandableSet.isCollapse()) {

            tvAddRedeemCardInfo.setText(getString(R.string.suggest));
        }
    }

    @Override
    public void onClick(View view) {


        int id = view.getId();
        if (id == btnSaveRedeemCard.getId()) {
            onSaveRedeemCardClicked();
        } else if (id == btnRedeemCardEdit.getId()) {
            onEditRedeemCard();
        } else if (id == btnRedeemCardDelete.getId()) {
            onDeleteRedeemCardClicked();
        } else if (id == R.id.btn_save_payment_card) {
            onSavePaymentCardClicked();
        } else if (id == R.id.btn_edit_payment_card) {
            onEditPaymentCard();
        } else if (id == R.id.btn_delete_payment_card) {
            onDeletePaymentCardClicked();
        } else if (id == cvInfo.getId()) {
            mFragmentListener.fillPersonalInfo();
        }
    }


    private void onSavePaymentCardClicked() {
        saveCardClicked(Card.TYPE_PAYMENT);
    }

    private void onSaveRedeemCardClicked() {
        saveCardClicked(Card.TYPE_REDEEM);
    }

    /**
     * Nothing is saved or cleared unless every check of the type passes. The refresh reads the
     * local database right away, so the screen shows the stored card even while the server request
     * is still pending or later fails.
     */
    private void saveCardClicked(int cardType) {
        if (checkValidation(cardType)) {

            saveCard(cardType);
            clearFormInfo(cardType);
            refreshInterface();
        }
    }

    private void onDeletePaymentCardClicked() {
        onDeleteClicked(Card.TYPE_PAYMENT);
    }

    private void onDeleteRedeemCardClicked() {
        onDeleteClicked(Card.TYPE_REDEEM);
    }

    /**
     * Deletion is local only; no request is sent. For the redeem type the hint text is reset even
     * when no card was stored, and an unknown type leaves myCard null, so nothing is deleted.
     */
    private void onDeleteClicked(int cardType) {
        Card myCard = null;
        if (cardType == Card.TYPE_PAYMENT) {
            myCard = mSQLHandler.getPaymentCard();
        } else if (cardType == Card.TYPE_REDEEM) {
            myCard = mSQLHandler.getRedeemCard();
            tvAddRedeemCardInfo.setText(getString(R.string.suggest));
        }
        if (myCard != null) {
            mSQLHandler.deleteCard(myCard.getUid());
            clearFormInfo(cardType);
            refreshInterface();
        }
    }

    /**
     * Loads the string resource rec and bolds, with the Roboto bold typeface, the first match of
     * each word that pos selects. For example, with the text "Add your card" and the word "Add",
     * indexOf gives 0 and the span ends at 3. Each word must occur in the text, since a missing
     * word gives -1 and setSpan then throws. An unlisted pos returns the text without styling.
     */
    private SpannableString setSpannableString(int pos, int rec){
        String s = getResources().getString(rec);
        SpannableString style = new SpannableString(s);


        switch(pos){
            case 0:{
                String cc = getString(R.string.add1);
                // Only the first match is bolded, because indexOf stops there; the End values add
                // the word's length to that start.
                int add=s.indexOf(cc);
                int addEnd=add+cc.length();
                String ss = getString(R.string.credit);
                int credit=s.indexOf(ss);
                int creditEnd=credit+ss.length();
                String pp = getString(R.string.card);
                int card=s.indexOf(pp);
                int cardEnd=card+pp.length();
                String dd = getString(R.string.get1);
                int get=s.indexOf(dd);
                int getEnd=get+dd.length();

                style.setSpan(new CustomTypefaceSpan("",TypeFace.tfRobotoBold),add,addEnd,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("",TypeFace.tfRobotoBold),credit,creditEnd,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("",TypeFace.tfRobotoBold),card,cardEnd,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("",TypeFace.tfRobotoBold),get,getEnd,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                break;}
            case 1:{
                String xx = getString(R.string.add2);
                int add1=s.indexOf(xx);
                int add1End=add1+xx.length();

                style.setSpan(new CustomTypefaceSpan("",TypeFace.tfRobotoBold),add1,add1End,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                break;}
            case 2:{
                String gg = getString(R.string.credit1);
                int credit1=s.indexOf(gg);
                int credit1End=credit1+gg.length();
                String ii = getString(R.string.redeem1);
                int redeem=s.indexOf(ii);
                int redeemEnd=redeem+ii.length();

                style.setSpan(new CustomTypefaceSpan("",TypeFace.tfRobotoBold),credit1,credit1End,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("",TypeFace.tfRobotoBold),redeem,redeemEnd,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                break;}
            default:


        }

        return style;

    }

    private void onEditPaymentCard() {
        onEditClicked(Card.TYPE_PAYMENT);
    }

    private void onEditRedeemCard() {
        onEditClicked(Card.TYPE_REDEEM);
    }

    private void onEditClicked(int cardType) {
        // myCard starts as the payment card and is replaced only for the redeem type. The payment
        // form is always open, so only the redeem type has a set to expand.
        Card myCard = mSQLHandler.getPaymentCard();
        ExpandableSet expandableSet = null;
        if (cardType == Card.TYPE_REDEEM) {
            myCard = mSQLHandler.getRedeemCard();
            expandableSet = redeemCardExpandableSet;
        }
        // With no stored card of the type, the form is left as it is and nothing opens.
        if (myCard != null) {
            fillInterfaceForEditing(myCard);
            // Expanding only a collapsed set keeps an edit tap from closing a form that is already
            // open.
            if (expandableSet != null && expandableSet.isCollapse()) {
                expandableSet.expand();
            }
        }
    }

    /**
     * Copies a stored card into the matching form. For the payment card the number must have four
     * hyphen-separated groups, as saveCard stores it, because index 3 is read. For example,
     * 4111-1111-1111-1234 is shown as xxxx-xxxx-xxxx-1234. The CVV field is not filled, because
     * the CVV is never stored.
     */
    private void fillInterfaceForEditing(Card card) {
        if (card.getType() == Card.TYPE_PAYMENT) {
            String lastNumbers = card.getNumber().split("-")[3];
            String s = "xxxx-xxxx-xxxx-" + lastNumbers;
            etActualRedeemCardNumber.setText(s);
            etActualRedeemCardHolder.setText(card.getHolderName());
            etActualRedeemCardExpirationDate.setText(card.getExpirationDate());
        } else {
            etMailiDPayoneer.setText(card.getPayoneerId());
            etNamePayoneer.setText(card.getPayoneerName());
            etLastnamePayoneer.setText(card.getPayoneerLastname());
        }
    }

    /**
     * Builds a Card from the form of the given type, stores it locally and posts it. For a redeem
     * card the request is fired before the local insert. For a payment card the insert comes
     * first, and the encrypted upload follows. Each request opens its own progress dialog, which
     * its callbacks dismiss.
     */
    private void saveCard(int cardType) {
        String cardNumber = "";
        String cardCcv = "";
        String expirationDate = "";
        String cardHolderName = "";
        Card myPaymentCard = mSQLHandler.getPaymentCard();
        Card card = null;
        // A new card gets a random UUID; the branches below keep the uid of an existing card of
        // the same type, so insertOrUpdateCard replaces that card instead of adding another.
        String uid = UUID.randomUUID().toString();
        String cardNetwork = "";
        if (cardType == Card.TYPE_PAYMENT) {
            // The number is stored in groups of four with hyphens, as typed or not; only the copy
            // sent below loses them. The CVV is sent, not stored.
            cardNumber = etActualRedeemCardNumber.getText().toString().replace("-", "").replaceAll("(\\d{4})(?=\\d)", "$1-");
            cardCcv = etActualRedeemCardCcv.getText().toString();
            expirationDate = etActualRedeemCardExpirationDate.getText().toString();
            cardHolderName = etActualRedeemCardHolder.getText().toString();
            // An existing payment card keeps its uid, so an edit replaces it.
            if (myPaymentCard != null) {
                uid = myPaymentCard.getUid();
            }
            // The last three arguments are the redeem fields, left empty for a payment card; the
            // network is also stored empty.
            card = new Card(uid, cardHolderName, cardNumber, expirationDate, cardNetwork, cardType, "", "", "");
        }
        if (cardType == Card.TYPE_REDEEM) {
            String cardPayoneerName = etNamePayoneer.getText().toString();
            String cardPayoneerLastname = etLastnamePayoneer.getText().toString();
            String cardPayoneerId = etMailiDPayoneer.getText().toString();
            Card myCard = mSQLHandler.getRedeemCard();
            if (myCard != null) {
                uid = myCard.getUid();
            }
            // Number, holder and expiration keep the empty values set at the top, since only the
            // payment branch fills them.
            card = new Card(uid, cardHolderName, cardNumber, expirationDate, cardNetwork, cardType, cardPayoneerName, cardPayoneerLastname, cardPayoneerId);

            final JSONObject data = new JSONObject();
            card.getExpirationDate().split("/");


            try {
                // The body carries a type field and the three redeem form values. put only fails
                // on keys or values JSON cannot hold, and then the failure is only logged.
                data.put("type", 1);
                data.put("email", cardPayoneerId);
                data.put("name", cardPayoneerName);
                data.put("lastname", cardPayoneerLastname);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final ProgressDialog progressDialog = new ProgressDialog();
            // The dialog is shown only while the fragment is attached; otherwise the request still
            // goes out, without a dialog.
            if (isAdded() && !progressDialog.isAdded())
                progressDialog.show(getActivity().getSupportFragmentManager(), "Projectile");

            // Sent as a POST with a bearer token read from preferences; fire() starts it. Both
            // callbacks use getString and getContext, so they expect the fragment to still be
            // attached when the answer arrives.
            Projectile.start()
                    .method(Method.POST)
                    .target(Routes.POST_PAYMENT_CARD)
                    .priority(Priority.HIGH)
                    .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                    .body(data)
                    .response(new ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            initSweetAlert(SweetAlertDialog.SUCCESS_TYPE, getString(R.string.register_successful), "");
                        }

                        @Override
                        public void onError(JSONObject error) {

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.server_down))
                                    .setContentText(getString(R.string.sweet_alert_something_error))
                                    .show();
                        }
                    }).fire();
        }
        // The local store is written whatever the server answers, and for a payment card before
        // any encryption error can occur, so a failed upload still leaves the card saved on the
        // device.
        mSQLHandler.insertOrUpdateCard(card);

        if (cardType == Card.TYPE_PAYMENT) {
            // The server key is read from the cache only when the preference says it was saved to
            // a file; otherwise the empty value is passed to the key parser.
            String serverKey = "";

            if (preferencesManager.getSavingServerKeyInFile())
                serverKey = ManageFolder.readServerKeyInCache();

            try {

                // The transformation names RSA with PKCS#1 padding; the public key is parsed from
                // the stored key string and handed to CryptoHelper, which encrypts each field
                // below.
                Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
                KeyConstructor key = new KeyConstructor();
                RSAPublicKey rsaPublicKey = key.generateRsaPublicKeyFromString(serverKey);
                CryptoHelper cryptoHelper = new CryptoHelper(cipher, rsaPublicKey, null);
                cryptoHelper.setOperationMode(1);
                // The number is encrypted without hyphens, and the CVV and holder name are
                // encrypted too; only the expiry goes out as plain text.
                cardNumber = cryptoHelper.encryptString(cardNumber.replaceAll("-", "").trim());
                cardCcv = cryptoHelper.encryptString(cardCcv);
                cardHolderName = cryptoHelper.encryptString(card.getHolderName());

                final JSONObject data = new JSONObject();
                // The expiry is expected as MM/YY: the part before the slash is sent as the month,
                // and the part after it, prefixed with 20, as the four-digit year.
                String[] date = card.getExpirationDate().split("/");

                try {
                    data.put("creditCard", cardNumber);
                    data.put("Cname", cardHolderName);
                    data.put("CVV", cardCcv);
                    data.put("expMonth", date[0]);
                    data.put("expYear", "20" + date[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final ProgressDialog progressDialog = new ProgressDialog();
                if (isAdded() && !progressDialog.isAdded())
                    progressDialog.show(getActivity().getSupportFragmentManager(), "Projectile");

                // Same request pattern as the redeem upload, to the shopping-card route; success
                // shows an alert with an accept text, and an error shows a server-down alert.
                Projectile.start()
                        .method(Method.POST)
                        .target(Routes.POST_SHOPPING_CARD)
                        .priority(Priority.HIGH)
                        .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                        .body(data)
                        .response(new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (progressDialog != null)
                                    progressDialog.dismiss();

                                initSweetAlert(SweetAlertDialog.SUCCESS_TYPE, getString(R.string.register_successful), getString(R.string.sweet_alert_accept));
                            }

                            @Override
                            public void onError(JSONObject error) {

                                if (progressDialog != null)
                                    progressDialog.dismiss();

                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getString(R.string.sweet_alert_server_down))
                                        .setContentText(getString(R.string.sweet_alert_something_error))
                                        .show();
                            }
                        }).fire();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
                initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.sweet_alert_unexpected_error), getString(R.string.sweet_alert_try_to_login_again));
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                initSweetAlert(SweetAlertDialog.ERROR_TYPE, getString(R.string.sweet_alert_unexpected_error), getString(R.string.sweet_alert_try_to_login_again));
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.sweet_alert_unexpected_error))
                        .setContentText(getString(R.string.sweet_alert_try_to_login_again))
                        .show();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows a one-off alert of the given type; it needs a context, so it is called only while the
     * fragment is attached.
     */
    private void initSweetAlert(int type, String title, String content) {
        new SweetAlertDialog(getContext(), type)
                .setTitleText(title)
                .setContentText(content)
                .show();
    }

    /**
     * Only the redeem e-mail field is cleared; for a payment card nothing is reset, so the typed
     * values stay in the form after a save.
     */
    private void clearFormInfo(int cardType) {
        if (cardType == Card.TYPE_REDEEM) {
            etMailiDPayoneer.setText("");
        }
    }


    /**
     * Public so the host can redraw the screen after personal info changes. With no personal info,
     * only the prompt card is shown. Otherwise the panel shows the masked payment number, when a
     * payment card exists, and either the add hint or the stored redeem e-mail. Every refresh ends
     * by collapsing the redeem form.
     */
    public void refreshInterface() {
        ArrayList<PersonalInfo> personalInfoArray = mSQLHandler.getAllPersonalInfo();
        if (personalInfoArray.size() > 0) {

            cvInfo.setVisibility(View.GONE);
            rlCardsInfo.setVisibility(View.VISIBLE);

            Card myPaymentCard = mSQLHandler.getPaymentCard();
            Card myRedeemCard = mSQLHandler.getRedeemCard();

            // Cleared first, so after a payment card is deleted no old masked number stays on
            // screen.
            tvActualRedeemCardNumber.setText("");
            if (myPaymentCard != null) {
                // Needs the stored number in four hyphen groups, as saveCard writes it; the last
                // group is shown after the mask.
                String lastNumbers = myPaymentCard.getNumber().split("-")[3];
                String s = "xxxx-xxxx-xxxx-" + lastNumbers;
                tvActualRedeemCardNumber.setText(s);
            }
            if (myRedeemCard == null) {
                tvAddRedeemCardInfo.setVisibility(View.VISIBLE);
                llRedeemCardActualInfo.setVisibility(View.GONE);
                // setNullExpand is given false when no redeem card is stored and true when one is;
                // the set itself decides what that flag does.
                redeemCardExpandableSet.setNullExpand(false);

            } else {
                tvAddRedeemCardInfo.setVisibility(View.GONE);
                llRedeemCardActualInfo.setVisibility(View.VISIBLE);
                redeemCardExpandableSet.setNullExpand(true);
                tvActualRedeemCardEmail.setText(myRedeemCard.getPayoneerId());
            }
            redeemCardExpandableSet.collapse();
        } else {
            rlCardsInfo.setVisibility(View.GONE);
            cvInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A payment card needs a Visa or Mastercard number of 16 digits, a holder, an expiry MM/YY and
     * a CVV of 3 or more digits; a redeem card its three fields. All checks of the type run even
     * after one fails, and the e-mail field must hold both text and a valid address.
     */
    private boolean checkValidation(int cardType) {
        boolean isValid = true;
        // The payment branch returns early, so a payment save never runs the redeem checks.
        if (cardType == Card.TYPE_PAYMENT) {
            if (!InputValidator.isValidCreditCard(etActualRedeemCardNumber))
                isValid = false;
            if (!InputValidator.hasText(etActualRedeemCardHolder))
                isValid = false;
            if (!InputValidator.isValidExpirationDate(etActualRedeemCardExpirationDate))
                isValid = false;
            if (!InputValidator.greatest3(etActualRedeemCardCcv))
                isValid = false;
            return isValid;
        }
        if (!InputValidator.hasText(etNamePayoneer))
            isValid = false;
        if (!InputValidator.hasText(etLastnamePayoneer))
            isValid = false;
        if (!InputValidator.hasText(etMailiDPayoneer))
            isValid = false;
        if (!InputValidator.hasText(etMailiDPayoneer))
            isValid = false;
        if (!InputValidator.isEmailAddress(etMailiDPayoneer))
            isValid = false;


        return isValid;
    }


    /**
     * Stores the host callback that onClick uses when the prompt card is tapped; no other code
     * shown assigns mFragmentListener.
     */
    public void setFragmentPaymentInformationListener(FragmentPaymentInformation fragmentPaymentInformationListener) {
        mFragmentListener = fragmentPaymentInformationListener;
    }
}
