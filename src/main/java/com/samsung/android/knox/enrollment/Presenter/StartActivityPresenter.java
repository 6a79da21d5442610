package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.Token.Token;

interface StartActivityPresenter {
    void saveProfileId(String id);
    void saveServices(String service);
    void stopNotification();
    void onSessionExpired();
    void setGroupId(String id);
    Token getSavedToken();
    /**
     * Returns null when there is no saved token or its description is empty.
     */
    String getAccessToken();
    void setServiceUrl(String url);
    void setEnrolled(boolean isEnrolled);
    /**
     * True only for a saved token that is active.
     */
    boolean hasValidToken();
    void setAccountName(String name);
    void refreshToken();
    void storeToken(Token token);
    void clearConfig();
    boolean hasEnrollment();
    String getCountry();
    String getAccountName();
    void setFirstRun(boolean isFirstRun);
    void reset();
    void startLogin(String countryName);
    void startLogout(String email);
    void persistToken(Token token);
}
