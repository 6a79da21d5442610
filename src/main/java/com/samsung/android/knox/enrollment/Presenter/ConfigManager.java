package com.samsung.android.knox.enrollment.Presenter;

/**
 * API for managing deployment configuration from other layers.
 */
public interface ConfigManager {
    long getDeployTime();
    void updateConfig(int deployType, long deployTime, boolean deployPairing, int pairingType);
    boolean isDeployPairing();
    int getDeployPairingType();
    boolean isBluetoothAvailable();
    boolean isNfcAvailable();
    /**
     * Drops the backing store; no other method may be called afterwards.
     */
    void release();
}
