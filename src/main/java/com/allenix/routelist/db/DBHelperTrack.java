/*
 * Stores track data strings in SQLite so they can be read back one at a time. setTrack appends a
 * row, getTrack returns the oldest row, and deleteTrack removes a row by dbid. A static flag
 * shared by all instances marks a database operation in progress. A call that finds the flag set
 * schedules itself again on a new Timer instead of waiting: after 100 ms for setTrack and
 * getTrack, 1000 ms for deleteTrack. The synchronized methods lock only their own instance, so the
 * static flag is what coordinates separate instances.
 */
package com.allenix.routelist.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class DBHelperTrack extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "track.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME_TRACK = "Track";
    private static final String COLUMN_DBID = "dbid";
    private static final String COLUMN_data = "data";
    private static final String TAG = "--DBHelperTrack-- ";

    // Set while a database operation is running; busy callers retry later on a timer.
    private static Boolean semaphore;

    public DBHelperTrack(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The first instance initialises the flag to false. Later instances leave its current
        // value alone.
        if(semaphore==null){
            Log.d(TAG,"if(semaphore==null){");
            semaphore=false;
        }else{
            Log.d(TAG,"}else{"+semaphore);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = " CREATE TABLE " + TABLE_NAME_TRACK +
                " (" + COLUMN_DBID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_data + " TEXT " +
                ");";
        db.execSQL(sql);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_TRACK);
        onCreate(db);
    }

    public synchronized void setTrack(final String data) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_data, data);

        if (semaphore){
            Log.d(TAG,"DBTrack getTrack semaphore closed");
            Timer timer = new Timer();
            // The retry runs on the Timer's own thread, and cancelling the timer after one run
            // lets that thread end.
            timer.schedule(new TimerTask() {
                public void run() {
                    setTrack(data);
                    timer.cancel();
                }
            }, 100);
        }else {
            // The flag is set before opening the database. The finally block below clears it again
            // even if the insert throws.
            semaphore=true;
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                db.insert(TABLE_NAME_TRACK, null, values);
            }finally {
                db.close();
                semaphore=false;
            }
        }
    }

    public synchronized DBTrack getTrack() {
        DBTrack dbTrack = new DBTrack();
        // When busy, this returns an empty DBTrack at once (dbid 0, data null). The result of the
        // scheduled retry is discarded.
        if (semaphore){
            Log.d(TAG,"DBTrack getTrack semaphore closed");
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    getTrack();
                    timer.cancel();
                }
            }, 100);
        }else {
            semaphore=true;
            SQLiteDatabase db = this.getReadableDatabase();
            // The seventh argument is orderBy, so "1" sorts by the first column, dbid. The first
            // row is therefore the oldest. There is no row limit.
            Cursor cursor = db.query(TABLE_NAME_TRACK, null, null, null, null, null, "1");
            if (cursor.getCount() > 0) {
                try {
                    cursor.moveToFirst();
                    dbTrack.dbid = cursor.getLong(cursor.getColumnIndex(COLUMN_DBID));
                    dbTrack.data = cursor.getString(cursor.getColumnIndex(COLUMN_data));
                } finally {
                    cursor.close();
                    db.close();
                    // Cleared on every path out of the read so later calls are not stuck retrying.
                    semaphore = false;
                }
            } else {
                cursor.close();
                db.close();
                semaphore = false;
            }
        }
        return dbTrack;
    }

    /**
     * Uses a one-second retry delay instead of the 100 ms used by the other two methods.
     */
    public synchronized void deleteTrack(final Long dbid) {
        if (semaphore){
            Log.d(TAG,"DBTrack deleteTrack semaphore closed");
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    deleteTrack(dbid);
                    timer.cancel();
                }
            }, 1000);
        }else {
            semaphore = true;
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // Deletes the row with this dbid. A dbid that matches nothing has no effect.
                db.execSQL("DELETE FROM " + TABLE_NAME_TRACK + " WHERE " + COLUMN_DBID + "='" + dbid + "'");
            } finally {
                db.close();
                semaphore = false;
            }
        }
    }

    /**
     * Does not check or set the shared flag, so it can run during another operation.
     */
    public void dropTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_TRACK);
        onCreate(db);
    }
}
