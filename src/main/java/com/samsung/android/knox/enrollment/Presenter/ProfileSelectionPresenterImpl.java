/*
 * Drives the profile screen from cached lists or the network: refresh shows cached type 0 and type
 * -1 profiles, or starts a fetch that this class follows as its own listener. A type 0 load saves
 * and shows that list, then fetches type -1, so network results arrive in that order.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.util.Log;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.LogInRepository;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.ServiceRepository;
import com.samsung.android.knox.enrollment.View.ProfileView;

import java.util.ArrayList;
import java.util.List;

public class ProfileSelectionPresenterImpl implements ProfileSelector.ProfileListener, ProfileSelectionPresenter {
    private ProfileView view;
    private ProfileSelector selector;

    public ProfileSelectionPresenterImpl(ProfileView view,
                                         LogInRepository auth,
                                         ServiceRepository repository,
                                         ContextRepository store) {
        this.view = view;
        this.selector = new ProfileSelectorImpl(auth, repository, store);
    }

    @Override
    public void refresh() {
        Log.d("KDA:ProSelPreImpl", "onResume");
        showLoading();
        List<MdmProfile> kmeProfiles = selector.getProfiles(0);
        List<MdmProfile> kcProfiles = selector.getProfiles(-1);
        // A network fetch runs when both caches are empty or the selector reports stale data,
        // which ProfileSelectorImpl takes from the logged-in flag; one cached type with the other
        // empty is still shown without fetching.
        if ((kmeProfiles.isEmpty() && kcProfiles.isEmpty()) || selector.isCacheStale()) {
            Log.d("KDA:ProSelPreImpl", "Fetching profiles from network");
            selector.fetchProfiles(0, this);
        } else {
            view.showKmeProfiles(kmeProfiles);
            view.showKcProfiles(kcProfiles);
        }
        // Cleared whether or not a fetch began, so the next refresh uses the cache unless the flag
        // is set again.
        selector.setCacheStale(false);
    }

    @Override
    public void fetchProfiles(int serviceType) {
        Log.d("KDA:ProSelPreImpl", "onFetchProfiles : " + serviceType);
        selector.fetchProfiles(serviceType, this);
    }

    @Override
    public void onError(int errorCode, int serviceType) {
        // A 401 response is left unhandled here
        if (errorCode != 401) {
            // Other errors feed an empty list into onProfilesLoaded, so a type 0 failure shows an
            // empty list and still moves on to the type -1 fetch; the empty list is not saved,
            // leaving cached profiles in place.
            onProfilesLoaded(new ArrayList<MdmProfile>(), serviceType);
            // Still set when the -1 list arrives after a type 0 error; the view clears it only
            // when a list has profiles.
            view.setServerError(true);
        }
    }

    @Override
    public void saveProfileId(String profileId) {
        selector.setProfileId(profileId);
    }

    @Override
    public void onProfilesLoaded(List<MdmProfile> profiles, int serviceType) {
        if (serviceType == 0) {
            selector.saveProfiles(profiles, serviceType);
            view.showKmeProfiles(profiles);
            selector.fetchProfiles(-1, this);
        } else if (serviceType == -1) {
            selector.saveProfiles(profiles, serviceType);
            view.showKcProfiles(profiles);
        }
    }

    @Override
    public String getServiceName() {
        return selector.getServiceName();
    }

    @Override
    public void setServiceName(String name) {
        selector.storeServiceName(name);
    }

    public void showLoading() {
        view.showLoading();
    }
}
