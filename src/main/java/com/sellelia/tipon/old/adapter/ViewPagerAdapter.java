/*
 * Backs a tab pager whose pages are fragments appended in order through addFragmentPage. The pager
 * reads the count and items by position, and the tab strip shows one icon per position instead of
 * a text title.
 */
package com.sellelia.tipon.old.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.library.PagerSlidingTabStrip;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    /**
     * Indexed by page position, so only positions 0 and 1 have an icon; a third page would throw
     * ArrayIndexOutOfBoundsException in getPageIconResId.
     */
    private final int[] SWITCH_ICONS = {R.drawable.selector_tab_1, R.drawable.selector_tab_2};
    private ArrayList<Fragment> fragmentsArrayList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentsArrayList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentsArrayList != null ? fragmentsArrayList.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return "";
    }

    public void addFragmentPage(Fragment fragment) {

        fragmentsArrayList.add(fragment);
    }

    @Override
    public int getPageIconResId(int position) {

        return SWITCH_ICONS[position];
    }
}
