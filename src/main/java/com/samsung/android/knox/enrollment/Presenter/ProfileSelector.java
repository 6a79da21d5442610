/*
 * Declares cached and network profile access by integer service type, storage of the chosen
 * profile id and service name, and a stale-cache flag; network results come back through
 * ProfileListener.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.MdmProfile;

import java.util.List;

/**
 * Controls profile retrieval and selection flows.
 */
public interface ProfileSelector {

    List<MdmProfile> getProfiles(int serviceType);

    void fetchProfiles(int serviceType, ProfileListener listener);

    void setProfileId(String profileId);

    void saveProfiles(List<MdmProfile> profiles, int serviceType);


    void setCacheStale(boolean value);

    boolean isCacheStale();

    String getServiceName();

    void storeServiceName(String name);

    public interface ProfileListener {
        void onProfilesLoaded(List<MdmProfile> profiles, int serviceType);
        void onError(int errorCode, int serviceType);
    }
}
