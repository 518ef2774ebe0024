/*
 * Builds a pager of child fragments and attaches a PagerSlidingTabStrip to it. The order of calls
 * matters. Pages are added to the adapter first, then the adapter is set on the pager, and only
 * then is the strip bound. This is because setViewPager reads the pager's adapter at once to build
 * one tab per page.
 */
package com.sellelia.tipon.old.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.ViewPagerAdapter;
import com.sellelia.tipon.old.library.PagerSlidingTabStrip;

/**
 * Drawer item 4: a two-page pager with the wallet (balance and redeem) at position 0 and the
 * statistics (history) at position 1, built like FragmentPaymentInformation.
 */
public class FragmentManagementWallet extends Fragment {

    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private PagerSlidingTabStrip pagerSlidingTabStrip;

    public FragmentManagementWallet() {
    }

    public static FragmentManagementWallet newInstance(Bundle b) {
        FragmentManagementWallet f = new FragmentManagementWallet();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.old_fragment_management_wallet, container, false);

        // The child fragment manager is used because the pages live inside this fragment, not
        // directly in the activity.
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        // Insertion order fixes the page positions: wallet at 0, statistics at 1.
        viewPagerAdapter.addFragmentPage(FragmentWallet.newInstance(new Bundle()));
        viewPagerAdapter.addFragmentPage(FragmentStatistics.newInstance(new Bundle()));

        viewPager = (ViewPager) fragmentView.findViewById(R.id.fragment_vp_management_wallet);
        viewPager.setAdapter(viewPagerAdapter);
        pagerSlidingTabStrip = (PagerSlidingTabStrip) fragmentView.findViewById(R.id.fragment_psts_management_wallet);
        // Must follow setAdapter, since the strip calls pager.getAdapter().getCount() immediately.
        // It also takes over the pager's page change listener.
        pagerSlidingTabStrip.setViewPager(viewPager);
        viewPagerAdapter.notifyDataSetChanged();
        return fragmentView;
    }
}
