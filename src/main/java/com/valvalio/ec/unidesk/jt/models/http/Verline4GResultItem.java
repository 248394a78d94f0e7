/*
 * One indicator point comparing the current organisation's integer rate with its parent's, used as
 * an element of Verline4GResult.idtQryResult.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class Verline4GResultItem {
	//指标Id
	public String indicatorCd;
	//当前节点组织名称
	public String currentOrgName;
	//父节点组织名称
	public String parentOrgName;
	//指标名称
	public String indicatorName;
	//当前组织配置率
	public int currentOrgDev;
	//父节点配置率
	public int parentOrgDev;

	/**
	 * Prints all six fields, and string concatenation renders any null string field as the text
	 * null.
	 */
	@Override
	public String toString() {
		return "Verline4GResultItem [indicatorCd=" + indicatorCd + ", currentOrgName=" + currentOrgName + ", parentOrgName=" + parentOrgName + ", indicatorName=" + indicatorName + ", currentOrgDev="
				+ currentOrgDev + ", parentOrgDev=" + parentOrgDev + "]";
	}
}
