package com.elbefen.medicalcenter.content;

/**
 * A ring in the ring list: its title and its path (a ringtone Uri, a built-in level or "client"
 * for silence).
 */
public class RongsContent {

	private String name;
	private String path;

	public RongsContent(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
