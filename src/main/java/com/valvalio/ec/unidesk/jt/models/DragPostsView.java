/*
 * Holds the drag mode, the View being dragged and a vertical scroll offset together in one
 * Serializable object.
 */
package com.valvalio.ec.unidesk.jt.models;

import android.view.View;

import java.io.Serializable;

public class DragPostsView implements Serializable {
	
	/**
	 * @Description: 准备拖拽或正在拖拽的View
	 */
	private static final long serialVersionUID = 1L;
	
	private int dragMode;// 拖拽的方式
	private View dragItemView;// 准备拖拽或正在拖拽的View
	private int scrollY;// 滚动条的y值
	
	/**
	 * Sets all three fields at once; the setters below let each one be changed later on the same
	 * object.
	 */
	public DragPostsView(int dragMode, View dragItemView,int scrollY) {
		this.dragMode = dragMode;
		this.dragItemView = dragItemView;
		this.scrollY = scrollY;
	}
	
	public int getDragMode() {
		return dragMode;
	}

	public void setDragMode(int dragMode) {
		this.dragMode = dragMode;
	}

	public View getDragItemView() {
		return dragItemView;
	}

	public void setDragItemView(View dragItemView) {
		this.dragItemView = dragItemView;
	}

	public int getScrollY() {
		return scrollY;
	}

	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}
	
}
