/*
 * Opens the wifi.db SQLite database that holds saved Wi-Fi networks in WifiTable. Android calls
 * onCreate the first time the file is opened.
 */
package com.samsung.android.knox.enrollment.Model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WifiDbHelper extends SQLiteOpenHelper {

  private static final int VERSION = 1;
  private Context context;

  public WifiDbHelper(Context context) {
    super(context, "wifi.db", null, VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    createWifiTable(db);
  }

  private void createWifiTable(SQLiteDatabase db){
    Log.d("KDA:WifiDBHelper", "onCreate: Creating wifi table");
    // "if not exists" makes a repeated call harmless, and the untyped columns keep whatever type
    // is inserted.
    db.execSQL("create table if not exists WifiTable( _id integer primary key autoincrement, ssid, "
            + "password, securityType)");
  }

  /**
   * Empty, so raising VERSION alone would leave the existing table and rows exactly as they are.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

}
