/*
 * Routes start-screen requests to three repositories and a Wi-Fi store: tokens and server URLs
 * come from the LogInRepository, most flags, ids and session actions go through the
 * ContextRepository, and clearConfig also empties the ServiceRepository and WifiRepo. Login and
 * logout pass the given JWT to ContextRepository calls along with the URL from getKagServerUrl,
 * while renewal passes only the refresh token.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.util.Log;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.LogInRepository;
import com.samsung.android.knox.enrollment.Model.ServiceRepository;
import com.samsung.android.knox.enrollment.Model.Token.Token;
import com.samsung.android.knox.enrollment.Model.WifiRepo;

/**
 * StartActivity Presenter
 */

class StartActivityPresenterImpl implements StartActivityPresenter{

    private WifiRepo config;
    private ContextRepository store;
    private LogInRepository auth;
    private ServiceRepository repository;

    StartActivityPresenterImpl(ContextRepository store,
                               LogInRepository auth,
                               ServiceRepository repository,
                               WifiRepo config) {
        this.store = store;
        this.auth = auth;
        this.repository = repository;
        this.config = config;
    }

    /**
     * The id goes to the KG profile id field, not the profile id that
     * ProfileSelectorImpl.setProfileId writes and clearPreviousConfig empties.
     */
    public void saveProfileId(String id) {
        Log.d("KDA:StartActIntImpl", "saveKGProfileID " + id);
        store.setKgProfileId(id);
    }

    public void saveServices(String service) {
        Log.d("KDA:StartActIntImpl", "saveServices " + service);
        store.setServices(service);
    }

    public void stopNotification() {
        Log.d("KDA:StartActIntImpl", "stopNotification");
        store.stopNotification();
    }

    public void onSessionExpired() {
        Log.d("KDA:StartActIntImpl", "sessionExpired");
        store.sessionExpired();
    }

    public Token getSavedToken() {
        Log.d("KDA:StartActIntImpl", "getSavedToken");
        return auth.getToken();
    }

    @Override
    public void startTokenRenew(String refreshToken) {
        store.startTokenRenew(refreshToken);
    }

    @Override
    public String getRefreshToken() {
        // Returns null both when no token is saved and when its description is empty, so callers
        // cannot tell the two apart.
        Token saved = auth.getToken();
        // The description field holds the refresh token.
        if (saved != null && !saved.getDescription().isEmpty()) {
            return saved.getDescription();
        }
        return null;
    }

    @Override
    public void setCountryCode(String countryCode) {
        store.setCountryCode(countryCode);
    }

    @Override
    public void registerConnectivityReceiver(boolean register) {
        store.registerConnectivityReceiver(register);
    }

    @Override
    public boolean hasValidToken() {
        // Uses the same null-or-inactive test that ProfileSelectorImpl.fetchProfiles applies
        // before making network requests.
        Token token = auth.getToken();
        return token != null && token.getActive();
    }

    @Override
    public void setAccountName(String name) {
        // Same forget-login field that LoginInteractor.setAccountName writes and
        // DeviceState.getAccountName reads.
        store.setForgetLogin(name);
    }

    @Override
    public void clearToken() {
        auth.clearToken();
    }

    @Override
    public void storeToken(Token token) {
        auth.setToken(token);
    }

    @Override
    public void clearConfig() {
        // Login data is cleared first, then clearPreviousConfig resets the deployment values,
        // services and Wi-Fi config.
        auth.clearData();
        clearPreviousConfig();
    }

    public  boolean isFirstRun(){
        return store.isFirstTimeLogin();
    }

    @Override
    public String getServices() {
        return store.getServices();
    }

    @Override
    public String getAccountName() {
        return store.getForgetLogin();
    }

    @Override
    public void setFirstRun(boolean isFirstRun) {
        store.setFirstTimeLogin(isFirstRun);
    }

    @Override
    public void checkHardwareFeatures() {
        store.checkHardwareFeatures();
    }

    @Override
    public void startLogin(String jwt){
        // The JWT and server URL go to the store's AMS token-renew call, whereas startTokenRenew
        // passes only a refresh token.
        store.startAmsTokenRenew(jwt,auth.getKagServerUrl());
    }

    @Override
    public void startLogout(String jwt){
        Log.d("KDA:StartActIntImpl","startLogout");
        store.logOut(jwt,auth.getKagServerUrl());
    }

    @Override
    public void persistToken(Token token) {
        // Passes null for the server URL list, unlike LoginInteractorImpl.saveLoginResults, which
        // forwards caller-supplied URLs.
        auth.saveLoginResults(token, null);
    }

    public void clearPreviousConfig() {
        Log.d("KDA:StartActIntImpl", "clearPreviousConfig() ");

        // Deploy time is reset to 1800, type to 0 and pairing off; the profile id is emptied.
        store.setDeployTime(1800L);
        store.setProfileId("");
        store.setDeployType(0);
        store.setDeployPairing(false);
        // Stored services are cleared through the ServiceRepository, and the WifiRepo is cleared
        // last.
        repository.clearServices();
        config.clear();
    }
}
