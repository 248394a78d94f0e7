/*
 * Builds a full-screen, paged overlay of template tiles inside a desktop layout. The constructor
 * derives a tile width from the screen width and inflates the overlay. It also converts each
 * DeskTopFuncTmp into a BaseWordPosts and gives it a grid column and row. call() must run next: it
 * stores the caller's callback and shared collections, clears them, and registers a pre-draw
 * listener so layout can run once the inner group has a height. addTempLayout then gives each post
 * a page and pixel bounds, sets the page count and hands every post to the callback; the back
 * image removes the last child of the desktop layout.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.http.DeskTopFuncTmp;
import com.valvalio.ec.unidesk.jt.ui.widget.OnScreenListener;
import com.valvalio.ec.unidesk.jt.ui.widget.PageIndicator;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.ViewSize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TemplateContainer extends RelativeLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener {

	/**
	 * Posts built from mTemplateList in initView, in list order; addTempLayout later fills in
	 * their page and pixel positions.
	 */
	private List<BaseWordPosts> templateInst;
	private List<DeskTopFuncTmp> mTemplateList;
	private TemplateViewGroup2 mInsideTemplateViewGroup;
	private ImageView mBackImageView;
	private boolean isShowTemp;
	/**
	 * Index of the last page used by the most recent layout; stays 0 until a layout runs.
	 */
	int templateMaxScreen = 0;
	private RelativeLayout desktopLayout;
	private View mContainerView;
	private TemplateViewGroup2 mOutsideTemplateViewGroup;
	private PageIndicator mPageIndicator;
	ViewSize viewSize;
	/**
	 * Updated by the inner group's screen listener and reset to 0 after each layout.
	 */
	private int mCurrentScreen;
	private int mScreenWidth;
	private int mTemplateWidth, mTemplateHeight;
	/**
	 * Set once a layout has run, or when call() finds the inner group already measured; it keeps
	 * onPreDraw from laying out again.
	 */
	private boolean tempateHasMeasured;

	TemplateContainerCallback templateContainerCallback;
	private int templateGroupHeight;
	/**
	 * mTemplate and mTemplateMap belong to the caller; this class only clears them, in call() and
	 * on the back click.
	 */
	private ArrayList<BaseWordPosts> mTemplate;
	private ConcurrentHashMap<Integer, View> mTemplateMap;
	Activity activity;

	/**
	 * These two constructors skip initView and set no fields, so only the four-argument
	 * constructor yields a usable container.
	 */
	public TemplateContainer(Activity activity, AttributeSet attrs, int defStyle) {
		super(activity.getApplicationContext(), attrs, defStyle);
	}

	public TemplateContainer(Activity activity, AttributeSet attrs) {
		super(activity.getApplicationContext(), attrs);
	}

	public TemplateContainer(Activity activity, List<DeskTopFuncTmp> templateList, RelativeLayout desktopLayout,
			TemplateViewGroup2 outsideTemplateViewGroup) {
		// The application context goes to super, while the Activity is kept separately and used
		// for ViewSize and the display metrics.
		super(activity.getApplicationContext());
		this.activity = activity;
		this.mTemplateList = templateList;
		this.desktopLayout = desktopLayout;
		this.mOutsideTemplateViewGroup = outsideTemplateViewGroup;
		viewSize = ViewSize.getInstance(activity);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager winMgr = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		winMgr.getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;

		// Tile width splits the screen width, less a 10dp margin on each side, among xCells
		// columns with xCells-1 gaps between them. For example, 1080px with 10dp=30px, a 12px gap
		// and 4 cells gives (1080-60-36)/4 = 246.
		int xCells = viewSize.xCells;
		mTemplateWidth = (mScreenWidth - DensityUtil.dip2px(getContext(), 10) * 2 - getResources()
				.getDimensionPixelSize(R.dimen.template_work_space_margin) * (xCells - 1))
				/ xCells;
		mTemplateHeight = getResources().getDimensionPixelSize(R.dimen.template_height);
		initView();
	}

	private void initView() {
		mContainerView = LayoutInflater.from(getContext()).inflate(R.layout.template_pop_st2, this, true);
		mBackImageView = (ImageView) mContainerView.findViewById(R.id.back_img);
		mPageIndicator = (PageIndicator) mContainerView.findViewById(R.id.page_indicator);
		mInsideTemplateViewGroup = (TemplateViewGroup2) mContainerView.findViewById(R.id.temp_llayout);
		isShowTemp = true;
		mInsideTemplateViewGroup.setOneTimeWidth(mTemplateWidth);
		mInsideTemplateViewGroup.setOneTimeHeight(mTemplateHeight);
		mInsideTemplateViewGroup.setmScreenWidth(mScreenWidth);
		mInsideTemplateViewGroup.setPageIndicator(mPageIndicator);
		// Tracks the visible page as the user swipes the inner group.
		mInsideTemplateViewGroup.setScreenListener(new OnScreenListener() {
			@Override
			public void onScreenChanged(int currentScreen) {
				mCurrentScreen = currentScreen;
			}
		});
		// From here mOutsideTemplateViewGroup refers to the inflated inner group rather than the
		// group passed in; the caller's own reference is unchanged.
		mOutsideTemplateViewGroup = mInsideTemplateViewGroup;

		// The overlay is attached as desktopLayout's newest child and stretched to fill it;
		// onClick removes it by taking the last child.
		desktopLayout.addView(mContainerView);
		RelativeLayout.LayoutParams lp = (LayoutParams) mContainerView.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		mContainerView.setLayoutParams(lp);

		templateInst = new ArrayList<BaseWordPosts>();
		for (int i = 0; i < mTemplateList.size(); i++) {
			DeskTopFuncTmp funTemp = mTemplateList.get(i);
			String realShowSize = funTemp.showSize;
			if ("22".equals(funTemp.showSize)) { // 尺寸 22 按 41 显示, 原尺寸保留在 realShowSize
				funTemp.showSize = "41";
			}

			// A random number below 1000000000 is among the arguments. The size passed is the
			// possibly remapped showSize, and the original stays in realShowSize.
			BaseWordPosts postsTemp = new BaseWordPosts(0, 1, 0, 0, i, 0, funTemp.bgColor, 0, funTemp.funcName,
					funTemp.funcDesc, (long) (Math.random() * 1000000000), funTemp.paramFormat, funTemp.clickUrl,
					funTemp.funcId + ".png", funTemp.defShowUrl, funTemp.funcId, funTemp.showSize, realShowSize, "", 0,
					null, null, funTemp.clientUri, funTemp.funcName, funTemp.bindAccountServiceCode,
					funTemp.appDownloadAddressAndroid, funTemp.isRepeat);

			// Only the first reInstType entry supplies title and clickUrl, and only when they are
			// non-empty; its serviceCode, insttypeId and serviceParam are copied even when empty.
			if (funTemp.reInstType != null && funTemp.reInstType.size() > 0) {
				if (!StringUtils.isEmpty(funTemp.reInstType.get(0).insttypeName)) {
					postsTemp.title = funTemp.reInstType.get(0).insttypeName;
				}
				if (!StringUtils.isEmpty(funTemp.reInstType.get(0).clickUrl)) {
					postsTemp.clickUrl = funTemp.reInstType.get(0).clickUrl;
				}
				postsTemp.serviceCode = funTemp.reInstType.get(0).serviceCode;
				postsTemp.insttypeId = funTemp.reInstType.get(0).insttypeId;
				postsTemp.serviceParam = funTemp.reInstType.get(0).serviceParam;

				if (funTemp.reInstType.size() > 1) { // 列表类型
					// The post gets its own list, so adding or removing entries on it leaves
					// funTemp.reInstType as it is.
					postsTemp.reInstType = new ArrayList<>();
					postsTemp.reInstType.addAll(funTemp.reInstType);
				}
			}

			// Any funcCode other than "1", including null, marks the post as not new.
			if (funTemp.funcCode != null && funTemp.funcCode.equals("1")) {
				postsTemp.isNewTemplate = true;
			} else {
				postsTemp.isNewTemplate = false;
			}

			templateInst.add(postsTemp);
		}

		// Gives each post, in order, a slot in a two-column grid. A post moves to column 0 of the
		// next row when the previous post is wide (time 4 or 2, or time 1 with showSize "41"),
		// when the previous post sat in column 1, or when the post itself is wide. Otherwise it
		// fills column 1 beside the previous post. For example, a small post, a small post and
		// then a "41" post land at (col 0, row 0), (1, 0) and (0, 1).
		for (int i = 0; i < templateInst.size(); i++) {
			BaseWordPosts posts = templateInst.get(i);
			posts.index = i;
			if (i == 0) {
				// For i == 0 these evaluate to column 0, row 0.
				posts.col = i % 2;
				posts.row = i / 2;
			} else {
				BaseWordPosts lastPosts = templateInst.get(i - 1);
				if (lastPosts.time == 4) {
					posts.col = 0;
					posts.row = lastPosts.row + 1;
				} else if (lastPosts.time == 2) {
					posts.col = 0;
					posts.row = lastPosts.row + 1;
				} else if (lastPosts.time == 1 && "41".equals(lastPosts.showSize)) {
					posts.col = 0;
					posts.row = lastPosts.row + 1;
				} else if (lastPosts.col == 1) {
					posts.col = 0;
					posts.row = lastPosts.row + 1;
				} else if (posts.time == 4) {
					posts.col = 0;
					posts.row = lastPosts.row + 1;
				} else if (posts.time == 2) {
					posts.col = 0;
					posts.row = lastPosts.row + 1;
				} else if (posts.time == 1 && "41".equals(posts.showSize)) {
					posts.col = 0;
					posts.row = lastPosts.row + 1;
				} else {
					posts.col = 1;
					posts.row = lastPosts.row;
				}
			}
		}
	}

	/**
	 * Must be called after construction. It stores the callback and the caller's collections, then
	 * clears both. Layout runs at once only when the caller reports a prior measurement and the
	 * inner group already has a height; otherwise onPreDraw runs it on the next draw pass.
	 */
	public void call(boolean tempateHasMeasured, ConcurrentHashMap<Integer, View> templateMap,
			ArrayList<BaseWordPosts> template, TemplateContainerCallback templateContainerCallback) {
		this.templateContainerCallback = templateContainerCallback;
		this.tempateHasMeasured = tempateHasMeasured && mInsideTemplateViewGroup.getHeight() > 0;
		this.mTemplate = template;
		this.mTemplateMap = templateMap;
		mBackImageView.setOnClickListener(this);
		mTemplate.clear();
		mTemplateMap.clear();
		if (this.tempateHasMeasured) {
			templateGroupHeight = mInsideTemplateViewGroup.getHeight();
			addTemplatePostsToContainer(templateContainerCallback);
		}
		ViewTreeObserver vto = mInsideTemplateViewGroup.getViewTreeObserver();
		vto.addOnPreDrawListener(this);
	}

	/**
	 * The callback parameter is not read; addTempLayout uses the field set in call().
	 */
	private void addTemplatePostsToContainer(TemplateContainerCallback templateContainerCallback) {
		addTempLayout(templateInst, mInsideTemplateViewGroup);
	}

	@Override
	public void onClick(View v) {
		// Removes whichever view is last in desktopLayout, which is the overlay added in initView
		// when nothing was added after it.
		desktopLayout.removeViewAt(desktopLayout.getChildCount() - 1);
		isShowTemp = false;
		mTemplate.clear();
		mTemplateMap.clear();
		mOutsideTemplateViewGroup = null;
	}

	@Override
	public boolean onPreDraw() {
		if (!tempateHasMeasured) {
			templateGroupHeight = mInsideTemplateViewGroup.getHeight();
			tempateHasMeasured = true;
			addTemplatePostsToContainer(templateContainerCallback);
		}
		return true;
	}

	/**
	 * Walks the posts in order and gives each a page (screenIndex), a row and a vertical span,
	 * starting a new page when the next tile would not fit in templateGroupHeight. A "41" tile is
	 * half of templateHeight tall, a time 1 or 2 tile a full templateHeight, and a time 4 tile one
	 * and a half postsHeight. Horizontal bounds come from the page and from the column set in
	 * initView.
	 */
	private void addTempLayout(List<BaseWordPosts> postsList, TemplateViewGroup2 tempGroup) {

		int startY = 0, endY = 0;
		int row = 0;
		int screenIndex = 0;

		BaseWordPosts lastPosts = null;
		for (int i = 0; i < postsList.size(); i++) {
			BaseWordPosts posts = postsList.get(i);
			if (i == 0) {
				row = 0;
				screenIndex = 0;
				// The first tile starts below the status bar, a 10dp gap and the top title height;
				// later pages restart at cateTopHeight instead.
				startY = viewSize.statusBarHeight + DensityUtil.dip2px(getContext(), 10)
						+ getResources().getDimensionPixelSize(R.dimen.top_title_height);
				posts.screenIndex = screenIndex;
				posts.row = row;
				posts.startY = startY;
				if (posts.time == 1 && "41".equals(posts.showSize)) {
					endY = posts.startY + viewSize.templateHeight / 2;
					posts.endY = endY;
				} else if (posts.time == 1 || posts.time == 2) {
					endY = posts.startY + viewSize.templateHeight;
					posts.endY = endY;
				} else if (posts.time == 4) {
					endY = posts.startY + viewSize.postsHeight * 3 / 2;
					posts.endY = endY;
				}
			} else {
				lastPosts = postsList.get(i - 1);
				// After a wide tile, the next post always opens a new row one margin below the
				// previous tile's bottom.
				if (lastPosts.time == 4 || lastPosts.time == 2
						|| (lastPosts.time == 1 && "41".equals(lastPosts.showSize))) {
					startY = lastPosts.endY + getResources().getDimensionPixelSize(R.dimen.template_work_space_margin);
					if (posts.time == 1 && "41".equals(posts.showSize)) {
						// The fit test measures the tile's bottom plus a margin against the page
						// top (cateTopHeight, status bar and 10dp) and compares it with the group
						// height. For example, startY 700, half height 150, margin 12 and top
						// offset 200 give 662, which fits a 700px group but not a 600px one.
						if (startY + viewSize.templateHeight / 2
								+ getResources().getDimensionPixelSize(R.dimen.template_work_space_margin)
								- viewSize.cateTopHeight - viewSize.statusBarHeight - DensityUtil.dip2px(getContext(),10) <= templateGroupHeight) {
							row = row + 1;
							posts.screenIndex = screenIndex;
							posts.row = row;
						} else {
							row = 0;
							startY = viewSize.cateTopHeight + viewSize.statusBarHeight
									+ DensityUtil.dip2px(getContext(), 10);
							screenIndex = screenIndex + 1;
							posts.screenIndex = screenIndex;
							posts.row = row;
						}
						posts.startY = startY;
						endY = posts.startY + viewSize.templateHeight / 2;
						posts.endY = endY;
					} else if (posts.time == 1 || posts.time == 2) {
						if (startY + viewSize.templateHeight
								+ getResources().getDimensionPixelSize(R.dimen.template_work_space_margin)
								- viewSize.cateTopHeight - viewSize.statusBarHeight - DensityUtil.dip2px(getContext(), 10) <= templateGroupHeight) {
							row = row + 1;
							posts.screenIndex = screenIndex;
							posts.row = row;
						} else {
							row = 0;
							startY = viewSize.cateTopHeight + viewSize.statusBarHeight
									+ DensityUtil.dip2px(getContext(), 10);
							screenIndex = screenIndex + 1;
							posts.screenIndex = screenIndex;
							posts.row = row;
						}
						posts.startY = startY;
						endY = posts.startY + viewSize.templateHeight;
						posts.endY = endY;
					} else if (posts.time == 4) {
						// For time 4 the fit test reserves twice templateHeight, while endY below
						// uses one and a half postsHeight.
						if (startY + viewSize.templateHeight
								* 2
								+ getResources().getDimensionPixelSize(R.dimen.template_work_space_margin)
								- viewSize.cateTopHeight - viewSize.statusBarHeight - DensityUtil.dip2px(getContext(), 10) <= templateGroupHeight) {
							row = row + 1;
							posts.screenIndex = screenIndex;
							posts.row = row;
						} else {
							row = 0;
							startY = viewSize.cateTopHeight + viewSize.statusBarHeight
									+ DensityUtil.dip2px(getContext(), 10);
							screenIndex = screenIndex + 1;
							posts.screenIndex = screenIndex;
							posts.row = row;
						}
						posts.startY = startY;
						endY = posts.startY + viewSize.postsHeight * 3 / 2;
						posts.endY = endY;
					}
				} else {
					// After a narrow tile, a column-0 post opens a new row and runs the same fit
					// tests; a column-1 post shares the row.
					if (posts.col == 0) {
						startY = lastPosts.endY + getResources().getDimensionPixelSize(R.dimen.template_work_space_margin);
						
						if (posts.time == 1 && "41".equals(posts.showSize)) {
							if (startY + viewSize.templateHeight / 2
									+ getResources().getDimensionPixelSize(R.dimen.template_work_space_margin)
									- viewSize.cateTopHeight - viewSize.statusBarHeight - DensityUtil.dip2px(getContext(), 10) <= templateGroupHeight) {
								row = row + 1;
								posts.screenIndex = screenIndex;
								posts.row = row;
							} else {
								row = 0;
								startY = viewSize.cateTopHeight + viewSize.statusBarHeight
										+ DensityUtil.dip2px(getContext(), 10);
								screenIndex = screenIndex + 1;
								posts.screenIndex = screenIndex;
								posts.row = row;
							}
							posts.startY = startY;
							endY = posts.startY + viewSize.templateHeight / 2;
							posts.endY = endY;
						} else if (posts.time == 1 || posts.time == 2) {
							if (startY + viewSize.templateHeight
									+ getResources().getDimensionPixelSize(R.dimen.template_work_space_margin)
									- viewSize.cateTopHeight - viewSize.statusBarHeight - DensityUtil.dip2px(getContext(), 10) <= templateGroupHeight) {
								row = row + 1;
								posts.screenIndex = screenIndex;
								posts.row = row;
							} else {
								row = 0;
								startY = viewSize.cateTopHeight + viewSize.statusBarHeight
										+ DensityUtil.dip2px(getContext(), 10);
								screenIndex = screenIndex + 1;
								posts.screenIndex = screenIndex;
								posts.row = row;
							}
							posts.startY = startY;
							endY = posts.startY + viewSize.templateHeight;
							posts.endY = endY;
						} else if (posts.time == 4) {
							if (startY + viewSize.templateHeight
									* 2
									+ getResources().getDimensionPixelSize(R.dimen.template_work_space_margin)
									- viewSize.cateTopHeight - viewSize.statusBarHeight - DensityUtil.dip2px(getContext(), 10) <= templateGroupHeight) {
								row = row + 1;
								posts.screenIndex = screenIndex;
								posts.row = row;
							} else {
								row = 0;
								startY = viewSize.cateTopHeight + viewSize.statusBarHeight
										+ DensityUtil.dip2px(getContext(), 10);
								screenIndex = screenIndex + 1;
								posts.screenIndex = screenIndex;
								posts.row = row;
							}
							posts.startY = startY;
							endY = posts.startY + viewSize.postsHeight * 3 / 2;
							posts.endY = endY;
						}
					} else if (posts.col == 1) {
						// A column-1 post reuses the row, page and startY left by its column-0
						// neighbour in the previous iteration, and gets a full templateHeight.
						posts.screenIndex = screenIndex;
						posts.row = row;
						posts.startY = startY;
						endY = posts.startY + viewSize.templateHeight;
						posts.endY = endY;
					}
				}
			}
			// Each page is offset by a full screen width, and column 1 by one tile width plus a
			// margin. For example, screenWidth 1080, page 1, column 1, templateWidth 246 and
			// margin 12 give startX 1080 + 258 = 1338.
			posts.startX = viewSize.screenWidth
					* screenIndex
					+ posts.col
					* (viewSize.templateWidth + getResources()
							.getDimensionPixelSize(R.dimen.template_work_space_margin)) + 0;
			// Wide tiles span two cells plus the gap between them; a time 1 tile without "41"
			// spans one cell.
			if (posts.time == 1 && "41".equals(posts.showSize)) {
				posts.endX = posts.startX
						+ viewSize.templateWidth
						* 2
						+ getResources()
								.getDimensionPixelSize(R.dimen.template_work_space_margin);
			} else if (posts.time == 1) {
				posts.endX = posts.startX + viewSize.templateWidth;
			} else if (posts.time == 2 || posts.time == 4) {
				posts.endX = posts.startX
						+ viewSize.templateWidth
						* 2
						+ getResources()
								.getDimensionPixelSize(R.dimen.template_work_space_margin);
			}
			if (i == postsList.size() - 1) {
				templateMaxScreen = posts.screenIndex;
			}
		}
		// With an empty list, templateMaxScreen keeps its previous value (0 at first), so at least
		// one page is set.
		tempGroup.setmScreenCount(templateMaxScreen + 1);
		// Posts reach the callback only after every position is computed;
		// templateContainerCallback must already have been set by call().
		for (BaseWordPosts temp : postsList) {
			templateContainerCallback.callbackAddTemplate(tempGroup, temp);
		}
		mCurrentScreen = 0;
		// Resets the indicator to the first page for the new page count.
		mPageIndicator.onSnapScreen(templateMaxScreen + 1, mCurrentScreen);
	}

	/**
	 * Receives the group and each post once the post's page and pixel bounds are set; what it adds
	 * to the group is left to the implementer.
	 */
	public interface TemplateContainerCallback {

		void callbackAddTemplate(TemplateViewGroup2 cell, BaseWordPosts posts);

	}

}
