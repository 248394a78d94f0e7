/*
 * Callback through which an expanded group reports its post list on exit, and a post dragged out
 * at an x, y position.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

import java.util.ArrayList;

/**
 * 管理展开布局回调接口
 */
public interface ExpansGroupLayoutCallback2 {

	public void exitExpansGroup(ArrayList<BaseWordPosts> postList);

	public void dragOut(BaseWordPosts postView, int x, int y);
}
