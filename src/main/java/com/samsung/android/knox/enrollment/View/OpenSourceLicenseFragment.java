/*
 * Inflates the license notice layout and sets up the host's action bar with the notice title.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.enrollment.R;

/**
 * Notices of the libraries the app ships, opened from About; back returns to About.
 */
public class OpenSourceLicenseFragment extends Fragment {

    /**
     * Takes no arguments, so the fragment needs no Bundle.
     */
    public static OpenSourceLicenseFragment newInstance() {
        return new OpenSourceLicenseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("KDA:OpenSourceLicenseFrag", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_open_source_license, container, false);

        // The host must be an AppCompatActivity; with any other host this cast throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.oss_license_title);
            // Standard mode drops any list or tab navigation a previous screen set, and show()
            // brings the bar back if an earlier screen hid it.
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ab.show();
        }

        return rootView;
    }
}
