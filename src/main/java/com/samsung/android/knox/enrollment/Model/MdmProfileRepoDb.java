/*
 * Keeps MDM profiles in the SQLite table MDMProfiles through one lazily created instance that
 * holds a writable database. Reads wrap the raw cursor in MdmProfileCursor to rebuild MdmProfile
 * objects. saveServices sorts the new list by name and compares it with the stored rows of that
 * service type. When they differ it deletes those rows, then writes each profile by update,
 * falling back to insert when no row matched.
 */
package com.samsung.android.knox.enrollment.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.samsung.android.knox.enrollment.Model.db.MdmProfileCursor;
import com.samsung.android.knox.enrollment.Model.db.MdmProfileDbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MdmProfileRepoDb implements ServiceRepository{
    private SQLiteDatabase database;

    private static ServiceRepository instance;

    private MdmProfileRepoDb(Context context){
        // Only the application context is kept, so the long-lived instance does not hold on to the
        // Activity or Service that first called getInstance.
        context = context.getApplicationContext();
        MdmProfileDbHelper dbHelper = new MdmProfileDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    private MdmProfileCursor queryCursor(String whereClause, String []whereArgs){
        Cursor cursor = database.query("MDMProfiles", null, whereClause, whereArgs, null, null, null);
        return new MdmProfileCursor(cursor);
    }

    /**
     * The first call's context is used, and later calls return the same instance and ignore their
     * argument.
     */
    public static ServiceRepository getInstance(Context context){
        if (instance == null) {
            instance = new MdmProfileRepoDb(context);
        }
        return instance;
    }

    private void insert(MdmProfile profile){
        database.insert("MDMProfiles", null, toContentValues(profile));
    }

    private static ContentValues toContentValues(MdmProfile profile){
        ContentValues values = new ContentValues();
        values.put("segProfileId", profile.getProfileId());
        values.put("profileName", profile.getProfileName());
        values.put("profileDescription", profile.getProfileDescription());
        // Service type is stored as text, matching the String.valueOf argument used in the
        // serviceType = ? selections.
        values.put("serviceType", String.valueOf(profile.getServiceType()));
        values.put("modelNumber", profile.getModelNumber());
        values.put("deviceProductType", profile.getDeviceProductType());

        return values;
    }

    /**
     * Returns the number of rows whose segProfileId matched. saveServices reads 0 as not stored
     * yet and inserts instead.
     */
    public int update(MdmProfile profile){
        String profileId = profile.getProfileId();
        ContentValues values = toContentValues(profile);
        return database.update("MDMProfiles", values, "segProfileId = ?", new String[]{profileId});
    }

    @Override
    public MdmProfile findService(String profileId) {
        MdmProfileCursor cursor = queryCursor("segProfileId = ?", new String[]{profileId});

        try {
            // No match yields null, and when several rows share the id, only the first one
            // returned is read.
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.readProfile();
        }finally{
            cursor.close();
        }
    }

    @Override
    public List<MdmProfile> getServicesByType(int serviceType){
        List<MdmProfile> profiles = new ArrayList<>();
        MdmProfileCursor cursor = queryCursor("serviceType = ?", new String[]{String.valueOf(serviceType)});

        try {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                profiles.add(cursor.readProfile());
                cursor.moveToNext();
            }
        }finally{
            cursor.close();
        }

        return profiles;
    }

    @Override
    public void clearServices() {
        Log.d("KDA:MDMProfileRepo", "Deleting all profiles");
        database.delete("MDMProfiles", null, null);
    }

    @Override
    public void saveServices(List<MdmProfile> services, int serviceType) {
        List<MdmProfile> oldProfileList = getServicesByType(serviceType);

        // Sorts the caller's list in place, case-insensitively by name, so "beta", "Alpha" becomes
        // "Alpha", "beta".
        Collections.sort(services, new Comparator<MdmProfile>() {
            @Override
            public int compare(MdmProfile p1, MdmProfile p2) {
                return p1.getProfileName().toLowerCase().compareTo(p2.getProfileName().toLowerCase());
            }
        });

        // Order counts in this list comparison, and the stored rows come back with no ORDER BY, so
        // a match depends on storage order.
        boolean equal = services.equals(oldProfileList);

        if(!equal){
            Log.d("KDA:MDMProfileRepo", "Deleting profiles in db");
            database.delete("MDMProfiles", "serviceType = ?", new String[]{String.valueOf(serviceType)});
        }

        for(MdmProfile p: services){
            // After a delete, update still matches a row with the same segProfileId stored under
            // another service type and rewrites it there instead of inserting.
            if(update(p) == 0){
                insert(p);
            }
        }
    }
}
