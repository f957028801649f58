/*
 * Turns Chinese characters into pinyin initials with pinyin4j, using one shared lowercase,
 * tone-free output format set up in a static block. hanziHead gives the initial of one character,
 * or 0 for anything else, and both public methods build their result from it one character at a
 * time.
 */
package com.elbefen.mynciclib.helper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音首字母
 */
public class PinYin {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 汉字的拼音首字母（小写），不是汉字时返回0
	 */
	private static char hanziHead(char c) {
		try {
			// A character with several readings returns them all; only the first reading's initial
			// is used.
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0)
				return pinyin[0].charAt(0);
		} catch (Exception e) {
		}
		// 0 is the "not a Chinese character" marker, also used when the lookup throws.
		return 0;
	}

	/**
	 * 每个字的首字母：汉字取拼音首字母(大写)，英文字母保留原样，其他字符忽略。 没有可取的字母时返回""
	 */
	public static String hanziToPingHead(String hanzi) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hanzi.length(); i++) {
			char c = hanzi.charAt(i);
			char head = hanziHead(c);
			if (head != 0) {
				// For example, "张三ab1" gives "ZSab": hanzi initials upper-cased, Latin letters
				// kept as written, the digit dropped.
				sb.append(Character.toUpperCase(head));
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 字符串的拼音首字母：汉字取拼音首字母(小写)，其他字符原样保留
	 */
	public static String getPinYinHead(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			char head = hanziHead(c);
			// Unlike hanziToPingHead, initials stay lowercase and every other character is kept,
			// so "张三ab1" gives "zsab1".
			sb.append(head != 0 ? head : c);
		}
		return sb.toString();
	}
}
