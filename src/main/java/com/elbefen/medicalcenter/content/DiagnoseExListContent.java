package com.elbefen.medicalcenter.content;

import org.json.JSONObject;

import java.util.List;

/**
 * A body part of the diagnosis list: its id, text, sort position and its symptoms (JSON objects
 * with key "symptoms").
 */
public class DiagnoseExListContent {

	private String id;
	private String text;
	private int sort;
	private List<JSONObject> listdata;

	public DiagnoseExListContent(String id, String text, int sort, List<JSONObject> listdata) {
		this.id = id;
		this.text = text;
		this.sort = sort;
		this.listdata = listdata;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public int getSort() {
		return sort;
	}

	public List<JSONObject> getListdata() {
		return listdata;
	}

	public void setListdata(List<JSONObject> listdata) {
		this.listdata = listdata;
	}
}
