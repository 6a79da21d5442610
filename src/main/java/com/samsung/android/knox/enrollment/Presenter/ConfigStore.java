package com.samsung.android.knox.enrollment.Presenter;

/**
 * Manages configuration for deployment flows.
 */
public interface ConfigStore {
    long getTimestamp();
    /**
     * setRetryCount has no getter, and isEnabled and isReady have no setter.
     */
    void setRetryCount(int value);
    void setTimestamp(long timestamp);
    void setFlag(boolean value);
    void setMode(int value);
    boolean isActive();
    int getMode();
    boolean isEnabled();
    boolean isReady();
}
