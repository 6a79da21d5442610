/*
 * Implements WifiPresenter by forwarding each call to a WifiInteractorImpl built from the given
 * stores.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.WifiConfig;
import com.samsung.android.knox.enrollment.Model.WifiRepo;

import java.util.List;

public class WifiPresenterImpl implements WifiPresenter {

  private ProfileView interactor;

  public WifiPresenterImpl(ContextRepository dataStore, WifiRepo wifiStore) {
    this.interactor = new WifiInteractorImpl(dataStore, wifiStore);
  }

  @Override
  public List<WifiConfig> getWifiConfigs() {
    return interactor.getProfiles();
  }

  @Override
  public void selectWifiConfig(WifiConfig value) {
    interactor.selectProfile(value);
  }

  @Override
  public void forgetWifiConfig(String profileName) {
    interactor.deleteProfile(profileName);
  }

  @Override
  public void addWifiConfig(String ssid, String password, int securityType) {
    // Adding a network also makes its SSID the selected one. Unlike selectWifiConfig, it does not
    // call moveToFront.
    interactor.saveProfile(ssid, password, securityType);
    interactor.selectSsid(ssid);
  }

}
