/*
 * Inflates the about page and fills tv_about_version with the versionName that PackageManager
 * reports for the app's own package.
 */
package com.sellelia.tipon.old.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelia.tipon.R;

/**
 * Second page of the settings pager: the application's name and installed version.
 */
public class FragmentAbout extends Fragment {

    /**
     * Public no-argument constructor, which the framework uses when it re-creates the fragment.
     */
    public FragmentAbout() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.old_fragment_about, container, false);
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_about_version);
        try {
            String versionName = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            tvVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            tvVersion.setText("");
        }
        return rootView;
    }
}
