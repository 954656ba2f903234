/*
 * Opens database.db at version 1 and, when the file is first created, makes the AED detail, AED
 * news and appConfig tables. An upgrade reruns the same creation.
 */
package com.ixdedex.net.aedhelpertw.tool;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "database.db";
    public static final String tableName = "AEDDetail";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // aedId is UNIQUE ON CONFLICT REPLACE, so inserting a row whose aedId already exists
        // deletes the old row and stores the new one (with a new id) instead of failing. The news
        // table does the same on aedNewsId.
        db.execSQL("CREATE TABLE IF NOT EXISTS AEDDetail (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "aedId INTEGER UNIQUE ON CONFLICT REPLACE, placeName TEXT, placeLat REAL, placeLng REAL, "
                + "placeAddress TEXT, placeCategory TEXT, website TEXT, placeDesc TEXT, placePicUrl TEXT, "
                + "locationName TEXT, locationLat REAL, locationLng REAL, locationDesc TEXT, locationOpen INTEGER, "
                + "locationTime TEXT, locationPicUrl TEXT, source INTEGER, verify INTEGER, modifyDate TEXT, "
                + "isActive INTEGER, placePhone TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS AEDNews (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "aedNewsId INTEGER UNIQUE ON CONFLICT REPLACE, title TEXT, url TEXT, source TEXT, "
                + "postDate TEXT, modifyNewsDate TEXT, sort INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS appConfig (appKey TEXT PRIMARY KEY, appValue TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every statement uses IF NOT EXISTS, so an upgrade only adds missing tables; existing
        // tables keep their old columns.
        onCreate(db);
    }
}
