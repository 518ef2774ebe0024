/*
 * Shows the user's friend list in a RecyclerView, first from the local SQLite copy and then, when
 * online, after a server refresh through UpdateNetwork, whose callbacks finished() and
 * connectionError() reload the local list or stop the refresh spinner. A SearchView in the options
 * menu filters the list with getFriendsLike, and context menu items 1 and 2 post an unfriend or
 * block action whose reply, in executionFinishedPost, deletes that friend locally and reloads. The
 * data list is shared by the adapter, checkMessage and showProfilePicture, and is replaced rather
 * than changed on each load or filter. The order matters: onCreate makes preferencesManager and
 * onCreateView makes the views and updateNetwork before onViewCreated uses them.
 */
package com.sellelia.tipon.old.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.adapter.FriendListAdapter;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.listener.CallBackActivity;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFriendList extends Fragment implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener, CallBackActivity {

    /**
     * List currently handed to the adapter; every load or filter assigns a new list and passes it
     * to the adapter together, so row positions index this list.
     */
    private ArrayList<Friend> data;
    /**
     * Stays null until the first background load posts its result or a query is typed, so readers
     * must check it or set it first.
     */
    private SQLite sqLite;
    private RecyclerView mRecyclerView;
    private FriendListAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private SearchView mSearchViewFriend;
    private String uid_username;
    private TextView tvNoData;
    private CardView cardViewNoFriends;
    /**
     * Friend chosen by the last context menu action; executionFinishedPost reads its uid to know
     * which local row to delete.
     */
    private Friend temp;
    private PreferencesManager preferencesManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private UpdateNetwork updateNetwork;




    /**
     * Passes the given bundle to the new fragment as its arguments.
     */
    public static FragmentFriendList newInstance(Bundle b) {
        FragmentFriendList f = new FragmentFriendList();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu never runs and mSearchViewFriend stays null, which
        // onPrepareOptionsMenu dereferences.
        setHasOptionsMenu(true);
        // Made here because onViewCreated and the context menu actions read the user UID and token
        // from it.
        preferencesManager = new PreferencesManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.old_fragment_friend, container, false);

        if (rootView != null) {
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_fiends);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_friend_srl_refresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.blue_logo_tipon, R.color.blue_logo_tipon, R.color.blue_logo_tipon);
            swipeRefreshLayout.setOnRefreshListener(this);
        }
        tvNoData = (TextView) rootView.findViewById(R.id.tv_no_friends);
        cardViewNoFriends = (CardView) rootView.findViewById(R.id.card_no_friends);
        // Must exist before onViewCreated, which may call onRefresh and so UpdateContacts on it.
        updateNetwork = new UpdateNetwork(getContext());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new FriendListAdapter(getContext());
        // Gives the adapter a reference back to this fragment.
        mAdapter.setFragmentFriendList(this);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        uid_username = preferencesManager.getUserUID();
        // The local list is loaded asynchronously first so something shows offline; the server
        // refresh ends in finished(), which reads the database again.
        contact_list_offline();
        if (NetworkState.isNetworkConnected(getContext())) {
            onRefresh();
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clears the query each time the menu is prepared, so any filter is dropped through the
        // listener set in onCreateOptionsMenu.
        mSearchViewFriend.setQuery("", true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier inflation from being duplicated when the menu
        // is rebuilt.
        menu.close();
        menu.clear();
        // Store the layout of the menu with the XML
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_search_friend_fragment, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_friend);
        mSearchViewFriend = (SearchView) searchItem.getActionView();
        // The platform search button has no public R id, so it is looked up by its resource name.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = (ImageView) mSearchViewFriend.findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_search_actionbar);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        // Converts 47 dp to pixels, rounding up: density 2.0 gives 94 px, density 1.5 gives 70.5
        // and so 71 px.
        int px = (int) Math.ceil(47 * logicalDensity);
        // The cast relies on the icon's parent being a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.height = px;
        params.width = px;
        v.setLayoutParams(params);
        v.setAdjustViewBounds(true);
        mSearchViewFriend.setQueryHint(getString(R.string.search_friends));
        mSearchViewFriend.setOnQueryTextListener(this);

        // Starts collapsed, empty and unfocused so the keyboard does not open when the menu
        // appears.
        mSearchViewFriend.onActionViewCollapsed();
        mSearchViewFriend.setQuery("", false);
        mSearchViewFriend.clearFocus();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called from onViewCreated, from finished() after a server update, and after a successful
     * delete or block.
     */
    public void contact_list_offline() {
        // The database is read on a new thread, and the adapter and views are touched only inside
        // mRecyclerView.post, which runs on the UI thread. The data and sqLite fields are assigned
        // there too, and a query typed meanwhile is applied again.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread, so the database read does not block the UI.
                final SQLite db = SQLite.getInstance();
                final ArrayList<Friend> loaded = db.getAllFriend(true);
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        sqLite = db;
                        data = loaded;
                        // A query typed during the load would otherwise be overwritten by the full
                        // list, so the filter is run again.
                        if (mSearchViewFriend != null && mSearchViewFriend.getQuery().length() > 0)
                            data = db.getFriendsLike(mSearchViewFriend.getQuery().toString());
                        mAdapter.setData(data);
                        mAdapter.notifyDataSetChanged();
                        // Stops the spinner whether the load came from a pull to refresh or not.
                        swipeRefreshLayout.setRefreshing(false);
                        Log.e("PUTA", "En contactListOffline, mostrará: " + data.size() + " contactos");
                        // The fragment may have detached before this posted code runs, in which
                        // case getContext would give no context to read the string from.
                        if (getActivity() != null)
                            checkMessage(getContext().getResources().getString(R.string.no_friends));
                    }
                });
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // llamado de la respuesta del servicio obtener amigos
    public void executionFinishedGet(JSONObject out) {
        if (isAdded()) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
        data = new ArrayList<>();
        try {
            JSONArray jsonArray = out.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                Friend f = new Friend();
                f.setUsername(jsonArray.getJSONObject(i).getString("username"));
                f.setStatus(jsonArray.getJSONObject(i).getString("state"));
                f.setPhotoUrl(jsonArray.getJSONObject(i).getString("url_picture"));
                data.add(f);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter is updated even after a parse error, so the partial list is still shown.
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
    }

    // filtra los contactos mientras cambia el texto de la busqueda
    @Override
    public boolean onQueryTextChange(String newText) {

        if (newText.toString().equals("")) {

            // sqLite is set only once the load in contact_list_offline ends or a query is typed, so
            // it can still be null if the query is cleared before the first load ends.
            if (data != null && sqLite != null) {
                // Reloads only when fewer rows are shown than stored: a filter showing 2 of 10
                // friends brings back all 10, while a list already at 10 is left as it is.
                if (data.size() < sqLite.getAllFriend(true).size()) {
                    data = sqLite.getAllFriend(true);
                    mAdapter.setData(data);
                    mAdapter.notifyDataSetChanged();
                }
            }
            // Shows the no friends text only if the list ended up empty.
            checkMessage(getString(R.string.no_friends));

        } else {
            if (sqLite == null)
                sqLite = SQLite.getInstance();
            data = sqLite.getFriendsLike(newText);
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
            checkMessage(getString(R.string.no_results));

        }
        // Returning false leaves the SearchView to do its default handling as well.
        return false;
    }

    // filtra los contactos al enviar la busqueda
    @Override
    public boolean onQueryTextSubmit(String text) {
        // Same restore and filter as onQueryTextChange, but it returns true for a non-empty query
        // to mark the submit handled and false for an empty one.
        if (text.toString().equals("")) {
            if (data.size() < sqLite.getAllFriend(true).size()) {
                data = sqLite.getAllFriend(true);
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
            }
            return false;
        } else {
            data = sqLite.getFriendsLike(text);
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
            return true;
        }
    }

    // Llamada del boton presionado al seleccionar una fila del listado del recycerview
    // Puede ser Mantener Precionado para eliminar o bloquear
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter records which friend's row opened the context menu.
        final Friend acted = mAdapter.getFriend();
        // Stored for executionFinishedPost, which deletes this friend's uid after a successful
        // reply.
        temp = acted;
        JSONObject json;
        String token;

        switch (item.getItemId()) {
            // Item 1 posts status "unfriend" for this friend to the contacts action route with the
            // bearer token.
            case 1:
                try {
                    Toast.makeText(getContext(), "Delete Friend: " + temp.getUsername(), Toast.LENGTH_SHORT).show();
                    if (NetworkState.isNetworkConnected(getContext())) {
                        json = new JSONObject();
                        json.put("friendId", temp.getUid());
                        json.put("status", "unfriend");
                        token = preferencesManager.getDeprecatedToken();
                        Projectile.start()
                                .method(Method.POST)
                                .target(Routes.CONTACTS_ACTION)
                                .body(json)
                                .header("Authorization", "Bearer " + token)
                                .response(new ResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Restores temp to this request's friend, since another
                                        // context action may have replaced it before the reply
                                        // arrived.
                                        temp = acted;
                                        executionFinishedPost(response);
                                    }

                                    @Override
                                    public void onError(JSONObject error) {

                                    }
                                }).fire();
                    } else {
                        Toast errorMessage =
                                Toast.makeText(getContext(),
                                        getResources().getString(R.string.no_connection), Toast.LENGTH_LONG);
                        errorMessage.show();
                    }
                } catch (JSONException e) {

                }
                return true;

            // Item 2 is the same request with status "block".
            case 2:
                try {

                    Toast.makeText(getContext(), "Block Friend: " + temp.getUsername(), Toast.LENGTH_SHORT).show();
                    if (NetworkState.isNetworkConnected(getContext())) {
                        json = new JSONObject();
                        json.put("friendId", temp.getUid());
                        json.put("status", "block");
                        token = preferencesManager.getDeprecatedToken();
                        Projectile.start()
                                .method(Method.POST)
                                .target(Routes.CONTACTS_ACTION)
                                .body(json)
                                .header("Authorization", "Bearer " + token)
                                .response(new ResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        temp = acted;
                                        executionFinishedPost(response);
                                    }

                                    @Override
                                    public void onError(JSONObject error) {

                                    }
                                }).fire();
                    } else {
                        Toast errorMessage =
                                Toast.makeText(getContext(),
                                        getResources().getString(R.string.no_connection), Toast.LENGTH_LONG);
                        errorMessage.show();
                    }
                } catch (JSONException e) {

                }
                return true;

        }
        // Other item ids do nothing but are still reported as handled.
        return true;
    }

    //Llamada de la respuesta del servicio eliminar contacto
    public void executionFinishedPost(JSONObject out) {
        String serviceName;
        boolean success;

        try {
            serviceName = out.getString("service");
            if (serviceName.equals("addFriend")) {
                success = out.getJSONObject("data").getBoolean("success");
                if (out.getJSONObject("data").getString("status").equals("Friend")) {
                    if (success) {
                        Toast.makeText(getContext(), "Eliminado con Éxito", Toast.LENGTH_SHORT).show();
                        sqLite.deleteFriend(temp.getUid());
                        contact_list_offline();
                    }
                }

                if (out.getJSONObject("data").getString("status").equals("Blocked")) {
                    if (success) {
                        Toast.makeText(getContext(), "BLOQUEADO con Éxito", Toast.LENGTH_SHORT).show();
                        sqLite.deleteFriend(temp.getUid());
                        contact_list_offline();
                    }
                }
                if (out.getJSONObject("data").getString("status").equals("Invited")) {
                    if (success) {
                    }
                }
                if (out.getJSONObject("data").getString("status").equals("Requested")) {
                }
                if (out.getJSONObject("data").getString("status").equals("Nothing")) {
                    if (success) {
                        Toast.makeText(getContext(), "Eliminado con Éxito", Toast.LENGTH_SHORT).show();
                        sqLite.deleteFriend(temp.getUid());
                        contact_list_offline();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // actualiza los contactos desde el servidor
    @Override
    public void onRefresh() {
        Log.e("PUTA", "LLAMARA UPDATE CONTACTS DESDE " + getClass().getName().toString());
        updateNetwork.UpdateContacts(this);
    }

    public SearchView getmSearchViewFriend() {
        return mSearchViewFriend;
    }

    /**
     * Uses the fragment's root view for the window token, so it works only while the view exists.
     */
    public void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    public TextView getTvNoData() {
        return tvNoData;
    }

    /**
     * The message is set only when the list is empty; a null list leaves both views as they are. A
     * search with no match gives an empty list, and the no results text is shown.
     */
    public void checkMessage(String message) {
        if (data != null) {
            if (data.size() > 0) {
                cardViewNoFriends.setVisibility(View.GONE);
                tvNoData.setVisibility(View.GONE);

            } else {
                cardViewNoFriends.setVisibility(View.VISIBLE);
                tvNoData.setVisibility(View.VISIBLE);
                tvNoData.setText(message.toString());
            }
        }
    }

    // Muestra la foto de perfil del contacto en pantalla completa
    public void showProfilePicture(int position) {
        String photoPath = data.get(position).getPhotoPath();
        if (!photoPath.equals("")) {
            ArrayList<ActivityFullScreenImage.ContentGallery> mediaPaths = new ArrayList<>();
            mediaPaths.add(new ActivityFullScreenImage.ContentGallery(
                    photoPath, 0, photoPath, false, false, 0));
            Intent i = new Intent(getContext(), ActivityFullScreenImage.class);
            i.putParcelableArrayListExtra("gallery", mediaPaths);
            i.putExtra("profilePicture", true);
            i.putExtra("position", position);
            i.putExtra("isMyProfile", false);
            data.get(position).getUid();
            startActivity(i);
        }
    }


    /**
     * After the server update the database holds the new contacts, so the list is read from it
     * again.
     */
    @Override
    public void finished() {
        contact_list_offline();
    }

    @Override
    public void connectionError() {
        // Posting makes the spinner change run on the UI thread whatever thread reports the error.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
