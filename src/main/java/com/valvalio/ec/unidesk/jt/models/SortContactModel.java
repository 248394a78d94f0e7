/*
 * Models a contact entry for number filtering; only name and number decide equality and hashing,
 * while sortLetters and isChecked are ignored.
 */
package com.valvalio.ec.unidesk.jt.models;

import java.io.Serializable;

/**
 * @Description 号码筛选
 * 
 **/
public class SortContactModel implements Serializable {

	/** 联系人姓名 **/
	public String name;

	/** 联系人电话 **/
	public String number;

	/** 联系人姓名拼音首字母 **/
	public String sortLetters;

	/** 联系人选中状态 **/
	public boolean isChecked;

	/** 姓名和电话都相同时视为相等 **/
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SortContactModel))
			return false;
		SortContactModel that = (SortContactModel) o;
		if (!name.equals(that.name))
			return false;
		if (!number.equals(that.number))
			return false;
		return true;
	}

	/** 与 equals 保持一致：由姓名和电话计算 **/
	@Override
	public int hashCode() {
		// Returns 31*hash(name)+hash(number), with a null field counting as 0, so two entries with
		// equal name and number always get equal hashes.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (number != null ? number.hashCode() : 0);
		return result;
	}

}
