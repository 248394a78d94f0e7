/*
 * 4G rate line chart reply with a list of per-indicator items, the parent and child names, their
 * integer rates, and the maximum with its label.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.ArrayList;

public class Verline4GResult {
	// 4G接入率
	public ArrayList<Verline4GResultItem> idtQryResult;
	// 4G子节点名称
	public String childName;
	// 4G父节点名称
	public String parentName;
	// 4G子节点配置率
	public int childNumber;
	// 4G父节点配置率
	public int parentNumber;
	// 4G配置率最大值
	public int maxNumber;
	// 4G配置率最大值显示名称
	public String maxNumberStr;
	// 4G最后一次更新时间
	public String updateTime;

	/**
	 * Lists every field; idtQryResult prints through ArrayList.toString, which calls each item's
	 * own toString.
	 */
	@Override
	public String toString() {
		return "Verline4GResult [idtQryResult=" + idtQryResult + ", childName=" + childName + ", parentName=" + parentName + ", childNumber=" + childNumber + ", parentNumber=" + parentNumber
				+ ", maxNumber=" + maxNumber + ", maxNumberStr=" + maxNumberStr + ", updateTime=" + updateTime + "]";
	}
}
