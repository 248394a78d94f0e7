/*
 * Places template tiles at the absolute positions kept in each child's BaseWordPosts tag and pages
 * through them horizontally, one page width per screen. onInterceptTouchEvent decides when a
 * horizontal drag begins. onTouchEvent then drags the content with scrollBy, and on release hands
 * off to snapToScreen, whose Scroller animation computeScroll advances frame by frame. mCurScreen
 * is the shared page state: snapToScreen and setToScreen set it and notify the PageIndicator and
 * OnScreenListener. The screen count must be set before paging, or every target clamps to page 0.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.ui.widget.OnScreenListener;
import com.valvalio.ec.unidesk.jt.ui.widget.PageIndicator;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

/**
 * 模板库的横向分页容器：每个模板磁贴按其tag(BaseWordPosts)的startX/startY摆放，
 * startX已含所在屏的偏移(screenIndex * 屏宽)，startY是含状态栏和标题栏的屏幕坐标。
 * 一屏一页，左右滑动翻页。
 */
public class TemplateContainerPager extends ViewGroup {

	private static final String TAG = "TemplateContainerPager";

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * Whether it is still running tells onInterceptTouchEvent if a new touch lands on a moving
	 * page.
	 */
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen;
	private int mScreenCount;
	private int mScreenWidth;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	/**
	 * This is the minimum fling speed, in the pixels per second computed on ACTION_UP, that turns
	 * a page without dragging past halfway.
	 */
	private int snapVelocity;
	private float mLastMotionX;

	private int oneTimeWidth = 0;
	private int oneTimeHeight = 0;
	private int statusBarHeight = 0;

	private PageIndicator pageIndicator;
	private OnScreenListener screenListener;

	public TemplateContainerPager(Context context) {
		super(context);
		init(context);
	}

	public TemplateContainerPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TemplateContainerPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mCurScreen = 0;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		snapVelocity = DensityUtil.dip2px(context, 500);
	}

	public int getOneTimeWidth() {
		return oneTimeWidth;
	}

	public void setOneTimeWidth(int oneTimeWidth) {
		this.oneTimeWidth = oneTimeWidth;
	}

	public int getOneTimeHeight() {
		return oneTimeHeight;
	}

	public void setOneTimeHeight(int oneTimeHeight) {
		this.oneTimeHeight = oneTimeHeight;
	}

	public void setScreenWidth(int screenWidth) {
		this.mScreenWidth = screenWidth;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	public void setPageIndicator(PageIndicator pageIndicator) {
		this.pageIndicator = pageIndicator;
	}

	public void setScreenListener(OnScreenListener screenListener) {
		this.screenListener = screenListener;
	}

	public void setScreenCount(int screenCount) {
		this.mScreenCount = screenCount;
	}

	public int getCount() {
		return mScreenCount;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	/**
	 * A width given to setScreenWidth wins; otherwise the view's own width is used, which is 0
	 * before the first layout.
	 */
	private int pageWidth() {
		return mScreenWidth > 0 ? mScreenWidth : getWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			BaseWordPosts posts = (BaseWordPosts) child.getTag();
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Each child must carry a BaseWordPosts tag, because its end minus start is the
			// fallback size: startX 1180 and endX 1480 give 300 px.
			child.measure(childSpec(lp == null ? 0 : lp.width, posts.endX - posts.startX, width),
					childSpec(lp == null ? 0 : lp.height, posts.endY - posts.startY, height));
		}
		setMeasuredDimension(width, height);
		// Re-applying the current page's scroll keeps the same page in view after a new measure
		// pass, such as a width change.
		scrollTo(mCurScreen * (mScreenWidth > 0 ? mScreenWidth : width), 0);
	}

	/**
	 * 磁贴自身给定的大小优先，其次是tag里算好的区域
	 */
	private int childSpec(int lpSize, int tagSize, int parentSize) {
		// Only positive sizes count, so MATCH_PARENT and WRAP_CONTENT fall through to the tag
		// size; with neither, the child may grow up to the parent size.
		if (lpSize > 0) {
			return MeasureSpec.makeMeasureSpec(lpSize, MeasureSpec.EXACTLY);
		}
		if (tagSize > 0) {
			return MeasureSpec.makeMeasureSpec(tagSize, MeasureSpec.EXACTLY);
		}
		return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.AT_MOST);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 容器位于一个标题栏之下
		int topOffset = statusBarHeight
				+ getResources().getDimensionPixelSize(R.dimen.top_title_height);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			BaseWordPosts posts = (BaseWordPosts) child.getTag();
			int left = posts.startX;
			// For example, startY 400 with a 60 px status bar and a 120 px title gives top 220;
			// startX is used unchanged because it already holds the page offset.
			int top = posts.startY - topOffset;
			child.layout(left, top, left + child.getMeasuredWidth(),
					top + child.getMeasuredHeight());
		}
	}

	public void snapToDestination() {
		int width = pageWidth();
		if (width <= 0) {
			return;
		}
		// Adding half a page rounds to the nearest page: with width 1080, scrollX 1700 gives
		// (1700+540)/1080 = 2, while scrollX 1500 gives 1.
		int destScreen = (getScrollX() + width / 2) / width;
		snapToScreen(destScreen);
	}

	public void snapToScreen(int whichScreen) {
		// With mScreenCount 0 the upper bound is -1, so the result is page 0.
		whichScreen = Math.max(0, Math.min(whichScreen, mScreenCount - 1));
		int width = pageWidth();
		if (getScrollX() != (width * whichScreen)) {
			int delta = width * whichScreen - getScrollX();
			// The duration is twice the distance in milliseconds, so a 1080 px page takes 2160 ms;
			// mCurScreen and the callbacks change at once, not when the animation ends.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		mCurScreen = whichScreen;
		if (pageIndicator != null) {
			pageIndicator.onSnapScreen(getCount(), whichScreen);
		}
		if (screenListener != null) {
			screenListener.onScreenChanged(whichScreen);
		}
	}

	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, mScreenCount - 1));
		mCurScreen = whichScreen;
		scrollTo(pageWidth() * whichScreen, 0);
		if (pageIndicator != null) {
			pageIndicator.onSnapScreen(getCount(), whichScreen);
		}
		if (screenListener != null) {
			screenListener.onScreenChanged(whichScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// postInvalidate asks for another frame, so this repeats until computeScrollOffset
			// reports the animation done.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touching a moving page stops it where it is, so the drag continues from the current
			// scroll.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta and scrolls toward later pages; the
			// first move after an intercept measures from the down point, so it also covers the
			// slop distance.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
			// Units of 1000 give pixels per second; a positive value means the finger moved right.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// 快速右滑回上一页，快速左滑到下一页，否则停到最近的一页
			if (velocityX > snapVelocity && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -snapVelocity && mCurScreen < getCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// Always consuming the event lets a gesture that starts on empty space still receive its
		// move and up events.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}
		float x = ev.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			// A down during a running snap is intercepted at once, so the user can catch the page.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向移动超过阈值才开始翻页，长按模板不受影响
			if ((int) Math.abs(mLastMotionX - x) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// Returning true routes the rest of the gesture to onTouchEvent instead of the touched
		// tile.
		return mTouchState != TOUCH_STATE_REST;
	}

}
