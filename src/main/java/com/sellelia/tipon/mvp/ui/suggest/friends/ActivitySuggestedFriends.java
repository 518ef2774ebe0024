/*
 * Screen listing suggested friends. On create it builds the progress dialog and the adapter, asks
 * the presenter for the top list, and receives the parsed friends through showSuggestedFriends.
 * Tapping a row opens FragmentPreviewProfile as a dialog with that friend and its list position.
 * The fragment reports relation changes back through onRelationChange, which updates that row, and
 * it can end the activity with a destination returned in the result intent. Alert texts come from
 * the Resources holder.
 */
package com.sellelia.tipon.mvp.ui.suggest.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Bind;
import butterknife.BindString;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.recyclerview.ActionPack;
import com.sellelia.tipon.mvp.base.recyclerview.OnActionAdapter;
import com.sellelia.tipon.mvp.base.ui.BaseActivity;
import com.sellelia.tipon.mvp.base.ui.BaseResources;
import com.sellelia.tipon.mvp.domain.Constants;
import com.sellelia.tipon.mvp.model.Friend;
import com.sellelia.tipon.mvp.ui._interface.OnNotifyRelationChange;
import com.sellelia.tipon.mvp.ui.preview.profile.FragmentPreviewProfile;
import com.sellelia.tipon.mvp.ui.suggest.friends.recyclerview.SuggestedFriendsAdapter;
import com.sellelia.tipon.mvp.widgets.JDialog;

import java.util.ArrayList;

public class ActivitySuggestedFriends extends BaseActivity<Presenter>
    implements ViewModel, OnActionAdapter, OnNotifyRelationChange, FragmentPreviewProfile.OnTransitionFragment {


    @Bind(R.id.rv_list_contacts) RecyclerView rvListContacts;

    private SuggestedFriendsAdapter adapter;

    /**
     * Created in getBaseResources; its string fields supply the texts of the connection and server
     * alerts.
     */
    private Resources resources;
    private JDialog progressDialog;

    @Override
    public int getViewLayout() {
        return R.layout.activity_suggested_friends;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog must exist before initializeRecycler, because when online the top-list
        // request calls showProgress immediately.
        initDialog();
        initializeRecycler();

    }

    @Override
    public Presenter startPresenter() {
        return new Presenter(this);
    }

    @Override
    public BaseResources getBaseResources() {
        resources = new Resources();
        return resources;
    }

    @OnClick(R.id.ll_bottom_ready)
    public void onReadyClicked(View v) {
        finish();
    }

    @Override
    public void showSuggestedFriends(ArrayList<Friend> listSuggested) {
        hideProgress();
        // Replaces the adapter's list with the parsed friends; the progress dialog is closed first
        // even if the list is empty.
        if (adapter != null) {
            adapter.setList(listSuggested);
        }
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public void showProgress() {
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    public void internetConnectionError() {
        // Progress is not dismissed here because the presenter opens it only when online, so no
        // dialog is open on this path.
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(resources.stringError)
                .setContentText(resources.stringNoConnection)
                .show();
    }

    @Override
    public void serverError() {
        // Closes the progress dialog opened for the request before the alert appears.
        hideProgress();
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(resources.stringError)
                .setContentText(resources.stringServerDown)
                .show();
    }

    @Override
    public void onActionAdapter(ActionPack actionPack) {
        // Only CLICK actions open the preview. The item's position goes to the fragment so its
        // later relation change can be routed back to the same row.
        if (actionPack.getAction() == ActionPack.Action.CLICK) {
            Friend friend = (Friend) actionPack.getItem();
            FragmentManager fm = getSupportFragmentManager();
            FragmentPreviewProfile
                    .newInstance(friend, actionPack.getPosition())
                    .show(fm, "preview_profile");
        }

    }

    @Override
    public void onRelationChange(int position, Friend.Relation relation) {
        // position is the one handed to the preview fragment when the row was clicked.
        adapter.changeItemRelation(position, relation);
    }

    @Override
    public void onTransitionFragment(String destination) {
        Intent intent = new Intent();
        // Returns RESULT_OK with the destination under KEY_DESTINATION so the caller can navigate,
        // then closes this screen.
        intent.putExtra(Constants.SuggestedConstants.KEY_DESTINATION, destination);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void initDialog() {
        progressDialog = JDialog.run(this)
                .cancelable(false);
    }

    private void initializeRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        adapter = new SuggestedFriendsAdapter();
        adapter.setActionAdapter(this);
        // The request starts before the adapter is attached to the RecyclerView; the adapter
        // already exists, so showSuggestedFriends can fill it when the reply arrives.
        presenter.onTopListRequest();
        rvListContacts.setLayoutManager(linearLayoutManager);
        rvListContacts.setAdapter(adapter);
    }

    /**
     * Holds the alert strings, which the matching Resources view binder fills from the string
     * resources.
     */
    class Resources implements BaseResources {
        @BindString(R.string.error) String stringError;
        @BindString(R.string.no_connection) String stringNoConnection;
        @BindString(R.string.server_down_2) String stringServerDown;
    }
}
