package com.elbefen.medicalcenter.content;

/**
 * A member of the chat being composed: id, name and face path of a MsgUserInf row.
 */
public class AddPersonContent {

	private long id;
	private String name;
	private String facePath;

	public AddPersonContent(long id, String name, String facePath) {
		this.id = id;
		this.name = name;
		this.facePath = facePath;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFacePath() {
		return facePath;
	}
}
