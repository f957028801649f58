/*
 * Sorts contacts by their letter field, upper-cased and compared with a Collator for the Chinese
 * locale. The comparison is made only when both login names are non-null; otherwise, or when any
 * exception is thrown, the two contacts count as equal.
 */
package com.elbefen.medicalcenter.lib;

import com.elbefen.medicalcenter.content.ContactsListContent;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 通过字母顺序进行排序的工具类
 */
public class PinyinComparator implements Comparator<ContactsListContent> {

	@Override
	public int compare(ContactsListContent o1, ContactsListContent o2) {
		int i = 0;
		try {
			
			if (o1.getLoginname() != null
					&& o2.getLoginname() != null) {
				// 根据字母顺序排序
				Collator ca = Collator.getInstance(Locale.CHINA);
				i = ca.compare(o1.getLetter().toString()
						.toUpperCase(), o2.getLetter().toString()
						.toUpperCase());
			}
		} catch (Exception e) {

		}

		return i;
	}

}
