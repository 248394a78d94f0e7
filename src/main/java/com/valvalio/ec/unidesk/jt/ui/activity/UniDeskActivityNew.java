/*
 * Builds the home desktop screen that shows the user's function tiles and opens each tile's target
 * when it is tapped. Start-up measures the screen, fetches the page configuration and sends a
 * login log; results come back through MyHandler by message code. A successful posts result
 * rebuilds pagePostsList from the nested category, group and instance lists, and initPageView runs
 * again. A background thread then computes each tile's pixel box, and INIT_POSTS_VIEW adds the
 * tile views on the handler's thread. A tile tap reads its paramFormat or clientUri to pick a
 * target: an in-app page, a web view that needs a daily-cached Uname, or another installed app,
 * with a download or account-binding prompt as the fallback.
 */
package com.valvalio.ec.unidesk.jt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.valvalio.ec.unidesk.jt.models.http.UnameResult;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.PersonalInfoActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.posts.MailListActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.AcctConfigEntranceActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.SettingsActivity;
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
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.zxing.CaptureActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tile sizes and screen metrics are measured once in initViewSize and reused by both the layout
 * pass and the binding dialog, so initViewSize must run before initPageView.
 */
public class UniDeskActivityNew extends BaseActivity{
    
	/**
	 * Message codes shared between the ApiClient requests and MyHandler; USER_LOGIN_LOG has no
	 * case in the handler, so its reply only closes the progress dialog.
	 */
	private static final int GET_All_POSTS = 20001;
	private static final int INIT_POSTS_VIEW = 60015;
	/**
	 * INIT_POSTS_VIEW is sent by the layout thread once every tile's position is set, and it tells
	 * the handler to add the tile views.
	 */
	public static final int WEB_GET_UNAME = 60016;
	private static final int USER_LOGIN_LOG = 30001;
	private PageView mPageView;	
	private Bundle moveToWebBundle;
	private int postsWidth;
	private int postsHeight;
	private int screenWidth;
	private int screenHeight;
	private int statusBarHeight;
	/**
	 * Holds only the tiles built from the latest posts result, and only the first instance of each
	 * group; it is cleared on every successful refresh.
	 */
	private ArrayList<BaseWordPosts> pagePostsList=new ArrayList<BaseWordPosts>();
	private SysAcctInfo sysAcctInfo;
	public Activity currentActivity;
	/**
	 * Lock held by the handler while it rebuilds or reads pagePostsList and moveToWebBundle.
	 */
	private Object syncObject=new Object();
	/**
	 * MessageFormat template whose {0} receives the system or tile name passed to
	 * showBindingConfirmDialog.
	 */
	private String bindingTips = "前往配置{0}账号,确认继续么?";
	/**
	 * Sets up the desktop layout and handler, then draws the page. pagePostsList is still empty at
	 * this point, so that first initPageView places no tiles.
	 */
	@Override
	public void initView() {
		setContentView(R.layout.desk_main_new);
		currentActivity=this;
		mPageView=(PageView) findViewById(R.id.pager);
		handler=new MyHandler();
		initViewSize();
		initPageView();
	}

	/**
	 * Sends both requests at start-up. Replies arrive as handler messages with GET_All_POSTS or
	 * USER_LOGIN_LOG in msg.what, and every reply closes the progress dialog shown here.
	 */
	@Override
	public void initData() {
		CommonUtil.showCommonProgressDialog(this, handler, "", true);
		ApiClient.getAllPosts(handler,GET_All_POSTS, application.staffId,application.areaCode,"android",getString(R.string.DESKCFG_ACTION_QUERY_PAGE_CONFIG));
		ApiClient.userLoginLog(handler, USER_LOGIN_LOG, application.staffId,application.areaCode,"android",Build.VERSION.RELEASE,
		   application.versionCode,application.versionName,Build.MODEL,
		   getString(R.string.UNIDESK_ACTION_USER_LOGIN_LOG),application.imei,application.ipAddr);
	}
	
