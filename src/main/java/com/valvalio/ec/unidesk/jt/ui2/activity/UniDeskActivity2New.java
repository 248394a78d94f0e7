/*
 * Builds a scrollable desk of buttons from a server page configuration and routes button taps.
 * initData requests the configuration, and MyHandler's GET_All_POSTS branch flattens categories
 * and groups into pagePostsList. initPageView then resets the PageViewGroup and starts a
 * background thread that sorts and positions the buttons. That thread posts INIT_POSTS_VIEW, so
 * addPostsToLayout creates the item views on the handler's thread. postsLayoutMap links each
 * postsId to its view so GET_NUM replies can set badges. onClickPosts sends a tap to the scanner,
 * a mail list, an external app, a download link, or a web page that first needs a same-day Uname
 * from moveToWeb.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.desktop.PersonalInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.models.http.CategoryContent;
import com.valvalio.ec.unidesk.jt.models.http.GetAllPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.PageContent;
import com.valvalio.ec.unidesk.jt.models.http.PostsGroup;
import com.valvalio.ec.unidesk.jt.models.http.PostsInst;
import com.valvalio.ec.unidesk.jt.models.http.ReturnValue;
import com.valvalio.ec.unidesk.jt.models.http.UnameResult;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.PersonalInfoActivity;
import com.valvalio.ec.unidesk.jt.ui2.activity.posts.MailListActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsActivity2;
import com.valvalio.ec.unidesk.jt.ui2.widget.ElasticScrollView2;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageView;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageViewGroup;
import com.valvalio.ec.unidesk.jt.ui2.widget.WordPostsItemView;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DESEncryptUtil;
import com.valvalio.ec.unidesk.jt.utils.DateUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.EncodeUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.zxing.CaptureActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UniDeskActivity2New extends BaseActivity2 {

	/**
	 * Message code for the page configuration reply, used by both the first load and
	 * pull-to-refresh.
	 */
	private static final int GET_All_POSTS = 20001;

	/**
	 * Sent by the layout thread once positions are computed, so views are created on the handler's
	 * thread.
	 */
	private static final int INIT_POSTS_VIEW = 60015;

	/**
	 * Reply code for badge counts; the reply carries the button's id under "instId" in its data
	 * Bundle.
	 */
	public static final int GET_NUM = 20013;

	/**
	 * MyHandler has no case for this code, so the login log reply reaches the default branch.
	 */
	private static final int USER_LOGIN_LOG = 30001;

	/**
	 * Reply code for the Uname request that moveToWeb sends when the cached Uname is missing or
	 * from another day.
	 */
	public static final int WEB_GET_UNAME = 60016;

	/** 桌面按钮数据集合 */
	private ArrayList<BaseWordPosts> pagePostsList = new ArrayList<BaseWordPosts>();

	private PageView mPageView;

	/**
	 * Keyed by postsId and holding the WordPostsItemView, not the row view it returned; it is
	 * cleared on every successful configuration reply, so badge replies for old ids are ignored.
	 */
	public ConcurrentHashMap<Long, View> postsLayoutMap = new ConcurrentHashMap<Long, View>();

	/**
	 * Held while the configuration reply rebuilds pagePostsList and while the Uname reply and
	 * addPostsToLayout run.
	 */
	private Object syncObject = new Object();
	// 第三方登录用户账号
	private SysAcctInfo sysAcctInfo;

	// 该桌面按钮一些属性意义如下：
	// startX按钮左上角点的X坐标，startY按钮左上角点的Y坐标，row行，col列
	// endX按钮右下角点的X坐标，endY按钮右下角点的Y坐标

	private String bindingTips = "前往配置{0}账号,确认继续么?";

	/**
	 * Set by onClickPosts with the tapped button under "posts" just before moveToWeb, which adds
	 * "url"; a Uname reply later reads this same bundle, so a newer tap replaces what a pending
	 * reply will open.
	 */
	private Bundle moveToWebBundle;

	/**
	 * 初始化界面控件
	 */
	@Override
	public void initView() {

		setContentView(R.layout.desk_main_st2_new);
		mPageView = (PageView) findViewById(R.id.pager);
		// currentActivity and handler must be set before initPageView, because its refresh
		// listener and the layout thread both use them.
		currentActivity = this;
		handler = new MyHandler();
		// On the first call pagePostsList is still empty, so the layout thread returns at once and
		// nothing is drawn until the configuration reply arrives.
		initPageView();

	}

	/**
	 * 初始化界面数据
	 */
	@Override
	public void initData() {
		// MyHandler closes this dialog at the start of every message it handles, whichever reply
		// arrives first.
		CommonUtil.showCommonProgressDialog(this, handler, "", true);
		// 获取所有桌面按钮
		ApiClient.getAllPosts(handler, GET_All_POSTS, application.staffNumber,
				application.areaCode, "android",
				getString(R.string.DESKCFG_ACTION_QUERY_PAGE_CONFIG));
		// 发送用户登陆日志
		ApiClient.userLoginLog(handler, USER_LOGIN_LOG, application.staffId,
				application.areaCode, "android", android.os.Build.VERSION.RELEASE, application.versionCode, application.versionName, android.os.Build.MODEL, 
				getString(R.string.UNIDESK_ACTION_USER_LOGIN_LOG), application.imei, application.ipAddr);
		// Runs right after the requests are sent, without waiting for their replies.
		showUnForceUpdateDialog();

	}

	private void initPageView() {
		PageViewGroup pageViewGroup = mPageView.getPageViewGroup();
		// Clearing first keeps a rebuild after refresh from stacking a second set of buttons on
		// the old ones.
		pageViewGroup.removeAllViews();
		pageViewGroup.setOneTimeWidth(postsWidth);
		pageViewGroup.setOneTimeHeight(postsHeight);
		pageViewGroup.setScreenWidth(screenWidth);
		pageViewGroup.setScreenHeight(screenHeight);
		pageViewGroup.setStatusBarHeight(statusBarHeight);

		ElasticScrollView2 scroll = mPageView.getScroll();
		final LinearLayout ll = mPageView.getScrollLinearLayout();
		scroll.initView(ll);
		scroll.setVerticalFadingEdgeEnabled(false);
		// Pull-to-refresh re-requests the configuration; the GET_All_POSTS branch ends the refresh
		// state whether the request succeeds or fails.
		scroll.setOnRefreshListener(new ElasticScrollView2.OnRefreshListener() {
			@Override
			public void onRefresh() {
				CommonUtil.showCommonProgressDialog(currentActivity, handler,
						"", true);
				// 获取所有桌面按钮
				ApiClient.getAllPosts(handler, GET_All_POSTS,
						application.staffNumber, application.areaCode,
						"android",
						getString(R.string.DESKCFG_ACTION_QUERY_PAGE_CONFIG));
			}
		});
		scroll.setRefreshable(true);

		// The layout pass runs on a separate thread, so initPageView returns before any button
		// view exists.
		initPostsLogic();
	}

	/**
	 * 跳转到个人信息界面
	 * 
	 * @param view
	 */
	public void toPersonalInfo(View view) {
		Bundle b = new Bundle();
		PersonalInfo personalInfo = new PersonalInfo();
		personalInfo.realName = application.userName;
		personalInfo.userName = application.staffId;
		personalInfo.areaCode = application.detailAreaCode;
		personalInfo.regionName = application.regionName;
		b.putSerializable("personalInfo", personalInfo);
		jumpToPage(PersonalInfoActivity.class, b, false);
	}

	/**
	 * 跳转到设置界面
	 * 
	 * @param view
	 */
	public void toSetting(View view) {
		jumpToPage(SettingsActivity2.class);
	}

	/**
	 * 跳转到扫描页面
	 * 
	 * @param view
	 */
	public void toScanner(View view) {
		jumpToPage(CaptureActivity.class);
	}

	/**
	 * 处理查询数量的结果
	 * 
	 * @param result
	 * @param instId
	 */
	private void fillSimpleNum(ReturnValue result, long instId) {
		// A reply for an id that no longer has a view is dropped without error.
		if (postsLayoutMap.containsKey(instId)) {
			View v = postsLayoutMap.get(instId);
			TextView num = (TextView) v.findViewById(R.id.posts_value);
			int value = 0;
			if (result != null && result.returnValue != null) {
				try {
					// The value is parsed as a double and truncated, so "3.7" shows 3. Null,
					// unparsable or non-positive values leave 0 and hide the badge, and 150 shows
					// "99+".
					double valueDouble = Double.parseDouble(result.returnValue);
					value = (int) valueDouble;
				} catch (Exception e) {
				}
			}
			if (value <= 0) {
				// INVISIBLE rather than GONE keeps the badge's space in the item layout.
				num.setVisibility(View.INVISIBLE);
			} else {
				if (value < 100) {
					num.setVisibility(View.VISIBLE);
					num.setText(String.valueOf(value));
				} else {
					num.setVisibility(View.VISIBLE);
					num.setText("99+");
				}
			}
		}
	}

	/**
	 * 在子线程中计算按钮位置，完成后通知UI线程加载
	 * 
	 */
	private void initPostsLogic() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				// An empty list sends no INIT_POSTS_VIEW, so no views are added.
				if (pagePostsList == null || pagePostsList.size() < 1) {
					return;
				}
				// 根据全部按钮重新确定位置
				refreshPagePostsPosition();
				// 在UI线程运行
				Message msg = Message.obtain();
				msg.what = INIT_POSTS_VIEW;
				// Only the message crosses back to the handler; positions were already written
				// into the shared BaseWordPosts objects.
				handler.sendMessage(msg);
			};
		};
		thread.start();
	}

	/**
	 * 重新计算按钮位置
	 * 
	 */
	private void refreshPagePostsPosition() {
		if (pagePostsList == null || pagePostsList.size() < 1) {
			return;
		}
		// The natural order of BaseWordPosts sets both the placement order and the index written
		// below.
		Collections.sort(pagePostsList);
		int startX;
		int startY;
		int endX;
		int endY;
		int row;
		int col;
		// margin
		int leftMargin = (screenWidth - postsWidth * 2) / 2;
		int topMargin = 0;

		topMargin += statusBarHeight;
		// The first row starts below the status bar, two title bar heights and 10dp.
		topMargin += (getResources().getDimensionPixelSize(R.dimen.top_title_height) * 2 + DensityUtil
				.dip2px(ctx, 10));

		// 宽度
		int hWidth2 = postsWidth * 2
				+ getResources().getDimensionPixelSize(R.dimen.work_space_margin);
		// A 1x1 button is a quarter of the full row width, so four fit in a row. With postsWidth
		// 300 and a 20px margin, hWidth2 = 620 and h1Width = 155.
		int h1Width = hWidth2 / 4;
		// 高度
		int hHeight1 = postsHeight / 2 + DensityUtil.dip2px(ctx, 10);

		// A slide button spans the full row at 65% of its width in height, e.g. 620 * 65 / 100 =
		// 403.
		int hSlideHeight = hWidth2 * 65 / 100;
		BaseWordPosts befPosts = null;
		for (int index = 0; index < pagePostsList.size(); index++) {
			final BaseWordPosts posts = pagePostsList.get(index);
			// Entries that are neither slide ("4") nor 1x1 are skipped and keep their old row,
			// col, coordinates and index.
			if (!"4".equals(posts.defShowUrl) && !CommonUtil.is1x1Posts(posts)) {
				continue;
			}
			posts.index = index;
			if (befPosts == null) {
				row = 0;
				col = 0;
				startX = leftMargin;
				startY = topMargin;
				if (CommonUtil.is1x1Posts(posts)) {
					endX = startX + h1Width;
					endY = startY + hHeight1;
				} else {
					endX = startX + hWidth2;
					endY = startY + hSlideHeight;
				}
				assignmentPosts(posts, row, col, startX, startY, endX, endY);
			} else {
				if (CommonUtil.is1x1Posts(posts)) {
					if (CommonUtil.is1x1Posts(befPosts)) {
						// Column 3 is the fourth slot, so the next 1x1 wraps to column 0 of a new
						// row starting at the previous bottom edge.
						if (3 == befPosts.col) {
							row = befPosts.row + 1;
							col = 0;
							startX = leftMargin;
							endX = startX + h1Width;
							startY = befPosts.endY;
							endY = startY + hHeight1;
							assignmentPosts(posts, row, col, startX, startY,
									endX, endY);
						} else {
							// Continues the same row, e.g. with leftMargin 60 and h1Width 155 the
							// startX values are 60, 215, 370 and 525.
							row = befPosts.row;
							col = befPosts.col + 1;
							startX = befPosts.endX;
							endX = startX + h1Width;
							startY = befPosts.startY;
							endY = befPosts.endY;
							assignmentPosts(posts, row, col, startX, startY,
									endX, endY);
						}
					} else {
						// A 1x1 after a slide button always starts a new row below it.
						row = befPosts.row + 1;
						col = 0;
						startX = leftMargin;
						endX = startX + h1Width;
						startY = befPosts.endY;
						endY = startY + hHeight1;
						assignmentPosts(posts, row, col, startX, startY, endX,
								endY);
					}
				} else {
					// A slide button always takes a whole new row, even after a partly filled 1x1
					// row.
					row = befPosts.row + 1;
					col = 0;
					startX = leftMargin;
					endX = startX + hWidth2;
					startY = befPosts.endY;
					endY = startY + hSlideHeight;
					assignmentPosts(posts, row, col, startX, startY, endX, endY);
				}
			}
			befPosts = posts;
		}
	}

	/**
	 * 重新给记录的属性值赋值
	 * 
	 * @param posts
	 *            桌面按钮
	 * @param row
	 *            所在行
	 * @param col
	 *            所在列
	 * @param startX
	 *            表示按钮左上角点的X坐标
	 * @param startY
	 *            表示按钮左上角点的Y坐标
	 * @param endX
	 *            表示按钮右下角点的X坐标
	 * @param endY
	 *            表示按钮右下角点的Y坐标
	 */
	private void assignmentPosts(BaseWordPosts posts, int row, int col,
			int startX, int startY, int endX, int endY) {
		// Writes into the shared object in place; the add methods later derive each view's width
		// and height from these corners.
		posts.row = row;
		posts.col = col;
		posts.startX = startX;
		posts.startY = startY;
		posts.endX = endX;
		posts.endY = endY;
	}

	/**
	 * 将按钮添加到布局中
	 * 
	 */
	private void addPostsToLayout() {
		if (pagePostsList == null || pagePostsList.size() < 1) {
			return;
		}
		for (final BaseWordPosts childPosts : pagePostsList) {
			// The slide check comes first, so a "4" button is drawn as a slide even if its
			// showSize is "11"; any other button needs showSize "11" or gets no view.
			if ("4".equals(childPosts.defShowUrl)) {
				addSlidePostLayout(childPosts);
				continue;
			}
			if ("11".equals(childPosts.showSize)) {
				add1x1PostLayout(childPosts);
			}
		}
	}

	/**
	 * 添加滑动样式的桌面按钮
	 * 
	 * @param childPosts
	 *            桌面按钮
	 */
	private void addSlidePostLayout(BaseWordPosts childPosts) {
		final PageViewGroup gv = mPageView.getPageViewGroup();

		int w = childPosts.endX - childPosts.startX;
		int h = childPosts.endY - childPosts.startY;
		WordPostsItemView wordPostsItemView = new WordPostsItemView(this,
				childPosts, 10007, handler);
		// Slide items get no click listener here, unlike 1x1 items.
		View rowView = wordPostsItemView.loadPostsSlideStyle(false, w, h,
				mPageView);
		postsLayoutMap.put(childPosts.postsId, wordPostsItemView);
		gv.addView(rowView);
	}

	/**
	 * 添加1行1列的桌面按钮
	 * 
	 * @param childPosts
	 *            桌面按钮
	 */
	private void add1x1PostLayout(final BaseWordPosts childPosts) {
		final PageViewGroup gv = mPageView.getPageViewGroup();
		int w = childPosts.endX - childPosts.startX;
		int h = childPosts.endY - childPosts.startY;
		WordPostsItemView wordPostsItemView = new WordPostsItemView(this,
				childPosts, 10011, handler);
		View v = wordPostsItemView.loadPosts1x1Style(false, w, h);
		postsLayoutMap.put(childPosts.postsId, wordPostsItemView);
		gv.addView(v);
		
		// The listener is set on the item view stored in postsLayoutMap, and taps go to
		// onClickPosts with this button.
		wordPostsItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPosts(childPosts);
			}
		});
	}

	/**
	 * 处理handler的各种消息
	 * 
	 */
	public class MyHandler extends Handler {

		/**
		 * 接收各种消息并处理
		 * 
		 * @param msg
		 *            消息
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every reply, including badge and Uname replies, closes any open progress dialog.
			CommonUtil.closeCommonProgressDialog();
			switch (msg.what) {
			// 查询数量
			case GET_NUM: {
				Bundle b = msg.getData();
				if (b != null && b.containsKey("instId")) {
					ReturnValue result = (ReturnValue) msg.obj;
					fillSimpleNum(result, b.getLong("instId"));
				}
				break;
			}
			case WEB_GET_UNAME: {
				synchronized (syncObject) {
					// An arg1 of -1 marks a failed request, with the error text in obj.
					if (msg.arg1 != -1) {
						UnameResult r = (UnameResult) msg.obj;
						if (r != null && !StringUtils.isEmpty(r.Uname)) {
							// 存储Uname
							application.unameTime = DateUtil.getCurDate();
							application.Uname = r.Uname;
							// Reads the url that moveToWeb stored before sending the request, then
							// appends the new Uname and opens the web page.
							String url = moveToWebBundle.getString("url");
							url = StringUtils.makeUrl(url, application.Uname);
							moveToWebBundle.putString("url", url);
							CommonUtil.jumpToPage(currentActivity,
									ECWebViewActivity.class, moveToWebBundle,
									false, 0, false);
						} else {
							CommonUtil.showMessage(ctx, "获取鉴权信息失败");
						}
					} else {
						CommonUtil.showMessage(ctx, msg.obj.toString());
					}
				}
			}
				break;
			// 获取所有桌面按钮消息
			case GET_All_POSTS: {
				// The refresh indicator is reset before the result is checked, so it stops on both
				// success and failure.
				mPageView.getScroll().setLastUpdatedText();
				mPageView.getScroll().onRefreshComplete();
				// 失败
				if (msg.arg1 == -1) {
					CommonUtil.showMessage(ctx, msg.obj.toString());
				} else {// 成功
					GetAllPostsResult result = (GetAllPostsResult) msg.obj;
					synchronized (syncObject) {
						if (result.sucess) {
							// 先清除所有状态
							pagePostsList.clear();
							application.roleList.clear();
							postsLayoutMap.clear();
							if (result.resultObj == null
									|| result.resultObj.size() < 1) {
								// Returning here skips initPageView, so no layout pass runs for
								// this reply.
								return;
							}
							// 取第一记录
							PageContent pContent = result.resultObj.get(0);
							CommonApplication.getInstance().pId = pContent.pId;
							if (pContent.roleInfos != null) {
								application.roleList.addAll(pContent.roleInfos);
							}
							if (pContent.categoryList != null) {
								for (CategoryContent cateContent : pContent.categoryList) {
									// Categories with a negative sortNum are left out of the desk.
									if (cateContent.sortNum < 0) {
										continue;
									}

									String locate = cateContent.iosLocation;
									if (cateContent.groupList == null) {
										continue;
									}
									for (PostsGroup group : cateContent.groupList) {
										if (group.funcTmpInstList == null
												|| group.funcTmpInstList.size() < 1) {
											continue;
										}
										// 获得类型中的按钮相关属性
										int instIndex = 0;
										for (PostsInst fti : group.funcTmpInstList) {

											locate = fti.iosLocation;

											int row = 0;
											int col = 0;
											// iosLocation is "row,col", e.g. "2,3" gives row 2 and
											// col 3; without a comma both stay 0.
											if (locate != null
													&& locate.contains(",")) {
												row = Integer.parseInt(locate
														.split(",")[0]);
												col = Integer.parseInt(locate
														.split(",")[1]);
											}
											// realShowSize keeps the configured size while a "22"
											// template is drawn as "11", so a large button is laid
											// out as 1x1.
											String realShowSize = fti.funcTmp.showSize;
											if ("22".equals(fti.funcTmp.showSize)) {
												fti.funcTmp.showSize = "11";
											}
											// Note that col is passed before row, and the icon
											// name is funcId plus ".png".
											BaseWordPosts postsTmp = new BaseWordPosts(
													0,
													1,
													col,
													row,
													group.sortNum,
													fti.sortNum,
													fti.funcTmp.bgColor,
													0,
													fti.funcTmp.funcName,
													"", fti.instId,
													fti.funcTmp.paramFormat,
													fti.funcTmp.clickUrl,
													fti.funcTmp.funcId + ".png",
													fti.funcTmp.defShowUrl,
													fti.funcTmp.funcId,
													fti.funcTmp.showSize,
													realShowSize,
													fti.serviceCode,
													group.groupId, null, null,
													fti.funcTmp.clientUri,
													fti.funcTmp.funcName,
													fti.funcTmp.bindAccountServiceCode,
													fti.funcTmp.appDownloadAddressAndroid,
													null);

											if (!StringUtils
													.isEmpty(fti.instName)) {
												// A non-empty instance name overrides the template's
												// funcName as the title.
												postsTmp.title = fti.instName;
											}

											if (!StringUtils
													.isEmpty(fti.showSize)) {
												// An instance-level showSize overrides the
												// template's, with the same "22" to "11" step.
												realShowSize = fti.showSize;
												if ("22".equals(fti.showSize)) {
													fti.showSize = "11";
												}
												postsTmp.showSize = fti.showSize;
												postsTmp.realShowSize = realShowSize;
											}

											// 获取查询相关属性
											if (fti.desktopInstType != null) {
												if (!StringUtils
														.isEmpty(fti.desktopInstType.serviceCode)) {
													postsTmp.serviceCode = fti.desktopInstType.serviceCode;
												}
												if (!StringUtils
														.isEmpty(fti.desktopInstType.clickUrl)) {
													postsTmp.clickUrl = fti.desktopInstType.clickUrl;
												}
												if (!StringUtils
														.isEmpty(fti.desktopInstType.insttypeId)) {
													postsTmp.insttypeId = fti.desktopInstType.insttypeId;
												}
												if (!StringUtils
														.isEmpty(fti.desktopInstType.serviceParam)) {
													postsTmp.serviceParam = fti.desktopInstType.serviceParam;
												}
											}
											// 每组只放第一个按钮
											if (instIndex == 0) {
												// Only the first instance of each group reaches the
												// desk; later ones just advance instIndex.
												pagePostsList.add(postsTmp);
												// 绑定应用按钮
												if (!StringUtils
														.isEmpty(postsTmp.bindAccountServiceCode)
														&& !CommonApplication
																.getInstance().accessAppsMap
																.containsKey(postsTmp.clientUri)) {
													// 存储需要绑定账号的应用按钮
													CommonApplication
															.getInstance().accessAppsMap
															.put(postsTmp.clientUri,
																	postsTmp);
												}
											}
											instIndex++;
										}
									}
								}
								// 初始化pageView
								initPageView();
							}
						}
					}
				}
				break;
			}
			// 按钮位置计算完成，在UI线程中加载界面
			case INIT_POSTS_VIEW: {
				synchronized (syncObject) {
					addPostsToLayout();
				}
				break;
			}
			default:
				// 显示ToastMessage
				Bundle data = msg.getData();
				// Shows the "errorMsg" string from the message data for any code without its own
				// case.
				Toast.makeText(ctx, data.getString("errorMsg"),
						Toast.LENGTH_LONG).show();
			}
		};
	}

	/**
	 * 点击按钮之后响应方法
	 * 
	 * @param posts
	 *            点击的按钮对象
	 */
	private void onClickPosts(BaseWordPosts posts) {
		// Appends salesCode and orgId once, e.g. "page" becomes "page?salesCode=S&orgId=O" and
		// "page?a=1" uses "&". A null salesCode becomes "" and the changed clickUrl stays on the
		// button, so later taps skip this.
		if(posts.clickUrl!=null&&!posts.clickUrl.contains("salesCode=")){
			posts.clickUrl += (posts.clickUrl.contains("?")?"&":"?") + "salesCode="+ (application.salesCode==null?"":application.salesCode) +"&orgId=" + application.orgId;
		}
		
		// Slide buttons always open clickUrl in the web view and never reach the paramFormat
		// routing.
		if ("4".equals(posts.defShowUrl)) {
			if (StringUtils.isEmpty(posts.clickUrl)) {
				CommonUtil.showMessage(ctx, "链接为空哟~~");
			} else {
				moveToWebBundle = new Bundle();
				moveToWebBundle.putSerializable("posts", posts);
				// 移动到web界面
				moveToWeb(posts.clickUrl);
			}
			return;
		}

		// Precedence is paramFormat, then clientUri, then clickUrl; a button with none of them
		// does nothing.
		if (!StringUtils.isEmpty(posts.paramFormat)) {// 第三方应用入口
			// 根据paramFormat区分入口类型
			int type = 0;
			try {
				// A non-numeric paramFormat leaves type 0 and falls to the default web branch.
				type = Integer.parseInt(posts.paramFormat);
			} catch (Exception e) {
			}
			switch (type) {
			case 100:
				CommonUtil.jumpToPage(this, CaptureActivity.class, null, false,
						0, false);
				break;
			case 1:
				// Uses the bound account stored for this staff; without one, the user is asked to
				// bind an account instead of opening the page.
				sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1004,
						application.staffId);
				if (sysAcctInfo != null) {
					// 跳转至详细的查询界面
					Bundle b = new Bundle();
					b.putString("sid", sysAcctInfo.sid);
					b.putSerializable("posts", posts);
					jumpToPage(MailListActivity2.class, b, false);
				} else {
					CommonUtil.showBindingConfirmDialog(currentActivity,
							MessageFormat.format(bindingTips, "OA"), screenWidth);
				}
				break;
			case 5:
				sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1002,
						application.staffId);
				if (sysAcctInfo != null) {
					Uri uri = Uri.parse("weAgent://userId/"
							+ sysAcctInfo.acctName + "/" + sysAcctInfo.acctPwd);
					Intent weAgentInt = new Intent(Intent.ACTION_VIEW, uri);
					PackageManager weAgentPM = getPackageManager();
					// The account link opens only if some activity can handle it; otherwise the
					// browser opens a fixed download address.
					List<ResolveInfo> listWeAgent = weAgentPM
							.queryIntentActivities(weAgentInt, 0);
					boolean isIntentSafeWeAgent = listWeAgent.size() > 0;
					// 已安装：启动应用
					if (isIntentSafeWeAgent) {
						startActivity(weAgentInt);
					} else {
						// 没有：启动浏览器跳转至下载路径
						Uri weAgentDownloadUrl = Uri
								.parse("http://203.0.113.34/android/WeAgent.apk");
						Intent weAgentIntenWeb = new Intent(
								Intent.ACTION_VIEW, weAgentDownloadUrl);
						startActivity(weAgentIntenWeb);
					}
				} else {
					CommonUtil.showBindingConfirmDialog(currentActivity,
							MessageFormat.format(bindingTips, "翼桶金"), screenWidth);
				}
				break;
			case 6:
			{
				moveToWebBundle = new Bundle();
				moveToWebBundle.putSerializable("posts", posts);
				// 移动到web界面
				moveToWeb(posts.clickUrl);
			}
				break;
			case 7:
				// 启动第三方APP
				sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1003,
						application.staffId);
				if (sysAcctInfo != null) {
					String schemeCode = "Kuaisale";
					// Goes through the four-argument startActivity, which encrypts the credentials
					// into the launch URI.
					startActivity(schemeCode, sysAcctInfo.acctName,
							sysAcctInfo.acctPwd, application.areaCode);
				} else {
					CommonUtil.showBindingConfirmDialog(currentActivity,
							MessageFormat.format(bindingTips, "手机开店"),
							screenWidth);
				}
				break;
			case 9: {
				// 启动第三方APP
				String targetPackageName = "com.fr.q.activity";
				String activityName = "com.fr.q.activity.Welcome";
				ComponentName componet = new ComponentName(targetPackageName,
						activityName);
				Intent launchIntent = new Intent();
				// Launches an explicit component rather than a URI, checking first that it
				// resolves.
				launchIntent.setComponent(componet);

				PackageManager weAgentPM = getPackageManager();
				List<ResolveInfo> listWeAgent = weAgentPM.queryIntentActivities(
						launchIntent, 0);
				boolean isIntentSafeWeAgent = listWeAgent.size() > 0;
				// 已安装：启动应用
				if (isIntentSafeWeAgent) {
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// When the app is absent and no download address is set, the tap does nothing.
					ctx.startActivity(launchIntent);
				} else if (null != posts.appDownloadAddress) {
					// 没有，下载apk
					Uri jsURi = Uri.parse(posts.appDownloadAddress);
					Intent downloadIntent = new Intent(Intent.ACTION_VIEW, jsURi);
					startActivity(downloadIntent);
				}

			}
				break;
			case 10:
			// These types do nothing on tap.
			case 11:
				break;
			default:
				// 打开网页
				moveToWebBundle = new Bundle();
				moveToWebBundle.putSerializable("posts", posts);
				// 移动到web界面
				moveToWeb(posts.clickUrl);
				break;
			}
		} else if (!StringUtils.isEmpty(posts.clientUri)) {// 其它APP入口

			// The account lookup is by clientUri; a button without bindAccountServiceCode opens
			// even without an account.
			sysAcctInfo = DBManager.getInstance().qryAcctBySysUri(
					posts.clientUri, application.staffId);

			if (StringUtils.isEmpty(posts.bindAccountServiceCode)
					|| sysAcctInfo != null) {

				if (CommonUtil.hasThridApp(posts.clientUri, this)) {
					Uri uri = Uri.parse(StringUtils.makeUrl(posts.clientUri,
							application.Uname));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (sysAcctInfo == null) {
						startActivity(intent);
					} else {
						try {
							// funcId大于500的应用通过CommonUtil打开
							if (posts.funcId > 500) {
								CommonUtil.openThridApp(posts.clientUri,
										sysAcctInfo.acctName,
										sysAcctInfo.acctPwd,
										application.areaCode,
										application.staffId,
										posts.appDownloadAddress, application.Uname,
										this);
							} else {
								startActivity(posts.clientUri,
										sysAcctInfo.acctName,
										sysAcctInfo.acctPwd,
										application.areaCode,
										application.staffId,
										posts.appDownloadAddress);
							}
						} catch (Exception e) {
							// Launch failures are only printed, and the user sees no message.
							e.printStackTrace();
						}
					}
				} else if (null != posts.appDownloadAddress) {
					Uri jsURi = Uri.parse(posts.appDownloadAddress);
					Intent downloadIntent = new Intent(Intent.ACTION_VIEW, jsURi);
					startActivity(downloadIntent);
				}
			} else {
				// Shown when the button needs a binding and no account is stored for its
				// clientUri.
				CommonUtil.showBindingConfirmDialog(this,
						MessageFormat.format(bindingTips, posts.funcName),
						screenWidth);
			}

		} else if (!StringUtils.isEmpty(posts.clickUrl)) {// HTML5入口
			// 移动到web界面
			moveToWebBundle = new Bundle();
			moveToWebBundle.putSerializable("posts", posts);
			// 移动到web界面
			moveToWeb(posts.clickUrl);
		}
	}

	/**
	 * 调用URI快速启动接口入口
	 * 
	 * @param schemeCode
	 *            scheme
	 * @param userName
	 *            用户名
	 * @param pwd
	 *            密码
	 * @param area
	 *            地区编码
	 */
	private void startActivity(String schemeCode, String userName, String pwd,
			String area) {

		String params = "";
		params += userName;
		params += "&&";
		params += pwd;
		params += "&&";
		// Builds "name&&pwd&&code", where the code comes from Constants.areaCodeMap; an area
		// missing from the map adds "null".
		params += Constants.areaCodeMap.get(area);

		// 参数经DES加密
		params = DESEncryptUtil.encrypt(params, Constants.desKey);
		String outerURI = "android_agentVisit://" + schemeCode + "/" + params;

		Uri uri = Uri.parse(outerURI);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// 以下3行代码判断系统中是否安装目标APP
		PackageManager packageManager = getPackageManager();
		List<?> list = packageManager.queryIntentActivities(intent, 0);
		// Any activity able to handle the URI counts as the app being installed.
		boolean isIntentSafe = list.size() > 0;

		// 已安装
		if (isIntentSafe) {
			startActivity(intent);
		} else {
			// 启动浏览器跳转至下载路径
			Uri jsURi = Uri
					.parse("http://203.0.113.52/file-server/upload/android/JS_Agent_AndroidClient.apk");
			Intent jsInten = new Intent(Intent.ACTION_VIEW, jsURi);
			startActivity(jsInten);
		}

	}

	/**
	 * 调用URI快速启动接口入口
	 * 
	 * @param destDomain
	 *            目标URI前缀
	 * @param userName
	 *            用户名
	 * @param pwd
	 *            密码
	 * @param areaId
	 *            地区编码
	 * @param pracct
	 *            员工账号
	 * @param appDownloadUrl
	 *            未安装时的下载地址
	 */
	private void startActivity(String destDomain, String userName, String pwd,
			String areaId, String pracct, String appDownloadUrl)
			throws Exception {

		String params = "";
		params += "user=" + userName;
		params += "&pass=" + pwd;
		params += "&AreaId=" + areaId;
		params += "&Pracct=" + pracct;
		// The query uses the cached Uname as it is and does not check its date.
		params += "&Uname=" + application.Uname;

		// The whole query, e.g. "user=a&pass=b&AreaId=c&Pracct=d&Uname=e", is URL-encoded as one
		// value and appended to destDomain.
		String url = destDomain + EncodeUtil.enURLcode(params);

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// 以下3行代码判断系统中是否安装目标APP
		PackageManager packageManager = getPackageManager();
		List<?> list = packageManager.queryIntentActivities(intent, 0);
		boolean isIntentSafe = list.size() > 0;

		// 已安装
		if (isIntentSafe) {
			startActivity(intent);
		} else {
			// 启动浏览器跳转至下载路径
			Uri jsURi = Uri.parse(appDownloadUrl);
			Intent jsInten = new Intent(Intent.ACTION_VIEW, jsURi);
			startActivity(jsInten);
		}

	}

	/**
	 * 移动到web界面，需要先请求Uname
	 * 
	 * @param url
	 *            地址
	 */
	private void moveToWeb(String url) {
		// Callers must set moveToWebBundle first, because both branches write the url into it.
		String uname = application.Uname;
		String time = application.unameTime;
		String staff = application.staffNumber;
		String userName = application.userName;
		String areaCode = application.detailAreaCode;

		// 如果Uname已经存在，检查Uname是否过期
		if (!StringUtils.isEmpty(uname) && !StringUtils.isEmpty(time)
				&& time.equals(DateUtil.getCurDate())) {
			// 存在则不重新请求
			url = StringUtils.makeUrl(url, uname);
			moveToWebBundle.putString("url", url);
			jumpToPage(ECWebViewActivity.class, moveToWebBundle, true, 0, false);
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} else {
			// 当前存在登录信息时候
			if (!StringUtils.isEmpty(staff) && !StringUtils.isEmpty(userName)
					&& !StringUtils.isEmpty(areaCode)) {
				// 重新请求，从服务器获取Uname
				moveToWebBundle.putString("url", url);
				// The jump finishes later in the WEB_GET_UNAME branch, which reads the url saved
				// just above.
				ApiClient.getUname(handler, WEB_GET_UNAME, staff, userName,
						areaCode, getString(R.string.UNIDESK_ACTION_GET_UNAME));
			} else {
				// 注销本次登录
				logout();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A return with request code 0 and RESULT_OK reloads the badge counts.
		if (requestCode == 0 && resultCode == RESULT_OK) {

			refreshAllPostsNum();
		}
	}

	/**
	 * 更新所有1x1按钮的角标值
	 */
	private void refreshAllPostsNum() {
		if (pagePostsList == null || pagePostsList.size() < 1) {
			return;
		}
		for (BaseWordPosts childPosts : pagePostsList) {
			if ("11".equals(childPosts.showSize)) { // 1x1样式
				if (!StringUtils.isEmpty(childPosts.serviceCode)) {
					// One request per 1x1 button with a serviceCode; postsId is passed so the
					// GET_NUM reply can be matched in postsLayoutMap.
					ApiClient.simpleGetNum(handler, GET_NUM,
							application.Uname, childPosts.serviceParam,
							childPosts.postsId, childPosts.serviceCode);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through confirmExit rather than closing the desk at once.
		confirmExit();
	}

	/**
	 * 显示无需强制升级的更新内容弹出框
	 */
	private void showUnForceUpdateDialog() {

		final SharedPreferences firstLogin = getApplicationContext()
				.getSharedPreferences("first_pref", 0);
		String postsContentDesc = firstLogin.getString("postsContentDesc", "");
		// The note is stored under "postsContentDesc" in "first_pref", and an empty value means
		// there is nothing to show.
		if (!StringUtils.isEmpty(postsContentDesc)) {
			// 弹出过之后，不再弹出
			SharedPreferences.Editor editor = firstLogin.edit();
			// The note is cleared and committed before the dialog is built, so it is shown once
			// even if the dialog is never confirmed.
			editor.putString("postsContentDesc", "");
			editor.commit();

			View updateLayoutView = LayoutInflater.from(this).inflate(
					R.layout.posts_update, null);
			LinearLayout llContent = (LinearLayout) updateLayoutView
					.findViewById(R.id.llContent);
			TextView contentTxt = new TextView(this);
			contentTxt.setText(postsContentDesc);
			contentTxt.setTextColor(Color.parseColor("#585858"));
			contentTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			llContent.addView(contentTxt);

			// Size comes from stored screen values, e.g. 720x1280 gives a 576x512 dialog.
			final Dialog dialog = CommonUtil.showDialog(this,
					updateLayoutView,
					(int) (SystemPreference.getInt(this, "screenWidth") * 0.8),
					(int) (SystemPreference.getInt(this, "screenHeight") * 0.4));

			Button confirmBtn = (Button) updateLayoutView
					.findViewById(R.id.confirmBtn);
			confirmBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}
}
