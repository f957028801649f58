/*
 * Wraps a DBHelper so SQL statements and raw queries on its database run one at a time per
 * instance.
 */
package com.elbefen.medicalcenter.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBDispose
{

	DBHelper helper = null;

	public DBDispose(Context cxt)
	{
		this.helper = new DBHelper(cxt);
	}

	public DBDispose(Context cxt, int version)
	{
		this.helper = new DBHelper(cxt, version);
	}

	/* 执行SQL语句 ,加了排他锁*/
	public void execSQL(String sql)
	{

		synchronized (this)
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL(sql);
		}

	}

	/* sql查询*/
	public Cursor querySQL(String sql)
	{
		// The Cursor is returned after the lock is released, and this method never closes it, so
		// closing is left to the caller.
		synchronized (this)
		{
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cur = db.rawQuery(sql, new String[]
			{});

			return cur;
		}

	}
}
