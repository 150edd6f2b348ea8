/*
 * Singleton SQLite helper for ipcamera.db. open() must run before insert, delete, query or update,
 * because these use the db field directly. close() clears that field so a later open() reopens the
 * database. Rows are matched by username.
 */
package com.hm.Ipcamera.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    // Database
    private static final String DB_NAME = "ipcamera.db";

    /**
     * Raising this number makes onUpgrade run on existing installs.
     */
    private static final int DB_VERSION = 1;

    private static DBHelper self = null;

    private static final Object mSync = new Object();
    
    // SQLiteDatabase
    private SQLiteDatabase db = null;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists userinfo_table "
                + "(_id integer primary key,username text, password text, issaved INTEGER, savetime LONG)");
        db.execSQL("create table if not exists push_setting_table "
                + "(_id integer primary key,username text, isopen INTEGER, isforall INTEGER, sn TEXT, starttime LONG, endtime LONG, choice INTEGER,savetime LONG)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops both tables and recreates them empty, so stored users and settings are
        // lost.
        db.execSQL("DROP TABLE IF EXISTS userinfo_table");
        db.execSQL("DROP TABLE IF EXISTS push_setting_table");
        onCreate(db);
    }

    /**
     * Only the context from the first call is kept; later contexts are ignored.
     */
    public static DBHelper getInstance(Context context) {
        synchronized (mSync) {
            if (self == null) {
                self = new DBHelper(context);
            }
        }
        return self;
    }

    /**
     * Does nothing if the database is already open, so the read or write mode from the first call
     * stays until close().
     */
    public void open(boolean isOnlyRead) {
        if (db == null) {
            if (isOnlyRead) {
                db = this.getReadableDatabase();
            } else {
                db = this.getWritableDatabase();
            }
        }
    }

    public long insert(String table_name, ContentValues cv) {
        return db.insert(table_name, null, cv);
    }

    public int deleteByName(String table_name, String username) {
        // String.valueOf turns a null username into the text "null", which is then matched
        // literally.
        return db.delete(table_name, "username=?", new String[] { String.valueOf(username) });
    }

    public Cursor queryByName(String table_name, String username) {
        return db.query(table_name, null, "username=?", new String[] { String.valueOf(username) }, null, null, null);
    }

    public Cursor queryAllBySaveTimeDESC(String table_name) {
        Cursor ret = null;
        // Returns null rather than failing when open() has not been called.
        if (db != null) {
            ret = db.query(table_name, null, null, null, null, null, "savetime DESC");
        }
        return ret;
    }

    public int updateByName(String table_name, ContentValues cv, String username) {
        return db.update(table_name, cv, "username=?", new String[] { String.valueOf(username) });
    }

    @Override
    public void close() {
        // Uses the same lock as getInstance.
        synchronized (mSync) {
            if (db != null) {
                db.close();
                db = null;
            }
        }
    }
}
