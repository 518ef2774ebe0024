/*
 * Pager adapter with two profile tabs for one uid: position 0 is the picture tab and position 1 is
 * the video tab. The tab strip takes each tab's icon from SWITCH_ICONS, and that array's length
 * sets the page count. The adapter keeps references to both fragments, filled when getItem creates
 * them and refreshed in instantiateItem, because a state pager can restore saved fragments without
 * calling getItem. The remaining methods pass reload and loading-placeholder requests on to those
 * cached fragments.
 */
package com.sellelia.tipon.old.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.fragment.FragmentProfileTabOne;
import com.sellelia.tipon.old.fragment.FragmentProfileTabTwo;
import com.sellelia.tipon.old.library.PagerSlidingTabStrip;

public class MyPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    private final int[] ICONS = new int[]{R.drawable.cam_profile, R.drawable.ic_video_profile};
    private final int[] SWITCH_ICONS = new int[]{R.drawable.selector_tab_1, R.drawable.selector_tab_2};
    private final String uid;
    FragmentProfileTabOne fragmentProfileTabOne;
    FragmentProfileTabTwo fragmentProfileTabTwo;
    private final String TAG = "MyPagerAdapter";

    public MyPagerAdapter(FragmentManager fm, String uid) {

        super(fm);
        this.uid = uid;
    }

    @Override
    public int getCount() {
        // The count is 2, which matches the two cases in getItem. Any other position would get
        // null.
        return SWITCH_ICONS.length;
    }

    @Override
    public int getPageIconResId(int position) {
        return SWITCH_ICONS[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a restored fragment or the one built by getItem. Keeping the result
        // makes the fields point at the fragment the pager actually shows.
        Object item = super.instantiateItem(container, position);
        if (item instanceof FragmentProfileTabOne) {
            fragmentProfileTabOne = (FragmentProfileTabOne) item;
        } else if (item instanceof FragmentProfileTabTwo) {
            fragmentProfileTabTwo = (FragmentProfileTabTwo) item;
        }
        return item;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                // A cached instance is reused, so a second request for the same page does not
                // create a new fragment.
                if (fragmentProfileTabOne == null) {
                    fragmentProfileTabOne = FragmentProfileTabOne.newInstance(0, "Page # 1", uid, 1);
                }
                return fragmentProfileTabOne;

            case 1:
                if (fragmentProfileTabTwo == null) {
                    fragmentProfileTabTwo = FragmentProfileTabTwo.newInstance(0, "Page # 1", uid, 2);
                }
                return fragmentProfileTabTwo;
        }
        return null;
    }

    /**
     * Precondition: the pager must already have instantiated the fragment. Until then the field is null.
     */
    public void reDownloadImages() {
        fragmentProfileTabOne.downloadProfilePictures();
    }

    /**
     * This and the following forwarding methods have the same precondition as reDownloadImages.
     * The tab's field is null until the pager has created or restored that fragment.
     */
    public void reDownloadVideos() {
        fragmentProfileTabTwo.downloadProfileVideos();
    }

    public void addLoadingVideo(String uid) {
        fragmentProfileTabTwo.addLoadingVideo(uid);
    }

    public void addLoadingImage(String uid) {
        fragmentProfileTabOne.addLoadingImage(uid);
    }

    public void removeLoadingImage() {
        fragmentProfileTabOne.removeLoadingImage();
    }

    public void removeLoadingVideo() {
        fragmentProfileTabTwo.removeLoadingVideo();
    }


}
