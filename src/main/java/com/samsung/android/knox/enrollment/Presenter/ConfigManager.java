package com.samsung.android.knox.enrollment.Presenter;

/**
 * API for managing deployment configuration from other layers.
 */
public interface ConfigManager {
    long getTimestamp();
    void updateConfig(int retryCount, long timestamp, boolean flag, int mode);
    boolean isActive();
    int getMode();
    boolean isEnabled();
    boolean isReady();
    /**
     * Drops the backing store; no other method may be called afterwards.
     */
    void release();
}
