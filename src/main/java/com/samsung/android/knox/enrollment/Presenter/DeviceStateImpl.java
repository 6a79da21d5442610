/*
 * Answers device-state queries partly from stored data and partly from the live system: profile
 * lookups go to the ServiceRepository, Wi-Fi config strings to the WifiRepo, radio state to the
 * Android Bluetooth, Wi-Fi and NFC services, and everything else to the ContextRepository.
 * Clearing the profile id or the Wi-Fi SSID writes an empty string to the store rather than
 * removing the value.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.ServiceRepository;
import com.samsung.android.knox.enrollment.Model.WifiRepo;

/**
 * Implements device-state accessors using stores and repositories.
 */
class DeviceStateImpl implements DeviceState {

    private Context context;
    private ContextRepository store;
    private ServiceRepository profiles;
    private WifiRepo info;

    DeviceStateImpl(Context context,
                    ContextRepository store,
                    ServiceRepository profiles,
                    WifiRepo info) {
        this.context = context;
        this.store = store;
        this.profiles = profiles;
        this.info = info;
    }

    @Override
    public MdmProfile findProfile(String name) {
        return profiles.findService(name);
    }

    @Override
    public String getProfileId() {
        return store.getProfileId();
    }

    @Override
    public void setDismissCardView(boolean dismissed) {
        store.setDismissCardView(dismissed);
    }

    /**
     * Picks the radio by mode and returns false whenever the system service or adapter is missing,
     * so a device without that hardware reports it as off. Only -2 and -3 are matched; every other
     * mode, for example 0 or 7, falls through to the NFC check.
     */
    @Override
    public boolean isRadioEnabled(int mode) {
        if (mode == -2) { // Bluetooth
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        } else if (mode == -3) {  // (WiFi)
            // The Wi-Fi service is fetched from the application context, as is the NFC adapter
            // below, while Bluetooth uses the context as given.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            return wifi != null && wifi.isWifiEnabled();

        } else {  // NFC
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context.getApplicationContext());

            return nfcAdapter != null && nfcAdapter.isEnabled();
        }
    }

    @Override
    public String getWifiConfigString(String ssid) {
        return info.getConfigString(ssid);
    }

    @Override
    public void clearProfileId() {
        store.setProfileId("");
    }

    @Override
    public int getDeployType() {
        return store.getDeployType();
    }

    @Override
    public void setServiceType(String type) {
        store.setServiceType(type);
    }

    @Override
    public long getDeployTime() {
        return store.getDeployTime();
    }

    @Override
    public int getDeployPairingType() {
        return store.getDeployPairingType();
    }

    @Override
    public String getCountryCode() {
        return store.getCountryCode();
    }

    @Override
    public String getKgProfileId() {
        return store.getKgProfileId();
    }

    @Override
    public String getServices() {
        return store.getServices();
    }

    /**
     * Account name is read from the forget-login field, which LoginInteractorImpl.setAccountName
     * and StartActivityPresenterImpl.setAccountName both write.
     */
    @Override
    public String getAccountName() {
        return store.getForgetLogin();
    }

    @Override
    public String getWifiSsid() {
        return store.getWifiSsid();
    }

    @Override
    public void clearWifiSsid() {
        store.setWifiSsid("");
    }

    @Override
    public boolean isDismissCardView() {
        return store.isDismissCardView();
    }
}
