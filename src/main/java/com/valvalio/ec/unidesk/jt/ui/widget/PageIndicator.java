/*
 * Draws one dot per page for a paged container. onSnapScreen stores the page count and the current
 * page, then invalidates. onDraw centres the row of fixed-size dots in the view and fills the
 * current dot with the focus colour and every other dot with the blur colour. setStyleMode only
 * chooses which of two colour pairs is used. Nothing is drawn until a count of at least 2 has been
 * set.
 */
package com.valvalio.ec.unidesk.jt.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

/**
 * 分屏指示点: 一屏一个圆点, 当前屏高亮, 在本View内水平居中
 * <p>
 * 样式0(默认): 浅底上用主题色的点; 样式1: 彩色磁贴上用白色的点(分组磁贴)
 */
public class PageIndicator extends View {

	public static final int STYLE_NORMAL = 0;
	public static final int STYLE_ON_POSTS = 1;

	private int styleMode = STYLE_NORMAL;
	// 总屏数
	private int count;
	// 当前屏
	private int current;

	private Paint paint;
	private int radius;
	private int space;

	public PageIndicator(Context context) {
		super(context);
		init(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		// Radius 3dp and gap 8dp are converted to pixels once at construction, using the density
		// of the given context.
		radius = DensityUtil.dip2px(context, 3);
		space = DensityUtil.dip2px(context, 8);
	}

	/**
	 * @param styleMode
	 *            0 普通, 1 分组磁贴上
	 */
	public void setStyleMode(int styleMode) {
		this.styleMode = styleMode;
		invalidate();
	}

	/**
	 * 切换到某一屏时刷新指示点
	 * 
	 * @param count
	 *            总屏数, 少于2屏时不显示
	 * @param current
	 *            当前屏序号
	 */
	public void onSnapScreen(int count, int current) {
		this.count = count;
		this.current = current;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This also covers the initial state, where count stays 0 until onSnapScreen is called.
		if (count < 2) {
			return;
		}
		int focusColor;
		int blurColor;
		// Any style value other than STYLE_ON_POSTS falls back to the normal colours.
		if (styleMode == STYLE_ON_POSTS) {
			focusColor = getResources().getColor(R.color.white);
			blurColor = getResources().getColor(R.color.transparent_white);
		} else {
			focusColor = getResources().getColor(R.color.page_indicator);
			blurColor = getResources().getColor(R.color.gray_3);
		}
		// 所有点的总宽度居中
		int totalWidth = count * 2 * radius + (count - 1) * space;
		// Example: 3 dots, radius 6px, space 16px gives totalWidth = 3*12 + 2*16 = 68. In a 200px
		// view the first centre is at (200-68)/2 + 6 = 72, and the next two are at 100 and 128. If
		// the dots are wider than the view, they overflow evenly on both sides.
		int cx = (getWidth() - totalWidth) / 2 + radius;
		int cy = getHeight() / 2;
		for (int i = 0; i < count; i++) {
			// A current index outside 0..count-1 leaves every dot in the blur colour.
			paint.setColor(i == current ? focusColor : blurColor);
			canvas.drawCircle(cx, cy, radius, paint);
			cx += 2 * radius + space;
		}
	}

}
