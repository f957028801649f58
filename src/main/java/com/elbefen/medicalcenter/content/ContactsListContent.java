/*
 * Holds one contact's profile as the contacts list shows it: seventeen profile fields set together
 * through the constructor, and a separate online flag. Most accessors just read or replace a
 * field. Only getLetter derives a value, shortening the stored letters to a single upper-case
 * index letter used for grouping.
 */
package com.elbefen.medicalcenter.content;

/**
 * A contact: one MsgUserInf row, plus whether the contact is online.
 */
public class ContactsListContent {

	/**
	 * The only profile field with no setter, so the id is fixed once the object is built.
	 */
	private long id;
	/**
	 * The letters are kept in full. getLetter cuts them to one upper-case character, while
	 * getAllLetter returns them unchanged and possibly null.
	 */
	private String letter;
	private String phone;
	private String loginname;
	private String groupname;
	private long groupid;
	private String rolename;
	private long roleid;
	private String faceurl;
	private String sex;
	private String workphone;
	private String birthday;
	private String address;
	private String qq;
	private String email;
	private String remark;
	private String hash;
	/**
	 * Not part of the constructor, so every new contact starts offline until setOnline is called.
	 */
	private boolean online = false;

	/**
	 * After id, the parameters follow the column order of MsgUserInf (letter through hash, without
	 * username), so a row can be passed column by column.
	 */
	public ContactsListContent(long id, String letter, String phone, String loginname, String groupname, long groupid, String rolename, long roleid, String faceurl, String sex, String workphone, String birthday, String address, String qq, String email, String remark, String hash) {
		this.id = id;
		this.letter = letter;
		this.phone = phone;
		this.loginname = loginname;
		this.groupname = groupname;
		this.groupid = groupid;
		this.rolename = rolename;
		this.roleid = roleid;
		this.faceurl = faceurl;
		this.sex = sex;
		this.workphone = workphone;
		this.birthday = birthday;
		this.address = address;
		this.qq = qq;
		this.email = email;
		this.remark = remark;
		this.hash = hash;
	}

	public long getId() {
		return id;
	}

	/** The index letter the list is grouped by: the first letter, upper case. */
	public String getLetter() {
		// For example, "zhangsan" gives "Z" and "w" gives "W". A null or empty value gives ""
		// rather than failing, so such contacts group under an empty letter.
		return letter == null || letter.length() == 0 ? "" : letter.substring(0, 1).toUpperCase();
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	/** The letters as stored. */
	public String getAllLetter() {
		// Unlike getLetter, this can return null or an empty string.
		return letter;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLoginname() {
		return loginname;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public long getGroupid() {
		return groupid;
	}

	public void setGroupid(long groupid) {
		this.groupid = groupid;
	}

	public String getRolename() {
		return rolename;
	}

	public void setRolename(String rolename) {
		this.rolename = rolename;
	}

	public long getRoleid() {
		return roleid;
	}

	public void setRoleid(long roleid) {
		this.roleid = roleid;
	}

	public String getFaceurl() {
		return faceurl;
	}

	public void setFaceurl(String faceurl) {
		this.faceurl = faceurl;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getWorkphone() {
		return workphone;
	}

	public void setWorkphone(String workphone) {
		this.workphone = workphone;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * False unless setOnline(true) was called; nothing in this class updates it on its own.
	 */
	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
