/*
 * Builds one desktop tile view from a BaseWordPosts record. The constructor stores the record and
 * sets it as the view's tag. Each load method picks a layout from the style and defShowUrl and
 * inflates it into this RelativeLayout through initContent, which fills in the title, colour,
 * delete button and size. The method then adds its style's extras, such as the icon, slide data or
 * new-template flag. Normal and 1x1 tiles also send count requests through ApiClient, whose
 * results go to the supplied Handler under the QUERY_ and GET_NUM message codes. Delete and
 * long-press callbacks hand the tile's record to listeners set by the caller.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.ServerInfo;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.cache.ImageLoader;

/**
 * 桌面磁贴View。
 * 按样式把对应的布局加载到自身中，tag为磁贴数据BaseWordPosts；各load方法返回自身，
 * 调用方把返回的View加入页面，并以它查找posts_value、loading_img等子控件。
 */
public class WordPostsItemView extends RelativeLayout {

	private static final String TAG = "WordPostsItemView";

	/** 样式：分类编辑页的分类 */
	public static final int STYLE_CATE = 10000;
	/** 样式：普通磁贴 */
	public static final int STYLE_NORMAL = 10001;
	/** 样式：模板库中的模板 */
	public static final int STYLE_TEMPLATE = 10002;
	/** 样式：defShowUrl为4的磁贴 */
	public static final int STYLE_DEF4 = 1004;
	/** 样式：轮播banner */
	public static final int STYLE_SLIDE = 10007;
	/** 样式：Metro风格的应用图标 */
	public static final int STYLE_2X2 = 10008;
	/** 样式：1x1小图标 */
	public static final int STYLE_1X1 = 10011;

	/** 请求角标数值的消息，由桌面的handler处理 */
	public static final int QUERY_TODO_NUM = 10002;
	public static final int QUERY_NT_NUM = 10003;
	public static final int QUERY_MSG_NUM = 10004;
	public static final int QUERY_WEAGENT_NUM = 10005;
	public static final int QUERY_MAIL_NUM = 10006;
	public static final int GET_NUM = 20013;
	public static final int QUERY_TASK_LIST = 60007;

	private Activity activity;
	private BaseWordPosts posts;
	private int style;
	/**
	 * This receives count results; loadPostsNormalStyle replaces it, and a null handler stops
	 * queryPostsValue and the 1x1 request from sending anything.
	 */
	private Handler handler;
	private LayoutInflater mInflater;

	private ClickDeletePostsListener clickDeletePostsListener;
	private ClickLongPostsListener clickLongPostsListener;

	/**
	 * 点击删除按钮的回调
	 */
	public interface ClickDeletePostsListener {
		void clickDeletePosts(BaseWordPosts baseWordPosts);
	}

	/**
	 * 长按磁贴的回调
	 */
	public interface ClickLongPostsListener {
		boolean clickLongPosts(BaseWordPosts baseWordPosts);
	}

	/**
	 * @param activity
	 *            所在界面
	 * @param posts
	 *            磁贴数据
	 * @param style
	 *            样式，决定加载的布局
	 * @param handler
	 *            接收角标数值请求结果的handler
	 */
	public WordPostsItemView(Activity activity, BaseWordPosts posts, int style,
			Handler handler) {
		super(activity);
		this.activity = activity;
		this.posts = posts;
		this.style = style;
		this.handler = handler;
		this.mInflater = LayoutInflater.from(activity);
		// The tag is what TemplateContainerPager reads to measure and place the tile, so it is set
		// before any load method runs.
		setTag(posts);
	}

	/**
	 * 1x1小图标：图标、标题、右上角角标
	 */
	public View loadPosts1x1Style(boolean isEditing, int width, int height) {
		initContent(isEditing, width, height);
		loadIcon(posts.iconName);
		setBackgroundResource(R.drawable.rect_transparent);
		// The count request is sent only when the tile names a serviceCode and a handler exists;
		// no loading animation is started for this style.
		if (!StringUtils.isEmpty(posts.serviceCode) && handler != null) {
			ApiClient.simpleGetNum(handler, GET_NUM,
					CommonApplication.getInstance().Uname, posts.serviceParam,
					posts.postsId, posts.serviceCode);
		}
		return this;
	}

	/**
	 * Metro风格的应用图标：图标、标题
	 */
	public View loadPosts2x2Style(boolean isEditing, int width, int height) {
		initContent(isEditing, width, height);
		loadIcon(posts.iconName);
		setBackgroundResource(R.drawable.rect_transparent);
		return this;
	}

