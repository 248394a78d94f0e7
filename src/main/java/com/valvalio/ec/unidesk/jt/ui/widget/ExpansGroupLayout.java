/*
 * Shows the tiles of one group as a vertical column inside a scroll view and lets the user
 * reorder, delete and exit the group. The constructor deep-copies the incoming list, assigns each
 * tile a slot index and a pixel span (startY to endY), and inflates one view per tile into the
 * ExpansViewGroup. Each tile's model is kept in groupInsData and its view in postsLayoutMap under
 * postsId, and every reorder or delete must update both. Drag moves arrive through getDragItemView
 * and invalidatePosts; changed models are recorded in the host activity's updateGroupIdMapforDel.
 * Badge counts are requested through ApiClient with the shared handler.
 */
package com.valvalio.ec.unidesk.jt.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.ServerInfo;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.models.http.TaskEle;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.UniDeskActivity;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 展开已分组磁贴的layout
 */
public class ExpansGroupLayout extends LinearLayout implements View.OnClickListener {
	public static final String TAG = "ExpansGroupLayout";
	private Context ctx;
	private LayoutInflater mInflater;
	/**
	 * Tile views keyed by postsId. getDragItemView, invalidatePostsData and delPosts read views
	 * back from here, so any view added to postsGroup must also be put here.
	 */
	public ConcurrentHashMap<Long, View> postsLayoutMap = new ConcurrentHashMap<Long, View>();
	public ConcurrentHashMap<Long, ArrayList<TaskEle>> taskListMap = new ConcurrentHashMap<Long, ArrayList<TaskEle>>();
	Handler handler;
	ExpansViewGroup postsGroup;
	public ExpansGroupLayoutCallback callback;
	int screenWidth;
	int screenHeight;
	int postsWidth;
	int postsHeight;
	/**
	 * Last touch y in this layout's coordinates, set on every dispatched event so the edge-click
	 * test in the constructor sees where the tap happened.
	 */
	int eventY;
	/**
	 * 请求取值的命令
	 */
	public static final int QUERY_MSG_NUM = 100001;
	/**
	 * Request codes passed to ApiClient with the handler, one per kind of badge count, so replies
	 * can be told apart.
	 */
	public static final int QUERY_TODO_NUM = 100002;
	public static final int QUERY_NT_NUM = 100003;
	public static final int QUERY_WEAGENT_NUM = 100005;
	public static final int QUERY_MAIL_NUM = 100006;
	public static final int GET_NUM = 200001;
	public static final int QUERY_TASK_LIST = 200002;
	SysAcctInfo acct;
	/**
	 * Tile view chosen for deletion in the confirm dialog.
	 */
	public View delView;
	public ScrollView scrollView;
	public ArrayList<BaseWordPosts> groupInsData;

