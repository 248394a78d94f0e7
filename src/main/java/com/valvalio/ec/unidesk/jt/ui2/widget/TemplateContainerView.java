/*
 * Builds a full-size panel that is added on top of the desktop layout and arranges function
 * templates as tiles across horizontally paged screens. The list constructor works out a tile
 * width from the display width, turns each DeskTopFuncTmp into a BaseWordPosts, and adds the
 * inflated panel to desktopLayout. call() then clears the caller's collections and lays out the
 * tiles. It does so at once if the pager was already measured, or otherwise on the first pre-draw
 * pass, once the pager's height is known. Layout gives each tile a screen, row, column and pixel
 * bounds, sets the pager's screen count, and passes every tile to the callback for insertion.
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
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.ViewSize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own click listener for the back image and its own pre-draw listener for the pager,
 * so both events go to the methods below.
 */
public class TemplateContainerView extends RelativeLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener {
	
	private int mTemplateHeight;
	/**
	 * Set in the constructor; for example, with a 1080 px display, 10dp = 30 px, a margin of 20 px
	 * and 4 cells, the width is (1080 - 60 - 60) / 4 = 240.
	 */
	private int mTemplateWidth;
	private ImageView mBackImageView;
	private PageIndicator mPageIndicator;
	private TemplateContainerPager templateContainerPager;
	private View mContainerView;
	private RelativeLayout desktopLayout;
	private List<DeskTopFuncTmp> mTemplateList;
	/**
	 * Kept in step with swipes by the pager's screen listener and reset to 0 on each layout pass.
	 */
	private int mCurrentScreen;
	/**
	 * Once true, onPreDraw no longer triggers layout, so layout runs at most once per call().
	 */
	private boolean tempateHasMeasured;
	/**
	 * Pager height in pixels, used as the vertical budget that theoryGroupHeight is compared
	 * against to decide screen breaks.
	 */
	private int templateGroupHeight;
	/**
	 * Owned by the caller; it is cleared on call() and on the back click.
	 */
	private ArrayList<BaseWordPosts> mTemplate;
	/**
	 * Built once in initView; each layout pass rewrites the position fields of these same objects.
	 */
	private List<BaseWordPosts> templateInst;
	private int mScreenWidth;
	TemplateContainerCallback templateContainerCallback;
	
	

	ViewSize viewSize;


	/**
	 * Only calls the superclass, leaving viewSize, the child views and templateInst unset, so only
	 * instances built by the list constructor are ready for call().
	 */
	public TemplateContainerView(Activity activity, AttributeSet attrs) {
		super(activity.getApplicationContext(), attrs);
	}

	public TemplateContainerView(Activity activity, AttributeSet attrs, int defStyle) {
		super(activity.getApplicationContext(), attrs, defStyle);
	}

	public TemplateContainerView(Activity activity, List<DeskTopFuncTmp> templateList,RelativeLayout desktopLayout) {
		// Passes the application context, so getContext() in this view, and the inflation in
		// initView, use it rather than the activity.
		super(activity.getApplicationContext());
		this.activity = activity;
		this.mTemplateList = templateList;
		this.desktopLayout=desktopLayout;
		// Must be assigned before initView, which reads viewSize.statusBarHeight.
		viewSize = ViewSize.getInstance(activity);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		// xCells must be nonzero, or the integer division below throws.
		int xCells = viewSize.xCells;
		mTemplateWidth = (mScreenWidth - DensityUtil.dip2px(getContext(), 10) * 2 - getResources().getDimensionPixelSize(
				R.dimen.template_work_space_margin)
				* (xCells - 1))
				/ xCells;
		mTemplateHeight = getResources().getDimensionPixelSize(R.dimen.template_height);
		// initView attaches the panel to desktopLayout, so it appears as soon as the constructor
		// returns.
		initView();
	}

