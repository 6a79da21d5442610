/*
 * Contract for the Wi-Fi settings screen: list saved configurations, select one, forget one by
 * name and add a new one.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.WifiConfig;

import java.util.List;

public interface WifiPresenter {
  List<WifiConfig> getWifiConfigs();

  void selectWifiConfig(WifiConfig value);

  void forgetWifiConfig(String value);

  void addWifiConfig(String ssid, String password, int securityType);
}
