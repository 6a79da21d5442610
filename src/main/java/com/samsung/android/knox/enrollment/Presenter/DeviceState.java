package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.MdmProfile;

/**
 * Defines device-level state accessors shared across flows.
 */
public interface DeviceState {

    MdmProfile findProfile(String name);

    String getAuthToken();

    void setLoggedIn(boolean flag);

    /**
     * type -2 checks Bluetooth, -3 Wi-Fi; any other value checks NFC.
     */
    boolean isRadioEnabled(int type);

    String getServiceUrl(String key);

    /**
     * Empties the value getAuthToken returns.
     */
    void clearToken();

    int getStatus();

    void setServerName(String name);

    long getTimestamp();

    int getVersion();

    String getEmail();

    String getModelNumber();

    String getServiceType();

    String getDeviceId();

    String getProductType();

    /**
     * Empties the value getProductType returns.
     */
    void clearEmail();

    boolean isLoggedIn();
}
