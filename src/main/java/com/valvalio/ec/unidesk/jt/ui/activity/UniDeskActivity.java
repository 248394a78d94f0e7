/*
 * Hosts the editable tile desktop. Two startup requests, for recommended and for all categories,
 * reply under the what codes declared here, and initWorkspace then lays out coordinates and builds
 * views. Edits change only local state until editOk: deletions, reorders and moves are collected
 * in the pending lists and maps, editOk sends one request per non-empty set and clears its end
 * flag, and editOkSucess waits for every flag before reloading if anything is still pending.
 * dispatchTouchEvent drives tile dragging both on the desktop and inside an expanded group
 * overlay.
 */
package com.valvalio.ec.unidesk.jt.ui.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.ServerInfo;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.desktop.GetNtNum;
import com.valvalio.ec.unidesk.jt.models.desktop.Mails;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.WeAgentTaskNum;
import com.valvalio.ec.unidesk.jt.models.http.ArrPushLogParam;
import com.valvalio.ec.unidesk.jt.models.http.CategoryContent;
import com.valvalio.ec.unidesk.jt.models.http.DeskTopFuncTmp;
import com.valvalio.ec.unidesk.jt.models.http.GetAllPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.PageContent;
import com.valvalio.ec.unidesk.jt.models.http.PostsGroup;
import com.valvalio.ec.unidesk.jt.models.http.PostsInst;
import com.valvalio.ec.unidesk.jt.models.http.QueryTaskListResult;
import com.valvalio.ec.unidesk.jt.models.http.ReInstType;
import com.valvalio.ec.unidesk.jt.models.http.ReturnValue;
import com.valvalio.ec.unidesk.jt.models.http.TaskEle;
import com.valvalio.ec.unidesk.jt.models.http.TemplateType;
import com.valvalio.ec.unidesk.jt.models.http.param.AddCategory;
import com.valvalio.ec.unidesk.jt.models.http.param.ArrGroupParam;
import com.valvalio.ec.unidesk.jt.models.http.param.DelCategory;
import com.valvalio.ec.unidesk.jt.models.http.param.DelGroup;
import com.valvalio.ec.unidesk.jt.models.http.param.DelInst;
import com.valvalio.ec.unidesk.jt.models.http.param.FuncTmpInst;
import com.valvalio.ec.unidesk.jt.models.http.param.StrInst;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.handler.UniDeskHandler;
import com.valvalio.ec.unidesk.jt.ui.activity.posts.MailListActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.AcctConfigEntranceActivity;
import com.valvalio.ec.unidesk.jt.ui.logic.DeskWorkLogic;
import com.valvalio.ec.unidesk.jt.ui.widget.ExpansGroupLayout;
import com.valvalio.ec.unidesk.jt.ui.widget.ExpansGroupLayoutCallback;
import com.valvalio.ec.unidesk.jt.ui.widget.GrpViewGroup;
import com.valvalio.ec.unidesk.jt.ui.widget.PageIndicator;
import com.valvalio.ec.unidesk.jt.ui.widget.PostsViewGroup;
import com.valvalio.ec.unidesk.jt.ui2.widget.ElasticScrollView2;
import com.valvalio.ec.unidesk.jt.ui2.widget.PostsTemplateListLayout2;
import com.valvalio.ec.unidesk.jt.ui2.widget.TemplateListCallback2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DESEncryptUtil;
import com.valvalio.ec.unidesk.jt.utils.DateUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.utils.ViewSize;
import com.valvalio.ec.unidesk.jt.utils.cache.ImageLoader;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.zxing.CaptureActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 第一代可编辑磁贴桌面: 各分类上下排列在一个下拉刷新的滚动页里
 * <p>
 * 分类布局(R.layout.category)为 RelativeLayout → LinearLayout → [分类标题栏, PostsViewGroup],
 * 磁贴按 BaseWordPosts 的坐标摆放: 第一个分类 startY 为0, 分类内第一个磁贴在分类 startY +
 * cateTopHeight 处, 分类 endY 为其最后一个磁贴的底边, 下一个分类紧接其后。
 * 网络应答和界面消息由 UniDeskHandler 分发回本页, 分组磁贴的布局由 DeskWorkLogic 完成。
 */
public class UniDeskActivity extends BaseActivity implements ExpansGroupLayoutCallback {

	public static final String TAG = "UniDeskActivity";

	/**
	 * 发给 UniDeskHandler 的命令
	 */
	public static final int DEL_CATE = 10000;
	public static final int DEL_POSTS = 10001;
	public static final int QUERY_TODO_NUM = 10002;
	public static final int QUERY_NT_NUM = 10003;
	public static final int QUERY_MSG_NUM = 10004;
	public static final int QUERY_WEAGENT_NUM = 10005;
	public static final int QUERY_MAIL_NUM = 10006;
	public static final int GET_All_POSTS = 20001;
	public static final int ADD_CATEGORY = 20002;
	public static final int DEL_CATE_CFG = 20003;
	public static final int UPDATE_CATE_CFG = 20004;
	public static final int ADD_GROUP_INST = 20005;
	public static final int DEL_INST = 20006;
	public static final int UPDATE_INST_INSIDE = 20007;
	public static final int GET_NUM = 20010;
	public static final int UPDATE_INST_OUTSIDE = 20011;
	public static final int PULL_GET_ALL_POSTS = 20012;
	public static final int USER_LOGIN_LOG = 30001;
	public static final int GET_TEMPLATE_LIST = 40001;
	public static final int FINISH_LOADING_TASK = 40002;
	public static final int UPDATE_OR_DEL_CFG = 50001;
	public static final int DEL_GROUP_CFG = 50002;
	public static final int UPDATE_INST_CFG = 50003;
	public static final int FILL_GROUP_ID = 50004;
	public static final int SEARCH_FUNC_TEMP = 50005;
	public static final int QUERY_PUSH_POSTS = 50006;
	public static final int ADD_PUSH_LOG = 50007;
	public static final int APPLY_PUSH = 50008;
	public static final int GET_TEMP_LIST_BY_TEMP_ID = 60002;
	public static final int QUERY_TASK_LIST = 60004;
	public static final int ONLY_ADD_PUSH_LOG = 60005;
	public static final int UPDATE_INST_CFG_MEM_TO_GRP = 60006;
	public static final int UPDATE_GROUP_FOR_DRAG_OUT = 60007;
	public static final int GET_UNAME = 60008;
	public static final int INIT_POSTS = 60009;
	public static final int WEB_GET_UNAME = 60017;
	/**
	 * All these values must stay distinct from each other and from ExpansGroupLayout's codes,
	 * because ExpansHandler forwards unknown codes to the desktop handler. 100011 sits near the
	 * overlay's 100001 to 100006 but does not collide with them.
	 */
	public static final int DEL_GROUP = 100011;

	// 分类
	public ArrayList<BaseWordPosts> mPostsCate;
	/**
	 * Recommended categories and their tiles are kept apart until initWorkspace merges them to the
	 * front of mPostsCate and into mPostsMap.
	 */
	public ArrayList<BaseWordPosts> mPushPostsCate;
	public ConcurrentHashMap<Long, View> cateLayoutMap;
	/**
	 * A category id present here marks the category as collapsed. The header click expands it when
	 * present, and postsAt and desktop drops ignore it.
	 */
	public ConcurrentHashMap<Long, Integer> mCatesHeightMap;
	// 分类id -> 该分类的磁贴(每组只含第一个实例)
	public ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> mPostsMap;
	/**
	 * Recommended tiles by category id, copied into mPostsMap by initWorkspace.
	 */
	public ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> mPushPostsMap;
	// 实例id -> 磁贴View
	public ConcurrentHashMap<Long, View> postsLayoutMap;
	// 组id -> 分组布局 / 组员
	public ConcurrentHashMap<Long, View> mGroupLayoutMap;
	public ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> mGroupListMap;
	/**
	 * Rows of a task-list tile, keyed by tile id. onGroupClick maps a tap to one of the first
	 * three rows.
	 */
	public ConcurrentHashMap<Long, ArrayList<TaskEle>> taskListMap;

	// 编辑中待提交的改动
	public ArrayList<BaseWordPosts> delCates;
	/**
	 * Categories whose index shifted, keyed by id. Recommended categories are never added here.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> updateCatesMap;
	public ArrayList<BaseWordPosts> delInsts;
	/**
	 * Deleted recommended tiles are never sent as instance deletes; editOk reports them as push
	 * logs instead.
	 */
	public ArrayList<BaseWordPosts> delRecommendInsts;
	public ArrayList<BaseWordPosts> addInsts;
	/**
	 * Keyed by the group head's tile id, with the group id as value. An entry is added when the
	 * last member of an expanded group is removed.
	 */
	public ConcurrentHashMap<Long, Long> delGroupIdsMap;
	/**
	 * Group members whose in-group order must be sent, keyed by tile id. toPostsInstList sends
	 * their postsIndex.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> updateGroupIdMapforDel;
	/**
	 * Tiles whose index or position changed inside their own custom category. The next map holds
	 * tiles moved into another category, which are sent as a separate request.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> updatePostsMap;
	public ConcurrentHashMap<Long, BaseWordPosts> updatePostsForCateMap;
	/**
	 * Recommended tiles dropped into a custom category. editOk adopts them before sending anything
	 * else.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> applyPushPostsMap;
	// 本次编辑中拖进别的分组的磁贴 -> 它原来的组id(再拖出时回到原组)
	public ConcurrentHashMap<Long, Long> memDragToGrpMap;

	// 各提交请求是否已应答
	public boolean delCateEnd = true;
	/**
	 * Each flag is cleared when editOk sends its request and must become true again when the reply
	 * is handled. editOkSucess acts only when all seven are true. They start true, so an edit with
	 * nothing to send never waits.
	 */
	public boolean updateCateEnd = true;
	public boolean delInstEnd = true;
	public boolean updateInstInEnd = true;
	public boolean updateInstOutEnd = true;
	public boolean delGroupEnd = true;
	public boolean updateGroupIdMapEnd = true;

	// 启动时两个请求(推荐分类, 全部分类)的应答计数
	public int initReqCount;

	/**
	 * isShowTemp (template sheet open), isShowTempList (template library open) and isExpansGroup
	 * (group overlay open) block tile clicks, deletes, long presses and editOk while an overlay is
	 * up.
	 */
	public boolean isShowTemp;
	public boolean isShowTempList;
	public boolean isExpansGroup;
	public boolean isEditing;
	/**
	 * While true, onGroupLongClick refuses to start editing. onReceiveData clears it when a reply
	 * ends the refresh.
	 */
	public boolean isPullRefreshing;

	public ElasticScrollView2 scrollView;
	public LinearLayout cateContainer;
	// 模板分类列表, 打开时不为null
	public PostsTemplateListLayout2 tempListLayout;
	public ExpansGroupLayout expansLayout;
	public DeskWorkLogic deskLogic;
	public LayoutInflater mInflater;
	/**
	 * Set just before delAnimation. For a group it is the group layout, whose tag is the head
	 * tile.
	 */
	public View delView;
	// 拖出分组的磁贴, 等待服务端分配新组id
	public BaseWordPosts postsGId0;
	// 待打开的网页
	public Bundle moveToWebBundle;

	private RelativeLayout desktopLayout;
	private View topLayout;
	private View topEditLayout;
	/**
	 * Read once in initArgs from ViewSize, and all coordinate math below uses these pixel values.
	 */
	private int postsWidth;
	private int postsHeight;
	private int screenWidth;
	private int screenHeight;
	private int cateTopHeight;
	private int cateHeight;
	private int workSpaceMargin;
	/**
	 * Fires once, off the main thread. It only posts a message, so the view work still runs on the
	 * main thread.
	 */
	private Timer loadingTimer;
	/**
	 * MessageFormat pattern in which {0} becomes the system name shown in the binding prompt.
	 */
	private String bindingTips = "前往配置{0}账号,确认继续么?";

	// 展开的分组
	private long expansGroupId;
	// 模板库添加磁贴的目标分类
	private BaseWordPosts tempCate;

	// 展开分组中或编辑桌面时的拖动
	private View dragView;
	/**
	 * A non-null dragView means a drag is in progress. dispatchTouchEvent consumes moves and the
	 * release while it is set, and both long-press handlers refuse to start a second drag.
	 */
	private BaseWordPosts dragPosts;
	/**
	 * Screen coordinates of the touch when the drag began. The last* pair below is updated on
	 * every touch event, so the long-press handlers know where the finger is without touch
	 * listeners of their own.
	 */
	private float dragStartRawX;
	private float dragStartRawY;
	private float lastRawX;
	private float lastRawY;

