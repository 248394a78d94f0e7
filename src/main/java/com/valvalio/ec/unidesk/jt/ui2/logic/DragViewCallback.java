/*
 * Interface whose one method returns the view to be dragged.
 */
package com.valvalio.ec.unidesk.jt.ui2.logic;

import android.view.View;

public interface DragViewCallback {

    View loadDragView();
}
