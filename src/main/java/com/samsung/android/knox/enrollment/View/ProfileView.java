/*
 * Callbacks through which the profile selection presenter drives the screen: the loading state,
 * the two profile lists and the server-error flag, plus a row-click listener that takes the
 * clicked view and its position.
 */
package com.samsung.android.knox.enrollment.View;

import android.view.View;

import com.samsung.android.knox.enrollment.Model.MdmProfile;

import java.util.List;

public interface ProfileView {
    void showLoading();

    void showKmeProfiles(List<MdmProfile> profiles);

    void showKcProfiles(List<MdmProfile> profiles);

    void setServerError(boolean serverError);

    interface ProfileClickListener {
        void onItemClick(View v, int position);
    }
}
