/*
 * Wraps a single lazily built Gson instance and exposes only serialization to JSON.
 */
package com.samsung.android.knox.enrollment.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * One shared Gson. HTML escaping is off because the JSON goes to devices, not into a web page, so
 * characters like '=' or '<' in an SSID or password stay as they are.
 */
public final class GsonUtil {

    private static GsonUtil instance;

    private final Gson gson;

    private GsonUtil() {
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    /**
     * synchronized so that two threads calling first at once can't each build a GsonUtil; every
     * later call returns the same instance.
     */
    public static synchronized GsonUtil getInstance() {
        if (instance == null) {
            instance = new GsonUtil();
        }
        return instance;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
