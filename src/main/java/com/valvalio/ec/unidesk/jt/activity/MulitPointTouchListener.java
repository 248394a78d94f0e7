/*
 * Lets the user pan an ImageView's picture with one finger and pinch-zoom it with two, by driving
 * the view's image matrix. A gesture's starting matrix is snapshotted in savedMatrix, and each
 * move rebuilds matrix from that snapshot plus the total offset or scale so far, so small errors
 * do not build up between events. The mode field carries state between touch events: DOWN starts a
 * drag, a second finger starts a zoom, and any finger lifting ends both.
 */
package com.valvalio.ec.unidesk.jt.activity;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 图片预览的拖动（单指）和缩放（双指）
 */
public class MulitPointTouchListener implements View.OnTouchListener {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private ImageView imageView;
	/**
	 * The live transform applied to the image after every event; reset() returns it to identity.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger distance when zoom started; every later distance is divided by it to get the scale.
	 */
	private float oldDist = 1f;

	public MulitPointTouchListener(ImageView imageView) {
		this.imageView = imageView;
		// MATRIX scale type is needed for setImageMatrix to have any effect on how the image is
		// drawn.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setImageMatrix(matrix);
	}

	/**
	 * 恢复原始位置和大小
	 */
	public void reset() {
		matrix.reset();
		savedMatrix.reset();
		mode = NONE;
		imageView.setImageMatrix(matrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Zoom starts only when the fingers are more than 10 pixels apart, which keeps a tiny
			// starting distance from turning into a huge scale.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger ends the gesture. The finger still down does not drag until a
			// new DOWN snapshots the matrix again.
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// The scale is relative to the gesture start. For example, oldDist 100 and
					// newDist 150 give 1.5, applied around the midpoint saved at the second
					// finger's down.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		default:
			break;
		}
		imageView.setImageMatrix(matrix);
		// Consumes every event so the view keeps receiving the rest of the gesture.
		return true;
	}

	private float spacing(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			// Returns 0 with fewer than two pointers, which the 10-pixel checks then reject.
			return 0f;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
