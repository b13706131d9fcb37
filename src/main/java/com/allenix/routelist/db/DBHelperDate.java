/*
 * Records, per URL, when it was last sent in the separate "datesend.db" database, so downloads can
 * be throttled. checkTimeUrl allows a request on Wi-Fi, for a URL with no record, or when the
 * stored time is older than the given minutes and the connection counts as fast. setTimeUrl stores
 * the current time for a URL, and callers must call it themselves after sending for the throttle
 * to apply.
 */
package com.allenix.routelist.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

public class DBHelperDate extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "datesend.db";
    private static final String TABLE_NAME_DATE_SEND = "Datesend";

    private static final String COLUMN_url = "url";
    private static final String COLUMN_date_send = "date_send";

    private Context context;

    public DBHelperDate(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so each URL holds one timestamp, stored as milliseconds from
        // Date.getTime.
        db.execSQL(" CREATE TABLE " + TABLE_NAME_DATE_SEND
                + " (" + COLUMN_url + " TEXT PRIMARY KEY unique NOT NULL, "
                + COLUMN_date_send + " INTEGER "
                + ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_DATE_SEND);
        onCreate(db);
    }
    public void dropTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_DATE_SEND);
        onCreate(db);
    }

    public boolean checkTimeUrl(String url, int time) {

        // On Wi-Fi the table is not consulted at all.
        if (isWifi())
            return true;  // по Wi-Fi загрузку разрешаем всегда

        Date date = new Date();
        Long lDate = date.getTime();
        // time is in minutes. For example, 15 gives 900000 ms.
        int mSec = 1000 * 60 * time;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME_DATE_SEND, null,
                COLUMN_url + " = ?", new String[]{url}, null, null, null);
        boolean allowed = false;
        // With time 15 and a send 10 minutes ago, 600000 is not greater than 900000, so the
        // request is refused. An older record is also refused unless isFastConnection holds.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if ((lDate - cursor.getLong(cursor
                    .getColumnIndex(COLUMN_date_send))) > mSec && isFastConnection()) {
                allowed = true;
            } else {
                Log.e(">>>>DBHelper", "Запретили подгрузку " + url + "  " + ((lDate - cursor.getLong(cursor
                        .getColumnIndex(COLUMN_date_send))) / 1000) + " -  " + isFastConnection());
            }
        } else {
            // A URL never recorded is allowed regardless of connection speed.
            allowed = true;
        }
        cursor.close();
        // The database is closed after each check. The next call reopens it.
        db.close();
        return allowed;
    }

    private boolean isFastConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // On mobile networks, speed is judged by comparing the subtype numerically with the EDGE
        // constant, so it depends on the ordering of TelephonyManager's network type values.
        return activeNetInfo != null
                && activeNetInfo.isConnected()
                && (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI || activeNetInfo
                .getSubtype() > TelephonyManager.NETWORK_TYPE_EDGE);
    }

    private boolean isWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null
                && activeNetInfo.isConnected()
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void setTimeUrl(String url) {
        Date date = new Date();
        Long lDate = date.getTime();
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_url, url);
        values.put(COLUMN_date_send, lDate);
        // replace overwrites the previous timestamp for the same URL.
        db.replace(TABLE_NAME_DATE_SEND, null, values);
        db.close();
    }

    public void dropTime() {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "DROP TABLE IF EXISTS " + TABLE_NAME_DATE_SEND;
        db.execSQL(query);
        // Duplicates the schema from onCreate, so both must be kept in step.
        query = " CREATE TABLE " + TABLE_NAME_DATE_SEND
                + " (" + COLUMN_url + " TEXT PRIMARY KEY unique NOT NULL, "
                + COLUMN_date_send + " INTEGER "
                + ");";
        db.execSQL(query);
    }

}
