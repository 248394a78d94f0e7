/*
 * Adds pull-to-refresh to a ScrollView. A header is put at the front of the inner LinearLayout and
 * hidden by a negative top padding equal to its measured height. initView must run and
 * setRefreshable(true) must be called before a pull can happen. Touch handling then drives a
 * four-value state (DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING), and
 * changeHeaderViewByState redraws the header for each value. A pull starts only while the content
 * is scrolled to the top, and finger travel divided by RATIO becomes the visible header height.
 * Releasing past the header height enters REFRESHING and calls the listener; the header stays
 * shown until onRefreshComplete or pickup sets DONE.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 可下拉刷新的ScrollView。
 * initView传入ScrollView内部的LinearLayout，下拉头部(mylistview_head_st2)加在它的最前面；
 * 在顶部下拉超过头部高度后松开，回调OnRefreshListener.onRefresh，数据返回后调用onRefreshComplete收起头部。
 */
public class ElasticScrollView2 extends ScrollView {

	private static final String TAG = "ElasticScrollView2";

	/** 松开刷新 */
	private static final int RELEASE_TO_REFRESH = 0;
	/** 下拉刷新 */
	private static final int PULL_TO_REFRESH = 1;
	/** 正在刷新 */
	private static final int REFRESHING = 2;
	/** 刷新完成或未下拉 */
	private static final int DONE = 3;

	/** 手指移动距离与头部下拉距离的比例 */
	private static final int RATIO = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;

	/**
	 * Measured once in initView. It is both the negative top padding that hides the header and the
	 * pulled offset at which a release triggers a refresh.
	 */
	private int headContentHeight;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	/** 是否已记录下拉起点 */
	private boolean isRecored;
	/**
	 * Y of the touch where the pull began, in this view's coordinates; every move computes its
	 * offset from it.
	 */
	private int startY;
	/**
	 * Y of the last ACTION_DOWN seen while intercepting; it becomes the pull start point when this
	 * view takes over the gesture.
	 */
	private float downY;
	/**
	 * System touch slop; a downward move must exceed it before this view intercepts.
	 */
	private int touchSlop;

	/**
	 * Starts as DONE, so the header counts as hidden until a pull begins.
	 */
	private int state = DONE;
	/** 是否从松开刷新退回到下拉刷新 */
	private boolean isBack;
	/** 是否允许下拉刷新 */
	private boolean isRefreshable;

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public ElasticScrollView2(Context context) {
		super(context);
		init(context);
	}

