package com.elbefen.medicalcenter.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.content.MsgSendContent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's database access over the medicalcenter.db that ApplicationApp opens.
 *
 * Tables (rows of the chat tables belong to the account in column username):
 * MsgUserInf: one profile per id (the app reads a profile by id alone), the columns of
 * ContactsListContent; username is the account that last stored it.
 * MsgGroupList: one conversation per (username, usergroupid), usergroupid being the sorted JSON
 * array of member ids; messagetype 0 received, 1 sent, 2 draft, 3 sending; modify 1 shows
 * groupname instead of the members' names.
 * MsgList: one message, id is the message id, groupid the MsgGroupList id; sendtype -1 received,
 * -2 received broadcast read by clicking its link, 1 and 5 sent, 2 failed, 3 sending; isread 0 read,
 * otherwise unread; other is a JSON object (alarm-level, smid).
 * MsgContent: the parts of a message (id is the message id), type text, html, pos, file, tuya,
 * voice, write or broadcast.
 * FileInf: the file of a message (id is the message id) with its transfer position and the
 * server's temporary upload name.
 * alarms: the schedule alarms (see schedule.Alarms).
 */
public class MCDBDispose {

	private SQLiteDatabase db;

	public MCDBDispose(SQLiteDatabase db) {
		this.db = db;
	}

	/** The account the chat rows belong to. */
	private static String account() {
		return ApplicationApp.accountName;
	}

	/* 建表 */
	public void createTable() {
		synchronized (this) {
			db.execSQL("create table if not exists MsgUserInf(username text not null default '',"
					+ "id integer not null,letter text,phone text,loginname text,groupname text,"
					+ "groupid integer,rolename text,roleid integer,faceurl text,sex text,"
					+ "workphone text,birthday text,address text,qq text,email text,remark text,"
					+ "hash text,primary key(id))");
			db.execSQL("create table if not exists MsgGroupList(id integer primary key autoincrement,"
					+ "username text not null default '',groupname text default '',"
					+ "lastmessage text default '',lastmessagetime integer default 0,"
					+ "messagecount integer default 0,messagetype integer default 0,"
					+ "usergroupid text not null,modify integer default 0,"
					+ "unreadcount integer default 0,other text default '')");
			db.execSQL("create table if not exists MsgList(id integer primary key autoincrement,"
					+ "username text not null default '',groupid integer not null,"
					+ "filehas integer default 0,time integer default 0,fromid integer,"
					+ "retype text default '',sendtype integer default -1,"
					+ "isread integer default 0,other text default '')");
			db.execSQL("create table if not exists MsgContent(_id integer primary key autoincrement,"
					+ "id integer not null,username text not null default '',content text,"
					+ "encode text default '',type text,other text default '')");
			db.execSQL("create table if not exists FileInf(_id integer primary key autoincrement,"
					+ "id integer not null,username text not null default '',type text,"
					+ "fileid text,filesize integer default 0,sendpos integer default 0,"
					+ "endpos integer default 0,filename text,tempname text default '',"
					+ "path text,other text default '')");
			db.execSQL("create table if not exists alarms(_id integer primary key autoincrement,"
					+ "oid integer default 0,enabled integer default 0,hour integer,"
					+ "minutes integer,daysofweek integer default 0,repeattype text default 'no',"
					+ "repeatday integer default 0,repeatmonth integer default 0,"
					+ "starttime text,endtime text,alarmtime integer default 0,"
					+ "vibrate integer default 1,message text default '',alert text default '',"
					+ "creator integer default 0)");
		}
	}

