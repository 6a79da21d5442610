package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.ContextRepository;

/**
 * Implementation backed by a config store.
 */
public class ConfigManagerImpl implements ConfigManager {
    private ConfigStore config;

    public ConfigManagerImpl(ContextRepository store) {
        // Builds its own store over the repository and never hands it out.
        this.config = new ConfigStoreImpl(store);
    }

    @Override
    public long getTimestamp() {
        return config.getTimestamp();
    }

    @Override
    public void updateConfig(int retryCount, long timestamp, boolean flag, int mode) {
        // Each value is written separately, in this order, to the deploy fields.
        config.setRetryCount(retryCount);
        config.setTimestamp(timestamp);
        config.setFlag(flag);
        config.setMode(mode);
    }

    @Override
    public boolean isActive() {
        return config.isActive();
    }

    @Override
    public int getMode() {
        return config.getMode();
    }

    @Override
    public boolean isEnabled() {
        return config.isEnabled();
    }

    @Override
    public boolean isReady() {
        return config.isReady();
    }

    @Override
    public void release() {
        // After release every other method throws NullPointerException.
        config = null;
    }
}
