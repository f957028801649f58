package com.elbefen.medicalcenter.helper;

import android.content.Context;
import android.database.Cursor;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Look-ups on the main server that several screens share. Each runs on the caller's thread.
 */
public class GetDataFunction {

	/**
	 * Fills ApplicationApp.baijiaxing, the surname to index letter map ({"王":"W",...}), with
	 * ["get_baijiaxing"] on the given connected socket (a new connection when null).
	 */
	public static void get_BaiJiaXing(Context context, Socket socket) {
		try {
			JSONArray arr = new JSONArray();
			arr.put("get_baijiaxing");
			String data = readGzip(context, socket, arr);
			if (data != null) {
				ApplicationApp.baijiaxing = new JSONObject(data.substring(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the tool app list with ["get_toollist", uid, scode] and writes its JSON text,
	 * serialized as one String, to the private file toollist.inf that AddTools_Activity reads.
	 * Returns whether the list was written.
	 */
	public static boolean get_toolAppList(Context context, Socket socket) {
		try {
			JSONArray arr = new JSONArray();
			arr.put("get_toollist");
			arr.put(ApplicationApp.selfId + "");
			arr.put(ApplicationApp.securitycode);
			String data = readGzip(context, socket, arr);
			if (data == null) {
				return false;
			}
			// Parsed first so that a broken reply leaves the stored list as it was.
			JSONArray list = new JSONArray(data.substring(1));
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(
					"toollist.inf", Context.MODE_PRIVATE));
			try {
				out.writeObject(list.toString());
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Fetches the members of the account's conversations who have no MsgUserInf row and stores
	 * them. Returns the ids now known, or null when nobody was missing.
	 */
	public static JSONArray getUnknowUserInf(Context context) {
		Set<String> ids = new LinkedHashSet<String>();
		Cursor c = ApplicationApp.db.rawQuery("select usergroupid from MsgGroupList where username=?",
				new String[] { ApplicationApp.accountName });
		try {
			if (c.moveToFirst()) {
				do {
					try {
						JSONArray group = new JSONArray(c.getString(0));
						for (int i = 0; i < group.length(); i++) {
							ids.add(group.getString(i));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		JSONArray all = new JSONArray();
		for (String id : ids) {
			all.put(id);
		}
		Cursor known = ApplicationApp.mamsDB.quaryUserInId(all.toString(), true);
		try {
			if (known.moveToFirst()) {
				do {
					ids.remove(String.valueOf(known.getLong(known.getColumnIndex("id"))));
				} while (known.moveToNext());
			}
		} finally {
			known.close();
		}
		if (ids.isEmpty()) {
			return null;
		}
		JSONArray unknown = new JSONArray();
		for (String id : ids) {
			unknown.put(id);
		}
		ApplicationApp.msgDispose.managerUnknowUser(unknown, null);
		JSONArray found = new JSONArray();
		Cursor stored = ApplicationApp.mamsDB.quaryUserInId(unknown.toString(), true);
		try {
			if (stored.moveToFirst()) {
				do {
					found.put(stored.getLong(stored.getColumnIndex("id")));
				} while (stored.moveToNext());
			}
		} finally {
			stored.close();
		}
		return found;
	}

	/** Fetches the profile of user uid and stores it in MsgUserInf. */
	public static void getUserInf(String uid) {
		JSONArray ids = new JSONArray();
		ids.put(uid);
		ApplicationApp.msgDispose.managerUnknowUser(ids, null);
	}

	/* 发送 regzip 命令，返回以"+"开头的结果，出错返回 null */
	private static String readGzip(Context context, Socket socket, JSONArray arr) {
		byte[] result = ElbefenSocket.GZIPReadLineSocket(ApplicationApp.ipAdd,
				ApplicationApp.port, socket, "regzip " + arr.toString(), 40000);
		if (result == null) {
			return null;
		}
		String data = CheckData.CheckStrReturn(
				DataDispose.decompressionByteToStringGZIP(result), context);
		if (data == null || !data.startsWith("+")) {
			return null;
		}
		return data;
	}
}
