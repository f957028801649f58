/*
 * Wraps a JSONObject describing an app package together with a View. The constructor copies the
 * package name, download URL, MD5, icon URL and label out of the JSON and derives an app name from
 * the URL; the getters and setters do no further work.
 */
package com.elbefen.medicalcenter.content;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolAppContent {

	private JSONObject data;

	private View view;

	private String packageName = "";

	private String apkurl = "";

	private String appName = "";

	private String apkmd5 = "";

	private String lable = "";
	
	private String apkiconurl = "";

	public ToolAppContent(JSONObject data, View view) {
		this.data = data;
		this.view = view;
		// getString throws JSONException for a missing key, and the catch then skips every later
		// copy, so fields after the failing key keep their empty defaults.
		try {
			this.packageName = data.getString("package");
			this.apkurl = data.getString("url");
			this.apkmd5 = data.getString("md5");
			this.apkiconurl = data.getString("icon_url");
			this.lable = data.getString("label");
			appName = this.apkurl.substring(this.apkurl.lastIndexOf("/"),this.apkurl.length());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getApkurl() {
		return apkurl;
	}

	public void setApkurl(String apkurl) {
		this.apkurl = apkurl;
	}

	public String getApkiconurl() {
		return apkiconurl;
	}

	public void setApkiconurl(String apkiconurl) {
		this.apkiconurl = apkiconurl;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getApkmd5() {
		return apkmd5;
	}

	public void setApkmd5(String apkmd5) {
		this.apkmd5 = apkmd5;
	}

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

}