	public ExpansGroupLayout(Context context, AttributeSet attrs,
			int screenWidth, int screenHeight, int postsWidth, int postsHeight,
			ArrayList<BaseWordPosts> groupInsData, Handler handler,
			ExpansGroupLayoutCallback callback) {
		super(context, attrs);
		this.ctx = context;
		this.handler = handler;
		this.callback = callback;
		LayoutInflater.from(ctx).inflate(R.layout.expans_group_layout, this,
				true);
		mInflater = LayoutInflater.from(ctx);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		scrollView = (ScrollView) findViewById(R.id.scroll);
		scrollView.setVerticalFadingEdgeEnabled(false);
		this.postsWidth = postsWidth;
		this.postsHeight = postsHeight;
		try {
			// Works on a serialized copy so edits here do not touch the caller's list. If copying
			// throws, groupInsData stays null and no tiles are built.
			this.groupInsData = (ArrayList<BaseWordPosts>) cloneObject(groupInsData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		postsGroup = (ExpansViewGroup) findViewById(R.id.group_in_layout);
		postsGroup.setClickable(true);
		postsGroup.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		postsGroup.setOnClickListener(this);
		if (this.groupInsData != null && this.groupInsData.size() > 0) {
			initGroupInLogic();
			LinearLayout.LayoutParams lp = (LayoutParams) postsGroup
					.getLayoutParams();
			// The group is as tall as the span from the first tile's top to the last tile's
			// bottom. With a 120px top offset, postsHeight 100 and margin 10, three tiles give 120
			// to 740, so the height is 620.
			lp.height = this.groupInsData.get(groupInsData.size() - 1).endY
					- this.groupInsData.get(0).startY;
			postsGroup.setLayoutParams(lp);
		}
		// Taps inside the top or bottom 100dp band of the screen close the group and hand back the
		// current list.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击上下边缘区域时退出展开
				if (eventY < DensityUtil.dip2px(ctx, 100)
						|| eventY > screenHeight
								- DensityUtil.dip2px(ctx, 100)) {
					callback.exitExpansGroup(groupInsData);
				}
			}
		});
	}

	/**
	 * 深度copy
	 * 
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	public Object cloneObject(Object obj) throws Exception {
		// Copies by writing the object to an in-memory stream and reading it back. Every object
		// reachable from obj must be Serializable, or writeObject throws.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		out.writeObject(obj);

		ByteArrayInputStream byteIn = new ByteArrayInputStream(
				byteOut.toByteArray());
		ObjectInputStream in = new ObjectInputStream(byteIn);

		return in.readObject();
	}

	/**
	 * 初始化已分组的磁贴
	 */
	private void initGroupInLogic() {
		if (groupInsData == null || groupInsData.size() < 1)
			return;
		// The list order after this sort sets each tile's postsIndex, and later code reads
		// groupInsData by position, expecting it to match postsIndex.
		Collections.sort(groupInsData);
		for (int i = 0; i < groupInsData.size(); i++) {
			BaseWordPosts sortPosts = groupInsData.get(i);
			sortPosts.postsIndex = i;
			// Slots stack from a 120dp top offset, each two tile heights tall plus one margin.
			// With 120px, postsHeight 100 and margin 10, index 1 gets 120 + 210 = 330 to 530.
			sortPosts.startY = DensityUtil.dip2px(ctx, 120)
					+ (postsHeight * 2 + getResources().getDimensionPixelSize(
							R.dimen.work_space_margin1))
					* sortPosts.postsIndex;
			sortPosts.endY = sortPosts.startY + postsHeight * 2;

		}

		for (BaseWordPosts posts : groupInsData) {
			addPostsLayoutInsGroup(posts, 0, 0, 0);
		}
	}

	/**
	 * 展开已分组的磁贴,加入group
	 * 
	 * @param newPosts
	 */
	private void addPostsLayoutInsGroup(final BaseWordPosts newPosts,
			int maxRow, int onDragX, int onDragY) {
		// Picks the tile layout from defShowUrl. "1" is tested before the "http" check, "3" after
		// it, and anything else or an empty value keeps word_posts_3.
		int resource = R.layout.word_posts_3;
		if (!StringUtils.isEmpty(newPosts.defShowUrl)) {
			if ("1".equals(newPosts.defShowUrl))
				resource = R.layout.word_posts_1;
			else if (newPosts.defShowUrl.contains("http"))
				resource = R.layout.word_posts_2;
			else if ("3".equals(newPosts.defShowUrl))
				resource = R.layout.word_posts_44;
		}
		final View view = mInflater.inflate(resource, null);
		// The model is stored as the view's tag, and delPosts reads it from there.
		view.setTag(newPosts);
		LinearLayout iconDel = (LinearLayout) view.findViewById(R.id.ic_del);
		View postsContent = view.findViewById(R.id.posts_content);
		TextView postTitle = (TextView) view.findViewById(R.id.post_title);
		postTitle.setText(newPosts.title);
		if (!StringUtils.isEmpty(newPosts.bgColor)) {
			Log.e(TAG, newPosts.bgColor);
			postsContent.setBackgroundColor(Color.parseColor("#"
					+ newPosts.bgColor));
			if (!StringUtils.isEmpty(newPosts.bgColor)) {
				Log.e(TAG, newPosts.bgColor);
				postsContent.setBackgroundColor(Color.parseColor("#"
						+ newPosts.bgColor));
				TextView tv1 = (TextView) view.findViewById(R.id.tv1);
				TextView tv2 = (TextView) view.findViewById(R.id.tv2);
				TextView tv3 = (TextView) view.findViewById(R.id.tv3);

				if (tv1 != null)
					tv1.setTextColor(Color.parseColor("#" + newPosts.bgColor));
				if (tv2 != null)
					tv2.setTextColor(Color.parseColor("#" + newPosts.bgColor));
				if (tv3 != null)
					tv3.setTextColor(Color.parseColor("#" + newPosts.bgColor));
			}
		}
		if (resource == R.layout.word_posts_3) {
			ImageView icon = (ImageView) view.findViewById(R.id.ic_posts);
			if (!StringUtils.isEmpty(newPosts.iconName))
				ApiClient.loadImage(ServerInfo.ICON_URL + newPosts.iconName,
						icon);
		}
		iconDel.setVisibility(View.VISIBLE);
		// A tile spans two columns plus the gap between them, and two rows.
		view.setLayoutParams(new LayoutParams(postsWidth * 2
				+ getResources()
						.getDimensionPixelSize(R.dimen.work_space_margin1),
				postsHeight * 2));
		view.setClickable(true);
		postsGroup.addView(view);
		postsLayoutMap.put(newPosts.postsId, view);

		iconDel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final View delInstView = mInflater.inflate(
						R.layout.del_category_dialog, null);
				TextView tip = (TextView) delInstView.findViewById(R.id.tip);
				tip.setText(ctx.getString(R.string.del_inst_tip));
				final Dialog dialog = CommonUtil.showDialog(
						((UniDeskActivity) ctx), delInstView, screenWidth
								- getResources().getDimensionPixelSize(
										R.dimen.dialog_margin) * 2,
						DensityUtil.dip2px(ctx, 180));
				Button confirm = (Button) delInstView
						.findViewById(R.id.confirmBtn);
				// Records the view, adds the model to the activity's delInsts list, then removes
				// the tile and closes the slots behind it.
				confirm.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						delView = view;
						((UniDeskActivity) ctx).delInsts.add(newPosts);
						delPosts(delView);
						if (dialog != null)
							dialog.dismiss();
					}
				});
				Button cancel = (Button) delInstView
						.findViewById(R.id.cancelBtn);
				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog != null)
							dialog.dismiss();
					}
				});
			}
		});
		// Long press is handed to the activity, whose return value decides whether the event is
		// consumed.
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return ((UniDeskActivity) ctx).onExpansGroupLongClick(view,
						newPosts);
			}

		});
		if (!StringUtils.isEmpty(newPosts.paramFormat)) {
			// paramFormat must be numeric text; Integer.parseInt throws otherwise. Each case sends
			// its own request with the handler, a request code and postsId. Cases 1 and 5 send
			// only when an account for system id 1004 or 1002 is stored.
			switch (Integer.parseInt(newPosts.paramFormat)) {
			case 1:
				// 邮件
				acct = DBManager.getInstance().qryAcctBySysId(
						1004,
						CommonApplication.getInstance().staffId);
				if (acct != null && acct.sid != null)
					ApiClient.getMailNumRequest(handler, QUERY_MAIL_NUM,
							acct.sid, newPosts.postsId,
							ctx.getString(R.string.UNIDESK_ACTION_GET_MAIL_NUM));
				break;
			case 2:
				// 未读消息数
				ApiClient.queryMsgNum(handler, QUERY_MSG_NUM,
						CommonApplication.getInstance().Uname,
						newPosts.postsId,
						ctx.getString(R.string.UNIDESK_ACTION_GET_NO_READ_SUM));
				break;
			case 3:
				ApiClient.queryNtNum(handler, QUERY_NT_NUM,
						CommonApplication.getInstance().staffId,
						newPosts.postsId,
						CommonApplication.getInstance().areaCode,
						ctx.getString(R.string.UNIDESK_ACTION_GET_NT_NUM));
				break;
			case 4:
				break;
			case 5:
				acct = DBManager.getInstance().qryAcctBySysId(
						1002,
						CommonApplication.getInstance().staffId);
				if (acct != null)
					ApiClient
							.queryWeAgentTaskNum(
									handler,
									QUERY_WEAGENT_NUM,
									acct.acctName,
									newPosts.postsId,
									ctx.getString(R.string.UNIDESK_GET_TASK_COUNT_BY_USERID));
				break;
			case 6:
				// 待办事宜
				ApiClient
						.queryTodoThingNum(
								handler,
								QUERY_TODO_NUM,
								CommonApplication.getInstance().Uname,
								"0,1",
								null,
								"1",
								newPosts.postsId,
								ctx.getString(R.string.UNIDESK_ACTION_QUERY_TASK_LIST_BY_PARAMS));
				break;
			default:
				if (!StringUtils.isEmpty(newPosts.serviceCode))
					ApiClient.simpleGetNum(handler, GET_NUM,
							CommonApplication.getInstance().Uname,
							newPosts.serviceParam, newPosts.postsId,
							newPosts.serviceCode);
				break;
			}
		} else {
			// When no paramFormat is set, a tile with a serviceCode asks for a task list if it
			// uses the "3" layout, and for a plain count otherwise.
			if (!StringUtils.isEmpty(newPosts.serviceCode)) {
				if ("3".equals(newPosts.defShowUrl)) {
					ApiClient
							.queryTaskList(handler, QUERY_TASK_LIST,
									CommonApplication.getInstance().Uname,
									"0,1", null, "3", newPosts.postsId,
									newPosts.serviceCode);
				} else
					ApiClient.simpleGetNum(handler, GET_NUM,
							CommonApplication.getInstance().Uname,
							newPosts.serviceParam, newPosts.postsId,
							newPosts.serviceCode);
			} else {
				if (resource == R.layout.word_posts_3) {
					StringUtils.isEmpty(newPosts.iconName);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		eventY = (int) event.getY();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 记录触摸位置,供点击边缘退出判断
		onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * eventY is in viewport coordinates, so the scroll offset is added first. With scrollY 200 and
	 * eventY 150, content y 350 falls in the 330 to 530 slot. It returns null in a margin gap or
	 * past the last tile.
	 */
	public View getDragItemView(float eventY) {
		for (BaseWordPosts posts : groupInsData) {
			if (posts.startY < scrollView.getScrollY() + eventY
					&& posts.endY > scrollView.getScrollY() + eventY) {
				return postsLayoutMap.get(posts.postsId);
			}
		}
		return null;
	}

	/**
	 * 判断磁贴里的其他组件是否要发生变化
	 * 
	 * @param dragObj
	 * @param x
	 * @param y
	 */
	public void invalidatePosts(BaseWordPosts dragObj, int x, int y) {
		// For a tile 200 tall dragged to y 400, the center is 500.
		int targetCenterY = y + (dragObj.endY - dragObj.startY) / 2;
		Collections.sort(groupInsData);
		boolean isCenterDragIn = false;
		out: for (BaseWordPosts posts : groupInsData) {
			if (dragObj.postsId != posts.postsId && posts.startY < targetCenterY
					&& posts.endY > targetCenterY) {
				Log.e(TAG, posts.title);
				invalidatePostsData(dragObj, posts, x, y);
				isCenterDragIn = true;
				break out;
			}
		}
		if (!isCenterDragIn) {
			int tmpStartY = y;
			int tmpEndY = y + (dragObj.endY - dragObj.startY);
			out2: for (BaseWordPosts posts : groupInsData) {
				if (dragObj.postsId != posts.postsId) {
					int tmpCenterY = posts.startY
							+ (posts.endY - posts.startY) / 2;
					if (tmpCenterY > tmpStartY && tmpCenterY < tmpEndY) {
						Log.e(TAG, posts.title);
						invalidatePostsData(dragObj, posts, x, y);
						break out2;
					}
				}
			}
		}
		// Sorted again so positions in the list line up with the postsIndex values just changed.
		Collections.sort(groupInsData);
	}

	/**
	 * 组件移动动画
	 * 
	 * @param view
	 * @param fromX
	 * @param toX
	 * @param fromY
	 * @param toY
	 */
	public void moveAnimation(View view, int fromX, int toX, int fromY, int toY) {
		TranslateAnimation translate = new TranslateAnimation(fromX, toX, fromY,
				toY);
		translate.setDuration(500);
		view.clearAnimation();
		view.startAnimation(translate);
	}

	/**
	 * Moves dragObj into targetObj's slot and shifts every tile between them by one slot. List
	 * positions are taken to equal postsIndex, and each moved tile starts where the one before it
	 * ends.
	 */
	private void invalidatePostsData(final BaseWordPosts dragObj,
			final BaseWordPosts targetObj, int onDragX, int onDragY) {
		int dragIndex = dragObj.postsIndex;
		int targetIndex = targetObj.postsIndex;
		int lastEndY = dragObj.startY;
		// Moving down: tiles dragIndex+1..targetIndex each move up one index. The first starts at
		// the dragged tile's old startY.
		if (dragIndex < targetIndex) {
			int tmpIndex = groupInsData.get(targetIndex).postsIndex;
			int tmpRow = groupInsData.get(targetIndex).row;
			for (int i = dragIndex + 1; i <= targetIndex; i++) {
				BaseWordPosts tmpPosts = groupInsData.get(i);
				int oldstartX = tmpPosts.startX;
				int oldstartY = tmpPosts.startY;
				tmpPosts.postsIndex--;
				tmpPosts.row--;
				int height = tmpPosts.endY - tmpPosts.startY;
				if (i > dragIndex + 1) {
					lastEndY = groupInsData.get(i - 1).endY;
				}
				// Example: dragging A (index 0, 120 to 320) onto C (index 2) moves B to 120 to 320
				// and C to 320 to 520.
				tmpPosts.startY = lastEndY;
				tmpPosts.endY = tmpPosts.startY + height;
				View view = postsLayoutMap.get(tmpPosts.postsId);
				// The animation starts at the old-minus-new offset and ends at 0, so the tile
				// appears to slide from where it was.
				moveAnimation(view, oldstartX - tmpPosts.startX, 0, oldstartY
						- tmpPosts.startY, 0);
				((UniDeskActivity) ctx).updateGroupIdMapforDel.put(
						tmpPosts.postsId, tmpPosts);
			}
			dragObj.postsIndex = tmpIndex;
			dragObj.row = tmpRow;
			int height = dragObj.endY - dragObj.startY;
			// The target's list position now holds the last shifted tile, so the dragged tile
			// starts at its end. In the example above, A gets index 2 and starts at 520.
			dragObj.startY = groupInsData.get(tmpIndex).endY;
			dragObj.endY = dragObj.startY + height;
			View view = postsLayoutMap.get(dragObj.postsId);
			moveAnimation(view, onDragX - dragObj.startX, 0, onDragY
					- dragObj.startY, 0);
			((UniDeskActivity) ctx).updateGroupIdMapforDel.put(dragObj.postsId,
					dragObj);
		} else if (dragIndex > targetIndex) {
			int tmpIndex = groupInsData.get(targetIndex).postsIndex;
			int tmpRow = groupInsData.get(targetIndex).row;
			int tmpStartY = groupInsData.get(targetIndex).startY;
			int endY = groupInsData.get(targetIndex).endY;
			lastEndY = groupInsData.get(targetIndex).startY
					+ (dragObj.endY - dragObj.startY);
			for (int i = targetIndex; i <= dragIndex; i++) {
				if (i == dragIndex) {
					dragObj.postsIndex = tmpIndex;
					dragObj.row = tmpRow;
					int height = dragObj.endY - dragObj.startY;
					dragObj.startY = tmpStartY;
					dragObj.endY = dragObj.startY + height;
					View view = postsLayoutMap.get(dragObj.postsId);
					moveAnimation(view, onDragX - dragObj.startX, 0, onDragY
							- dragObj.startY, 0);
					((UniDeskActivity) ctx).updateGroupIdMapforDel.put(
							dragObj.postsId, dragObj);
				} else {
					BaseWordPosts tmpPosts = groupInsData.get(i);
					int oldstartX = tmpPosts.startX;
					int oldstartY = tmpPosts.startY;
					tmpPosts.postsIndex++;
					tmpPosts.row++;
					int height = tmpPosts.endY - tmpPosts.startY;
					if (i > targetIndex) {
						lastEndY = groupInsData.get(i - 1).endY;
					}
					tmpPosts.startY = lastEndY;
					tmpPosts.endY = tmpPosts.startY + height;
					View view = postsLayoutMap.get(tmpPosts.postsId);
					moveAnimation(view, oldstartX - tmpPosts.startX, 0,
							oldstartY - tmpPosts.startY, 0);
					((UniDeskActivity) ctx).updateGroupIdMapforDel.put(
							tmpPosts.postsId, tmpPosts);
				}
			}
		}
		// Lays the group out again so the views take their new places.
		postsGroup.requestLayout();
	}

	/**
	 * Removes a tile and pulls every later tile up one slot. Tiles after the removed one shift
	 * down one list position, so index removeObj.postsIndex now holds the next tile, which starts
	 * at the removed tile's startY. Each later tile then starts at the previous one's end.
	 */
	public void delPosts(View obj) {
		BaseWordPosts removeObj = (BaseWordPosts) obj.getTag();
		postsLayoutMap.remove((Long) removeObj.postsId);
		groupInsData.remove(removeObj);
		postsGroup.removeView(obj);
		Collections.sort(groupInsData);
		int lastEndY = removeObj.startY;
		// This depends on removeObj.postsIndex still holding its value from before the removal.
		for (int i = removeObj.postsIndex; i < groupInsData.size(); i++) {
			BaseWordPosts tmpPosts = groupInsData.get(i);
			tmpPosts.postsIndex--;
			tmpPosts.row--;
			int oldstartX = tmpPosts.startX;
			int oldstartY = tmpPosts.startY;
			int height = tmpPosts.endY - tmpPosts.startY;
			if (i > removeObj.postsIndex) {
				lastEndY = groupInsData.get(i - 1).endY;
			}
			tmpPosts.startY = lastEndY;
			tmpPosts.endY = tmpPosts.startY + height;

			((UniDeskActivity) ctx).updateGroupIdMapforDel.put(tmpPosts.postsId,
					tmpPosts);
			View postsView = postsLayoutMap.get(tmpPosts.postsId);
			moveAnimation(postsView, oldstartX - tmpPosts.startX, 0, oldstartY
					- tmpPosts.startY, 0);
		}
	}

	@Override
	public void onClick(View v) {

	}

}
