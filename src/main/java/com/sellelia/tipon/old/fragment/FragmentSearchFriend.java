/*
 * Runs a people search screen where a SearchView in the options menu sends the typed username to
 * the search route. The JSON answer becomes Friend rows in a RecyclerView, and a card with a
 * message takes the list's place when there are no rows. data holds the current results; each
 * update changes it and then refreshes the adapter or hands it to a new one. A context menu sends
 * friend invites, and a profile dialog opens after up to two media ids are fetched for the chosen
 * user. onCreateOptionsMenu must run before the query callbacks, because they read
 * mSearchViewPeople.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.adapter.SearchFriendListAdapter;
import com.sellelia.tipon.old.listener.CallbackDialog;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's callback through CallbackDialog, the search box's query listener and
 * FragmentGetProfile's callback, so those objects drive the fragment back through these methods.
 */
public class FragmentSearchFriend extends Fragment implements CallbackDialog, View.OnClickListener,SearchView.OnQueryTextListener, FragmentGetProfile.callbackGet {
    private SearchView mSearchViewPeople;

    private SearchFriendListAdapter mAdapter;

    private ArrayList<Friend> data;

    @Bind(R.id.rv_search_friend) RecyclerView mRecyclerView;

    @Bind(R.id.card_search_no_results) CardView cardNoResults;

    @Bind(R.id.tv_search_no_results) TextView tvNoResults;

    private PreferencesManager preferencesManager;
    /**
     * True from the moment a profile request starts until its dialog has been shown for a second
     * or the request fails, so repeated taps don't open more than one dialog.
     */
    private boolean isRequesting = false;
    /**
     * True while the search text is non-empty; live-search responses that arrive after the box was
     * cleared are dropped when it is false.
     */
    private boolean isFindingFriends = false;

    private int actualPosition = -1;

    /**
     * The given Bundle becomes the fragment's arguments, which the framework keeps when it
     * recreates the fragment.
     */
    public static FragmentSearchFriend newInstance(Bundle args){
        FragmentSearchFriend fragmentSearchFriend = new FragmentSearchFriend();
        fragmentSearchFriend.setArguments(args);
        return fragmentSearchFriend;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The options menu, and with it the search box, exists only because of
        // setHasOptionsMenu(true).
        preferencesManager = new PreferencesManager();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.old_fragment_search_friends, container, false);
        ButterKnife.bind(this, rootView);


        return  rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter gets the fragment twice, as its dialog callback and as the search fragment
        // it calls back into.
        mAdapter = new SearchFriendListAdapter(getContext(), this);
        mAdapter.setSearchFriendFragment(this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());


