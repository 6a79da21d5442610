package com.samsung.android.knox.enrollment.Presenter;

/**
 * API for managing deployment configuration from other layers.
 */
public interface ConfigManager {
    long getTimestamp();
    void updateConfig(int deployType, long deployTime, boolean deployPairing, int pairingType);
    boolean isActive();
    int getMode();
    boolean isEnabled();
    boolean isReady();
    /**
     * Drops the backing store; no other method may be called afterwards.
     */
    void release();
}