	@Override
	public void initView() {
		setContentView(R.layout.desk_main);
		mInflater = getLayoutInflater();
		// initArgs must run before DeskWorkLogic.getInstance below, which is handed the sizes it
		// reads, and before anything touches the maps it creates.
		initArgs();
		desktopLayout = (RelativeLayout) findViewById(R.id.desktop_layout);
		topLayout = findViewById(R.id.top_layout);
		topEditLayout = findViewById(R.id.top_edit_layout);
		scrollView = (ElasticScrollView2) findViewById(R.id.scroll);
		cateContainer = (LinearLayout) findViewById(R.id.container);
		scrollView.initView((LinearLayout) findViewById(R.id.scroll_inside));
		scrollView.setVerticalFadingEdgeEnabled(false);
		scrollView.setOnRefreshListener(new ElasticScrollView2.OnRefreshListener() {

			@Override
			public void onRefresh() {
				isPullRefreshing = true;
				// The refresh sends the same pair of requests as startup, but with
				// PULL_GET_ALL_POSTS. initReqCount is reset so both replies are counted afresh.
				initReqCount = 0;
				ApiClient.queryPushInfo(handler, QUERY_PUSH_POSTS, application.staffId,
						application.areaCode, "android",
						getString(R.string.DESKCFG_ACTION_QUERY_PUSH_INFO));
				ApiClient.getAllPosts(handler, PULL_GET_ALL_POSTS, application.staffId,
						application.areaCode, "android",
						getString(R.string.DESKCFG_ACTION_QUERY_PAGE_CONFIG));
			}
		});
		scrollView.setRefreshable(true);
		// The handler must exist before onCreate calls initData, which sends the first requests to
		// it.
		handler = new UniDeskHandler(this);
		deskLogic = DeskWorkLogic.getInstance(this, postsWidth, postsHeight,
				screenWidth, cateHeight, cateTopHeight);
	}

	@Override
	public void initData() {
		CommonUtil.showCommonProgressDialog(this, handler, "刷新数据", true);
		initReqCount = 0;
		// Three paths. A Uname stamped with today's date loads the desktop directly. Missing login
		// data logs out. Otherwise GET_UNAME renews Uname and its reply continues the load.
		// Example: unameTime from yesterday, with staffNumber, userName and detailAreaCode all
		// set, takes the third path.
		if (!StringUtils.isEmpty(application.Uname)
				&& DateUtil.getCurDate().equals(application.unameTime)) {
			ApiClient.queryPushInfo(handler, QUERY_PUSH_POSTS, application.staffId,
					application.areaCode, "android",
					getString(R.string.DESKCFG_ACTION_QUERY_PUSH_INFO));
			getAllPosts();
		} else if (StringUtils.isEmpty(application.staffNumber)
				|| StringUtils.isEmpty(application.userName)
				|| StringUtils.isEmpty(application.detailAreaCode)) {
			CommonUtil.closeCommonProgressDialog();
			logout();
			// Returning here skips the login log, so none is sent for a session being logged out.
			return;
		} else {
			// 鉴权信息过期, 应答(60008)后再加载桌面
			ApiClient.getUname(handler, GET_UNAME, application.staffNumber,
					application.userName, application.detailAreaCode,
					getString(R.string.UNIDESK_ACTION_GET_UNAME));
		}
		// The login log goes out on both remaining paths, independent of whether the desktop loads
		// now or after GET_UNAME.
		ApiClient.userLoginLog(handler, USER_LOGIN_LOG, application.staffId,
				application.areaCode, "android", Build.VERSION.RELEASE,
				application.versionCode, application.versionName, Build.MODEL,
				getString(R.string.UNIDESK_ACTION_USER_LOGIN_LOG), application.imei,
				application.ipAddr);
	}

	private void initArgs() {
		ViewSize viewSize = ViewSize.getInstance(this);
		screenWidth = viewSize.screenWidth;
		screenHeight = viewSize.screenHeight;
		postsWidth = viewSize.postsWidth;
		postsHeight = viewSize.postsHeight;
		cateTopHeight = viewSize.cateTopHeight;
		// 分类高度 = 标题栏 + 磁贴区域, 磁贴区域之外不再留白, 布局高度与坐标一致
		cateHeight = cateTopHeight;
		workSpaceMargin = getResources().getDimensionPixelSize(R.dimen.work_space_margin);
		// 分组磁贴按此宽度分屏(GrpViewGroup)
		SystemPreference.setInt(this, "screenWidth", screenWidth);

		// Every collection is created fresh per activity. ConcurrentHashMap rejects null values,
		// so every put into these maps needs a non-null tile or view.
		mPostsCate = new ArrayList<BaseWordPosts>();
		mPushPostsCate = new ArrayList<BaseWordPosts>();
		cateLayoutMap = new ConcurrentHashMap<Long, View>();
		mCatesHeightMap = new ConcurrentHashMap<Long, Integer>();
		mPostsMap = new ConcurrentHashMap<Long, ArrayList<BaseWordPosts>>();
		mPushPostsMap = new ConcurrentHashMap<Long, ArrayList<BaseWordPosts>>();
		postsLayoutMap = new ConcurrentHashMap<Long, View>();
		mGroupLayoutMap = new ConcurrentHashMap<Long, View>();
		mGroupListMap = new ConcurrentHashMap<Long, ArrayList<BaseWordPosts>>();
		taskListMap = new ConcurrentHashMap<Long, ArrayList<TaskEle>>();

		delCates = new ArrayList<BaseWordPosts>();
		updateCatesMap = new ConcurrentHashMap<Long, BaseWordPosts>();
		delInsts = new ArrayList<BaseWordPosts>();
		delRecommendInsts = new ArrayList<BaseWordPosts>();
		addInsts = new ArrayList<BaseWordPosts>();
		delGroupIdsMap = new ConcurrentHashMap<Long, Long>();
		updateGroupIdMapforDel = new ConcurrentHashMap<Long, BaseWordPosts>();
		updatePostsMap = new ConcurrentHashMap<Long, BaseWordPosts>();
		updatePostsForCateMap = new ConcurrentHashMap<Long, BaseWordPosts>();
		applyPushPostsMap = new ConcurrentHashMap<Long, BaseWordPosts>();
		memDragToGrpMap = new ConcurrentHashMap<Long, Long>();
	}

	/**
	 * 取全部分类(应答20001)
	 */
	public void getAllPosts() {
		ApiClient.getAllPosts(handler, GET_All_POSTS, application.staffId,
				application.areaCode, "android",
				getString(R.string.DESKCFG_ACTION_QUERY_PAGE_CONFIG));
	}

	/**
	 * 收到应答(或出错)时结束下拉刷新
	 */
	public void onReceiveData() {
		if (isPullRefreshing) {
			scrollView.onRefreshComplete();
			isPullRefreshing = false;
		}
	}

	/*************************************************
	 * 桌面初始化
	 *************************************************/

	/**
	 * 两个启动请求都应答后, 按分类排好坐标并建好分类布局, 磁贴经 INIT_POSTS 逐个分类加入
	 */
	public void initWorkspace() {
		onReceiveData();
		// 推荐分类排在最前
		mPostsCate.removeAll(mPushPostsCate);
		// The removeAll just above drops, by equals, recommended categories that the full list
		// also contains, so each appears exactly once, at the front.
		Collections.sort(mPostsCate);
		mPostsCate.addAll(0, mPushPostsCate);
		mPostsMap.putAll(mPushPostsMap);
		for (int i = 0; i < mPostsCate.size(); i++) {
			// index is reassigned to the merged position, so custom categories are offset by the
			// number of recommended ones. Example: with 2 recommended and 3 custom categories, the
			// custom ones get 2, 3 and 4.
			mPostsCate.get(i).index = i;
		}

		// View maps are emptied because every view is inflated again below. mGroupListMap and
		// mCatesHeightMap are left as they are.
		cateContainer.removeAllViews();
		cateLayoutMap.clear();
		postsLayoutMap.clear();
		mGroupLayoutMap.clear();
		taskListMap.clear();

		int startX = getResources().getDimensionPixelSize(R.dimen.drag_lay_pading_left);
		int lastEndY = 0;
		// Example: with cateTopHeight 40, a first category holding one normal tile of height 100
		// gets startY 0, its tile at 40 to 140, and endY 140. The next category then starts at
		// 140.
		for (BaseWordPosts cate : mPostsCate) {
			cate.startX = startX;
			cate.endX = screenWidth - getResources().getDimensionPixelSize(R.dimen.drag_lay_margin_right);
			cate.startY = lastEndY;
			if (!mPostsMap.containsKey(cate.postsId)) {
				mPostsMap.put(cate.postsId, new ArrayList<BaseWordPosts>());
			}
			ArrayList<BaseWordPosts> postsList = mPostsMap.get(cate.postsId);
			// Coordinates are computed before any view exists, so no update map and no animation
			// are used.
			refreshPostsPosition(cate, postsList, null, false);
			cate.endY = cate.startY + cateTopHeight + getPostsSpan(postsList);
			lastEndY = cate.endY;
			addCateLayout(cate);
		}
		resizeCateContainer();

		// Tiles are added through the handler, one message per category, so each category's views
		// are inflated in a later main-loop turn rather than all inside this call.
		for (BaseWordPosts cate : mPostsCate) {
			Message msg = Message.obtain();
			msg.what = INIT_POSTS;
			Bundle data = new Bundle();
			data.putSerializable("postsList", mPostsMap.get(cate.postsId));
			data.putSerializable("cate", cate);
			msg.setData(data);
			handler.sendMessage(msg);
		}
		// The 10-second timeout starts once all tile messages are queued.
		startLoadingTask();
	}

	/**
	 * 把一个分类的磁贴加入其布局, 分组磁贴由 DeskWorkLogic 建组
	 */
	public void initEachPosts(ArrayList<BaseWordPosts> postsList, BaseWordPosts cate) {
		// A message whose category view has since been removed is dropped.
		if (postsList == null || cate == null || !cateLayoutMap.containsKey(cate.postsId)) {
			return;
		}
		for (BaseWordPosts posts : postsList) {
			// time 4 marks a group head, and every other value is handled as a single tile.
			if (posts.time == 4) {
				addGroupLayout(posts, cate);
			} else {
				addPostsToLayout(posts, cate, 0, 0);
			}
		}
	}

	private void addGroupLayout(BaseWordPosts posts, BaseWordPosts cate) {
		// The group frame is built first, and the members are then added into it.
		deskLogic.addPostsGroupLayout(posts, cate, cate.postsId, 0, 0);
		ArrayList<BaseWordPosts> groupList = mGroupListMap.get(posts.groupId);
		if (groupList == null) {
			return;
		}
		// Sorting puts members in their saved order before postsIndex is rewritten to 0 to n-1.
		// Every member takes the head's rectangle.
		Collections.sort(groupList);
		for (int j = 0; j < groupList.size(); j++) {
			BaseWordPosts groupPosts = groupList.get(j);
			// 一个组员一屏
			groupPosts.postsIndex = j;
			groupPosts.col = 0;
			groupPosts.startX = posts.startX;
			groupPosts.endX = posts.endX;
			groupPosts.startY = posts.startY;
			groupPosts.endY = posts.endY;
			deskLogic.addPostsToGroupLayout(groupPosts, cate, cate.postsId, 0, 0, isEditing);
		}
	}