	private void initView() {
		// With attachToRoot true, inflate returns this view itself, so mContainerView is this
		// panel and it is what gets added to desktopLayout.
		mContainerView = LayoutInflater.from(getContext()).inflate(R.layout.template_pop_st2, this, true);

		mBackImageView = (ImageView) mContainerView.findViewById(R.id.back_img);

		mPageIndicator = (PageIndicator) mContainerView.findViewById(R.id.page_indicator);
		templateContainerPager = (TemplateContainerPager) mContainerView.findViewById(R.id.temp_llayout);
		templateContainerPager.setOneTimeWidth(mTemplateWidth);
		templateContainerPager.setOneTimeHeight(mTemplateHeight);
		templateContainerPager.setScreenWidth(mScreenWidth);
		templateContainerPager.setPageIndicator(mPageIndicator);
		templateContainerPager.setStatusBarHeight(viewSize.statusBarHeight);
		templateContainerPager.setScreenListener(new OnScreenListener() {

			@Override
			public void onScreenChanged(int screen) {
				mCurrentScreen = screen;

			}
		});
		desktopLayout.addView(mContainerView);
		// The cast holds because desktopLayout is a RelativeLayout and so gives its children
		// RelativeLayout params.
		LayoutParams lp = (LayoutParams) mContainerView.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		mContainerView.setLayoutParams(lp);
		templateInst = new ArrayList<BaseWordPosts>();
		// 模版集合
		for (int i = 0, l = mTemplateList.size(); i < l; i++) {
			DeskTopFuncTmp funTemp = mTemplateList.get(i);
			// Read before the rewrite below, so the tile keeps the original size code.
			String realShowSize = funTemp.showSize;
			// The rewrite changes the item in the caller's list, so a second panel built from the
			// same list sees "41" as the realShowSize too.
			if ("22".equals(funTemp.showSize)) {
				funTemp.showSize = "41";// 如果是2*2型模板，按41大小处理，原始大小保存在realShowSize中
			}
			// The position index i and a random id in [0, 1e9) are passed in along with the source
			// fields; the icon name is funcId followed by ".png".
			BaseWordPosts postsTemp = new BaseWordPosts(0, 1, 0, 0, i, 0, funTemp.bgColor, 0, funTemp.funcName,
					funTemp.funcDesc, (long) (Math.random() * 1000000000), funTemp.paramFormat, funTemp.clickUrl,
					funTemp.funcId + ".png", funTemp.defShowUrl,
					funTemp.funcId, funTemp.showSize, realShowSize, "", 0, null, null, funTemp.clientUri,
					funTemp.funcName, funTemp.bindAccountServiceCode, funTemp.appDownloadAddressAndroid, funTemp.isRepeat);
			// 如果有小模版
			if (funTemp.reInstType != null && funTemp.reInstType.size() > 0) {
				// Title and clickUrl from the first sub-template replace the tile's own only when
				// non-empty, whereas serviceCode, insttypeId and serviceParam are copied even when
				// null.
				if( !StringUtils.isEmpty(funTemp.reInstType.get(0).insttypeName) ){
					postsTemp.title = funTemp.reInstType.get(0).insttypeName;
				}
				if( !StringUtils.isEmpty(funTemp.reInstType.get(0).clickUrl) ){
					postsTemp.clickUrl = funTemp.reInstType.get(0).clickUrl;
				}
				postsTemp.serviceCode = funTemp.reInstType.get(0).serviceCode;
				postsTemp.insttypeId = funTemp.reInstType.get(0).insttypeId;
				postsTemp.serviceParam= funTemp.reInstType.get(0).serviceParam;

				// With exactly one sub-template, the tile's reInstType stays as the constructor
				// left it; with two or more, all entries, the first included, are copied into a
				// new list.
				if (funTemp.reInstType.size() > 1) {
					postsTemp.reInstType = new ArrayList<>();
					postsTemp.reInstType.addAll(funTemp.reInstType);
				}

			}
			// Only a funcCode of exactly "1" marks a new template; null or any other value gives
			// false.
			if (funTemp.funcCode != null && funTemp.funcCode.equals("1")) {
				postsTemp.isNewTemplate = true;
			} else {
				postsTemp.isNewTemplate = false;
			}
			
			templateInst.add(postsTemp);
		}
		
	}
	
	Activity activity;
	

