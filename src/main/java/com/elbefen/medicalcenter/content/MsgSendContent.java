/*
 * Holds one chat message as a serializable record, covering identity, direction, type, time,
 * recipients, text, attached-file data, read state and an extra string. Everything is set by one
 * constructor and then read or replaced through getters and setters; there is no logic.
 */
package com.elbefen.medicalcenter.content;

import java.io.Serializable;

import org.json.JSONArray;

public class MsgSendContent implements Serializable{

	/**
	 * Fixed version id; serialized copies can only be read back by a class declaring the same
	 * value.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String fromid;
	// 聊天对象的组信息
	private JSONArray address;
	// 显示在消息界面上的聊天标题
	private String name;
	// 消息类型
	private String msgtype;
	// 消息发送或接收类型 0发送 1接收
	private int sendtype;
	// 发送的时间
	private long time;
	// 发送的内容
	private String content;
	// 发送信息携带的文件标头
	private int filehas;
	private int filesize;

	private String retype;

	private String sendgroup;

	private String facepath;

	private String encode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	public int getSendtype() {
		return sendtype;
	}

	public void setSendtype(int sendtype) {
		this.sendtype = sendtype;
	}

	// 是否已读 0未读 1已读
	private int isread;
	// 其他信息
	private String mlother;

	/**
	 * Parameter order differs from field order, with sendtype and msgtype before time and address,
	 * and retype and sendgroup before content; several parameters share a type, so a wrong order
	 * compiles and silently swaps values.
	 */
	public MsgSendContent(long id, String fromid, int sendtype,
			String msgtype, long time, JSONArray address, String name,
			String retype, String sendgroup, String content, int filehas,
			int filesize, String facepath, String encode, int isread,
			String mlother) {
		this.id = id;
		this.fromid = fromid;
		this.address = address;
		this.name = name;
		this.msgtype = msgtype;
		this.sendtype = sendtype;
		this.time = time;
		this.content = content;
		this.filehas = filehas;
		this.filesize = filesize;
		this.retype = retype;
		this.sendgroup = sendgroup;
		this.facepath = facepath;
		this.encode = encode;
		this.isread = isread;
		this.mlother = mlother;
	}

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public long getId() {
		return id;
	}

	public String getFromid() {
		return fromid;
	}

	public void setFromid(String fromid) {
		this.fromid = fromid;
	}

	public int getFilehas() {
		return filehas;
	}

	public void setFilehas(int filehas) {
		this.filehas = filehas;
	}

	public int getFilesize() {
		return filesize;
	}

	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSendgroup() {
		return sendgroup;
	}

	public String getFacepath() {
		return facepath;
	}

	public void setFacepath(String facepath) {
		this.facepath = facepath;
	}

	public void setSendgroup(String sendgroup) {
		this.sendgroup = sendgroup;
	}

	public JSONArray getAddress() {
		return address;
	}

	public void setAddress(JSONArray address) {
		this.address = address;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRetype() {
		return retype;
	}

	public void setRetype(String retype) {
		this.retype = retype;
	}

	public int getIsread() {
		return isread;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	/**
	 * The accessors for mlother are spelled getmlOther and setmlOther, and callers must use that
	 * exact spelling.
	 */
	public String getmlOther() {
		return mlother;
	}

	public void setmlOther(String other) {
		this.mlother = other;
	}
}