	/**
	 * defShowUrl为4的磁贴：显示paramFormat中的第一张图片
	 */
	public View loadPostsDef4Style(boolean isEditing, int width, int height) {
		initContent(isEditing, width, height);
		String image = posts.iconName;
		if (!StringUtils.isEmpty(posts.paramFormat)) {
			// Only the first comma-separated entry is shown: "a.png,b.png" loads "a.png", and an
			// empty paramFormat keeps iconName.
			image = posts.paramFormat.split(",")[0];
		}
		loadIcon(image);
		setBackgroundResource(R.drawable.rect_transparent);
		return this;
	}

	/**
	 * 轮播banner，图片路径为paramFormat中逗号分隔的列表
	 * 
	 * @param pageView
	 *            所在页面，滑动banner时禁止页面纵向滚动
	 */
	public View loadPostsSlideStyle(boolean isEditing, int width, int height,
			PageView pageView) {
		initContent(isEditing, width, height);
		// The slide layout must contain slideShowView, which receives the record and pageView.
		SlideShowView slideShowView = (SlideShowView) findViewById(R.id.slideShowView);
		slideShowView.loadData(posts, pageView);
		return this;
	}

	/**
	 * 普通磁贴，按paramFormat或serviceCode请求角标数值
	 * 
	 * @param handler
	 *            接收请求结果的handler
	 * @param width
	 *            单位宽度，按磁贴的widthTime折算
	 * @param height
	 *            单位高度，按磁贴的heightTime折算
	 */
	public View loadPostsNormalStyle(Handler handler, boolean isEditing,
			int width, int height) {
		// The handler is stored so that queryPostsValue sends results to this handler rather than
		// the one given to the constructor.
		this.handler = handler;
		// widthTime and heightTime count half units with integer division: width 160 with
		// widthTime 4 gives 320, widthTime 1 gives 80, and 0 or less keeps 160.
		int viewWidth = posts.widthTime > 0 ? width * posts.widthTime / 2
				: width;
		int viewHeight = posts.heightTime > 0 ? height * posts.heightTime / 2
				: height;
		initContent(isEditing, viewWidth, viewHeight);
		loadIcon(posts.iconName);
		// Only showSize "41" gets the post_bg background; every other size is transparent.
		if ("41".equals(posts.showSize)) {
			setBackgroundResource(R.drawable.post_bg);
		} else {
			setBackgroundResource(R.drawable.rect_transparent);
		}
		queryPostsValue();
		return this;
	}

	/**
	 * 模板库中的模板，新模板显示标志
	 */
	public View loadTemplateStyle(int width, int height) {
		int viewWidth;
		int viewHeight;
		// Both extents must be positive for the tag area to be used; otherwise the size is derived
		// from the unit size, as for a normal tile.
		if (posts.endX > posts.startX && posts.endY > posts.startY) {
			// 模板的位置已由模板容器算好
			viewWidth = posts.endX - posts.startX;
			viewHeight = posts.endY - posts.startY;
		} else {
			viewWidth = posts.widthTime > 0 ? width * posts.widthTime / 2
					: width;
			viewHeight = posts.heightTime > 0 ? height * posts.heightTime / 2
					: height;
		}
		initContent(false, viewWidth, viewHeight);
		loadIcon(posts.iconName);
		View newFlag = findViewById(R.id.newFlagImg);
		if (newFlag != null) {
			// The flag is optional in the template layouts, so it is only touched when the
			// inflated layout has it.
			newFlag.setVisibility(posts.isNewTemplate ? View.VISIBLE
					: View.GONE);
		}
		setBackgroundResource(R.drawable.rect_transparent);
		return this;
	}

	/**
	 * 分类编辑页中的分类
	 */
	public View loadPostsCateStyle(int width, int height) {
		initContent(false, width, height);
		TextView cateName = (TextView) findViewById(R.id.cate_name);
		cateName.setText(posts.title);
		setBackgroundResource(R.drawable.rect_transparent);
		return this;
	}

	/**
	 * 切换磁贴背景(选中、恢复)
	 */
	public void switchBackground(int drawableRes) {
		setBackgroundResource(drawableRes);
	}

	public void setClickDeletePostsListener(
			ClickDeletePostsListener clickDeletePostsListener) {
		this.clickDeletePostsListener = clickDeletePostsListener;
	}

