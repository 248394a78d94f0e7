/*
 * Runs the tile desktop: a ViewPager of category pages, each a scroll view whose tiles are placed
 * by pixel coordinates computed here rather than by a layout manager. Data arrives asynchronously:
 * initData, refreshPage and editCancel fire ApiClient requests tagged with the what codes below,
 * replies go to the handler, and the category and tile collections they fill are read by public
 * methods such as initWorkspace, fillGroupIdEnd and editCompleted. A long press turns on edit mode
 * and hands a bitmap snapshot of the tile to DragLogic2. Drops come back through the Drag
 * callbacks, which rewrite index values and re-run refreshPagePostsPosition. Edits build up in the
 * del/update collections and are sent to the server only by editOk; editCancel throws them away
 * and reloads. Most state is public because the handler, DragLogic2, DeskWorkLogic2 and
 * BottomMenuView read it and, through the ITransferData setters, replace it.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.DragPostsView;
import com.valvalio.ec.unidesk.jt.models.desktop.AreaInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.PersonalInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.UserArea;
import com.valvalio.ec.unidesk.jt.models.http.ArrFuncTempLogEle;
import com.valvalio.ec.unidesk.jt.models.http.ArrPushLogParam;
import com.valvalio.ec.unidesk.jt.models.http.CategoryContent;
import com.valvalio.ec.unidesk.jt.models.http.DeskTopFuncTmp;
import com.valvalio.ec.unidesk.jt.models.http.GetAllPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.PageContent;
import com.valvalio.ec.unidesk.jt.models.http.PostsGroup;
import com.valvalio.ec.unidesk.jt.models.http.PostsInst;
import com.valvalio.ec.unidesk.jt.models.http.TaskEle;
import com.valvalio.ec.unidesk.jt.models.http.TemplateType;
import com.valvalio.ec.unidesk.jt.models.http.param.ArrGroupParam;
import com.valvalio.ec.unidesk.jt.models.http.param.DelGroup;
import com.valvalio.ec.unidesk.jt.models.http.param.DelInst;
import com.valvalio.ec.unidesk.jt.models.http.param.FuncTmpInst;
import com.valvalio.ec.unidesk.jt.models.http.param.StrInst;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.PersonalInfoActivity;
import com.valvalio.ec.unidesk.jt.ui.widget.PageIndicator;
import com.valvalio.ec.unidesk.jt.ui2.activity.handler.UniDeskHandler2;
import com.valvalio.ec.unidesk.jt.ui2.activity.posts.MailListActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsActivity2;
import com.valvalio.ec.unidesk.jt.ui2.adapter.DeskPagerAdapter;
import com.valvalio.ec.unidesk.jt.ui2.logic.DeskWorkLogic2;
import com.valvalio.ec.unidesk.jt.ui2.logic.DragLogic2;
import com.valvalio.ec.unidesk.jt.ui2.logic.ITransferData;
import com.valvalio.ec.unidesk.jt.ui2.widget.BottomMenuView;
import com.valvalio.ec.unidesk.jt.ui2.widget.CustomViewPager;
import com.valvalio.ec.unidesk.jt.ui2.widget.ElasticScrollView2;
import com.valvalio.ec.unidesk.jt.ui2.widget.ExpansGroupLayout2;
import com.valvalio.ec.unidesk.jt.ui2.widget.ExpansGroupLayoutCallback2;
import com.valvalio.ec.unidesk.jt.ui2.widget.GrpViewGroup2;
import com.valvalio.ec.unidesk.jt.ui2.widget.LeftMenuView;
import com.valvalio.ec.unidesk.jt.ui2.widget.MenuItemClickListener;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageView;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageViewGroup;
import com.valvalio.ec.unidesk.jt.ui2.widget.PostsTemplateListLayout2;
import com.valvalio.ec.unidesk.jt.ui2.widget.RightMenuView;
import com.valvalio.ec.unidesk.jt.ui2.widget.SuperAwesomeCardFragment2;
import com.valvalio.ec.unidesk.jt.ui2.widget.TabContainer;
import com.valvalio.ec.unidesk.jt.ui2.widget.TemplateContainerPager;
import com.valvalio.ec.unidesk.jt.ui2.widget.TemplateContainerView;
import com.valvalio.ec.unidesk.jt.ui2.widget.TemplateListCallback2;
import com.valvalio.ec.unidesk.jt.ui2.widget.TemplateViewGroup2;
import com.valvalio.ec.unidesk.jt.ui2.widget.WordPostsItemView;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DESEncryptUtil;
import com.valvalio.ec.unidesk.jt.utils.DateUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.EncodeUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.zxing.CaptureActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 磁贴桌面主界面：分类页、磁贴拖拽编辑与模板添加
 */
