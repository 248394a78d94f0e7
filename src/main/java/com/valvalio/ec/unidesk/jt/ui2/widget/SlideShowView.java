/*
 * Shows a banner that pages through images in a ViewPager, with a row of indicator dots, and
 * advances on its own. loadData splits the post's paramFormat on commas into image names, sorts
 * them, builds one page and one dot for each, sets the adapter and page listener, and starts a
 * single-thread scheduler. After one second and then every six, the scheduled task advances
 * currentItem modulo the page count and posts a message, and the Handler applies it with
 * setCurrentItem on the thread that built the view. The page listener keeps currentItem and the
 * dots in step with swipes. Detaching stops the scheduler and drops pending messages, and
 * reattaching restarts a scheduler that was shut down.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.ServerInfo;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.cache.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 轮播banner条
 */
public class SlideShowView extends FrameLayout {

	private static final boolean isAutoPlay = true;
	private ViewPager viewPager;
	private List<View> slideViewList;
	private List<View> pointViewList;
	private LinearLayout pointLayout;
	/**
	 * Shared between the scheduler thread, which advances it, and the main thread, which sets it
	 * on page selection and reads it in the Handler.
	 */
	private int currentItem = 0; // 当前图片的索引号
	/**
	 * downX and downY hold where the current touch started, so later events can compare horizontal
	 * against vertical movement.
	 */
	private float downX;
	private float downY;
	/**
	 * One animation instance serves as the loading spinner on every page.
	 */
	private Animation rotateAnimation;
	private Context context;

	// ScheduledExecutorService就是一个线程池，单线程自动任务轮播

