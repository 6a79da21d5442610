package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.WifiConfig;

import java.util.List;

public interface ProfileView {
    void removeProfile(String profileId);
    void addProfile(WifiConfig config);
    void saveProfile(String profileId, String profileName, int profileType);
    List<WifiConfig> getProfiles();
    void deleteProfile(String feedTitle);
}
