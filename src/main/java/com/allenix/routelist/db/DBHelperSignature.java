/*
 * Stores one data string per id in its own SQLite database. A second save for the same id replaces
 * the first. clearSignature prunes rows whose id is not in the route list held in default
 * SharedPreferences under "sm_routs". It marks every row, unmarks the listed ids, then deletes
 * what stays marked, all inside one transaction. saveSignature and getSignature close the database
 * after each call; the cleanup and drop paths leave it open.
 */
package com.allenix.routelist.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelperSignature extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "signature.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME_SIGNATURE = "Signature";
    private static final String COLUMN_id = "id";
    private static final String COLUMN_data = "data";
    private static final String COLUMN_del = "del";
    private static final String TAG = "--DBHelperSignature-- ";
    private Context context;

    public DBHelperSignature(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, which is what lets replace() in saveSignature overwrite an
        // existing row. The del column only holds the "T"/"F" mark used during cleanup.
        String sql = " CREATE TABLE " + TABLE_NAME_SIGNATURE +
                " (" + COLUMN_id + " TEXT PRIMARY KEY unique NOT NULL, " +
                COLUMN_data + " TEXT NOT NULL, " +
                COLUMN_del + " TEXT " +
                ");";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SIGNATURE);
        onCreate(db);
    }

    public void saveSignature(String id, String data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_id, id);
        values.put(COLUMN_data, data);
        // New or re-saved rows start unmarked.
        values.put(COLUMN_del, "F");
        // replace() removes any existing row with the same id, then inserts this one.
        db.replace(TABLE_NAME_SIGNATURE, null, values);
        db.close();
    }

    public String getSignature(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME_SIGNATURE, null, DBHelperSignature.COLUMN_id + " = ?", new String[]{id}, null, null, null);
        // Stays "" when no row matches. A stored empty string looks the same to the caller.
        String data = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            data = cursor.getString(cursor.getColumnIndex(DBHelperSignature.COLUMN_data));
        }
        cursor.close();
        db.close();
        return data;
    }

    public void clearSignature() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // The transaction commits only if the helper returns true. Any exception inside it
            // makes it return false, so endTransaction rolls back the marks and the delete
            // together.
            if (clearSignatureTrans(db)) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    // Deletes every signature whose id is not among the stored routes.
    private boolean clearSignatureTrans(SQLiteDatabase db) {
        try {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            // With no preference set, the default has an empty routs array. Nothing is then
            // unmarked, so every row is deleted.
            JSONObject sm_routs = new JSONObject(sPref.getString("sm_routs", "{\"routs\":[]}"));
            JSONArray routs = sm_routs.getJSONArray("routs");
            // Mark phase: flag every row for deletion first.
            db.execSQL("UPDATE " + TABLE_NAME_SIGNATURE + " SET " + COLUMN_del + " ='T'");
            JSONObject tmp;
            for (int i = 0; i < routs.length(); i++) {
                tmp = routs.getJSONObject(i);
                Log.d(TAG, "====   - " + tmp.getString("id"));
                // Unmark each route id. An id with no row changes nothing. A route object without
                // "id" makes getString throw, which rolls back the whole cleanup.
                db.execSQL("UPDATE " + TABLE_NAME_SIGNATURE + " SET " + COLUMN_del + " ='F' WHERE " + COLUMN_id + "=?",
                        new Object[]{tmp.getString("id")});
            }
            // Sweep phase: remove rows still marked.
            db.execSQL("DELETE FROM " + TABLE_NAME_SIGNATURE + " WHERE " + COLUMN_del + "='T'");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Discards every stored signature and recreates an empty table.
     */
    public void dropTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SIGNATURE);
        onCreate(db);
    }

}
