/*
 * Key/value settings store in a single SQLite table. The key is the primary key, so each key holds
 * one value. Writes replace any earlier value.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteRunner extends SQLiteOpenHelper {
    private static final String TAG = "SQLiteRunner";
    private static final String DB_NAME = "yhh.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "yhh_config";
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + " (key text primary key,value text not null);";

    private SQLiteDatabase db;

    public SQLiteRunner(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);

        // Opening the database here creates the table through onCreate on first use, so get and
        // add can run at once.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public String get(String key) {
        String result = null;

        try{
            // The key is passed as a bound argument, not formatted into the SQL text.
            Cursor cursor = db.rawQuery(String.format("select value from %s where key=?", TABLE_NAME), new String[]{key,});

            String tempValue = null;
            while (cursor.moveToNext()) {
                // The primary key allows one row per key; if more rows come back, the first value
                // is kept.
                if(tempValue != null){
                    Log.e(TAG, "The key contains more than one value.");
                    break;
                }

                tempValue = cursor.getString(cursor.getColumnIndex("value"));
                result = tempValue;
            }

            cursor.close();
        }catch(Exception e){
            Log.e(TAG, "get error", e);
        }

        // A missing key or a failed query gives "", so callers never receive null.
        if( result == null )
            result = "";

        return result;
    }

    public void add(String key, String value) {
        try{
            // "replace into" inserts a new row or overwrites the row with the same key. A null
            // value breaks the not-null rule, so the write is only logged.
            db.execSQL(String.format("replace into %s(key,value)values(?,?)", TABLE_NAME),
                    new Object[]{key,value});
        }catch(Exception e){
            Log.e(TAG, "add error", e);
        }
    }
}