	private ScheduledExecutorService scheduledExecutorService;

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.initView();
	}

	/**
	 * 轮播图初始化
	 */
	private void initView() {

		// With attachToRoot true, inflate returns this frame layout, so the lookups below search
		// its new children.
		View view = LayoutInflater.from(context).inflate(R.layout.layout_slideshow, this, true);

		pointLayout = (LinearLayout) view.findViewById(R.id.pointLayout);
		// Clears any dots in the layout, since loadData adds one dot per image.
		pointLayout.removeAllViews();
		viewPager = (ViewPager) view.findViewById(R.id.slideViewPager);
		viewPager.setFocusable(true);

		rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotating_animation);
		LinearInterpolator lin = new LinearInterpolator();
		rotateAnimation.setInterpolator(lin);

	}

	/**
	 * Created without a Looper, so messages run on the thread that built the view; the scheduler
	 * posts here because views must not be touched from its worker thread. Message contents are
	 * ignored, and currentItem is read when the message is handled.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			viewPager.setCurrentItem(currentItem);
		}

	};

	// 填充ViewPager的页面适配器
	private class SlidePagerAdapter extends PagerAdapter {

		/**
		 * Page views are kept in slideViewList and reused, so a removed page is added back as the
		 * same view later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(slideViewList.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The tag holds the image name set in loadData; the spinner starts each time the page
			// is built and stops only when a non-null bitmap arrives.
			View view = slideViewList.get(position);
			final ImageView loadingView = (ImageView) view.findViewById(R.id.loadingView);
			loadingView.startAnimation(rotateAnimation);
			// Empty names skip loading and leave the spinner running; "a.png,b.png," gives three
			// names, the last one empty.
			if (!StringUtils.isEmpty(view.getTag().toString())) {
				final ImageView slideImageView = (ImageView) view.findViewById(R.id.slideImageView);
				ImageLoader.ImageLoaderCallback callback = new ImageLoader.ImageLoaderCallback() {

					@Override
					public void callback(Bitmap bitmap, ImageView imageView) {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							imageView.setVisibility(View.VISIBLE);
							loadingView.clearAnimation();
						}
					}
				};

				// A styleCode of 2 selects the ICON_URL_ST2 prefix, and any other value selects
				// ICON_URL; the image name is appended to the prefix.
				if (2 == CommonApplication.getInstance().styleCode) {
					ApiClient.loadImage(ServerInfo.ICON_URL_ST2 + view.getTag().toString(), slideImageView, callback);
				} else {
					ApiClient.loadImage(ServerInfo.ICON_URL + view.getTag().toString(), slideImageView, callback);
				}
			}

			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public int getCount() {
			return slideViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity is enough.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		boolean isAutoPlay = false;

		@Override
		/**
		 * 监听页面切换，更新指示点。
		 */
		public void onPageSelected(int pos) {
			// Storing the selected page lets the next automatic tick continue from where the user
			// swiped.
			currentItem = pos;
			// For pos 2 of 4 pages, dot 2 gets dot_focus and dots 0, 1 and 3 get dot_blur.
			for (int i = 0; i < pointViewList.size(); i++) {
				if (i == pos) {
					pointViewList.get(pos).setBackgroundResource(R.drawable.dot_focus);
				} else {
					pointViewList.get(i).setBackgroundResource(R.drawable.dot_blur);
				}
			}
		}

		@Override
		public void onPageScrolled(int i, float v, int j) {
		}

		@Override
		/**
		 * 闭合首尾，循环显示；
		 */
		public void onPageScrollStateChanged(int here) {
			// The values 0, 1 and 2 match ViewPager's idle, dragging and settling states, and this
			// listener's own isAutoPlay tracks which came last before idle.
			switch (here) {
			case 2:// 页面正在自动滑向目标位置
				isAutoPlay = true;
				break;
			case 0:// 滑动停止
				// 当前为最后一张，此时从右向左滑，则切换到第一张
				if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !isAutoPlay) {
					viewPager.setCurrentItem(0);
				}
				// 当前为第一张，此时从左向右滑，则切换到最后一张
				else if (viewPager.getCurrentItem() == 0 && !isAutoPlay) {
					viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
				}
				break;
			case 1:// 用户正在拖动
				isAutoPlay = false;
				break;
			}
		}
	}

	/**
	 * 填充轮播图数。
	 * 
	 * @param pageView
	 */
	public void loadData(BaseWordPosts wordPosts, final PageView pageView) {

		// Always returns false so the ViewPager still handles the touch; it only asks the view
		// from pageView.getScroll() to stop intercepting while movement is more horizontal than
		// vertical, for example dx 30 against dy 10.
		viewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					if (Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) {
						pageView.getScroll().requestDisallowInterceptTouchEvent(true);
					} else {
						pageView.getScroll().requestDisallowInterceptTouchEvent(false);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) {
						pageView.getScroll().requestDisallowInterceptTouchEvent(true);
					} else {
						pageView.getScroll().requestDisallowInterceptTouchEvent(false);
					}
					break;

				default:
					break;
				}
				return false;
			}
		});

		slideViewList = new ArrayList<View>();
		pointViewList = new ArrayList<View>();
		// An empty paramFormat builds no pages, sets no adapter and starts no scheduler.
		if (!StringUtils.isEmpty(wordPosts.paramFormat)) {
			// A limit of -1 keeps trailing empty names, and the fixed-size list from Arrays.asList
			// can still be sorted in place.
			List<String> imageUrlList = Arrays.asList(wordPosts.paramFormat.split(",", -1));

			// Plain string order, so "10.png" sorts before "2.png" and an empty name sorts first.
			Collections.sort(imageUrlList, new Comparator<String>() {

				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}

			});
			for (String imageUrl : imageUrlList) {
				View slideItemView = LayoutInflater.from(context).inflate(R.layout.layout_slideshow_item, null);
				slideItemView.setTag(imageUrl);
				slideViewList.add(slideItemView);

				ImageView pointView = new ImageView(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Only the first dot starts focused, matching page 0.
				if (pointViewList.size() > 0) {
					pointView.setBackgroundResource(R.drawable.dot_blur);
				} else {
					pointView.setBackgroundResource(R.drawable.dot_focus);
				}

				// The margins are raw pixels, not dp.
				params.leftMargin = 4;
				params.rightMargin = 4;
				pointLayout.addView(pointView, params);
				pointViewList.add(pointView);
			}

			viewPager.setAdapter(new SlidePagerAdapter());
			viewPager.setOnPageChangeListener(new MyPageChangeListener());
			// A new scheduler starts on every loadData call; startPlay shuts down the earlier one.
			startPlay();
		}
	}

	private void startPlay() {
		// shutdownNow interrupts the earlier task, so at most one scheduler advances the pager.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
		}
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// Fixed rate: the first advance comes one second after start, then every six seconds.
		scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 6, TimeUnit.SECONDS);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts only when a scheduler exists and was shut down, so a banner that was never
		// loaded stays idle.
		if (scheduledExecutorService != null && scheduledExecutorService.isShutdown()) {
			startPlay();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
		}
		// Drops queued page changes so none run after the view leaves the window.
		handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}

	private class SlideShowTask implements Runnable {

		@Override
		public void run() {
			synchronized (viewPager) {
				// The divisor is at least 1, because scheduling starts only for a non-empty
				// paramFormat and split then yields at least one name; with 3 pages, currentItem 2
				// wraps to 0.
				currentItem = (currentItem + 1) % slideViewList.size();
				handler.obtainMessage().sendToTarget();
			}
		}
	}
}
