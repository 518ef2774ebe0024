/*
 * Hosts the settings and about pages as two tabs of a ViewPager with a tab strip, and changes the
 * action bar title to match the selected page. It also receives the gallery-pick results that
 * FragmentSettings starts through getParentFragment. It hands the picked URI back to the settings
 * page for display and stores it. For the navigation background it also notifies the activity
 * through onHeaderChange. The host activity must implement onHeaderChange, cast in onAttach, and
 * ChangeActionBarTitle, cast whenever the title changes.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.ViewPagerAdapter;
import com.sellelia.tipon.old.drawer.onHeaderChange;
import com.sellelia.tipon.old.library.PagerSlidingTabStrip;
import com.sellelia.tipon.old.media.file.FilePicker;
import com.sellelia.tipon.old.utils.ChangeActionBarTitle;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

public class FragmentSettingsAbout extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Must equal the request codes FragmentSettings uses when it starts the pick.
     */
    private final int
            IMAGE_CHAT_BACKGROUND = 10,
            IMAGE_NAVIGATION_BACKGROUND = 11;

    /**
     * Set in onAttach by casting the activity, which throws if the activity does not implement
     * onHeaderChange.
     */
    private onHeaderChange imageChangeListener;
    private PagerSlidingTabStrip pagerSlidingTabStrip;

    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private FragmentAbout fragmentAbout;
    private FragmentSettings fragmentSettings;

    private PreferencesManager preferencesManager;

    /**
     * The framework needs this public no-argument constructor to recreate the fragment;
     * newInstance passes data through arguments instead.
     */
    public FragmentSettingsAbout(){}
    public static FragmentSettingsAbout newInstance(Bundle b) {
        FragmentSettingsAbout f = new FragmentSettingsAbout();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        imageChangeListener = (onHeaderChange) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.old_fragment_settings_about, container, false);

        // New page fragments are created with each view. onActivityResult reaches the settings
        // page through this field, so it must be the instance handed to the adapter.
        fragmentSettings = new FragmentSettings();
        fragmentAbout = new FragmentAbout();
        preferencesManager = new PreferencesManager();

        // The adapter is filled first, then set on the pager, and only then is the tab strip bound
        // to the pager, so the strip sees a pager that already holds both pages.
        prepareViewPagerAdapter();
        findViewPager(fragmentView);

        viewPager.setAdapter(viewPagerAdapter);

        findPagerSlidingTabStrip(fragmentView);
        pagerSlidingTabStrip.setViewPager(viewPager);

        viewPagerAdapter.notifyDataSetChanged();

        ((ChangeActionBarTitle) getContext()).setActionBarTitle(R.string.actionbar_settings);

        return fragmentView;
    }

    // Find the view pager sliding tab strip on the settings view pager fragment
    private void findPagerSlidingTabStrip(View fragmentView) {
        pagerSlidingTabStrip = (PagerSlidingTabStrip) fragmentView.findViewById(R.id.psts_settings_about);
        // Page-change events reach onPageSelected through the strip's listener.
        pagerSlidingTabStrip.setOnPageChangeListener(this);
    }

    // Find the view pager on the settings view pager fragment
    private void findViewPager(View fragmentView) {
        viewPager = (ViewPager) fragmentView.findViewById(R.id.vp_settings_about);
        // With only two pages, a limit of 2 keeps both alive, so the settings page's views exist
        // when a pick result arrives while the about page is showing.
        viewPager.setOffscreenPageLimit(2);
    }

    // Get the view pager adapter and prepare it
    private void prepareViewPagerAdapter() {
        // Initialize the view pager adapter with the child fragment manager
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        // Add the settings and about pages
        viewPagerAdapter.addFragmentPage(fragmentSettings);
        // The order fixes the positions: settings at 0 and about at 1, as onPageSelected assumes.
        viewPagerAdapter.addFragmentPage(fragmentAbout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 0 is the settings page; any other position gets the about title.
        if(position == 0) {
            ((ChangeActionBarTitle) getContext()).setActionBarTitle(R.string.actionbar_settings);
        } else {
            ((ChangeActionBarTitle) getContext()).setActionBarTitle(R.string.actionbar_about);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Handle an image picked from the gallery
        super.onActivityResult(requestCode, resultCode, intentData);

        // Cancelled picks and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && intentData != null) {
            if (requestCode == IMAGE_CHAT_BACKGROUND) {
                // The first element of the returned array is used as the image URI; it is shown on
                // the settings page and then stored.
                String[] value = FilePicker.getDataFromCamera(intentData);
                String uri = value[0];
                fragmentSettings.showImageChatBackground(uri);
                preferencesManager.setImageChatBackground(uri);
            } else if (requestCode == IMAGE_NAVIGATION_BACKGROUND) {
                String[] value = FilePicker.getDataFromCamera(intentData);
                String uri = value[0];
                fragmentSettings.showImageNavigationBackground(uri);
                // Marks the navigation background as changed, stores the URI, and then asks the
                // activity to refresh its header.
                preferencesManager.setChangeNavigationBackground(true);
                preferencesManager.setImageNavigationBackground(uri);
                imageChangeListener.onHeaderChange(0);
            }
        }
    }

}
