/*
 * Draws a vertical picker. Views from a WheelViewAdapter are measured and drawn straight onto the
 * canvas and are never added as children: the current item sits in the centre slot and its
 * neighbours are stacked above and below, all shifted by scrollingOffset. Touch goes through a
 * GestureDetector. Drags and fling frames feed doScroll, which moves the offset and changes the
 * current item each time a whole item height is passed. A Scroller drives both the fling and the
 * justify animations through animationStep, which is re-posted every frame. When movement ends,
 * startJustify animates the offset back to zero. itemHeight comes from measuring the item views
 * and stays 0 until the first measure; while it is 0, scrolling and drawing do nothing.
 */
package com.valvalio.ec.unidesk.jt.ui.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.ui.adapter.wheel.WheelViewAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮选择控件
 * <p/>
 * 当前元素显示在中间一格, 上下各显示 visibleItems/2 个元素. 元素的 View 由 WheelViewAdapter 提供, 本控件自行测量并绘制它们.
 * 手指拖动或甩动时内容跟随移动, 越过一格即切换当前元素(通知 OnWheelChangedListener), 停止后对齐到最近的一格;
 * 点击某一格通知 OnWheelClickedListener.
 */
public class WheelView extends View {

	/** 默认可见的元素个数 */
	private static final int DEF_VISIBLE_ITEMS = 5;

	/** 对齐动画时长(毫秒) */
	private static final int SCROLL_DURATION = 400;

	/** 动画每帧间隔(毫秒) */
	private static final int FRAME_DELAY = 16;

	/** 上下两端的渐隐阴影 */
	private static final int[] SHADOW_COLORS = new int[] { 0xDDF5F5F5, 0x88F5F5F5, 0x00F5F5F5 };

	/**
	 * Sets the measured height (itemHeight times this count) and, through updateItems, how many
	 * views are kept.
	 */
	private int visibleItems = DEF_VISIBLE_ITEMS;

	/**
	 * Kept within 0..count-1 by setViewAdapter and rebuildItems, and 0 when the adapter is empty.
	 */
	private int currentItem = 0;

	/** 每格高度, 由元素 View 测量得出 */
	private int itemHeight = 0;

	/** 元素 View 的宽度 */
	private int itemWidth = 0;

	/** 内容相对对齐位置的偏移, 正数为内容下移(前一个元素靠近中间) */
	private int scrollingOffset = 0;

	private WheelViewAdapter viewAdapter;

	/** 只作为 adapter 生成元素 View 时的 parent(布局参数来源), 不加入界面 */
	private LinearLayout itemsParent;

	/** 当前可见范围内的元素 View, 以元素下标为键 */
	private SparseArray<View> itemViews = new SparseArray<View>();

	/** 移出可见范围的 View, 交给 adapter 复用 */
	private List<View> recycledViews = new LinkedList<View>();

	private Drawable centerDrawable;
	private GradientDrawable topShadow;
	private GradientDrawable bottomShadow;

	private GestureDetector gestureDetector;
	private Scroller scroller;
	private int lastScrollY;
	/**
	 * Set by onScroll and cleared on fling or release; while it is set, onSingleTapUp reports no
	 * click.
	 */
	private boolean isDragging;
	/**
	 * Tells animationStep whether its frames go through doScroll (fling) or only move the offset
	 * (justify).
	 */
	private boolean isFlinging;
	private boolean isJustifying;

	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private List<OnWheelClickedListener> clickingListeners = new LinkedList<OnWheelClickedListener>();