	public void setClickLongPostsListener(
			ClickLongPostsListener clickLongPostsListener) {
		this.clickLongPostsListener = clickLongPostsListener;
		setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The field is read at click time, so setting null later leaves the listener
				// installed but returning false, and the long press goes unconsumed.
				if (WordPostsItemView.this.clickLongPostsListener != null) {
					return WordPostsItemView.this.clickLongPostsListener
							.clickLongPosts(posts);
				}
				return false;
			}
		});
	}

	/**
	 * 根据样式选择布局
	 */
	private int getLayoutResource() {
		switch (style) {
		case STYLE_CATE:
			return R.layout.cate_item;
		case STYLE_TEMPLATE:
			// The checks run in order, so "1" wins over the http test, and a null defShowUrl falls
			// through to the last layout.
			if ("1".equals(posts.defShowUrl)) {
				return R.layout.template_word_posts_1_st2;
			} else if (posts.defShowUrl != null
					&& posts.defShowUrl.contains("http")) {
				return R.layout.template_word_posts_2_st2;
			} else if ("3".equals(posts.defShowUrl)) {
				return R.layout.template_word_posts_44_st2;
			}
			return R.layout.template_word_posts_3_st2;
		case STYLE_DEF4:
			return R.layout.word_posts_def4_st2;
		case STYLE_SLIDE:
			return R.layout.word_posts_slide;
		case STYLE_2X2:
			return R.layout.word_posts_11_st2;
		case STYLE_1X1:
			return R.layout.word_posts_1x1_st2;
		default:
			// 普通磁贴：1数值，http网页，3待办列表，其它图标
			if ("1".equals(posts.defShowUrl)) {
				return R.layout.word_posts_1_st2;
			} else if (posts.defShowUrl != null
					&& posts.defShowUrl.contains("http")) {
				return R.layout.word_posts_2_st2;
			} else if ("3".equals(posts.defShowUrl)) {
				return R.layout.word_posts_44_st2;
			}
			return R.layout.word_posts_3_st2;
		}
	}

	/**
	 * 加载布局并设置标题、背景色、删除按钮和大小
	 */
	private void initContent(boolean isEditing, int width, int height) {
		// Clearing first lets a load method be called again on the same view without stacking a
		// second copy of the layout.
		removeAllViews();
		mInflater.inflate(getLayoutResource(), this, true);

		TextView title = (TextView) findViewById(R.id.post_title);
		if (title != null) {
			title.setText(posts.title);
		}

		View postsContent = findViewById(R.id.posts_content);
		if (postsContent != null && !StringUtils.isEmpty(posts.bgColor)) {
			try {
				// bgColor不带#
				postsContent.setBackgroundColor(Color.parseColor("#"
						+ posts.bgColor));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "bgColor:" + posts.bgColor);
			}
		}

		View iconDel = findViewById(R.id.ic_del);
		if (iconDel != null) {
			// 锁定(lock)分类中的磁贴不能编辑, 不显示删除按钮
			boolean locked = posts.parentObj != null
					&& "lock".equals(posts.parentObj.description);
			iconDel.setVisibility(isEditing && !locked ? View.VISIBLE : View.GONE);
			// The listener is attached even while the button is hidden, and it reads
			// clickDeletePostsListener when clicked, so the listener may be set after loading.
			iconDel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (clickDeletePostsListener != null) {
						clickDeletePostsListener.clickDeletePosts(posts);
					}
				}
			});
		}

		// These params carry the tile size that TemplateContainerPager's childSpec uses before the
		// tag area; they replace any params the tile had.
		setLayoutParams(new ViewGroup.LayoutParams(width, height));
		setClickable(true);
	}

	/**
	 * 加载图标，失败时保留默认图标
	 */
	private void loadIcon(String iconName) {
		ImageView icon = (ImageView) findViewById(R.id.ic_posts);
		// Layouts without ic_posts, and tiles without an icon name, keep whatever image the layout
		// defines.
		if (icon == null || StringUtils.isEmpty(iconName)) {
			return;
		}
		ImageLoader.ImageLoaderCallback callback = new ImageLoader.ImageLoaderCallback() {

			@Override
			public void callback(Bitmap bitmap, ImageView imageView) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		};
		// styleCode 2 selects the other icon base URL; the icon name is appended to whichever base
		// is chosen.
		if (2 == CommonApplication.getInstance().styleCode) {
			ApiClient.loadImage(ServerInfo.ICON_URL_ST2 + iconName, icon,
					callback);
		} else {
			ApiClient.loadImage(ServerInfo.ICON_URL + iconName, icon, callback);
		}
	}

	/**
	 * 请求普通磁贴的数值：paramFormat为1邮件，2未读消息，3公告，5翼桶金任务，6待办；
	 * 无paramFormat时按serviceCode查询，defShowUrl为3的查询待办列表
	 */
	private void queryPostsValue() {
		if (handler == null) {
			return;
		}
		CommonApplication application = CommonApplication.getInstance();
		boolean isQuery = false;
		if (!StringUtils.isEmpty(posts.paramFormat)) {
			int type = 0;
			try {
				// A non-numeric paramFormat leaves type 0, so it goes to the default branch, which
				// falls back to serviceCode.
				type = Integer.parseInt(posts.paramFormat);
			} catch (Exception e) {
			}
			switch (type) {
			case 1: {
				// 邮件数
				SysAcctInfo acct = DBManager.getInstance().qryAcctBySysId(1004,
						application.staffId);
				// Without a stored account, or without its sid, no request is made and the loading
				// animation stays hidden.
				if (acct != null && acct.sid != null) {
					ApiClient.getMailNumRequest(handler, QUERY_MAIL_NUM,
							acct.sid, posts.postsId, activity
									.getString(R.string.UNIDESK_ACTION_GET_MAIL_NUM));
					isQuery = true;
				}
				break;
			}
			case 2:
				// 未读消息数
				ApiClient.queryMsgNum(handler, QUERY_MSG_NUM, application.Uname,
						posts.postsId, activity
								.getString(R.string.UNIDESK_ACTION_GET_NO_READ_SUM));
				isQuery = true;
				break;
			case 3:
				ApiClient.queryNtNum(handler, QUERY_NT_NUM, application.staffId,
						posts.postsId, application.areaCode,
						activity.getString(R.string.UNIDESK_ACTION_GET_NT_NUM));
				isQuery = true;
				break;
			// Type 4 sends no request, so no loading animation is shown.
			case 4:
				break;
			case 5: {
				SysAcctInfo acct = DBManager.getInstance().qryAcctBySysId(1002,
						application.staffId);
				if (acct != null) {
					ApiClient.queryWeAgentTaskNum(handler, QUERY_WEAGENT_NUM,
							acct.acctName, posts.postsId, activity
									.getString(R.string.UNIDESK_GET_TASK_COUNT_BY_USERID));
					isQuery = true;
				}
				break;
			}
			case 6:
				// 待办事宜
				ApiClient.queryTodoThingNum(handler, QUERY_TODO_NUM,
						application.Uname, "0,1", null, "1", posts.postsId,
						activity.getString(R.string.UNIDESK_ACTION_QUERY_TASK_LIST_BY_PARAMS));
				isQuery = true;
				break;
			default:
				if (!StringUtils.isEmpty(posts.serviceCode)) {
					ApiClient.simpleGetNum(handler, GET_NUM, application.Uname,
							posts.serviceParam, posts.postsId,
							posts.serviceCode);
					isQuery = true;
				}
				break;
			}
		} else if (!StringUtils.isEmpty(posts.serviceCode)) {
			// With no paramFormat, defShowUrl "3" asks for the task list under QUERY_TASK_LIST
			// instead of a plain count.
			if ("3".equals(posts.defShowUrl)) {
				ApiClient.queryTaskList(handler, QUERY_TASK_LIST,
						application.Uname, "0,1", null, "3", posts.postsId,
						posts.serviceCode);
			} else {
				ApiClient.simpleGetNum(handler, GET_NUM, application.Uname,
						posts.serviceParam, posts.postsId, posts.serviceCode);
			}
			isQuery = true;
		}
		// The animation starts only when a request was actually sent, so tiles with nothing to
		// query keep loading_img hidden.
		if (isQuery) {
			startLoadingAnimation();
		}
	}

	/**
	 * 显示加载动画，数值返回后由handler停止
	 */
	private void startLoadingAnimation() {
		// Layouts without loading_img simply show no animation.
		final ImageView loadingImg = (ImageView) findViewById(R.id.loading_img);
		if (loadingImg == null) {
			return;
		}
		loadingImg.setVisibility(View.VISIBLE);
		final Drawable background = loadingImg.getBackground();
		if (background instanceof AnimationDrawable) {
			// 加入界面后才能播放
			loadingImg.post(new Runnable() {

				@Override
				public void run() {
					((AnimationDrawable) background).start();
				}
			});
		}
	}
}
