package com.samsung.android.knox.enrollment.Presenter;

import android.content.Context;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.ServiceRepository;
import com.samsung.android.knox.enrollment.Model.WifiRepo;

/**
 * Implementation backed by a device state holder.
 */
public class DeviceStateFacadeImpl implements DeviceStateFacade {
    /**
     * Built here and never exposed; DeviceStateImpl is package-private, so other packages reach it
     * through this class.
     */
    private DeviceState state;

    public DeviceStateFacadeImpl(Context context,
                                 ContextRepository store,
                                 ServiceRepository profiles,
                                 WifiRepo info) {
        this.state = new DeviceStateImpl(context, store, profiles, info);
    }

    @Override
    public MdmProfile findProfile(String name) {
        return state.findProfile(name);
    }

    @Override
    public String getAuthToken() {
        return state.getProfileId();
    }

    @Override
    public void setLoggedIn(boolean flag) {
        state.setDismissCardView(flag);
    }

    @Override
    public boolean isRadioEnabled(int type) {
        // -2 checks Bluetooth, -3 Wi-Fi, any other value NFC; an absent adapter yields false.
        return state.isRadioEnabled(type);
    }

    @Override
    public String getServiceUrl(String key) {
        return state.getWifiConfigString(key);
    }

    @Override
    public void clearToken() {
        // Empties the stored profile id that getAuthToken returns.
        state.clearProfileId();
    }

    @Override
    public int getStatus() {
        return state.getDeployType();
    }

    @Override
    public void setServerName(String name) {
        // Writes the stored service type.
        state.setServiceType(name);
    }

    @Override
    public long getTimestamp() {
        return state.getDeployTime();
    }

    @Override
    public int getVersion() {
        return state.getDeployPairingType();
    }

    @Override
    public String getEmail() {
        // Returns the stored country code 2 value.
        return state.getCountryCode();
    }

    @Override
    public String getModelNumber() {
        return state.getKgProfileId();
    }

    @Override
    public String getServiceType() {
        return state.getServices();
    }

    @Override
    public String getDeviceId() {
        return state.getAccountName();
    }

    @Override
    public String getProductType() {
        return state.getWifiSsid();
    }

    @Override
    public void clearEmail() {
        // Empties the stored Wi-Fi SSID, which getProductType then returns.
        state.clearWifiSsid();
    }

    @Override
    public boolean isLoggedIn() {
        return state.isDismissCardView();
    }
}
