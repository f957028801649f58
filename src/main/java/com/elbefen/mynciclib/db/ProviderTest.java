/*
 * Inserts one row with a clientid into a content provider and reads that row back by its _id,
 * logging each result under the testdb tag. test() chains the two calls, so the id that insert
 * returns drives the lookup.
 */
package com.elbefen.mynciclib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class ProviderTest {
	private Context context;
	private String TAG="testdb";
	public ProviderTest(Context con) {
		this.context = con;
	}
	public void test(){
		int id=insert("qqxladcid");
		query(id);
	}

	public int insert(String clientid){
		ContentValues values=new ContentValues();
		values.put("clientid", clientid);
		Uri uri=context.getContentResolver().insert(Provider.PersonColumns.CONTENT_URI, values);
		Log.i(TAG, "insert uri="+ uri);
		// The new row's id is the last path segment of the returned uri; an empty segment is
		// logged as a failure and not parsed.
		String idstr=uri==null?null:uri.getLastPathSegment();
		if(TextUtils.isEmpty(idstr)){
			Log.i(TAG, "insert failure!");
			return -1;
		}else{
			Log.i(TAG, "insert success! the id is "+ idstr);
		}	
		return Integer.parseInt(idstr);
	}
	public void query(int id){
		// The id is bound as a string selection argument, and only the clientid column is
		// requested. When the insert failed, test() still passes -1 here unchanged.
		Cursor c=context.getContentResolver().query(Provider.PersonColumns.CONTENT_URI, new String[]{"clientid"}, "_id=?", new String[]{id+""}, null);
		if(c!=null&&c.moveToFirst()){
			String clientid=c.getString(c.getColumnIndexOrThrow("clientid"));
			Log.i(TAG, "clientid="+clientid);
		}else{
			Log.i(TAG, "query failure!");
		}
		if(c!=null){
			c.close();
		}
		
	}
}
