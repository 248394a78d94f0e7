/*
 * Request body that carries only the primitive id of one tile.
 */
package com.valvalio.ec.unidesk.jt.models.http.param;

/**
 * 删除磁贴参数
 */
public class DelInst {

	public long instId;

	public DelInst(long instId) {
		this.instId = instId;
	}

}