	/* 执行SQL语句 */
	public void execSQL(String sql) {
		synchronized (this) {
			db.execSQL(sql);
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		synchronized (this) {
			db.execSQL(sql, bindArgs);
		}
	}

	/* sql查询 */
	public Cursor querySQL(String sql) {
		synchronized (this) {
			return db.rawQuery(sql, null);
		}
	}

	/**
	 * The MsgUserInf rows whose id is in the JSON array (numbers or numeric strings); with
	 * onlyAccount, only the logged-in account's rows.
	 */
	public Cursor quaryUserInId(String idJsonArray, boolean onlyAccount) {
		synchronized (this) {
			JSONArray ids;
			try {
				ids = new JSONArray(idJsonArray);
			} catch (JSONException e) {
				ids = new JSONArray();
			}
			StringBuilder marks = new StringBuilder();
			String[] args = new String[ids.length() + (onlyAccount ? 1 : 0)];
			for (int i = 0; i < ids.length(); i++) {
				marks.append(i == 0 ? "?" : ",?");
				args[i] = ids.optString(i);
			}
			String sql = "select * from MsgUserInf where id in (" + marks + ")";
			if (onlyAccount) {
				sql += " and username=?";
				args[ids.length()] = account();
			}
			return db.rawQuery(sql, args);
		}
	}

	/**
	 * Writes the conversation of sendGroupJson (created with groupName when it is new) with its
	 * last message, time and messageType; with addUnread its unread count grows by unread. The
	 * message count is kept by insertMsgList. Returns the conversation id.
	 */
	public long insertMsgGroupList(String sendGroupJson, long lastMessageTime,
			String lastMessage, int messageType, String groupName, int unread,
			boolean addUnread) {
		synchronized (this) {
			String user = account();
			long id = findGroup(user, sendGroupJson);
			if (id == -1) {
				ContentValues values = new ContentValues();
				values.put("username", user);
				values.put("groupname", groupName);
				values.put("lastmessage", lastMessage);
				values.put("lastmessagetime", lastMessageTime);
				values.put("messagecount", 0);
				values.put("messagetype", messageType);
				values.put("usergroupid", sendGroupJson);
				values.put("modify", 0);
				values.put("unreadcount", addUnread ? unread : 0);
				values.put("other", "");
				return db.insert("MsgGroupList", null, values);
			}
			db.execSQL("update MsgGroupList set lastmessage=?,lastmessagetime=?,messagetype=?,"
					+ "unreadcount=unreadcount+? where id=?", new Object[] { lastMessage,
					lastMessageTime, messageType, addUnread ? unread : 0, id });
			return id;
		}
	}

	/**
	 * Adds a message to conversation groupId; a received one (negative sendType) is unread.
	 * Returns the message id, -1 on failure.
	 */
	public long insertMsgList(long groupId, int fileHas, long time, long fromId,
			String retype, String sendType, String other) {
		synchronized (this) {
			int sendtype = Integer.parseInt(sendType);
			ContentValues values = new ContentValues();
			values.put("username", account());
			values.put("groupid", groupId);
			values.put("filehas", fileHas);
			values.put("time", time);
			values.put("fromid", fromId);
			values.put("retype", retype);
			values.put("sendtype", sendtype);
			values.put("isread", sendtype < 0 ? 1 : 0);
			values.put("other", other);
			long id = db.insert("MsgList", null, values);
			db.execSQL("update MsgGroupList set messagecount=(select count(*) from MsgList"
					+ " where groupid=?) where id=?", new Object[] { groupId, groupId });
			return id;
		}
	}

	/** Adds a part (text, a JSON description of a file, voice...) to message msgId. */
	public void insertMsgContent(long msgId, String content, String encode, String type,
			String other) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("id", msgId);
			values.put("username", account());
			values.put("content", content);
			values.put("encode", encode);
			values.put("type", type);
			values.put("other", other);
			db.insert("MsgContent", null, values);
		}
	}

	/** Records the file of message msgId, stored at path, with its transfer position. */
	public void insertFileInf(long msgId, String type, String fileId, long fileSize,
			int sendPos, long endPos, String fileName, String tempName, String path,
			String other) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("id", msgId);
			values.put("username", account());
			values.put("type", type);
			values.put("fileid", fileId);
			values.put("filesize", fileSize);
			values.put("sendpos", sendPos);
			values.put("endpos", endPos);
			values.put("filename", fileName);
			values.put("tempname", tempName);
			values.put("path", path);
			values.put("other", other);
			db.insert("FileInf", null, values);
		}
	}

	/** Deletes the conversation with its messages, their parts and files. */
	public boolean deleteMsgGroup(String sendGroupJson) {
		synchronized (this) {
			String user = account();
			try {
				db.beginTransaction();
				try {
					long id = findGroup(user, sendGroupJson);
					if (id != -1) {
						String[] args = new String[] { String.valueOf(id), user };
						db.execSQL("delete from MsgContent where id in (select id from MsgList"
								+ " where groupid=? and username=?)", args);
						db.execSQL("delete from FileInf where id in (select id from MsgList"
								+ " where groupid=? and username=?)", args);
						db.delete("MsgList", "groupid=? and username=?", args);
						db.delete("MsgGroupList", "id=? and username=?", args);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Deletes message msgId of conversation groupId; the conversation then shows newLastMsg as
	 * its last message, or none when it is null.
	 */
	public void deleteOneMsg(long msgId, long groupId, MsgSendContent newLastMsg) {
		synchronized (this) {
			String user = account();
			String[] args = new String[] { String.valueOf(msgId), user };
			db.delete("MsgContent", "id=? and username=?", args);
			db.delete("FileInf", "id=? and username=?", args);
			db.delete("MsgList", "id=? and username=?", args);
			String last = "";
			if (newLastMsg != null) {
				last = lastMessageText(newLastMsg);
				db.execSQL("update MsgGroupList set lastmessagetime=? where id=? and username=?",
						new Object[] { newLastMsg.getTime(), groupId, user });
			}
			db.execSQL("update MsgGroupList set lastmessage=?,"
					+ "messagecount=(select count(*) from MsgList where groupid=? and username=?),"
					+ "unreadcount=(select count(*) from MsgList where groupid=? and username=? and isread!=0)"
					+ " where id=? and username=?", new Object[] { last, groupId, user, groupId,
					user, groupId, user });
		}
	}

	/**
	 * A conversation the server lists: created when missing, otherwise its time moves forward to
	 * the server's.
	 */
	public void synchronizationMsgGroupId(String sendGroupJson, long time) {
		synchronized (this) {
			String user = account();
			long id = findGroup(user, sendGroupJson);
			if (id == -1) {
				ContentValues values = new ContentValues();
				values.put("username", user);
				values.put("groupname", "");
				values.put("lastmessage", "");
				values.put("lastmessagetime", time);
				values.put("messagecount", 0);
				values.put("messagetype", 0);
				values.put("usergroupid", sendGroupJson);
				values.put("modify", 0);
				values.put("unreadcount", 0);
				values.put("other", "");
				db.insert("MsgGroupList", null, values);
			} else {
				db.execSQL("update MsgGroupList set lastmessagetime=? where id=? and lastmessagetime<?",
						new Object[] { time, id, time });
			}
		}
	}

	private long findGroup(String user, String sendGroupJson) {
		Cursor c = db.rawQuery("select id from MsgGroupList where username=? and usergroupid=?",
				new String[] { user, sendGroupJson });
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/* 会话列表上显示的最后一条消息，与收到消息时写入的一样 */
	private static String lastMessageText(MsgSendContent msg) {
		String type = msg.getMsgtype();
		if ("pos".equals(type)) {
			return "位置";
		} else if ("file".equals(type)) {
			return "文件";
		} else if ("tuya".equals(type)) {
			return "涂鸦";
		} else if ("voice".equals(type)) {
			return "声音";
		} else if ("write".equals(type)) {
			return "手写";
		} else if ("broadcast".equals(type)) {
			return "通知";
		}
		return msg.getContent() == null ? "" : msg.getContent();
	}
}
