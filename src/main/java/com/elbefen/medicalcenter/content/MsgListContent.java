/*
 * A read-mostly snapshot of one conversation row. Every field is set once in the constructor, and
 * only the unread count can change afterwards, through setUnread, so a list badge can be updated
 * without rebuilding the object.
 */
package com.elbefen.medicalcenter.content;

/**
 * A conversation in the message list, from a MsgGroupList row.
 */
public class MsgListContent {

	private long id;
	// 0收件 1发件 2草稿 3正在发送
	private int type;
	private long time;
	private String name;
	// 会话成员id的JSON数组
	private String sendgroup;
	private String lastmessage;
	private String facepath;
	private int count;
	private int unread;

	public MsgListContent(long id, int type, long time, String name, String sendgroup,
			String lastmessage, String facepath, int count, int unread) {
		this.id = id;
		this.type = type;
		this.time = time;
		this.name = name;
		this.sendgroup = sendgroup;
		this.lastmessage = lastmessage;
		this.facepath = facepath;
		this.count = count;
		this.unread = unread;
	}

	public long getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public String getName() {
		return name;
	}

	public String getSendgroup() {
		return sendgroup;
	}

	public String getLastmessage() {
		return lastmessage;
	}

	public String getFacepath() {
		return facepath;
	}

	public int getCount() {
		return count;
	}

	public int getUnread() {
		return unread;
	}

	/**
	 * No range check: a negative value, or one larger than count, is stored as given.
	 */
	public void setUnread(int unread) {
		this.unread = unread;
	}
}
