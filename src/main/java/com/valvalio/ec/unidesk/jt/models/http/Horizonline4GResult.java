/*
 * Its regionDev items are Comparable by rank, so sorting the list orders the bars by rank.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.ArrayList;

public class Horizonline4GResult {
	//柱状x轴最大值
	public int maxNumber;
	//柱状图数据集
	public ArrayList<Horizonline4GResultItem> regionDev;
}
