/*
 * Immutable Wi-Fi value built through its Builder. It has no getters and is read only by Gson
 * serialization, which takes the JSON keys from the private field names.
 */
package com.samsung.android.knox.enrollment.Utils;

/**
 * Wi-Fi details handed to devices, serialized by Gson as {"ssid":…,"password":…,"authType":…}.
 * authType is "NONE", "WEP" or "WPA".
 */
public final class WifiInfo {

    private final String ssid;
    private final String password;
    private final String authType;

    /**
     * Copies the builder's values, so later setter calls on the builder don't change this
     * instance.
     */
    private WifiInfo(Builder builder) {
        this.ssid = builder.ssid;
        this.password = builder.password;
        this.authType = builder.authType;
    }

    public static final class Builder {
        private String ssid;
        private String password;
        private String authType;

        private Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setAuthType(String authType) {
            this.authType = authType;
            return this;
        }

        /**
         * Nothing is checked: an unset field stays null, and by default Gson leaves null fields
         * out of the JSON.
         */
        public WifiInfo build() {
            return new WifiInfo(this);
        }
    }
}
