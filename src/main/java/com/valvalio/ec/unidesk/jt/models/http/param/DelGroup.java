/*
 * Holds a boxed Long, so unlike the other ids, groupId may be null.
 */
package com.valvalio.ec.unidesk.jt.models.http.param;

/**
 * 删除分组参数
 */
public class DelGroup {

	public Long groupId;

	public DelGroup(Long groupId) {
		this.groupId = groupId;
	}

}
