/*
 * Holds one deployment profile as a plain value: an id plus name, description, service type, model
 * number and product type, with getters and setters for every field but the id. equals and
 * hashCode cover all six fields, so two instances compare as whole rows. Calling a setter on a
 * profile held in a hash set changes its hash and leaves it in the wrong bucket.
 */
package com.samsung.android.knox.enrollment.Model;

import java.util.Objects;

/**
 * A deployment profile. serviceType is 0 for KME and -1 for KC; for KC the description holds the
 * profile type ("basic", "advanced", "advancedEE").
 */
public class MdmProfile {

    /**
     * Fixed after construction: no setter exists, so this is the only field a caller can't change.
     */
    private String profileId;
    private String profileName;
    private String profileDescription;
    private int serviceType;
    private String modelNumber;
    private String deviceProductType;

    /**
     * Only the id is set here. The strings stay null and serviceType stays 0 until the setters
     * run, so such a profile equals a fully built one only if those fields match.
     */
    public MdmProfile(String profileId) {
        this.profileId = profileId;
    }

    public MdmProfile(String profileId, String profileName, String profileDescription, int serviceType,
                      String modelNumber, String deviceProductType) {
        this.profileId = profileId;
        this.profileName = profileName;
        this.profileDescription = profileDescription;
        this.serviceType = serviceType;
        this.modelNumber = modelNumber;
        this.deviceProductType = deviceProductType;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileDescription() {
        return profileDescription;
    }

    public void setProfileDescription(String profileDescription) {
        this.profileDescription = profileDescription;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getDeviceProductType() {
        return deviceProductType;
    }

    public void setDeviceProductType(String deviceProductType) {
        this.deviceProductType = deviceProductType;
    }

    /**
     * All stored fields take part, so a fetched list equals the saved one only when no profile
     * changed in any column.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals an MdmProfile, even
        // with the same fields.
        if (o == null || getClass() != o.getClass()) return false;

        MdmProfile that = (MdmProfile) o;

        return serviceType == that.serviceType
                && Objects.equals(profileId, that.profileId)
                && Objects.equals(profileName, that.profileName)
                && Objects.equals(profileDescription, that.profileDescription)
                && Objects.equals(modelNumber, that.modelNumber)
                && Objects.equals(deviceProductType, that.deviceProductType);
    }

    /**
     * Hashes the same six fields that equals compares, so equal profiles always land in the same
     * bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(profileId, profileName, profileDescription, serviceType, modelNumber,
                deviceProductType);
    }
}
