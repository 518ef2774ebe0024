/*
 * Shows a chat user's profile as a bold-highlighted info message above a pager whose pages come
 * from MyPagerAdapter for the given chat uid. The uid travels in the fragment arguments and is
 * read in onCreate, before the adapter is built in onCreateView. Swiping is turned off and the tab
 * strip's parent is hidden. That leaves the floating button as the only way to change pages. The
 * button's tag holds the page to show next and flips between "image" and "video" on every click.
 */
package com.sellelia.tipon.old.fragment;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.adapter.MyPagerAdapter;
import com.sellelia.tipon.old.library.PagerSlidingTabStrip;
import com.sellelia.tipon.old.splashslider.CustomViewPager;
import com.sellelia.tipon.old.utils.typeface.CustomTypefaceSpan;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

/**
 * Profile in chat
 */
public class FragmentUserChatProfile extends Fragment implements View.OnClickListener {

    private PagerSlidingTabStrip tabs;
    private CustomViewPager pager;
    private MyPagerAdapter adapter;
    private TextView tvMessageProfile;
    private String chatUid;
    FloatingActionButton btnMenu;

    /**
     * Keeping the uid in the arguments lets the framework hand it back when it recreates the
     * fragment.
     */
    public static FragmentUserChatProfile newInstance(String chatUid) {
        FragmentUserChatProfile f = new FragmentUserChatProfile();
        Bundle b = new Bundle();
        b.putString("chatUid", chatUid);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes creation through newInstance; without arguments this call would fail.
        chatUid = getArguments().getString("chatUid");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.old_fragment_user_chat_profile,
                container, false);
        // Must run before addListeners, which uses the button this call looks up.
        mFindView(root);
        addListeners();
        tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
        pager = (CustomViewPager) root.findViewById(R.id.vpPager);
        // The adapter uses this fragment's child fragment manager.
        adapter = new MyPagerAdapter(getChildFragmentManager(), chatUid);

        pager.setAdapter(adapter);
        // Converts 8 dp to pixels for the current screen, e.g. 16 px at density 2.0.
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
                        .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setPagingEnabled(false);
        tabs.setViewPager(pager);

        /* Hide the tab strip's layout */
        ((ViewGroup) tabs.getParent()).setVisibility(View.GONE);
        /* Take part in the options menu */
        setHasOptionsMenu(true);
        return root;
    }

    private void mFindView(View root) {
        tvMessageProfile = (TextView) root.findViewById(R.id.tv_message_profile1);
        btnMenu = (FloatingActionButton) root.findViewById(R.id.fab);
    }

    /**
     * Bolds the first occurrence of the R.string.get text and of the R.string.posted text inside
     * R.string.info_profile. Both words must appear in that text, because indexOf returns -1 for a
     * missing one and that value is used as a span start.
     */
    private SpannableString setSpannableString() {
        String s = getString(R.string.info_profile);
        SpannableString style = new SpannableString(s);
        String cc = getString(R.string.get);
        int get = s.indexOf(cc), getEnd = get + cc.length();
        String ss = getString(R.string.posted);
        int Posted = s.indexOf(ss), postedEnd = Posted + ss.length();
        style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), get, getEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), Posted, postedEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views were found in onCreateView, so the styled text can be set here.
        tvMessageProfile.setText(setSpannableString());

    }
    private void addListeners() {
        btnMenu.setOnClickListener(this);
    }

    /*
     * Clear the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View view) {
        // Each click shows the page the tag names, then swaps the icon and stores the other tag.
        // For example, "image" selects page 0, shows the video icon and sets the tag to "video".
        // The tag must be non-null.
        String tag = view.getTag().toString();
        switch (tag) {
            case "image":
                pager.setCurrentItem(0);
                btnMenu.setImageResource(R.drawable.ic_video_profile_white);
                btnMenu.setTag("video");
                break;
            case "video":
                pager.setCurrentItem(1);
                btnMenu.setImageResource(R.drawable.cam_profile_white);
                btnMenu.setTag("image");
                break;
            // Any other tag is ignored, so the page stays as it is.
            default:
                break;
        }
    }
}
