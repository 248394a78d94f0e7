/*
 * Report query reply carrying its rows as a list of TabContentEle.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

import java.util.List;

public class QueryReportResult {

	public List<TabContentEle> tabContent;
}
