/*
 * Hosts a two-page pager, with a search page first and a manage-friends page second, plus a tab
 * strip, two tab icons and a count badge. onAttach builds the adapter and the icon array before
 * onCreateView wires the pager, the tab strip and the icons, and that order is required. Page
 * changes hide the keyboard, retitle the host through ChangeActionBarTitle and set the icons. The
 * count badge is set through refresh, either from the manage_count argument at creation or by the
 * manage-friends page, which holds this fragment as its listener.
 */
package com.sellelia.tipon.old.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.ViewPagerAdapter;
import com.sellelia.tipon.old.library.PagerSlidingTabStrip;
import com.sellelia.tipon.old.listener.ManageContactsListener;
import com.sellelia.tipon.old.utils.ChangeActionBarTitle;

public class FragmentAllManagement extends Fragment
        implements ViewPager.OnPageChangeListener, ManageContactsListener {
    private LinearLayout linearLayout;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private PagerSlidingTabStrip pagerSlidingTabStrip;
    private ImageView[] imageViewsItems;
    private TextView tvManageCount;
    private ActionBar actionBar;
    
    /**
     * Arguments may carry an int under manage_count, which onCreateView shows in the badge.
     */
    public static FragmentAllManagement newInstance(Bundle b){
    	FragmentAllManagement f = new FragmentAllManagement();
    	f.setArguments(b);
    	return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(
                R.layout.old_fragment_all_management, container, false);
        findViewPager(fragmentView);
        findPagerSlidingTabStrip(fragmentView);
        // The strip is attached only after findViewPager has given the pager its adapter. This
        // fragment listens for page changes on both the pager and the strip.
        pagerSlidingTabStrip.setViewPager(viewPager);
        pagerSlidingTabStrip.setOnPageChangeListener(this);
        viewPagerAdapter.notifyDataSetChanged();

        getResources();
        ((ChangeActionBarTitle) getContext())
                .setActionBarTitle(R.string.search_friends_add);
        linearLayout = (LinearLayout) fragmentView
                .findViewById(R.id.activity_chat_ll_tabslider);
        linearLayout.setClickable(false);
        // Fills the two slots that prepareViewPagerAdapter created during onAttach.
        loadViewArrays(fragmentView);
        tvManageCount = (TextView)fragmentView.findViewById(R.id.tv_new_friends); 
        tvManageCount.setVisibility(View.GONE);
        
        // Without arguments the badge stays hidden until refresh is called.
        if(getArguments() != null){
            int count = getArguments().getInt("manage_count");
            refresh(count);
        }
        
        return fragmentView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Closes the soft keyboard on every page change, using the fragment's root view token.
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);

        // Page 0 sets the title search_friends_add and page 1 sets manage_friends; the host
        // context must implement ChangeActionBarTitle, or the cast throws.
        switch (position) {
            case 0:
                ((ChangeActionBarTitle) getContext())
                        .setActionBarTitle(R.string.search_friends_add);
                resetIcons(1);
                imageViewsItems[position]
                        .setImageResource(R.drawable.ic_addfriend);
                break;
            
            case 1:
                ((ChangeActionBarTitle) getContext())
                        .setActionBarTitle(R.string.manage_friends);
                resetIcons(0);
                imageViewsItems[position]
                        .setImageResource(R.drawable.ic_search_item);
                break;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The adapter is built here rather than in onCreateView, so it exists before the pager is
        // wired. It uses this fragment's child fragment manager.
        prepareViewPagerAdapter(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Usable only after onCreateView has assigned viewPager.
     */
    public void setCurrentFragment(int fragmentPosition) {
        viewPager.setCurrentItem(fragmentPosition);
    }

    /**
     * Page order here fixes the positions that onPageSelected switches on: search at 0, manage at
     * 1. The manage page gets this fragment as its listener, so its counts reach refresh.
     */
    private void prepareViewPagerAdapter(FragmentActivity activity) {
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        FragmentManageFriendList fragmentManageFriendList = new FragmentManageFriendList();
        fragmentManageFriendList.setManageContactsListener(this);
        
        viewPagerAdapter.addFragmentPage(new FragmentSearchFriend());
        viewPagerAdapter.addFragmentPage(fragmentManageFriendList);

        // One icon slot per page; loadViewArrays fills them once the layout exists.
        imageViewsItems = new ImageView[2];
    }

    private void findViewPager(View fragmentView) {
        viewPager = (ViewPager) fragmentView
                .findViewById(R.id.fragment_vp_management_fragments);
        viewPager.setAdapter(viewPagerAdapter);
        // A limit of 2 keeps both pages in memory, since there are only two.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(this);
    }

    private void findPagerSlidingTabStrip(View fragmentView) {
        pagerSlidingTabStrip = (PagerSlidingTabStrip) fragmentView
                .findViewById(R.id.fragment_psts_management_fragment);
    }

    private void loadViewArrays(View fragmentView) {
        imageViewsItems[0] = (ImageView) fragmentView
                .findViewById(R.id.activity_chat_iv_itemthree);
        imageViewsItems[1] = (ImageView) fragmentView
                .findViewById(R.id.activity_chat_iv_itemtwo);
    }

    /**
     * Restores a page's default icon: 0 gets ic_addfriend and 1 gets ic_search_item; any other
     * value changes nothing.
     */
    public void resetIcons(int positions) {
        switch (positions) {
        case 0:
            imageViewsItems[positions].setImageResource(R.drawable.ic_addfriend);
            break;
        
        case 1:
            imageViewsItems[positions].setImageResource(R.drawable.ic_search_item);
            break;
        }
    }
    
    @Override
    public void refresh(int count) {
        if(count != 0){
            tvManageCount.setVisibility(View.VISIBLE);
            tvManageCount.setText(Integer.toString(count));
        }else{
            tvManageCount.setVisibility(View.GONE);
        }
        
    }
}