	/**
	 * Measures the screen and derives the standard tile size. For example, a 1080px width with
	 * 30px left padding, 30px right margin and a 20px gap gives postsWidth (1080-30-30-20)/2 =
	 * 500.
	 */
	private void initViewSize(){
		statusBarHeight=getStatusHeight(this);	
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
		int left=getResources().getDimensionPixelSize(R.dimen.drag_lay_pading_left);
		int right=getResources().getDimensionPixelSize(R.dimen.drag_lay_margin_right);
		// postsWidth is half of the width left after padding and the gap between two columns, so
		// two tiles side by side fill one row.
		postsWidth=(screenWidth-left-right
				-getResources().getDimensionPixelSize(R.dimen.work_space_margin1)
				)/2;
		postsHeight=getResources().getDimensionPixelSize(R.dimen.posts_height);
		
	}
	
	
	
	/**
	 * Clears the tile container and passes it the sizes it needs. It is called again after each
	 * successful posts result, so tiles from the previous load are removed before new ones are
	 * added.
	 */
	private void initPageView(){
		PageViewGroup pageViewGroup=mPageView.getPageViewGroup();
		pageViewGroup.removeAllViews();
		pageViewGroup.setOneTimeWidth(postsWidth);
		pageViewGroup.setOneTimeHeight(postsHeight);
		pageViewGroup.setScreenWidth(screenWidth);
		pageViewGroup.setScreenHeight(screenHeight);
		pageViewGroup.setStatusBarHeight(statusBarHeight);
		ElasticScrollView2 scroll=mPageView.getScroll();
		LinearLayout scrollLinearLayout=mPageView.getScrollLinearLayout();
		scroll.initView(scrollLinearLayout);
		scroll.setVerticalFadingEdgeEnabled(false);
		// Pull-to-refresh reissues the same posts request as initData. onRefreshComplete is called
		// from the handler on both success and failure.
		scroll.setOnRefreshListener(new ElasticScrollView2.OnRefreshListener() {

			@Override
			public void onRefresh() {
				CommonUtil.showCommonProgressDialog(currentActivity, handler, "", true);
				ApiClient.getAllPosts(handler,GET_All_POSTS, application.staffId,application.areaCode,"android",getString(R.string.DESKCFG_ACTION_QUERY_PAGE_CONFIG));
			}
			
		});
		scroll.setRefreshable(true);
		// Starts the layout pass last, after the container has its sizes; it does nothing until
		// pagePostsList holds tiles.
		initPostsLogic();
	}
	
	
	/**
	 * Note the mapping: the person's display name comes from application.userName, while the
	 * PersonalInfo userName is set from staffId.
	 */
	public void toPersonalInfo(View view){
		Bundle data = new Bundle();
		PersonalInfo info = new PersonalInfo();
		info.realName = application.userName;
		info.userName = application.staffId;
		info.areaCode=application.detailAreaCode;
		info.regionName = application.regionName;
		data.putSerializable("personalInfo", info);
		jumpToPage(PersonalInfoActivity.class, data, false);
	}
	
