package com.elbefen.mynciclib.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * 客户端标识(clientid)表的ContentProvider，数据存放在自己的SQLite数据库中
 */
public class Provider extends ContentProvider {
	public static final String AUTHORITY = "com.elbefen.mynciclib.db.Provider";
	private static final String DATABASE_NAME = "mynciclib_provider.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "person";

	private static final int PERSONS = 1;
	private static final int PERSON_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, TABLE, PERSONS);
		MATCHER.addURI(AUTHORITY, TABLE + "/#", PERSON_ID);
	}

	public static final class PersonColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/" + TABLE);
		public static final String CLIENTID = "clientid";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.elbefen.person";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.elbefen.person";
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + PersonColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT," + PersonColumns.CLIENTID
					+ " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/** The selection limited to the row of an item uri, its id passed as an argument. */
	private static String whereOf(Uri uri, String selection) {
		switch (MATCHER.match(uri)) {
		case PERSONS:
			return selection;
		case PERSON_ID:
			return PersonColumns._ID + "=?"
					+ (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] argsOf(Uri uri, String[] selectionArgs) {
		if (MATCHER.match(uri) != PERSON_ID)
			return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = uri.getLastPathSegment();
		for (int i = 0; i < n; i++)
			args[i + 1] = selectionArgs[i];
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(TABLE, projection,
				whereOf(uri, selection), argsOf(uri, selectionArgs), null, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case PERSONS:
			return PersonColumns.CONTENT_TYPE;
		case PERSON_ID:
			return PersonColumns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != PERSONS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		if (id < 0)
			return null;
		Uri itemUri = ContentUris.withAppendedId(PersonColumns.CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(itemUri, null);
		return itemUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(TABLE,
				whereOf(uri, selection), argsOf(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(TABLE, values,
				whereOf(uri, selection), argsOf(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
