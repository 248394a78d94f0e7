/*
 * Host hooks for the expanded group: exitExpansGroup receives the edited list, dragOut a tile with
 * coordinates.
 */
package com.valvalio.ec.unidesk.jt.ui.widget;

import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

import java.util.ArrayList;

public interface ExpansGroupLayoutCallback {

	public void exitExpansGroup(ArrayList<BaseWordPosts> groupInsData);

	public void dragOut(BaseWordPosts posts, int x, int y);

}
