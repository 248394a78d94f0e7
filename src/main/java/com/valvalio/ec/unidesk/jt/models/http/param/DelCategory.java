/*
 * Request body that carries only the id of the category to delete.
 */
package com.valvalio.ec.unidesk.jt.models.http.param;

/**
 * 删除分类参数
 */
public class DelCategory {

	public long categoryId;

	public DelCategory(long categoryId) {
		this.categoryId = categoryId;
	}

}
