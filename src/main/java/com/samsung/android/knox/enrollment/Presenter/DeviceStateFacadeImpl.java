/*
 * Forwards every DeviceStateFacade call unchanged to a DeviceStateImpl it creates from the context
 * and the three repositories passed to its constructor. No call adds logic, caching or null
 * checks, so results and exceptions are those of DeviceStateImpl and the repositories behind it.
 */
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
     * Created once in the constructor and owned by this facade; code outside the package reaches
     * the package-private DeviceStateImpl only through this field.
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
    public String getProfileId() {
        return state.getProfileId();
    }

    @Override
    public void setDismissCardView(boolean flag) {
        state.setDismissCardView(flag);
    }

    /**
     * The type goes through as is: -2 checks Bluetooth, -3 Wi-Fi, and any other value NFC.
     */
    @Override
    public boolean isRadioEnabled(int type) {
        return state.isRadioEnabled(type);
    }

    @Override
    public String getWifiConfigString(String ssid) {
        return state.getWifiConfigString(ssid);
    }

    @Override
    public void clearProfileId() {
        state.clearProfileId();
    }

    @Override
    public int getDeployType() {
        return state.getDeployType();
    }

    /**
     * Writes the stored service type field, the one ProfileSelectorImpl.getServiceName reads from
     * its ContextRepository.
     */
    @Override
    public void setServiceType(String name) {
        state.setServiceType(name);
    }

    @Override
    public long getDeployTime() {
        return state.getDeployTime();
    }

    @Override
    public int getDeployPairingType() {
        return state.getDeployPairingType();
    }

    @Override
    public String getCountryCode() {
        return state.getCountryCode();
    }

    @Override
    public String getKgProfileId() {
        return state.getKgProfileId();
    }

    @Override
    public String getServices() {
        return state.getServices();
    }

    /**
     * Returns the forget-login value, not the remembered user name that
     * LoginInteractorImpl.getUserName reads.
     */
    @Override
    public String getAccountName() {
        return state.getAccountName();
    }

    @Override
    public String getWifiSsid() {
        return state.getWifiSsid();
    }

    @Override
    public void clearWifiSsid() {
        state.clearWifiSsid();
    }

    @Override
    public boolean isDismissCardView() {
        return state.isDismissCardView();
    }
}
