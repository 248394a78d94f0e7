/*
 * One row of a report reply and the element type of QueryReportResult.tabContent, with every
 * column, the org id, type and dimension held as strings.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

public class TabContentEle {

	public String PDEV_1130;
	public String PDEV_1042;
	public String PCMP_1064;
	public String PCMP_1034;
	public String PDEV_1034;
	public String PDEV_1043;
	public String PDEV_1041;
	public String ODEV_1044;
	public String ODEV_1035;
	public String PDEV_1038;
	public String ODEV_1037;
	public String ORGID;
	public String orgType;
	public String dimVal;
}
