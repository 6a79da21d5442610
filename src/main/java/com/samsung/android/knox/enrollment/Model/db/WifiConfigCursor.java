/*
 * Wraps a cursor over WifiTable and builds a WifiConfig from the current row's ssid, password and
 * securityType columns, each looked up by name.
 */
package com.samsung.android.knox.enrollment.Model.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.samsung.android.knox.enrollment.Model.WifiConfig;

public class WifiConfigCursor extends CursorWrapper {
  public WifiConfigCursor(Cursor cursor) {
    super(cursor);
  }

  /**
   * Reads only the current row, so the caller must move the cursor onto a row first.
   */
  public WifiConfig readWifiConfig() {
    String ssid = getString(getColumnIndex("ssid"));
    String password = getString(getColumnIndex("password"));
    int securityType = getInt(getColumnIndex("securityType"));
    return new WifiConfig(ssid, password, securityType);
  }
}
