/*
 * Holds a JSONArray of content and a long target id, both given at construction; the array
 * reference is stored as passed and setters replace either field.
 */
package com.elbefen.medicalcenter.content;

import org.json.JSONArray;

public class HideMsgContent {

	private JSONArray contentArray = null;
	long toid = 0;

	public HideMsgContent(JSONArray content,long id) {
		this.contentArray = content;
		this.toid = id;
	}

	public JSONArray getContentArray() {
		return contentArray;
	}

	public void setContentArray(JSONArray contentArray) {
		this.contentArray = contentArray;
	}

	public long getToid() {
		return toid;
	}

	public void setToid(long toid) {
		this.toid = toid;
	}

}
