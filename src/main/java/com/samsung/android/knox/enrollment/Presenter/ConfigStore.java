package com.samsung.android.knox.enrollment.Presenter;

/**
 * Manages configuration for deployment flows.
 */
public interface ConfigStore {
    long getDeployTime();
    /**
     * setDeployType has no getter, and isBluetoothAvailable and isNfcAvailable have no setter.
     */
    void setDeployType(int value);
    void setDeployTime(long deployTime);
    void setDeployPairing(boolean value);
    void setDeployPairingType(int value);
    boolean isDeployPairing();
    int getDeployPairingType();
    boolean isBluetoothAvailable();
    boolean isNfcAvailable();
}
