/*
 * Orders contacts by their sortLetters text, with "#" placed after everything else and null
 * sorting just before "#".
 */
package com.valvalio.ec.unidesk.jt.utils;

import com.valvalio.ec.unidesk.jt.models.SortContactModel;

import java.util.Comparator;

/**
 * 按拼音首字母排序联系人, "#" 排在最后
 */
public class PinyinComparator implements Comparator<SortContactModel> {

	@Override
	public int compare(SortContactModel o1, SortContactModel o2) {
		if ("#".equals(o1.sortLetters) && !"#".equals(o2.sortLetters)) {
			return 1;
		} else if (!"#".equals(o1.sortLetters) && "#".equals(o2.sortLetters)) {
			return -1;
		} else if (o1.sortLetters == null || o2.sortLetters == null) {
			// This branch is reached only when neither value is "#": null sorts after any letter,
			// and two nulls are equal.
			return o1.sortLetters == null ? (o2.sortLetters == null ? 0 : 1) : -1;
		} else {
			return o1.sortLetters.compareTo(o2.sortLetters);
		}
	}

}
