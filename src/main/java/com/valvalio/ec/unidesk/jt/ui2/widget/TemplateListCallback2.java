/*
 * Declares callbacks for a template list screen: leaving it, picking a template type, starting a
 * keyword search and receiving its results.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import com.valvalio.ec.unidesk.jt.models.http.DeskTopFuncTmp;
import com.valvalio.ec.unidesk.jt.models.http.TemplateType;

import java.util.List;

public interface TemplateListCallback2 {
	public void exitTemplate();

	public void onTemplateItemSelected(TemplateType templateType);

	public void searchTemplate(String keyword);
	
	public void onSearchTemplateSuccess(List<DeskTopFuncTmp> templateList);
}
