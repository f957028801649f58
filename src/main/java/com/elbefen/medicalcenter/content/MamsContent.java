/*
 * Holds a string id, a string type and a JSONObject of data for one item, all set by the
 * constructor and afterwards changed only through setters, with no validation.
 */
package com.elbefen.medicalcenter.content;

import org.json.JSONObject;

public class MamsContent {

	private String id = "";
	private JSONObject datacon = null;
	private String type = "";

	public MamsContent(String id, JSONObject datacon,String type) {
		this.id = id;
		this.datacon = datacon;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public JSONObject getDatacon() {
		return datacon;
	}

	public void setDatacon(JSONObject datacon) {
		this.datacon = datacon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
