/*
 * Groups six string attributes of a path entry, all set by the constructor and afterwards changed
 * only through setters, with no logic.
 */
package com.elbefen.medicalcenter.content;

public class MamsPathContent {

	// 固有识别
	private String path = "";
	// 父类ID
	private String pointtype = "";
	// 数据表类型
	private String tabletype = "";
	// id类型
	private String classid = "";
	// 显示模式
	private String finaltype = "";
	// appID
	private String appid = "";

	/**
	 * Parameter order differs from field order: finaltype comes before classid here, so callers
	 * must pass them in this order or the two values swap silently.
	 */
	public MamsPathContent(String path, String pointtype, String tabletype,
			String finaltype, String classid, String appid) {
		this.path = path;
		this.pointtype = pointtype;
		this.tabletype = tabletype;
		this.classid = classid;
		this.finaltype = finaltype;
		this.appid = appid;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getFinaltype() {
		return finaltype;
	}

	public void setFinaltype(String finaltype) {
		this.finaltype = finaltype;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPointtype() {
		return pointtype;
	}

	public void setPointtype(String pointtype) {
		this.pointtype = pointtype;
	}

	public String getTabletype() {
		return tabletype;
	}

	public void setTabletype(String tabletype) {
		this.tabletype = tabletype;
	}

}
