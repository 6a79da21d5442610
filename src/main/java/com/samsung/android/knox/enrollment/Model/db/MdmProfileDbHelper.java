/*
 * Opens the BES.db SQLite database and owns the schema of its MDMProfiles table. Android calls
 * onCreate on the first open and onUpgrade when the stored version is below VERSION. Both paths
 * end in createProfilesTable, so a fresh install and an upgraded one get the same layout.
 */
package com.samsung.android.knox.enrollment.Model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MdmProfileDbHelper extends SQLiteOpenHelper {

  /**
   * Raising this number makes the next open run onUpgrade, which drops the table and recreates it
   * empty, losing every stored profile.
   */
  private static final int VERSION = 4;
  private static final String DATABASE_NAME = "BES.db";
  private Context context;

  public MdmProfileDbHelper(Context context) {
    super(context, DATABASE_NAME, null, VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    createProfilesTable(db);
  }

  private void createProfilesTable(SQLiteDatabase db){
    Log.d("KDA:MDMProfileDBHelper", "onCreate: Creating profiles table");
    // Columns other than _id are declared without types, so SQLite keeps whatever type each insert
    // supplies.
    db.execSQL("create table MDMProfiles( _id integer primary key autoincrement, segProfileId, "
        + "profileName, profileDescription, serviceType, modelNumber, deviceProductType)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d("KDA:MDMProfileDBHelper", "onUpgrade: Deleting old tables and databases");
    // Upgrade throws data away instead of migrating it: older tables are dropped, the separate
    // suggestions.db file is deleted and the profiles table is rebuilt empty. Any exception is
    // only logged, so onUpgrade still returns normally.
    try {
      db.execSQL("DROP TABLE IF EXISTS " + "MDMPTable");
      db.execSQL("DROP TABLE IF EXISTS " + "DeviceTypes");
      db.execSQL("DROP TABLE IF EXISTS " + "Devices");
      db.execSQL("DROP TABLE IF EXISTS " + "Tokens");
      db.execSQL("DROP TABLE IF EXISTS " + "MDMProfiles");

      context.deleteDatabase("suggestions.db");
      createProfilesTable(db);
    }
    catch (Exception e){
      Log.e("KDA:MDMProfileDBHelper", "onUpgrade exception" + e.getMessage());
    }
  }
}
