/*
 * Holds a service URL and a namespace name, both set once by the constructor.
 */
package com.elbefen.mynciclib.helper;

public class ElbefenWebService {
	private String serviceUrl = "";
	private String spaceName = "";
	
	public ElbefenWebService(String url, String spacename) {
		this.serviceUrl = url;
		this.spaceName = spacename;
	}
	
}
