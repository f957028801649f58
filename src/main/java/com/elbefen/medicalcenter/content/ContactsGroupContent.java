package com.elbefen.medicalcenter.content;

/**
 * A contacts group: its id and name.
 */
public class ContactsGroupContent {

	private long id;
	private String name;

	public ContactsGroupContent(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
