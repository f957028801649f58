/*
 * Turns null, an empty string, or "null" in any letter case into "" and returns other input
 * unchanged.
 */
package com.elbefen.mynciclib.helper;

/**
 * 数据处理类
 * 
 * 
 */
public class ElbefenString {

	public static String isEmpty(String data) {
		if (data == null || data.equals("") || data.toLowerCase().equals("null"))
			return "";
		else
			return data;
	}
}
