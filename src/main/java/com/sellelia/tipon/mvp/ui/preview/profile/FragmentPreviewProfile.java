/*
 * Shows one contact's profile in a dialog: photo, name, state, price, two preview thumbnails, and
 * the action rows allowed for the current relation. onCreate decodes the Friend from the arguments
 * and asks the Presenter for preview images. onViewCreated fills the views and calls typeRelation,
 * which picks an action set and shows just those rows. Each action builds a JSON body through
 * JSONMiddleware for the Presenter, which answers through ViewModel callbacks such as
 * showNewRelation. That callback updates the Friend, redraws the rows and reports the change with
 * the list position to the host.
 */
package com.sellelia.tipon.mvp.ui.preview.profile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.BindDrawable;
import butterknife.BindString;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.mvp.domain.http.routes.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.ui.BaseDialogFragment;
import com.sellelia.tipon.mvp.base.ui.BaseResources;
import com.sellelia.tipon.mvp.base.util.BaseJSON;
import com.sellelia.tipon.mvp.domain.Constants;
import com.sellelia.tipon.mvp.model.Friend;
import com.sellelia.tipon.mvp.ui._interface.OnNotifyRelationChange;
import com.sellelia.tipon.mvp.widgets.JDialog;
import com.sellelia.tipon.old.library.CircularImageView;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;

import java.io.File;
import java.util.EnumSet;

import org.json.JSONObject;

public class FragmentPreviewProfile extends BaseDialogFragment<Presenter> implements ViewModel {

    /**
     * Assigned only in getViewContext, from getActivity(). The progress dialog and most alerts use
     * it as their context.
     */
    private Context context;
    /**
     * Created by getBaseResources. Alert and relation code reads its drawables and strings, so
     * they must be filled before that code runs.
     */
    private Resources resources;
    /**
     * Host callback taken from the attached context. It is null when the host lacks either
     * interface.
     */
    private OnNotifyRelationChange notifyRelationChangeListener;
    /**
     * Decoded from the "friend" argument. showNewRelation changes its relation, so later
     * typeRelation calls see the new state.
     */
    private Friend friend;
    private JSONMiddleware jsonMiddleware;
    private DownloadImage downloadImage;
    /**
     * One action set per relation kind. They are filled once in initRelationsConfig and read by
     * activeConfig.
     */
    private EnumSet<ConfigRelation> configFriends, configNoFriends, configBlocked, configInvited;
    /**
     * Index of this contact in the caller's list, read from the "position" argument. It is sent
     * back with onRelationChange.
     */
    private int position;
    /**
     * Non-cancelable dialog shown between showProgress and hideProgress.
     */
    private JDialog progressDialog;
    @Bind(R.id.civ_profile) CircularImageView civProfile;
    @Bind(R.id.tv_username) TextView tvUsername;
    @Bind(R.id.tv_state) TextView tvState;
    @Bind(R.id.iv_relation_icon) ImageView ivRelationIcon;
    @Bind(R.id.tv_type_relation) TextView tvTypeRelation;

    @Bind(R.id.llCost)
    LinearLayout llCost;
    @Bind(R.id.tv_cost)
    TextView tvCost;


    @Bind(R.id.til_message) TextInputLayout tipMessage;
    @Bind(R.id.et_message) EditText etMessage;
    @Bind(R.id.view_divider) View viewDivide;
    @Bind(R.id.ll_action_unblock) LinearLayout llActionUnblock;
    @Bind(R.id.ll_action_block) LinearLayout llActionBlock;
    @Bind(R.id.ll_action_send) LinearLayout llActionSend;
    @Bind(R.id.ll_action_delete) LinearLayout llActionDelete;
    @Bind(R.id.ll_action_cancel) LinearLayout llActionCancel;
    @Bind(R.id.ll_action_buy) LinearLayout llActionBuy;
    @Bind(R.id.pb_preview_image) ProgressBar pbPreviewImages;
    @Bind(R.id.iv_preview_one) ImageView ivPreviewOne;
    @Bind(R.id.iv_preview_two) ImageView ivPreviewTwo;
    @Bind(R.id.ll_no_preview_images) LinearLayout llNoPreviewImages;

