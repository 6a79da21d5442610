/*
 * Wraps a ConfigStoreImpl built over the given ContextRepository and forwards every deployment
 * setting read and write to it, so values land in and come from that repository. The store
 * reference is held until release clears it.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.ContextRepository;

/**
 * Implementation backed by a config store.
 */
public class ConfigManagerImpl implements ConfigManager {
    private ConfigStore config;

    public ConfigManagerImpl(ContextRepository store) {
        this.config = new ConfigStoreImpl(store);
    }

    @Override
    public long getDeployTime() {
        return config.getDeployTime();
    }

    /**
     * Writes the four values through separate store calls, deploy type first and pairing type
     * last.
     */
    @Override
    public void updateConfig(int deployType, long deployTime, boolean deployPairing, int pairingType) {
        config.setDeployType(deployType);
        config.setDeployTime(deployTime);
        config.setDeployPairing(deployPairing);
        config.setDeployPairingType(pairingType);
    }

    @Override
    public boolean isDeployPairing() {
        return config.isDeployPairing();
    }

    @Override
    public int getDeployPairingType() {
        return config.getDeployPairingType();
    }

    @Override
    public boolean isBluetoothAvailable() {
        return config.isBluetoothAvailable();
    }

    @Override
    public boolean isNfcAvailable() {
        return config.isNfcAvailable();
    }

    /**
     * Drops the store reference; any later call on this object dereferences null and throws
     * NullPointerException, so release must come last.
     */
    @Override
    public void release() {
        config = null;
    }
}
