/*
 * Writes AEDModel records into the AEDDetail table of the database opened through DBHelper, either
 * many in one transaction or one at a time. Both methods open their own handle and close it before
 * returning. Neither reports failure to the caller: errors are printed or logged and the call just
 * returns. Column order in each SQL text must match the order in which the values are bound.
 */
package com.ixdedex.net.aedhelpertw.tool;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixdedex.net.aedhelpertw.model.AEDModel;

import java.util.List;

public class AEDDetailDAO {
    Context context;

    public AEDDetailDAO(Context c) {
        context = c;
    }

    /**
     * All rows go in or none do. Any exception skips setTransactionSuccessful, so endTransaction
     * in the finally block rolls back every insert made so far. An empty list commits an empty
     * transaction.
     */
    public void insertBatchAED(List<AEDModel> aedList) {
        SQLiteDatabase newDB = null;
        try {
            DBHelper helper = new DBHelper(context);
            newDB = helper.getWritableDatabase();

            newDB.beginTransaction();

            String sql = "insert into AEDDetail( aedId, placeName, placeLat, placeLng, placeAddress, placeCategory, " +
                    "website, placeDesc, placePicUrl, locationName, locationLat, locationLng, locationDesc, " +
                    "locationOpen, locationTime, locationPicUrl, source, verify, modifyDate, isActive, " +
                    "placePhone ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Compiled once and rebound for each row, so the SQL is parsed a single time for the
            // whole batch.
            SQLiteStatement stat = newDB.compileStatement(sql);
            for (AEDModel aed : aedList) {
                stat.bindLong(1, aed.aedId);
                // bindString rejects null, so every text field except placePhone must be set. A
                // null here throws, and the whole batch is rolled back.
                stat.bindString(2, aed.placeName);
                stat.bindDouble(3, aed.placeLat);
                stat.bindDouble(4, aed.placeLng);
                stat.bindString(5, aed.placeAddress);
                stat.bindString(6, aed.placeCategory);
                stat.bindString(7, aed.website);
                stat.bindString(8, aed.placeDesc);
                stat.bindString(9, aed.placePicUrl);
                stat.bindString(10, aed.locationName);
                stat.bindDouble(11, aed.locationLat);
                stat.bindDouble(12, aed.locationLng);
                stat.bindString(13, aed.locationDesc);
                // Booleans are stored as 1 or 0 because SQLite has no boolean type.
                stat.bindLong(14, aed.locationOpen ? 1 : 0);
                stat.bindString(15, aed.locationTime);
                stat.bindString(16, aed.locationPicUrl);
                stat.bindLong(17, aed.source);
                stat.bindLong(18, aed.verify ? 1 : 0);
                stat.bindString(19, aed.modifyDate);
                stat.bindLong(20, aed.isActive ? 1 : 0);
                // placePhone is the only text field checked for null; a missing phone is stored as
                // SQL NULL.
                if (aed.placePhone == null) {
                    stat.bindNull(21);
                } else {
                    stat.bindString(21, aed.placePhone);
                }
                // Every one of the 21 indexes is rebound before each execute, so no value carries
                // over from the previous row.
                stat.execute();
            }
            stat.close();

            newDB.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (newDB != null) {
                // Runs whether or not the loop finished; unless the success mark above was set,
                // this undoes the batch.
                newDB.endTransaction();
                newDB.close();
            }
        }
    }

    /**
     * Inserts one record without an explicit transaction. Only SQLiteException is caught, so other
     * runtime exceptions reach the caller, though the finally block still closes the database.
     */
    public void insertSingleAED(AEDModel aed) {
        SQLiteDatabase newDB = null;
        try{
            DBHelper helper = new DBHelper(context);
            newDB = helper.getWritableDatabase();

            StringBuffer InsertCmd = new StringBuffer();
            InsertCmd.append("INSERT INTO AEDDetail ( aedId, placeName, placeLat, placeLng, placeAddress, ");
            InsertCmd.append("placeCategory, website, placeDesc, placePicUrl, locationName, locationLat, ");
            InsertCmd.append("locationLng, locationDesc, locationOpen, locationTime, locationPicUrl, ");
            InsertCmd.append("source, verify, modifyDate, isActive, placePhone ) ");
            InsertCmd.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");

            // text values are bound as strings, a null one becoming the text "null"
            Object[] bindArgs = new Object[] {
                    aed.aedId,
                    String.valueOf(aed.placeName),
                    aed.placeLat,
                    aed.placeLng,
                    String.valueOf(aed.placeAddress),
                    String.valueOf(aed.placeCategory),
                    String.valueOf(aed.website),
                    String.valueOf(aed.placeDesc),
                    String.valueOf(aed.placePicUrl),
                    String.valueOf(aed.locationName),
                    aed.locationLat,
                    aed.locationLng,
                    String.valueOf(aed.locationDesc),
                    (aed.locationOpen? 1 : 0),
                    String.valueOf(aed.locationTime),
                    String.valueOf(aed.locationPicUrl),
                    String.valueOf(aed.source),
                    (aed.verify? 1 : 0),
                    String.valueOf(aed.modifyDate),
                    (aed.isActive? 1 : 0),
                    String.valueOf(aed.placePhone)
            };

            // Unlike the batch insert, source is bound here in its text form, for example 3
            // becomes "3".
            newDB.execSQL(InsertCmd.toString(), bindArgs);
        }
        catch(SQLiteException se )
        {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        }finally {
            if (newDB != null)
                newDB.close();
        }
    }
}