	public ElasticScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ElasticScrollView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// Turns the arrow from 0 to -180 degrees about its centre when the pull passes the release
		// threshold. fillAfter keeps it pointing the new way after the animation ends;
		// reverseAnimation turns it back.
		animation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
	}

	/**
	 * 初始化下拉头部
	 * 
	 * @param innerLayout
	 *            ScrollView内部的LinearLayout，头部加在其最前面；同一布局再次传入时沿用已有头部
	 */
	public void initView(LinearLayout innerLayout) {
		// Calling again with the same layout keeps the existing header, so it is not added twice.
		// A different layout gets a newly inflated header.
		if (headView != null && headView.getParent() == innerLayout) {
			return;
		}
		headView = (LinearLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.mylistview_head_st2, innerLayout, false);
		arrowImageView = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView
				.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView
				.findViewById(R.id.head_lastUpdatedTextView);

		// The header has not been laid out yet, so it is measured by hand to learn its height
		// before it is hidden.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		Log.i(TAG, "headContentHeight:" + headContentHeight);
		// A negative top padding equal to the full height pushes the header out of view.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		innerLayout.addView(headView, 0);

		// Resetting to DONE makes the new header start hidden, showing the pull label.
		state = DONE;
		changeHeaderViewByState();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Nothing is intercepted while refreshing, while refresh is disabled, or before initView
		// has run.
		if (isRefreshable && headView != null && state != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// 在顶部向下拉时由本控件接管，开始下拉刷新
				if (getScrollY() == 0 && ev.getY() - downY > touchSlop) {
					if (!isRecored) {
						isRecored = true;
						startY = (int) downY;
					}
					return true;
				}
				break;
			default:
				break;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable && headView != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A down event that reaches this view directly while at the top records the start
				// point here.
				if (getScrollY() == 0 && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Releasing in PULL_TO_REFRESH hides the header without refreshing. Releasing in
				// RELEASE_TO_REFRESH switches to REFRESHING, shows the full header and calls the
				// listener. In DONE nothing changes.
				if (state != REFRESHING) {
					if (state == PULL_TO_REFRESH) {
						state = DONE;
						changeHeaderViewByState();
					} else if (state == RELEASE_TO_REFRESH) {
						state = REFRESHING;
						changeHeaderViewByState();
						onRefresh();
					}
				}
				// The gesture flags are cleared in every case, so the next touch records a new
				// start point.
				isRecored = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				// If the content was scrolled when the gesture began, the start point comes from
				// the first move seen at scroll position zero.
				if (!isRecored && getScrollY() == 0) {
					isRecored = true;
					startY = tempY;
				}
				if (state != REFRESHING && isRecored) {
					// With headContentHeight 150, a travel of 300 px gives offset 100, which is
					// still a pull. A travel of 450 px or more gives at least 150, enough for a
					// release to refresh.
					int offset = (tempY - startY) / RATIO;
					// DONE becomes PULL_TO_REFRESH as soon as the offset is positive.
					// PULL_TO_REFRESH becomes RELEASE_TO_REFRESH once the offset reaches
					// headContentHeight. Either of them returns to DONE when the offset drops to
					// zero or below. Pushing back below the threshold from RELEASE_TO_REFRESH sets
					// isBack so the arrow turns back.
					if (state == RELEASE_TO_REFRESH) {
						if (offset < headContentHeight && offset > 0) {
							// 往回推，退回到下拉刷新
							state = PULL_TO_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (offset <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					} else if (state == PULL_TO_REFRESH) {
						if (offset >= headContentHeight) {
							state = RELEASE_TO_REFRESH;
							changeHeaderViewByState();
						} else if (offset <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					} else if (state == DONE) {
						if (offset > 0) {
							state = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					}
					// A top padding of offset minus headContentHeight reveals offset pixels of the
					// header; offset 100 with height 150 gives -50. Returning true stops
					// ScrollView from also scrolling the content. In DONE the event falls through
					// to normal scrolling.
					if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
						// 下拉中只移动头部，内容不滚动
						headView.setPadding(0, offset - headContentHeight, 0, 0);
						return true;
					}
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 根据当前状态刷新头部显示
	 */
	private void changeHeaderViewByState() {
		// Before initView has created the header there is nothing to update.
		if (headView == null) {
			return;
		}
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			// The running arrow animation is cleared first, so each rotation starts from its
			// declared start angle.
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextview.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextview.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			// The reverse turn plays only when coming back from RELEASE_TO_REFRESH. isBack is
			// consumed here, so the turn plays once.
			if (isBack) {
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			// Zero padding shows the whole header while the refresh runs, whatever the finger
			// offset was.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		case DONE:
			// The same negative padding as in initView hides the header again.
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * 测量头部高度
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The width spec is derived from an UNSPECIFIED parent spec of size 0; initView uses only
		// the measured height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		// A fixed layout height is applied exactly. Otherwise the height is unconstrained, so the
		// header reports its full content height.
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 设置是否允许下拉刷新，编辑状态下关闭
	 */
	public void setRefreshable(boolean isRefreshable) {
		this.isRefreshable = isRefreshable;
	}

	/**
	 * Without a listener, the header stays in REFRESHING until onRefreshComplete or pickup is
	 * called.
	 */
	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void onRefreshComplete() {
		// Only hides the header; the gesture flags are left as they are.
		state = DONE;
		changeHeaderViewByState();
	}

	/**
	 * 收起头部(如下拉中切换页面)，不触发刷新
	 */
	public void pickup() {
		// Unlike onRefreshComplete, this also clears the gesture flags, so a pull that was
		// interrupted does not resume from its old start point.
		isRecored = false;
		isBack = false;
		state = DONE;
		changeHeaderViewByState();
	}

	/**
	 * 更新头部的最近更新时间
	 */
	public void setLastUpdatedText() {
		if (lastUpdatedTextView != null) {
			// Formats with the device's default locale and time zone. Before initView it does
			// nothing.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			lastUpdatedTextView.setText("最近更新:" + format.format(new Date()));
		}
	}
}
