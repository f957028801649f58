/*
 * Bundles three MamsContent references into one object, set by the constructor and changed through
 * setters; nothing here rejects null for any of them.
 */
package com.elbefen.medicalcenter.content;

// 分享内容视图类
public class ThreeMamsContent {

	// 分享的对象（个人或者群）
	MamsContent con1;
	MamsContent con2;
	MamsContent con3;

	public ThreeMamsContent(MamsContent con1, MamsContent con2,
			MamsContent con3) {
		this.con1 = con1;
		this.con2 = con2;
		this.con3 = con3;
	}

	public MamsContent getCon1() {
		return con1;
	}

	public void setCon1(MamsContent con1) {
		this.con1 = con1;
	}

	public MamsContent getCon2() {
		return con2;
	}

	public void setCon2(MamsContent con2) {
		this.con2 = con2;
	}

	public MamsContent getCon3() {
		return con3;
	}

	public void setCon3(MamsContent con3) {
		this.con3 = con3;
	}

}