    /**
     * Receives a destination constant when the user accepts a prompt to get tokens or to fill in
     * personal info; the dialog then closes itself.
     */
    private OnTransitionFragment transitionWalletListener;

    public interface OnTransitionFragment {
        void onTransitionFragment(String destination);
    }

    /**
     * WAIT shows the cancel row. BUY shows the buy row only when the price is above zero.
     */
    private enum ConfigRelation {
        UNBLOCK,BLOCK,SEND,DELETE,WAIT, BUY
    }

    /**
     * The Friend is stored as its JSON text under "friend" and rebuilt by Friend.from in onCreate,
     * so it must survive that round trip. position is stored as given.
     */
    public static FragmentPreviewProfile newInstance(Friend friend, int position) {
        Bundle b = new Bundle();
        b.putString("friend", friend.toJSON().toString());
        b.putInt("position", position);
        FragmentPreviewProfile fr = new FragmentPreviewProfile();
        fr.setArguments(b);
        return fr;
    }

    @Override
    public int getViewLayout() {
        return R.layout.fragment_preview_profile;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Both casts share one try block. If the host implements only OnNotifyRelationChange, the
        // second cast throws and both listeners end up null, so no one is notified.
        try {
            this.notifyRelationChangeListener = (OnNotifyRelationChange) ctx;
            this.transitionWalletListener = (OnTransitionFragment) ctx;
        } catch (Exception e) {
            notifyRelationChangeListener = null;
            transitionWalletListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initDialog and initRelationsConfig run first, so the progress dialog and action sets
        // exist before any presenter callback or typeRelation call.
        initDialog();
        initRelationsConfig();
        jsonMiddleware = new JSONMiddleware();
        downloadImage = new DownloadImage();
        Bundle args = getArguments();
        // If Friend.from cannot decode the "friend" argument, this.friend is null and the dialog
        // calls dismiss().
        if (args != null) {
            this.friend = Friend.from(args.getString("friend"));
            this.position = args.getInt("position");
            if (this.friend == null) {
                this.dismiss();
            }
        }
        // The preview request is sent once per creation, keyed by the friend's uid. Its answer
        // arrives in showPreviewImageResponse or showNoImageMessage.
        this.presenter.onPreviewImageRequest(this.friend.getUid());
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        RelativeLayout root = new RelativeLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This call replaces the white background set two lines above, so the untitled window ends
        // up transparent.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Everything below reads bound fields, so it runs here, after the view exists.
        this.showProfileImage();
        this.tvUsername.setText(friend.getUsername());
        this.tvState.setText(friend.getState());

        // The cost row shows only for a nonzero price on a non-friend. For example, price 50 with
        // relation NOT shows "50", while price 50 with FRIENDS, or any relation with price 0,
        // hides the row.
        if(friend.getPrice() != 0 && !friend.getStateRelation().equals(Friend.Relation.FRIENDS.value()))
        {
            this.tvCost.setText(String.valueOf(friend.getPrice()));
        }
        else
        {
            this.llCost.setVisibility(View.GONE);
        }

        this.typeRelation();
    }

    @Override
    public Presenter startPresenter() {
        return new Presenter(this);
    }

    @Override
    public BaseResources getBaseResources() {
        // A new holder is made on every call and kept in resources. Its fields stay null until the
        // Resources binder fills this instance.
        this.resources = new Resources();
        return this.resources;
    }

    @Override
    public Context getViewContext() {
        // Refreshes context from getActivity() on each call. This is the only place context is
        // assigned.
        context = getActivity();
        return context;
    }

    @Override
    public void showProgress() {
        this.progressDialog.show();
    }

    @Override
    public void hideProgress() {
        this.progressDialog.dismiss();
    }

    @Override
    public void internetConnectionError() {
        // Both error callbacks close the progress dialog first, then show an error alert titled
        // stringError with a connection or server message.
        this.hideProgress();
        new SweetAlertDialog(this.context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(this.resources.stringError)
                .setContentText(this.resources.stringNoConnection)
                .show();
    }

    @Override
    public void serverError() {
        this.hideProgress();
        new SweetAlertDialog(this.context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(this.resources.stringError)
                .setContentText(this.resources.stringServerDown)
                .show();
    }

    @Override
    public void showPreviewImageResponse(String[] urls) {
        // The bar is hidden on every response, even when both URLs are empty.
        this.hideProgressBar();
        // urls must hold at least two entries, and an empty string marks a missing image. A value
        // such as "abc" loads from Routes.PHOTOS + "/abc/thumbnail".
        String url1 = urls[0];
        String url2 = urls[1];
        // Verify first url image
        if (!url1.isEmpty() && ivPreviewOne != null) {
            ivPreviewOne.setVisibility(View.VISIBLE);
            this.downloadImage.showFromWeb(Routes.PHOTOS + "/" + url1 +
                    "/thumbnail", ivPreviewOne, false);
        }
        // Verify second url image
        if (!url2.isEmpty() && ivPreviewTwo != null) {
            ivPreviewTwo.setVisibility(View.VISIBLE);
            this.downloadImage.showFromWeb(Routes.PHOTOS + "/" + url2 +
                    "/thumbnail", ivPreviewTwo, false);
        }
    }

    @Override
    public void showNoImageMessage() {
        // Exceptions are ignored, so a response that arrives after the views are cleared has no
        // effect.
        try {
            this.hideProgressBar();
            llNoPreviewImages.setVisibility(View.VISIBLE);
        } catch (Exception e) {}
    }

    @Override
    public void showNewRelation(Friend.Relation newRelation) {
        // Updating the Friend first lets typeRelation redraw the rows for the new relation. The
        // host then gets the list position together with the new relation.
        this.friend.stateRelation(newRelation);
        this.hideProgress();
        this.typeRelation();
        if (this.notifyRelationChangeListener != null) {
            this.notifyRelationChangeListener.onRelationChange(this.position, newRelation);
        }
    }

    @Override
    public void showWalletError() {
        this.hideProgress();
        // Confirming sends the tokens destination to the host, if there is one, then closes both
        // the alert and this dialog. Cancelling closes only the alert.
        new SweetAlertDialog(this.context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(this.resources.stringEnoughTokens)
                .setContentText(this.resources.stringGetTokens)
                .setCancelText(this.resources.stringCancelSweetAlert)
                .setConfirmText(this.resources.stringGetSweetAlert)
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        if (FragmentPreviewProfile.this.transitionWalletListener != null) {
                            FragmentPreviewProfile.this.transitionWalletListener.onTransitionFragment(Constants.PreviewProfileConstants.VALUE_DESTINATION_TOKENS);
                        }
                        sweetAlertDialog.dismiss();
                        FragmentPreviewProfile.this.getDialog().dismiss();
                    }
                })
                .show();
    }

    @Override
    public void showPersonalInfoError() {
        this.hideProgress();
        // Follows the same pattern as showWalletError, but sends the personal info destination,
        // and the confirm label is the literal "OK".
        new SweetAlertDialog(this.context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(this.resources.stringOver21)
                .setContentText(this.resources.stringFillPersonalInfo)
                .setCancelText(this.resources.stringCancelSweetAlert)
                .setConfirmText("OK")
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        if (FragmentPreviewProfile.this.transitionWalletListener != null) {
                            FragmentPreviewProfile.this.transitionWalletListener.onTransitionFragment(Constants.PreviewProfileConstants.VALUE_DESTINATION_PERSONAL);
                        }
                        sweetAlertDialog.dismiss();
                        FragmentPreviewProfile.this.getDialog().dismiss();
                    }
                })
                .show();
    }

    @Override
    public void showSuccessBuyProfile(Friend.Relation newRelation) {
        // Applying the new relation first redraws the rows and notifies the host before the
        // success alert opens.
        showNewRelation(newRelation);
        new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(resources.stringGetProfile)
                .setContentText(resources.stringNewFriends)
                .setConfirmText(resources.stringClose)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }

    @OnClick(R.id.ll_action_unblock)
    public void onUnblockAction(View v) {
        // Unblock, block, send and cancel each pass one JSON body to onContactAction straight
        // away. Only delete and buy ask for confirmation first.
        this.presenter.onContactAction(this.jsonMiddleware.getJSONUnblock());
    }

    @OnClick(R.id.ll_action_block)
    public void onBlockAction(View v) {
        this.presenter.onContactAction(this.jsonMiddleware.getJSONBlock());
    }

    @OnClick(R.id.ll_action_send)
    public void onSendAction(View v) {
        // The add request carries the trimmed text of etMessage, which typeRelation shows only for
        // a NOT relation.
        this.presenter.onContactAction(this.jsonMiddleware.getJSONAdd());
    }

    @OnClick(R.id.ll_action_delete)
    public void onDeleteAction(View v) {
        // Only the confirm button sends the unfriend request. Cancel just closes the alert.
        new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(this.resources.imageWarningDelete)
                .setTitleText(this.resources.stringSure)
                .setContentText(this.resources.stringNoAbleToChat)
                .setCancelText(this.resources.stringCancelSweetAlert)
                .setConfirmText(this.resources.stringDeleteSure)
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        presenter.onContactAction(jsonMiddleware.getJSONDelete());
                    }
                })
                .show();
    }

    @OnClick(R.id.ll_action_cancel)
    public void onCancelAction(View v) {
        this.presenter.onContactAction(this.jsonMiddleware.getJSONCancel());
    }

    @OnClick(R.id.ll_action_buy)
    public void onBuyAction(View v)
    {
        // With price 30, the content reads stringGetFriend + " 30 " + stringTokens.
        new SweetAlertDialog(this.context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(this.resources.stringGetMedia)
                .setContentText(this.resources.stringGetFriend
                        .concat(" ")
                        .concat(String.valueOf(this.friend.getPrice()))
                        .concat(" ")
                        .concat(this.resources.stringTokens))
                .setCancelText(this.resources.stringCancelSweetAlert)
                .setConfirmText(this.resources.stringGetSweetAlert)
                .setCustomImage(this.resources.imageTokens)
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Buying goes through onProposeBuyProfile, not onContactAction, with a
                        // body that holds only friendId.
                        presenter.onProposeBuyProfile(jsonMiddleware.getJSONBuy());
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }

    private void initDialog() {
        // Reads the context field, which only getViewContext assigns, so that call must come first
        // for the dialog to get the activity.
        this.progressDialog = JDialog.run(context).cancelable(false);
    }

    private void initRelationsConfig() {
        // Each set starts empty. The resulting sets are NOT → block, send, buy; FRIENDS → block,
        // delete; BLOCKED → unblock; INVITED → cancel (WAIT).
        configFriends = EnumSet.noneOf(ConfigRelation.class);
        configNoFriends = EnumSet.noneOf(ConfigRelation.class);
        configBlocked = EnumSet.noneOf(ConfigRelation.class);
        configInvited = EnumSet.noneOf(ConfigRelation.class);
        configNoFriends.add(ConfigRelation.BLOCK);
        configNoFriends.add(ConfigRelation.SEND);
        configNoFriends.add(ConfigRelation.BUY);
        configFriends.add(ConfigRelation.BLOCK);
        configFriends.add(ConfigRelation.DELETE);
        configBlocked.add(ConfigRelation.UNBLOCK);
        configInvited.add(ConfigRelation.WAIT);
    }

    private void showProfileImage() {
        // First looks for a cached file at ManageFolder.rootPath + "TipOn/Profile Pictures/" + a
        // name derived from the username; showNormal gets that path without rootPath. Otherwise it
        // loads the web URL, or shows imageNothing when the URL is empty.
        String nameImage = this.downloadImage.generator(this.friend.getUsername());
        String imagePath = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            this.downloadImage.showNormal("TipOn/Profile Pictures/" + nameImage, this.civProfile);
        } else {
            if (!this.friend.getUrlPicture().equals("")) {
                this.downloadImage.showFromWeb(this.friend.getUrlPicture(), this.civProfile, true);
            } else {
                this.civProfile.setImageDrawable(resources.imageNothing);
            }
        }
    }

    private void hideProgressBar() {
        try {
            // Exceptions are ignored for the case where pbPreviewImages has been cleared.
            this.pbPreviewImages.setVisibility(View.GONE);
        } catch (Exception e) {}
    }

    private void typeRelation() {
        // Compares the relation string with each Friend.Relation value to choose an action set,
        // icon and label; for example, BLOCKED gives the unblock row, the blocked icon and
        // stringBlocked. A value that matches none of the first four leaves rows, icon and label
        // as they were. Only NOT shows the message input and hides the divider; every other value
        // hides the input and shows the divider.
        String relation = this.friend.getStateRelation();
        boolean noFriend = false;
        if (relation.equals(Friend.Relation.FRIENDS.value())) {
            this.activeConfig(configFriends);
            this.ivRelationIcon.setImageDrawable(this.resources.imageFriendshipActive);
            this.tvTypeRelation.setText(this.resources.stringFriends);
        } else if (relation.equals(Friend.Relation.BLOCKED.value())) {
            this.activeConfig(configBlocked);
            this.ivRelationIcon.setImageDrawable(this.resources.imageFriendshipBlocked);
            this.tvTypeRelation.setText(this.resources.stringBlocked);
        } else if (relation.equals(Friend.Relation.INVITED.value())) {
            this.activeConfig(configInvited);
            this.ivRelationIcon.setImageDrawable(this.resources.imageFriendshipNone);
            this.tvTypeRelation.setText(this.resources.stringInvite);
        } else if (relation.equals(Friend.Relation.NOT.value())) {
            this.activeConfig(configNoFriends);
            noFriend = true;
            this.ivRelationIcon.setImageDrawable(this.resources.imageFriendshipNone);
            this.tvTypeRelation.setText(this.resources.stringNoFriends);
        } else if (relation.equals(Friend.Relation.WAITING.value())) {}
        if (noFriend) {
            this.tipMessage.setVisibility(View.VISIBLE);
            this.viewDivide.setVisibility(View.GONE);
        } else {
            this.tipMessage.setVisibility(View.GONE);
            this.viewDivide.setVisibility(View.VISIBLE);
        }
    }

    private void activeConfig(EnumSet<ConfigRelation> enumSet) {
        // Hiding every row first makes the visible rows depend only on enumSet, so a redraw after
        // a relation change removes rows left from the old relation.
        this.hideAllActions();
        if (enumSet.contains(ConfigRelation.UNBLOCK)) {
            this.llActionUnblock.setVisibility(View.VISIBLE);
        }
        if (enumSet.contains(ConfigRelation.BLOCK)) {
            this.llActionBlock.setVisibility(View.VISIBLE);
        }
        if (enumSet.contains(ConfigRelation.SEND)) {
            this.llActionSend.setVisibility(View.VISIBLE);
        }
        if (enumSet.contains(ConfigRelation.DELETE)) {
            this.llActionDelete.setVisibility(View.VISIBLE);
        }
        if (enumSet.contains(ConfigRelation.WAIT)) {
            this.llActionCancel.setVisibility(View.VISIBLE);
        }
        // For example, a NOT relation with price 0 shows only the block and send rows.
        if(enumSet.contains(ConfigRelation.BUY) && this.friend.getPrice() > 0)
        {
            this.llActionBuy.setVisibility(View.VISIBLE);
        }
    }

    private void hideAllActions() {
        this.llActionUnblock.setVisibility(View.GONE);
        this.llActionBlock.setVisibility(View.GONE);
        this.llActionSend.setVisibility(View.GONE);
        this.llActionDelete.setVisibility(View.GONE);
        this.llActionCancel.setVisibility(View.GONE);
        this.llActionBuy.setVisibility(View.GONE);
    }

    /**
     * Holds the drawables and strings used by the alerts and relation rows.
     * FragmentPreviewProfile$Resources$$ViewBinder fills it from the context's resources.
     */
    class Resources implements BaseResources {
        @BindDrawable(R.drawable.ic_nothing_search) Drawable imageNothing;
        @BindDrawable(R.drawable.ic_friendship_none) Drawable imageFriendshipNone;
        @BindDrawable(R.drawable.ic_friendship_blocked) Drawable imageFriendshipBlocked;
        @BindDrawable(R.drawable.ic_friendship_active) Drawable imageFriendshipActive;
        @BindDrawable(R.drawable.ic_tokens_1) Drawable imageTokens;
        @BindDrawable(R.drawable.ic_warning_delete) Drawable imageWarningDelete;
        @BindString(R.string.error) String stringError;
        @BindString(R.string.no_connection) String stringNoConnection;
        @BindString(R.string.server_down_2) String stringServerDown;
        @BindString(R.string.sweet_alert_no_enough_tokens) String stringEnoughTokens;
        @BindString(R.string.sweet_alert_get_tokens) String stringGetTokens;
        @BindString(R.string.sweet_alert_cancel_get_tokens) String stringCancelSweetAlert;
        @BindString(R.string.sweet_alert_confirm_get_tokens) String stringGetSweetAlert;
        @BindString(R.string.over_21) String stringOver21;
        @BindString(R.string.want_to_fill_personal_info) String stringFillPersonalInfo;
        @BindString(R.string.sweet_alert_get_profile_title) String stringGetProfile;
        @BindString(R.string.sweet_alert_get_profile_context) String stringNewFriends;
        @BindString(R.string.sweet_alert_get_profile_ok) String stringClose;
        @BindString(R.string.get_media) String stringGetMedia;
        @BindString(R.string.get_media_friend) String stringGetFriend;
        @BindString(R.string.get_media_2) String stringTokens;
        @BindString(R.string.sweet_alert_sure) String stringSure;
        @BindString(R.string.sweet_alert_sure_message) String stringNoAbleToChat;
        @BindString(R.string.sweet_alert_sure_ok_delete) String stringDeleteSure;
        @BindString(R.string.blocked_friend) String stringBlocked;
        @BindString(R.string.invited_friend) String stringInvite;
        @BindString(R.string.friends_nofriend) String stringNoFriends;
        @BindString(R.string.friends_friend) String stringFriends;
    }

    /**
     * Each getter replaces json with a new object, so keys from an earlier request never carry
     * over. It then adds friendId and a status value; getJSONBuy adds only friendId.
     */
    private class JSONMiddleware extends BaseJSON {

        public JSONObject getJSONAdd() {
            this.json = new JSONObject();
            add("friendId", FragmentPreviewProfile.this.friend.getUid());
            add("status", "invite");
            // The text is read at click time, so it is whatever the user has typed when tapping
            // send.
            add("request_message", FragmentPreviewProfile.this.etMessage.getText().toString().trim());
            return this.json;
        }

        public JSONObject getJSONBlock() {
            this.json = new JSONObject();
            add("friendId", FragmentPreviewProfile.this.friend.getUid());
            add("status", "block");
            return this.json;
        }

        public JSONObject getJSONUnblock() {
            this.json = new JSONObject();
            add("friendId", FragmentPreviewProfile.this.friend.getUid());
            add("status", "unblock");
            return this.json;
        }

        public JSONObject getJSONDelete() {
            this.json = new JSONObject();
            add("friendId", FragmentPreviewProfile.this.friend.getUid());
            add("status", "unfriend");
            return this.json;
        }

        public JSONObject getJSONCancel() {
            this.json = new JSONObject();
            add("friendId", FragmentPreviewProfile.this.friend.getUid());
            add("status", "cancel");
            return this.json;
        }

        public JSONObject getJSONBuy()
        {
            this.json = new JSONObject();
            add("friendId", FragmentPreviewProfile.this.friend.getUid());
            return this.json;
        }
    }
}
