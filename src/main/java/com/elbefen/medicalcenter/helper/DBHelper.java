package com.elbefen.medicalcenter.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens medicalcenter.db for DBDispose, with the tables MCDBDispose creates.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "medicalcenter.db";

	public DBHelper(Context context) {
		this(context, 1);
	}

	public DBHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		new MCDBDispose(db).createTable();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables are only ever added, so a newer version creates the missing ones.
		new MCDBDispose(db).createTable();
	}
}
