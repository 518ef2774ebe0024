/*
 * Shows the pending friend requests kept in the local SQLite table, lets the user accept, deny or
 * block one from a context menu, and filters the list from a search view in the options menu.
 * Every display path replaces the shared data list, hands it to the adapter, reports its size to
 * the optional ManageContactsListener and then calls checkMessage to show or hide the empty-state
 * text and card. Offline loads read SQLite.getListManage, while the online GET parses the server
 * reply straight into data without touching the table. Replies to the accept, deny and block POSTs
 * go through executionFinishedPost, which deletes the handled request from SQLite and reloads the
 * list. The adapter and UpdateNetwork created in onViewCreated are used by onResume, onRefresh and
 * the search callbacks.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.adapter.ManageFriendListAdapter;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.listener.ManageContactsListener;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentManageFriendList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener
{
    /**
     * Friend chosen in onContextItemSelected; executionFinishedPost reads its uid to delete the
     * handled request, so it must refer to the friend the reply is about.
     */
    private Friend temp;
    private UpdateNetwork updateNetwork;
    private SQLite sqLite;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ManageFriendListAdapter mAdapter;
    private TextView tvNoData;
    private CardView cardNoResults;
    private String uid_username;
    private RelativeLayout rlManageFriend;
    private ManageContactsListener manageContactsListener;
    /**
     * List currently on screen; each load or search assigns a new list rather than editing this
     * one, and checkMessage reads its size to choose the empty state.
     */
    private ArrayList<Friend> data;
    private SearchView mSearchViewManage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PreferencesManager preferencesManager;
    private boolean flag = false;

    public FragmentManageFriendList()
    {

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called, so the search item would not appear.
        setHasOptionsMenu(true);
        // Created here, before onViewCreated and the network calls read the user uid and the
        // bearer token from it.
        this.preferencesManager = new PreferencesManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.old_fragment_manage_friend,
                container, false);
        if (rootView != null)
        {
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_fiends);
            rlManageFriend= (RelativeLayout) rootView.findViewById(R.id.rl_manage);
            swipeRefreshLayout= (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_friend_srl_refresh);
            // The same colour is passed three times, so the refresh spinner cycles through a
            // single colour.
            swipeRefreshLayout.setColorSchemeResources(R.color.blue_logo_tipon, R.color.blue_logo_tipon, R.color.blue_logo_tipon);
            swipeRefreshLayout.setOnRefreshListener(this);
            tvNoData=(TextView)rootView.findViewById(R.id.tv_no_requests);
            cardNoResults=(CardView)rootView.findViewById(R.id.card_no_requests);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new ManageFriendListAdapter(getContext());
        mAdapter.setManageFriendListFragment(this);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        updateNetwork= new UpdateNetwork( getContext());
        uid_username = preferencesManager.getUserUID();
        // The first fill comes from the local table only, so the list shows without waiting for
        // the network.
        loadManageOffline();
    }



    @Override
    public void onPrepareOptionsMenu(Menu menu)
    { super.onPrepareOptionsMenu(menu);
        // Resets the query to empty each time the menu is prepared; when the text actually
        // changes, onQueryTextChange reloads the unfiltered list so an earlier filter does not
        // linger.
        mSearchViewManage.setQuery("",true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        // Closing and clearing first removes items left by the activity or other fragments, so
        // only this fragment's search item remains.
        menu.close();
        menu.clear();
        inflater.inflate(R.menu.menu_search_manage_fragment, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search_manage);
        mSearchViewManage = (SearchView) searchItem.getActionView();
        // getIdentifier finds the platform's own SearchView child views by name, which is how the
        // icon and the text field are reached without public accessors.
        int searchImgId = getResources().getIdentifier("android:id/search_button",
                null, null);
        ImageView v = (ImageView) mSearchViewManage.findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_search_actionbar);

        EditText et = (EditText) mSearchViewManage.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
        // Caps the search text at 30 characters.
        et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        // Converts 47 dp to pixels, rounding up: density 2.0 gives 94 px, density 1.5 gives 70.5,
        // rounded up to 71 px.
        int px = (int) Math.ceil(47 * logicalDensity);

        // The cast relies on the platform layout placing the search icon inside a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
        params.height = px;
        params.width = px;
        v.setLayoutParams(params);
        v.setAdjustViewBounds(true);

        mSearchViewManage.setQueryHint(getString(R.string.search_invitation));
        mSearchViewManage.setOnQueryTextListener(this);
        // Starts collapsed, empty and unfocused, so the keyboard does not open when the menu is
        // built.
        mSearchViewManage.onActionViewCollapsed();
        mSearchViewManage.setQuery("", false);
        mSearchViewManage.clearFocus();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // UpdateNetwork.UpdateManage is started and the table is then read at once; onRefresh
        // instead waits 3 seconds after the same call before reading.
        updateNetwork.UpdateManage();
        loadManageOffline();
    }



    /**
     * Reads the whole request table from SQLite, pushes it to the adapter and the listener, then
     * updates the empty-state views; it also sets sqLite, which executionFinishedPost later uses.
     */
    public void loadManageOffline()
    {
        sqLite = SQLite.getInstance();
        data = sqLite.getListManage();
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
        // The listener stays null until setManageContactsListener is called, so the count is
        // reported only once a host has registered.
        if (data!=null && manageContactsListener!=null)
           manageContactsListener.refresh(data.size());
        try
        {
            // getString throws IllegalStateException if the fragment is no longer attached, which
            // the catch absorbs so a late reload does not crash.
            checkMessage( getString(R.string.no_requests));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends an authenticated GET with a 10-second timeout and passes the reply to
     * executionFinishedGet; with no network it only shows a toast.
     */
    public void loadManageOnline()
    {
        String token = preferencesManager.getDeprecatedToken();

        if(NetworkState.isNetworkConnected(this.getContext()))
        {
            // The progress indicator is switched off again in executionFinishedGet, or in onError
            // when the request fails.
            getActivity().setProgressBarIndeterminateVisibility(true);

            Projectile.start()
                    .method(Method.GET)
                    .target(Routes.MANAGE_FRIEND_LIST)
                    .timeout(10000)
                    .header("Authorization", "Bearer " + token)
                    .response(new ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            executionFinishedGet(response);
                        }

                        @Override
                        public void onError(JSONObject error) {
                            // The reply can arrive after the fragment has left its activity, so
                            // nothing is touched then.
                            if (getActivity() == null) return;
                            getActivity().setProgressBarIndeterminateVisibility(false);
                            Toast.makeText(getContext(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                        }
                    })
                    .fire();
        }
        else
        {
            Toast errorMessage = Toast.makeText(this.getContext(), this.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG);
            errorMessage.show();
        }
    }
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }



    /**
     * Rebuilds data from the reply: for service "getRequest" each array entry becomes a Friend
     * from five string fields; for "auth" an invalid-token toast is shown and the list ends up
     * empty. A JSONException stops parsing but keeps what was added, so two entries with the
     * second lacking "uid" show one friend. The adapter and listener are updated in every case.
     */
    public void executionFinishedGet(JSONObject out) {
        // Returns before touching the progress indicator or views when the fragment is detached.
        if (getActivity() == null) return;
        getActivity().setProgressBarIndeterminateVisibility(false);
        data = new ArrayList<Friend>();

        try{

            if(out.getString("service").equals("getRequest")) {
                JSONArray jsonArray = out.getJSONArray("data");

                for( int i=0; i<jsonArray.length(); i++ ){
                    Friend temp_friend =new Friend();

                    temp_friend.setUsername(jsonArray.getJSONObject(i).getString("username"));
                    temp_friend.setPhotoUrl(jsonArray.getJSONObject(i).getString("url_picture"));
                    temp_friend.setStatus(jsonArray.getJSONObject(i).getString("state"));
                    temp_friend.setUid(jsonArray.getJSONObject(i).getString("uid"));
                    temp_friend.setMsgInvitation(jsonArray.getJSONObject(i).getString("request_message"));

                    data.add(temp_friend);

                }
            }
            else if(out.getString("service").equals("auth")){
                Toast.makeText(getContext(), getString(R.string.invalidToken), Toast.LENGTH_LONG).show();
            }
        } catch ( JSONException e ){
            e.printStackTrace();
        }

        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
        if (data!=null && manageContactsListener!=null)
           manageContactsListener.refresh(data.size());

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // temp is read again by executionFinishedPost when a reply arrives, so each reply first
        // sets it back to the friend the accept, deny or block request was sent for.
        temp= mAdapter.getFriend();
        // The final copy is captured by each callback, so a later menu action that reassigns temp
        // cannot change which friend a reply is applied to.
        final Friend friend = temp;
        // Menu ids 1, 2 and 3 post {"friendId": uid, "status": "accept" | "deny" | "block"} to the
        // contacts action route; any other id does nothing but still returns true, consuming the
        // event.
        switch(item.getItemId())
        {
            case 1:
                try
                {
                    // The toast is shown before the connectivity check, so it appears even when
                    // the request is not sent.
                    Toast.makeText(getContext(), "Accept User: "+temp.getUsername(), Toast.LENGTH_SHORT).show();
                    if( NetworkState.isNetworkConnected(this.getContext()) )
                    {
                        JSONObject json = new JSONObject();
                        json.put("friendId", temp.getUid());
                        json.put("status", "accept");

                        String token = preferencesManager.getDeprecatedToken();
                        Projectile.start()
                                .method(Method.POST)
                                .target(Routes.CONTACTS_ACTION)
                                .body(json)
                                .header("Authorization", "Bearer " + token)
                                .response(new ResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        temp = friend;
                                        executionFinishedPost(response);
                                    }

                                    @Override
                                    public void onError(JSONObject error) {

                                    }
                                })
                                .fire();
                    }
                    else
                    {
                        Toast errorMessage = Toast.makeText(this.getContext(), this.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG);
                        errorMessage.show();
                    }
                }
                catch( JSONException e ){

                }
                break;
            case 2:
                try
                {
                    Toast.makeText(getContext(), "Deny User: "+temp.getUsername(), Toast.LENGTH_SHORT).show();
                    if( NetworkState.isNetworkConnected(this.getContext()) )
                    {
                        JSONObject json = new JSONObject();
                        json.put("friendId", temp.getUid());
                        json.put("status", "deny");

                        String token = preferencesManager.getDeprecatedToken();
                        Projectile.start()
                                .method(Method.POST)
                                .target(Routes.CONTACTS_ACTION)
                                .body(json)
                                .header("Authorization", "Bearer " + token)
                                .response(new ResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        temp = friend;
                                        executionFinishedPost(response);
                                    }

                                    @Override
                                    public void onError(JSONObject error) {

                                    }
                                })
                                .fire();
                    }
                    else
                    {
                        Toast errorMessage = Toast.makeText(this.getContext(), this.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG);
                        errorMessage.show();
                    }
                }
                catch( JSONException e ){

                }
                break;
            case 3:
                try
                {
                    Toast.makeText(getContext(), "Block User: "+temp.getUsername(), Toast.LENGTH_SHORT).show();
                    if( NetworkState.isNetworkConnected(this.getContext()) )
                    {
                        JSONObject json = new JSONObject();
                        json.put("friendId", temp.getUid());
                        json.put("status", "block");
                        String token = preferencesManager.getDeprecatedToken();
                        Projectile.start()
                                .method(Method.POST)
                                .target(Routes.CONTACTS_ACTION)
                                .body(json)
                                .header("Authorization", "Bearer " + token)
                                .response(new ResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        temp = friend;
                                        executionFinishedPost(response);
                                    }

                                    @Override
                                    public void onError(JSONObject error) {

                                    }
                                })
                                .fire();
                    }
                    else
                    {
                        Toast errorMessage = Toast.makeText(this.getContext(), this.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG);
                        errorMessage.show();
                    }
                }
                catch( JSONException e ){

                }
                break;
        }
        return true;
    }



    /**
     * Acts only on service "addFriend". Status "Friend" with success deletes the request row,
     * refreshes contacts, reloads the list and updates the activity's count; status "Nothing" with
     * success does the same without the contacts refresh. For example, a deny reply of {success:
     * true, status: "Nothing"} removes that row. Other statuses leave everything unchanged.
     */
    public void executionFinishedPost(JSONObject out){
        try
        {
            if(out.getString("service").equals("addFriend"))
            {
                boolean success = out.getJSONObject("data").getBoolean("success");

                if(out.getJSONObject("data").getString("status").equals("Friend") && success)
                {
                    // sqLite was set by loadManageOffline, which onViewCreated always runs before
                    // any menu action can be sent.
                    sqLite.deleteFromManageTable(temp.getUid());
                    updateNetwork.UpdateContacts();
                    loadManageOffline();
                    // Casting the context assumes the host activity is MainActivity.
                    if (getContext() != null)
                        ((MainActivity)getContext()).updateManageCount();
                }

                if(out.getJSONObject("data").getString("status").equals("Blocked") && success)
                {

                }

                if(out.getJSONObject("data").getString("status").equals("Invited") && success)
                {

                }

                if(out.getJSONObject("data").getString("status").equals("Requested"))
                {

                }

                if(out.getJSONObject("data").getString("status").equals("Nothing") && success)
                {
                    sqLite.deleteFromManageTable(temp.getUid());
                    loadManageOffline();
                    if (getContext() != null)
                        ((MainActivity)getContext()).updateManageCount();
                }

            }
        }
        catch( JSONException e ){
            e.printStackTrace();

        }
    }

    @Override
    public void onRefresh()
    {
         // The delayed Runnable runs on the thread that created the Handler, here the UI thread,
         // so it may touch the views directly.
         updateNetwork.UpdateManage();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Reloads from the table 3000 ms after the update was started, then stops the
                // pull-to-refresh spinner.
                loadManageOffline();
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 3000);
    }

    /**
     * An empty query reloads the full table only when fewer rows are shown than stored: with 2 of
     * 5 rows filtered, submitting "" shows all 5 with the "no requests" text. Returns false for an
     * empty query and true otherwise, telling SearchView whether the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        boolean search=true;
        if (query.toString().equals(""))
        {
            search=false;
            if (data.size()<sqLite.getListManage().size())
            {
                data = sqLite.getListManage();
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
                if (data!=null && manageContactsListener!=null)
                   manageContactsListener.refresh(data.size());

                checkMessage(getString(R.string.no_requests));

            }
        }
        else
        {
            // A non-empty query replaces the list with the rows getListManageLike returns, and an
            // empty result shows the "no results" text instead of "no requests".
            data = sqLite.getListManageLike(query);
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
            if (data!=null && manageContactsListener!=null)
                manageContactsListener.refresh(data.size());

            checkMessage(getString(R.string.no_results));


        }
        return search;
    }

    /**
     * Called on every keystroke: empty text shows the full table, any other text, including null,
     * queries getListManageLike. Returns false so SearchView keeps its default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        if( newText!=null && newText.toString().equals("") )
        {
            data = sqLite.getListManage();
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
            if (data!=null && manageContactsListener!=null)
               manageContactsListener.refresh(data.size());

            checkMessage(getString(R.string.no_requests));
        }
        else
        {
            data = sqLite.getListManageLike(newText);
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
            if (data!=null && manageContactsListener!=null)
               manageContactsListener.refresh(data.size());

            checkMessage(getString(R.string.no_results));
        }

        return false;
    }

    public TextView getTvNoData()
    {
        return tvNoData;
    }

    /**
     * Hides both empty-state views when data has rows; otherwise shows them with the given text,
     * which callers set to "no requests" for the full list and "no results" for a search.
     */
    public void checkMessage(String message)
    {
        if (data.size()>0)
        {
            tvNoData.setVisibility(View.GONE);
            cardNoResults.setVisibility(View.GONE);
        }
        else
        {  tvNoData.setText(message.toString());
            tvNoData.setVisibility(View.VISIBLE);
            cardNoResults.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Forwards a count to the listener if one is registered; does nothing otherwise.
     */
    public void refresh(int count)
    {
        if (manageContactsListener!=null)
            manageContactsListener.refresh(count);
    }

    public ManageContactsListener getManageContactsListener()
    {
        return manageContactsListener;
    }

    public void setManageContactsListener(ManageContactsListener manageContactsListener)
    {
        this.manageContactsListener = manageContactsListener;
    }
}
