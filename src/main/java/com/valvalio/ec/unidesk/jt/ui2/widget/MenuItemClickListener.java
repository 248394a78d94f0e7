/*
 * Receives a tapped menu view and an optional payload; LeftMenuView passes null.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.view.View;

public abstract interface MenuItemClickListener {
	public abstract void itemClick(View paramView, Object paramObject);
}
