/*
 * Hosts two tabs in a ViewPager tied to a sliding tab strip, personal information at index 0 and
 * card information at index 1. Once the views are built it picks the opening tab from the local
 * database: the card tab only when personal info exists and no card is stored. It also fetches the
 * server's public key and records success in preferences so later views skip the request.
 * FragmentCardInfo calls back through fillPersonalInfo to send the user to the personal tab with
 * its form open.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.adapter.ViewPagerAdapter;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.library.PagerSlidingTabStrip;
import com.sellelia.tipon.old.model.Card;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentPaymentInformation extends Fragment implements ViewPager.OnPageChangeListener, FragmentCardInfo.FragmentPaymentInformationListener
{
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private PagerSlidingTabStrip pagerSlidingTabStrip;
    private SQLite sqlite;
    private FragmentCardInfo fragmentCardInfo;
    private boolean normal = true;

    public FragmentPaymentInformation(){}

    /**
     * Arguments set here are kept by the fragment manager and restored when the fragment is
     * recreated.
     */
    public static FragmentPaymentInformation newInstance(Bundle b){
        FragmentPaymentInformation f = new FragmentPaymentInformation();
        f.setArguments(b);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.old_fragment_payment_information, container, false);

        // The adapter must exist before setAdapter, and the pager must have its adapter before the
        // tab strip is bound to it.
        prepareViewPagerAdapter();
        findViewPager(fragmentView);
        viewPager.setAdapter(this.viewPagerAdapter);
        findPagerSlidingTabStrip(fragmentView);
        pagerSlidingTabStrip.setViewPager(viewPager);
        viewPagerAdapter.notifyDataSetChanged();
        // The task does no background work; its onPostExecute runs setCurrentTab on the main
        // thread after onCreateView has returned and the pager is set up.
        new setAdapterTask().execute();
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity)getContext()).setSee2();
        this.checkServerKey();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Index 1 is the card tab; errors from refreshInterface are logged so a page change never
        // fails.
        if(position == 1){
            try
            {
                fragmentCardInfo.refreshInterface();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Taken in onAttach, before onCreateView, so setCurrentTab can use it.
        sqlite = SQLite.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing the menu leaves this screen with no option items from the activity or other
        // fragments.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Fetches the server's public key once and caches it in a file
    private void checkServerKey(){
        // The request is sent only while the stored flag is false, and the flag becomes true only
        // after a successful file write, so an error reply or failed write leads to another
        // request the next time the view is created.
        PreferencesManager preferencesManager = new PreferencesManager();
        if(!preferencesManager.getSavingServerKeyInFile()){
            Projectile.start()
                .method(Method.GET)
                .target(Routes.PUBLIC_KEY)
                .header("Content-Type", "application/json")
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response.has("msg")){
                            try {
                                JSONObject msg = response.getJSONObject("msg");
                                // A key is accepted only when the reply has msg.msg equal to
                                // "Success"; it is read from data.pub_key.
                                if (msg.has("msg") && msg.getString("msg").equals("Success")) {
                                    String publicKey = response.getJSONObject("data").getString("pub_key");
                                    boolean saved = ManageFolder.writeServerKeyInCache(publicKey);
                                    preferencesManager.setSavingServerKeyInFile(saved);
                                }
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {

                    }
                })
                .fire();
        }
    }

    private void prepareViewPagerAdapter(){
        fragmentCardInfo = new FragmentCardInfo();
        fragmentCardInfo.setFragmentPaymentInformationListener(this);
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        // Insertion order fixes the indices: personal info is 0 and card info is 1, which
        // onPageSelected, fillPersonalInfo and setCurrentTab rely on.
        viewPagerAdapter.addFragmentPage(new FragmentPersonalInfo());
        viewPagerAdapter.addFragmentPage(fragmentCardInfo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    private void findViewPager(View fragmentView){
        viewPager = (ViewPager)fragmentView.findViewById(R.id.fragment_payment);
        // A limit of 2 keeps both pages' views alive while switching tabs.
        viewPager.setOffscreenPageLimit(2);
    }

    private void findPagerSlidingTabStrip(View fragmentView){
        pagerSlidingTabStrip = (PagerSlidingTabStrip)fragmentView.findViewById(R.id.fragment_psts_payment);
        // Page changes reach onPageSelected through the tab strip.
        pagerSlidingTabStrip.setOnPageChangeListener(this);
    }

    @Override
    public void fillPersonalInfo() {

        ((FragmentPersonalInfo)viewPagerAdapter.getItem(0)).openForm();
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Opens the card tab when personal info exists but no payment card is stored yet
    public void setCurrentTab()
    {
        // Example: one personal info row and no stored card selects tab 1; no personal info, or a
        // card already stored, selects tab 0.
        ArrayList<PersonalInfo> myPersonalInfos = sqlite.getAllPersonalInfo();
        boolean hasPersonalInfo = myPersonalInfos.size() > 0;
        Card card = sqlite.getPaymentCard();

        if(hasPersonalInfo && card == null)
            viewPager.setCurrentItem(1);
        else
            viewPager.setCurrentItem(0);
    }

    private class setAdapterTask extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setCurrentTab();
        }
    }
}