	public void toSetting(View view)
	{
		jumpToPage(SettingsActivity.class);
	}	
	/**
	 * 打开扫码页面
	 */
	public void toScanner(View view){
		jumpToPage(CaptureActivity.class);
	}
	/**
	 * Runs the position calculation off the main thread, then hands off to the handler so that
	 * views are only added on the handler's thread.
	 */
	private void initPostsLogic(){
		new Thread(){
			public void run() {
				// An empty list, as on the first call from initView, ends the thread without
				// sending INIT_POSTS_VIEW.
				if(pagePostsList==null||pagePostsList.size()<1){
					return;
				}
				refreshPagePostsPosition();
				Message msg= Message.obtain();
				msg.what=INIT_POSTS_VIEW;
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * 初始化应用位置关系
	 */
	private void refreshPagePostsPosition(){
		if(pagePostsList==null||pagePostsList.size()<1){
			return;
		}
		// Sorts with BaseWordPosts' natural ordering, so list order, and therefore layout order,
		// follows its compareTo.
		Collections.sort(pagePostsList);
		// Tiles start below the status bar plus twice the title bar height.
		int topMargin=statusBarHeight+getResources().getDimensionPixelSize(R.dimen.top_title_height)*2;
		// leftMargin is the space left beside two standard tiles. With screenWidth 1080 and
		// postsWidth 500 it is (1080-1000)/2 = 40, and it is also used as the gap between the two
		// 1x1 columns.
		int leftMargin=(screenWidth-postsWidth*2)/2;
		// A 1x1 cell is half of the two-tile width minus one gap: (1000-40)/2 = 480. The two cells
		// then span 40..520 and 560..1040, leaving 40px on the right as well.
		int cellWidth=(postsWidth*2-leftMargin)/2;
		int cellHeight =getResources().getDimensionPixelSize(R.dimen.posts_height1);
		BaseWordPosts previousPosts=null;
		for(int index=0;index<pagePostsList.size();index++){
			BaseWordPosts currentPosts=pagePostsList.get(index);
			//只处理滑动应用和1x1应用
			if(!("4".equals(currentPosts.defShowUrl) || CommonUtil.is1x1Posts(currentPosts))){
				continue;
			}
			// index records the tile's place in the sorted list. Skipped tiles keep their previous
			// coordinates, and previousPosts is not moved past them.
			currentPosts.index=index;
			if(previousPosts==null){
				//第一个应用的位置特殊处理
				currentPosts.row=0;
				currentPosts.col=0;
				// The first placed tile sits at row 0, column 0, 10dp below topMargin. A slide
				// tile spans both columns (40..1040 in the example), and its height scales with
				// heightTime/2, so heightTime 2 gives exactly postsHeight.
				currentPosts.startX=leftMargin;
				currentPosts.startY=DensityUtil.dip2px(ctx, 10)+topMargin;
				if (CommonUtil.is1x1Posts(currentPosts)) {
					currentPosts.endX=  currentPosts.startX+cellWidth;
					currentPosts.endY=currentPosts.startY + cellHeight;
				}else{
					currentPosts.endX=currentPosts.startX+2*postsWidth;
					currentPosts.endY=currentPosts.startY+postsHeight*currentPosts.heightTime/2;
				}				
			}else{
				
				if (CommonUtil.is1x1Posts(currentPosts)) {
					if (CommonUtil.is1x1Posts(previousPosts)) {
						// After a 1x1 tile in column 1 the row is full, so this tile starts a new
						// row 10dp below it.
						if (1==previousPosts.col) {
							currentPosts.row = previousPosts.row +1;
							currentPosts.col =0;
							currentPosts.startX=leftMargin;
							currentPosts.endX=currentPosts.startX+cellWidth;
							currentPosts.startY=previousPosts.endY+DensityUtil.dip2px(ctx, 10);
							currentPosts.endY=currentPosts.startY + cellHeight;
						}else{
							currentPosts.row = previousPosts.row;
							currentPosts.col =previousPosts.col+1;
	
							// Second column of the same row: it starts one gap after the previous
							// cell and copies that cell's top and bottom.
							currentPosts.startX=previousPosts.endX+leftMargin;
							currentPosts.endX=currentPosts.startX+cellWidth;
							currentPosts.startY=previousPosts.startY;
							currentPosts.endY=previousPosts.endY;
						}
					}else {
						// A 1x1 tile after a slide tile always opens a new row at column 0.
						currentPosts.row = previousPosts.row +1;
						currentPosts.col =0;

						currentPosts.startX=leftMargin;
						currentPosts.endX=currentPosts.startX+cellWidth;
						currentPosts.startY=previousPosts.endY+DensityUtil.dip2px(ctx, 10);
						currentPosts.endY=currentPosts.startY + cellHeight;
					}
				} else {
					// Slide tiles always take a whole new row under the previous tile, whatever
					// that tile's size.
					currentPosts.row = previousPosts.row +1;
					currentPosts.col =0;
					
					currentPosts.startX=leftMargin;
					currentPosts.endX=currentPosts.startX+2*postsWidth;					
					currentPosts.startY=previousPosts.endY+DensityUtil.dip2px(ctx, 10);
					currentPosts.endY=currentPosts.startY+postsHeight*currentPosts.heightTime/2;
				}
			}
			// Only tiles that were actually placed become the reference for the next one.
			previousPosts=currentPosts;
		}
	}	
	
	/**
	 * 初始化应用图标
	 */
	private void addPostsToLayout(){
		if(pagePostsList==null||pagePostsList.size()<1){
			return;
		}
		// Picks a view style by tile type. A tile whose defShowUrl is neither "4" nor showSize
		// "11" gets no view even if it was given a position.
		for (final BaseWordPosts childPosts : pagePostsList) {
			if("4".equals(childPosts.defShowUrl)) {
				addSlidePostLayout(childPosts);
			} else if("11".equals(childPosts.showSize)){
				add1x1PostLayout(childPosts);
			}

		}
	}
	
	
	/**
	 * Builds a slide-style view sized from the box that refreshPagePostsPosition computed. No
	 * click listener is attached here.
	 */
	private void addSlidePostLayout(final BaseWordPosts childPosts){
		//大小图标处理
		PageViewGroup pageViewGroup=mPageView.getPageViewGroup();
		int postsWidth=childPosts.endX-childPosts.startX;
		int postsHeight=childPosts.endY-childPosts.startY;
		WordPostsItemView wordPostsItemView=new WordPostsItemView(this,childPosts,10007,handler);
		View itemView=wordPostsItemView.loadPostsSlideStyle(false,postsWidth,postsHeight,mPageView);
		pageViewGroup.addView(itemView);
	}

	/**
	 * Same sizing as slide tiles, but with the 2x2 view style and a click listener that routes the
	 * tap to onClickPosts.
	 */
	private void add1x1PostLayout(final BaseWordPosts childPosts){
		//大小图标处理
		PageViewGroup pageViewGroup=mPageView.getPageViewGroup();
		int postsWidth=childPosts.endX-childPosts.startX;
		int postsHeight=childPosts.endY-childPosts.startY;
		WordPostsItemView wordPostsItemView=new WordPostsItemView(this,childPosts,10008,handler);
		View itemView=wordPostsItemView.loadPosts2x2Style(false,postsWidth,postsHeight);
		pageViewGroup.addView(itemView);
		wordPostsItemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickPosts(childPosts);
			}
		});
	}

