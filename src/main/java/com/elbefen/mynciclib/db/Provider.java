/*
 * Keeps client ids in a table named "person" inside its own SQLite database file, reached through
 * the content URI built from AUTHORITY. A DatabaseHelper is made when the provider is created, but
 * the database is opened only on the first query or insert. Inserts return a URI with the new row
 * id and notify observers, and cursors from query are tied to the query URI, so a cursor opened on
 * CONTENT_URI can be refreshed after an insert.
 */
package com.elbefen.mynciclib.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 客户端标识(clientid)表的ContentProvider，数据存放在自己的SQLite数据库中
 */
public class Provider extends ContentProvider {
	public static final String AUTHORITY = "com.elbefen.mynciclib.db.Provider";
	private static final String DATABASE_NAME = "mynciclib_provider.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "person";

	public static final class PersonColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/" + TABLE);
		public static final String CLIENTID = "clientid";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.elbefen.person";
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// With AUTOINCREMENT, SQLite never hands out the _ID of a deleted row again, so ids
			// only grow.
			db.execSQL("CREATE TABLE " + TABLE + " (" + PersonColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT," + PersonColumns.CLIENTID
					+ " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and every stored client id before the table is
			// created again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		// Only the helper is built here, so creating the provider does no disk work; the database
		// file is created or opened on the first getReadableDatabase or getWritableDatabase call.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The URI is not parsed, so a query on an item URI such as .../person/5 still searches the
		// whole table with only the given selection.
		Cursor c = helper.getReadableDatabase().query(TABLE, projection,
				selection, selectionArgs, null, null, sortOrder);
		// Registers the cursor for change notifications on the query URI, so a notifyChange on
		// that URI or one below it, such as the one insert sends, can refresh it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return PersonColumns.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and that failure is
		// reported to the caller as a null URI.
		if (id < 0)
			return null;
		Uri itemUri = ContentUris.withAppendedId(PersonColumns.CONTENT_URI, id);
		// Notifies on the item URI; observers on CONTENT_URI that also watch descendant URIs
		// receive it as well.
		getContext().getContentResolver().notifyChange(itemUri, null);
		return itemUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
