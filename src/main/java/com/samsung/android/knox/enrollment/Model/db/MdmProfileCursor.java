/*
 * Wraps a query cursor over the MDMProfiles table and turns the current row into an MdmProfile.
 * Each column is looked up by name, so the column order in the query does not matter.
 */
package com.samsung.android.knox.enrollment.Model.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.samsung.android.knox.enrollment.Model.MdmProfile;

public class MdmProfileCursor extends CursorWrapper {
  public MdmProfileCursor(Cursor cursor) {
    super(cursor);
  }

  /**
   * Reads only the row the cursor currently points at, so the caller must position it first (for
   * example with moveToNext). The _id column is ignored, and segProfileId becomes the identity
   * passed to the MdmProfile constructor.
   */
  public MdmProfile readProfile() {
    String profileId = getString(getColumnIndex("segProfileId"));
    String profileName = getString(getColumnIndex("profileName"));
    String profileDescription = getString(getColumnIndex("profileDescription"));
    int serviceType = getInt(getColumnIndex("serviceType"));
    String modelNumber = getString(getColumnIndex("modelNumber"));
    String deviceProductType = getString(getColumnIndex("deviceProductType"));
    MdmProfile profile =  new MdmProfile(profileId);
    profile.setProfileName(profileName);
    profile.setProfileDescription(profileDescription);
    profile.setServiceType(serviceType);
    profile.setModelNumber(modelNumber);
    profile.setDeviceProductType(deviceProductType);
    return profile;
  }
}
