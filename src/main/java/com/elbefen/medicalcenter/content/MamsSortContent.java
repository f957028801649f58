/*
 * Pairs a MamsContent with an integer sort position, both given at construction; plain getters and
 * setters only.
 */
package com.elbefen.medicalcenter.content;

public class MamsSortContent {

	// 排序序号
	private int sort = -1;
	private MamsContent datacon = null;

	public MamsSortContent(int sort, MamsContent datacon) {
		this.sort = sort;
		this.datacon = datacon;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public MamsContent getDatacon() {
		return datacon;
	}

	public void setDatacon(MamsContent datacon) {
		this.datacon = datacon;
	}

}
