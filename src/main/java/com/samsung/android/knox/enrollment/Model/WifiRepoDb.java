/*
 * Keeps saved Wi-Fi networks in SQLite through one lazily created instance, treating row order as
 * most-recent-first. save and moveToFront copy every row, empty the table, insert the given
 * config, then reinsert the copies, so the given config becomes the first row. getConfigString
 * turns one stored network, found by findBySsid, into a connection string via WifiUtils.
 */
package com.samsung.android.knox.enrollment.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.knox.enrollment.Model.db.WifiConfigCursor;
import com.samsung.android.knox.enrollment.Model.db.WifiDbHelper;
import com.samsung.android.knox.enrollment.Utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite-backed WifiRepo over table WifiTable; save and moveToFront rebuild the whole table.
 */
public class WifiRepoDb implements WifiRepo {

    private SQLiteDatabase database;

    private static WifiRepo instance;

    private WifiRepoDb(Context context) {
        // Only the application context is kept, so the shared instance does not hold the first
        // caller's Activity.
        context = context.getApplicationContext();
        WifiDbHelper dbHelper = new WifiDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    private WifiConfigCursor queryCursor(String whereClause, String[] whereArgs) {
        Cursor cursor = database.query(
                "WifiTable",
                null, // Columns - null selects all columns
                whereClause,
                whereArgs,
                null, // groupBy
                null, // having
                null  // orderBy
        );

        return new WifiConfigCursor(cursor);
    }

    /**
     * The first call's context is used, and no locking guards creation.
     */
    public static WifiRepo getInstance(Context context) {
        if (instance == null) {
            instance = new WifiRepoDb(context);
        }
        return instance;
    }

    private static ContentValues toContentValues(WifiConfig wifiConfig) {
        ContentValues values = new ContentValues();
        values.put("ssid", wifiConfig.getSsid());
        values.put("password", wifiConfig.getPassword());
        values.put("securityType", String.valueOf(wifiConfig.getSecurityType()));

        return values;
    }

    @Override
    public void clear() {
        database.delete("WifiTable", null, null);
    }

    @Override
    public void save(WifiConfig config) {
        ContentValues values = toContentValues(config);
        List<WifiConfig> tmpList = new ArrayList<>();

        // Rows are copied before clear because clear deletes everything. Unlike moveToFront, an
        // existing entry with the same SSID is not removed from the copy.
        tmpList.addAll(getAll());
        clear();
        database.insert("WifiTable", null, values);

        for (WifiConfig wc : tmpList) {
            database.insert("WifiTable", null, toContentValues(wc));
        }

    }

    @Override
    public void deleteBySsid(String ssid) {
        database.delete("WifiTable", "ssid = ?", new String[]{ssid});
    }

    @Override
    public String getConfigString(String ssid) {
        WifiConfig wifiConfig = findBySsid(ssid);

        if (wifiConfig != null) {
            String securityType = "NONE";
            // Codes map 1 to WEP, 2 to WPA and any other value to NONE, and the password is
            // escaped before the string is built.
            switch (wifiConfig.getSecurityType()) {
                case 1:
                    securityType = "WEP";
                    break;
                case 2:
                    securityType = "WPA";
                    break;
            }

            return WifiUtils.generateWifiInfoString(wifiConfig.getSsid(), wifiConfig.getEscapedPassword(), securityType);
        } else {
            // No stored network with that SSID gives null.
            return null;
        }
    }

    @Override
    public List<WifiConfig> getAll() {
        List<WifiConfig> configList = new ArrayList<>();
        // No ORDER BY is given, so the front-first order set by save and moveToFront depends on
        // SQLite returning rows in insertion order.
        WifiConfigCursor cursor = queryCursor(null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                configList.add(cursor.readWifiConfig());
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return configList;
    }

    @Override
    public void moveToFront(WifiConfig config){
        ContentValues values = toContentValues(config);
        List<WifiConfig> tmpList = new ArrayList<>();

        tmpList.addAll(getAll());
        // remove uses WifiConfig.equals, so the stored entry with the same SSID is dropped
        // whatever its password. For example, [A, B, C] with C moved gives [C, A, B], and C's row
        // takes the passed config's password and type.
        tmpList.remove(config);

        clear();

        database.insert("WifiTable", null, values);
        for (WifiConfig wc : tmpList) {
            database.insert("WifiTable", null, toContentValues(wc));
        }
    }

    public WifiConfig findBySsid(String ssid) {
        WifiConfigCursor cursor = queryCursor("ssid = ?", new String[]{ssid});

        try {
            // Returns null when no row matches, and only the first matching row is read.
            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            return cursor.readWifiConfig();
        } finally {
            cursor.close();
        }
    }
}