	private   ConcurrentHashMap<Integer, View> mTemplateMap;
	/**
	 * Clears both caller collections before layout. If tempateHasMeasured is true, layout runs now
	 * using the pager's current height; otherwise onPreDraw runs it on the next draw. The pre-draw
	 * listener is added either way and returns quickly after the flag is set.
	 */
	public void call(boolean tempateHasMeasured, ConcurrentHashMap<Integer, View> mTemplateMap, ArrayList<BaseWordPosts> mTemplate,
			TemplateContainerCallback templateContainerCallback) {
		this.templateContainerCallback=templateContainerCallback;
		this.tempateHasMeasured=tempateHasMeasured;
		this.mTemplate=mTemplate;
		this.mTemplateMap=mTemplateMap;
		
		mBackImageView.setOnClickListener(this);
		mTemplate.clear();
		mTemplateMap.clear();
		if (tempateHasMeasured) {
			templateGroupHeight = templateContainerPager.getHeight();
			addTemplatePostsToContainer(templateContainerCallback);
		}
		
		ViewTreeObserver observer = templateContainerPager.getViewTreeObserver();
		observer.addOnPreDrawListener(this);
	}

	/**
	 * templateGroupHeight must already be set, because screen breaks are measured against it.
	 */
	private void addTemplatePostsToContainer(TemplateContainerCallback templateContainerCallback) {
		initTemplatePostsPosition(templateInst, templateContainerPager);
	}

	@Override
	public void onClick(View v) {
		// Removes whatever child of desktopLayout is last, which is this panel only if nothing was
		// added to desktopLayout after the constructor ran.
		desktopLayout.removeViewAt(desktopLayout.getChildCount()-1);
		mTemplate.clear();
		mTemplateMap.clear();
	}

	@Override
	public boolean onPreDraw() {
		// The first pre-draw after call() is the earliest point at which the pager's height is
		// known; returning true lets the draw go ahead.
		if (!tempateHasMeasured) {
			templateGroupHeight = templateContainerPager.getHeight();
			tempateHasMeasured = true;
			addTemplatePostsToContainer(templateContainerCallback);
		}
		return true;
	}
	
	
	/**
	 * 计算某个模版水平所占用的区域一共有多大 如果在原来的基础上,放进去一个图标所占的空间,大于模版剩余空间,就重新换一个模版区域
	 */
	private int theoryGroupHeight(BaseWordPosts previousPosts, BaseWordPosts currentPosts) {
		// For example, with templateHeight 200 the unit is 100. A heightTime of 2 with a margin of
		// 20 needs 220. With a top offset of 190 and a previous endY of 500, the result is 500 +
		// 220 - 190 = 530.
		int unitTemplateHeight = viewSize.templateHeight / 2;
		int topHeight = viewSize.cateTopHeight + viewSize.statusBarHeight + DensityUtil.dip2px(getContext(), 10);
		int needHeight = currentPosts.heightTime * unitTemplateHeight
				+ getResources().getDimensionPixelSize(R.dimen.template_work_space_margin);
		return previousPosts.endY + needHeight - topHeight;
	}