	/**
	 * Both change and invalidation rebuild every item view from the adapter.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuildItems();
		}

		@Override
		public void onInvalidated() {
			rebuildItems();
		}
	};

	public WheelView(Context context) {
		super(context);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context);
	}

	private void initData(Context context) {
		itemsParent = new LinearLayout(context);
		itemsParent.setOrientation(LinearLayout.VERTICAL);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
		// The default background is applied only when none came from layout attributes or style.
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.wheel_bg);
		}
		centerDrawable = getResources().getDrawable(R.drawable.wheel_val);
		topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOW_COLORS);
		bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOW_COLORS);
	}

	/*************************************************
	 * adapter 与当前元素
	 *************************************************/

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	/**
	 * 设置新的数据. 当前元素下标保留, 超出新数据范围时取最后一个
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != null) {
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (this.viewAdapter != null) {
			this.viewAdapter.registerDataSetObserver(dataObserver);
		}
		// A running animation is stopped, because its offset belongs to the old data.
		stopScrolling();
		scrollingOffset = 0;
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		// 旧 adapter 的 View 不交给新 adapter 复用
		itemViews.clear();
		recycledViews.clear();
		rebuildItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 切换当前元素, 超出范围时不处理
	 * 
	 * @param animated
	 *            true 时内容从原位置滚动到新元素
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0 || index < 0 || index >= count) {
			return;
		}
		if (index == currentItem) {
			// The same index while the content is off-centre just animates back to alignment; no
			// change is reported.
			if (scrollingOffset != 0) {
				startJustify(false);
			}
			return;
		}
		stopScrolling();
		int old = currentItem;
		changeCurrentItem(index);
		if (animated && itemHeight > 0) {
			// 先让内容停在原来的位置, 再滚动到新元素; 跨度过大时只滚动可见的几格
			int limit = (visibleItems / 2 + 1) * itemHeight;
			scrollingOffset = Math.max(-limit, Math.min(limit, (index - old) * itemHeight));
			startJustify(false);
		} else {
			scrollingOffset = 0;
			invalidate();
		}
	}

	private void changeCurrentItem(int index) {
		int old = currentItem;
		currentItem = index;
		// Views for the new range are fetched before the redraw and before listeners run.
		updateItems();
		invalidate();
		notifyChangingListenersAboutChange(old, index);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/*************************************************
	 * 监听
	 *************************************************/

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	protected void notifyChangingListenersAboutChange(int oldValue, int newValue) {
		// The copy lets a listener add listeners during its callback without breaking the loop.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	protected void notifyClickListenersAboutClick(int item) {
		for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
			listener.onItemClicked(this, item);
		}
	}

	/*************************************************
	 * 元素 View
	 *************************************************/

	/**
	 * 数据变化: 全部元素重新从 adapter 取得
	 */
	private void rebuildItems() {
		// All views go to the recycle pool, so the adapter receives them back as convertView.
		for (int i = 0; i < itemViews.size(); i++) {
			recycledViews.add(itemViews.valueAt(i));
		}
		itemViews.clear();
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		updateItems();
		requestLayout();
		invalidate();
	}

	/**
	 * 保证当前元素上下各 visibleItems/2+1 个元素的 View 存在, 范围外的回收
	 */
	private void updateItems() {
		int count = getItemsCount();
		if (count == 0) {
			for (int i = 0; i < itemViews.size(); i++) {
				recycledViews.add(itemViews.valueAt(i));
			}
			itemViews.clear();
			return;
		}
		// Example: visibleItems 5 gives half 3; with currentItem 1 and 10 items, first is 0 and
		// last is 4. The extra row on each side is ready before it scrolls into view.
		int half = visibleItems / 2 + 1;
		int first = Math.max(0, currentItem - half);
		int last = Math.min(count - 1, currentItem + half);

		// Views still in range keep their index; the rest go to the recycle pool.
		SparseArray<View> oldViews = itemViews;
		itemViews = new SparseArray<View>();
		for (int i = 0; i < oldViews.size(); i++) {
			int index = oldViews.keyAt(i);
			if (index >= first && index <= last) {
				itemViews.put(index, oldViews.valueAt(i));
			} else {
				recycledViews.add(oldViews.valueAt(i));
			}
		}
		for (int index = first; index <= last; index++) {
			if (itemViews.get(index) == null) {
				View cachedView = recycledViews.isEmpty() ? null : recycledViews.remove(0);
				View view = viewAdapter.getItem(index, cachedView, itemsParent);
				if (view != null) {
					// Before the first measure itemWidth is 0, so laying out the view waits for
					// onMeasure's layoutItems.
					if (itemWidth > 0) {
						layoutItem(view);
					}
					itemViews.put(index, view);
				}
			}
		}
	}

	private void layoutItem(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), getItemHeightSpec(view));
		view.layout(0, 0, itemWidth, view.getMeasuredHeight());
		// itemHeight only grows here; onMeasure resets it to 0 first, so after layoutItems it
		// equals the tallest view's height.
		if (view.getMeasuredHeight() > itemHeight) {
			itemHeight = view.getMeasuredHeight();
		}
	}

	/**
	 * 元素布局中写明的高度优先, 否则按内容高度
	 */
	private int getItemHeightSpec(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Only a non-negative height is an exact pixel size; MATCH_PARENT and WRAP_CONTENT are
		// negative and fall back to UNSPECIFIED.
		if (lp != null && lp.height >= 0) {
			return MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		}
		return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	private void layoutItems() {
		for (int i = 0; i < itemViews.size(); i++) {
			layoutItem(itemViews.valueAt(i));
		}
	}

	/*************************************************
	 * 测量与绘制
	 *************************************************/

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Views may not exist yet, for example when the adapter was set with itemWidth still 0 and
		// the adapter returned none; they are fetched here so they can be measured.
		if (itemViews.size() == 0) {
			updateItems();
		}

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			int maxWidth = 0;
			for (int i = 0; i < itemViews.size(); i++) {
				View view = itemViews.valueAt(i);
				// An UNSPECIFIED width gives each view's natural width, so the widest view can be
				// found.
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), getItemHeightSpec(view));
				maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
			}
			width = Math.max(maxWidth + horizontalPadding, getSuggestedMinimumWidth());
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}
		itemWidth = Math.max(0, width - horizontalPadding);
		// Reset so that the height is recomputed from the current views instead of keeping a
		// taller past value.
		itemHeight = 0;
		layoutItems();

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// Example: itemHeight 40, 5 visible items and padding 10 top and 10 bottom give 220.
			height = Math.max(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(),
					getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The final size can differ from the measured one, so the items are laid out again at the
		// width actually given.
		int width = Math.max(0, w - getPaddingLeft() - getPaddingRight());
		if (width != itemWidth) {
			itemWidth = width;
			layoutItems();
		}
	}

	/** 中间一格的顶部 */
	private int getCenterTop() {
		// Example: a height of 220 with itemHeight 40 puts the centre slot's top at 90.
		return (getHeight() - itemHeight) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (itemHeight <= 0) {
			return;
		}
		int centerTop = getCenterTop();

		canvas.save();
		// Items are clipped to the padded area; the overlays below are drawn over the full view.
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
				- getPaddingBottom());
		for (int i = 0; i < itemViews.size(); i++) {
			int index = itemViews.keyAt(i);
			View view = itemViews.valueAt(i);
			// Example: centerTop 90, itemHeight 40, currentItem 5, index 4 and offset 10 give a
			// top of 90-40+10=60.
			int top = centerTop + (index - currentItem) * itemHeight + scrollingOffset;
			canvas.save();
			canvas.translate(getPaddingLeft(), top);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.restore();

		centerDrawable.setBounds(0, centerTop, getWidth(), centerTop + itemHeight);
		centerDrawable.draw(canvas);

		topShadow.setBounds(0, 0, getWidth(), centerTop);
		topShadow.draw(canvas);
		bottomShadow.setBounds(0, centerTop + itemHeight, getWidth(), getHeight());
		bottomShadow.draw(canvas);
	}

	/*************************************************
	 * 触摸与滚动
	 *************************************************/

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are consumed even when nothing can scroll, so views behind this one do not
		// receive them.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Stops a scrolling parent from taking over the gesture once it starts here.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			isDragging = false;
			// Only a released drag needs snapping here; a fling or justify animation finishes
			// through animationStep.
			if (!isFlinging && !isJustifying) {
				startJustify(true);
			}
		}
		return true;
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch freezes any animation at its current offset, which the drag then
			// continues from.
			stopScrolling();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			isDragging = true;
			// distanceY is old minus new, so negating it makes a downward finger movement
			// positive, matching the offset's sign.
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			isDragging = false;
			lastScrollY = 0;
			scroller.forceFinished(true);
			// The fling starts at 0 with very wide bounds; the ends are enforced by doScroll,
			// which stops the scroller.
			scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			isFlinging = true;
			isJustifying = false;
			removeCallbacks(animationStep);
			postDelayed(animationStep, FRAME_DELAY);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (!isDragging && itemHeight > 0) {
				// Example: a tap at y 150 with centerTop 90, offset 0 and itemHeight 40 gives
				// floor(60/40)=1, the item below the current one. Using floor makes a tap at y 70
				// give -1 rather than 0.
				int slot = (int) Math.floor((e.getY() - getCenterTop() - scrollingOffset) / (float) itemHeight);
				int index = currentItem + slot;
				if (index >= 0 && index < getItemsCount()) {
					notifyClickListenersAboutClick(index);
				}
			}
			return true;
		}
	};

	/**
	 * 内容移动 delta 像素(正数向下); 累计满一格即切换当前元素, 到两端时停止
	 */
	private void doScroll(int delta) {
		if (itemHeight <= 0) {
			return;
		}
		scrollingOffset += delta;
		int count = getItemsCount();
		// Integer division truncates toward zero, so this counts the whole rows passed in either
		// direction. Example: itemHeight 40 and offset 95 give 2 rows, with 15 px left over.
		int items = scrollingOffset / itemHeight;
		int pos = currentItem - items;
		// Past either end the move is limited to the end item and any fling is stopped.
		if (pos < 0) {
			items = currentItem;
			pos = 0;
			scroller.forceFinished(true);
		} else if (pos >= count) {
			items = currentItem - count + 1;
			pos = count - 1;
			scroller.forceFinished(true);
		}
		// The drag's offset is kept aside, so the value used below is unaffected by anything run
		// from changeCurrentItem.
		int offset = scrollingOffset;
		if (pos != currentItem) {
			changeCurrentItem(pos);
		}
		scrollingOffset = offset - items * itemHeight;
		// 两端最多拉出一格, 松手后弹回
		if (currentItem == 0 && scrollingOffset > itemHeight) {
			scrollingOffset = itemHeight;
		} else if (currentItem == count - 1 && scrollingOffset < -itemHeight) {
			scrollingOffset = -itemHeight;
		}
		invalidate();
	}

	/**
	 * 滚动到偏移为 0 的对齐位置
	 * 
	 * @param snap
	 *            true 时先切换到离中间更近的元素
	 */
	private void startJustify(boolean snap) {
		if (itemHeight <= 0) {
			scrollingOffset = 0;
			invalidate();
			return;
		}
		if (snap) {
			int count = getItemsCount();
			// Past half a row, the neighbour becomes current and the offset moves by one row, so
			// nothing jumps on screen. Example: itemHeight 40 and offset 25 give currentItem-1
			// with offset -15.
			if (scrollingOffset > itemHeight / 2 && currentItem > 0) {
				int offset = scrollingOffset - itemHeight;
				changeCurrentItem(currentItem - 1);
				scrollingOffset = offset;
			} else if (scrollingOffset < -itemHeight / 2 && currentItem < count - 1) {
				int offset = scrollingOffset + itemHeight;
				changeCurrentItem(currentItem + 1);
				scrollingOffset = offset;
			}
		}
		removeCallbacks(animationStep);
		isFlinging = false;
		if (scrollingOffset == 0) {
			isJustifying = false;
			invalidate();
			return;
		}
		lastScrollY = 0;
		scroller.forceFinished(true);
		// The scroller runs from 0 to scrollingOffset, and animationStep adds lastScrollY-currY
		// each frame; these steps sum to -scrollingOffset, bringing the offset to 0.
		scroller.startScroll(0, 0, 0, scrollingOffset, SCROLL_DURATION);
		isJustifying = true;
		postDelayed(animationStep, FRAME_DELAY);
	}

	private void stopScrolling() {
		removeCallbacks(animationStep);
		scroller.forceFinished(true);
		isFlinging = false;
		isJustifying = false;
	}

	/**
	 * 甩动和对齐动画的一帧
	 */
	private final Runnable animationStep = new Runnable() {

		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			int delta = lastScrollY - currY;
			lastScrollY = currY;
			if (delta != 0) {
				if (isFlinging) {
					doScroll(delta);
				} else {
					// 对齐动画只移动内容, 当前元素已确定
					scrollingOffset += delta;
					invalidate();
				}
			}
			// When a fling ends, a snapping justify is started; when a justify ends, the offset is
			// forced to exactly 0.
			if (!more || scroller.isFinished()) {
				if (isFlinging) {
					startJustify(true);
				} else {
					isJustifying = false;
					scrollingOffset = 0;
					invalidate();
				}
				return;
			}
			postDelayed(this, FRAME_DELAY);
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		// Removes pending frames so that nothing is posted after detach.
		stopScrolling();
		super.onDetachedFromWindow();
	}
}
