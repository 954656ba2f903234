/*
 * Stores and reads news items in the AEDNews table through DBHelper. insertAEDNewsList adds a list
 * in one transaction, and queryAEDNews reads every row back as AEDNews objects in display order.
 * Each call opens and closes its own database handle. Failures are printed or logged and never
 * thrown to the caller.
 */
package com.ixdedex.net.aedhelpertw.tool;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixdedex.net.aedhelpertw.model.AEDNews;

import java.util.ArrayList;
import java.util.List;

public class AEDNewsDAO {
    Context context;

    public AEDNewsDAO(Context c) {
        context = c;
    }

    /**
     * Either every item is inserted or, if any bind or insert throws, none is, because the finally
     * block rolls the transaction back. Rows are only added: the method does no check for rows
     * that already exist.
     */
    public void insertAEDNewsList(List<AEDNews> aedList) {
        SQLiteDatabase newDB = null;
        try {
            DBHelper helper = new DBHelper(context);
            newDB = helper.getWritableDatabase();

            newDB.beginTransaction();

            String sql = "insert into AEDNews( aedNewsId, title, url, source, postDate, modifyNewsDate, sort ) values ( ?,?,?,?,?,?,? )";
            SQLiteStatement stat = newDB.compileStatement(sql);
            for (AEDNews aed : aedList) {
                stat.bindLong(1, aed.aedNewsId);
                // Text fields must be non-null, since bindString rejects null; one null aborts and
                // rolls back the whole list.
                stat.bindString(2, aed.title);
                stat.bindString(3, aed.url);
                stat.bindString(4, aed.source);
                stat.bindString(5, aed.postDate);
                stat.bindString(6, aed.modifyNewsDate);
                stat.bindLong(7, aed.sort);
                stat.execute();
            }
            stat.close();

            newDB.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (newDB != null) {
                newDB.endTransaction();
                newDB.close();
            }
        }
    }

    public List<AEDNews> queryAEDNews() {
        SQLiteDatabase newDB = null;
        List<AEDNews> aedList = new ArrayList<AEDNews>();

        try{
            DBHelper helper = new DBHelper(context);
            newDB = helper.getWritableDatabase();

            // Ordered by sort ascending, then by postDate descending: rows with sort 0 come before
            // sort 1, and among equal sort values the larger postDate comes first.
            String strSQL = "SELECT * FROM AEDNews ORDER BY sort, postDate DESC ";

            Cursor cursor = newDB.rawQuery(strSQL, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AEDNews aed = new AEDNews();
                        // Column indexes are looked up by name on every row; the id column is
                        // never read, so id stays 0.
                        aed.aedNewsId = cursor.getInt(cursor.getColumnIndex("aedNewsId"));
                        aed.title = cursor.getString(cursor.getColumnIndex("title"));
                        aed.url = cursor.getString(cursor.getColumnIndex("url"));
                        aed.source = cursor.getString(cursor.getColumnIndex("source"));
                        aed.postDate = cursor.getString(cursor.getColumnIndex("postDate"));
                        aed.modifyNewsDate = cursor.getString(cursor.getColumnIndex("modifyNewsDate"));
                        aed.sort = cursor.getInt(cursor.getColumnIndex("sort"));
                        aedList.add(aed);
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

        // Empty, never null, when the table has no rows or the database could not be opened.
        return aedList;
    }
}
