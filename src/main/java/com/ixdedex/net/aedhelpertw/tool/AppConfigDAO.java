/*
 * Reads and updates key/value settings in the appConfig table through DBHelper, opening and
 * closing a database handle on every call. Errors are logged or printed and never reach the
 * caller.
 */
package com.ixdedex.net.aedhelpertw.tool;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class AppConfigDAO {
    Context context;

    public AppConfigDAO(Context c) {
        context = c;
    }

    /**
     * Returns the appValue for appKey, or the empty string when no row matches or the database
     * fails to open. If several rows match, the last one read wins.
     */
    public String queryAppValue(String appKey) {
        SQLiteDatabase newDB = null;
        String appValue = "";

        try{
            DBHelper helper = new DBHelper(context);
            newDB = helper.getWritableDatabase();

            String strSQL = "SELECT appValue FROM appConfig\t " +
                    "where (appKey = ? ) ";

            // String.valueOf turns a null key into the text null, so a null key matches only a row
            // whose key is that literal text.
            Cursor cursor = newDB.rawQuery(strSQL, new String[] { String.valueOf(appKey) });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        appValue = cursor.getString(cursor.getColumnIndex("appValue"));
                    } while (cursor.moveToNext());

                }
                cursor.close();
            }
        }
        catch(SQLiteException se )
        {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        }finally {
            if (newDB != null)
                newDB.close();
        }

        return appValue;
    }

    public void updateAppConfig(String appKey, String appValue)
    {
        SQLiteDatabase newDB = null;
        try {
            DBHelper helper = new DBHelper(context);
            newDB = helper.getWritableDatabase();
            newDB.beginTransaction();
            // Changes existing rows only: when no row has this key, nothing is written and no
            // error is raised.
            String sql = "UPDATE appConfig SET appValue = ? WHERE appKey = ?";
            SQLiteStatement stat = newDB.compileStatement(sql);
            // String.valueOf stores a null value as the text null and matches a null key the same
            // way, since bindString does not accept null.
            stat.bindString(1, String.valueOf(appValue));
            stat.bindString(2, String.valueOf(appKey));
            stat.execute();
            stat.close();

            newDB.setTransactionSuccessful();
        } catch(Exception e){
            e.printStackTrace();
        }finally {
            if (newDB != null) {
                newDB.endTransaction();
                newDB.close();
            }
        }
    }
}
