/*
 * Connects the saved Wi-Fi list in WifiRepo to the currently chosen SSID in ContextRepository.
 * Selecting a saved profile records its SSID and calls moveToFront on the store, while saving only
 * adds to the store. Passwords are escaped by CredentialUtils before a WifiConfig is built, so the
 * stored value is the escaped form.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.WifiConfig;
import com.samsung.android.knox.enrollment.Model.WifiRepo;
import com.samsung.android.knox.enrollment.Utils.CredentialUtils;

import java.util.List;

public class WifiInteractorImpl implements ProfileView {

  private ContextRepository dataStore;

  private WifiRepo wifiStore;

  WifiInteractorImpl(ContextRepository dataStore, WifiRepo wifiRepo) {
    this.dataStore = dataStore;
    this.wifiStore = wifiRepo;
  }

  @Override
  public List<WifiConfig> getProfiles() {
    return wifiStore.getAll();
  }

  @Override
  public void selectProfile(WifiConfig profile) {
    dataStore.setWifiSsid(profile.getSsid());
    // Both stores change here: the chosen SSID in ContextRepository and the profile's entry in
    // WifiRepo.
    wifiStore.moveToFront(profile);
  }

  @Override
  public void selectSsid(String ssid) {
    dataStore.setWifiSsid(ssid);
  }

  @Override
  public void saveProfile(String ssid, String securityPassword, int securityType) {
    String escapedPassword = CredentialUtils.escapePassword(securityPassword);
    WifiConfig config = new WifiConfig(ssid, escapedPassword, securityType);
    wifiStore.save(config);
  }

  @Override
  public void deleteProfile(String profileName) {
    // The value named profileName is used as an SSID for deletion.
    wifiStore.deleteBySsid(profileName);
  }
}
