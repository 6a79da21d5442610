/*
 * Declares the start screen's persistence and session calls: saving profile id and services, token
 * storage and renewal, login and logout, first-run and account-name values, connectivity receiver
 * registration, hardware checks and clearing of stored configuration.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.Token.Token;

interface StartActivityPresenter {
    void saveProfileId(String id);
    void saveServices(String service);
    void stopNotification();
    void onSessionExpired();
    void startTokenRenew(String refreshToken);
    Token getSavedToken();
    String getRefreshToken();
    void setCountryCode(String countryCode);
    void registerConnectivityReceiver(boolean register);
    boolean hasValidToken();
    void setAccountName(String name);
    void clearToken();
    void storeToken(Token token);
    void clearConfig();
    boolean isFirstRun();
    String getServices();
    String getAccountName();
    void setFirstRun(boolean isFirstRun);
    void checkHardwareFeatures();
    void startLogin(String jwt);
    void startLogout(String jwt);
    void persistToken(Token token);
}
