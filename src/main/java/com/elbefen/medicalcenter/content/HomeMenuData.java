/*
 * Describes one menu entry by a drawable resource id, a display string and a count of new items.
 * The fields are public as well as exposed through getters and setters, so callers may change them
 * either way.
 */
package com.elbefen.medicalcenter.content;

public class HomeMenuData {

	public int drawableId;
	public String showString = "";
	public int newscount = 0;

	public HomeMenuData(int drawableId, String showString ,int newscount) {
		super();
		this.drawableId = drawableId;
		this.showString = showString;
		this.newscount = newscount;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public void setDrawableId(int drawableId) {
		this.drawableId = drawableId;
	}

	public String getShowString() {
		return showString;
	}

	public void setShowString(String showString) {
		this.showString = showString;
	}

	public int getNewscount() {
		return newscount;
	}

	public void setNewscount(int newscount) {
		this.newscount = newscount;
	}

}
