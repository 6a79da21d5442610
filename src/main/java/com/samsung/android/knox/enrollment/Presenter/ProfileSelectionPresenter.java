/*
 * Declares profile-list refresh and fetching, plus storage of the chosen profile id and service
 * name.
 */
package com.samsung.android.knox.enrollment.Presenter;

public interface ProfileSelectionPresenter {
    void refresh();
    void fetchProfiles(int serviceType);
    void saveProfileId(String profileId);
    String getServiceName();
    void setServiceName(String service);
}