        // Starts with an empty list, so nothing shows until a search response fills it.
        data = new ArrayList<>();
        mAdapter.setData(data);

        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setAdapter(mAdapter);

    }


    /**
     * mSearchViewPeople is set in onCreateOptionsMenu, which the framework calls before this
     * method.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        //Borrar query cuando se reinicia el search
        mSearchViewPeople.setQuery("", true);
    }

    /**
     * Closing and clearing the menu first keeps any items already in it from being duplicated when
     * this menu is inflated into it.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.close();
        menu.clear();

        //Inflate de Menu
        inflater.inflate(R.menu.menu_search_people_fragment, menu);
        final MenuItem searchViewMenuItem = menu.findItem(R.id.action_search_people);

        mSearchViewPeople = (SearchView) searchViewMenuItem.getActionView();

        // The search icon and the text field are SearchView's own inner views, so they are found
        // by their framework id names rather than through R.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = (ImageView) mSearchViewPeople.findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_search_actionbar);


        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        EditText et = (EditText) mSearchViewPeople.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));

        //Setting the maximum length of the string
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});


        float logicalDensity = metrics.density;
        // Turns 47 dp into pixels, rounded up: at density 1.5 this gives ceil(70.5) = 71 px, and
        // at 2.0 it gives 94 px.
        int px = (int) Math.ceil( 47 * logicalDensity);

        //Resize the search icon
        LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) v.getLayoutParams();
        params.height = px;
        params.width  = px;
        v.setLayoutParams(params);
        v.setAdjustViewBounds(true);

        //Setting the hint
        mSearchViewPeople.setQueryHint(getString(R.string.hint_search_people));
        mSearchViewPeople.setOnQueryTextListener(this);
        // Starts the search box collapsed, with no text and no focus, so the keyboard doesn't open
        // when the menu appears.
        mSearchViewPeople.onActionViewCollapsed();
        mSearchViewPeople.setQuery("", false);
        mSearchViewPeople.clearFocus();

        // Both callbacks return false, which tells the menu item not to carry out the expand or
        // collapse.
        MenuItemCompat.setOnActionExpandListener(searchViewMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }



    /**
     * Fires a search on every edit, so several requests can be in flight at once; each listener
     * keeps its own queryText so it can check it is still the current one.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text stops live search, empties the list and shows the start-search prompt in the
        // no-results card.
        if(newText.equals("")){
            isFindingFriends = false;
            data.clear();
            mAdapter.notifyDataSetChanged();
            checkMessage(getString(R.string.start_search_people));
        }else{
            isFindingFriends = true;
            final String queryText = newText;
            preferencesManager.getDeprecatedToken();

            ResponseListener responseListener = new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    // Applies a result only when the box still holds exactly the text it was sent
                    // for; typing "an" then "ann" drops the answer for "an" if it comes back late.
                    if(isFindingFriends && queryText.equals(mSearchViewPeople.getQuery().toString()))
                        executionFinishedGet(response);
                }

                @Override
                public void onError(JSONObject error) {
                    if(isFindingFriends && isAdded() && queryText.equals(mSearchViewPeople.getQuery().toString()))
                        Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            };

            // Sends the trimmed text with a limit of 50 results and a 7 second timeout, and
            // without an Authorization header.
            Projectile.start()
                    .method(Method.GET)
                    .target(Routes.SEARCH_REQUEST)
                    .query("username", newText.trim())
                    .query("limit", 50)
                    .timeout(7000)
                    .response(responseListener)
                    .fire();
        }
        return false;
    }

    /**
     * Returns false for empty text and true otherwise; the result goes back to the SearchView.
     */
    @Override
    public boolean onQueryTextSubmit(String text) {
        boolean res = true;


        // Same reset as the empty branch of onQueryTextChange, except that isFindingFriends is
        // left as it is.
        if(text.equals("")){
            data.clear();
            mAdapter.notifyDataSetChanged();
            checkMessage(getString(R.string.start_search_people));
            res = false;
        }else{

            // Unlike live search, the submitted query sends the stored token as the Authorization
            // header and does not trim the text; its result is applied even if the box has changed
            // since.
            String token = preferencesManager.getDeprecatedToken();

            ResponseListener responseListener = new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    executionFinishedGet(response);
                }

                @Override
                public void onError(JSONObject error) {
                    if(isAdded())
                        Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            };

            //Start connection
            Projectile.start()
                    .method(Method.GET)
                    .target(Routes.SEARCH_REQUEST)
                    .query("username", text)
                    .query("limit", 50)
                    .timeout(7000)
                    .header("Authorization", token)
                    .response(responseListener)
                    .fire();
        }

        return res;
    }



    /**
     * The adapter keeps the friend whose row opened the context menu; item id 1 sends an invite
     * and id 2 shows a toast with that friend's state.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Friend temp = mAdapter.getFriend();


        switch (item.getItemId()) {


            // Posts friendId with status "invite" to the contacts route; its response goes to
            // executionFinishedPost.
            case 1: {
                try {
                    if (NetworkState.isNetworkConnected(getContext())) {

                        JSONObject json = new JSONObject();
                        json.put("friendId", temp.getUid());
                        json.put("status", "invite");
                        String token = preferencesManager.getDeprecatedToken();

                        ResponseListener responseListener = new ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                executionFinishedPost(response);
                            }

                            @Override
                            public void onError(JSONObject error) {
                                //TODO: HANDLE ERROR
                            }
                        };

                        //Start connection
                        Projectile.start()
                                .method(Method.POST)
                                .target(Routes.CONTACTS_ACTION)
                                .body(json)
                                .header("Authorization", "Bearer " + token)
                                .response(responseListener)
                                .fire();


                    } else {
                        Toast errorMessage = Toast.makeText(getContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG);
                        errorMessage.show();
                    }

                } catch (JSONException e) {

                }

            }
            break;



            // Runs on into default, which only breaks.
            case 2:
                Toast.makeText(getContext(), "View Profile: " + temp.getState(), Toast.LENGTH_SHORT).show();
            default:
                break;
        }
        return true;
    }

    /**
     * Handles both search paths: service "error" empties the list and shows no results, service
     * "searchUser" rebuilds it, and any other value leaves it as it is.
     */
    public void executionFinishedGet(JSONObject out) {

        try {
            if(out.getString("service").equals("error")){
                data.clear();
                mAdapter.notifyDataSetChanged();
                checkMessage(getString(R.string.no_results));
            }else{
                // Each entry needs uid, username, url_picture, state, relation and an int
                // price_friendship, otherwise JSONException ends the loop and the adapter is not
                // rebuilt.
                if(out.getString("service").equals("searchUser")){
                    data.clear();
                    JSONArray jsonArray = out.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        String uid = object.getString("uid");
                        String username = object.getString("username");
                        String pictureUrl = object.getString("url_picture");
                        String state = object.getString("state");
                        String relation = object.getString("relation");
                        int price = object.getInt("price_friendship");

                        Friend friend = new Friend();

                        friend.setUid(uid);
                        friend.setUsername(username);
                        friend.setPhotoUrl(pictureUrl);
                        friend.setState(state);
                        friend.setRelation(relation);
                        friend.setPrice(price);

                        data.add(friend);
                    }

                    // A fresh adapter is built on the filled list and put on the RecyclerView in
                    // place of the earlier one.
                    mAdapter = new SearchFriendListAdapter(getContext(), this);
                    mAdapter.setSearchFriendFragment(this);
                    mAdapter.setData(data);
                    mRecyclerView.setAdapter(mAdapter);

                    try{
                        // With rows present this hides the card and shows the list; the message is
                        // used only when the search found nothing.
                        checkMessage(getString(R.string.no_results));
                    }catch (Exception e){

                    }
                }
            }
        } catch (JSONException e) {

        }

    }

    /**
     * Only service "addFriend" is read, and data.status decides the message: "Blocked" reports a
     * block, "Invited" a sent request, each as success or failure from data.success.
     */
    public void executionFinishedPost(JSONObject out) {

        try {
            if (out.getString("service").equals("addFriend")) {
                boolean success = out.getJSONObject("data").getBoolean("success");
                if(out.getJSONObject("data").getString("status").equals("Blocked")) {
                    if(success) {
                        Toast.makeText(getContext(), "BLOQUEADO CON EXITO", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getContext(), "No se pudo bloquear", Toast.LENGTH_SHORT).show();
                    }
                }
                if(out.getJSONObject("data").getString("status").equals("Invited")) {
                    if(success) {
                        Toast.makeText(getContext(), "SE ENVIO CON EXITO LA SOLICITUD DE AMISTAD", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getContext(), "NO SE PUDO ENVIAR LA SOLICITUD DE AMISTAD", Toast.LENGTH_SHORT).show();
                    }
                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public SearchView getmSearchViewPeople() {
        return mSearchViewPeople;
    }

    /**
     * Needs the fragment to be attached and to have a view, since it uses getContext() and
     * getView().
     */
    public void hideSoftKeyBoard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    /**
     * A non-empty list hides the card and shows the list; an empty one hides the list and shows
     * the card with the message.
     */
    private void checkMessage(String message) {
        if (data.size() > 0) {
            tvNoResults.setVisibility(View.GONE);
            cardNoResults.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the list's space in the layout while the card is on top.
            mRecyclerView.setVisibility(View.INVISIBLE);
            tvNoResults.setVisibility(View.VISIBLE);
            cardNoResults.setVisibility(View.VISIBLE);
            // The text is set only while the fragment is attached.
            if(isAdded()){
                tvNoResults.setText(message);
            }
        }
    }

    /**
     * An empty photo URL opens nothing; otherwise a one-item gallery with that URL starts the
     * full-screen viewer.
     */
    public void showProfilePicture(int position){
        String photoUrl = data.get(position).getPhotoUrl();
        if (!photoUrl.equals("")) {
            ArrayList<ActivityFullScreenImage.ContentGallery> mediaPaths = new ArrayList<>();
            mediaPaths.add(new ActivityFullScreenImage.ContentGallery(photoUrl, 0, photoUrl, false, false, 0));
            Intent i = new Intent(getContext(), ActivityFullScreenImage.class);
            i.putParcelableArrayListExtra("gallery", mediaPaths);
            i.putExtra("profilePicture", true);
            i.putExtra("position", position);
            i.putExtra("isMyProfile", false);
            data.get(position).getUid();

            startActivity(i);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Tapping the no-results card opens the search box so the user can type straight away.
        if (id == cardNoResults.getId()) {
            mSearchViewPeople.setIconified(false);
        }
    }

    /**
     * Loads up to two public image media for the user at position, then shows the profile dialog
     * through passImage.
     */
    @Override
    public void inflateDialog(final int position) {
        // A request already in progress makes this call do nothing; each branch below must clear
        // the flag again, or later taps are ignored.
        if(!isRequesting) {
            isRequesting = true;

            if (NetworkState.isNetworkConnected(getContext())) {
                final String token = preferencesManager.getDeprecatedToken();

                ResponseListener responseListener = new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String url1 = "";
                        String url2 = "";
                        try{
                            // When msg.msg is anything other than "Success", the flag is cleared
                            // and no dialog is shown.
                            if (response.getJSONObject("msg").getString("msg").equals("Success")) {
                                JSONArray dataArray = response.getJSONObject("data").getJSONArray("data");
                                // Takes the uid of entry 0 into url1 and of entry 1 into url2; the
                                // loop stops at the first later entry that has a uid, and entries
                                // without one are skipped.
                                for(int i = 0; i < dataArray.length(); i++ ){
                                    JSONObject ob = dataArray.getJSONObject(i);

                                    if(ob.has("uid")){
                                        if(i == 0){
                                            url1 = ob.getString("uid");
                                        }else{
                                            if(i == 1){
                                                url2 = ob.getString("uid");
                                            }else{
                                                break;
                                            }
                                        }
                                    }
                                }

                                passImage(position, url1, url2);
                            }else{
                                isRequesting = false;
                            }
                        }catch (JSONException ex){
                            isRequesting = false;
                            ex.printStackTrace();
                            // A malformed answer still opens the dialog, with both ids empty.
                            passImage(position, "", "");
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        isRequesting = false;
                    }
                };

                //Start connection
                Projectile.start()
                        .method(Method.GET)
                        .target(Routes.GALLERY20
                                + data.get(position).getUid() + "/galleries/name/general/medias?access=public&type=image&limit=2")
                        .query("status", "invite")
                        .header("Authorization", "Bearer " + token)
                        .response(responseListener)
                        .fire();

            } else {
                isRequesting = false;
                SweetAlertDialog errorMessage = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                errorMessage.setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.no_connection))
                        .show();
            }
        }
    }

    /**
     * Shows FragmentGetProfile for the friend at position, with the two media ids, in the child
     * fragment manager.
     */
    private void passImage(int position, String url1, String url2){

        try {

            FragmentManager fm = getChildFragmentManager();
            FragmentGetProfile.newInstance(data.get(position), url1, url2, position).show(fm, "");

            // Leaves isRequesting set for 1000 ms after the dialog is shown, so taps during that
            // second don't start another request.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRequesting = false;
                }
            }, 1000);

        }catch (Exception ex){
            isRequesting = false;
            ex.printStackTrace();
        }
    }

    /**
     * Calls the adapter's setDefaultWindow; reloadSearch also calls it after searching again.
     */
    @Override
    public void defaultClickWindow() {
        mAdapter.setDefaultWindow();
    }

    @Override
    public void reloadSearch() {
        onQueryTextSubmit(getmSearchViewPeople().getQuery().toString());
        defaultClickWindow();
    }
}
