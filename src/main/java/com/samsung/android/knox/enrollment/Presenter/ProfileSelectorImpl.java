/*
 * Serves cached profiles from the ServiceRepository, starts FetchProfilesTask requests against
 * server URLs held by the LogInRepository, and stores selections in the ContextRepository. The
 * stale-cache flag is the LogInRepository's logged-in flag, so setting one sets the other.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.util.Log;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.LogInRepository;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.ServiceRepository;
import com.samsung.android.knox.enrollment.Model.Token.Token;
import com.samsung.android.knox.enrollment.Service.FetchProfilesTask;

import java.util.List;

/**
 * Implementation for profile selection behavior.
 */
class ProfileSelectorImpl implements ProfileSelector {

    private ServiceRepository repository;
    private LogInRepository auth;
    private ContextRepository store;

    ProfileSelectorImpl(LogInRepository auth,
                        ServiceRepository repository,
                        ContextRepository store) {
        this.auth = auth;
        this.repository = repository;
        this.store = store;
    }

    @Override
    public List<MdmProfile> getProfiles(int serviceType) {
        return repository.getServicesByType(serviceType);
    }

    @Override
    public void fetchProfiles(int serviceType, ProfileListener listener) {
        Log.d("KDA:ProSelIntImpl", "fetchProfiles serviceType: " + serviceType + ", listener: " + listener);
        Token token = auth.getToken();
        // With no token or an inactive one the method returns without starting a task, so the
        // listener gets neither profiles nor an error.
        if (token == null || !token.getActive()) {
            return;
        }

        // Any serviceType other than 0 and -1 matches neither branch and starts no request.
        if (serviceType == 0) {
            // "CN" servers only provide the -1 profile list
            if (auth.getKmeServerUrl().equalsIgnoreCase("CN")) {
                // The redirected request reports as type -1, so a caller that chains from type 0
                // results never sees a type 0 load.
                fetchProfiles(-1, listener);
                return;
            }
            String baseUrl = auth.getKmeServerUrl();
            String fetchProfilesUrl = baseUrl + "/bulkenroll/v1/scan/profiles?";
            Log.d("KDA:ProSelIntImpl", "fetchProfiles " + fetchProfilesUrl);
            new FetchProfilesTask(token, serviceType, listener).execute(fetchProfilesUrl);
        } else if (serviceType == -1) {
            String baseUrl = auth.getKcServerUrl();
            String fetchProfilesUrl = baseUrl + "/cc/v2/scan/profiles";
            Log.d("KDA:ProSelIntImpl", "fetchProfiles " + fetchProfilesUrl);
            new FetchProfilesTask(token, serviceType, listener).execute(fetchProfilesUrl);
        }
    }

    @Override
    public void setProfileId(String profileId) {
        store.setProfileId(profileId);
    }

    @Override
    public void saveProfiles(List<MdmProfile> profiles, int serviceType) {
        // Empty lists are not saved, so an empty or failed fetch leaves the previously cached
        // profiles for that type.
        if (profiles.size() != 0) {
            repository.saveServices(profiles, serviceType);
        }
    }

    @Override
    public void setCacheStale(boolean value) {
        // Stale state is stored as the logged-in flag, so setCacheStale(false) also makes
        // isLoggedIn return false for any other reader.
        auth.setLoggedIn(value);
    }

    @Override
    public boolean isCacheStale() {
        return auth.isLoggedIn();
    }

    @Override
    public String getServiceName() {
        // Service name lives in the stored service type, separate from the profile id written by
        // setProfileId.
        return store.getServiceType();
    }

    @Override
    public void storeServiceName(String name) {
        store.setServiceType(name);
    }
}