public class UniDeskActivity2 extends BaseActivity2 implements ITransferData,
		View.OnLongClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
		ViewPager.OnPageChangeListener, MenuItemClickListener, BottomMenuView.HandlePostsListener,
		TemplateContainerView.TemplateContainerCallback, DragLogic2.EndGroupDragCallback,
		DragLogic2.EndNoramlDragCallback, DragLogic2.EndTemplateDragCallback,
		DeskPagerAdapter.AddCategoryLayoutListener {

	/**
	 * Most of the constants from here to WEB_GET_UNAME are Message.what codes passed to ApiClient
	 * calls, the loading timer or CommonUtil.deleteAnimation, so that each reply can be matched to
	 * its request; they must stay distinct from one another. The *_REQUEST_CODE values and
	 * REQUEST_POST_TAB are activity request codes, and POSTS_MODE and CATE_MODE are mode values,
	 * so those live in separate value spaces.
	 */
	public static final int ADD_DELETE_CATE = 20014;
	public static final int ADD_FUNC_TEMP_LOG = 60006;
	public static final int ADD_GROUP_INST = 20007;
	public static final int ADD_GROUP_INST_2 = 20012;
	public static final int ADD_PUSH_LOG = 50007;
	public static final int APPLY_PUSH = 50008;
	/**
	 * Passed to DragPostsView when a template is dragged out of the template pager in
	 * addTempLayout; ordinary tiles start drags with 1000 and tiles inside an expanded group with
	 * 1003.
	 */
	public static final int CATE_MODE = 1002;
	public static final int DEL_GROUP = 100011;
	public static final int DEL_GROUP_CFG = 50002;
	public static final int DEL_INST = 20008;
	public static final int DEL_INST_2 = 200011;
	public static final int DEL_POSTS = 10001;
	/**
	 * Request code used by tabEditEntrance; on RESULT_OK, onActivityResult takes currentTabIndex
	 * from the returned extras and reloads everything through refreshPage.
	 */
	public static final int EDIT_CATEGORY_REQUEST_CODE = 40;
	public static final int EXPANS_GROUP_REQUEST_CODE = 30;
	public static final int FILL_GROUP_ID = 50004;
	public static final int FILL_GROUP_ID_FROM_GRP = 60011;
	public static final int FINISH_LOADING_TASK = 40002;
	public static final int GET_All_POSTS = 20001;
	public static final int GET_DELETE_CATE = 20015;
	public static final int GET_NUM = 20013;
	public static final int GET_TEMPLATE_LIST = 40001;
	public static final int GET_TEMPLATE_LIST0 = 40000;
	public static final int GET_TEMP_LIST_BY_TEMP_ID = 60005;
	public static final int GET_UNAME = 60014;
	public static final int INIT_POSTS = 60015;
	/**
	 * onActivityResult acts on this code only when resultCode is 10001 and both the new_posts and
	 * posts_cate extras are present, and then sends the add request.
	 */
	public static final int INST_TYPE_REQUEST_CODE = 20;
	public static final int MERGER_BEFORE_SPLIT = 60013;
	public static final int ONLY_ADD_PUSH_LOG = 60009;
	/**
	 * editMode value; toAddCateOrPosts opens the template list only while editMode equals this,
	 * and onLongClick bails out otherwise.
	 */
	public static final int POSTS_MODE = 1001;
	public static final int PULL_GEY_CATE_POSTS = 60004;
	public static final int PULL_QUERY_PUSH_POSTS = 60008;
	public static final int QUERY_4G_HORIZON_LINE = 20019;
	public static final int QUERY_4G_VER_AND_STAT_LINE_DAY = 20017;
	public static final int QUERY_4G_VER_AND_STAT_LINE_MONTH = 20018;
	public static final int QUERY_MAIL_NUM = 10006;
	public static final int QUERY_MSG_NUM = 10004;
	public static final int QUERY_NT_NUM = 10003;
	public static final int QUERY_PUSH_POSTS = 50006;
	public static final int QUERY_TASK_LIST = 60007;
	public static final int QUERY_TODO_NUM = 10002;
	public static final int QUERY_WEAGENT_NUM = 10005;
	public static final int REQUEST_POST_TAB = 1;
	public static final int SAVE_USER_KEY = 60001;
	public static final int SEARCH_FUNC_TEMP = 50005;
	public static final String TAG = "UniDeskActivity2";
	public static final int UPDATE_INST_CFG = 50003;
	public static final int UPDATE_INST_CFG_FROM_GRP = 60010;
	public static final int UPDATE_INST_CFG_MEM_TO_GRP = 60012;
	public static final int UPDATE_INST_INSIDE = 20009;
	public static final int UPDATE_INST_OUTSIDE = 200010;
	public static final int UPDATE_OR_DEL_CFG = 50001;
	public static final int UPDATE_SINGLE_CATEGORY = 20016;
	public static final int USER_LOGIN_LOG = 30001;
	public static final int WEB_GET_UNAME = 60016;

	/**
	 * Account record last looked up in onClickPosts; it is reassigned on every tile click, so it
	 * only ever describes the most recent tile.
	 */
	private SysAcctInfo sysAcctInfo;
	// 设定时器
	private Timer timer;
	/**
	 * One-shot timer created by startLoadingTask; a pending run is cancelled before a new one is
	 * scheduled, so at most one FINISH_LOADING_TASK is outstanding from this timer.
	 */
	private Timer loadingTimer;

	/**
	 * Fed from dispatchTouchEvent only while isFling is true, so the swipe that closes the left
	 * menu is off whenever edit mode has cleared isFling.
	 */
	private GestureDetector detector;

	//是否允许用手指划动
	private boolean isFling = true;
	// 编辑模式
	private int editMode = POSTS_MODE;
	
	private LeftMenuView leftMenuLayout;
	private RelativeLayout desktopLayout;
	private LinearLayout desktopMainLayout;
	private Animation animation;
	/**
	 * True while the left menu is collapsed. onTouchEvent ignores touches while it is false,
	 * long-press drags need it true, and showLeftMenu/hideLeftMenu push it into the page's
	 * pull-to-refresh switch.
	 */
	private boolean isLeftHide;

	// true:为显示动画状态,完成时为fale
	public boolean isPullRefreshing;
	/**
	 * Set by a tile or group long-press and by editPage, cleared only by editEnd. It decides
	 * whether a tap opens a tile or toggles batch selection, and whether pages may be
	 * pull-refreshed.
	 */
	private boolean isEditing;
	
	public ImageView mAddImg;
	private ImageView mMoreSt2;
	private ImageView mMenuHandImg;
	private TabContainer tabContainer;
	private RelativeLayout mTabLayout;
	private RelativeLayout mTopEditLayout;
	private RelativeLayout mTopLayout;
	private LinearLayout mTabEditSwitcher;
	public BottomMenuView mBottomMenuView;
	private RightMenuView mRightMenuView;
	
	/**
	 * Guards against starting a second drag; set when a template drag begins and cleared by
	 * editEnd, editOk and afterDeletePosts when no categories remain.
	 */
	private boolean mIsInDragMode;
	/**
	 * True while at least one tile is in batchChoosePostsViewMap; each deselect path clears it
	 * once the map becomes empty, and long-press drags are refused while it is set.
	 */
	public boolean mIsInBatchMDMode;
	
	/**
	 * View whose drawing cache supplies the drag bitmap; every drag start path assigns it,
	 * onTouchEvent passes it to DragLogic2, and clearDragItemView releases its cache and nulls it.
	 */
	View dragItemView = null;
	
	// 当前View在第几个
	private HorizontalScrollView mTabs;
	/**
	 * Position in mPostsCate of the visible page. onPageSelected keeps it in step, resetTabViews
	 * recovers it from the isFocusTab flags, and refreshPagerAdapter restores the pager to it.
	 */
	private int currentTabIndex;
	
	// 代表当前分类
	public ArrayList<BaseWordPosts> mPostsCate;
	/**
	 * Recommended (push) categories. initCateLogic puts them at the front of mPostsCate, and the
	 * editable categories' tiles come from mPostsMap while theirs come from mPushPostsMap.
	 */
	public ArrayList<BaseWordPosts> mPushPostsCate;
	/**
	 * Categories kept out of the tab editor. They are always spliced back in at position
	 * mPushPostsCate.size(); with 2 push categories and 3 of these, they occupy positions 2 to 4.
	 */
	public ArrayList<BaseWordPosts> uneditableCates;
	/**
	 * Keyed by category postsId and filled only when the adapter builds a page through
	 * addCategoryLayout, so pages the ViewPager has not created yet have no entry and lookups
	 * return null.
	 */
	public ConcurrentHashMap<Long, PageView> cateLayoutMap;
	public ConcurrentHashMap<Long, ElasticScrollView2> cateScrollMap;
	public ElasticScrollView2 currentPageScroll;
	// ViewPager适配器
	private DeskPagerAdapter deskPagerAdapter;
	/**
	 * Exposed through getCustomViewPager/setViewPager so the drag logic can reach and swap the
	 * pager.
	 */
	public CustomViewPager mPager;
	/**
	 * Top-level tiles per category postsId. A group appears here once, as an entry with time 4,
	 * and its members live in mGroupListMap under its groupId.
	 */
	public ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> mPostsMap;
	public ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> mPushPostsMap;

	public DeskWorkLogic2 deskLogic;
	public DragLogic2 dragLogic;
	
	// 用于编辑模式
	public ConcurrentHashMap<Long, View> mGroupLayoutMap;
	/**
	 * Members of each group keyed by groupId; onGroupClick passes these lists to expansGroup, and
	 * the merge check in invalidatePostsData caps them at four.
	 */
	public ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> mGroupListMap;
	/**
	 * Tiles the user deleted from editable categories during the current edit; editOk sends them
	 * as DEL_INST and prunes them from the update maps first.
	 */
	public ArrayList<BaseWordPosts> delInsts;
	/**
	 * Tiles deleted from recommended categories; these are never deleted on the server, they are
	 * reported through delRecommendRequest as push-log entries.
	 */
	public ArrayList<BaseWordPosts> delRecommendInsts;
	/**
	 * Maps a group tile's postsId to the groupId to delete; filled when an expanded group is
	 * emptied and sent as DEL_GROUP_CFG.
	 */
	public ConcurrentHashMap<Long, Long> delGroupIdsMap;
	/**
	 * Tiles whose group membership changed because of a delete; editOk sends them with postsIndex,
	 * their position inside the group, rather than index.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> updateGroupIdMapforDel;
	/**
	 * Holds only the tile currently being added, cleared and refilled by sendAddPostsRequest and
	 * by handleEndTemplateDrag when endTag is 3001.
	 */
	public ArrayList<BaseWordPosts> addInsts;
	/**
	 * Tiles whose index, group or parent changed within their category; refreshPagePostsPosition
	 * adds to it, and editOk sends it as UPDATE_INST_INSIDE and then clears it.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> updatePostsMap;
	/**
	 * Tiles taken from a recommended category. When it is non-empty, editOk submits them through
	 * APPLY_PUSH before anything else and returns.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> applyPushPostsMap;
	/**
	 * Tiles moved to a different category, filled by moveBaseWordPosts and sent as
	 * UPDATE_INST_OUTSIDE.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> updatePostsForCateMap;
	public View delView;

	/**
	 * Completion flags for the five editOk request kinds: true means none is outstanding. editOk
	 * sets each one false before sending, editEnd sets all of them true, and editCompleted closes
	 * the dialog only when all five are true.
	 */
	public boolean delInstEnd;
	public boolean updateInstInEnd;
	public boolean updateInstOutEnd;
	public boolean delGroupEnd;
	public boolean updateGroupIdMapEnd;

	/**
	 * Set to 2 whenever push info and the full page config are requested together, in initData,
	 * editCancel and refreshPage. initArgs starts them at 0 and 1. The user login log and template
	 * type requests are not counted.
	 */
	public int initReqCount;
	public int maxInitReqCount;

	public PostsTemplateListLayout2 tempListLayout;// 模板分类列表
	/**
	 * Template views keyed by funcId; addTempLayout fills it, and onBackPressed clears it together
	 * with mTemplateList when the template set is closed.
	 */
	public ConcurrentHashMap<Integer, View> mTemplateMap;
	public ArrayList<BaseWordPosts> mTemplateList;
	private int mCurrentScreen;
	public boolean isEndTemp;
	public boolean isShowTemp;
	public boolean isShowTempList;
	public boolean isExpansGroup;
	public boolean isEndExpansGroup;
	private RelativeLayout pageOutside;
	private TemplateViewGroup2 mTemplateViewGroup;
	private LayoutInflater mInflater;
	// 选中的详情
	public Bundle moveToWebBundle;

	public ExpansGroupLayout2 expansLayout;
	/**
	 * postsGId0 is a tile left with groupId 0 after a drag. postsIdGId0 is the key into
	 * postsGId0Map for the same situation after a group update. fillGroupIdEnd fills in whichever
	 * one its type argument selects.
	 */
	public BaseWordPosts postsGId0;
	public long postsIdGId0;

	/**
	 * Tile views keyed by postsId; group members are registered here too, which is why removing a
	 * group also drops each member's entry.
	 */
	public ConcurrentHashMap<Long, View> postsLayoutMap;

	private String bindingTips;
	private boolean isHidePushTip;

	public boolean haveNewTemplate;

	/**
	 * Tiles selected in batch mode, keyed by postsId. Tapping a selected tile again removes it,
	 * and emptying the map ends batch mode.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> batchChoosePostsViewMap;
	public ConcurrentHashMap<Long, BaseWordPosts> postsGId0Map;
	public ConcurrentHashMap<Long, BaseWordPosts> memDragFromGrpToCateMap;
	/**
	 * Records a dragged tile's former groupId, keyed by its postsId, when it is dropped onto
	 * another group; editEnd clears it.
	 */
	public ConcurrentHashMap<Long, Long> memDragToGrpMap;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The shared application object's session fields are saved so that onCreate can put them
		// back after the process is recreated. userAreas is stored as a JSON string.
		Gson gson = new Gson();
		String str = gson.toJson(application.userAreas);

		outState.putString("username", application.userName);
		outState.putString("areaCode", application.areaCode);
		outState.putString("staffId", application.staffId);
		outState.putString("uname", application.Uname);
		outState.putString("userAreas", str);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The saved fields are restored before super.onCreate, so they are already in the
		// application object when the base class continues.
		if (savedInstanceState != null) {
			ctx = this.getApplicationContext();
			application = CommonApplication.getInstance();
			application.userName = savedInstanceState
					.getString("username");
			application.areaCode = savedInstanceState
					.getString("areaCode");
			application.staffId = savedInstanceState
					.getString("staffId");
			application.Uname = savedInstanceState
					.getString("uname");
			application.userAreas = new ArrayList<AreaInfo>();
			String areaInfoStr = savedInstanceState.getString("userAreas");
			// A missing or empty string leaves userAreas as a new empty list, and a null result
			// from Gson is tolerated in the same way.
			if (!StringUtils.isEmpty(areaInfoStr)) {
				Gson gson = new Gson();
				List<AreaInfo> retList = gson.fromJson(areaInfoStr,
						new TypeToken<List<AreaInfo>>() {
						}.getType());

				if (retList != null) {
					for (AreaInfo area : retList) {
						application.userAreas.add(area);
					}
				}
			}
		}
		super.onCreate(savedInstanceState);

	}

	@Override
	public void initView() {
		setContentView(R.layout.desk_main_st2);
		// initArgs must run first: it creates every collection and the context fields that the
		// rest of the setup and any later callback use.
		initArgs();
		mInflater = this.getLayoutInflater();
		detector = new GestureDetector(this);
		mTopLayout = (RelativeLayout) findViewById(R.id.top_layout);
		mTabLayout = (RelativeLayout) findViewById(R.id.tab_layout);
		mTopEditLayout = (RelativeLayout) findViewById(R.id.top_edit_layout);
		mAddImg = (ImageView) findViewById(R.id.add_img);
		mMenuHandImg = (ImageView) findViewById(R.id.menu_hand_img);
		mMoreSt2 = (ImageView) findViewById(R.id.more_st2);
		mTabEditSwitcher = (LinearLayout) findViewById(R.id.tab_edit_entrance);
		handler = new UniDeskHandler2(this);
		leftMenuLayout = (LeftMenuView) findViewById(R.id.left_menu_layout);
		desktopLayout = (RelativeLayout) findViewById(R.id.desktop_layout);
		desktopMainLayout = (LinearLayout) findViewById(R.id.desktop_main_layout);
		// The main content is pinned to the screen width so that, when showLeftMenu widens
		// desktopLayout to menu width plus this width, the content slides right instead of
		// shrinking.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) desktopMainLayout
				.getLayoutParams();
		lp.width = screenWidth;
		desktopMainLayout.setLayoutParams(lp);
		
		leftMenuLayout.setMenuItemClickListener(this);
		// If the left menu cannot load the user, the activity finishes and the pager, tabs and
		// bottom menu are never looked up.
		if (!leftMenuLayout.loadUserInfo(application)) {
			finish();
		} else {
			pageOutside = (RelativeLayout) findViewById(R.id.page_outside);
			mTabs = (HorizontalScrollView) findViewById(R.id.tabs);
			tabContainer = (TabContainer) findViewById(R.id.tabContainer);
			mPager = (CustomViewPager) findViewById(R.id.pager);
			
			// The tabs start with an empty list; the real categories are supplied later through
			// setBaseWordPostsList in initWorkspace.
			ArrayList<BaseWordPosts> tempList = new ArrayList<BaseWordPosts>();
			// 调用适配器
			refreshPagerAdapter(true);
			// 4dp converted to pixels for the gap between pages; at a density of 2.0 this gives 8.
			int pageMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
							.getDisplayMetrics());
			mPager.setPageMargin(pageMargin);
			tabContainer.initTabContainer(tempList, mTabs, mPager);
			mPager.setOnPageChangeListener(this);
			
			mBottomMenuView = (BottomMenuView) findViewById(R.id.bottomMenuView);
		}	
	}

	@Override
	public void initData() {
		// Without a user name and staff id nothing is requested and deskLogic and dragLogic stay
		// null, so code that uses them depends on this guard having passed.
		if (StringUtils.isEmpty(application.userName)
				|| StringUtils.isEmpty(application.staffId)) {
			return;
		}
		
		// The shared DeskWorkLogic2 instance receives the handler and the tile and screen sizes it
		// needs for group layout.
		deskLogic = DeskWorkLogic2.getInstance(this, handler, postsWidth,
				postsHeight, screenWidth, cateHeight, statusBarHeight);
		dragLogic = new DragLogic2(currentActivity, handler, this);
		// The bottom menu receives the same collection instances; if an ITransferData setter later
		// swaps one of them, the bottom menu keeps the old one.
		mBottomMenuView.loadData(mPostsMap, mPostsCate, updatePostsMap, postsLayoutMap, deskLogic, this, this,this,this);
		application.editableCategoryPostsList = mPostsCate;
		CommonUtil.showCommonProgressDialog(currentActivity, handler, "刷新数据",true);
		
		// Two requests below feed the page: push info and the full config. The login log and
		// template type requests that follow are not counted.
		maxInitReqCount = 2;
		
		// 请求远程数据
		ApiClient.queryPushInfo(handler, QUERY_PUSH_POSTS,
				application.staffId, application.areaCode,
				"android",
				getString(R.string.DESKCFG_ACTION_QUERY_PUSH_INFO));

		getAllPosts(GET_All_POSTS);
		
		ApiClient.userLoginLog(handler, USER_LOGIN_LOG,
				application.staffId, application.areaCode,
				"android",
				Build.VERSION.RELEASE,
				application.versionCode, application.versionName,
				Build.MODEL,
				getString(R.string.UNIDESK_ACTION_USER_LOGIN_LOG),application.imei,application.ipAddr);

		// Uses GET_TEMPLATE_LIST0, which is separate from GET_TEMPLATE_LIST used when the template
		// list is opened, so the two replies can be told apart.
		ApiClient.getTemplateType(handler,
				GET_TEMPLATE_LIST0, application.staffId,
				"android", application.areaCode,
				getString(R.string.DESKCFG_ACTION_QUERY_ALL_TEMP_TYPE));
	}

	// 当页面处于滚动状态的时候调用
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	// 滚动时调用
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	// 新的页面被选中时调用
	@Override
	public void onPageSelected(int position) {
		// Does nothing before any category exists. Focus is cleared on every category and set on
		// the selected one, so exactly one isFocusTab is true; invalidatePostsData relies on that.
		if (mPostsCate.size() > 0) {
			this.currentTabIndex = position;
			for (BaseWordPosts cate : mPostsCate) {
				cate.isFocusTab = false;
			}
			
			BaseWordPosts cate = mPostsCate.get(position);
			// In edit mode the add button is hidden on categories whose description is "lock",
			// since those cannot take new tiles.
			if(isEditing){
				if("lock".equals(cate.description)){
					mAddImg.setVisibility(View.GONE);
				}else{
					mAddImg.setVisibility(View.VISIBLE);
				}
			}
			// Opening a page clears its unread count.
			cate.undoCount = 0;
			cate.isFocusTab = true;
			// May be null if the page's scroll view has not been registered yet, hence the check
			// before use.
			currentPageScroll = cateScrollMap.get(cate.postsId);
			if (currentPageScroll != null) {
				currentPageScroll.setRefreshable(!isEditing);
				currentPageScroll.pickup();
			}
			
			tabContainer.setTabSelected(currentTabIndex, false);
		}
	}

	private void initArgs() {
		this.ctx = this.getApplicationContext();
		this.currentActivity = this;
		this.application = (CommonApplication) this.getApplication();

		// Every collection is created new here. The ITransferData setters may later replace some
		// of them with instances supplied by collaborators.
		uneditableCates = new ArrayList<BaseWordPosts>();
		mPostsCate = new ArrayList<BaseWordPosts>();
		mPushPostsCate = new ArrayList<BaseWordPosts>();

		cateLayoutMap = new ConcurrentHashMap<Long, PageView>();
		cateScrollMap = new ConcurrentHashMap<Long, ElasticScrollView2>();

		mPostsMap = new ConcurrentHashMap<Long, ArrayList<BaseWordPosts>>();
		mPushPostsMap = new ConcurrentHashMap<Long, ArrayList<BaseWordPosts>>();
		mGroupLayoutMap = new ConcurrentHashMap<Long, View>();
		mGroupListMap = new ConcurrentHashMap<Long, ArrayList<BaseWordPosts>>();
		postsLayoutMap = new ConcurrentHashMap<Long, View>();

		delInsts = new ArrayList<BaseWordPosts>();
		delRecommendInsts = new ArrayList<BaseWordPosts>();
		delGroupIdsMap = new ConcurrentHashMap<Long, Long>();
		updateGroupIdMapforDel = new ConcurrentHashMap<Long, BaseWordPosts>();
		addInsts = new ArrayList<BaseWordPosts>();

		updatePostsMap = new ConcurrentHashMap<Long, BaseWordPosts>();
		applyPushPostsMap = new ConcurrentHashMap<Long, BaseWordPosts>();
		updatePostsForCateMap = new ConcurrentHashMap<Long, BaseWordPosts>();

		mTemplateList = new ArrayList<BaseWordPosts>();
		mTemplateMap = new ConcurrentHashMap<Integer, View>();

		batchChoosePostsViewMap = new ConcurrentHashMap<Long, BaseWordPosts>();

		mRightMenuView = new RightMenuView(this);

		isLeftHide = true;
		mIsInDragMode = false;

		this.isLeftHide = true;

		// All five completion flags start true, meaning no editOk request is outstanding.
		delInstEnd = true;
		updateInstInEnd = true;
		updateInstOutEnd = true;
		delGroupEnd = true;
		updateGroupIdMapEnd = true;

		this.postsGId0Map = new ConcurrentHashMap<Long, BaseWordPosts>();
		this.memDragFromGrpToCateMap = new ConcurrentHashMap<Long, BaseWordPosts>();
		this.memDragToGrpMap = new ConcurrentHashMap<Long, Long>();

		initReqCount = 0;
		maxInitReqCount = 1;
		// A MessageFormat pattern; {0} is replaced by the tile's function name in onClickPosts
		// before the binding-confirm dialog is shown.
		bindingTips = "前往配置{0}账号,确认继续么?";
		isHidePushTip = false;
		mIsInBatchMDMode = false;
		haveNewTemplate = false;
	}

	public void onReceiveData() {
		// Ends the pull-to-refresh animation once data has arrived; it does nothing unless a pull
		// was in progress.
		if (isPullRefreshing) {
			if(currentPageScroll!=null){
				currentPageScroll.onRefreshComplete();
			}
			isPullRefreshing = false;
		}
	}

	// 重置tab
	private void resetTabViews() {
		// Restores the normal tab bar and top controls and hides whatever overlay view pageOutside
		// has stored as its tag.
		mTabs.setVisibility(View.VISIBLE);
		tabContainer.setBaseWordPostsList(mPostsCate,false);
		mTabEditSwitcher.setVisibility(View.VISIBLE);
		mMoreSt2.setVisibility(View.VISIBLE);
		View v = (View) pageOutside.getTag();
		if (v != null) {
			v.setVisibility(View.GONE);
		}
		mTabLayout.setBackgroundResource(R.drawable.bg_tabs);
		if (currentPageScroll != null) {
			currentPageScroll.setRefreshable(true);
		}
		mMenuHandImg.setImageResource(R.drawable.left_menu_handpick_st2);

		// Renumbers categories in list order and takes currentTabIndex from the one with
		// isFocusTab, falling back to 0, then reloads all tiles from the server.
		int size = mPostsCate.size();
		currentTabIndex = 0;
		for (int i = 0; i < size; i++) {
			mPostsCate.get(i).isNewAdd = false;
			mPostsCate.get(i).index = i;
			if (mPostsCate.get(i).isFocusTab) {
				currentTabIndex = i;
			}
		}
		getAllPosts(GET_All_POSTS);
	}

	public void refreshTab() {
		// Puts the uneditable categories back right after the push block. This assumes they were
		// removed earlier, as tabEditEntrance does, or they would appear twice.
		mPostsCate.addAll(mPushPostsCate.size(), uneditableCates);
		resetTabViews();

		// The adapter is rebuilt only if one already exists; setting the field to null first and
		// then creating a new one makes every page go through addCategoryLayout again.
		if (deskPagerAdapter != null) {
			deskPagerAdapter = null;
			refreshPagerAdapter(false);
		}
		tabContainer.setTabSelected(currentTabIndex, false);
	}
	
	private void hideLeftMenu() {
		if (!this.isLeftHide) {
			// Slides the content left by the menu width over 300 ms. TranslateAnimation only moves
			// the drawing, so the real width and margin are set back in onAnimationEnd.
			int toX = this.leftMenuLayout.getWidth();
			this.animation = new TranslateAnimation(0, -toX, 0, 0);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					android.view.ViewGroup.LayoutParams params = desktopLayout
							.getLayoutParams();
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					desktopLayout.setLayoutParams(params);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) desktopMainLayout
							.getLayoutParams();
					lp.leftMargin = 0;
					desktopMainLayout.setLayoutParams(lp);
					desktopMainLayout.clearAnimation();
					desktopLayout.clearAnimation();
					leftMenuLayout.setVisibility(View.INVISIBLE);
				}
			});
			desktopMainLayout.startAnimation(animation);
			// The flag is set at once, before the animation ends, so touches are accepted again
			// and the page becomes refreshable right away.
			isLeftHide = true;
			if (currentPageScroll != null) {
				currentPageScroll.setRefreshable(isLeftHide);
			}
		}
	}

	private void showLeftMenu() {
		if (this.isLeftHide) {
			// The menu is made visible before the slide so it shows under the content as the
			// content moves.
			leftMenuLayout.setVisibility(View.VISIBLE);
			final int toX = this.leftMenuLayout.getWidth();
			this.animation = new TranslateAnimation(0, toX, 0, 0);
			animation.setDuration(300);

			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					android.view.ViewGroup.LayoutParams params = desktopLayout
							.getLayoutParams();
					// desktopLayout is widened to menu width plus content width so the content can
					// sit at leftMargin toX without being squeezed.
					params.width = toX + desktopMainLayout.getWidth();
					desktopLayout.setLayoutParams(params);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) desktopMainLayout
							.getLayoutParams();
					lp.leftMargin = toX;
					desktopMainLayout.setLayoutParams(lp);
					desktopMainLayout.clearAnimation();
					desktopLayout.clearAnimation();
				}
			});
			desktopMainLayout.startAnimation(animation);
			isLeftHide = false;
			if (currentPageScroll != null) {
				currentPageScroll.setRefreshable(isLeftHide);
			}
		}
	}

	private void afterDeletePosts() {
		// Rebuilds tabs and pages after a category disappears and points currentPageScroll at the
		// page for currentTabIndex.
		tabContainer.setBaseWordPostsList(mPostsCate,false);
		if (deskPagerAdapter != null) {
			deskPagerAdapter = null;
			refreshPagerAdapter(false);
		}
		if (mPostsCate.size() > 0) {
			currentPageScroll = cateScrollMap.get(mPostsCate.get(
					currentTabIndex).postsId);
		}
		// With no categories left, swiping and drag mode are reset because nothing remains to
		// edit.
		if (mPostsCate.size() < 1) {
			isFling = true;
			mIsInDragMode = false;
		}
	}

	public void fillGroupId(int what) {
		// Reloads the full page config under the caller's what code; fillGroupIdEnd tells the
		// FILL_GROUP_ID_FROM_GRP case apart from the others.
		CommonUtil.showCommonProgressDialog(this, handler, "刷新数据",false);
		getAllPosts(what);
	}

	public void getAllPosts(int what) {
		ApiClient.getAllPosts(handler, what, application.staffId,
				application.areaCode, "android",
				getString(R.string.DESKCFG_ACTION_QUERY_PAGE_CONFIG));
	}

	public void fillGroupIdEnd(GetAllPostsResult allPosts, int type) {
		// Looks only at the first PageContent, skips categories with negative sortNum, and
		// searches every group's instances for the pending tile. The server's groupId is copied
		// only if the local one is still 0, and the search stops at the first copy. Empty or null
		// results leave everything unchanged.
		if (allPosts.resultObj != null && allPosts.resultObj.size() >= 1) {
			PageContent pContent = allPosts.resultObj.get(0);
			if (pContent.categoryList != null) {
				for (CategoryContent cateContent : pContent.categoryList) {
					if (cateContent.sortNum >= 0) {
						if (cateContent.groupList != null) {
							for (PostsGroup group : cateContent.groupList) {
								if (group.funcTmpInstList != null
										&& group.funcTmpInstList.size() >= 1) {
									for (PostsInst inst : group.funcTmpInstList) {
										// In FROM_GRP mode the tile is found through postsIdGId0
										// in postsGId0Map, set by handleSendUpdatePostsRequest; in
										// the other mode it is postsGId0, set by
										// handleEndGroupDrag when the tag is 2001.
										if (type == FILL_GROUP_ID_FROM_GRP) {
											if (inst.instId == this.postsIdGId0) {
												if (this.postsGId0Map
														.get(this.postsIdGId0).groupId == 0l) {
													this.postsGId0Map.get(
															this.postsIdGId0).groupId = group.groupId;
													return;
												}
											}
										} else {
											if (inst.instId == this.postsGId0.postsId) {
												if (this.postsGId0.groupId == 0l) {
													this.postsGId0.groupId = group.groupId;
													return;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void showTemplateSet(List<DeskTopFuncTmp> templates) {
		// Builds the template set over desktopLayout and passes this as callback, so each template
		// comes back through callbackAddTemplate into addTempLayout.
		TemplateContainerView templateContainerView = new TemplateContainerView(
				this, templates, desktopLayout);
		templateContainerView.call(false, mTemplateMap, mTemplateList, this);
	}

	private void addTempLayout(TemplateContainerPager tempGroup,final BaseWordPosts temp) {
		// Each template becomes a tile view in the pager and is registered in mTemplateList and
		// mTemplateMap under its funcId, so the set can be cleared as a whole on back.
		WordPostsItemView wordPostsItemView = new WordPostsItemView(this,temp,10002,handler);
		final View itemView = wordPostsItemView.loadTemplateStyle(postsWidth,postsHeight);
		tempGroup.addView(itemView);
		mTemplateList.add(temp);
		mTemplateMap.put(temp.funcId, itemView);

		wordPostsItemView
				.setOnLongClickListener(new View.OnLongClickListener() {

					// Long-press starts dragging the template onto the desktop. It always returns
					// false, so the press is not marked as consumed.
					@Override
					public boolean onLongClick(View v) {

						dragItemView = itemView;
						if (!mIsInDragMode
								&& dragItemView != null) {
							// Unless isRepeat is "1", the template may appear only once: top-level
							// tiles in mPostsMap are scanned first, then group members in
							// mGroupListMap, both by funcId.
							if(!"1".equals(temp.isRepeat)){
								// 查看是否已经添加
								boolean isExist = false;
								Set<Long> keys = mPostsMap.keySet();
								Iterator<Long> it = keys.iterator();
								while (it.hasNext()) {
									long key = it.next();
									ArrayList<BaseWordPosts> postsList = mPostsMap
											.get(key);
									for (BaseWordPosts posts : postsList) {
										if (temp.funcId == posts.funcId) {
											isExist = true;
											break;
										}
									}
									if (isExist) {
										break;
									}
								}
								if (!isExist) {
									keys = mGroupListMap.keySet();
									it = keys.iterator();
									while (it.hasNext()) {
										long key = it.next();
										ArrayList<BaseWordPosts> postsList = mGroupListMap
												.get(key);
										for (BaseWordPosts posts : postsList) {
											if (temp.funcId == posts.funcId) {
												isExist = true;
												break;
											}
										}
										if (isExist) {
											break;
										}
									}
								}

								// A duplicate shows a message and no drag starts.
								if (isExist) {
									CommonUtil.showMessage(ctx,
											"该磁贴不允许重复添加");
									return false;
								}
							}
							// Before the drag, the two topmost children of desktopLayout are
							// removed and the template flags reset, so the desktop page is what
							// the tile is dropped onto.
							mIsInDragMode = true;
							
							// 界面跳转到桌面
							isShowTemp = false;
							isEndTemp = true;
							desktopLayout.removeViewAt(desktopLayout
									.getChildCount() - 1);
							desktopLayout.removeViewAt(desktopLayout
									.getChildCount() - 1);
							isShowTempList = false;
							tempListLayout = null;
							BaseWordPosts dragObj = (BaseWordPosts) dragItemView.getTag();
							// Converts pager coordinates to page-relative ones by subtracting
							// whole screens; with mCurrentScreen 1 and screenWidth 720, a startX
							// of 800 becomes 80.
							dragObj.startX = dragObj.startX
									- (mCurrentScreen * screenWidth);
							dragObj.endX = dragObj.endX
									- (mCurrentScreen * screenWidth);
							// The cache is destroyed and rebuilt so the snapshot shows the view's
							// current look, and the copy gives the drag its own bitmap.
							dragItemView.destroyDrawingCache();
							dragItemView.setDrawingCacheEnabled(true);
							Bitmap bm = Bitmap
									.createBitmap(dragItemView
											.getDrawingCache(true));
							Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0,
									bm.getWidth(), bm.getHeight());
							DragPostsView dragPostsView = new DragPostsView(
									CATE_MODE, itemView,0);
							dragLogic.startDrag(mPostsCate, bitmap,
									dragPostsView);

						}
						return false;
					}
				});

	}

	public void editCancel(View view) {
		ApiClient.getTemplateType(handler,
				GET_TEMPLATE_LIST0, application.staffId,
				"android", application.areaCode,
				getString(R.string.DESKCFG_ACTION_QUERY_ALL_TEMP_TYPE));
		// Does nothing while a template screen or an expanded group is open. Whether anything
		// changed is decided before editEnd runs, and all pending collections are then emptied.
		if (!isShowTemp && !isShowTempList && !isExpansGroup) {
			boolean isHasChanged = false;
			if (delInsts.size() > 0 || updatePostsMap.size() > 0
					|| updatePostsForCateMap.size() > 0
					|| delGroupIdsMap.size() > 0
					|| applyPushPostsMap.size() > 0
					|| delRecommendInsts.size() > 0) {
				isHasChanged = true;
			}
			editEnd();
			delInsts.clear();
			updatePostsMap.clear();
			updatePostsForCateMap.clear();
			delGroupIdsMap.clear();
			updateGroupIdMapforDel.clear();
			applyPushPostsMap.clear();
			delRecommendInsts.clear();
			if (!isHasChanged) {
				if (batchChoosePostsViewMap.size() > 0) {
					Set<Long> keys = batchChoosePostsViewMap.keySet();
					Iterator<Long> it = keys.iterator();
					while (it.hasNext()) {
						long key = it.next();
						postsLayoutMap.get(key).findViewById(R.id.posts_content);
					}
					batchChoosePostsViewMap.clear();
				}
			} else {
				// 有改动时重新拉取数据
				CommonUtil.showCommonProgressDialog(currentActivity, handler, "重置数据", true);
				maxInitReqCount = 2;
				ApiClient.queryPushInfo(handler, QUERY_PUSH_POSTS,
						application.staffId, application.areaCode,
						"android",
						getString(R.string.DESKCFG_ACTION_QUERY_PUSH_INFO));
				getAllPosts(GET_All_POSTS);
			}
		}
	}

	public void editOk(View view) {
		// The template type request is made on every confirm, even when an overlay blocks the
		// rest.
		mIsInDragMode = false;
		ApiClient.getTemplateType(handler,
				GET_TEMPLATE_LIST0, application.staffId,
				"android", application.areaCode,
				getString(R.string.DESKCFG_ACTION_QUERY_ALL_TEMP_TYPE));
		if (!isShowTemp && !isShowTempList && !isExpansGroup) {
			Gson gson = new GsonBuilder().create();
			// With recommended tiles pending, deleted tiles are first pruned from both update maps
			// so they are never sent as updates.
			if (applyPushPostsMap.size() > 0) {
				// 含推荐磁贴时，先提交推荐
				ArrayList<BaseWordPosts> laterPostsList = new ArrayList<BaseWordPosts>();
				if (delInsts.size() > 0) {
					for (BaseWordPosts delInst : delInsts) {
						if (updatePostsMap.containsKey(delInst.postsId)) {
							updatePostsMap.remove(delInst.postsId);
						}
						if (updatePostsForCateMap.containsKey(delInst.postsId)) {
							updatePostsForCateMap.remove(delInst.postsId);
						}
					}
				}
				// For each recommended tile: if it was also deleted, it moves from delInsts to
				// delRecommendInsts; removing at i and breaking at once keeps the shifted index
				// harmless. Any pending in-page or cross-category update for the same id is
				// collected.
				Iterator<Long> it = applyPushPostsMap.keySet().iterator();
				while (it.hasNext()) {
					long key = it.next();
					for (int i = 0; i < delInsts.size(); i++) {
						BaseWordPosts tmpPosts = delInsts.get(i);
						if (tmpPosts.postsId == key) {
							delRecommendInsts.add(delInsts.remove(i));
							break;
						}
					}
					if (updatePostsMap.size() > 0) {
						Iterator<Long> it1 = updatePostsMap.keySet().iterator();
						while (it1.hasNext()) {
							long key1 = it1.next();
							if (key == key1) {
								if (updatePostsMap.get(key1) != null) {
									laterPostsList.add(updatePostsMap.get(key1));
								}
								break;
							}
						}
					}
					if (updatePostsForCateMap.size() > 0) {
						Iterator<Long> it1 = updatePostsForCateMap.keySet().iterator();
						while (it1.hasNext()) {
							long key1 = it1.next();
							if (key == key1) {
								if (updatePostsForCateMap.get(key1) != null) {
									laterPostsList.add(updatePostsForCateMap.get(key1));
								}
								break;
							}
						}
					}
				}
				// A collected update replaces the tile's entry in applyPushPostsMap and leaves
				// both update maps, so each tile is submitted once with its latest state.
				for (BaseWordPosts laterPosts : laterPostsList) {
					applyPushPostsMap.put(laterPosts.postsId, laterPosts);
					updatePostsMap.remove(laterPosts.postsId);
					updatePostsForCateMap.remove(laterPosts.postsId);
				}
				// Recommended tiles that were deleted are not applied; they are reported later
				// through the push log.
				for (BaseWordPosts delRecommend : delRecommendInsts) {
					applyPushPostsMap.remove(delRecommend.postsId);
				}
				// One ArrGroupParam per tile, each with a single FuncTmpInst. An empty insttypeId
				// is sent as "-1".
				ArrayList<ArrGroupParam> arrGroup = new ArrayList<ArrGroupParam>();
				it = applyPushPostsMap.keySet().iterator();
				while (it.hasNext()) {
					long key = it.next();
					BaseWordPosts applyPosts = applyPushPostsMap.get(key);
					ArrGroupParam param = new ArrGroupParam(applyPosts.parentId, null,
							applyPosts.groupId, applyPosts.postsId, null);
					param.funcTmpInstList = new ArrayList<>();
					String insttypeId = applyPosts.insttypeId;
					if (StringUtils.isEmpty(insttypeId)) {
						insttypeId = "-1";
					}
					param.funcTmpInstList.add(new FuncTmpInst(applyPosts.showSize,
							applyPosts.groupId, null, insttypeId, applyPosts.title,
							applyPosts.postsId, applyPosts.serviceCode,
							applyPosts.funcId, null, applyPosts.index,
							applyPosts.clientUri, applyPosts.bindAccountServiceCode,
							applyPosts.appDownloadAddress));
					arrGroup.add(param);
				}
				CommonUtil.showCommonProgressDialog(currentActivity, handler, "同步数据", true);
				ApiClient.applyPush(handler, APPLY_PUSH, application.staffId,
						application.areaCode, "android", gson.toJson(arrGroup),
						getString(R.string.DESKCFG_ACTION_APPLY_PUSH_INFO));
				// Returns without calling editEnd, so the edit screen and the remaining pending
				// collections stay as they are after this request.
				return;
			}
			// delRecommendInsts is not part of this check: deletions from recommended categories
			// alone go only through the push log, under ONLY_ADD_PUSH_LOG.
			boolean isHasChanged = false;
			if (delInsts.size() > 0 || updatePostsMap.size() > 0
					|| updatePostsForCateMap.size() > 0
					|| delGroupIdsMap.size() > 0
					|| updateGroupIdMapforDel.size() > 0) {
				isHasChanged = true;
			}
			// editEnd resets all five completion flags to true before the requests below set the
			// ones they use back to false.
			editEnd();
			if (!isHasChanged) {
				if (delRecommendInsts.size() > 0) {
					if (!CommonUtil.isShowingCommonProgressDialog()) {
						CommonUtil.showCommonProgressDialog(currentActivity, handler, "同步数据", true);
					}
					delRecommendRequest(ONLY_ADD_PUSH_LOG);
				} else {
					CommonUtil.closeCommonProgressDialog();
				}
				if (batchChoosePostsViewMap.size() > 0) {
					Set<Long> keys = batchChoosePostsViewMap.keySet();
					Iterator<Long> it = keys.iterator();
					while (it.hasNext()) {
						long key = it.next();
						View postsView = postsLayoutMap.get(key);
						postsView.findViewById(R.id.posts_content);
					}
					batchChoosePostsViewMap.clear();
				}
			} else {
				if (!CommonUtil.isShowingCommonProgressDialog()) {
					CommonUtil.showCommonProgressDialog(currentActivity, handler, "同步数据", true);
				}
				// Each kind of change is an independent updateOrDelCFG call, and its payload goes
				// in a different argument position. Its flag is cleared before sending so that
				// editCompleted waits for it.
				if (delInsts.size() > 0) {
					ArrayList<DelInst> arrInstForDelete = new ArrayList<DelInst>();
					for (BaseWordPosts delInst : delInsts) {
						arrInstForDelete.add(new DelInst(delInst.postsId));
						if (updatePostsMap.containsKey(delInst.postsId)) {
							updatePostsMap.remove(delInst.postsId);
						}
						if (updatePostsForCateMap.containsKey(delInst.postsId)) {
							updatePostsForCateMap.remove(delInst.postsId);
						}
					}
					delInstEnd = false;
					ApiClient.updateOrDelCFG(handler, DEL_INST, application.staffId,
							application.areaCode, "android", null, null, null, null,
							gson.toJson(arrInstForDelete), null,
							getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
				}
				// Tiles reordered within their category are sent with index, groupId and parentId.
				if (updatePostsMap.size() > 0) {
					ArrayList<PostsInst> arrGroupForUpdate = new ArrayList<PostsInst>();
					Iterator<Long> it = updatePostsMap.keySet().iterator();
					while (it.hasNext()) {
						long key = it.next();
						BaseWordPosts updatePosts = updatePostsMap.get(key);
						arrGroupForUpdate.add(new PostsInst(updatePosts.postsId,
								updatePosts.groupId, updatePosts.index,
								updatePosts.parentId));
					}
					updateInstInEnd = false;
					ApiClient.updateOrDelCFG(handler, UPDATE_INST_INSIDE, application.staffId,
							application.areaCode, "android", null, null, null,
							gson.toJson(arrGroupForUpdate), null, null,
							getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
					updatePostsMap.clear();
				}
				// Tiles moved to another category are sent the same way but under
				// UPDATE_INST_OUTSIDE.
				if (updatePostsForCateMap.size() > 0) {
					ArrayList<PostsInst> arrGroupForUpdate = new ArrayList<PostsInst>();
					Iterator<Long> it = updatePostsForCateMap.keySet().iterator();
					while (it.hasNext()) {
						long key = it.next();
						BaseWordPosts updatePosts = updatePostsForCateMap.get(key);
						arrGroupForUpdate.add(new PostsInst(updatePosts.postsId,
								updatePosts.groupId, updatePosts.index,
								updatePosts.parentId));
					}
					updateInstOutEnd = false;
					ApiClient.updateOrDelCFG(handler, UPDATE_INST_OUTSIDE, application.staffId,
							application.areaCode, "android", null, null, null,
							gson.toJson(arrGroupForUpdate), null, null,
							getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
				}
				// Group changes caused by deletes use postsIndex, the position inside the group,
				// rather than the page index.
				if (updateGroupIdMapforDel.size() > 0) {
					ArrayList<PostsInst> arrInstForUpdate = new ArrayList<PostsInst>();
					Iterator<Long> it = updateGroupIdMapforDel.keySet().iterator();
					while (it.hasNext()) {
						long key = it.next();
						BaseWordPosts updatePosts = updateGroupIdMapforDel.get(key);
						arrInstForUpdate.add(new PostsInst(updatePosts.postsId,
								updatePosts.groupId, updatePosts.postsIndex,
								updatePosts.parentId));
					}
					updateGroupIdMapEnd = false;
					ApiClient.updateOrDelCFG(handler, UPDATE_OR_DEL_CFG, application.staffId,
							application.areaCode, "android", null, null, null, null, null,
							gson.toJson(arrInstForUpdate),
							getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
				}
				if (delGroupIdsMap.size() > 0) {
					ArrayList<DelGroup> arrGroupForDelete = new ArrayList<DelGroup>();
					Iterator<Long> it = delGroupIdsMap.keySet().iterator();
					while (it.hasNext()) {
						long key = it.next();
						arrGroupForDelete.add(new DelGroup(delGroupIdsMap.get(key)));
					}
					delGroupEnd = false;
					ApiClient.updateOrDelCFG(handler, DEL_GROUP_CFG, application.staffId,
							application.areaCode, "android", null, null,
							gson.toJson(arrGroupForDelete), null, null, null,
							getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
				}
				// Does nothing when no recommended tiles were deleted.
				delRecommendRequest(ADD_PUSH_LOG);
			}
		}
	}

	public void delRecommendRequest(int what) {
		// Each deleted recommended tile becomes one push-log entry carrying funcId as text,
		// insttypeId or "-1", and a fixed last field of "2". With an empty list no request is
		// made.
		if (delRecommendInsts.size() > 0) {
			Gson gson = new GsonBuilder().create();
			ArrayList<ArrPushLogParam> arrPushLog = new ArrayList<ArrPushLogParam>();
			for (BaseWordPosts delInst : delRecommendInsts) {
				String insttypeId = delInst.insttypeId;
				if (StringUtils.isEmpty(insttypeId)) {
					insttypeId = "-1";
				}
				arrPushLog.add(new ArrPushLogParam(String.valueOf(delInst.funcId), insttypeId,
						"android", application.staffId, application.areaCode, "", "", "", "2"));
			}
			ApiClient.addPushLog(handler, what, "android", application.staffId,
					application.areaCode, gson.toJson(arrPushLog),
					getString(R.string.DESKCFG_ACTION_ADD_PUSH_LOG));
		}
	}

	public void editCompleted() {
		// Only when every outstanding editOk request has finished is the dialog closed and the
		// batch selection cleared, so a call made after any single reply is harmless.
		if (delInstEnd && updateInstInEnd && updateInstOutEnd && delGroupEnd
				&& updateGroupIdMapEnd) {
			CommonUtil.closeCommonProgressDialog();
			if (batchChoosePostsViewMap.size() > 0) {
				Set<Long> keys = batchChoosePostsViewMap.keySet();
				Iterator<Long> it = keys.iterator();
				while (it.hasNext()) {
					long key = it.next();
					postsLayoutMap.get(key).findViewById(R.id.posts_content);
				}
				batchChoosePostsViewMap.clear();
			}
		}
	}

	public void editEnd() {
		// Restores the non-editing screen and resets the mode and completion flags. The pending
		// edit collections are left alone; editOk and editCancel handle those.
		mTopEditLayout.setVisibility(View.GONE);
		mTopLayout.setVisibility(View.VISIBLE);
		mAddImg.setVisibility(View.GONE);
		mBottomMenuView.gone();
		changePostsStatus(View.GONE);
		mIsInDragMode = false;
		isEditing = false;
		mIsInBatchMDMode = false;
		if (currentPageScroll != null) {
			currentPageScroll.setRefreshable(!isEditing);
		}
		isFling = true;
		editMode = POSTS_MODE;
		delInstEnd = true;
		updateInstInEnd = true;
		updateInstOutEnd = true;
		delGroupEnd = true;
		updateGroupIdMapEnd = true;
		memDragToGrpMap.clear();
		// 恢复磁贴背景
		Iterator<Long> iter = cateLayoutMap.keySet().iterator();
		while (iter.hasNext()) {
			PageView pageView = cateLayoutMap.get(iter.next());
			try {
				PageViewGroup group = pageView.getPageViewGroup();
				if (group != null) {
					int count = group.getChildCount();
					for (int i = 0; i < count; i++) {
						WordPostsItemView wordPostsItemView = (WordPostsItemView) group.getChildAt(i);
						if ("41".equals(((BaseWordPosts) wordPostsItemView.getTag()).showSize)) {
							wordPostsItemView.switchBackground(R.drawable.post_bg);
						} else {
							wordPostsItemView.switchBackground(R.drawable.rect_transparent);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	// 显示或隐藏磁贴删除按钮
	private void changePostsStatus(int status) {
		// Pages whose category description is "lock" are never changed. For group entries (time 4)
		// the delete icon of every member inside group_llayout is switched; other tiles switch
		// their own icon.
		Set<Long> cateIds = cateLayoutMap.keySet();
		Iterator<Long> it = cateIds.iterator();
		while (it.hasNext()) {
			long postsId = it.next();
			PageView pageView = cateLayoutMap.get(postsId);
			if (!"lock".equals(((BaseWordPosts) pageView.getTag()).description)) {
				try {
					PageViewGroup pageViewGroup = pageView.getPageViewGroup();
					if (pageViewGroup != null) {
						for (int i = 0; i < pageViewGroup.getChildCount(); i++) {
							View child = pageViewGroup.getChildAt(i);
							if (((BaseWordPosts) child.getTag()).time == 4) {
								GrpViewGroup2 grp = (GrpViewGroup2) child.findViewById(R.id.group_llayout);
								for (int j = 0; j < grp.getChildCount(); j++) {
									grp.getChildAt(j).findViewById(R.id.ic_del).setVisibility(status);
								}
							} else {
								child.findViewById(R.id.ic_del).setVisibility(status);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public void showTemplateSign() {
		// Only shows the new-template marker; editPage is where it is hidden again.
		if (haveNewTemplate) {
			mMoreSt2.setImageResource(R.drawable.more_st3);
			mRightMenuView.showHaveNewTemplateImageView(View.VISIBLE);
		} else {
			mMoreSt2.setImageResource(R.drawable.more_st2);
		}
	}

	public void toAddCateOrPosts(View view) {
		// Opens the template-type list as an overlay, only when no other overlay is up and in
		// POSTS_MODE.
		if (!isShowTemp && !isShowTempList && !isExpansGroup && editMode == POSTS_MODE) {
			tempListLayout = new PostsTemplateListLayout2(this, null, new TemplateListCallback2() {

				@Override
				public void onTemplateItemSelected(TemplateType tempType) {
					CommonUtil.showCommonProgressDialog(UniDeskActivity2.this, handler, "努力加载中", false);
					// When the chosen type has new templates, each funcId is logged as seen and
					// newFuncTempNum is cleared so the list stops marking the type as new.
					if (tempType.deskTopFuncTmpList != null
							&& !StringUtils.isEmpty(tempType.newFuncTempNum)) {
						// 记录已查看的新模板
						Gson gson = new GsonBuilder().create();
						ArrayList<ArrFuncTempLogEle> arrFuncTempLog = new ArrayList<ArrFuncTempLogEle>();
						for (DeskTopFuncTmp tmp : tempType.deskTopFuncTmpList) {
							arrFuncTempLog.add(new ArrFuncTempLogEle(application.areaCode, "1",
									application.staffId, null, null, "android",
									String.valueOf(tmp.funcId)));
						}
						ApiClient.addFuncTempLog(handler, ADD_FUNC_TEMP_LOG,
								application.staffId, application.areaCode, "android",
								gson.toJson(arrFuncTempLog),
								getString(R.string.DESKCFG_ACTION_ADD_FUNC_TEMP_LOGS));
						tempType.newFuncTempNum = null;
						if (tempListLayout.getmAdapter() != null) {
							tempListLayout.getmAdapter().notifyDataSetChanged();
						}
					}
					// The ids of new templates are copied and the source list is dropped, so they
					// go with this request only once.
					List<Integer> ids = new ArrayList<Integer>();
					if (tempType.funcIdsForNew != null) {
						int size = tempType.funcIdsForNew.size();
						for (int i = 0; i < size; i++) {
							ids.add(tempType.funcIdsForNew.get(i));
						}
						tempType.funcIdsForNew.clear();
						tempType.funcIdsForNew = null;
					}
					ApiClient.getTemplateListByTempId(handler, GET_TEMP_LIST_BY_TEMP_ID,
							application.staffId, "android", application.areaCode,
							String.valueOf(tempType.tempTypeId), ids,
							getString(R.string.DESKCFG_ACTION_QUERY_TEMP_WITH_INST_TYPE));
				}

				@Override
				public void exitTemplate() {
					// Closing the list removes the topmost child of desktopLayout, which is the
					// list added below.
					desktopLayout.removeViewAt(desktopLayout.getChildCount() - 1);
					isShowTempList = false;
					tempListLayout = null;
				}

				@Override
				public void searchTemplate(String keyWord) {
					CommonUtil.showCommonProgressDialog(UniDeskActivity2.this, handler, "搜索", false);
					ApiClient.searchFuncTemp(handler, SEARCH_FUNC_TEMP, application.staffId,
							application.areaCode, "android", keyWord,
							getString(R.string.DESKCFG_ACTION_SEARCH_FUNC_TEMP));
				}

				@Override
				public void onSearchTemplateSuccess(List<DeskTopFuncTmp> templates) {
					showTemplateSet(templates);
				}
			});
			// Layout params are read after addView, because the RelativeLayout assigns them when
			// the view is added; the list is then stretched to fill the desktop.
			desktopLayout.addView(tempListLayout);
			isShowTempList = true;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tempListLayout.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			tempListLayout.setLayoutParams(lp);
			CommonUtil.showCommonProgressDialog(this, handler, "努力加载中", false);
			ApiClient.getTemplateType(handler, GET_TEMPLATE_LIST, application.staffId,
					"android", application.areaCode,
					getString(R.string.DESKCFG_ACTION_QUERY_ALL_TEMP_TYPE));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case INST_TYPE_REQUEST_CODE:
			if (resultCode == 10001) {
				Bundle bundle = data.getExtras();

				if (null != bundle && bundle.containsKey("new_posts")
						&& bundle.containsKey("posts_cate")) {
					BaseWordPosts newPosts = (BaseWordPosts) bundle
							.getSerializable("new_posts");
					BaseWordPosts postsCate = (BaseWordPosts) bundle
							.getSerializable("posts_cate");

					sendAddPostsRequest(newPosts, postsCate);
				}
			}
			break;
		case EDIT_CATEGORY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if(bundle!=null){
					if(bundle.containsKey("currentTabIndex")){
						currentTabIndex = bundle.getInt("currentTabIndex");
					}
				}
				// refreshPage(null) reloads all data; the restored index is used when the pager is
				// rebuilt.
				refreshPage(null);
			}
			break;
		}
	}

	public void addPostsLogic(BaseWordPosts newPosts, long cateId,
			int onDragX, int onDragY) {
		// Creates the category's list if it is missing, then inserts the new tile at the head of
		// the sorted list.
		if (!mPostsMap.containsKey(cateId)) {
			ArrayList<BaseWordPosts> postsList = new ArrayList<BaseWordPosts>();
			mPostsMap.put(cateId, postsList);
		}
		ArrayList<BaseWordPosts> postsList = mPostsMap.get(cateId);
		Collections.sort(postsList);
		postsList.add(0, newPosts);
		
		BaseWordPosts parentCate = mPostsCate.get(currentTabIndex);
		// 重置磁贴位置
		refreshPagePostsPosition(parentCate, postsList, updatePostsMap,
				newPosts, onDragX, onDragY, false, true);
		addPostsToLayout(postsList.get(0), parentCate, cateId, onDragX, onDragY);
	}

	public int getDimensionPixelSize(int dimen) {
		return getResources().getDimensionPixelSize(dimen);
	}

	private void initCateLogic() {
		// Runs only when categories exist. Inserting each push category at position 0 reverses
		// their order: [P1, P2] ends up as P2, P1 at the front.
		if (mPostsCate.size() >= 1) {
			//推荐分类插入开头
			for(BaseWordPosts pushCate:mPushPostsCate){
				mPostsCate.add(0, pushCate);
			}
			// Uneditable categories are left out while resetCatePosition runs, then spliced back
			// after the push block, and every index is renumbered from list order.
			mPostsCate.removeAll(uneditableCates);
			resetCatePosition(mPostsCate);
			mPostsCate.addAll(mPushPostsCate.size(), uneditableCates);
			for (int i = 0; i < mPostsCate.size(); i++) {
				BaseWordPosts sortCate = mPostsCate.get(i);
				sortCate.index = i;
			}
		}
	}

	/**
	 * 刷新分类页面的每个磁贴位置 dragPosts,onDragX,onDragY 为拖动中磁贴的临时位置
	 */
	public void refreshPagePostsPosition(BaseWordPosts categoryPosts,
			ArrayList<BaseWordPosts> pagePostsList,
			ConcurrentHashMap<Long, BaseWordPosts> updatePostsMap,
			BaseWordPosts dragPosts, int onDragX, int onDragY,
			boolean needAnimation, boolean isMoveOption) {
		// Lays tiles out in a two-tile-wide column centred on screen. With screenWidth 720,
		// postsWidth 300 and a work_space_margin of 20: LEFT_MARGIN is 60, TOTAL_WIDTH 620 and
		// CELL_WIDTH 155, so four 1x1 cells fill a row. The list is sorted first, so positions
		// follow index.
		if (pagePostsList == null) {
			return;
		}
		Collections.sort(pagePostsList);
		BaseWordPosts previousPosts = null;

		// 各项边距值
		int TOP_MARGIN = statusBarHeight
				+ getDimensionPixelSize(R.dimen.top_title_height) * 2;
		int LEFT_MARGIN = (screenWidth - (postsWidth * 2)) / 2;
		int TOTAL_WIDTH = (postsWidth * 2)
				+ getDimensionPixelSize(R.dimen.work_space_margin);
		int CELL_HEIGHT = (postsHeight / 2) + DensityUtil.dip2px(ctx, 10);
		int CELL_WIDTH = TOTAL_WIDTH / 4;

		for (int index = 0; index < pagePostsList.size(); index++) {
			BaseWordPosts currentPosts = pagePostsList.get(index);
			int oldStartX = currentPosts.startX;
			int oldStartY = currentPosts.startY;

			// For the first tile previousPosts is the tile itself, so the index-0 branches never
			// read a real predecessor.
			if (previousPosts == null) {
				// 处理当只有第一磁贴预览时，磁贴的位置
				previousPosts = currentPosts;
			}
			// 为了处理拖动效果，将当前的磁贴强制划到指定位置
			if (dragPosts != null && !isMoveOption
					&& dragPosts.postsId == currentPosts.postsId) {
				// With a drag in progress (not an insertion), the dragged tile's old position
				// becomes the finger position, so its animation starts where the bitmap was
				// released.
				oldStartX = onDragX;
				oldStartY = onDragY;
			}

			currentPosts.index = index;

			// 计算行列位置
			if (CommonUtil.is4xXPosts(currentPosts)) {
				// Full-width tiles always start a new row at column 0. row and col only drive the
				// wrap test for 1x1 tiles; pixel positions come from the previous tile's endY.
				currentPosts.col = 0;
				currentPosts.row = previousPosts.row + 1;
			} else if (CommonUtil.is1x1Posts(currentPosts)) {
				//每4个1x1抛占2x2位置
				if (index == 0) {
					currentPosts.col = 0;
					currentPosts.row = 0;
				} else if (previousPosts.col == 3) {
					currentPosts.col = 0;
					currentPosts.row = previousPosts.row + 1;
				} else {
					if (CommonUtil.is4xXPosts(previousPosts)) {
						currentPosts.col = 0;
						currentPosts.row = 0;
					} else if (CommonUtil.is1x1Posts(previousPosts)) {
						currentPosts.col = previousPosts.col + 1;
						currentPosts.row = previousPosts.row;
					} else if (CommonUtil.is2x2Posts(previousPosts)) {

					}
				}
			} else if (CommonUtil.is2x2Posts(currentPosts)) {
			}
			// 获取startX,startY,endX,endY
			if (index == 0) {
				// The first tile sits at the top-left margin. A full-width tile is
				// postsHeight*heightTime/2 tall, or postsHeight*3/2 for a group (time 4); with
				// postsHeight 200 that is 200 for heightTime 2 and 300 for a group. An empty
				// showSize leaves endY unchanged.
				currentPosts.startX = LEFT_MARGIN;
				currentPosts.startY = TOP_MARGIN;
				if (CommonUtil.is4xXPosts(currentPosts)) {
					currentPosts.endX = currentPosts.startX + postsWidth * 2;
					if (!StringUtils.isEmpty(currentPosts.showSize)) {
						if(currentPosts.time == 4){
							currentPosts.endY = currentPosts.startY
									+ postsHeight * 3 / 2;
						}else{
							currentPosts.endY = currentPosts.startY
									+ postsHeight * currentPosts.heightTime / 2;
						}
					}
				} else if (CommonUtil.is1x1Posts(currentPosts)) {
					currentPosts.endX = currentPosts.startX + CELL_WIDTH;
					currentPosts.endY = currentPosts.startY + CELL_HEIGHT;
				} else if (CommonUtil.is2x2Posts(currentPosts)) {
				}
			} else {
				if (CommonUtil.is4xXPosts(currentPosts)) {
					// A full-width tile always spans LEFT_MARGIN plus two tile widths and starts
					// at the previous tile's endY.
					currentPosts.startX = LEFT_MARGIN;
					currentPosts.endX = currentPosts.startX + postsWidth * 2;
					if (CommonUtil.is4xXPosts(previousPosts)) {
						currentPosts.startY = previousPosts.endY;
						if (!StringUtils.isEmpty(currentPosts.showSize)) {
							if(currentPosts.time == 4){
								currentPosts.endY = currentPosts.startY
										+ postsHeight * 3 / 2;
							}else{
								currentPosts.endY = currentPosts.startY
										+ postsHeight * currentPosts.heightTime / 2;
							}
						}
					} else if (CommonUtil.is1x1Posts(previousPosts)) {
						currentPosts.startY = previousPosts.endY;
						if (!StringUtils.isEmpty(currentPosts.showSize)) {
							if(currentPosts.time == 4){
								currentPosts.endY = currentPosts.startY
										+ postsHeight * 3 / 2;
							}else{
								currentPosts.endY = currentPosts.startY
										+ postsHeight * currentPosts.heightTime / 2;
							}
						}
					} else if (CommonUtil.is2x2Posts(previousPosts)) {
					}
				} else if (CommonUtil.is1x1Posts(currentPosts)) {
					// After a full-width tile, or after column 3, a 1x1 tile starts a new row.
					// Otherwise it sits right of its neighbour and shares its top and bottom.
					if (CommonUtil.is4xXPosts(previousPosts)) {
						currentPosts.startX = LEFT_MARGIN;
						currentPosts.endX = currentPosts.startX + CELL_WIDTH;
						currentPosts.startY = previousPosts.endY;
						currentPosts.endY = currentPosts.startY + CELL_HEIGHT;
					} else if (CommonUtil.is1x1Posts(previousPosts)) {
						if (previousPosts.col == 3) {
							currentPosts.startX = LEFT_MARGIN;
							currentPosts.endX = currentPosts.startX + CELL_WIDTH;
							currentPosts.startY = previousPosts.endY;
							currentPosts.endY = currentPosts.startY + CELL_HEIGHT;
						} else {
							currentPosts.startX = previousPosts.endX;
							currentPosts.endX = currentPosts.startX + CELL_WIDTH;
							currentPosts.startY = previousPosts.startY;
							currentPosts.endY = previousPosts.endY;
						}
					} else if (CommonUtil.is2x2Posts(previousPosts)) {

					}
				} else if (CommonUtil.is2x2Posts(currentPosts)) {
				}
			}

			previousPosts = currentPosts;

			// Groups animate their container view, and the group's new Y range is copied to every
			// member so hit tests inside the group stay correct. The view slides from its old
			// offset to zero.
			if (needAnimation) {
				View postsView = postsLayoutMap.get(currentPosts.postsId);
				if(currentPosts.time == 4){
					postsView = mGroupLayoutMap.get(currentPosts.groupId);
					ArrayList<BaseWordPosts> listInGrp = mGroupListMap.get(currentPosts.groupId);
					for(BaseWordPosts pInGrp:listInGrp){
						pInGrp.startY = currentPosts.startY;
						pInGrp.endY = currentPosts.endY;
					}
				}else{
					postsView = postsLayoutMap.get(currentPosts.postsId);
				}
				CommonUtil.moveAnimation(postsView,
						oldStartX - currentPosts.startX, 0, oldStartY
								- currentPosts.startY, 0);
			}
			// In insert mode, index 0 (the new tile) is neither recorded nor animated here;
			// addPostsLogic adds its view separately. This mode needs a non-null map.
			if (isMoveOption) {
				if(currentPosts.time == 4){
					ArrayList<BaseWordPosts> listInGrp = mGroupListMap.get(currentPosts.groupId);
					for(BaseWordPosts pInGrp:listInGrp){
						pInGrp.startY = currentPosts.startY;
						pInGrp.endY = currentPosts.endY;
					}
				}
				if (index > 0) {
					updatePostsMap.put(currentPosts.postsId, currentPosts);
					View postsView = postsLayoutMap.get(currentPosts.postsId);
					CommonUtil.moveAnimation(postsView, oldStartX
							- currentPosts.startX, 0, oldStartY
							- currentPosts.startY, 0);
				}
			} else {
				// Otherwise changes are recorded only when a map is given and the category is not
				// recommended; initPostsLogic passes null, so the first layout records nothing.
				if (updatePostsMap != null && !categoryPosts.isRecommend) {
					updatePostsMap.put(currentPosts.postsId, currentPosts);
				}
			}

		}
	}

	/**
	 * 初始化每个分类磁贴
	 * 
	 * @param cate
	 */
	public void initPostsLogic(final BaseWordPosts cate) {
		// The coordinate pass runs on a background thread and touches no views, because
		// needAnimation and isMoveOption are both false. The result goes to the handler as
		// INIT_POSTS so the views can be built on the UI thread.
		new Thread() {
			@Override
			public void run() {
				ArrayList<BaseWordPosts> pagePostsList = mPostsMap
						.get(cate.postsId);
				if (pagePostsList != null) {
					refreshPagePostsPosition(cate, pagePostsList, null, null,
							0, 0, false, false);
					Message msg = Message.obtain();
					msg.what = INIT_POSTS;
					Bundle data = new Bundle();
					data.putSerializable("postsList", pagePostsList);
					data.putSerializable("cate", cate);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}

		}.start();
	}

	/**
	 * 改变未读数
	 */
	public void changeTabPostsUndoCount(long postsId, String countStr) {
		// Adds countStr to the category's unread count and shows the tab marker only while the
		// total is positive; 2 plus "-3" gives -1, which hides it. A missing page or non-numeric
		// text is swallowed and nothing changes.
		View view = cateLayoutMap.get(postsId);
		try {
			BaseWordPosts tabPosts = (BaseWordPosts) view.getTag();
			if (mPostsCate.contains(tabPosts)) {
				int count = Integer.parseInt(countStr);
				int index = mPostsCate.indexOf(tabPosts);
				tabPosts.undoCount += count;
				if (tabPosts.undoCount > 0)
					tabContainer.changeTabPointAtIndex(index, true);
				else
					tabContainer.changeTabPointAtIndex(index, false);
			}

		} catch (Exception e) {
		}

	}

	public void initWorkspace() {
		// Orders categories first, then merges the recommended tiles into mPostsMap so pages built
		// by the adapter can find them by category id.
		initCateLogic();
		mPostsMap.putAll(mPushPostsMap);
		
		if (mPostsCate.size() > 0) {
			mPostsCate.get(0).isFocusTab = true;
		}
		refreshPagerAdapter(false);
		tabContainer.setBaseWordPostsList(mPostsCate,false);
		// The push tip is shown at most once per activity instance, the first time recommended
		// categories are present.
		if(!isHidePushTip){
			if(mPushPostsCate.size()>0){
				isHidePushTip = true;
				CommonUtil.showPushLogTip(this);
			}
		}
		

		// Chooses the scroll view whose category index matches currentTabIndex; it stays null if
		// that page has not been built yet.
		for (BaseWordPosts cate : mPostsCate) {
			if (cate.index == currentTabIndex) {
				currentPageScroll = cateScrollMap.get(cate.postsId);
				break;
			}
		}
	}

	public void refreshCate() {
		// Re-splices the uneditable categories after the push block and, only if an adapter
		// exists, rebuilds pages and tabs. Any exception is ignored.
		mPostsCate.removeAll(uneditableCates);
		mPostsCate.addAll(mPushPostsCate.size(), uneditableCates);
		try {
			if (deskPagerAdapter != null) {
				deskPagerAdapter = null;
				refreshPagerAdapter(false);

				tabContainer.setBaseWordPostsList(mPostsCate,true);
			}
		} catch (Exception e) {
		}
	}

	private void refreshPagerAdapter(boolean isInit) {
		// A new adapter is created every time, so each page goes through addCategoryLayout again
		// and re-registers in cateLayoutMap and cateScrollMap.
		this.deskPagerAdapter = new DeskPagerAdapter(this, mPostsCate, this);
		mPager.setAdapter(deskPagerAdapter);
		if (!isInit) {
			mPager.setCurrentItem(currentTabIndex);
		}
	}

	// 添加命令
	private void sendAddPostsRequest(BaseWordPosts posts,
			BaseWordPosts parentCate) {
		// addInsts holds just this tile, so the add reply can find what was added.
		this.addInsts.clear();
		this.addInsts.add(posts);

		CommonUtil.showCommonProgressDialog(this, handler, "添加磁贴",false);

		Gson gson = new GsonBuilder().create();

		// The category is sent as hand-built JSON with id, index as sortNum, and title. The tile
		// goes through Gson, and the group part is a fixed object with empty fields.
		String strCategory = "{\"categoryId\":" + parentCate.postsId
				+ ",\"sortNum\":" + parentCate.index + ",\"categoryName\":\""
				+ parentCate.title + "\"}";
		StrInst inst = new StrInst(posts.realShowSize, posts.clickUrl,
				posts.serviceCode, posts.bgColor, posts.funcId, "", "",
				posts.index, posts.defShowUrl, posts.insttypeId,posts.clientUri,posts.bindAccountServiceCode,posts.appDownloadAddress);
		String strGroup = "{\"\":\"\",\"sortNum\":\"\",\"groupDesc\":\"\",\"groupName\":\"\"}";
		ApiClient.addGroupInst(handler, ADD_GROUP_INST,
				application.staffId, "android",
				application.areaCode, strCategory, gson.toJson(inst),
				strGroup, getString(R.string.DESKCFG_ACTION_ADD_GROUP_INST));
	}

	/**
	 * 在瀑布流模式下,失效磁贴元素
	 * 
	 * @param dragPosts
	 * @param x
	 * @param y
	 */
	private void invalidatePostsData(BaseWordPosts dragPosts, int x, int y){
		// The drop point is the dragged tile's centre at the release position; x = 100 with a tile
		// width of 300 gives targetCenterX 250.
		int targetCenterX = x + (dragPosts.endX - dragPosts.startX)
				/ 2;
		int targetCenterY = y + (dragPosts.endY - dragPosts.startY)
				/ 2;
		boolean isCancelDrag = true;
		// Only the focused category is examined, and only if the tile belongs to it and it is not
		// recommended; the loop ends after the first focused category whatever happens.
		for (BaseWordPosts cate : mPostsCate) {
			if(!cate.isFocusTab) continue;
			if (cate.postsId == dragPosts.parentId && !cate.isRecommend) {
				ArrayList<BaseWordPosts> pagePostsList = mPostsMap
						.get(cate.postsId);
				Collections.sort(pagePostsList);
				boolean isTargetFound = false;
				// First looks for a tile whose box contains the drop centre. A drop on the tile's
				// own slot cancels the drag.
				for (BaseWordPosts targetPosts : pagePostsList) {
					if (targetPosts.startX < targetCenterX
							&& targetPosts.endX > targetCenterX
							&& targetPosts.startY < targetCenterY
							&& targetPosts.endY > targetCenterY) {
						isTargetFound = true;
						System.out.println("我是目标:"+targetPosts.funcName+",startX:"+targetPosts.startX+",startY:"+targetPosts.startY);
						if (targetPosts.postsId != dragPosts.postsId) {
							// A single-member group dropped within 20dp of another group's centre
							// merges into it if that group has fewer than four members. A drop
							// further away just reorders, and either way the loop is left at once.
							if (dragPosts.time == 4 && targetPosts.time == 4) {
								ArrayList<BaseWordPosts> grpList = mGroupListMap
										.get(dragPosts.groupId);
								if (grpList.size() == 1) {
									int dstPCenterX = targetPosts.startX
											+ (targetPosts.endX - targetPosts.startX)
											/ 2;
									int dstPCenterY = targetPosts.startY
											+ (targetPosts.endY - targetPosts.startY)
											/ 2;
									if (Math.abs(targetCenterX - dstPCenterX) < DensityUtil
											.dip2px(ctx, 20)
											&& Math.abs(targetCenterY
													- dstPCenterY) < DensityUtil
													.dip2px(ctx, 20)) {
										grpList = mGroupListMap
												.get(targetPosts.groupId);
										if (grpList.size() < 4) {
											memDragToGrpMap.put(dragPosts.postsId,dragPosts.groupId);
											deskLogic.dragPostsToGroup(
													dragPosts, targetPosts, cate,x,y);
										} else {
											CommonUtil.showMessage(ctx, "已达到分组的上限");
										}
									} else {
										invalidatePagePostsData(dragPosts,
												targetPosts, cate, x, y);
									}
									isCancelDrag = false;
									break;
								}
							}
							invalidatePagePostsData(dragPosts, targetPosts,
									cate, x, y);
							isCancelDrag = false;
						}
						break;
					}
				}
				// A drop between tiles falls back to the first tile whose vertical span contains
				// the centre, so dropping into an empty part of a row still reorders.
				if (!isTargetFound) {
					// 未落在磁贴上时，按所在行定位目标磁贴
					for (BaseWordPosts targetPosts : pagePostsList) {
						if (targetPosts.startY < targetCenterY
								&& targetPosts.endY > targetCenterY) {
							if (targetPosts.postsId != dragPosts.postsId) {
								invalidatePagePostsData(dragPosts, targetPosts,
										cate, x, y);
								isCancelDrag = false;
							}
							break;
						}
					}
				}
			}
			break;
		}
		// With no target, the view animates from the release point back into its own slot.
		if (isCancelDrag) {
			if (dragPosts.time == 4) {
				CommonUtil.moveAnimation(mGroupLayoutMap.get(dragPosts.groupId), x
						- dragPosts.startX, 0, y - dragPosts.startY, 0);
			} else {
				CommonUtil
						.moveAnimation(postsLayoutMap.get(dragPosts.postsId), x
								- dragPosts.startX, 0, y - dragPosts.startY, 0);
			}
		}
	}

	private void invalidatePagePostsData(BaseWordPosts dragPosts,
			BaseWordPosts targetPosts, BaseWordPosts categoryPosts,
			int onDragX, int onDragY) {

		ArrayList<BaseWordPosts> pagePostsList = mPostsMap
				.get(categoryPosts.postsId);
		// Rotates index values between the two positions: each tile in between takes its
		// neighbour's index and the dragged tile takes the target's. With indices 0 to 4 and tile
		// 1 dropped on 3, old tile 1 gets 3 and old tiles 2 and 3 get 1 and 2. The list is read by
		// position, so index must equal list position beforehand.
		int dragIndex = dragPosts.index;
		int targetIndex = targetPosts.index;
		int tempIndex = targetPosts.index;
		if (dragIndex < targetIndex) {
			for (int index = targetIndex; index >= dragIndex; index--) {
				BaseWordPosts currentPosts = pagePostsList.get(index);
				if (index == dragIndex) {
					currentPosts.index = tempIndex;
				} else {
					currentPosts.index = pagePostsList.get(index - 1).index;
				}
			}
		} else {
			for (int index = targetIndex; index <= dragIndex; index++) {
				BaseWordPosts currentPosts = pagePostsList.get(index);
				if (index == dragIndex) {
					currentPosts.index = tempIndex;
				} else {
					currentPosts.index = pagePostsList.get(index + 1).index;
				}
			}
		}
		// After resorting, the new order is laid out with animation and recorded into
		// updatePostsMap, then the page container is resized.
		Collections.sort(pagePostsList);
		// 重置磁贴位置
		refreshPagePostsPosition(categoryPosts, pagePostsList, updatePostsMap,
				dragPosts, onDragX, onDragY, true, false);

		// 重置分类磁贴容器
		invalidateCateInsidePostsDataEnd(categoryPosts);

		invalidatePostsEnd(categoryPosts.postsId, null);
	}

	private void invalidateCateInsidePostsDataEnd(BaseWordPosts categrorPosts) {
		PageView pageView = cateLayoutMap.get(categrorPosts.postsId);
		PageViewGroup group = pageView.getPageViewGroup();

		ArrayList<BaseWordPosts> postsList = mPostsMap.get(categrorPosts.postsId);
		// Container height is cateHeight plus the span from the first tile's top to the last
		// tile's bottom, but never less than the screen minus the title and category headers; with
		// cateHeight 100 and a span of 600, 700 is used if that beats the floor.
		if (postsList.size() > 0) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) group
					.getLayoutParams();
			BaseWordPosts lastPosts = postsList.get(postsList.size() - 1);
			BaseWordPosts firstPosts = postsList.get(0);
			lp.height = cateHeight + lastPosts.endY - firstPosts.startY;
			if (lp.height < (screenHeight
					- getDimensionPixelSize(R.dimen.top_title_height) - getDimensionPixelSize(R.dimen.cate_top_height))) {
				lp.height = screenHeight
						- getDimensionPixelSize(R.dimen.top_title_height)
						- getDimensionPixelSize(R.dimen.cate_top_height);
			}
			group.setLayoutParams(lp);
			group.requestLayout();
		}
	}

	public void invalidatePostsEnd(long cateId, BaseWordPosts removeObj) {
		// The category page must already be built. With removeObj set, its view and registrations
		// are removed (a group also unregisters its members), the model is removed from the page
		// list, and the container is resized with the same floor as above.
		PageView pageView = cateLayoutMap.get(cateId);
		PageViewGroup group = pageView.getPageViewGroup();
		if (removeObj != null) {
			ArrayList<BaseWordPosts> postsList = mPostsMap.get(cateId);
			if(removeObj.time == 4){
				group.removeView(mGroupLayoutMap.get(removeObj.groupId));
				mGroupLayoutMap.remove(removeObj.groupId);
				
				ArrayList<BaseWordPosts> mGList = this.mGroupListMap.remove(removeObj.groupId);
				if(mGList!=null){
					for(BaseWordPosts gp:mGList){
						postsLayoutMap.remove(gp.postsId);
					}
				}
			}else{
				group.removeView(postsLayoutMap.get(removeObj.postsId));
				postsLayoutMap.remove(removeObj.postsId);
			}
			
			postsList.remove(removeObj);
			if (postsList.size() > 0) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) group
						.getLayoutParams();
				lp.height = cateHeight
						+ postsList.get(postsList.size() - 1).endY
						- postsList.get(0).startY;
				if (lp.height < (screenHeight
						- getDimensionPixelSize(R.dimen.top_title_height) - getDimensionPixelSize(R.dimen.cate_top_height))) {
					lp.height = screenHeight
							- getDimensionPixelSize(R.dimen.top_title_height)
							- getDimensionPixelSize(R.dimen.cate_top_height);
				}
				group.setLayoutParams(lp);
				group.requestLayout();
			}
			Collections.sort(mPostsCate);

		}
		group.requestLayout();
	}

	public void initEachPosts(ArrayList<BaseWordPosts> postsList,
			BaseWordPosts categoryPosts) {
		// Adds every tile of a category to its page; null arguments are ignored.
		if ((postsList == null) || (categoryPosts == null)) {
			return;
		}
		for (BaseWordPosts childPosts : postsList) {
			addPostsToLayout(childPosts, categoryPosts, categoryPosts.postsId, 0, 0);
		}
	}

	/**
	 * 不含栅格化的添加View
	 */
	private void addPostsToLayout(BaseWordPosts childPosts,
			BaseWordPosts categoryPosts, long postsId, int onDragX, int onDragY) {
		// The checks run in order: defShowUrl "4" comes before showSize "11", which comes before
		// group (time 4), so a tile matching more than one goes to the first.
		if (cateLayoutMap.get(postsId) == null) {
			// 分类页尚未生成(ViewPager只生成相邻页)，生成时按mPostsMap加载
			return;
		}
		if ("4".equals(childPosts.defShowUrl)) {
			//defShowUrl为4的磁贴
			addDefShowUrl4PostLayout(childPosts, categoryPosts, postsId, onDragX, onDragY);
		} else if ("11".equals(childPosts.showSize)) {
			//1x1磁贴
			add1x1PostLayout(childPosts, categoryPosts, postsId, onDragX, onDragY);
		}else if(4==childPosts.time){
			//分组磁贴
			addGroupLayout(childPosts, categoryPosts, postsId);
		} else {
			// 一个磁贴
			addNormalPostsLayout(childPosts, categoryPosts, postsId, onDragX, onDragY);
		}
	}

	private void add1x1PostLayout(BaseWordPosts childPosts,
			BaseWordPosts categoryPosts, long cateId, int onDragX, int onDragY) {
		PageView pageView = cateLayoutMap.get(cateId);
		PageViewGroup pageViewGroup = pageView.getPageViewGroup();

		childPosts.parentId = cateId;
		childPosts.parentObj = categoryPosts;
		WordPostsItemView wordPostsItemView = new WordPostsItemView(this,childPosts, 10011, handler);
		// The cell size must match the formula in refreshPagePostsPosition, or the drawn cells
		// drift from the computed hit boxes.
		int TOTAL_WIDTH = (postsWidth * 2)
				+ getDimensionPixelSize(R.dimen.work_space_margin);
		int CELL_HEIGHT = (postsHeight / 2) + DensityUtil.dip2px(ctx, 10);
		int CELL_WIDTH = TOTAL_WIDTH / 4;

		View itemView = wordPostsItemView.loadPosts1x1Style(isEditing, CELL_WIDTH, CELL_HEIGHT);
		
		handlerWordPostsItemView(wordPostsItemView, categoryPosts, childPosts, cateId, pageViewGroup, onDragX, onDragY);
		
		pageViewGroup.addView(itemView);
	}

	private void addGroupLayout(BaseWordPosts childPosts, BaseWordPosts categoryPosts, long cateId) {
		// The group container is created first. Members are then sorted, postsIndex is set to
		// their position, and each copies the group's Y range before its view is added.
		deskLogic.addPostsGroupLayout(childPosts,categoryPosts,categoryPosts.postsId,0,0);
		ArrayList<BaseWordPosts> groupPostsList = mGroupListMap.get(childPosts.groupId);
		if(groupPostsList!=null){
			Collections.sort(groupPostsList);
			for(int j = 0;j<groupPostsList.size();j++){
				BaseWordPosts groupPosts = groupPostsList.get(j);
				groupPosts.postsIndex = j;
				
				groupPosts.startY = childPosts.startY;
				groupPosts.endY = childPosts.endY;
				
				deskLogic.addPostsToGroupLayout(groupPosts,categoryPosts,categoryPosts.postsId,0,0,isEditing);
			}
		}
	}
	
	private void addDefShowUrl4PostLayout(BaseWordPosts childPosts, BaseWordPosts categoryPosts, long cateId, int onDragX, int onDragY) {
		PageView pageView = cateLayoutMap.get(cateId);
		PageViewGroup pageViewGroup = pageView.getPageViewGroup();

		childPosts.parentId = cateId;
		childPosts.parentObj = categoryPosts;
		
		// Size comes from half-tile units: with postsWidth 300, widthTime 4 gives a 600-pixel-wide
		// view.
		int unitWidth = postsWidth / 2;
		int unitHeight = postsHeight / 2;
		
		int viewWidth = unitWidth * childPosts.widthTime;
		int viewHeight = unitHeight * childPosts.heightTime;

		WordPostsItemView wordPostsItemView = new WordPostsItemView(this,childPosts,1004,handler);
		View itemView = wordPostsItemView.loadPostsDef4Style(isEditing, viewWidth, viewHeight);
		
		handlerWordPostsItemView(wordPostsItemView, categoryPosts, childPosts, cateId, pageViewGroup, onDragX, onDragY);
		pageViewGroup.addView(itemView);
	}

	private void addNormalPostsLayout(BaseWordPosts childPosts, BaseWordPosts categoryPosts, long cateId, int onDragX, int onDragY) {
		PageView pageView = cateLayoutMap.get(cateId);
		PageViewGroup pageViewGroup = pageView.getPageViewGroup();

		childPosts.parentId = cateId;
		childPosts.parentObj = categoryPosts;

		WordPostsItemView wordPostsItemView = new WordPostsItemView(this,childPosts,10001, handler);
		View itemView = wordPostsItemView.loadPostsNormalStyle(handler,
				isEditing, postsWidth, postsHeight);

		handlerWordPostsItemView(wordPostsItemView, categoryPosts, childPosts, cateId, pageViewGroup, onDragX, onDragY);

		pageViewGroup.addView(itemView);
	}
	
	private void handlerWordPostsItemView(final WordPostsItemView wordPostsItemView,final BaseWordPosts parentPosts,final BaseWordPosts childPosts,long postsId,PageViewGroup pageViewGroup,int onDragX,int onDragY){
		// Resizes the page container with the same floor rule, and animates from the drop point
		// only when both drag coordinates are positive, so 0, 0 means no animation. The tile's
		// category must already be in mPostsMap.
		ArrayList<BaseWordPosts> postsList = mPostsMap.get(postsId);
		if (postsList.size() > 0) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pageViewGroup
					.getLayoutParams();
			lp.height = cateHeight + postsList.get(postsList.size() - 1).endY
					- postsList.get(0).startY;
			if (lp.height < (screenHeight
					- getDimensionPixelSize(R.dimen.top_title_height) - getDimensionPixelSize(R.dimen.cate_top_height))) {
				lp.height = screenHeight
						- getDimensionPixelSize(R.dimen.top_title_height)
						- getDimensionPixelSize(R.dimen.cate_top_height);
			}
			pageViewGroup.setLayoutParams(lp);
		}
		if (onDragX > 0 && onDragY > 0) {
			CommonUtil.moveAnimation(wordPostsItemView, onDragX
					- childPosts.startX, 0, onDragY
					- childPosts.startY, 0);
		}
		Collections.sort(mPostsCate);
		// Registers the view by postsId so drags, deletes and animations can find it.
		postsLayoutMap.put(childPosts.postsId, wordPostsItemView);
		
		wordPostsItemView
		.setClickDeletePostsListener(new WordPostsItemView.ClickDeletePostsListener() {

			@Override
			public void clickDeletePosts(
					BaseWordPosts baseWordPosts) {
				didClickDeletePostsLogic(
						wordPostsItemView, parentPosts,
						childPosts);

			}
		});
		
		wordPostsItemView
		.setClickLongPostsListener(new WordPostsItemView.ClickLongPostsListener() {
			@Override
			public boolean clickLongPosts(
					BaseWordPosts baseWordPosts) {
				return didClickLongPostsLogic(
						parentPosts, baseWordPosts);
			}
		});

		wordPostsItemView
				.setOnClickListener(new View.OnClickListener() {
					// The listener reads the isEditing field when the click happens, not when the
					// listener was created.
					@Override
					public void onClick(View v) {
						didClickSinglePostsLogic(
								isEditing, parentPosts,
								wordPostsItemView, childPosts);
					}
				});
	}

	private void didClickDeletePostsLogic(final WordPostsItemView wordPostsItemView,final BaseWordPosts parentPosts,final BaseWordPosts childPosts) {
		// Ignored while a template screen or expanded group is open. Confirming puts the tile on
		// the recommended or normal delete list according to its category, removes it from any
		// batch selection, and starts an animation tagged DEL_POSTS; the view is not removed here.
		if (!isShowTemp && !isShowTempList && !isExpansGroup) {
			View delInstView = mInflater.inflate(
					R.layout.del_category_dialog_st2, null);
			TextView tip = (TextView)delInstView.findViewById(R.id.tip);
			tip.setText(getString(R.string.del_inst_tip));
			final Dialog dialog = CommonUtil.showDialog(this, delInstView,
					screenWidth - getDimensionPixelSize(R.dimen.dialog_margin)
							* 2, DensityUtil.dip2px(ctx, 180));
			Button confirm = (Button) delInstView
					.findViewById(R.id.confirmBtn);
			confirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//准备删除View
					delView = wordPostsItemView;
					if (parentPosts.isRecommend) {
						delRecommendInsts.add(childPosts);
					} else {
						delInsts.add(childPosts);
					}

					if (mIsInBatchMDMode) {
						if (batchChoosePostsViewMap
								.containsKey(childPosts.postsId)) {
							batchChoosePostsViewMap
									.remove(childPosts.postsId);
							if (batchChoosePostsViewMap.size() < 1) {
								mIsInBatchMDMode = false;
								mBottomMenuView.gone();
								mAddImg.setVisibility(View.VISIBLE);
							}
						}
					}
					CommonUtil.deleteAnimation(currentActivity,
							handler, delView,
							DEL_POSTS);
					if (dialog != null)
						dialog.dismiss();
				}
			});

			Button cancel = (Button) delInstView
					.findViewById(R.id.cancelBtn);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dialog != null)
						dialog.dismiss();

				}
			});
		}
	}
	
	private boolean didClickLongPostsLogic(final BaseWordPosts parentPosts,final BaseWordPosts baseWordPosts) {
		// Tiles in "lock" categories never start a drag. Otherwise every blocking state must be
		// clear, and the tile must have a real parent (parentId > 0).
		if (!"lock".equals(parentPosts.description)) {
			this.dragItemView = postsLayoutMap.get(baseWordPosts.postsId);
			if (!isShowTemp && !isShowTempList
					&& !isExpansGroup && !isPullRefreshing
					&& !isEndTemp && isLeftHide
					&& !mIsInDragMode
					&& dragItemView != null
					&& baseWordPosts.parentId > 0
					&& !mIsInBatchMDMode) {
				//边缘阴影
				currentPageScroll.setVerticalFadingEdgeEnabled(true);
				// Switching into edit mode here makes the first long-press both open edit mode and
				// start dragging that tile.
				isEditing = true;
				currentPageScroll
						.setRefreshable(!isEditing);
				isFling = false;
				editMode = POSTS_MODE;
				mTopEditLayout.setVisibility(View.VISIBLE);
				mTopLayout.setVisibility(View.GONE);
				mAddImg.setVisibility(View.VISIBLE);
				changePostsStatus(View.VISIBLE);
				dragItemView.destroyDrawingCache();
				dragItemView.setDrawingCacheEnabled(true);
				Bitmap bm = Bitmap
						.createBitmap(dragItemView
								.getDrawingCache(true));
				Bitmap bitmap = Bitmap.createBitmap(bm,
						0, 0, bm.getWidth(),
						bm.getHeight());
				// Mode 1000 plus the current scroll offset lets the drag logic map screen
				// coordinates back to page coordinates.
				DragPostsView dragPostsView = new DragPostsView(
						1000,
						dragItemView,currentPageScroll.getScrollY());
				dragLogic.startDrag(mPostsCate,
						bitmap, dragPostsView);

				// The real view is hidden while its bitmap follows the finger.
				dragItemView.setVisibility(View.INVISIBLE);

			}
		}
		return false;
	}
	
	private void didClickSinglePostsLogic(final boolean isEditing,final BaseWordPosts parentPosts,final WordPostsItemView wordPostsItemView,final BaseWordPosts childPosts) {
		if (!isShowTemp && !isShowTempList
				&& !isExpansGroup) {
			// Outside edit mode, or on a "lock" category, the first tap with the menu open only
			// closes the menu; otherwise the tile opens.
			if (!isEditing
					|| "lock".equals(parentPosts.description)) {
				// 没有编辑状态
				if (!isLeftHide) {
					hideLeftMenu();
				} else {
					onClickPosts(childPosts);
				}
			} else {
				// In edit mode a tap toggles batch selection. Deselecting restores the background
				// the same way editEnd does, and emptying the selection ends batch mode.
				if (!batchChoosePostsViewMap
						.containsKey(childPosts.postsId)) {
					wordPostsItemView
							.switchBackground(R.drawable.rect_green);
					mBottomMenuView.setVisibility(View.VISIBLE);
					mAddImg.setVisibility(View.VISIBLE);
					batchChoosePostsViewMap.put(
							childPosts.postsId, childPosts);

					mIsInBatchMDMode = true;
				} else {
					if ("41".equals(childPosts.showSize)) {
						wordPostsItemView
								.switchBackground(R.drawable.post_bg);
					} else {
						wordPostsItemView
								.switchBackground(R.drawable.rect_transparent);
					}
					batchChoosePostsViewMap
							.remove(childPosts.postsId);
					if (batchChoosePostsViewMap.size() < 1) {
						mIsInBatchMDMode = false;
						mBottomMenuView.gone();
						mAddImg.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * 跳转到指定app
	 */
	private void startActivity(String scheme, String userName, String pwd,
			String areaCode) {
		// Opens an external app through a custom-scheme URI whose path is the joined login fields,
		// encrypted with DESEncryptUtil. If no activity resolves it, a fixed download URI is
		// opened instead.
		Uri uri = Uri.parse("android_agentVisit://" + scheme
				+ "/"
				+ DESEncryptUtil.encrypt(userName + "&&"
						+ pwd + "&&" + Constants.areaCodeMap.get(areaCode),
						Constants.desKey));

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(
				intent, 0);
		boolean isIntentSafe = activities.size() > 0;
		if (isIntentSafe) {
			startActivity(intent);
		} else {
			uri = Uri.parse("http://203.0.113.1/file-server/upload/android/JS_Agent_AndroidClient.apk");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * 拼接登录参数后打开第三方应用，未安装时跳转下载
	 */
	private void startActivity(String destDomain, String userName, String pwd,
			String areaCode, String pracct, String appDownloadUrl)
			throws Exception {

		// The whole parameter string is URL-encoded and appended to destDomain. The caller passes
		// staffId as pracct, and appDownloadUrl is opened when nothing can handle the URI.
		String param = "user=" + userName + "&pass=" + pwd + "&AreaId="
				+ areaCode + "&Pracct=" + pracct + "&Uname="
				+ application.Uname;
		Uri uri = Uri.parse(destDomain + EncodeUtil.enURLcode(param));

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(
				intent, 0);
		boolean isIntentSafe = activities.size() > 0;
		if (isIntentSafe) {
			startActivity(intent);
		} else {
			uri = Uri.parse(appDownloadUrl);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	private void expansGroup(final ArrayList<BaseWordPosts> groupIns) {
		// Shows the group's members in an overlay; isExpansGroup blocks taps, deletes and back
		// handling until the overlay closes.
		expansLayout = new ExpansGroupLayout2(this,
				null, screenWidth, screenHeight, postsWidth,
				postsHeight, groupIns, handler,
				new ExpansGroupLayoutCallback2() {

					@Override
					public void exitExpansGroup(ArrayList<BaseWordPosts> groupInsData) {
						// Runs only while the overlay is still open. It removes the overlay and
						// resets the drag mode before applying what the overlay returned.
						if (isExpansGroup) {
							desktopLayout.removeViewAt(desktopLayout.getChildCount() - 1);
							isExpansGroup = false;
							dragLogic.setDragMode(0);
							if (groupInsData != null) {
								
								// Member backgrounds are redrawn so they show whether each member
								// is batch-selected.
								ArrayList<BaseWordPosts> groupList = mGroupListMap.get(groupIns.get(0).groupId);
								
								for(BaseWordPosts posts:groupList){
									View postsView = postsLayoutMap.get(posts.postsId);
									if(postsView!=null){
										View postsContent = postsView.findViewById(R.id.posts_content);
										if(postsContent!=null){
											if(batchChoosePostsViewMap.containsKey(posts.postsId)){
												postsContent.setBackgroundResource(R.drawable.rect_green);
											}else{
												postsContent.setBackgroundResource(R.drawable.post_bg);
											}
										}
									}
								}
								
								View viewGroup = mGroupLayoutMap.get(groupIns.get(0).groupId);
								PageIndicator mGrpIndicator = (PageIndicator) viewGroup.findViewById(R.id.page_indicator);
								GrpViewGroup2 grpView = (GrpViewGroup2)viewGroup.findViewById(R.id.group_llayout);

								// 剔除分组中数据
								int i;
								// Members missing from the returned list are dropped from the
								// group and unregistered; i-- offsets the removal so no element is
								// skipped.
								for (i = 0; i < groupIns.size(); i++) {
									BaseWordPosts tmpPosts = groupIns.get(i);
									if (!groupInsData.contains(tmpPosts)) {
										groupIns.remove(tmpPosts);
										View removeView = postsLayoutMap.remove(tmpPosts.postsId);
										grpView.removeView(removeView);
										i--;
									}
								}

								// 刷新排序
								for (BaseWordPosts posts : groupIns) {
									// Member order inside the group follows the postsIndex values
									// returned by the overlay.
									for (BaseWordPosts updatePosts : groupInsData) {
										if (posts.postsId == updatePosts.postsId) {
											posts.postsIndex = updatePosts.postsIndex;
											break;
										}
									}
								}
								Collections.sort(groupIns);

								grpView.requestLayout();

								// If members remain, paging is reset to the first screen and the
								// head member takes over the container's geometry and index. It
								// then replaces the group's entry in the category list at that
								// index, so the group is always represented by its first member.
								if (grpView.getChildCount() > 0) {
									grpView.setmScreenCount(grpView.getChildCount());
									mGrpIndicator.onSnapScreen(grpView.getChildCount(),0);
									grpView.snapToScreen(0);
									//重置瀑布流父分组位置
									BaseWordPosts newGroupTag = groupIns.get(0);
									View tempView = mGroupLayoutMap.get(newGroupTag.groupId);
									BaseWordPosts tempObj = (BaseWordPosts)tempView.getTag();
									newGroupTag.startX = tempObj.startX;
									newGroupTag.endX = tempObj.endX;
									newGroupTag.startY = tempObj.startY;
									newGroupTag.endY = tempObj.endY;
									newGroupTag.index = tempObj.index;
									
									ArrayList<BaseWordPosts> postsList = mPostsMap.get(newGroupTag.parentId);
									Collections.sort(postsList);
									for(i=0;i< postsList.size();i++){
										if(postsList.get(i).groupId == newGroupTag.groupId){
											postsList.remove(i);
											break;
										}
									}
									postsList.add(newGroupTag.index, newGroupTag);
								
									tempView.setTag(newGroupTag);
								}

								// A group left empty is queued for deletion by id and removed
								// through an animation tagged DEL_GROUP.
								if (groupInsData.size() == 0) {
									delView = viewGroup;
									delGroupIdsMap.put(((BaseWordPosts)viewGroup.getTag()).postsId, ((BaseWordPosts)viewGroup.getTag()).groupId);
									CommonUtil.deleteAnimation(currentActivity,
											handler, delView,
											DEL_GROUP);
								}
							}
						}
					}

					@Override
					public void dragOut(BaseWordPosts dragObj, int dstX, int dstY) {
						// A tile dragged out of the overlay goes to the category whose Y span
						// contains its centre; it loses its group and is sent as UPDATE_INST_CFG.
						// If no category matches, nothing is sent.
						dragObj.col = 0;
						dragObj.row = 0;
						dragObj.index = 0;
						dragObj.postsIndex = 0;
						BaseWordPosts parentCate = null;
						int cenY = dstY+(dragObj.endY - dragObj.startY)/2;
						for(BaseWordPosts cate:mPostsCate){
							if((cate.startY < cenY) && (cate.endY > cenY)){
								parentCate = cate;
								break;
							}
						}
						if(parentCate!=null){
							dragObj.parentId = parentCate.postsId;
							dragObj.groupId = 0;
							
							dragLogic.updatePostsRequest(UPDATE_INST_CFG, parentCate, dragObj,UniDeskActivity2.this);
						}
					}

				});
		desktopLayout.addView(expansLayout);
		isExpansGroup = true;
	}

	@Override
	public void onBackPressed() {
		// While a group is expanded, back does nothing. Otherwise the template set closes before
		// the template list because it sits on top, and the exit prompt appears only outside edit
		// mode.
		if (!isExpansGroup) {
			if (isExpansGroup) {
				desktopLayout.removeViewAt(desktopLayout.getChildCount() - 1);
				isExpansGroup = false;
			} else if (isShowTemp) {
				desktopLayout.removeViewAt(desktopLayout.getChildCount() - 1);
				isShowTemp = false;
				mTemplateList.clear();
				mTemplateMap.clear();
				mTemplateViewGroup = null;
			} else if (isShowTempList) {
				desktopLayout.removeViewAt(desktopLayout.getChildCount() - 1);
				isShowTempList = false;
				tempListLayout = null;
			} else {
				if (!isEditing) {
					confirmExit();
				}
			}
		}
	}

	public void exitApp(View v) {

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the drag handling in onTouchEvent before any child sees it; the
		// fling detector runs only while swiping is allowed.
		onTouchEvent(ev);
		if (isFling) {
			detector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After an area change the new area is saved and the menu closed. The user's Uname is
		// valid for one day; if it is stale it is fetched again, and missing identity fields log
		// the user out.
		if (application.isChangedArea) {
			DBManager.getInstance().saveUserArea(
					new UserArea(application.staffId, application.areaCode));
			application.isChangedArea = false;
			hideLeftMenu();
			if (StringUtils.isEmpty(application.unameTime)
					|| !application.unameTime.equals(DateUtil.getCurDate())) {
				if (StringUtils.isEmpty(application.staffNumber)
						|| StringUtils.isEmpty(application.userName)
						|| StringUtils.isEmpty(application.detailAreaCode)) {
					logout();
				} else {
					CommonUtil.showCommonProgressDialog(currentActivity,
							handler, "切换地区", true);
					ApiClient.getUname(handler, GET_UNAME,
							application.staffNumber, application.userName,
							application.detailAreaCode,
							getString(R.string.UNIDESK_ACTION_GET_UNAME));
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only the pull timer is cancelled here; loadingTimer is left running.
		destroyPullTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (animation != null) {
			animation.cancel();
			animation = null;
		}
		if (dragLogic != null) {
			// Ends any drag still in progress using the current scroll offset, then releases the
			// shared DeskWorkLogic2 and the fragment's static state.
			dragLogic.endNormalDrag(this, (currentPageScroll==null)?0:currentPageScroll.getScrollY());
		}
		destroyPullTask();
		if (deskLogic != null) {
			deskLogic.release();
		}
		SuperAwesomeCardFragment2.release();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored during a pull-refresh or while the menu is open. The coordinates are
		// stored here and in dragLogic; onGroupClick reads eventY later to find which task row was
		// hit.
		if(isPullRefreshing || !isLeftHide){
			return false;
		}
		eventX = (int) event.getX();
		eventY = (int) event.getY();
		dragLogic.eventX = eventX;
		dragLogic.eventY = eventY;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dragLogic.actionDown(event, dragItemView,currentPageScroll,expansLayout);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			dragLogic.actionMove(event, dragItemView,currentPageScroll,expansLayout);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			dragLogic.actionUp(dragItemView,currentPageScroll,expansLayout,this,this,this);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onLongClick(View v) {
		// Never consumes the long press; tile long-presses are handled by the listeners set in
		// handlerWordPostsItemView.
		if (isEndTemp || !isLeftHide || editMode != POSTS_MODE) {
			return false;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A mostly horizontal swipe (under 70dp vertically) that moves more than 50dp to the left
		// closes the menu; starting at x 400 and ending at x 300 qualifies on a 2.0 density
		// screen.
		if (Math.abs(e2.getY() - e1.getY()) < DensityUtil.dip2px(ctx, 70)) {
			// 向左滑时收起左侧菜单
			if (!(e2.getX() - e1.getX() > DensityUtil.dip2px(ctx, 50))
					&& e1.getX() - e2.getX() > DensityUtil.dip2px(ctx, 50)) {
				hideLeftMenu();
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	private void destroyPullTask() {
		// Cancels the pull timer if one exists; nothing in this class creates it.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void startLoadingTask() {
		// Sends FINISH_LOADING_TASK through the handler 10 seconds later, from the timer's thread.
		destroyLoadingTask();
		loadingTimer = new Timer();
		loadingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(FINISH_LOADING_TASK);
			}
		}, 10000);
	}

	private void destroyLoadingTask() {
		if (loadingTimer != null) {
			loadingTimer.cancel();
			loadingTimer = null;
		}
	}

	public void finishLoadingTask() {

	}

	public boolean onExpansGroupLongClick(View view, BaseWordPosts posts) {
		dragItemView = view;
		if (!mIsInDragMode
				&& dragItemView != null) {
			// A drag inside an expanded group needs at least two members, and is refused only when
			// the tile belongs to the first category and that category is recommended. Batch mode
			// also blocks it.
			ArrayList<BaseWordPosts> postsList = mGroupListMap.get(posts.groupId);
			
			if((postsList.size()>=2) && ((mPostsCate.get(0).postsId!=posts.parentId)||(!mPostsCate.get(0).isRecommend))){
				if(!mIsInBatchMDMode){
					expansLayout.scrollView.setVerticalFadingEdgeEnabled(true);
					dragItemView.destroyDrawingCache();
					dragItemView.setDrawingCacheEnabled(true);
					Bitmap bm = Bitmap.createBitmap(dragItemView
									.getDrawingCache(true));
					Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0,
										bm.getWidth(), bm.getHeight());
					// Mode 1003 and the overlay's own scroll offset tell the drag logic the tile
					// is inside the expanded group.
					DragPostsView dragPostsView = new DragPostsView(
							1003,dragItemView,expansLayout.scrollView.getScrollY());
					dragLogic.startDrag(mPostsCate, bitmap,dragPostsView);
					dragItemView.setVisibility(View.INVISIBLE);
				}
			}
		}
		return false;
	}

	public void onExpansGroupClick(View view, View postsContent,
			BaseWordPosts newPosts) {
		// In edit mode, tapping a member of an expanded group toggles its batch selection;
		// deselecting always restores post_bg.
		if (isEditing) {
			if (!batchChoosePostsViewMap
					.containsKey(newPosts.postsId)) {
				postsContent.setBackgroundResource(R.drawable.rect_green);
				mBottomMenuView.setVisibility(View.VISIBLE);
				mAddImg.setVisibility(View.VISIBLE);
				batchChoosePostsViewMap.put(
						newPosts.postsId, newPosts);

				mIsInBatchMDMode = true;
			} else {
				postsContent.setBackgroundResource(R.drawable.post_bg);
				batchChoosePostsViewMap
						.remove(newPosts.postsId);
				if (batchChoosePostsViewMap.size() < 1) {
					mIsInBatchMDMode = false;
					mBottomMenuView.gone();
					mAddImg.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public boolean onGroupLongClick(View dragView) {
		// Drags the whole group container, with the same guards as a tile long-press except for
		// the overlay checks.
		BaseWordPosts dragPosts = (BaseWordPosts)dragView.getTag();
		dragItemView = mGroupLayoutMap.get(dragPosts.groupId);
		if (!isPullRefreshing
				&& !isEndTemp && isLeftHide
				&& !mIsInDragMode
				&& dragItemView != null
				&& (((BaseWordPosts)dragItemView.getTag()).parentId > 0)
				&& !mIsInBatchMDMode) {
			//边缘阴影
			currentPageScroll.setVerticalFadingEdgeEnabled(true);
			
			isEditing = true;
			currentPageScroll.setRefreshable(!isEditing);
			isFling = false;
			editMode = POSTS_MODE;
			mTopEditLayout.setVisibility(View.VISIBLE);
			mTopLayout.setVisibility(View.GONE);
			mAddImg.setVisibility(View.VISIBLE);
			changePostsStatus(View.VISIBLE);
			dragItemView.destroyDrawingCache();
			dragItemView.setDrawingCacheEnabled(true);
			Bitmap bm = Bitmap.createBitmap(dragItemView.getDrawingCache(true));
			Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight());
			DragPostsView dragPostsView = new DragPostsView(
					1000, dragItemView,currentPageScroll.getScrollY());
			dragLogic.startDrag(mPostsCate, bitmap, dragPostsView);
			dragItemView.setVisibility(View.INVISIBLE);

		}
		return false;
	}

	public void onGroupClick(final BaseWordPosts newPosts,final View postsContent,boolean isRecommend) {
		// In edit mode a recommended group toggles batch selection, while any other group opens
		// the expanded view.
		if (isEditing) {
			if (newPosts.time == 4) {
				if(isRecommend){
					if (!batchChoosePostsViewMap
							.containsKey(newPosts.postsId)) {
						postsContent.setBackgroundResource(R.drawable.rect_green);
						mBottomMenuView.setVisibility(View.VISIBLE);
						mAddImg.setVisibility(View.VISIBLE);
						batchChoosePostsViewMap.put(
								newPosts.postsId, newPosts);

						mIsInBatchMDMode = true;
					} else {
						postsContent.setBackgroundResource(R.drawable.post_bg);
						batchChoosePostsViewMap
								.remove(newPosts.postsId);
						if (batchChoosePostsViewMap.size() < 1) {
							mIsInBatchMDMode = false;
							mBottomMenuView.gone();
							mAddImg.setVisibility(View.VISIBLE);
						}
					}
				}else{
					expansGroup(mGroupListMap.get(newPosts.groupId));
				}
			}
		} else {
			if (!isLeftHide) {
				hideLeftMenu();
			} else {
				// A tile with a task list is split into quarters of its height: touches in the
				// second, third and fourth quarter open tasks 0, 1 and 2. For startY 1000 and endY
				// 1400 the ranges are 1100–1200, 1200–1300 and 1300–1400. The top quarter and
				// exact boundaries do nothing.
				if(taskListMap.containsKey(newPosts.postsId)){
					ArrayList<TaskEle> taskList = taskListMap.get(newPosts.postsId);
					if(taskList!=null){
						if ((eventY+currentPageScroll.getScrollY()) > newPosts.startY + (newPosts.endY - newPosts.startY) * 1 / 4
								&& (eventY+currentPageScroll.getScrollY()) < newPosts.startY + (newPosts.endY - newPosts.startY) * 2 / 4) {
							if(taskList.size()>0){
								onGroupItemClick(taskList.get(0).detailUrl);
							}
							return;
						} 
						
						if ((eventY+currentPageScroll.getScrollY()) > newPosts.startY + (newPosts.endY - newPosts.startY) * 2 / 4
								&& (eventY+currentPageScroll.getScrollY()) < newPosts.startY + (newPosts.endY - newPosts.startY) * 3 / 4) {
							if(taskList.size()>1){
								onGroupItemClick(taskList.get(1).detailUrl);
							}
							return;
						}
						
						if ((eventY+currentPageScroll.getScrollY()) > newPosts.startY + (newPosts.endY - newPosts.startY) * 3 / 4
								&& (eventY+currentPageScroll.getScrollY()) < newPosts.startY + (newPosts.endY - newPosts.startY)) {
							if(taskList.size()>2){
								onGroupItemClick(taskList.get(2).detailUrl);
							}
						}
						return;
					}
				}
				onClickPosts(newPosts);
			}
		}
		
	}

	private void onClickPosts(BaseWordPosts baseWordPosts) {
		// With defShowUrl "4" the tile opens its clickUrl in the web view, except in edit mode; an
		// empty URL only shows a dialog.
		if ("4".equals(baseWordPosts.defShowUrl)) {
			if (!this.isEditing) {
				if (StringUtils.isEmpty(baseWordPosts.clickUrl)
						) {
					CommonUtil.showDialog(this,"链接为空哟~~");
				} else {
					moveToWebBundle = new Bundle();
					moveToWebBundle.putSerializable("posts", baseWordPosts);
					moveToWeb(baseWordPosts.clickUrl);
				}
			}
		} else {
			// Without paramFormat, a tile with clientUri looks for a bound account. If no binding
			// is required or an account exists, an installed app is opened and a missing app sends
			// the user to appDownloadAddress; otherwise a binding prompt appears.
			if (StringUtils.isEmpty(baseWordPosts.paramFormat)) {
				if (!StringUtils.isEmpty(baseWordPosts.clientUri)) {
					sysAcctInfo = DBManager.getInstance().qryAcctBySysUri(
							baseWordPosts.clientUri, application.staffId);
					if (StringUtils
							.isEmpty(baseWordPosts.bindAccountServiceCode)
							|| sysAcctInfo != null) {
						if (CommonUtil.hasThridApp(baseWordPosts.clientUri,
								this)) {
							Uri uri = Uri
									.parse(StringUtils
											.makeUrl(
													baseWordPosts.clientUri,
													application.Uname));
							Intent intentOpen = new Intent(
									Intent.ACTION_VIEW, uri);
							intentOpen.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK);
							// Without an account the app is opened plainly. With one, funcId above
							// 500 goes through CommonUtil.openThridApp and the rest through the
							// six-argument startActivity.
							if (sysAcctInfo == null) {
								startActivity(intentOpen);
							} else {
								try {
									if(baseWordPosts.funcId>500){
										CommonUtil.openThridApp(baseWordPosts.clientUri, sysAcctInfo.acctName, sysAcctInfo.acctPwd,  application.areaCode,application.staffId, baseWordPosts.appDownloadAddress,application.Uname, this);
									}else{
										startActivity(baseWordPosts.clientUri, sysAcctInfo.acctName, sysAcctInfo.acctPwd,  application.areaCode,application.staffId, baseWordPosts.appDownloadAddress);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							if(baseWordPosts.appDownloadAddress!=null){
								Uri uri = Uri
										.parse(baseWordPosts.appDownloadAddress);
								Intent intentDownload = new Intent(
										Intent.ACTION_VIEW, uri);
								startActivity(intentDownload);
							}
						}
					} else {
						if (sysAcctInfo == null) {
							CommonUtil
									.showBindingConfirmDialog(
											this,
											MessageFormat
													.format(bindingTips,
															baseWordPosts.funcName),
											screenWidth);
						}
					}

				} else {
					// A tile with neither paramFormat nor clientUri opens clickUrl in the web view
					// when it is set.
					if (!StringUtils.isEmpty(baseWordPosts.clickUrl)) {
						moveToWebBundle = new Bundle();
						moveToWebBundle.putSerializable("posts", baseWordPosts);
						moveToWeb(baseWordPosts.clickUrl);
					}
				}
			}else{
				// Text that does not parse as a number leaves num at 0, which falls to the default
				// web-view branch.
				int num = 0;
				try {
					num = Integer.parseInt(baseWordPosts.paramFormat);
				} catch (Exception e) {
				}
				switch (num) {
				// Case 1 needs an account for system id 1004 and opens the mail list with its sid;
				// without one, the binding prompt appears.
				case 1:
					sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1004, application.staffId);
					if (sysAcctInfo != null) {
						Bundle bundle = new Bundle();
						bundle.putString("sid",sysAcctInfo.sid);
						bundle.putSerializable("posts", baseWordPosts);
						jumpToPage(MailListActivity2.class,bundle,false);
					} else {
						CommonUtil
								.showBindingConfirmDialog(currentActivity,
										MessageFormat.format(bindingTips, "OA"),screenWidth);
					}
					break;
				// Case 100 opens the scanner.
				case 100:
					CommonUtil.jumpToPage(this, CaptureActivity.class,null, false, 0, false);
					break;
				// Cases 7 and 5 each need a stored account for their system id; without one, the
				// binding prompt appears with a fixed name.
				case 7:
					sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1003,
							application.staffId);
					if (sysAcctInfo != null) {
						startActivity("Kuaisale", sysAcctInfo.acctName,
								sysAcctInfo.acctPwd, application.areaCode);
					} else {
						CommonUtil.showBindingConfirmDialog(currentActivity,
								MessageFormat.format(bindingTips, "手机开店"),screenWidth);
					}

					break;
				case 5:
					sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1002,
							application.staffId);
					if (sysAcctInfo != null) {
						Uri weAgent = Uri
								.parse("weAgent://userId/"
										+ sysAcctInfo.acctName
										+ "/"
										+ sysAcctInfo.acctPwd);
						Intent webIntent = new Intent(Intent.ACTION_VIEW,
								weAgent);
						PackageManager packageManager = getPackageManager();
						boolean isIntentSafe = packageManager
								.queryIntentActivities(webIntent, 0).size() > 0;
						if (isIntentSafe) {
							startActivity(webIntent);
						} else {
							weAgent = Uri
									.parse("http://203.0.113.2/android/WeAgent.apk");
							webIntent = new Intent(Intent.ACTION_VIEW, weAgent);
							startActivity(webIntent);
						}
					} else {
						CommonUtil.showBindingConfirmDialog(currentActivity,
								MessageFormat.format(bindingTips, "翼桶金"),screenWidth);
					}

					break;
				// Launches a fixed component through the application context, which needs
				// FLAG_ACTIVITY_NEW_TASK. If the component is not installed and no download
				// address is set, nothing happens.
				case 9: {
					String pkg = "com.fr.q.activity"; 
		            String cls = "com.fr.q.activity.Welcome";
		            ComponentName componet;
		            componet = new ComponentName(pkg, cls);
		            Intent intent = new Intent();
		            intent.setComponent(componet);
					PackageManager packageManager = getPackageManager();
		            boolean isIntentSafe = packageManager.queryIntentActivities(intent, 0).size() > 0;
		            if (isIntentSafe) {
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                ctx.startActivity(intent);
		            }else if (null != baseWordPosts.appDownloadAddress) {
		            	Uri uri = Uri.parse(baseWordPosts.appDownloadAddress);
						Intent intentDownload = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intentDownload);
		            }
		            break;
				}
				default:
					moveToWebBundle = new Bundle();
					moveToWebBundle.putSerializable("posts", baseWordPosts);
					moveToWeb(baseWordPosts.clickUrl);
					break;
				}
			}
		}
	}
	
	public void onGroupItemClick(String url){
		// Task rows open without a posts extra; moveToWeb fills in the URL.
		moveToWebBundle = new Bundle();
		moveToWeb(url);
	}

	public void moveBaseWordPosts(BaseWordPosts oldCate, BaseWordPosts newCate,
			BaseWordPosts tmpCate) {
		// A tile moved out of a recommended category is queued for APPLY_PUSH. If the source
		// category is now empty it is removed entirely, and later categories shift up to stack
		// from its old startY.
		if(oldCate.isRecommend){
			applyPushPostsMap.put(newCate.postsId, newCate);
			
			if(mPostsMap.get(oldCate.postsId)==null||mPostsMap.get(oldCate.postsId).size()==0){
				mPostsMap.remove(oldCate.postsId);
				cateLayoutMap.remove(oldCate.postsId);
				mPostsCate.remove(oldCate);
				Collections.sort(mPostsCate);
				int lastCateEndY = oldCate.startY;
				// Each later category loses one from index and row and keeps its height. With the
				// removed category at startY 500, the next one, 300 tall, gets 500–800 and the one
				// after starts at 800.
				for (int i = oldCate.index; i < mPostsCate.size(); i++) {
					BaseWordPosts shiftedCate = mPostsCate.get(i);
					shiftedCate.index--;
					shiftedCate.row--;

					int height = shiftedCate.endY - shiftedCate.startY;
					if (i > oldCate.index) {
						lastCateEndY = mPostsCate.get(i - 1).endY;
					}
					shiftedCate.startY = lastCateEndY;
					shiftedCate.endY = shiftedCate.startY + height;
				}

				tabContainer.setBaseWordPostsList(mPostsCate,true);
				if (deskPagerAdapter != null) {
					deskPagerAdapter = null;
					refreshPagerAdapter(false);
				}
				if (mPostsCate.size() > 0) {
					currentPageScroll = cateScrollMap.get(mPostsCate.get(currentTabIndex).postsId);
				}
				if (mPostsCate.size() < 1) {
					isFling = true;
					mIsInDragMode = false;
				}
				return;
			}
		}else{
			// Moves between ordinary categories are queued as cross-category updates.
			updatePostsForCateMap.put(newCate.postsId, newCate);
		}
	}

	public void handLeftMenu(View view) {
		if (this.isLeftHide) {
			showLeftMenu();
		} else {
			hideLeftMenu();
		}
	}

	public void tabEditEntrance(View view) {
		if (!this.isEditing) {
			// The tab editor gets only editable categories; uneditable ones are removed here, and
			// their count is passed so the editor knows how many were held back. refreshTab or
			// refreshCate splices them back.
			mPostsCate.removeAll(uneditableCates);
			for (int index = 0; index < mPostsCate.size(); index++) {
				mPostsCate.get(index).index = index;
				if(index == currentTabIndex){
					mPostsCate.get(index).isFocusTab = true;
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("uneditableSize", uneditableCates.size());
			CommonUtil.jumpToPage(this, EditPostsCategoryActivity.class, bundle, true, EDIT_CATEGORY_REQUEST_CODE,false);
		}
	}

	public void personalInfo(View view) {
		Bundle data = new Bundle();
		PersonalInfo info = new PersonalInfo();
		// PersonalInfo receives the user name as realName and staffId as userName.
		info.realName = application.userName;
		info.userName = application.staffId;
		info.areaCode = application.detailAreaCode;
		data.putSerializable("personalInfo", info);
		jumpToPage(PersonalInfoActivity.class, data,false);
		hideLeftMenu();
	}
	
	public void knowledge(View view){
		Bundle data = new Bundle();
		data.putString("url",StringUtils.makeUrl("http://203.0.113.3:8103/MobileKMS/pub-page/loginsso.jsp", application.Uname)+
				"&keyWord="
				);
		jumpToPage(ECWebViewActivity.class, data,false);
		this.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
		hideLeftMenu();
	}

	public void setting(View view) {
		jumpToPage(SettingsActivity2.class);
		hideLeftMenu();
	}

	public void editPage(View view) {
		// Editing is refused on an empty desktop or on a "lock" category. Otherwise the
		// new-template badge is cleared, and edit mode starts only once the pager has an adapter.
		if(mPostsCate == null || mPostsCate.size()==0){
			CommonUtil.showMessage(ctx,
					"亲，您还没有添加磁贴分类哦~");
			return;
		}
		if("lock".equals(mPostsCate.get(currentTabIndex).description)){
			CommonUtil.showMessage(ctx,
					"亲，这个分类不能被编辑哦~");
			return;
		}
		
		haveNewTemplate = false;
		mRightMenuView.showHaveNewTemplateImageView(View.GONE);
		mMoreSt2.setImageResource(R.drawable.more_st2);
		mRightMenuView.dismissPopupWindow();
		if (this.deskPagerAdapter != null) {
			isEditing = true;
			if (currentPageScroll != null) {
				currentPageScroll.setRefreshable(!isEditing);
			}
			isFling = false;
			editMode = POSTS_MODE;
			mTopEditLayout.setVisibility(View.VISIBLE);
			mTopLayout.setVisibility(View.GONE);
			mAddImg.setVisibility(View.VISIBLE);
			changePostsStatus(View.VISIBLE);

		}
	}

	public void refreshPage(View view) {
		mRightMenuView.dismissPopupWindow();
		CommonUtil.showCommonProgressDialog(currentActivity, handler, "刷新数据", true);
		// uneditableCates starts empty so the reload does not leave duplicates.
		uneditableCates.clear();
		
		maxInitReqCount = 2;
		ApiClient.queryPushInfo(handler, QUERY_PUSH_POSTS,
				application.staffId, application.areaCode,
				"android",
				getString(R.string.DESKCFG_ACTION_QUERY_PUSH_INFO));
		
		getAllPosts(GET_All_POSTS);

		ApiClient.getTemplateType(handler,
				GET_TEMPLATE_LIST0, application.staffId,
				"android", application.areaCode,
				getString(R.string.DESKCFG_ACTION_QUERY_ALL_TEMP_TYPE));
	}

	public void cancel(View view) {
		// These three handlers only leave batch mode and restore the add button;
		// batchChoosePostsViewMap is left as it is.
		mIsInBatchMDMode = false;
		mAddImg.setVisibility(View.VISIBLE);
		mBottomMenuView.setVisibility(View.GONE);
	}

	private void moveConfirm(View view) {
		mIsInBatchMDMode = false;
		mAddImg.setVisibility(View.VISIBLE);
		mBottomMenuView.setVisibility(View.GONE);
	}

	private void batchDelete(View view) {

		mIsInBatchMDMode = false;
		mBottomMenuView.setVisibility(View.GONE);
		mAddImg.setVisibility(View.VISIBLE);
	}

	// Top标题右菜单
	public void showRightPopMenu(View view) {
		// Toggles the right-hand popup menu, anchored under the top bar at screenWidth minus 183dp
		// and 8dp up.
		if (mRightMenuView.getPopupWindow() != null
				&& mRightMenuView.getPopupWindow().isShowing()) {
			mRightMenuView.dismissPopupWindow();
		} else {
			mRightMenuView.initPopupWindow(haveNewTemplate);
			mRightMenuView.setMenuItemClickListener(this);
			mRightMenuView
					.getPopupWindow()
					.showAsDropDown(mTopLayout,
							screenWidth - DensityUtil.dip2px(this.ctx, 183),
							-DensityUtil.dip2px(this.ctx, 8));
		}
	}

	@Override
	public void itemClick(View view, Object object) {
		// Single dispatch point for clicks from the bottom, left and right menus, keyed by the
		// clicked view's id.
		switch (view.getId()) {
		case R.id.cancleLayout:
			cancel(view);
			break;
		case R.id.deleteLayout:
			batchDelete(view);
			break;
		case R.id.moveConfirmButton:
			moveConfirm(view);
			break;
		case R.id.user_layout:
			personalInfo(view);
			break;
		case R.id.scannerLinearLayout:
			CommonUtil.jumpToPage(this, CaptureActivity.class,null, false, 0, false);
			break;
		case R.id.setting_layout:
			setting(view);
			break;
		case R.id.edit_layout:
			editPage(view);
			break;
		case R.id.refresh_layout:
			refreshPage(view);
			break;
		}
	}

	@Override
	public void handleMovePosts(BaseWordPosts oldBaseWordPosts,
			BaseWordPosts newBaseWordPorts, BaseWordPosts tempBaseWordPosts) {
		moveBaseWordPosts(oldBaseWordPosts, newBaseWordPorts, tempBaseWordPosts);
	}

	@Override
	public void handleResetFillPostsContainer(BaseWordPosts cate,
			ConcurrentHashMap<Long, BaseWordPosts> updPostsMap,
			BaseWordPosts dragPosts, int onDragX, int onDragY) {
		// Lays out a category again after a drag with animation, recording into the map the caller
		// supplies.
		ArrayList<BaseWordPosts> pagePostsList = mPostsMap
				.get(cate.postsId);
		refreshPagePostsPosition(cate, pagePostsList, updPostsMap, dragPosts,
				onDragX, onDragY, true, false);
	}

	@Override
	public void handleInvalidatePostsEnd(long cateId, BaseWordPosts removeObj) {
		invalidatePostsEnd(cateId, removeObj);
	}
	
	/**
	 * Task rows per tile postsId; a tile listed here is split into task rows by onGroupClick
	 * instead of opening as a whole.
	 */
	public ConcurrentHashMap<Long,ArrayList<TaskEle>> taskListMap = new ConcurrentHashMap<Long,ArrayList<TaskEle>>();

	@Override
	public void handleResetPostPosition(BaseWordPosts cate,
			ArrayList<BaseWordPosts> postsList, boolean needAnimation) {
		refreshPagePostsPosition(cate, postsList, null, null, 0, 0,
				needAnimation, false);

	}

	@Override
	public void handleSendUpdatePostsRequest(BaseWordPosts posts,
			BaseWordPosts parentCate,int what) {
		// The tile is remembered so that fillGroupIdEnd, in FROM_GRP mode, can fill in its
		// server-assigned groupId.
		dragLogic.updatePostsRequest(what, parentCate, posts,this);
		postsGId0Map.put(posts.postsId, posts);
		this.postsIdGId0 = posts.postsId;
	}

	@Override
	public void handleRefreshPostsPosition(BaseWordPosts focusCategoryPosts,
			BaseWordPosts destCategoryPosts,
			ArrayList<BaseWordPosts> pagePostsList,
			ConcurrentHashMap<Long, BaseWordPosts> updatePostsMap,
			BaseWordPosts dragPosts, int onDragX, int onDragY,
			boolean needAnimation, boolean isMoveOption) {
		// Lays out the focused category, then adds the dragged tile's view to the destination
		// category's page.
		refreshPagePostsPosition(focusCategoryPosts, pagePostsList,
				updatePostsMap, dragPosts, onDragX, onDragY, needAnimation,
				isMoveOption);
		addPostsToLayout(dragPosts, focusCategoryPosts, destCategoryPosts.postsId, onDragX, onDragY);
	}

	@Override
	public void handleAfterDeletePosts() {
		afterDeletePosts();
	}

	@Override
	public void handleEndTemplateDrag(int endTag, BaseWordPosts templatePosts) {
		// endTag 3001 queues the template as the tile being added, 3000 clears isEndTemp, and 3002
		// releases the drag view.
		if(endTag == 3001){
			this.addInsts.clear();
			this.addInsts.add(templatePosts);
			CommonUtil.showCommonProgressDialog(this, handler, "添加磁贴",false);
		}else if(endTag == 3000){
			this.isEndTemp = false;
		}else if(endTag == 3002){
			clearDragItemView();
		}
	}

	@Override
	public void handleInvalidatePostsData(int invalidateMode,
			BaseWordPosts dragPosts, int x, int y) {
		// Modes 2001, 2002 and 2004 end in a drop that is resolved by invalidatePostsData; 2003
		// only releases the drag view.
		if(invalidateMode == 2002 || invalidateMode == 2001||invalidateMode == 2004){
			invalidatePostsData( dragPosts, x, y);
		}else if(invalidateMode == 2003){
			clearDragItemView();
		}
	}

	@Override
	public void handleEndGroupDrag(int endGroupDragTag,WindowManager.LayoutParams windowsParams,BaseWordPosts dragPosts){
		// Tag 2000 is a drop inside the expanded group: the overlay's scroll offset turns window Y
		// into overlay content Y. Tag 2001 remembers the tile for fillGroupIdEnd, and 2003
		// releases the drag view.
		if(endGroupDragTag == 2000){
			int endX = windowsParams.x;
			int endY = windowsParams.y+expansLayout.scrollView.getScrollY();
			expansLayout.invalidatePosts(dragPosts,endX,endY);
		}else if(endGroupDragTag == 2001){
			postsGId0 = dragPosts;
		}else if(endGroupDragTag == 2003){
			clearDragItemView();
		}
	}

	private void clearDragItemView() {
		// Frees the snapshot cache and forgets the view, so the next long-press takes a new one.
		if(dragItemView!=null){
			dragItemView.setDrawingCacheBackgroundColor(getResources().getColor(R.color.transparent));
			dragItemView.destroyDrawingCache();
			dragItemView = null;
		}
	}

	@Override
	public void callbackAddTemplate(
			TemplateContainerPager templateContainerPager,
			BaseWordPosts templatePosts) {
		addTempLayout(templateContainerPager, templatePosts);
	}

	@Override
	public int getCurrentTabIndex() {
		return currentTabIndex;
	}

	@Override
	public void setBatchChoosePostsMap(
			ConcurrentHashMap<Long, BaseWordPosts> batchChoosePostsMap) {
		// The ITransferData setters replace the shared collections whole. Anything still holding
		// the previous instance, such as the maps given to mBottomMenuView.loadData, keeps using
		// the old one.
		batchChoosePostsViewMap = batchChoosePostsMap;
	}

	@Override
	public ConcurrentHashMap<Long, BaseWordPosts> getBatchChoosePostsMap() {
		return batchChoosePostsViewMap;
	}

	@Override
	public void setDeleteRecommendList(ArrayList<BaseWordPosts> deleteRecommendList) {
		delRecommendInsts = deleteRecommendList;
	}

	@Override
	public ArrayList<BaseWordPosts> getDeleteRecommendList() {
		return delRecommendInsts;
	}

	@Override
	public void setDeleteList(ArrayList<BaseWordPosts> deleteList) {
		delInsts = deleteList;
	}

	@Override
	public ArrayList<BaseWordPosts> getDeleteList() {
		return delInsts;
	}

	@Override
	public void setDeleteGroupIdsMap(
			ConcurrentHashMap<Long, Long> deleteGroupIdsMap) {
		delGroupIdsMap = deleteGroupIdsMap;
	}

	@Override
	public ConcurrentHashMap<Long, Long> getDeleteGroupIdsMap() {
		return delGroupIdsMap;
	}

	@Override
	public void setGroupListMap(
			ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> groupListMap) {
		mGroupListMap = groupListMap;
	}

	@Override
	public ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> getGroupListMap() {
		return mGroupListMap;
	}

	@Override
	public void setGroupLayoutMap(ConcurrentHashMap<Long, View> groupLayoutMap) {
		mGroupLayoutMap = groupLayoutMap;
	}

	@Override
	public ConcurrentHashMap<Long, View> getGroupLayoutMap() {
		return mGroupLayoutMap;
	}

	@Override
	public void setUpdateGroupIdMapforDelete(
			ConcurrentHashMap<Long, BaseWordPosts> updateGroupIdMapforDelete) {
		updateGroupIdMapforDel = updateGroupIdMapforDelete;
	}

	@Override
	public ConcurrentHashMap<Long, BaseWordPosts> getUpdateGroupIdMapforDelete() {
		return updateGroupIdMapforDel;
	}

	@Override
	public void setMemoryDragToGroupMap(
			ConcurrentHashMap<Long, Long> memoryDragToGroupMap) {
		memDragToGrpMap = memoryDragToGroupMap;
	}

	@Override
	public ConcurrentHashMap<Long, Long> getMemoryDragToGroupMap() {
		return memDragToGrpMap;
	}

	@Override
	public void setViewPager(CustomViewPager customViewPager) {
		this.mPager = customViewPager;
	}

	@Override
	public CustomViewPager getCustomViewPager() {
		return mPager;
	}

	@Override
	public void addCategoryLayout(PageView pageView,
			final BaseWordPosts categoryPosts) {
		// Called as the adapter builds a page. It clears the page, sets the tile sizes, and
		// registers the page and its scroll view by category id. The page is tagged with its
		// category, which changePostsStatus reads.
		PageViewGroup pageViewGroup = pageView.getPageViewGroup();
		pageViewGroup.setTag(0);
		pageViewGroup.removeAllViews();
		pageViewGroup.setOneTimeWidth(postsWidth);
		pageViewGroup.setOneTimeHeight(postsHeight);
		pageViewGroup.setScreenWidth(screenWidth);
		pageViewGroup.setScreenHeight(screenHeight);
		pageViewGroup.setStatusBarHeight(statusBarHeight);

		ElasticScrollView2 scroll = pageView.getScroll();
		LinearLayout scrollLinearLayout = pageView.getScrollLinearLayout();
		// 传入参数
		scroll.initView(scrollLinearLayout);

		// 关闭边缘阴影
		scroll.setVerticalFadingEdgeEnabled(false);
		cateScrollMap.put(categoryPosts.postsId, scroll);

		cateLayoutMap.put(categoryPosts.postsId, pageView);

		pageView.setTag(categoryPosts);

		// Pull-to-refresh clears the unread count and reloads only this page's data: push info for
		// a recommended category, or that category's tiles for the rest.
		scroll.setOnRefreshListener(new ElasticScrollView2.OnRefreshListener() {
			@Override
			public void onRefresh() {
				categoryPosts.undoCount = 0;
				isPullRefreshing = true;
				if(categoryPosts.isRecommend){
					ApiClient.queryPushInfo(handler, PULL_QUERY_PUSH_POSTS,
							application.staffId, application.areaCode,
							"android",
							getString(R.string.DESKCFG_ACTION_QUERY_PUSH_INFO));
				}else{
					ApiClient.getPostsByCateId(handler,
							PULL_GEY_CATE_POSTS,
							application.staffId, application.areaCode,
							"android", categoryPosts.postsId,
							getString(R.string.DESKCFG_ACTION_QUERY_PAGE_CONFIG));
				}
			}
		});
		// Pages built during edit mode start with pull-to-refresh off.
		scroll.setRefreshable(isEditing ? false : true);
		// Tile coordinates are then worked out off the UI thread and the tiles are added when
		// INIT_POSTS arrives.
		initPostsLogic(categoryPosts);
	}

	private void moveToWeb(String clickUrl){
		// Uname is valid only on the day it was fetched. The caller must set moveToWebBundle
		// first, since this method fills in its url.
		if (StringUtils.isEmpty(application.Uname)
				|| StringUtils.isEmpty(application.unameTime)
				|| !application.unameTime
						.equals(DateUtil.getCurDate())) {
			if (StringUtils
					.isEmpty(application.staffNumber)
					|| StringUtils
							.isEmpty(application.userName)
					|| StringUtils
							.isEmpty(application.detailAreaCode)) {
				logout();
			} else {
				// When Uname is stale the bare URL is stored and Uname is requested under
				// WEB_GET_UNAME. Missing identity fields log the user out.
				moveToWebBundle.putString("url", clickUrl);
				ApiClient.getUname(handler, WEB_GET_UNAME, application.staffNumber,application.userName,application.detailAreaCode, getString(R.string.UNIDESK_ACTION_GET_UNAME));
			}
		} else {
			// With a current Uname the URL gets it through makeUrl and opens in the web view with
			// a slide-in animation.
			moveToWebBundle.putString("url", StringUtils.makeUrl(
					clickUrl,application.Uname));
			jumpToPage(
					ECWebViewActivity.class,
					moveToWebBundle,false);
			this.overridePendingTransition(
					R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
}
