/*
 * Holds a URL, a data string and an encoding type in public fields set by the constructor.
 */
package com.elbefen.medicalcenter.content;

public class WebDataContent {

	public String url = "";
	public String data = "";
	public String encodetype = "";

	public WebDataContent(String url, String data,String encodetype) {
		this.url = url;
		this.data = data;
		this.encodetype = encodetype;
	}
}
