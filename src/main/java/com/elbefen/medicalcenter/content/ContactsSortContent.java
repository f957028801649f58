/*
 * Pairs a ContactsGroupContent with an integer sort position, both given at construction; it holds
 * no logic beyond plain getters and setters.
 */
package com.elbefen.medicalcenter.content;

public class ContactsSortContent {

	// 排序序号
	private int sort = -1;
	private ContactsGroupContent datacon = null;

	public ContactsSortContent(int sort, ContactsGroupContent datacon) {
		this.sort = sort;
		this.datacon = datacon;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public ContactsGroupContent getDatacon() {
		return datacon;
	}

	public void setDatacon(ContactsGroupContent datacon) {
		this.datacon = datacon;
	}

}
