/*
 * Contract a presenter uses to drive a Wi-Fi profile screen: choose an SSID or config, save, list,
 * and delete profiles by SSID.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.WifiConfig;

import java.util.List;

public interface ProfileView {
    void selectSsid(String ssid);
    void selectProfile(WifiConfig config);
    void saveProfile(String ssid, String password, int securityType);
    List<WifiConfig> getProfiles();
    void deleteProfile(String ssid);
}