	/**
	 * 初始化模板图标在容器上的开始,结束位置
	 */
	protected void initTemplatePostsPosition(List<BaseWordPosts> templatePostsList, TemplateContainerPager templateContainerPager) {
		// The y coordinate at which the first tile of every screen starts.
		int topMargin = viewSize.statusBarHeight + DensityUtil.dip2px(getContext(), 10)
				+ getResources().getDimensionPixelSize(R.dimen.top_title_height);
		// Centres two template widths on the screen; for example, (1080 - 2 * 480) / 2 = 60.
		int leftMargin = (viewSize.screenWidth - viewSize.templateWidth * 2) / 2;
		// A 1x1 tile is half a template high plus a 10dp gap.
		int unitHeight = viewSize.templateHeight / 2 + DensityUtil.dip2px(getContext(), 10);
		int unitWidth = viewSize.templateWidth / 2;
		BaseWordPosts previousPosts = null;
		BaseWordPosts currentPosts = null;
		// Each pass first picks screen, row and column, then pixel bounds; both steps call
		// theoryGroupHeight with the same pair, so they agree on whether a tile fits.
		for (int index = 0; index < templatePostsList.size(); index++) {
			currentPosts = templatePostsList.get(index);
			currentPosts.index = index;
			// For index 0 this makes previous and current the same tile, but that index never
			// reaches theoryGroupHeight.
			if (previousPosts == null) {
				previousPosts = currentPosts;
			}
			// 如果是第一位的图标,位置先为左上角
			if (index == 0) {
				currentPosts.col = index;
				currentPosts.row = index;
				currentPosts.screenIndex = index;
			}
			// 取上一个图标,和currentPosts比较,上一个的模版是否放得下,放不下了,就重新起一个模板页面
			// 先计算在同一个模板.根据现引的图标大小,算出模版的大小
			else if (theoryGroupHeight(previousPosts, currentPosts) <= templateGroupHeight) {
				// The tile fits, so it stays on the previous tile's screen.
				currentPosts.screenIndex = previousPosts.screenIndex;
				if (CommonUtil.is4xXPosts(currentPosts)) {
					// A wide tile always starts a new row at column 0.
					currentPosts.col = 0;
					currentPosts.row = previousPosts.row + 1;
				} else if (CommonUtil.is1x1Posts(currentPosts)) {
					// 如果在同一行放,并且要到第四个了,就起新的一行
					if (previousPosts.col == 3) {
						// The previous tile was the fourth in its row (columns run 0 to 3), so
						// this one wraps.
						currentPosts.col = 0;
						currentPosts.row = previousPosts.row + 1;
					}
					// 如果上一个是2X1的
					else if (CommonUtil.is4xXPosts(previousPosts)) {
						// Row values are not read by the bounds step, whereas col is, through the
						// col == 3 check.
						currentPosts.col = 0;
						currentPosts.row = 0;
					}
					// 如果上一个是1X1
					else if (CommonUtil.is1x1Posts(previousPosts)) {
						// For example, a previous col of 2 gives 3, and the next 1x1 tile then
						// wraps.
						currentPosts.col = previousPosts.col + 1;
						currentPosts.row = previousPosts.row;
					}
					// 如果上一个是2X2,暂不处理
					else if (CommonUtil.is2x2Posts(previousPosts)) {
					}

				} else if (CommonUtil.is2x2Posts(currentPosts)) {
					// 2x2的图标暂不处理
				}
			}
			// 那就开一个新的模版区域页面,新放置第一个进来的图标,也位置为左上角
			else {
				currentPosts.col = 0;
				currentPosts.row = 0;
				// Screens are numbered consecutively from 0, one more for each overflow.
				currentPosts.screenIndex = previousPosts.screenIndex+1;
			}

			if (index == 0) {
				restart(currentPosts, leftMargin, topMargin, unitWidth, unitHeight);
			} else if (theoryGroupHeight(previousPosts, currentPosts) <= templateGroupHeight) {
				if (CommonUtil.is4xXPosts(currentPosts)) {
					// Offsets by whole screens; for example, screenIndex 1, width 1080 and
					// leftMargin 60 give 1140.
					currentPosts.startX = viewSize.screenWidth * currentPosts.screenIndex + leftMargin;
					currentPosts.endX = currentPosts.startX + viewSize.postsWidth * 2;
					//上一个图标是2X1的
					if (CommonUtil.is4xXPosts(previousPosts)) {
						// Stacks the tile directly below the previous one; if showSize is empty,
						// endY keeps its earlier value.
						currentPosts.startY = previousPosts.endY;
						if (!StringUtils.isEmpty(currentPosts.showSize)) {
							// time为4时高度取1.5倍
							if (currentPosts.time == 4) {
								// For example, a postsHeight of 200 gives 300 here, while
								// heightTime 2 in the other branch gives 200.
								currentPosts.endY = currentPosts.startY + viewSize.postsHeight * 3 / 2;
							} else {
								currentPosts.endY = currentPosts.startY + viewSize.postsHeight * currentPosts.heightTime / 2;
							}
						}
					}
					// 如果f上一个是1X1型
					else if (CommonUtil.is1x1Posts(previousPosts)) {
						currentPosts.startY = previousPosts.endY;
						if (!StringUtils.isEmpty(currentPosts.showSize)) {
							// time为4时高度取1.5倍
							if (currentPosts.time == 4) {
								currentPosts.endY = currentPosts.startY + viewSize.postsHeight * 3 / 2;
							} else {
								currentPosts.endY = currentPosts.startY + viewSize.postsHeight * currentPosts.heightTime / 2;
							}
						}
					}
				}
				// 当前是1X1型
				else if (CommonUtil.is1x1Posts(currentPosts)) {
					// 上一个是2X1的
					if (CommonUtil.is4xXPosts(previousPosts)) {
						// After a wide tile, a 1x1 tile starts a new row at the left edge of its
						// screen.
						currentPosts.startX = currentPosts.screenIndex*viewSize.screenWidth + leftMargin;
						currentPosts.endX = currentPosts.startX + unitWidth;
						currentPosts.startY = previousPosts.endY;
						currentPosts.endY = currentPosts.startY + unitHeight;
					}
					// 上一个是1X1
					else if (CommonUtil.is1x1Posts(previousPosts)) {
						// 上一个已是该行第四个,换到新的一行
						if (previousPosts.col == 3) {
							currentPosts.startX = currentPosts.screenIndex*viewSize.screenWidth + leftMargin;
							currentPosts.endX = currentPosts.startX + unitWidth;
							currentPosts.startY = previousPosts.endY;
							currentPosts.endY = currentPosts.startY + unitHeight;
						} else {
							// Continues to the right and shares the previous tile's vertical span.
							currentPosts.startX = previousPosts.endX;
							currentPosts.endX = currentPosts.startX + unitWidth;
							currentPosts.startY = previousPosts.startY;
							currentPosts.endY = previousPosts.endY;
						}
					}
					// 上一个是2x2的,暂不处理
					else if (CommonUtil.is2x2Posts(previousPosts)) {
					}
				}
				// 当前是2x2型,暂不处理
				else if (CommonUtil.is2x2Posts(currentPosts)) {
				}
			} 
			// 是新起一个template
			else {
				// 说明，上一个模版是循环了，所以这个是新起一个模版，那么位置回归重新修改
				restart(currentPosts, leftMargin, topMargin, unitWidth, unitHeight);
			}

			// The next tile is placed relative to this one, even when this one started a new
			// screen.
			previousPosts = currentPosts;
		}

		// currentPosts is the last tile, or null if templateInst is empty. Screens are
		// numbered from 0 and never skipped, so the count is the last tile's index + 1.
		templateMaxScreen = currentPosts == null ? 0 : currentPosts.screenIndex ;
		//在上一步已知所有图标在哪个模版里面,这一步就缩放重制当前模版的页数
		templateContainerPager.setScreenCount(templateMaxScreen+1);
		// 遍历被添加的模板集合
		for (BaseWordPosts templatePosts : templateInst) {
			// 判断从哪里增加模板
			templateContainerCallback.callbackAddTemplate(templateContainerPager,templatePosts);
		}
		
		// 因为是重新出现模版栏目，所以模版页数指定回去第一页
		mCurrentScreen = 0;
		// Tells the indicator the page count and selects the first page.
		mPageIndicator.onSnapScreen(templateMaxScreen + 1, mCurrentScreen);

	}
	
