/*
 * Exposes the same state operations as DeviceState for other layers; DeviceStateFacadeImpl
 * implements it by building a DeviceStateImpl and forwarding each call unchanged, so both
 * interfaces change together when a method is added.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.MdmProfile;

/**
 * API for accessing device-level state from other layers.
 */
public interface DeviceStateFacade {
    MdmProfile findProfile(String name);
    String getProfileId();
    void setDismissCardView(boolean flag);
    boolean isRadioEnabled(int type);
    String getWifiConfigString(String ssid);
    void clearProfileId();
    int getDeployType();
    void setServiceType(String name);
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
