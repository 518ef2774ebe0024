/*
 * Supplies a fragment-state pager with one full-screen page per gallery entry. Each page is built
 * on demand in getItem, which copies that entry's fields into a Bundle under fixed string keys and
 * passes it to FragmentFullScreen.newInstance. The profile-picture flag is shared by every page
 * and reaches a page's bundle only if isProfilePicture was called before that page is created.
 */
package com.sellelia.tipon.old.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellelia.tipon.old.activities.ActivityFullScreenImage;
import com.sellelia.tipon.old.utils.FragmentFullScreen;

import java.util.ArrayList;

public class FullScreenImagePageAdapter extends FragmentStatePagerAdapter {

    private ArrayList<ActivityFullScreenImage.ContentGallery> uris;
    private boolean profilePicture = false;
    private Context context;


    public FullScreenImagePageAdapter(FragmentManager fm, Context context,
                                      ArrayList<ActivityFullScreenImage.ContentGallery> uris) {
        super(fm);
        this.uris = uris;
        this.context = context;

    }

    /**
     * Only sets the flag and never clears it, so pages created earlier keep the value they were
     * given.
     */
    public void isProfilePicture() {
        this.profilePicture = true;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero pages, so the pager has no position to
        // request from getItem.
        return uris != null && uris.size() > 0 ? uris.size() : 0;
    }


    @Override
    public Fragment getItem(int position) {
        // Get Current URL and pass it off to the fragment
        Bundle bundle = new Bundle();
        bundle.putString("url", uris.get(position).getUrl());
        bundle.putInt("type", uris.get(position).getType());
        bundle.putString("thumb", uris.get(position).getThumbnail());
        bundle.putBoolean("profilePicture", profilePicture);
        bundle.putInt("position", position);
        bundle.putBoolean("canSendTokens",uris.get(position).getCanSendTokens());
        bundle.putInt("tipsAmount",uris.get(position).getTipsAmount());
        bundle.putString("description",uris.get(position).getDescription());
        // The uid key is left out of the bundle when the entry has no content uid, rather than
        // being stored as null.
        if (uris.get(position).getContentUid() != null)
            bundle.putString("uid", uris.get(position).getContentUid());
        // Create the fragment
        FragmentFullScreen fragment = FragmentFullScreen.newInstance(bundle);
        return fragment;
    }
}