	/**
	 * Zero-based index of the last screen; it is also 0 for an empty list, which still yields one
	 * page.
	 */
	int templateMaxScreen =0;

	/**
	 * Places the tile at the top-left of its own screen; a 2x2 tile keeps its earlier endX and
	 * endY.
	 */
	private void restart(BaseWordPosts currentPosts, int leftMargin, int topMargin, int unitWidth, int unitHeight) {
		// 重新赋值开始结束位置,否则就以当前位置为开始位置，向下扩展
		currentPosts.startX = viewSize.screenWidth * currentPosts.screenIndex + leftMargin;
		currentPosts.startY = topMargin;
		if (CommonUtil.is4xXPosts(currentPosts)) {
			currentPosts.endX = currentPosts.startX + viewSize.postsWidth * 2;
			if (!StringUtils.isEmpty(currentPosts.showSize)) {
				// time为4时高度取1.5倍
				if (currentPosts.time == 4) {
					currentPosts.endY = currentPosts.startY + viewSize.postsHeight * 3 / 2;
				} else {
					currentPosts.endY = currentPosts.startY + viewSize.postsHeight * currentPosts.heightTime / 2;
				}
			}
		} else if (CommonUtil.is1x1Posts(currentPosts)) {
			currentPosts.endX = currentPosts.startX + unitWidth;
			currentPosts.endY = currentPosts.startY + unitHeight;
		} else if (CommonUtil.is2x2Posts(currentPosts)) {
		}
	}
	
	/**
	 * Called once per tile, in templateInst order, after bounds and the screen count are set, to
	 * insert that tile into the pager.
	 */
	public static interface TemplateContainerCallback{
		public void callbackAddTemplate(TemplateContainerPager templateContainerPager,BaseWordPosts templatePosts);
	}
	
}
