/*
 * Builds the About screen. onCreateView inflates the layout, underlines the license link, fills in
 * the version text, asks for an options menu and shows a titled action bar. setVersionInfo reads
 * the app's own versionName from the PackageManager and puts it into the about_current_version
 * format string. onPrepareOptionsMenu then makes the sign-out item visible, which StartActivity
 * hides along with all other items when it creates the menu.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.enrollment.R;

public class AboutFragment extends Fragment {

    /**
     * Sets no arguments, so the fragment needs nothing from a Bundle.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    /**
     * Shows the build label only when the build string is "stage" or "qa". Any other value,
     * including "prod", hides the label with GONE, so it takes no space in the layout.
     */
    private void setVersionInfo(View rootView) {
        try {

            TextView mAboutVersion = (TextView) rootView
                    .findViewById(R.id.about_version_number);
            TextView mAboutBuild = (TextView) rootView
                    .findViewById(R.id.about_build);

            // Needs an attached activity, which holds here because the method is called from
            // onCreateView. Flags 0 request no extra package data.
            PackageInfo pinfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            String str_appinfo = pinfo.versionName;
            // Traced with "prod", neither the "stage" nor the "qa" comparison matches, so the
            // final branch runs and only the version text is set.
            String str_appbuild = "prod";

            if (str_appbuild.equals("stage")) {
                mAboutVersion.setText(String.format(getString(R.string.about_current_version), str_appinfo));
                mAboutBuild.setVisibility(View.VISIBLE);
                mAboutBuild.setText("STG");
            } else if (str_appbuild.equals("qa")) {
                mAboutVersion.setText(String.format(getString(R.string.about_current_version), str_appinfo));
                mAboutBuild.setVisibility(View.VISIBLE);
                mAboutBuild.setText("QA");
            } else {
                mAboutVersion.setText(String.format(getString(R.string.about_current_version), str_appinfo));
                mAboutBuild.setVisibility(View.GONE);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // On failure the error is only logged, and both text views keep the content the layout
            // gave them.
            Log.e("NameNotFoundException", e.getMessage());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView licenseLink = (TextView) rootView.findViewById(R.id.about_button_license);
        // ORing with the current flags adds the underline and keeps the paint flags that are
        // already set.
        licenseLink.setPaintFlags(licenseLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        setVersionInfo(rootView);

        // Without this call the activity does not send menu callbacks to this fragment, so
        // onPrepareOptionsMenu would not run.
        setHasOptionsMenu(true);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getSupportActionBar();
        // StartActivity hides the action bar in onCreate, so show() is what makes the title
        // visible here. The null check covers an activity that has no support action bar.
        if (ab != null) {
            ab.setTitle(R.string.about);
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ab.show();
        }

        return rootView;

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.d("KDA:AboutFragment", "@onPrepareOptionsMenu");
        // Only sign-out is made visible; every other item stays as StartActivity left it, which is
        // hidden.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_sign_out) {
                item.setVisible(true);
            }
        }
    }

}
