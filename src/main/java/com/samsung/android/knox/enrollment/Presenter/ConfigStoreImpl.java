/*
 * Passes each deployment setting straight through to the ContextRepository it was built with, one
 * repository call per method, with no caching or checking of values. Bluetooth and NFC
 * availability are also read from the repository rather than from the device radios, unlike
 * DeviceStateImpl.isRadioEnabled, which asks the system services.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.ContextRepository;

/**
 * Implementation of the deployment config store.
 */
public class ConfigStoreImpl implements ConfigStore {

    private ContextRepository store;

    public ConfigStoreImpl(ContextRepository store) {
        this.store = store;
    }

    @Override
    public long getDeployTime() {
        return store.getDeployTime();
    }

    @Override
    public void setDeployType(int value) {
        store.setDeployType(value);
    }

    @Override
    public void setDeployTime(long deployTime) {
        store.setDeployTime(deployTime);
    }

    @Override
    public void setDeployPairing(boolean value) {
        store.setDeployPairing(value);
    }

    @Override
    public void setDeployPairingType(int value) {
        store.setDeployPairingType(value);
    }

    @Override
    public boolean isDeployPairing() {
        return store.isDeployPairing();
    }

    @Override
    public int getDeployPairingType() {
        return store.getDeployPairingType();
    }

    @Override
    public boolean isBluetoothAvailable() {
        return store.isBluetoothAvailable();
    }

    @Override
    public boolean isNfcAvailable() {
        return store.isNfcAvailable();
    }
}
