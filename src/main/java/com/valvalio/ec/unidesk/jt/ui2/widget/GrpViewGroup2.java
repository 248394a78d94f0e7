/*
 * Horizontally paged container that places each child by the BaseWordPosts in its tag, moves with
 * the finger through scrollBy, and on release snaps to a neighbouring or nearest page with a
 * Scroller animation that computeScroll advances frame by frame. Snapping relies on mScreenWidth
 * and mScreenCount having been set through their setters, while onLayout reads the width stored
 * under "screenWidth" in SystemPreference. Page changes are reported to an optional PageIndicator
 * and OnScreenListener. During a drag it tells every category scroll view in the shared map not to
 * intercept touches, and lifts that on finger up.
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
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.ui.widget.OnScreenListener;
import com.valvalio.ec.unidesk.jt.ui.widget.PageIndicator;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GrpViewGroup2 extends ViewGroup {

	private static final String TAG = "GrpViewGroup";

	private Scroller mScroller;
	/**
	 * Category scroll views supplied by the caller. They are used only to pass the
	 * disallow-intercept flag during drags.
	 */
	private ConcurrentHashMap<Long, ElasticScrollView2> cateScrollMap;
	private VelocityTracker mVelocityTracker;
	/**
	 * Index of the page shown or being animated to. onMeasure uses it to restore the scroll
	 * offset, and the fling logic uses it to pick a neighbour.
	 */
	private int mCurScreen;
	/**
	 * Left at its default of 0 in this class, so every constructor starts on page 0.
	 */
	private int mDefaultScreen;
	private int mScreenCount;
	private CustomViewPager mPager;
	private PageIndicator pageIndicator;
	private OnScreenListener screenListener;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * 500 dp converted to pixels once, at class load, through the application instance. It is
	 * compared with pixels per second from computeCurrentVelocity(1000).
	 */
	private static final int SNAP_VELOCITY = DensityUtil.dip2px(
			CommonApplication.getInstance(), 500);

	/**
	 * Set by onInterceptTouchEvent to decide whether to take the gesture from children. Finger up
	 * or cancel returns it to rest.
	 */
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Page width in pixels used by both snap methods. It must be non-zero before
	 * snapToDestination, which divides by it.
	 */
	private int mScreenWidth;
	/**
	 * Column width added per column index when children are laid out.
	 */
	private int oneTimeWidth = 0;
	private int oneTimeHeight = 0;
	private int statusBarHeight = 0;
	private Context context;

	public void setmScreenWidth(int mScreenWidth) {
		this.mScreenWidth = mScreenWidth;
	}

	public void setmScreenCount(int mScreenCount) {
		this.mScreenCount = mScreenCount;
	}

	public GrpViewGroup2(Context context) {
		super(context);
		this.context = context;
		mScroller = new Scroller(context);
		mCurScreen = mDefaultScreen;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public GrpViewGroup2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mScroller = new Scroller(context);
		mCurScreen = mDefaultScreen;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public GrpViewGroup2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		mScroller = new Scroller(context);
		mCurScreen = mDefaultScreen;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public int getOneTimeHeight() {
		return oneTimeHeight;
	}

	public void setOneTimeHeight(int oneTimeHeight) {
		this.oneTimeHeight = oneTimeHeight;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	public int getOneTimeWidth() {
		return oneTimeWidth;
	}

	public void setOneTimeWidth(int oneTimeWidth) {
		this.oneTimeWidth = oneTimeWidth;
	}

	public void setCateScrollMap(
			ConcurrentHashMap<Long, ElasticScrollView2> cateScrollMap) {
		this.cateScrollMap = cateScrollMap;
	}

	public void setPager(CustomViewPager pager) {
		this.mPager = pager;
	}

	public void setPageIndicator(PageIndicator pageIndicator) {
		this.pageIndicator = pageIndicator;
	}

	public void setScreenListener(OnScreenListener screenListener) {
		this.screenListener = screenListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Re-applies the current page's offset after a size change, using the measured width
		// rather than mScreenWidth.
		scrollTo(mCurScreen * width, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = 0;
		int dh = getResources().getDimensionPixelSize(R.dimen.top_title_height);
		int left = 0;
		int childTop = top;
		int ch = statusBarHeight + dh + dh;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View childView = getChildAt(i);
			int childHeight = childView.getMeasuredHeight();
			int childWidth = childView.getMeasuredWidth();
			// Every child must carry a BaseWordPosts tag; its page index and column decide the
			// horizontal position.
			BaseWordPosts post = (BaseWordPosts) childView.getTag();
			// Example: postsIndex 1, stored screen width 1080, col 2, oneTimeWidth 300 and margin
			// 20 give 1080 + 600 + 40 = 1720. All children share top 0.
			left = post.postsIndex
					* SystemPreference.getInt(
							this.context.getApplicationContext(), "screenWidth")
					+ post.col * this.oneTimeWidth
					+ post.col
					* getResources().getDimensionPixelSize(
							R.dimen.work_space_margin);
			childView.layout(left, childTop, left + childWidth, childTop
					+ childHeight);
		}
	}

	public void snapToDestination() {
		final int screenWidth = mScreenWidth;
		Log.i("screenWidth", screenWidth + "");
		// Rounds to the nearest page by adding half a width before integer division. Example:
		// scrollX 1700 with width 1080 gives (1700 + 540) / 1080 = 2.
		final int destScreen = (getScrollX() + screenWidth / 2) / screenWidth;
		snapToScreen(destScreen);
	}

	public void snapToScreen(int whichScreen) {
		Log.i("getScrollX()", getScrollX() + "");
		// Clamps into 0..mScreenCount-1. With 3 pages, a request for 5 becomes 2 and -1 becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, mScreenCount - 1));
		Log.i("whichScreen", whichScreen + "");
		Log.i("mScreenWidth", mScreenWidth + "");
		// When already aligned, no animation starts and mCurScreen is not updated, yet the
		// indicator and listener below are still notified.
		if (getScrollX() != (mScreenWidth * whichScreen)) {
			final int delta = mScreenWidth * whichScreen - getScrollX();
			// Duration in milliseconds is twice the pixel distance, so a 540 px snap lasts 1080
			// ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			mCurScreen = whichScreen;
			invalidate();
			Log.i("重画完毕", "");
		}
		if (pageIndicator != null) {
			pageIndicator.onSnapScreen(getCount(), whichScreen);
		}
		if (screenListener != null) {
			screenListener.onScreenChanged(whichScreen);
		}
	}

	/**
	 * Jumps without animation and always updates mCurScreen, then notifies the indicator and
	 * listener just as snapToScreen does.
	 */
	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, mScreenCount - 1));
		mCurScreen = whichScreen;
		scrollTo(mScreenWidth * whichScreen, 0);
		if (pageIndicator != null) {
			pageIndicator.onSnapScreen(getCount(), whichScreen);
		}
		if (screenListener != null) {
			screenListener.onScreenChanged(whichScreen);
		}
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	public void computeScroll() {
		// Called by the framework while drawing. Each call moves to the scroller's current
		// position and requests another frame until the animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Obtained lazily at the first event of a gesture and recycled on finger up.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}

		mVelocityTracker.addMovement(event);
		int action = event.getAction();
		float x = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			requestDisInterceptTouchEvent(true);
			// Stops a running snap where it is, so the finger takes over from the mid-animation
			// position.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			requestDisInterceptTouchEvent(true);
			// The delta is positive when the finger moves left, which scrolls toward the next
			// page. Example: last x 500 and now 480 gives scrollBy(20).
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
			VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			int veloctiyX = (int) velocityTracker.getXVelocity();
			// A positive x velocity means the finger flung right, so the previous page is chosen.
			// A fast leftward fling chooses the next page. Otherwise the group settles on
			// whichever page is nearest.
			if (veloctiyX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (veloctiyX < -SNAP_VELOCITY && mCurScreen < getCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mTouchState = TOUCH_STATE_REST;
			requestDisInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Once scrolling, later moves are taken without re-checking the slop.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Remember location of down touch
			mLastMotionX = x;
			mLastMotionY = y;
			// A down during an unfinished animation enters scrolling at once, so the group grabs
			// the gesture instead of the child.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal travel is compared with the touch slop.
			final int xDiff = (int) Math.abs(mLastMotionX - x);

			if (xDiff > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	public int getCount() {
		return mScreenCount;
	}

	// Passes the disallow-intercept flag on to every category scroll view.
	private void requestDisInterceptTouchEvent(boolean disallowIntercept) {
		if (cateScrollMap != null) {
			Set<Long> keySet = cateScrollMap.keySet();
			for (Iterator<Long> iterator = keySet.iterator(); iterator
					.hasNext();) {
				long key = iterator.next();

				if (cateScrollMap.get(key) != null) {
					cateScrollMap.get(key).requestDisallowInterceptTouchEvent(
							disallowIntercept);
				}
			}
		}
	}
}
