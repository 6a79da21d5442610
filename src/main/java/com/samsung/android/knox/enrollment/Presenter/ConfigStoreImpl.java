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
    public long getTimestamp() {
        return store.getDeployTime();
    }

    @Override
    public void setRetryCount(int value) {
        // Stored as the deploy type, which DeviceState.getDeployType reads back.
        store.setDeployType(value);
    }

    @Override
    public void setTimestamp(long timestamp) {
        store.setDeployTime(timestamp);
    }

    @Override
    public void setFlag(boolean value) {
        // Flag and mode are the deploy pairing flag and pairing type, read back by isActive and
        // getMode.
        store.setDeployPairing(value);
    }

    @Override
    public void setMode(int value) {
        store.setDeployPairingType(value);
    }

    @Override
    public boolean isActive() {
        return store.isDeployPairing();
    }

    @Override
    public int getMode() {
        return store.getDeployPairingType();
    }

    @Override
    public boolean isEnabled() {
        // Read-only: Bluetooth availability here, NFC availability in isReady.
        return store.isBluetoothAvailable();
    }

    @Override
    public boolean isReady() {
        return store.isNfcAvailable();
    }
}