	/**
	 * 分类布局: 标题栏 + 磁贴容器, 点标题栏收起/展开分类; 编辑时标题栏上可从模板库添加磁贴、可删除(推荐分类除外)
	 */
	private View addCateLayout(final BaseWordPosts cate) {
		final View cateLayout = mInflater.inflate(R.layout.category, null);
		cateLayout.setTag(cate);
		TextView cateTitle = (TextView) cateLayout.findViewById(R.id.cate_title);
		cateTitle.setText(cate.title);
		cateLayout.findViewById(R.id.cate_top_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Membership in mCatesHeightMap marks a collapsed category, so this click toggles
				// between the two states.
				if (mCatesHeightMap.containsKey(cate.postsId)) {
					deskLogic.expansCate(cate);
				} else {
					deskLogic.packupCate(cate.index);
				}
				// DeskWorkLogic 给出的是 ViewGroup.LayoutParams, 分类容器是 LinearLayout
				cateLayout.setLayoutParams(new LinearLayout.LayoutParams(cateLayout.getLayoutParams()));
			}
		});
		View add = cateLayout.findViewById(R.id.img_post_add);
		// Recommended categories never show add or delete buttons, and changePostsStatus applies
		// the same rule when editing toggles.
		add.setVisibility(isEditing && !cate.isRecommend ? View.VISIBLE : View.GONE);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toAddPosts(cate);
			}
		});
		View delete = cateLayout.findViewById(R.id.delete);
		delete.setVisibility(isEditing && !cate.isRecommend ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<BaseWordPosts> postsList = mPostsMap.get(cate.postsId);
				String tipStr = (postsList != null && postsList.size() > 0) ? getString(R.string.del_cate_inst_tip)
						: getString(R.string.del_cate_tip);
				showDelConfirmDialog(tipStr, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The category layout itself goes through the delete animation. DEL_CATE
						// brings it back, and delCates reads the category from its tag.
						CommonUtil.deleteAnimation(UniDeskActivity.this, handler, cateLayout, DEL_CATE);
					}
				});
			}
		});
		cateLayoutMap.put(cate.postsId, cateLayout);
		// The height comes from the coordinates, not from the content. Example: a category
		// spanning 0 to 140 gets a 140 px tall view.
		cateContainer.addView(cateLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, cate.endY - cate.startY));
		return cateLayout;
	}

	private PostsViewGroup getPostsViewGroup(long cateId) {
		View cateLayout = cateLayoutMap.get(cateId);
		if (cateLayout == null) {
			return null;
		}
		// Child 0 is the category's inner LinearLayout and its child 1 is the tile container after
		// the header. Changing the nesting of R.layout.category breaks these casts.
		return (PostsViewGroup) ((LinearLayout) ((RelativeLayout) cateLayout).getChildAt(0)).getChildAt(1);
	}

	/**
	 * 单个(非分组)磁贴, 布局按 defShowUrl 选取, 与分组内磁贴相同
	 */
	private void addPostsToLayout(final BaseWordPosts newPosts, final BaseWordPosts parentCate,
			int onDragX, int onDragY) {
		PostsViewGroup group = getPostsViewGroup(parentCate.postsId);
		if (group == null) {
			return;
		}
		// Layout choice: "1" gives word_posts_1, any value containing http gives word_posts_2, "3"
		// gives word_posts_44, and anything else or empty gives word_posts_3, the only layout that
		// loads an icon.
		int resource = R.layout.word_posts_3;
		if (!StringUtils.isEmpty(newPosts.defShowUrl)) {
			if ("1".equals(newPosts.defShowUrl)) {
				resource = R.layout.word_posts_1;
			} else if (newPosts.defShowUrl.contains("http")) {
				resource = R.layout.word_posts_2;// 网页
			} else if ("3".equals(newPosts.defShowUrl)) {
				resource = R.layout.word_posts_44;
			}
		}
		final View view = mInflater.inflate(resource, null);
		view.setTag(newPosts);
		// The view takes the coordinate rectangle as its size, so the tile's coordinates must be
		// computed before this is called, as initWorkspace and addPostsLogic do.
		view.setLayoutParams(new ViewGroup.LayoutParams(newPosts.endX - newPosts.startX,
				newPosts.endY - newPosts.startY));
		// parentId and parentObj are set here, and delPosts, drops and drag-out use them later to
		// find the category.
		newPosts.parentId = parentCate.postsId;
		newPosts.parentObj = parentCate;

		LinearLayout iconDel = (LinearLayout) view.findViewById(R.id.ic_del);
		View postsContent = view.findViewById(R.id.posts_content);
		final ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
		loadingImg.setBackgroundResource(R.anim.loading);
		final AnimationDrawable animationDrawable = (AnimationDrawable) loadingImg.getBackground();
		// Starting the animation is posted to the view's queue, so it runs after the view has been
		// attached.
		loadingImg.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
			}
		});
		TextView postTitle = (TextView) view.findViewById(R.id.post_title);
		postTitle.setText(newPosts.title);
		if (!StringUtils.isEmpty(newPosts.bgColor)) {
			// bgColor is hex without '#', for example "FF8800". The same colour tints whichever of
			// the three value texts the chosen layout contains.
			int color = Color.parseColor("#" + newPosts.bgColor);
			postsContent.setBackgroundColor(color);
			int[] tvIds = { R.id.tv1, R.id.tv2, R.id.tv3 };
			for (int tvId : tvIds) {
				TextView tv = (TextView) view.findViewById(tvId);
				if (tv != null) {
					tv.setTextColor(color);
				}
			}
		}
		if (resource == R.layout.word_posts_3 && !StringUtils.isEmpty(newPosts.iconName)) {
			ImageView icon = (ImageView) view.findViewById(R.id.ic_posts);
			// The spinner of an icon tile is stopped in this callback whether or not the image
			// arrived. A null bitmap falls back to the app icon.
			ApiClient.loadImage(ServerInfo.ICON_URL + newPosts.iconName, icon,
					new ImageLoader.ImageLoaderCallback() {
						@Override
						public void callback(Bitmap bitmap, ImageView imageView) {
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							} else {
								imageView.setImageBitmap(BitmapFactory.decodeResource(
										CommonApplication.getInstance().getResources(), R.drawable.icon));
							}
							stopLoading(loadingImg);
						}
					});
		}
		iconDel.setVisibility(isEditing ? View.VISIBLE : View.GONE);
		iconDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored while an overlay is open, so a tile behind it cannot be deleted.
				if (isShowTemp || isShowTempList || isExpansGroup) {
					return;
				}
				showDelConfirmDialog(getString(R.string.del_inst_tip), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delView = view;
						// The pending list depends on the category. Removal from the desktop waits
						// until the animation reports back under DEL_POSTS with delView.
						if (parentCate.isRecommend) {
							delRecommendInsts.add(newPosts);
						} else {
							delInsts.add(newPosts);
						}
						delAnimation(DEL_POSTS);
					}
				});
			}
		});
		view.setClickable(true);
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (!isShowTemp && !isShowTempList && !isExpansGroup) {
					// Returning true consumes the long press, so no click follows it.
					return onGroupLongClick();
				}
				return false;
			}
		});
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isShowTemp && !isShowTempList && !isExpansGroup) {
					onGroupClick(newPosts, parentCate.isRecommend);
				}
			}
		});
		postsLayoutMap.put(newPosts.postsId, view);
		group.addView(view);
		// Only a drop point with both coordinates positive animates the tile from there into its
		// slot. Initial loads pass 0, 0.
		if (onDragX > 0 && onDragY > 0) {
			moveAnimation(view, onDragX - newPosts.startX, 0, onDragY - newPosts.startY, 0);
		}
		initPostsDataInGrp(newPosts, animationDrawable, loadingImg, resource);
	}

	/**
	 * 按磁贴的 paramFormat 查询其数值(待办数, 邮件数...), 应答由 UniDeskHandler 填入磁贴;
	 * 不查询时结束加载动画(带图标的 word_posts_3 在图标加载完后结束)
	 */
	public void initPostsDataInGrp(BaseWordPosts newPosts, AnimationDrawable animationDrawable,
			ImageView loadingImg, int resource) {
		boolean isQuery = false;
		if (!StringUtils.isEmpty(newPosts.paramFormat)) {
			SysAcctInfo acct;
			// paramFormat picks the query. 1 asks for the mail count when a stored account has a
			// sid. 2 asks for unread messages. 3 uses queryNtNum. 5 asks for the task count when
			// that account is stored. 6 asks for the to-do count. Any other number falls back to
			// serviceCode.
			switch (paramFormatOf(newPosts)) {
			case 1:
				// 邮件
				acct = DBManager.getInstance().qryAcctBySysId(1004, application.staffId);
				if (acct != null && acct.sid != null) {
					ApiClient.getMailNumRequest(handler, QUERY_MAIL_NUM, acct.sid, newPosts.postsId,
							getString(R.string.UNIDESK_ACTION_GET_MAIL_NUM));
					isQuery = true;
				}
				break;
			case 2:
				// 未读消息数
				ApiClient.queryMsgNum(handler, QUERY_MSG_NUM, application.Uname, newPosts.postsId,
						getString(R.string.UNIDESK_ACTION_GET_NO_READ_SUM));
				isQuery = true;
				break;
			case 3:
				ApiClient.queryNtNum(handler, QUERY_NT_NUM, application.staffId, newPosts.postsId,
						application.areaCode, getString(R.string.UNIDESK_ACTION_GET_NT_NUM));
				isQuery = true;
				break;
			case 5:
				acct = DBManager.getInstance().qryAcctBySysId(1002, application.staffId);
				if (acct != null) {
					ApiClient.queryWeAgentTaskNum(handler, QUERY_WEAGENT_NUM, acct.acctName,
							newPosts.postsId, getString(R.string.UNIDESK_GET_TASK_COUNT_BY_USERID));
					isQuery = true;
				}
				break;
			case 6:
				// 待办事宜
				ApiClient.queryTodoThingNum(handler, QUERY_TODO_NUM, application.Uname, "0,1", null, "1",
						newPosts.postsId, getString(R.string.UNIDESK_ACTION_QUERY_TASK_LIST_BY_PARAMS));
				isQuery = true;
				break;
			default:
				if (!StringUtils.isEmpty(newPosts.serviceCode)) {
					ApiClient.simpleGetNum(handler, GET_NUM, application.Uname, newPosts.serviceParam,
							newPosts.postsId, newPosts.serviceCode);
					isQuery = true;
				}
				break;
			}
		} else if (!StringUtils.isEmpty(newPosts.serviceCode)) {
			// Without paramFormat, serviceCode alone decides: defShowUrl "3" (the word_posts_44
			// layout) asks for the task list, and anything else asks for a single number.
			if ("3".equals(newPosts.defShowUrl)) {
				ApiClient.queryTaskList(handler, QUERY_TASK_LIST, application.Uname, "0,1", null, "3",
						newPosts.postsId, newPosts.serviceCode);
			} else {
				ApiClient.simpleGetNum(handler, GET_NUM, application.Uname, newPosts.serviceParam,
						newPosts.postsId, newPosts.serviceCode);
			}
			isQuery = true;
		}
		// The spinner stops now only when nothing was requested and no icon is loading. Otherwise
		// the reply, the icon callback or the 10-second timer stops it. Example: a web tile with
		// no serviceCode stops at once.
		if (!isQuery && !(resource == R.layout.word_posts_3 && !StringUtils.isEmpty(newPosts.iconName))) {
			animationDrawable.stop();
			stopLoading(loadingImg);
		}
	}

	/**
	 * paramFormat 作为类型编号; 轮播磁贴(defShowUrl 4)的 paramFormat 是图片列表, 按0(网页)处理
	 */
	private int paramFormatOf(BaseWordPosts posts) {
		try {
			// Example: "6" gives 6, while null, "" or an image list give 0 and so take the default
			// branch.
			return Integer.parseInt(posts.paramFormat);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void stopLoading(ImageView loadingImg) {
		// Both the drawable and any view animation are stopped before hiding, so finishLoadingTask
		// later sees the view as gone and skips it.
		if (loadingImg.getBackground() instanceof AnimationDrawable) {
			((AnimationDrawable) loadingImg.getBackground()).stop();
		}
		loadingImg.clearAnimation();
		loadingImg.setVisibility(View.GONE);
	}

	/**
	 * 数值查询10秒后仍未应答的磁贴由 FINISH_LOADING_TASK 结束加载动画
	 */
	private void startLoadingTask() {
		// Any earlier timer is cancelled first, so a refresh never leaves two timeouts pending.
		destroyLoadingTask();
		loadingTimer = new Timer();
		loadingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs off the main thread, so it only posts FINISH_LOADING_TASK and the
				// handler does the view work.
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
		destroyLoadingTask();
		// postsLayoutMap also holds group members, so their spinners stop too. Tiles whose reply
		// already stopped the spinner fail the visibility check.
		for (View view : postsLayoutMap.values()) {
			ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
			if (loadingImg != null && loadingImg.getVisibility() == View.VISIBLE) {
				stopLoading(loadingImg);
			}
		}
	}

	/*************************************************
	 * 坐标
	 *************************************************/

	/**
	 * 按顺序排好一个分类内磁贴的行列与坐标(与 DeskWorkLogic.addPostsGroupLogic 同一规则):
	 * 两个单行磁贴并排一行, 双行、分组、"41"磁贴独占一行。
	 * 
	 * @param updateMap
	 *            位置变了的磁贴记入此表, 可为null
	 * @param needAnimation
	 *            位置变了的磁贴从原位置移过去
	 */
	private void refreshPostsPosition(BaseWordPosts cate, ArrayList<BaseWordPosts> postsList,
			ConcurrentHashMap<Long, BaseWordPosts> updateMap, boolean needAnimation) {
		// The list is sorted in place, so callers see the new order afterwards.
		Collections.sort(postsList);
		BaseWordPosts lastPosts = null;
		for (int i = 0; i < postsList.size(); i++) {
			BaseWordPosts posts = postsList.get(i);
			int oldStartX = posts.startX;
			int oldStartY = posts.startY;
			if (i == 0) {
				posts.col = 0;
				posts.row = 0;
				posts.startY = cate.startY + cateTopHeight;
			} else {
				// Example: normal A, normal B, full-width C and normal D give A at row 0 col 0, B
				// at row 0 col 1 sharing A's startY, C at row 1 starting at B.endY +
				// workSpaceMargin, and D at row 2 col 0 because C fills its row.
				if (isWholeRow(lastPosts) || lastPosts.col == 1 || isWholeRow(posts)) {
					posts.col = 0;
					posts.row = lastPosts.row + 1;
				} else {
					posts.col = 1;
					posts.row = lastPosts.row;
				}
				if (posts.col == 1) {
					posts.startY = lastPosts.startY;
				} else {
					posts.startY = lastPosts.endY + workSpaceMargin;
				}
			}
			// Heights: "41" single tiles are half a postsHeight, groups are two, and everything
			// else, time 2 included, is one postsHeight.
			if (posts.time == 1 && "41".equals(posts.showSize)) {
				posts.endY = posts.startY + postsHeight / 2;
			} else if (posts.time == 4) {
				posts.endY = posts.startY + 2 * postsHeight;
			} else {
				posts.endY = posts.startY + postsHeight;
			}
			posts.startX = cate.startX + posts.col * (postsWidth + workSpaceMargin);
			if (isWholeRow(posts)) {
				// Full-width tiles span two columns plus the gap between them. Example: postsWidth
				// 150 and margin 10 give 310.
				posts.endX = posts.startX + 2 * postsWidth + workSpaceMargin;
			} else {
				posts.endX = posts.startX + postsWidth;
			}
			// Members copy the head's rectangle, keeping every member in its group's slot.
			if (posts.time == 4 && mGroupListMap.containsKey(posts.groupId)) {
				for (BaseWordPosts pInGrp : mGroupListMap.get(posts.groupId)) {
					pInGrp.startX = posts.startX;
					pInGrp.endX = posts.endX;
					pInGrp.startY = posts.startY;
					pInGrp.endY = posts.endY;
				}
			}
			// Only moved tiles are reported and animated. The animation runs from the old offset
			// to 0, so the view slides from its old place to the new one.
			if (oldStartX != posts.startX || oldStartY != posts.startY) {
				if (updateMap != null) {
					updateMap.put(posts.postsId, posts);
				}
				if (needAnimation) {
					View postsView = posts.time == 4 ? mGroupLayoutMap.get(posts.groupId)
							: postsLayoutMap.get(posts.postsId);
					if (postsView != null) {
						ViewGroup.LayoutParams lp = postsView.getLayoutParams();
						// Group layouts keep their own params, and only single tiles are resized
						// here.
						if (lp != null && posts.time != 4) {
							lp.width = posts.endX - posts.startX;
							lp.height = posts.endY - posts.startY;
							postsView.setLayoutParams(lp);
						}
						moveAnimation(postsView, oldStartX - posts.startX, 0, oldStartY - posts.startY, 0);
					}
				}
			}
			lastPosts = posts;
		}
	}

	/**
	 * 独占一行: 双行磁贴, 分组磁贴, 通栏半高("41")磁贴
	 */
	private boolean isWholeRow(BaseWordPosts posts) {
		return posts.time == 2 || posts.time == 4 || (posts.time == 1 && "41".equals(posts.showSize));
	}

	/**
	 * 排好序的磁贴从第一个顶边到最后一个底边的高度
	 */
	private int getPostsSpan(ArrayList<BaseWordPosts> postsList) {
		if (postsList == null || postsList.size() < 1) {
			return 0;
		}
		Collections.sort(postsList);
		// Sorting keeps the first and last elements at the top and bottom. Example: tiles from 40
		// to 140 and from 150 to 250 give a span of 210.
		return postsList.get(postsList.size() - 1).endY - postsList.get(0).startY;
	}

	/**
	 * 按磁贴重算分类高度, 再把其后的分类依次接上
	 */
	private void resizeCate(BaseWordPosts cate) {
		int span = getPostsSpan(mPostsMap.get(cate.postsId));
		cate.endY = cate.startY + cateTopHeight + span;
		View cateLayout = cateLayoutMap.get(cate.postsId);
		if (cateLayout != null) {
			ViewGroup.LayoutParams lp = cateLayout.getLayoutParams();
			// cateHeight equals cateTopHeight, so the view height matches endY - startY from the
			// coordinates.
			lp.height = cateHeight + span;
			cateLayout.setLayoutParams(lp);
		}
		// This category's endY changed, so the categories below must shift.
		restackCates();
	}

	/**
	 * 分类依次相接: 第一个在0, 其余从上一个的 endY 开始, 坐标变了的分类其磁贴一起移动
	 */
	private void restackCates() {
		Collections.sort(mPostsCate);
		int lastEndY = 0;
		for (BaseWordPosts cate : mPostsCate) {
			// Only categories whose start moved are shifted, and each keeps its height. Example:
			// if the first category grows from 140 to 250, the second moves from 140 to 250 and
			// its tiles move down by 110.
			if (cate.startY != lastEndY) {
				int height = cate.endY - cate.startY;
				cate.startY = lastEndY;
				cate.endY = cate.startY + height;
				invalidatePostsCoordIfCateCoordChanged(cate.postsId);
			}
			lastEndY = cate.endY;
		}
		resizeCateContainer();
	}

	private void resizeCateContainer() {
		// The cast assumes cateContainer sits directly in a LinearLayout.
		LinearLayout.LayoutParams cateLp = (LinearLayout.LayoutParams) cateContainer.getLayoutParams();
		if (mPostsCate.size() > 0) {
			// The stack height plus one extra cateHeight. Example: categories from 0 to 500 with
			// cateHeight 40 give 540.
			cateLp.height = mPostsCate.get(mPostsCate.size() - 1).endY - mPostsCate.get(0).startY
					+ cateHeight;
		} else {
			cateLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		cateContainer.setLayoutParams(cateLp);
		cateContainer.requestLayout();
	}

	/**
	 * 分类坐标变了后, 其磁贴(及分组组员)随分类平移, 第一个磁贴仍在标题栏下
	 */
	public void invalidatePostsCoordIfCateCoordChanged(long cateId) {
		BaseWordPosts cate = findCate(cateId);
		ArrayList<BaseWordPosts> postsList = mPostsMap.get(cateId);
		if (cate == null || postsList == null || postsList.size() < 1) {
			return;
		}
		Collections.sort(postsList);
		// delta is how far the first tile sits from the row just below the header. Every tile
		// moves by the same amount, so the arrangement inside the category is kept. Only
		// coordinates change here.
		int delta = cate.startY + cateTopHeight - postsList.get(0).startY;
		if (delta == 0) {
			return;
		}
		for (BaseWordPosts posts : postsList) {
			posts.startY += delta;
			posts.endY += delta;
			if (posts.time == 4 && mGroupListMap.containsKey(posts.groupId)) {
				for (BaseWordPosts pInGrp : mGroupListMap.get(posts.groupId)) {
					pInGrp.startY = posts.startY;
					pInGrp.endY = posts.endY;
				}
			}
		}
	}

	private BaseWordPosts findCate(long cateId) {
		// Linear scan that returns null for an unknown id, which every caller checks.
		for (BaseWordPosts cate : mPostsCate) {
			if (cate.postsId == cateId) {
				return cate;
			}
		}
		return null;
	}

	/*************************************************
	 * 添加, 删除
	 *************************************************/

	/**
	 * 新分类加在最后
	 */
	public void addCateLogic(BaseWordPosts cate) {
		Collections.sort(mPostsCate);
		cate.startX = getResources().getDimensionPixelSize(R.dimen.drag_lay_pading_left);
		cate.endX = screenWidth - getResources().getDimensionPixelSize(R.dimen.drag_lay_margin_right);
		// A new category starts right after the last one and is only header-high until tiles
		// arrive. Its index is the old size, so it sorts last.
		cate.startY = mPostsCate.size() > 0 ? mPostsCate.get(mPostsCate.size() - 1).endY : 0;
		cate.endY = cate.startY + cateTopHeight;
		cate.index = mPostsCate.size();
		mPostsCate.add(cate);
		if (!mPostsMap.containsKey(cate.postsId)) {
			mPostsMap.put(cate.postsId, new ArrayList<BaseWordPosts>());
		}
		addCateLayout(cate);
		resizeCateContainer();
	}

	/**
	 * 新的单个磁贴加在分类最前, 其余磁贴后移
	 */
	public void addPostsLogic(BaseWordPosts newPosts, long cateId, int onDragX, int onDragY) {
		BaseWordPosts parentCate = findCate(cateId);
		if (parentCate == null) {
			return;
		}
		if (!mPostsMap.containsKey(cateId)) {
			mPostsMap.put(cateId, new ArrayList<BaseWordPosts>());
		}
		ArrayList<BaseWordPosts> postsList = mPostsMap.get(cateId);
		Collections.sort(postsList);
		// The new tile takes the first tile's index and the others shift up by one, so it sorts
		// first. Example: indexes 3, 4, 5 become 3 for the new tile, then 4, 5, 6.
		newPosts.index = postsList.size() > 0 ? postsList.get(0).index : 0;
		postsList.add(0, newPosts);
		for (int i = 1; i < postsList.size(); i++) {
			postsList.get(i).index++;
		}
		// Index and position changes of the existing tiles are queued only in custom categories.
		refreshPostsPosition(parentCate, postsList, parentCate.isRecommend ? null : updatePostsMap, true);
		// The new tile is never sent as an in-category update; the add request or the maps set by
		// endDeskDrag carry it.
		updatePostsMap.remove(newPosts.postsId);
		addPostsToLayout(newPosts, parentCate, onDragX, onDragY);
		// resizeCate grows the category and restacks those below it.
		resizeCate(parentCate);
	}

	/**
	 * 编辑栏的"+": 输入名称添加分类(应答20002), 加在最后
	 */
	public void toAddCate(View view) {
		if (isShowTemp || isShowTempList || isExpansGroup) {
			return;
		}
		View addView = mInflater.inflate(R.layout.add_category_dialog, null);
		final EditText nameEdit = (EditText) addView.findViewById(R.id.edit_cate_name);
		final Dialog dialog = CommonUtil.showDialog(this, addView,
				screenWidth - getResources().getDimensionPixelSize(R.dimen.dialog_margin) * 2,
				DensityUtil.dip2px(ctx, 140));
		addView.findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString().trim();
				if (StringUtils.isEmpty(name)) {
					CommonUtil.showMessage(ctx, getString(R.string.add_new_cate_hint));
					return;
				}
				dialog.dismiss();
				// sortNum counts custom categories only. Example: 2 recommended and 3 custom give
				// sortNum 3, sent both as "3,0" and as 3.
				int sortNum = mPostsCate.size() - mPushPostsCate.size();
				CommonUtil.showCommonProgressDialog(UniDeskActivity.this, handler, "添加分类", false);
				ApiClient.addCategory(handler, ADD_CATEGORY, application.staffId, application.areaCode, "android",
						new Gson().toJson(new AddCategory(name, sortNum + ",0", sortNum)),
						getString(R.string.DESKCFG_ACTION_ADD_CATEGORY));
			}
		});
		addView.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 分类标题栏的"+": 模板库(模板类型应答40001), 选类型(60002)或搜索(50005)后列出模板,
	 * 点中的模板作为磁贴加到该分类最前(应答20005)
	 */
	private void toAddPosts(BaseWordPosts cate) {
		if (isShowTemp || isShowTempList || isExpansGroup) {
			return;
		}
		// Remembers the target category through the several round trips before a template is
		// picked.
		tempCate = cate;
		tempListLayout = new PostsTemplateListLayout2(this, null, new TemplateListCallback2() {

			@Override
			public void onTemplateItemSelected(TemplateType tempType) {
				CommonUtil.showCommonProgressDialog(UniDeskActivity.this, handler, "努力加载中", false);
				ApiClient.getTemplateListByTempId(handler, GET_TEMP_LIST_BY_TEMP_ID, application.staffId,
						"android", application.areaCode, String.valueOf(tempType.tempTypeId),
						tempType.funcIdsForNew, getString(R.string.DESKCFG_ACTION_QUERY_TEMP_WITH_INST_TYPE));
			}

			@Override
			public void exitTemplate() {
				exitTemplateList();
			}

			@Override
			public void searchTemplate(String keyWord) {
				CommonUtil.showCommonProgressDialog(UniDeskActivity.this, handler, "搜索", false);
				ApiClient.searchFuncTemp(handler, SEARCH_FUNC_TEMP, application.staffId, application.areaCode,
						"android", keyWord, getString(R.string.DESKCFG_ACTION_SEARCH_FUNC_TEMP));
			}

			@Override
			public void onSearchTemplateSuccess(List<DeskTopFuncTmp> templates) {
				showTemplates(templates);
			}
		});
		desktopLayout.addView(tempListLayout, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Set before the request, so desktop taps are ignored while the library loads.
		isShowTempList = true;
		CommonUtil.showCommonProgressDialog(this, handler, "努力加载中", false);
		ApiClient.getTemplateType(handler, GET_TEMPLATE_LIST, application.staffId, "android",
				application.areaCode, getString(R.string.DESKCFG_ACTION_QUERY_ALL_TEMP_TYPE));
	}

	private void exitTemplateList() {
		desktopLayout.removeView(tempListLayout);
		isShowTempList = false;
		tempListLayout = null;
	}

	/**
	 * 从底部弹出的模板列表, 有多个实例类型的模板取第一个
	 */
	private void showTemplates(List<DeskTopFuncTmp> templates) {
		final ArrayList<BaseWordPosts> temps = new ArrayList<BaseWordPosts>();
		ArrayList<String> names = new ArrayList<String>();
		for (DeskTopFuncTmp t : templates) {
			// The icon name is built as funcId plus ".png".
			BaseWordPosts temp = new BaseWordPosts(0, 1, 0, 0, 0, 0, t.bgColor, 0, t.funcName, t.funcDesc, 0,
					t.paramFormat, t.clickUrl, t.funcId + ".png", t.defShowUrl, t.funcId, t.showSize, t.showSize,
					"", 0, null, null, t.clientUri, t.funcName, t.bindAccountServiceCode,
					t.appDownloadAddressAndroid, t.isRepeat);
			// When present, the first instance type overrides serviceCode, insttypeId and
			// serviceParam. Its name and click URL override the template's own only when they are
			// not empty.
			if (t.reInstType != null && t.reInstType.size() > 0) {
				ReInstType type = t.reInstType.get(0);
				if (!StringUtils.isEmpty(type.insttypeName)) {
					temp.title = type.insttypeName;
				}
				if (!StringUtils.isEmpty(type.clickUrl)) {
					temp.clickUrl = type.clickUrl;
				}
				temp.serviceCode = type.serviceCode;
				temp.insttypeId = type.insttypeId;
				temp.serviceParam = type.serviceParam;
			}
			temps.add(temp);
			names.add(temp.title);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_text_item, R.id.text_name, names));
		final Dialog dialog = CommonUtil.showSheetDialog(this, list);
		// The flag stays true until the sheet is dismissed by any route, picked or cancelled.
		isShowTemp = true;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				isShowTemp = false;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// Both the sheet and the library close before sending, so no overlay flag makes
				// the later editOk return early.
				exitTemplateList();
				sendAddPostsRequest(temps.get(position), tempCate);
			}
		});
	}

	/**
	 * 添加磁贴: 待添加的磁贴放入 addInsts, 应答(20005)时取出
	 */
	private void sendAddPostsRequest(BaseWordPosts posts, BaseWordPosts cate) {
		// Cleared first so the list holds exactly the tile awaiting this reply. A second add
		// before the reply replaces it.
		addInsts.clear();
		addInsts.add(posts);
		CommonUtil.showCommonProgressDialog(this, handler, "添加磁贴", false);
		Gson gson = new Gson();
		// The tile's index is sent with the instance, and the category's id, title and index go
		// alongside it.
		StrInst inst = new StrInst(posts.realShowSize, posts.clickUrl, posts.serviceCode, posts.bgColor,
				posts.funcId, "", "", posts.index, posts.defShowUrl, posts.insttypeId, posts.clientUri,
				posts.bindAccountServiceCode, posts.appDownloadAddress);
		ApiClient.addGroupInst(handler, ADD_GROUP_INST, application.staffId, "android", application.areaCode,
				gson.toJson(new CategoryContent(cate.postsId, cate.title, cate.index)), gson.toJson(inst),
				"{\"groupName\":\"\"}", getString(R.string.DESKCFG_ACTION_ADD_GROUP_INST));
	}

	/**
	 * 删除动画: 动画结束后把 delView 以 what 发回 handler
	 */
	public void delAnimation(int what) {
		CommonUtil.deleteAnimation(this, handler, delView, what);
	}

	public void moveAnimation(View view, int fromX, int toX, int fromY, int toY) {
		CommonUtil.moveAnimation(view, fromX, toX, fromY, toY);
	}

	/**
	 * 删除一个磁贴或一个分组(view 的tag为磁贴, 分组为组首), 其后的磁贴依次前移
	 */
	public void delPosts(View view) {
		BaseWordPosts removeObj = (BaseWordPosts) view.getTag();
		BaseWordPosts cate = findCate(removeObj.parentId);
		if (cate == null) {
			return;
		}
		ArrayList<BaseWordPosts> postsList = mPostsMap.get(cate.postsId);
		ConcurrentHashMap<Long, BaseWordPosts> updateMap = cate.isRecommend ? null : updatePostsMap;
		if (postsList != null) {
			Collections.sort(postsList);
			// Walking from the end, each later tile takes the index of the one before it, read
			// before that one is changed. Example: indexes 2, 3, 4, 5 with 3 removed leave 2, 3,
			// 4.
			int pos = postsList.indexOf(removeObj);
			// 排在其后的磁贴取前一个的序号
			for (int i = postsList.size() - 1; pos > -1 && i > pos; i--) {
				BaseWordPosts tmpPosts = postsList.get(i);
				tmpPosts.index = postsList.get(i - 1).index;
				if (updateMap != null) {
					updateMap.put(tmpPosts.postsId, tmpPosts);
				}
			}
		}
		// View and data go first, and the survivors are re-laid out after. reFillPostsContainer's
		// second remove of the same object finds nothing.
		invalidatePostsEnd(cate.postsId, removeObj);
		reFillPostsContainer(cate, updateMap, removeObj, 0, 0);
		// A deleted tile must not also be sent as an update, so it leaves both update maps.
		updatePostsMap.remove(removeObj.postsId);
		updatePostsForCateMap.remove(removeObj.postsId);
	}

	/**
	 * 移走磁贴(或分组)的View和数据
	 */
	public void invalidatePostsEnd(long cateId, BaseWordPosts removeObj) {
		PostsViewGroup group = getPostsViewGroup(cateId);
		if (removeObj != null) {
			View removeView;
			// A group head's view is the group layout in mGroupLayoutMap, not a tile view, and
			// every member's view entry goes with it.
			if (removeObj.time == 4) {
				removeView = mGroupLayoutMap.remove(removeObj.groupId);
				ArrayList<BaseWordPosts> groupList = mGroupListMap.remove(removeObj.groupId);
				if (groupList != null) {
					for (BaseWordPosts gp : groupList) {
						postsLayoutMap.remove(gp.postsId);
					}
				}
			} else {
				removeView = postsLayoutMap.get(removeObj.postsId);
			}
			postsLayoutMap.remove(removeObj.postsId);
			if (group != null && removeView != null) {
				group.removeView(removeView);
			}
			ArrayList<BaseWordPosts> postsList = mPostsMap.get(cateId);
			if (postsList != null) {
				postsList.remove(removeObj);
			}
		}
		if (group != null) {
			group.requestLayout();
		}
	}

	/**
	 * 分类中移走 removeObj 后, 重排余下磁贴并调整分类高度
	 * 
	 * @param updateMap
	 *            位置变了的磁贴记入此表, 可为null(推荐分类)
	 * @param x
	 *            removeObj 被拖到的位置, 它已离开本分类, 不参与重排
	 */
	public void reFillPostsContainer(BaseWordPosts cate, Map<Long, BaseWordPosts> updateMap,
			BaseWordPosts removeObj, int x, int y) {
		if (cate == null) {
			return;
		}
		ArrayList<BaseWordPosts> postsList = mPostsMap.get(cate.postsId);
		if (postsList == null) {
			return;
		}
		if (removeObj != null) {
			postsList.remove(removeObj);
		}
		// Changes are collected in a fresh map and copied only when updateMap is given, so
		// recommended categories still animate without queuing updates.
		ConcurrentHashMap<Long, BaseWordPosts> changed = new ConcurrentHashMap<Long, BaseWordPosts>();
		refreshPostsPosition(cate, postsList, changed, true);
		if (updateMap != null) {
			updateMap.putAll(changed);
		}
		resizeCate(cate);
		PostsViewGroup group = getPostsViewGroup(cate.postsId);
		if (group != null) {
			group.requestLayout();
		}
	}

	/**
	 * 删除分类(删除动画结束后), 其磁贴随分类一起删除, 其后的分类序号前移
	 */
	public void delCates(View cateView) {
		BaseWordPosts cate = (BaseWordPosts) cateView.getTag();
		// Recommended categories are removed locally only, and only custom ones are queued for
		// deletion.
		if (!cate.isRecommend) {
			delCates.add(cate);
		}
		updateCatesMap.remove(cate.postsId);
		// Every pending change for the category's tiles and groups is dropped, so editOk sends
		// nothing for tiles of a deleted category.
		ArrayList<BaseWordPosts> postsList = mPostsMap.remove(cate.postsId);
		if (postsList != null) {
			for (BaseWordPosts posts : postsList) {
				if (posts.time == 4) {
					mGroupLayoutMap.remove(posts.groupId);
					ArrayList<BaseWordPosts> groupList = mGroupListMap.remove(posts.groupId);
					if (groupList != null) {
						for (BaseWordPosts gp : groupList) {
							postsLayoutMap.remove(gp.postsId);
							updateGroupIdMapforDel.remove(gp.postsId);
						}
					}
					delGroupIdsMap.remove(posts.postsId);
				}
				postsLayoutMap.remove(posts.postsId);
				updatePostsMap.remove(posts.postsId);
				updatePostsForCateMap.remove(posts.postsId);
				delInsts.remove(posts);
			}
		}
		Collections.sort(mPostsCate);
		int pos = mPostsCate.indexOf(cate);
		// Later categories move their index down by one, and custom ones are queued as updates.
		// Example: indexes 0 to 4 with 2 deleted leave 0, 1, 2, 3.
		for (int i = pos + 1; pos > -1 && i < mPostsCate.size(); i++) {
			BaseWordPosts tmpCate = mPostsCate.get(i);
			tmpCate.index--;
			if (!tmpCate.isRecommend) {
				updateCatesMap.put(tmpCate.postsId, tmpCate);
			}
		}
		mPostsCate.remove(cate);
		mPushPostsCate.remove(cate);
		cateLayoutMap.remove(cate.postsId);
		mCatesHeightMap.remove(cate.postsId);
		cateContainer.removeView(cateView);
		// restackCates closes the gap left by the removed view.
		restackCates();
	}

	/*************************************************
	 * 编辑
	 *************************************************/

	/**
	 * 长按磁贴进入编辑状态(显示删除按钮, 停用下拉刷新), 并开始拖动手指下的磁贴
	 */
	public boolean onGroupLongClick() {
		// Refused during a pull refresh or while another drag is active.
		if (isPullRefreshing || dragView != null) {
			return false;
		}
		int[] at = new int[2];
		// Subtracting the container's screen position turns the raw touch into the desktop
		// coordinates stored in BaseWordPosts. Example: a touch at y 600 with the container at 200
		// on screen tests y 400.
		cateContainer.getLocationOnScreen(at);
		BaseWordPosts posts = postsAt((int) lastRawX - at[0], (int) lastRawY - at[1]);
		// The first long press switches into edit mode, and the same press also starts dragging
		// when a tile is under the finger.
		if (!isEditing) {
			isEditing = true;
			topLayout.setVisibility(View.GONE);
			topEditLayout.setVisibility(View.VISIBLE);
			scrollView.setRefreshable(false);
			changePostsStatus(View.VISIBLE);
		}
		if (posts != null) {
			// A group head drags its whole group layout. The loop below turns clipping off from
			// the category's inner LinearLayout up to and including cateContainer, and it relies
			// on cateContainer's parent being an ancestor of the tile.
			dragView = posts.time == 4 ? mGroupLayoutMap.get(posts.groupId) : postsLayoutMap.get(posts.postsId);
			dragPosts = posts;
			dragStartRawX = lastRawX;
			dragStartRawY = lastRawY;
			// 拖动的磁贴可画到所在分类之外
			for (ViewParent p = dragView.getParent().getParent(); p != cateContainer.getParent(); p = p.getParent()) {
				((ViewGroup) p).setClipChildren(false);
			}
			// bringToFront draws the tile above its siblings during the move.
			dragView.bringToFront();
		}
		return true;
	}

	/**
	 * 桌面坐标(x, y)处的磁贴(分组为组首), 收起的分类除外
	 */
	private BaseWordPosts postsAt(int x, int y) {
		for (BaseWordPosts cate : mPostsCate) {
			ArrayList<BaseWordPosts> postsList = mPostsMap.get(cate.postsId);
			// Bounds are half-open, so a point on a shared edge matches only one tile. Collapsed
			// categories are skipped.
			for (int i = 0; postsList != null && !mCatesHeightMap.containsKey(cate.postsId) && i < postsList.size(); i++) {
				BaseWordPosts posts = postsList.get(i);
				if (posts.startX <= x && x < posts.endX && posts.startY <= y && y < posts.endY) {
					return posts;
				}
			}
		}
		return null;
	}

	/**
	 * 松手: 单个的分组磁贴落在同分类的另一个分组磁贴上时并入该组(至多4个);
	 * 非分组磁贴落在另一个(未收起的)自定义分类里时移到该分类最前(推荐磁贴在"确定"时采纳); 否则回到原位
	 */
	private void endDeskDrag() {
		// The drag state is cleared first, so later touches are dispatched normally whichever
		// branch runs.
		View view = dragView;
		BaseWordPosts posts = dragPosts;
		dragView = null;
		dragPosts = null;
		int dx = (int) (lastRawX - dragStartRawX);
		int dy = (int) (lastRawY - dragStartRawY);
		view.setTranslationX(0);
		view.setTranslationY(0);
		// The drop rectangle is the tile's rectangle shifted by the finger's travel, and its
		// centre picks the target. Example: a tile at (10, 40) to (160, 140) dragged by (0, 300)
		// has its centre at (85, 390).
		int x = posts.startX + dx;
		int y = posts.startY + dy;
		int centerY = y + (posts.endY - posts.startY) / 2;
		BaseWordPosts target = postsAt(x + (posts.endX - posts.startX) / 2, centerY);
		BaseWordPosts cate = null;
		// The category containing the centre's y wins. A point below the last category leaves cate
		// null.
		for (BaseWordPosts tmpCate : mPostsCate) {
			if (tmpCate.startY <= centerY && centerY < tmpCate.endY) {
				cate = tmpCate;
			}
		}
		// A merge needs a different group head in the same custom category and a dragged group of
		// exactly one member. The old group id is remembered so a drag-out in this edit can return
		// the tile there.
		if (target != null && target.postsId != posts.postsId && target.parentId == posts.parentId
				&& posts.time == 4 && target.time == 4 && !cate.isRecommend
				&& mGroupListMap.get(posts.groupId).size() == 1) {
			if (mGroupListMap.get(target.groupId).size() < 4) {
				memDragToGrpMap.put(posts.postsId, posts.groupId);
				deskLogic.dragPostsToGroup(posts, target, cate, x, y);
				return;
			}
			CommonUtil.showMessage(ctx, "已达到分组的上限");
		} else if (cate != null && cate.postsId != posts.parentId && !cate.isRecommend && posts.time != 4
				&& !mCatesHeightMap.containsKey(cate.postsId)) {
			BaseWordPosts oldCate = findCate(posts.parentId);
			// The tile leaves its old category first. It is then queued for sync according to
			// where it came from and added at the front of the new category, sliding from the drop
			// point.
			delPosts(view);
			(oldCate.isRecommend ? applyPushPostsMap : updatePostsForCateMap).put(posts.postsId, posts);
			addPostsLogic(posts, cate.postsId, x, y);
			return;
		}
		// Anything else slides the tile back from the drop offset to its own slot.
		moveAnimation(view, dx, 0, dy, 0);
	}

	private void changePostsStatus(int status) {
		for (View postsView : postsLayoutMap.values()) {
			View iconDel = postsView.findViewById(R.id.ic_del);
			if (iconDel != null) {
				iconDel.setVisibility(status);
			}
		}
		for (View cateLayout : cateLayoutMap.values()) {
			BaseWordPosts cate = (BaseWordPosts) cateLayout.getTag();
			int cateStatus = status == View.VISIBLE && !cate.isRecommend ? View.VISIBLE : View.GONE;
			cateLayout.findViewById(R.id.delete).setVisibility(cateStatus);
			cateLayout.findViewById(R.id.img_post_add).setVisibility(cateStatus);
		}
	}

	private void editEnd() {
		isEditing = false;
		// memDragToGrpMap is meaningful only within one edit, so it is emptied here.
		memDragToGrpMap.clear();
		topEditLayout.setVisibility(View.GONE);
		topLayout.setVisibility(View.VISIBLE);
		scrollView.setRefreshable(true);
		changePostsStatus(View.GONE);
	}

	/**
	 * 完成编辑(布局中的"完成", 或添加/移动后由 handler 调用): 提交所有待提交的改动
	 */
	public void editOk(View view) {
		if (isShowTemp || isShowTempList || isExpansGroup) {
			return;
		}
		Gson gson = new GsonBuilder().create();
		if (applyPushPostsMap.size() > 0) {
			// 移到自定义分类的推荐磁贴先采纳, 应答(50008)后再提交其余改动; 采纳后又删掉的只记推送日志
			ArrayList<ArrGroupParam> arrGroup = new ArrayList<ArrGroupParam>();
			for (BaseWordPosts applyPosts : applyPushPostsMap.values()) {
				// remove returns true only when the adopted tile was also deleted. Such a tile
				// moves to delRecommendInsts instead of being applied.
				if (delInsts.remove(applyPosts)) {
					delRecommendInsts.add(applyPosts);
					continue;
				}
				ArrGroupParam param = new ArrGroupParam(applyPosts.parentId, null, applyPosts.groupId,
						applyPosts.postsId, null);
				param.funcTmpInstList = new ArrayList<FuncTmpInst>();
				// An empty insttypeId is sent as "-1".
				param.funcTmpInstList.add(new FuncTmpInst(applyPosts.showSize, applyPosts.groupId, null,
						StringUtils.isEmpty(applyPosts.insttypeId) ? "-1" : applyPosts.insttypeId, applyPosts.title,
						applyPosts.postsId, applyPosts.serviceCode, applyPosts.funcId, null, applyPosts.index,
						applyPosts.clientUri, applyPosts.bindAccountServiceCode, applyPosts.appDownloadAddress));
				arrGroup.add(param);
			}
			if (arrGroup.size() > 0) {
				CommonUtil.showCommonProgressDialog(this, handler, "同步数据", true);
				ApiClient.applyPush(handler, APPLY_PUSH, application.staffId, application.areaCode, "android",
						gson.toJson(arrGroup), getString(R.string.DESKCFG_ACTION_APPLY_PUSH_INFO));
				// applyPushPostsMap is not cleared on this path, so it must be emptied while the
				// reply is handled, or the next editOk takes this branch again.
				return;
			}
			// Reached when every adopted tile was also deleted, leaving nothing to apply.
			applyPushPostsMap.clear();
		}
		// Edit mode ends before the requests go out, so the normal view returns while they are in
		// flight.
		editEnd();
		boolean isHasChanged = false;
		if (delCates.size() > 0) {
			ArrayList<DelCategory> arrCategoryForDelete = new ArrayList<DelCategory>();
			for (BaseWordPosts delCate : delCates) {
				arrCategoryForDelete.add(new DelCategory(delCate.postsId));
				// Updates for deleted categories are dropped, and only the delete is sent.
				updateCatesMap.remove(delCate.postsId);
			}
			// Each flag is cleared just before its request is sent, and editOkSucess waits for it
			// to turn true again.
			delCateEnd = false;
			isHasChanged = true;
			ApiClient.updateOrDelCFG(handler, DEL_CATE_CFG, application.staffId, application.areaCode,
					"android", gson.toJson(arrCategoryForDelete), null, null, null, null, null,
					getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
		}
		if (updateCatesMap.size() > 0) {
			ArrayList<CategoryContent> arrCategoryForUpdate = new ArrayList<CategoryContent>();
			for (BaseWordPosts updateCate : updateCatesMap.values()) {
				arrCategoryForUpdate.add(new CategoryContent(updateCate.postsId, updateCate.title,
						updateCate.index));
			}
			updateCateEnd = false;
			isHasChanged = true;
			ApiClient.updateOrDelCFG(handler, UPDATE_CATE_CFG, application.staffId, application.areaCode,
					"android", null, gson.toJson(arrCategoryForUpdate), null, null, null, null,
					getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
		}
		if (delInsts.size() > 0) {
			ArrayList<DelInst> arrInstForDelete = new ArrayList<DelInst>();
			for (BaseWordPosts delInst : delInsts) {
				arrInstForDelete.add(new DelInst(delInst.postsId));
				// Deleted instances are taken out of every update map, so no other request touches
				// them.
				updatePostsMap.remove(delInst.postsId);
				updatePostsForCateMap.remove(delInst.postsId);
				updateGroupIdMapforDel.remove(delInst.postsId);
			}
			delInstEnd = false;
			isHasChanged = true;
			ApiClient.updateOrDelCFG(handler, DEL_INST, application.staffId, application.areaCode,
					"android", null, null, null, null, gson.toJson(arrInstForDelete), null,
					getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
		}
		if (updatePostsMap.size() > 0) {
			updateInstInEnd = false;
			isHasChanged = true;
			// Sent with index, because toPostsInstList gets false.
			ApiClient.updateOrDelCFG(handler, UPDATE_INST_INSIDE, application.staffId, application.areaCode,
					"android", null, null, null, gson.toJson(toPostsInstList(updatePostsMap.values(), false)),
					null, null, getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
		}
		if (updatePostsForCateMap.size() > 0) {
			updateInstOutEnd = false;
			isHasChanged = true;
			// Tiles moved between categories carry their new category as parentId.
			ApiClient.updateOrDelCFG(handler, UPDATE_INST_OUTSIDE, application.staffId, application.areaCode,
					"android", null, null, null,
					gson.toJson(toPostsInstList(updatePostsForCateMap.values(), false)), null, null,
					getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
		}
		if (updateGroupIdMapforDel.size() > 0) {
			updateGroupIdMapEnd = false;
			isHasChanged = true;
			// Member order inside groups, sent with postsIndex.
			ApiClient.updateOrDelCFG(handler, UPDATE_OR_DEL_CFG, application.staffId, application.areaCode,
					"android", null, null, null, null, null,
					gson.toJson(toPostsInstList(updateGroupIdMapforDel.values(), true)),
					getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
		}
		if (delGroupIdsMap.size() > 0) {
			ArrayList<DelGroup> arrGroupForDelete = new ArrayList<DelGroup>();
			for (Long groupId : delGroupIdsMap.values()) {
				arrGroupForDelete.add(new DelGroup(groupId));
			}
			delGroupEnd = false;
			isHasChanged = true;
			ApiClient.updateOrDelCFG(handler, DEL_GROUP_CFG, application.staffId, application.areaCode,
					"android", null, null, gson.toJson(arrGroupForDelete), null, null, null,
					getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
		}
		if (delRecommendInsts.size() > 0) {
			// 删除的推荐磁贴记入推送日志, 不再推荐
			ArrayList<ArrPushLogParam> arrPushLog = new ArrayList<ArrPushLogParam>();
			for (BaseWordPosts delInst : delRecommendInsts) {
				String insttypeId = StringUtils.isEmpty(delInst.insttypeId) ? "-1" : delInst.insttypeId;
				arrPushLog.add(new ArrPushLogParam(String.valueOf(delInst.funcId), insttypeId, "android",
						application.staffId, application.areaCode, "", "", "", "2"));
			}
			// 只有推荐磁贴被删时, 推送日志的应答(60005)关闭进度框
			ApiClient.addPushLog(handler, isHasChanged ? ADD_PUSH_LOG : ONLY_ADD_PUSH_LOG, "android",
					application.staffId, application.areaCode, gson.toJson(arrPushLog),
					getString(R.string.DESKCFG_ACTION_ADD_PUSH_LOG));
			// isHasChanged is set after the call so the what chosen above stays correct:
			// ONLY_ADD_PUSH_LOG is used only when no other request went out.
			isHasChanged = true;
		}
		// The progress dialog appears only when a request was sent. An edit without changes just
		// leaves edit mode.
		if (isHasChanged) {
			CommonUtil.showCommonProgressDialog(this, handler, "同步数据", true);
		}
	}

	/**
	 * @param inGroup
	 *            true 时序号取组内序号 postsIndex, 否则取磁贴序号 index
	 */
	private ArrayList<PostsInst> toPostsInstList(Collection<BaseWordPosts> postsList, boolean inGroup) {
		ArrayList<PostsInst> arrInst = new ArrayList<PostsInst>();
		for (BaseWordPosts posts : postsList) {
			// parentId is the category the tile sits in now, so a moved tile is sent with its new
			// category.
			arrInst.add(new PostsInst(posts.postsId, posts.groupId, inGroup ? posts.postsIndex : posts.index,
					posts.parentId));
		}
		return arrInst;
	}

	/**
	 * 每个提交请求应答后调用; 全部应答后关闭进度框, 有未成功的改动时按服务端数据重新加载桌面
	 */
	public void editOkSucess() {
		if (delCateEnd && updateCateEnd && delInstEnd && updateInstInEnd && updateInstOutEnd
				&& delGroupEnd && updateGroupIdMapEnd) {
			CommonUtil.closeCommonProgressDialog();
			// Any pending collection still non-empty after all replies means that request did not
			// complete. Local state and server then differ, so the whole desktop reloads with
			// initReqCount reset.
			if (delCates.size() > 0 || updateCatesMap.size() > 0 || delInsts.size() > 0
					|| updatePostsMap.size() > 0 || updatePostsForCateMap.size() > 0
					|| updateGroupIdMapforDel.size() > 0 || delGroupIdsMap.size() > 0) {
				CommonUtil.showMessage(ctx, "桌面同步失败, 重新加载");
				CommonUtil.showCommonProgressDialog(this, handler, "刷新数据", true);
				initReqCount = 0;
				ApiClient.queryPushInfo(handler, QUERY_PUSH_POSTS, application.staffId,
						application.areaCode, "android",
						getString(R.string.DESKCFG_ACTION_QUERY_PUSH_INFO));
				getAllPosts();
			}
		}
	}

	/*************************************************
	 * 分组拖出: 组更新(60007) → 磁贴更新(50003) → 取新组id(50004) → 加为新分组;
	 * 本次编辑中拖进分组的磁贴再拖出时回原组: 磁贴更新(60006) → 加为原分组
	 *************************************************/

	/**
	 * 把拖出分组的磁贴(groupId 为0)提交到其分类, 服务端为它建新组
	 */
	public void sendUpdatePostsRequest(BaseWordPosts dragObj, BaseWordPosts cate) {
		sendUpdatePostsRequest(dragObj, cate, UPDATE_INST_CFG);
	}

	private void sendUpdatePostsRequest(BaseWordPosts dragObj, BaseWordPosts cate, int what) {
		// Without a category, the tile's own parentId is used.
		long cateId = cate != null ? cate.postsId : dragObj.parentId;
		ArrayList<PostsInst> postsInstList = new ArrayList<PostsInst>();
		// One instance is sent with its current groupId, index and category. UPDATE_INST_CFG is
		// used for a fresh group (groupId 0) and UPDATE_INST_CFG_MEM_TO_GRP for a return to the
		// remembered group.
		postsInstList.add(new PostsInst(dragObj.postsId, dragObj.groupId, dragObj.index, cateId));
		Gson gson = new GsonBuilder().create();
		ApiClient.updateOrDelCFG(handler, what, application.staffId, application.areaCode,
				"android", null, null, null, gson.toJson(postsInstList), null, null,
				getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
	}

	/**
	 * 重新取桌面配置, 以得到拖出磁贴的新组id(应答50004)
	 */
	public void fillGroupId() {
		CommonUtil.showCommonProgressDialog(this, handler, "刷新数据", false);
		ApiClient.getAllPosts(handler, FILL_GROUP_ID, application.staffId, application.areaCode,
				"android", getString(R.string.DESKCFG_ACTION_QUERY_PAGE_CONFIG));
	}

	public void fillGroupIdEnd(GetAllPostsResult allPosts) {
		// Only the first page is searched, and categories with a negative sortNum are skipped.
		if (postsGId0 == null || allPosts.resultObj == null || allPosts.resultObj.size() < 1) {
			return;
		}
		PageContent pContent = allPosts.resultObj.get(0);
		if (pContent.categoryList == null) {
			return;
		}
		for (CategoryContent cateContent : pContent.categoryList) {
			if (cateContent.sortNum < 0 || cateContent.groupList == null) {
				continue;
			}
			for (PostsGroup group : cateContent.groupList) {
				if (group.funcTmpInstList == null) {
					continue;
				}
				for (PostsInst inst : group.funcTmpInstList) {
					// The first group containing the dragged instance supplies the id, and only
					// while groupId is still 0, so a repeated reply cannot overwrite it.
					if (inst.instId == postsGId0.postsId && postsGId0.groupId == 0L) {
						postsGId0.groupId = group.groupId;
						return;
					}
				}
			}
		}
	}

	/*************************************************
	 * 展开分组
	 *************************************************/

	private void expansGroup(ArrayList<BaseWordPosts> groupIns) {
		if (groupIns == null || groupIns.size() < 1) {
			return;
		}
		// The first member's groupId identifies the group for exitExpansGroup later.
		expansGroupId = groupIns.get(0).groupId;
		// ExpansHandler receives the overlay's replies, and this activity is its callback for exit
		// and drag-out.
		expansLayout = new ExpansGroupLayout(this, null, screenWidth, screenHeight, postsWidth,
				postsHeight, groupIns, new ExpansHandler(), this);
		desktopLayout.addView(expansLayout, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		isExpansGroup = true;
	}

	/**
	 * 展开层组员的数值应答(ExpansGroupLayout 以 100001~100006, 200001 发出)填入展开层的磁贴,
	 * 其余应答(展开层的待办列表 200002, 出错 0)交给桌面的 UniDeskHandler
	 */
	private class ExpansHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String value;
			switch (msg.what) {
			case ExpansGroupLayout.QUERY_MSG_NUM:
			case ExpansGroupLayout.GET_NUM:
				// Each reply type keeps its number in a different field. A null obj leaves value
				// null and the tile text unchanged.
				value = msg.obj == null ? null : ((ReturnValue) msg.obj).returnValue;
				break;
			case ExpansGroupLayout.QUERY_TODO_NUM:
				value = msg.obj == null ? null : ((QueryTaskListResult) msg.obj).totalCount;
				break;
			case ExpansGroupLayout.QUERY_NT_NUM:
				value = msg.obj == null ? null : ((GetNtNum) msg.obj).count;
				break;
			case ExpansGroupLayout.QUERY_WEAGENT_NUM:
				value = msg.obj == null ? null : ((WeAgentTaskNum) msg.obj).taskCount;
				break;
			case ExpansGroupLayout.QUERY_MAIL_NUM:
				Mails mails = (Mails) msg.obj;
				value = mails == null || mails.mail == null ? null : mails.mail.count;
				break;
			default:
				// Forwarded synchronously to the desktop handler on the same thread.
				handler.handleMessage(msg);
				return;
			}
			// instId in the message data picks the overlay tile. Replies arriving after the
			// overlay has closed find expansLayout null and are dropped.
			View view = expansLayout == null ? null : expansLayout.postsLayoutMap.get(msg.getData().getLong("instId"));
			TextView valueText = view == null ? null : (TextView) view.findViewById(R.id.posts_value);
			if (valueText != null && value != null) {
				valueText.setText(value);
			}
		}
	}

	/**
	 * 收起展开的分组: 在展开层删掉的组员从分组中移走, 组内顺序按展开层更新;
	 * 组员全删光时删除整个分组
	 */
	@Override
	public void exitExpansGroup(ArrayList<BaseWordPosts> groupInsData) {
		if (!isExpansGroup) {
			return;
		}
		desktopLayout.removeView(expansLayout);
		isExpansGroup = false;
		expansLayout = null;
		// dragView is reset because an overlay drag may still be set when back or a drag-out
		// closes the overlay.
		dragView = null;
		ArrayList<BaseWordPosts> groupIns = mGroupListMap.get(expansGroupId);
		View viewGroup = mGroupLayoutMap.get(expansGroupId);
		if (groupInsData == null || groupIns == null || viewGroup == null) {
			return;
		}
		GrpViewGroup grpView = (GrpViewGroup) viewGroup.findViewById(R.id.group_llayout);
		PageIndicator mGrpIndicator = (PageIndicator) viewGroup.findViewById(R.id.page_indicator);
		BaseWordPosts oldHead = (BaseWordPosts) viewGroup.getTag();
		// 剔除分组中数据
		for (int i = 0; i < groupIns.size(); i++) {
			BaseWordPosts tmpPosts = groupIns.get(i);
			if (!groupInsData.contains(tmpPosts)) {
				groupIns.remove(i);
				View removeView = postsLayoutMap.remove(tmpPosts.postsId);
				if (removeView != null) {
					grpView.removeView(removeView);
				}
				// Stepping back keeps i on the element that slid into the removed slot. Example:
				// with A, B, C and B gone, B is removed at i 1, i becomes 0, and the next pass
				// checks C at 1.
				i--;
			}
		}
		if (groupIns.size() == 0) {
			delView = viewGroup;
			// The group is queued for deletion under its old head, and the view runs the delete
			// animation ending in DEL_GROUP.
			delGroupIdsMap.put(oldHead.postsId, oldHead.groupId);
			delAnimation(DEL_GROUP);
			return;
		}
		// 刷新组内顺序
		for (BaseWordPosts posts : groupIns) {
			for (BaseWordPosts updatePosts : groupInsData) {
				if (posts.postsId == updatePosts.postsId) {
					// Only postsIndex is taken from the overlay's data, and coordinates stay with
					// the desktop objects.
					posts.postsIndex = updatePosts.postsIndex;
					break;
				}
			}
		}
		Collections.sort(groupIns);
		// 组首变了时, 新组首替换分类磁贴表中的分组
		BaseWordPosts newHead = groupIns.get(0);
		// mPostsMap holds only the head of each group, so a member sorted to the front inherits
		// the old head's slot, index, column and row and takes its place in the category list.
		if (newHead.postsId != oldHead.postsId) {
			newHead.startX = oldHead.startX;
			newHead.endX = oldHead.endX;
			newHead.startY = oldHead.startY;
			newHead.endY = oldHead.endY;
			newHead.index = oldHead.index;
			newHead.col = oldHead.col;
			newHead.row = oldHead.row;
			ArrayList<BaseWordPosts> postsList = mPostsMap.get(oldHead.parentId);
			if (postsList != null) {
				int pos = postsList.indexOf(oldHead);
				if (pos > -1) {
					postsList.set(pos, newHead);
				}
			}
			viewGroup.setTag(newHead);
		}
		grpView.requestLayout();
		// The page count and indicator follow the member views that remain, and paging returns to
		// the first member.
		grpView.setmScreenCount(grpView.getChildCount());
		mGrpIndicator.onSnapScreen(grpView.getChildCount(), 0);
		grpView.snapToScreen(0);
	}

	/**
	 * 组员被拖出展开层: 收起分组, 该磁贴离开原组, 作为新分组加到原分类最前
	 */
	@Override
	public void dragOut(BaseWordPosts posts, int x, int y) {
		ArrayList<BaseWordPosts> groupIns = mGroupListMap.get(posts.groupId);
		if (groupIns == null || expansLayout == null) {
			return;
		}
		// The desktop's own member object is used, found by equality with the overlay's.
		BaseWordPosts dragObj = groupIns.get(groupIns.indexOf(posts));
		View expansView = expansLayout.postsLayoutMap.get(posts.postsId);
		if (expansView != null) {
			expansLayout.delPosts(expansView);
		}
		// The overlay's data is read before exitExpansGroup nulls expansLayout. It already lacks
		// the member, so the desktop group drops it too.
		exitExpansGroup(expansLayout.groupInsData);

		ArrayList<BaseWordPosts> postsList = mPostsMap.get(dragObj.parentId);
		if (postsList != null && postsList.size() > 0) {
			Collections.sort(postsList);
			// The tile takes the first tile's index, so it sorts first in its category.
			dragObj.index = postsList.get(0).index;
		} else {
			dragObj.index = 0;
		}
		Long oldGroupId = memDragToGrpMap.remove(dragObj.postsId);
		// groupId 0 asks for a new group. A tile dragged in during this edit gets its old group
		// back instead.
		dragObj.groupId = oldGroupId != null ? oldGroupId : 0L;
		dragObj.postsIndex = 0;
		// postsGId0 holds the tile until fillGroupIdEnd writes its new group id.
		postsGId0 = dragObj;
		// The tile's own order entry is dropped. Any remaining members' order is sent first, and
		// the tile update follows that reply.
		updateGroupIdMapforDel.remove(dragObj.postsId);
		CommonUtil.showCommonProgressDialog(this, handler, "同步数据", false);
		if (oldGroupId != null) {
			// 本次编辑中刚拖进来的, 回到原来的组(应答60006)
			sendUpdatePostsRequest(dragObj, dragObj.parentObj, UPDATE_INST_CFG_MEM_TO_GRP);
		} else if (updateGroupIdMapforDel.size() > 0) {
			// 先提交原组余下组员的顺序
			Gson gson = new GsonBuilder().create();
			ApiClient.updateOrDelCFG(handler, UPDATE_GROUP_FOR_DRAG_OUT, application.staffId,
					application.areaCode, "android", null, null, null, null, null,
					gson.toJson(toPostsInstList(updateGroupIdMapforDel.values(), true)),
					getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
		} else {
			sendUpdatePostsRequest(dragObj, dragObj.parentObj);
		}
	}

	/**
	 * 长按展开层中的组员开始拖动(组内至少两个组员, 推荐分类不可拖)
	 */
	public boolean onExpansGroupLongClick(View view, BaseWordPosts posts) {
		if (expansLayout == null || dragView != null) {
			return false;
		}
		ArrayList<BaseWordPosts> groupIns = mGroupListMap.get(posts.groupId);
		BaseWordPosts cate = findCate(posts.parentId);
		// A one-member group cannot be dragged out of this way, and recommended groups are locked.
		if (groupIns == null || groupIns.size() < 2 || cate == null || cate.isRecommend) {
			return false;
		}
		dragView = view;
		dragPosts = posts;
		dragStartRawY = lastRawY;
		view.bringToFront();
		if (view.getParent() != null) {
			// Keeps the overlay's parents from taking over the gesture while the member moves.
			view.getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	/**
	 * 松手在屏幕上下边缘时拖出分组, 否则在组内换位
	 */
	private void endExpansDrag(float rawY) {
		View view = dragView;
		BaseWordPosts posts = dragPosts;
		dragView = null;
		dragPosts = null;
		int dy = (int) (rawY - dragStartRawY);
		view.setTranslationY(0);
		int edge = DensityUtil.dip2px(ctx, 100);
		// The edge zones are 100 dp at the top and bottom. Example: on a 1920 px screen where 100
		// dp is 300 px, a release above 300 or below 1620 drags the member out.
		if (rawY < edge || rawY > screenHeight - edge) {
			dragOut(posts, posts.startX, posts.startY + dy);
		} else {
			moveAnimation(view, 0, 0, dy, 0);
			// The member slides back on screen while the overlay reorders it by the drop position.
			expansLayout.invalidatePosts(posts, posts.startX, posts.startY + dy);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Recorded for every event before any child view sees it, so the click and long-click
		// handlers read the current finger position.
		lastRawX = ev.getRawX();
		lastRawY = ev.getRawY();
		if (dragView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Inside the overlay only vertical movement is shown.
				if (expansLayout == null) {
					dragView.setTranslationX(lastRawX - dragStartRawX);
				}
				dragView.setTranslationY(lastRawY - dragStartRawY);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (expansLayout != null) {
					endExpansDrag(lastRawY);
				} else {
					endDeskDrag();
				}
				// Consuming the release keeps it from reaching the views under the finger, so no
				// click fires after a drop.
				return true;
			default:
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/*************************************************
	 * 打开磁贴
	 *************************************************/

	/**
	 * 点击磁贴: 编辑时点分组展开该组; 否则打开磁贴, 待办列表磁贴按点中的行打开该条待办
	 */
	public void onGroupClick(BaseWordPosts newPosts, boolean isRecommend) {
		if (isEditing) {
			if (newPosts.time == 4 && !isRecommend) {
				expansGroup(mGroupListMap.get(newPosts.groupId));
			}
			return;
		}
		ArrayList<TaskEle> taskList = taskListMap.get(newPosts.postsId);
		if (taskList != null && taskList.size() > 0) {
			// 标题占上1/4, 其下三行各1/4
			int[] location = new int[2];
			cateContainer.getLocationOnScreen(location);
			int height = newPosts.endY - newPosts.startY;
			// Example: a tile 200 px tall touched 130 px below its top gives 130 * 4 / 200 = 2.6,
			// truncated to 2, minus 1, which is row 1, the second task. Taps in the title band
			// give -1 and open the tile instead.
			int row = (int) ((lastRawY - location[1] - newPosts.startY) * 4 / height) - 1;
			if (row >= 0 && row < 3) {
				if (row < taskList.size() && !StringUtils.isEmpty(taskList.get(row).detailUrl)) {
					moveToWebBundle = new Bundle();
					moveToWebBundle.putSerializable("posts", newPosts);
					moveToWeb(taskList.get(row).detailUrl);
				}
				// A tap on a row with no task or no detail URL does nothing.
				return;
			}
		}
		onClickPosts(newPosts);
	}

	private void onClickPosts(BaseWordPosts baseWordPosts) {
		SysAcctInfo sysAcctInfo;
		if (!StringUtils.isEmpty(baseWordPosts.paramFormat)) {
			// Known numbers open the mail list, an external app with a download fallback, or the
			// scanner. Account-based ones show the binding prompt when no account is stored. Any
			// other number opens clickUrl as a web page.
			switch (paramFormatOf(baseWordPosts)) {
			case 1:// OA邮件
				sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1004, application.staffId);
				if (sysAcctInfo != null) {
					Bundle bundle = new Bundle();
					bundle.putString("sid", sysAcctInfo.sid);
					bundle.putSerializable("posts", baseWordPosts);
					jumpToPage(MailListActivity.class, bundle, false);
				} else {
					showBindingConfirmDialog(MessageFormat.format(bindingTips, "OA"));
				}
				return;
			case 5:
				sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1002, application.staffId);
				if (sysAcctInfo != null) {
					openApp(new Intent(Intent.ACTION_VIEW, Uri.parse("weAgent://userId/"
							+ sysAcctInfo.acctName + "/" + sysAcctInfo.acctPwd)),
							"http://203.0.113.34/android/WeAgent.apk");
				} else {
					showBindingConfirmDialog(MessageFormat.format(bindingTips, "翼桶金"));
				}
				return;
			case 7:// kuaisale
				sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1003, application.staffId);
				if (sysAcctInfo != null) {
					String uri = "android_agentVisit://Kuaisale/" + DESEncryptUtil.encrypt(
							sysAcctInfo.acctName + "&&" + sysAcctInfo.acctPwd + "&&"
									+ Constants.areaCodeMap.get(application.areaCode), Constants.desKey);
					openApp(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
							"http://203.0.113.52/file-server/upload/android/JS_Agent_AndroidClient.apk");
				} else {
					showBindingConfirmDialog(MessageFormat.format(bindingTips, "手机开店"));
				}
				return;
			case 9:
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.fr.q.activity", "com.fr.q.activity.Welcome"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				openApp(intent, baseWordPosts.appDownloadAddress);
				return;
			case 100:// 扫一扫
				jumpToPage(CaptureActivity.class);
				return;
			default:
				moveToWebBundle = new Bundle();
				moveToWebBundle.putSerializable("posts", baseWordPosts);
				moveToWeb(baseWordPosts.clickUrl);
				return;
			}
		}
		// Without paramFormat, clientUri wins over clickUrl. With neither, the click does nothing.
		if (!StringUtils.isEmpty(baseWordPosts.clientUri)) {// 客户端
			sysAcctInfo = DBManager.getInstance().qryAcctBySysUri(baseWordPosts.clientUri, application.staffId);
			if (sysAcctInfo != null) {
				CommonUtil.openThridApp(baseWordPosts.clientUri, sysAcctInfo.acctName, sysAcctInfo.acctPwd,
						application.areaCode, application.staffId, baseWordPosts.appDownloadAddress,
						application.Uname, this);
			} else {
				showBindingConfirmDialog(MessageFormat.format(bindingTips, baseWordPosts.funcName));
			}
		} else if (!StringUtils.isEmpty(baseWordPosts.clickUrl)) {// 地址加载
			moveToWebBundle = new Bundle();
			moveToWebBundle.putSerializable("posts", baseWordPosts);
			moveToWeb(baseWordPosts.clickUrl);
		}
	}

	/**
	 * 有应用能打开 intent 时打开它, 否则打开下载地址
	 */
	private void openApp(Intent intent, String downloadUrl) {
		PackageManager packageManager = getPackageManager();
		// When no activity can handle the intent and no download address is given, the click is
		// ignored.
		if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
			startActivity(intent);
		} else if (!StringUtils.isEmpty(downloadUrl)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
		}
	}

	/**
	 * 打开网页, 鉴权信息不是当天的先重新获取(应答60017后打开)
	 */
	private void moveToWeb(String clickUrl) {
		// The same three-way choice as initData. Today's Uname opens the page with makeUrl.
		// Missing login data logs out. Otherwise the raw URL waits in moveToWebBundle for the
		// WEB_GET_UNAME reply.
		if (!StringUtils.isEmpty(application.Uname) && DateUtil.getCurDate().equals(application.unameTime)) {
			moveToWebBundle.putString("url", StringUtils.makeUrl(clickUrl, application.Uname));
			jumpToPage(ECWebViewActivity.class, moveToWebBundle, false);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else if (StringUtils.isEmpty(application.staffNumber) || StringUtils.isEmpty(application.userName)
				|| StringUtils.isEmpty(application.detailAreaCode)) {
			logout();
		} else {
			moveToWebBundle.putString("url", clickUrl);
			ApiClient.getUname(handler, WEB_GET_UNAME, application.staffNumber, application.userName,
					application.detailAreaCode, getString(R.string.UNIDESK_ACTION_GET_UNAME));
		}
	}

	private void showBindingConfirmDialog(String tipStr) {
		View confirmView = mInflater.inflate(R.layout.comm_confirm_dialog, null);
		((TextView) confirmView.findViewById(R.id.tip)).setText(tipStr);
		((TextView) confirmView.findViewById(R.id.title_text)).setText(getString(R.string.binding_title));
		final Dialog dialog = CommonUtil.showDialog(this, confirmView,
				screenWidth - getResources().getDimensionPixelSize(R.dimen.dialog_margin) * 2,
				DensityUtil.dip2px(ctx, 180f));
		confirmView.findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				jumpToPage(AcctConfigEntranceActivity.class);
			}
		});
		confirmView.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void showDelConfirmDialog(String tipStr, final View.OnClickListener onConfirm) {
		// This local delView shadows the field; the field is set only by the delete callbacks.
		View delView = mInflater.inflate(R.layout.del_category_dialog, null);
		((TextView) delView.findViewById(R.id.tip)).setText(tipStr);
		final Dialog dialog = CommonUtil.showDialog(this, delView,
				screenWidth - getResources().getDimensionPixelSize(R.dimen.dialog_margin) * 2,
				DensityUtil.dip2px(ctx, 180));
		Button confirm = (Button) delView.findViewById(R.id.confirmBtn);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog closes before onConfirm runs.
				onConfirm.onClick(v);
			}
		});
		Button cancel = (Button) delView.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost state first: the template library, then the expanded group, then
		// edit mode by committing through editOk. Only after that does it offer to exit.
		if (isShowTempList) {
			exitTemplateList();
		} else if (isExpansGroup && expansLayout != null) {
			exitExpansGroup(expansLayout.groupInsData);
		} else if (isEditing) {
			editOk(null);
		} else {
			confirmExit();
		}
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled so it cannot post to the handler of a destroyed activity, and
		// deskLogic is released before super removes this screen from the activity list.
		destroyLoadingTask();
		if (deskLogic != null) {
			deskLogic.release();
		}
		super.onDestroy();
	}

}
