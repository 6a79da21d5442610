/*
 * Declares the device and enrollment state reads and writes that DeviceStateImpl serves from a
 * ContextRepository, a ServiceRepository and a WifiRepo, plus live radio checks;
 * DeviceStateFacadeImpl forwards its same-named calls here.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.MdmProfile;

/**
 * Defines device-level state accessors shared across flows.
 */
public interface DeviceState {

    MdmProfile findProfile(String name);

    String getProfileId();

    void setDismissCardView(boolean dismissed);

    boolean isRadioEnabled(int type);

    String getWifiConfigString(String ssid);

    void clearProfileId();

    int getDeployType();

    void setServiceType(String type);

    long getDeployTime();

    int getDeployPairingType();

    String getCountryCode();

    String getKgProfileId();

    String getServices();

    String getAccountName();

    String getWifiSsid();

    void clearWifiSsid();

    boolean isDismissCardView();
}
