/*
 * Reply with the sucess flag and the TemplateType list in resultObj.
 */
package com.valvalio.ec.unidesk.jt.models.http;

import java.util.List;

/**
 * 查询模板类型 返回结果 Json封装
 */
public class TemplateTypeResult {
	public boolean sucess;
	public List<TemplateType> resultObj;
}
