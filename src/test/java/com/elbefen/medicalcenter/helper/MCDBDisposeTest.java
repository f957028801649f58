/*
 * Exercises MCDBDispose on a fresh in-memory SQLite database for each test. createTable builds the
 * tables, and the database is closed after the test. The helpers write and read the way the app's
 * screens do. A received message is a conversation row in MsgGroupList, plus a MsgList row and a
 * MsgContent row that share the message id. Conversations are read back with the conversation
 * list's own query. ApplicationApp.accountName is set before anything is written, because every
 * query here filters on that account. Results are checked through raw SQL counts and cursors.
 */
package com.elbefen.medicalcenter.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.content.MsgSendContent;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tables MCDBDispose creates, filled and read the way the app's screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MCDBDisposeTest {

	private SQLiteDatabase db;
	private MCDBDispose mamsDB;
	// No one is logged in here, so the rows belong to account "".
	private static final String ACCOUNT = "";

	@Before
	public void open() {
		// Set before the tables and rows are made, so inserts and the username filter in
		// conversations() agree.
		ApplicationApp.accountName = ACCOUNT;
		// A null path gives an in-memory database that disappears when it is closed.
		db = SQLiteDatabase.create(null);
		mamsDB = new MCDBDispose(db);
		mamsDB.createTable();
	}

	@After
	public void close() {
		db.close();
	}

	/** As MsgDispose stores a received one-part text message. */
	private long receive(String group, long from, long time, String text) {
		// For a group that already has a conversation, this updates that row rather than adding
		// one, which is why two messages leave a single row with a message count of 2. The
		// returned id links the message row.
		long groupId = mamsDB.insertMsgGroupList(group, time, text, 0, "", 1, true);
		// The "-1" argument comes back as sendtype -1 in the message row.
		long msgid = mamsDB.insertMsgList(groupId, 0, time, from, "", "-1", "{\"alarm-level\":\"1\"}");
		// The content row takes the message's id, which is the key the join on l.id=c.id uses.
		mamsDB.insertMsgContent(msgid, text, "", "text", "");
		return msgid;
	}

	/** MsgListPage.querySQL's query. */
	private Cursor conversations() {
		// Conversations with unread messages sort first, then the newest last message.
		return mamsDB.querySQL("SELECT * from MsgGroupList  where username='" + ACCOUNT
				+ "'  order by unreadcount desc,lastmessagetime desc ");
	}

	private int count(String sql) {
		// Reads the first column of the first row, so the query must return at least one row.
		Cursor c = mamsDB.querySQL(sql);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void createsEveryTable() {
		// A second call must not add or fail on existing tables, and each name appears once in
		// sqlite_master.
		mamsDB.createTable(); // a second start keeps the tables
		for (String table : new String[] { "MsgUserInf", "MsgGroupList", "MsgList", "MsgContent",
				"FileInf", "alarms" }) {
			assertEquals(table, 1, count("select count(*) from sqlite_master where type='table' and name='"
					+ table + "'"));
		}
	}

	@Test
	public void conversationsReadBackAsMsgListPageOrdersThem() throws Exception {
		receive("[\"3\",\"9\"]", 3, 1000000L, "hello");
		receive("[\"3\",\"9\"]", 3, 2000000L, "again");
		receive("[\"3\",\"5\",\"9\"]", 5, 3000000L, "group news");
		// conversation read: its unread count is cleared as MsgSendAdapter does
		mamsDB.execSQL("update MsgGroupList set unreadcount=0 where usergroupid='[\"3\",\"5\",\"9\"]'");

		Cursor c = conversations();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("[\"3\",\"9\"]", c.getString(c.getColumnIndex("usergroupid")));
		assertEquals("again", c.getString(c.getColumnIndex("lastmessage")));
		assertEquals(2000000L, c.getLong(c.getColumnIndex("lastmessagetime")));
		assertEquals(2, c.getInt(c.getColumnIndex("messagecount")));
		assertEquals(2, c.getInt(c.getColumnIndex("unreadcount")));
		assertEquals(0, c.getInt(c.getColumnIndex("messagetype")));
		assertEquals(0, c.getInt(c.getColumnIndex("modify")));
		// Kept for the message query below.
		long groupId = c.getLong(c.getColumnIndex("id"));
		c.moveToNext();
		assertEquals("group news", c.getString(c.getColumnIndex("lastmessage")));
		c.close();

		// MsgList and MsgContent join on the shared id, ordered by time, so "hello" comes first.
		Cursor m = mamsDB.querySQL("select * from MsgList l, MsgContent c where l.id=c.id and l.groupid="
				+ groupId + " order by l.time");
		assertEquals(2, m.getCount());
		m.moveToFirst();
		assertEquals("hello", m.getString(m.getColumnIndex("content")));
		assertEquals(-1, m.getInt(m.getColumnIndex("sendtype")));
		assertTrue(m.getInt(m.getColumnIndex("isread")) != 0);
		m.close();
	}

	@Test
	public void contactsAreFoundByTheirIds() {
		// 18 values in column order. The id is the number 9.
		Object[] row = new Object[] { ACCOUNT, 9L, "W", "139", "王五", "", "", "", "", "/face/9.png",
				"1", "", "", "", "", "", "", "" };
		String replace = "replace into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,"
				+ "rolename,roleid,faceurl,sex,workphone,birthday,address,qq,email,remark,hash)"
				+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		mamsDB.execSQL(replace, row);
		// replace on an existing contact overwrites that row, so contact 9 exists once.
		mamsDB.execSQL(replace, row); // the same contact again replaces it
		mamsDB.execSQL("replace into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,sex,workphone,birthday,address,qq,email,remark,hash) values('','3','L','138','李三','','','','','/face/3.png','','','','','','','','')");

		// The ids mix the string "3", the number 9 and the absent 7. Two rows match, so both forms
		// find a contact and a missing id is simply skipped.
		Cursor c = mamsDB.quaryUserInId(new JSONArray().put("3").put(9L).put(7L).toString(), true);
		assertEquals(2, c.getCount());
		c.close();
		c = mamsDB.quaryUserInId("[9]", true);
		c.moveToFirst();
		assertEquals("王五", c.getString(c.getColumnIndex("loginname")));
		assertEquals("/face/9.png", c.getString(c.getColumnIndex("faceurl")));
		c.close();
	}

	@Test
	public void serverConversationsAreAddedOnce() {
		receive("[\"3\",\"9\"]", 3, 1000000L, "hello");
		// Syncing an existing conversation raises its last time to 5000000 but keeps its last
		// message.
		mamsDB.synchronizationMsgGroupId("[\"3\",\"9\"]", 5000000L);
		// A new conversation from the server, given twice, is added only once.
		mamsDB.synchronizationMsgGroupId("[\"3\",\"7\"]", 4000000L);
		mamsDB.synchronizationMsgGroupId("[\"3\",\"7\"]", 4000000L);

		Cursor c = conversations();
		assertEquals(2, c.getCount());
		c.moveToFirst(); // the one with an unread message first
		assertEquals("[\"3\",\"9\"]", c.getString(c.getColumnIndex("usergroupid")));
		assertEquals(5000000L, c.getLong(c.getColumnIndex("lastmessagetime")));
		assertEquals("hello", c.getString(c.getColumnIndex("lastmessage")));
		c.moveToNext();
		assertEquals("[\"3\",\"7\"]", c.getString(c.getColumnIndex("usergroupid")));
		// A conversation added by sync has no messages yet.
		assertEquals(0, c.getInt(c.getColumnIndex("messagecount")));
		c.close();
	}

	@Test
	public void deletesOneMessageThenTheConversation() {
		String group = "[\"3\",\"9\"]";
		long first = receive(group, 3, 1000000L, "hello");
		long second = receive(group, 3, 2000000L, "again");
		// The file row is keyed by the second message's id, and deleting that message removes it
		// as well.
		mamsDB.insertFileInf(second, "block", "abc.txt", 10, 0, 10, "a.txt", "", "/files/abc.txt", "");
		Cursor g = conversations();
		g.moveToFirst();
		long groupId = g.getLong(g.getColumnIndex("id"));
		g.close();

		// The message that becomes the conversation's latest once the second is gone. Its text and
		// time are written back to the conversation row.
		MsgSendContent last = new MsgSendContent(first, "3", -1, "text", 1000000L, new JSONArray(),
				"", "", group, "hello", 0, 0, "", "", 1, "");
		mamsDB.deleteOneMsg(second, groupId, last);
		assertEquals(0, count("select count(*) from MsgList where id=" + second));
		assertEquals(0, count("select count(*) from MsgContent where id=" + second));
		assertEquals(0, count("select count(*) from FileInf where id=" + second));
		g = conversations();
		g.moveToFirst();
		assertEquals("hello", g.getString(g.getColumnIndex("lastmessage")));
		assertEquals(1000000L, g.getLong(g.getColumnIndex("lastmessagetime")));
		assertEquals(1, g.getInt(g.getColumnIndex("messagecount")));
		// Both the message count and the unread count fall from 2 to 1.
		assertEquals(1, g.getInt(g.getColumnIndex("unreadcount")));
		g.close();

		// With no message left, null stands for no last message. The conversation keeps an empty
		// last message and a count of 0, and is not removed.
		mamsDB.deleteOneMsg(first, groupId, null);
		g = conversations();
		g.moveToFirst();
		assertEquals("", g.getString(g.getColumnIndex("lastmessage")));
		assertEquals(0, g.getInt(g.getColumnIndex("messagecount")));
		g.close();

		receive(group, 3, 3000000L, "once more");
		// Removing the whole conversation returns true and deletes its messages and their contents
		// as well.
		assertTrue(mamsDB.deleteMsgGroup(group));
		Cursor c = conversations();
		assertFalse(c.moveToFirst());
		c.close();
		assertEquals(0, count("select count(*) from MsgList"));
		assertEquals(0, count("select count(*) from MsgContent"));
	}
}
