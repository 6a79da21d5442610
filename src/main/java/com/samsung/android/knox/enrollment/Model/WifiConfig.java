/*
 * Holds one Wi-Fi network's SSID, password and security type and serves as an item in the Wi-Fi
 * selection list. Equality and hashing use only the SSID, which lets WifiRepoDb.moveToFront drop
 * the stored entry for a network.
 */
package com.samsung.android.knox.enrollment.Model;

import com.samsung.android.knox.enrollment.Utils.CredentialUtils;
import com.samsung.android.knox.enrollment.View.WifiSelectionFragment;

public class WifiConfig extends WifiSelectionFragment.WifiListItem {

    private String ssid;
    private String password;
    private int securityType;
    /**
     * True only through the three-argument constructor, even if the password given there is null
     * or empty.
     */
    private boolean passwordSet;

    public WifiConfig(String ssid, int securityType) {
        this.ssid = ssid;
        this.securityType = securityType;
        this.passwordSet = false;
    }

    public WifiConfig(String ssid, String password, int securityType) {
        this.ssid = ssid;
        this.password = password;
        this.securityType = securityType;
        this.passwordSet = true;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getEscapedPassword() {
        return CredentialUtils.escapePassword(password);
    }

    public int getSecurityType() {
        return securityType;
    }

    public boolean isPasswordSet() {
        return passwordSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a WifiConfig.
        if (o == null || getClass() != o.getClass()) return false;

        WifiConfig that = (WifiConfig) o;

        return ssid.equals(that.ssid);
    }

    @Override
    public int hashCode() {
        return ssid.hashCode();
    }
}
