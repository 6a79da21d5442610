/*
 * Stores Wi-Fi configurations as an ordered list looked up by SSID, with move-to-front reordering.
 */
package com.samsung.android.knox.enrollment.Model;

import java.util.List;

public interface WifiRepo {
    void clear();

    void save(WifiConfig config);

    void deleteBySsid(String ssid);

    String getConfigString(String ssid);

    List<WifiConfig> getAll();
    void moveToFront(WifiConfig config);
}
