/*
 * Lays out child views that each carry a BaseWordPosts as their tag. Children whose showSize is
 * "11" fill a grid four to a row in child order, and all other children are placed by their col
 * field and stacked below that grid. onLayout first copies the tags into a list sorted by
 * BaseWordPosts' natural order, and getTop walks that sorted list to find a child's top. rowHeight
 * is written only while "11" cells are laid out, so a non-"11" child's top depends on how many
 * "11" children come before it in child order. oneTimeWidth must be set before layout, because it
 * is the column width for non-"11" children.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 自定义ViewPager子页面
 */
public class PostsViewGroup2 extends ViewGroup {
	private static final String TAG = "PostsViewGroup";
	/**
	 * 行高，固定4列，因为有模板存在，因此行高不定
	 */
	private int rowHeight;

	/**
	 * Column width in pixels for non-"11" children, so left = col * (oneTimeWidth + spaceMargin);
	 * with col 2, width 200 and margin 10, left is 420.
	 */
	private int oneTimeWidth = 0;
	private int oneTimeHeight = 0;
	private Context context;

	public PostsViewGroup2(Context context) {
		super(context);
		this.context = context;
	}

	public PostsViewGroup2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public PostsViewGroup2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public int getOneTimeHeight() {
		return oneTimeHeight;
	}

	public void setOneTimeHeight(int oneTimeHeight) {
		this.oneTimeHeight = oneTimeHeight;
	}

	public int getOneTimeWidth() {
		return oneTimeWidth;
	}

	public void setOneTimeWidth(int oneTimeWidth) {
		this.oneTimeWidth = oneTimeWidth;
	}

	// 测量子View的宽高

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		// Only the size parts of the specs are kept, whatever their mode, so the group always
		// reports the size its parent offered, and children are measured against those same specs.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(widthSize, heightSize);
	}

	// 根据设置的宽高，进行子View的布局，对于特殊大小的独立处理
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		ArrayList<BaseWordPosts> postList = new ArrayList<BaseWordPosts>();
		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			// Every child must have a BaseWordPosts tag, or the cast fails here.
			BaseWordPosts posts = (BaseWordPosts) childView.getTag();
			postList.add(posts);
		}

		// Sorting requires BaseWordPosts to be Comparable, and getTop indexes this sorted list, so
		// a post's index refers to its place in sorted order, not child order.
		Collections.sort(postList);
		
		// cellCount counts the "11" cells seen so far, and cellCol is the grid column (0 to 3) for
		// the next one.
		int cellCount = 0;
		int cellCol = 0;
		
		
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			int measureHeight = childView.getMeasuredHeight();
			int measuredWidth = childView.getMeasuredWidth();
			int spaceMargin = getResources().getDimensionPixelSize(R.dimen.work_space_margin);

			BaseWordPosts baseWordPosts = (BaseWordPosts) childView.getTag();
			int top = 0;
			int left = 0;

			if (baseWordPosts.showSize.equals("11")) {
				cellCount++;

				// Wraps after four cells, so the fifth "11" cell starts a new row at column 0.
				if (cellCol == 4) {
					cellCol = 0;
				}
				ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
				int height = layoutParams.height;

				System.out.println("childView width:" + childView.getWidth() + ",childView height:" + childView.getHeight());
				// rowHeight covers every started row of four "11" cells; for example, 9 cells
				// of height 100 give 3 * 100 = 300. getTop starts from this
				// value, so it depends on how many "11" cells came before in child order.
				rowHeight = ((cellCount + 3) / 4) * height;

				int width = layoutParams.width;

				// Uses the layout-param width and height as the cell size, not the measured size;
				// for the seventh cell, cellCol is 2 and top is (6 / 4) * height, which is one row
				// down.
				left = width * cellCol;
				top = (((cellCount - 1) / 4)) * height;

				childView.layout(left, top, left + measuredWidth, top + measureHeight);
				
				cellCol++;
			} else {
				left = baseWordPosts.col * oneTimeWidth + baseWordPosts.col * spaceMargin;
				// Stacks this child below the "11" rows and below every non-"11" post sorted ahead
				// of it.
				top = getTop(postList, baseWordPosts.index);
				childView.layout(left, top, left + measuredWidth, top + measureHeight);
			}

		}

	}

	// 根据当前位置的个数，获取当前的top值
	/**
	 * 遍历postList，在rowHeight基础上累加index之前所有非"11"尺寸项的高度。
	 * 
	 * @param postList
	 * @param index
	 * @return
	 */
	private int getTop(ArrayList<BaseWordPosts> postList, int index) {
		// For example, with rowHeight 300 and index 2, where entry 0 is "11" and entry 1 spans
		// startY 0 to endY 150, the result is 450; an index past the list size throws.
		int top = rowHeight;
		for (int i = 0; i < index; i++) {
			BaseWordPosts lastPost = postList.get(i);
			if ("11".equals(lastPost.showSize)) {
			} else {
				top += (lastPost.endY - lastPost.startY);
			}
		}

		return top;
	}

}
