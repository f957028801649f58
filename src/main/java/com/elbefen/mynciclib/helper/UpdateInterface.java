package com.elbefen.mynciclib.helper;

/**
 * 升级检查回调
 */
public interface UpdateInterface {
	/**
	 * @param updateContent
	 *            升级服务器返回的内容
	 */
	void getUpdateContent(String updateContent);
}