	/**
	 * Chooses the tap target. A non-empty paramFormat is parsed as an integer and selects a case.
	 * Otherwise a clientUri opens an external client, or a clickUrl opens the web view. With
	 * neither set, the tap does nothing.
	 */
	private void onClickPosts(BaseWordPosts baseWordPosts) {
		if (!StringUtils.isEmpty(baseWordPosts.paramFormat)) {
			switch (Integer.parseInt(baseWordPosts.paramFormat)) {
				case 1:// UNIOA处理OA应用
					// Cases 1, 5 and 7 look up a stored account by a fixed system id for the
					// current staff. Without one, the user is offered the account configuration
					// page instead.
					sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1004, application.staffId);
					if (sysAcctInfo != null) {
						Bundle bundle = new Bundle();
						bundle.putString("sid", sysAcctInfo.sid);
						bundle.putSerializable("posts", baseWordPosts);
						jumpToPage(MailListActivity.class, bundle, false);
					} else {
						showBindingConfirmDialog(MessageFormat.format(bindingTips, "OA"));
					}
					break;
				case 2:// 普通webview加载应用
					moveToWebBundle = new Bundle();
					moveToWebBundle.putSerializable("posts", baseWordPosts);
					moveToWeb(baseWordPosts.clickUrl);
					break;
				case 6:
					moveToWebBundle = new Bundle();
					moveToWebBundle.putSerializable("posts", baseWordPosts);
					moveToWeb(baseWordPosts.clickUrl);
					break;
				case 5:
					sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1002, application.staffId);
					if (sysAcctInfo != null) {
						// The stored account name and password become path segments of a
						// custom-scheme URI that the receiving app must handle.
						String uriStr = "weAgent://userId/" + sysAcctInfo.acctName + "/" + sysAcctInfo.acctPwd;
						Uri  uri = Uri.parse(uriStr);
						Intent  intent = new Intent("android.intent.action.VIEW", uri);
						PackageManager packageManager = getPackageManager();
						// queryIntentActivities returning at least one activity means some
						// installed app can handle the URI. Otherwise the VIEW intent opens the
						// fixed download address in whatever app handles http links.
						List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
						boolean isIntentSafe = activities.size() > 0;
						if (isIntentSafe) {
							startActivity(intent);
						} else {
							String url = "http://203.0.113.34/android/WeAgent.apk";
							uri = Uri.parse(url);
							intent = new Intent("android.intent.action.VIEW", uri);
							startActivity(intent);
						}
					} else {
						showBindingConfirmDialog(MessageFormat.format(bindingTips, "翼桶金"));
					}
					break;
				case 7:// kuaisale
					sysAcctInfo = DBManager.getInstance().qryAcctBySysId(1003, application.staffId);
					if (sysAcctInfo != null) {
						startActivity("Kuaisale", sysAcctInfo.acctName, sysAcctInfo.acctPwd, application.areaCode);
					} else {
						showBindingConfirmDialog(MessageFormat.format(bindingTips, "手机开店"));
					}
					break;
				case 9:
					// Launches a fixed external component by explicit ComponentName. If it is not
					// installed, the tile's own appDownloadAddress is opened instead.
					String pkg = "com.fr.q.activity";
					String cls = "com.fr.q.activity.Welcome";
					ComponentName componet = new ComponentName(pkg, cls);
					Intent intent = new Intent();
					intent.setComponent(componet);
					PackageManager packageManager = getPackageManager();
					List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
					boolean isIntentSafe = activities.size() > 0;
					if (isIntentSafe) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(intent);
					} else {
						String url = baseWordPosts.appDownloadAddress;
						Uri uri = Uri.parse(url);
						intent = new Intent("android.intent.action.VIEW", uri);
						startActivity(intent);
					}
					break;
				case 100:// 扫一扫
					jumpToPage(CaptureActivity.class, null, false);
					break;
				// Any other paramFormat number falls back to loading clickUrl in the web view,
				// like case 2.
				default:
					// 其他地址处理
					moveToWebBundle = new Bundle();
					moveToWebBundle.putSerializable("posts", baseWordPosts);
					moveToWeb(baseWordPosts.clickUrl);
					break;
			}
		} else {
			// Clients are matched to stored accounts by their clientUri. Any exception from
			// building or launching the intent is printed and the tap is ignored.
			if (!StringUtils.isEmpty(baseWordPosts.clientUri)) {// 客户端Client

				sysAcctInfo = DBManager.getInstance().qryAcctBySysUri(baseWordPosts.clientUri, application.staffId);
				if (sysAcctInfo != null) {
					try {
						startActivity(baseWordPosts.clientUri, sysAcctInfo.acctName, sysAcctInfo.acctPwd, application
								.areaCode, application.staffId, baseWordPosts.appDownloadAddress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showBindingConfirmDialog(MessageFormat.format(bindingTips, baseWordPosts.funcName));
				}
			} else if (!StringUtils.isEmpty(baseWordPosts.clickUrl)) {// 地址加载
				moveToWebBundle = new Bundle();
				moveToWebBundle.putSerializable("posts", baseWordPosts);
				moveToWeb(baseWordPosts.clickUrl);
			}
		}
	}
	/**
	 * Shows a confirm dialog with the given text, sized to the screen width minus two dialog
	 * margins and 180dp tall. Confirm dismisses it and opens the account configuration entrance;
	 * cancel only dismisses.
	 */
	public void showBindingConfirmDialog(String tipStr){
		View confirmView=getLayoutInflater().inflate(R.layout.comm_confirm_dialog, null);
		TextView tip=(TextView) confirmView.findViewById(R.id.tip);
		TextView title=(TextView) confirmView.findViewById(R.id.title_text);
		tip.setText(tipStr);
		title.setText(getString(R.string.binding_title));
		final Dialog dialog=CommonUtil.showDialog(this, confirmView,
				screenWidth-getResources().getDimensionPixelSize(R.dimen.dialog_margin)*2
				, DensityUtil.dip2px(ctx, 180f));
		Button confirm=(Button) confirmView.findViewById(R.id.confirmBtn);
		confirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(dialog!=null){
					dialog.dismiss();
				}
				jumpToPage(AcctConfigEntranceActivity.class);
			}
		});
		Button cancel=(Button) confirmView.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(dialog!=null){
					dialog.dismiss();
				}
			}
		});		
	}
	/**
	 * Overloads Activity.startActivity by arity. It packs user, password and the mapped area code
	 * as "a&&b&&c", DES-encrypts the result with Constants.desKey, and appends it to the
	 * android_agentVisit scheme with arg as the host.
	 */
	private void startActivity(String arg,String userName,String pwd,String areaCode){
		String uri1="android_agentVisit://"+arg+"/"+
		DESEncryptUtil.encrypt(userName+"&&"+pwd+"&&"+Constants.areaCodeMap.get(areaCode), Constants.desKey);
		Uri uri = Uri.parse(uri1);
		
		Intent intent = new Intent("android.intent.action.VIEW",uri);
		PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        // With no handler for the scheme, a fixed client download address is opened instead.
        boolean isIntentSafe = activities.size() > 0;        
        if (isIntentSafe) {
            startActivity(intent);
        } else {
            String url = "http://203.0.113.52/file-server/upload/android/JS_Agent_AndroidClient.apk";
            uri = Uri.parse(url);

            intent = new Intent("android.intent.action.VIEW", uri);
            startActivity(intent);
        }
	}
	
	/**
	 * 以URL编码的登录参数拼接到destDomain后打开客户端；
	 * 本地没有该应用时，跳到应用下载地址进行下载。
	 * @throws Exception 
	 */
	private void startActivity(String destDomain,String userName,String pwd,String areaCode,String pracct,String appDownloadUrl) throws Exception {
		// The query-style parameter string, including the cached Uname, is URL-encoded as a whole
		// and appended straight after destDomain. destDomain must therefore already end where the
		// parameters belong.
		String desParam = "user="+userName+"&pass="+pwd+"&AreaId="+areaCode+"&Pracct="+pracct+"&Uname="+application.Uname;
		String param = destDomain+EncodeUtil.enURLcode(desParam);
		Uri uri = Uri.parse(param);

		Intent intent = new Intent("android.intent.action.VIEW",uri);
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		boolean isIntentSafe = activities.size() > 0;
		if (isIntentSafe) {
			startActivity(intent);
		} else {
			uri = Uri.parse(appDownloadUrl);

			intent = new Intent("android.intent.action.VIEW", uri);
			startActivity(intent);
		}
	}
	
	/**
	 * Needs moveToWebBundle to be set already; every caller sets it just before calling. A Uname
	 * counts as valid only on the day stored in unameTime, so a new day forces a fresh getUname
	 * request.
	 */
	private void moveToWeb(String clickUrl) {
		// Fast path: the cached Uname is added to the URL with makeUrl, and the web view opens at
		// once with a slide-in animation.
		if (!StringUtils.isEmpty(application.Uname) && !StringUtils.isEmpty(application.unameTime) && application.unameTime.equals(DateUtil.getCurDate())) {
			moveToWebBundle.putString("url", StringUtils.makeUrl(clickUrl, application.Uname));
			jumpToPage(ECWebViewActivity.class,moveToWebBundle,false);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
            // The Uname request needs staff number, user name and detailed area code, so if any of
            // them is missing the user is logged out instead.
            if(StringUtils.isEmpty(application.staffNumber)
                    || StringUtils.isEmpty(application.userName)
                    || StringUtils.isEmpty(application.detailAreaCode)) {
                logout();
            } else {
                // Stores the raw URL so that the WEB_GET_UNAME reply can add the new Uname and
                // complete the jump.
                moveToWebBundle.putString("url", clickUrl);
                ApiClient.getUname(handler,WEB_GET_UNAME, application.staffNumber,
                        application.userName,application.detailAreaCode, getString(R.string.UNIDESK_ACTION_GET_UNAME));
            }
		}
	}
	/**
	 * Runs on the thread that created it in initView and handles all three message codes. msg.arg1
	 * == -1 marks a failed request, and msg.obj then carries the error text.
	 */
	public class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes the shared progress dialog for every message, including INIT_POSTS_VIEW,
			// which no request sent.
			CommonUtil.closeCommonProgressDialog();
			switch (msg.what) {
			case WEB_GET_UNAME:
				synchronized (syncObject) {
					// On success it caches the Uname with today's date, so later taps on the same
					// day take the fast path in moveToWeb, and then opens the URL saved by
					// moveToWeb. An empty Uname shows an auth failure message.
					if (msg.arg1 != -1) {
						UnameResult unameResult = (UnameResult) msg.obj;
						if (unameResult != null && !StringUtils.isEmpty(unameResult.Uname)) {
							application.unameTime = DateUtil.getCurDate();
							application.Uname = unameResult.Uname;
							String url = moveToWebBundle.getString("url");
							moveToWebBundle.putString("url", StringUtils.makeUrl(url, application.Uname));
							CommonUtil.jumpToPage(currentActivity, ECWebViewActivity.class, moveToWebBundle, false, 0, false);
						} else {
							CommonUtil.showMessage(ctx, "获取鉴权信息失败");
						}
					} else {
						CommonUtil.showMessage(ctx, msg.obj.toString());
					}
				}
				break;
			case GET_All_POSTS:
				// On failure the pull-to-refresh header is reset and the list keeps its old tiles.
				if(msg.arg1==-1){
					mPageView.getScroll().onRefreshComplete();
					CommonUtil.showMessage(ctx, msg.obj.toString());
					break;
				}
				GetAllPostsResult allPosts=(GetAllPostsResult) msg.obj;
				synchronized (syncObject) {
					// The list and role list are cleared only when sucess is true. An empty result
					// or a null category list leaves the page as it is, without calling
					// initPageView.
					if(allPosts.sucess){
						mPageView.getScroll().setLastUpdatedText();
						mPageView.getScroll().onRefreshComplete();
						pagePostsList.clear();
						application.roleList.clear();
						if(allPosts.resultObj==null||allPosts.resultObj.size()<1){
							break;
						}
						// Only the first page of the result is used; its pId and role list go into
						// application-wide state.
						PageContent pContent=allPosts.resultObj.get(0);
						CommonApplication.getInstance().pId=pContent.pId;
						if(pContent.roleInfos!=null){
							application.roleList.addAll(pContent.roleInfos);
						}
						if(pContent.categoryList==null){
							break;
						}
						String iosLocation;
						String location;
						int row;
						int col;
						for(CategoryContent cateContent:pContent.categoryList){
							// Categories with a negative sortNum are left out.
							if(cateContent.sortNum<0){
								continue;
							}
							iosLocation=cateContent.iosLocation;
                            if(cateContent.groupList==null){
                                continue;
                            }
							for(PostsGroup group:cateContent.groupList){
								if(group.funcTmpInstList == null || group.funcTmpInstList.size()<1){
									continue;
								}
								int instIndex = 0;
								for(PostsInst inst:group.funcTmpInstList){
									location=inst.iosLocation;
									row=0;
									col=0;
									// iosLocation is read as "row,col", so "2,1" gives row 2 and
									// column 1. Without a comma both stay 0, and a non-numeric
									// part throws NumberFormatException.
									if(location!=null&&location.contains(",")){
										row=Integer.parseInt(location.split(",")[0]);
										col=Integer.parseInt(location.split(",")[1]);
									}
                                    String realShowSize = inst.funcTmp.showSize;
                                    // Size "22" is rewritten to "11" so it passes the "11" checks
                                    // used for layout and views, while realShowSize keeps the
                                    // original "22".
                                    if("22".equals(inst.funcTmp.showSize)){
                                        inst.funcTmp.showSize = "11";
                                    }
									// Template values come from inst.funcTmp. The icon name is
									// funcId plus ".png".
									BaseWordPosts postsTmp=new BaseWordPosts(0,
									1,
									col,
									row,
									group.sortNum,
									inst.sortNum,
									inst.funcTmp.bgColor,
				                    0,
									inst.funcTmp.funcName,
									"",
									inst.instId,
									inst.funcTmp.paramFormat,
									inst.funcTmp.clickUrl,
									inst.funcTmp.funcId + ".png",
									inst.funcTmp.defShowUrl,
									inst.funcTmp.funcId,
									inst.funcTmp.showSize,
                                    realShowSize,
									inst.serviceCode, 									
									group.groupId, null, null, inst.funcTmp.clientUri, inst.funcTmp.funcName,
									inst.funcTmp.bindAccountServiceCode,
									inst.funcTmp.appDownloadAddressAndroid
									,null);

									// Instance fields override the template: a non-empty instName
									// replaces the title, and a non-empty instance showSize
									// replaces both sizes with the same "22" to "11" rewrite.
									if (!StringUtils.isEmpty(inst.instName)) {
										postsTmp.title = inst.instName;
									}

									if (!StringUtils.isEmpty(inst.showSize)) {
										realShowSize = inst.showSize;
									    if("22".equals(inst.showSize)){
									        inst.showSize = "11";
									    }
										postsTmp.showSize = inst.showSize;
										postsTmp.realShowSize = realShowSize;
									}

									// Values from the desktop instance type come last, so they
									// take precedence over both the template and the instance
									// name.
									if (inst.desktopInstType != null){
										if (!StringUtils.isEmpty(inst.desktopInstType.insttypeName)) {
											postsTmp.title = inst.desktopInstType.insttypeName;
										}
										if (!StringUtils.isEmpty(inst.desktopInstType.serviceCode)) {
											postsTmp.serviceCode = inst.desktopInstType.serviceCode;
										}
										if (!StringUtils.isEmpty(inst.desktopInstType.clickUrl)) {
											postsTmp.clickUrl = inst.desktopInstType.clickUrl;
										}
										if (!StringUtils.isEmpty(inst.desktopInstType.insttypeId)) {
											postsTmp.insttypeId = inst.desktopInstType.insttypeId;
										}
										if (!StringUtils.isEmpty(inst.desktopInstType.serviceParam)) {
											postsTmp.serviceParam = inst.desktopInstType.serviceParam;
										}
									}
									// Every instance of a group is built, but only the first one
									// in group order is shown.
									if(instIndex == 0){
										pagePostsList.add(postsTmp);
										// Registers the tile in accessAppsMap by clientUri when it
										// binds an account. The first tile seen for a clientUri
										// keeps the entry.
										if(!StringUtils.isEmpty(postsTmp.bindAccountServiceCode)&&!CommonApplication.getInstance().accessAppsMap.containsKey(postsTmp.clientUri)){
											CommonApplication.getInstance().accessAppsMap.put(postsTmp.clientUri, postsTmp);
										}
									}
									instIndex++;
								}
							}
						}
						// Rebuilding the page clears the container and starts the background
						// layout pass with the new list.
						initPageView();
					}
				}
				break;
			// Views are added under the lock so that a concurrent result cannot rebuild the list
			// while it is being read.
			case INIT_POSTS_VIEW:
				synchronized (syncObject) {
					addPostsToLayout();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Back press goes through confirmExit instead of the default Activity behavior.
	 */
	@Override
	public void onBackPressed() {
		confirmExit();
	}
}
