/*
 * Keeps a SQLite log of text entries in its own database. Each entry is stamped with the current
 * time and prefixed with a short marker for the network state. log() writes one row. getLog()
 * reads every row back as one HTML-style string with a bold timestamp and a <br> after each line.
 * clearLog() and dropTable() both leave an empty table. The Context given to the constructor is
 * kept so connectionInfo() can ask the ConnectivityManager for the network state on every write.
 */
package com.allenix.routelist.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;

import java.util.Date;

public class DBHelperLog extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "log.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME_LOG = "Log";
    private static final String COLUMN_DBID = "dbid";
    private static final String COLUMN_date = "date";
    private static final String COLUMN_txt = "txt";
    private Context context;

    public DBHelperLog(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // dbid is AUTOINCREMENT, so it keeps insertion order. The date column is declared TEXT,
        // but log() stores epoch milliseconds in it and getLog() reads them back with getLong.
        String sql = " CREATE TABLE " + TABLE_NAME_LOG +
                " (" + COLUMN_DBID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_date + " TEXT, " +
                COLUMN_txt + " TEXT " +
                ");";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored log row instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LOG);
        onCreate(db);
    }

    public void dropTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LOG);
        onCreate(db);
    }

    /**
     * Builds the prefix. It is "N" when there is no active network. Otherwise it is "+" or "-" for
     * connected or not, then the type, a dot, the subtype and "|". For example, a connected
     * network with type 1 and subtype 0 gives "+1.0|".
     */
    private String connectionInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String ret = "N";
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            ret = "";
            if (activeNetwork.isConnected()) {
                ret += "+";
            } else {
                ret += "-";
            }
            ret += activeNetwork.getType() + "." + activeNetwork.getSubtype() + "|";
        }
        return ret;
    }

    public void log(String txt) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Stored as milliseconds since the epoch.
        values.put(COLUMN_date, new Date().getTime());
        values.put(COLUMN_txt, connectionInfo() + txt);

        db.insert(TABLE_NAME_LOG, null, values);
    }

    public String getLog() {
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no ORDER BY, so the row order is whatever SQLite returns.
        Cursor cursor = db.query(TABLE_NAME_LOG, null, null, null, null, null, null);
        StringBuilder string = new StringBuilder();
        Date date = new Date();
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    // One Date object is reused for every row instead of allocating one per row.
                    date.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_date)));
                    // Each row becomes "dbid | <b>day/month hour:min:sec</b> | prefix+text<br>",
                    // with the prefix written earlier by connectionInfo().
                    string
                            .append(cursor.getLong(cursor.getColumnIndex(COLUMN_DBID)))
                            .append(" | <b>")
                            .append(DateFormat.format("dd/MM kk:mm:ss", date))
                            .append("</b> | ")
                            .append(cursor.getString(cursor.getColumnIndex(COLUMN_txt)))
                            .append("<br>");
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        // Returns an empty string when the table has no rows.
        return string.toString();
    }

    public void clearLog() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Repeats the schema inline instead of calling onCreate. If columns change, keep both
        // definitions in step.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LOG);
        db.execSQL(" CREATE TABLE " + TABLE_NAME_LOG +
                " (" + COLUMN_DBID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_date + " TEXT, " +
                COLUMN_txt + " TEXT );");
    }
}
