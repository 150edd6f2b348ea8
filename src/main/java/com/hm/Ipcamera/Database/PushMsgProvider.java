/*
 * Keeps push messages in one SQLite table and serves them through a content provider reached by
 * PUSH_MESSAGE_RUI. onCreate only builds the open helper, so the database file and table are made
 * on the first query, insert or delete that asks the helper for a database. Query, insert and
 * delete all work on the same table whatever the URI's path, and they pass the caller's selection
 * through as given. Insert and delete then call notifyChange on the URI, so cursors that query
 * registered, and any other observers, see the change.
 */
package com.hm.Ipcamera.Database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The stored push messages (push_notification_table), shared between PushService, which runs in
 * its own process, and the alarm list. Every change notifies the URI's observers.
 */
public class PushMsgProvider extends ContentProvider {

	public static final String AUTHORITY = "ipcamera.pushmsg.feed";
	/**
	 * Callers pass this to the resolver; its last segment is the table name, but the methods below
	 * never read the path.
	 */
	public static final Uri PUSH_MESSAGE_RUI = Uri.parse("content://" + AUTHORITY + "/"
			+ DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME);

	private static final String DB_NAME = "pushmsg.db";
	private static final int DB_VERSION = 1;

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The autoincrement key gives every insert a larger _id than any row before it,
				// which is what lets readers sort newest first with "_id DESC".
				db.execSQL("create table if not exists " + DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME
						+ " (" + DBDefine.Field._ID + " integer primary key autoincrement, "
						+ DBDefine.Field.MESSAGE + " text, " + DBDefine.Field.SN + " text, "
						+ DBDefine.Field.CHANNEL + " text, " + DBDefine.Field.TIME + " text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// There is no group-by or having; a null projection returns every column and a null
		// selection returns every row.
		Cursor c = mHelper.getReadableDatabase().query(DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME,
				projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor is tied to the caller's URI, so the notifyChange calls in insert and delete
		// mark it as changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME,
				null, values);
		// Observers are notified even when the insert returned -1, and that -1 is still appended
		// to the returned URI.
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME,
				selection, selectionArgs);
		// The notification goes out even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
