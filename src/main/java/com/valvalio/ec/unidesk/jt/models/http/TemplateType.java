/*
 * Serializable template category holding its DeskTopFuncTmp list.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板类型
 */

public class TemplateType implements Serializable{

	public int tempTypeId;
	public String tempTypeName;
	public String tempTypeDesc;
	/** 新增模板个数. */
	public String newFuncTempNum;
	public List<DeskTopFuncTmp> deskTopFuncTmpList;
	/**
	 * This is the only list initialized at construction, so it starts empty, while
	 * deskTopFuncTmpList starts null.
	 */
	public List<Integer> funcIdsForNew = new ArrayList<Integer>();

}
