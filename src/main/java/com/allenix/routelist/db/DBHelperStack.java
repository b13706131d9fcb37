/*
 * Persists a queue of entries, each holding a method, a URL and a body, in its own SQLite
 * database. setStack appends an entry. getStack picks the next one. deleteStack removes an entry
 * by its dbid once it has been handled. checkNoStackUrl lets a caller check whether a URL is
 * already queued before adding it.
 */
package com.allenix.routelist.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelperStack extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "stack.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME_STACK = "Stack";
    private static final String COLUMN_DBID = "dbid";
    private static final String COLUMN_method = "method";
    private static final String COLUMN_url = "url";
    private static final String COLUMN_body = "body";

    public DBHelperStack(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = " CREATE TABLE " + TABLE_NAME_STACK +
                " (" + COLUMN_DBID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_url + " TEXT, " +
                COLUMN_method + " TEXT, " +
                COLUMN_body + " TEXT " +
                ");";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_STACK);
        onCreate(db);
    }

    /**
     * dbStack.dbid is ignored; SQLite assigns a new one.
     */
    public void setStack(DBStack dbStack) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_url, dbStack.url);
        values.put(COLUMN_method, dbStack.method);
        values.put(COLUMN_body, dbStack.body);

        db.insert(TABLE_NAME_STACK, null, values);
        db.close();
    }

    public DBStack getStack() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorts by method descending, then dbid ascending, and takes one row. So "PUT" rows come
        // before "POST", which come before "GET", and within one method the oldest row comes
        // first.
        Cursor cursor = db.query(TABLE_NAME_STACK, null, null, null, null, null, COLUMN_method+" DESC, "+COLUMN_DBID, "1");
        // When the table is empty, the returned object keeps dbid 0 and null fields, which callers
        // can test for.
        DBStack dbStack = new DBStack();
        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                dbStack.dbid = cursor.getLong(cursor.getColumnIndex(COLUMN_DBID));
                dbStack.url = cursor.getString(cursor.getColumnIndex(COLUMN_url));
                dbStack.method = cursor.getString(cursor.getColumnIndex(COLUMN_method));
                dbStack.body = cursor.getString(cursor.getColumnIndex(COLUMN_body));
            } finally {
                cursor.close();
                db.close();
            }
        } else {
            cursor.close();
            db.close();
        }
        return dbStack;
    }
    /**
     * Returns true when no row has exactly this URL.
     */
    public Boolean checkNoStackUrl(String url) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Limited to one row because only existence matters.
        Cursor cursor = db.query(TABLE_NAME_STACK, null, DBHelperStack.COLUMN_url + " = ?", new String[]{url}, null, null, null, "1");
        boolean ret = true;
        if (cursor.getCount() > 0) ret = false;

        cursor.close();
        db.close();
        return ret;
    }

    public void deleteStack(Long dbid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the row with this dbid. A dbid that matches nothing has no effect.
        db.execSQL("DELETE FROM " + TABLE_NAME_STACK + " WHERE " + COLUMN_DBID + "='" + dbid + "'");
    }

    /**
     * Discards every queued entry and recreates an empty table.
     */
    public void dropTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_STACK);
        onCreate(db);
    }
}
