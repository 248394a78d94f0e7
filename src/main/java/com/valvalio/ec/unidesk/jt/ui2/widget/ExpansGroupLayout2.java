/*
 * Shows the members of one group as a full-screen, vertically scrolling column of double-width
 * tiles that can be reordered, deleted or tapped. The constructor deep-copies the group list,
 * computes each tile's coordinates in initGroupInLogic and builds one tile view per item. The
 * views sit in GroupInLayout, which places each child from the coordinates in its BaseWordPosts
 * tag. groupInsData (kept sorted), postsLayoutMap and the tags' startY/endY fields are the shared
 * state. invalidatePosts and delPosts rewrite those coordinates, animate the views from their old
 * place, record each changed item in the activity's updateGroupIdMapforDel and request a layout.
 * The context must be a UniDeskActivity2, which receives clicks, long clicks and deletions.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.http.TaskEle;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2;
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
 * 展开已分组磁贴的layout：组内磁贴竖排，可拖动排序，拖出上下边缘即移出分组
 */
public class ExpansGroupLayout2 extends LinearLayout {
	public static final String TAG = "ExpansGroupLayout2";
	private Context ctx;
	/**
	 * Tile view for each postsId, used to find the view to animate when its item's coordinates
	 * change; delPosts removes the deleted entry.
	 */
	public ConcurrentHashMap<Long, View> postsLayoutMap = new ConcurrentHashMap<Long, View>();
	public ConcurrentHashMap<Long, ArrayList<TaskEle>> taskListMap = new ConcurrentHashMap<Long, ArrayList<TaskEle>>();
	Handler handler;
	GroupInLayout postsGroup;
	public ExpansGroupLayoutCallback2 callback;
	int screenWidth;
	int screenHeight;
	int postsWidth;
	int postsHeight;
	/**
	 * Y of the latest touch in this layout's coordinates, written by dispatchTouchEvent before any
	 * child sees the event; the edge click handler reads it.
	 */
	int eventY;
	/**
	 * 组内任务列表磁贴的取值命令(UniDeskHandler2 按它填充展开的组)
	 */
	public static final int QUERY_TASK_LIST = 200002;
	public View delView;
	public ScrollView scrollView;
	/**
	 * This layout's own copy of the group, re-sorted after every change. The reorder and delete
	 * code index it by postsIndex, so list position must equal each item's postsIndex.
	 */
	public ArrayList<BaseWordPosts> groupInsData;

	public ExpansGroupLayout2(Context context, AttributeSet attrs,
			int screenWidth, int screenHeight, int postsWidth, int postsHeight,
			ArrayList<BaseWordPosts> groupInsData, Handler handler,
			ExpansGroupLayoutCallback2 callback) {
		super(context, attrs);
		this.ctx = context;
		this.handler = handler;
		this.callback = callback;
		// 覆盖整个桌面
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The inflated layout must contain the ScrollView scroll and the GroupInLayout
		// group_in_layout, both looked up just below.
		LayoutInflater.from(ctx).inflate(R.layout.expans_group_layout_st2,
				this, true);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.postsWidth = postsWidth;
		this.postsHeight = postsHeight;
		scrollView = (ScrollView) findViewById(R.id.scroll);
		scrollView.setVerticalFadingEdgeEnabled(false);
		// The serialization round trip gives independent item objects, so coordinates rewritten
		// here do not change the objects in the caller's list. BaseWordPosts must be Serializable.
		// If copying throws, groupInsData stays null and no tiles are built.
		try {
			this.groupInsData = (ArrayList<BaseWordPosts>) cloneObject(groupInsData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		postsGroup = (GroupInLayout) findViewById(R.id.group_in_layout);
		postsGroup.setClickable(true);
		OnClickListener edgeClick = new OnClickListener() {

			// Taps within 100 dp of the top, or within 100 dp of screenHeight, ask the callback to
			// leave with the current copy. eventY supplies the position, because OnClickListener
			// gets no coordinates. The listener is set on both the group and this layout, so taps
			// on empty space in either are covered.
			@Override
			public void onClick(View v) {
				// 点击上下边缘区域时退出展开
				if (eventY < DensityUtil.dip2px(ctx, 100)
						|| eventY > ExpansGroupLayout2.this.screenHeight
								- DensityUtil.dip2px(ctx, 100)) {
					ExpansGroupLayout2.this.callback
							.exitExpansGroup(ExpansGroupLayout2.this.groupInsData);
				}
			}
		};
		postsGroup.setOnClickListener(edgeClick);
		setOnClickListener(edgeClick);
		// The group is the larger of the screen height and the last sorted item's endY plus 120
		// dp, so the scroll can run past the last tile. For example, screen 1920, last endY 2100
		// and 120 dp = 360 px give a height of 2460.
		if (this.groupInsData != null && this.groupInsData.size() > 0) {
			initGroupInLogic();
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) postsGroup
					.getLayoutParams();
			lp.height = Math.max(screenHeight,
					this.groupInsData.get(this.groupInsData.size() - 1).endY
							+ DensityUtil.dip2px(ctx, 120));
			postsGroup.setLayoutParams(lp);
		}
	}

	/**
	 * 深度copy
	 */
	public Object cloneObject(Object obj) throws Exception {
		// Writes the whole object graph to memory and reads it back, producing new instances of
		// every reachable object.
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
		// Coordinates are assigned in sorted order, so list position, postsIndex and row all
		// become 0, 1, 2 and so on.
		Collections.sort(groupInsData);
		// Tiles are postsWidth*2 wide and centred on the screen, then shifted left by
		// drag_lay_pading_left_2.
		int startX = (screenWidth - postsWidth * 2) / 2
				- getResources().getDimensionPixelSize(R.dimen.drag_lay_pading_left_2);
		for (int i = 0; i < groupInsData.size(); i++) {
			BaseWordPosts sortPosts = groupInsData.get(i);
			sortPosts.postsIndex = i;
			sortPosts.row = i;
			sortPosts.startX = startX;
			sortPosts.endX = startX + postsWidth * 2;
			// Rows start 120 dp down and step by itemHeight plus work_space_margin. With
			// postsHeight 200 (item height 300) and margin 20, the rows start at 120 dp, then 320
			// px and 640 px below that.
			sortPosts.startY = DensityUtil.dip2px(ctx, 120)
					+ (itemHeight() + getResources().getDimensionPixelSize(
							R.dimen.work_space_margin)) * sortPosts.postsIndex;
			sortPosts.endY = sortPosts.startY + itemHeight();
		}

		for (BaseWordPosts posts : groupInsData) {
			addPostsLayoutInsGroup(posts);
		}
	}

	private int itemHeight() {
		// One and a half times the desktop tile height, using integer division: postsHeight 201
		// gives 301.
		return postsHeight * 3 / 2;
	}

	/**
	 * 展开已分组的磁贴,加入group
	 */
	private void addPostsLayoutInsGroup(final BaseWordPosts newPosts) {
		WordPostsItemView wordPostsItemView = new WordPostsItemView(
				(Activity) ctx, newPosts, 10001, handler);
		// 数值类请求的回复填在桌面上的同一磁贴, 展开的组里只取任务列表(见下)
		final View view = wordPostsItemView.loadPostsNormalStyle(null,
				true, postsWidth, postsHeight);
		// GroupInLayout reads this tag to place the tile and delPosts reads it to find the item,
		// so it must be the same object held in groupInsData.
		view.setTag(newPosts);
		View iconDel = view.findViewById(R.id.ic_del);
		if (iconDel != null) {
			iconDel.setVisibility(View.VISIBLE);
		}
		view.setLayoutParams(new ViewGroup.LayoutParams(postsWidth * 2,
				itemHeight()));
		view.setClickable(true);
		postsGroup.addView(view);
		// Keyed by postsId; two items with the same id would share one entry.
		postsLayoutMap.put(newPosts.postsId, view);

		wordPostsItemView
				.setClickDeletePostsListener(new WordPostsItemView.ClickDeletePostsListener() {

					@Override
					public void clickDeletePosts(BaseWordPosts baseWordPosts) {
						// A delete tap opens a confirmation dialog instead of deleting right away.
						showDelDialog(view, newPosts);
					}
				});
		wordPostsItemView
				.setClickLongPostsListener(new WordPostsItemView.ClickLongPostsListener() {

					@Override
					public boolean clickLongPosts(BaseWordPosts baseWordPosts) {
						// Long presses go to the activity, and its return value is handed back to
						// WordPostsItemView.
						return ((UniDeskActivity2) ctx).onExpansGroupLongClick(
								view, newPosts);
					}
				});
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click passes the tile's posts_content child when there is one, otherwise the
				// whole tile.
				View postsContent = view.findViewById(R.id.posts_content);
				((UniDeskActivity2) ctx).onExpansGroupClick(view,
						postsContent != null ? postsContent : view, newPosts);
			}
		});

		// 任务列表磁贴在展开的组里单独取数据
		if (StringUtils.isEmpty(newPosts.paramFormat)
				&& !StringUtils.isEmpty(newPosts.serviceCode)
				&& "3".equals(newPosts.defShowUrl)) {
			// One request is sent per qualifying tile while the views are built, carrying handler,
			// QUERY_TASK_LIST and this tile's postsId.
			ApiClient.queryTaskList(handler, QUERY_TASK_LIST,
					CommonApplication.getInstance().Uname, "0,1", null, "3",
					newPosts.postsId, newPosts.serviceCode);
		}
	}

	/**
	 * The dialog is 180 dp tall and as wide as the screen minus dialog_margin on each side.
	 * Confirming files the item under the activity's delRecommendInsts when its parentObj is
	 * recommended, otherwise under delInsts, and then removes the tile here. Cancel only closes
	 * the dialog.
	 */
	private void showDelDialog(final View view, final BaseWordPosts newPosts) {
		final View delInstView = LayoutInflater.from(ctx).inflate(
				R.layout.del_category_dialog_st2, null);
		TextView tip = (TextView) delInstView.findViewById(R.id.tip);
		tip.setText(ctx.getString(R.string.del_inst_tip));
		final Dialog dialog = CommonUtil.showDialog((Activity) ctx, delInstView,
				screenWidth - getResources().getDimensionPixelSize(
						R.dimen.dialog_margin) * 2,
				DensityUtil.dip2px(ctx, 180));
		Button confirm = (Button) delInstView.findViewById(R.id.confirmBtn);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				delView = view;
				UniDeskActivity2 act = (UniDeskActivity2) ctx;
				if (newPosts.parentObj != null && newPosts.parentObj.isRecommend) {
					act.delRecommendInsts.add(newPosts);
				} else {
					act.delInsts.add(newPosts);
				}
				delPosts(delView);
				if (dialog != null)
					dialog.dismiss();
			}
		});
		Button cancel = (Button) delInstView.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 记录触摸位置,供点击边缘退出判断
		eventY = (int) ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 拖动结束后按落点调整组内磁贴顺序
	 */
	public void invalidatePosts(BaseWordPosts dragObj, int x, int y) {
		// Centre of the dragged tile at its drop position: a drop at y 800 with a 300-px tile
		// gives 950.
		int targetCenterY = y + (dragObj.endY - dragObj.startY) / 2;
		// Sorting first makes list position match postsIndex for invalidatePostsData.
		Collections.sort(groupInsData);
		boolean isCenterDragIn = false;
		// First attempt: a tile whose span contains the dragged tile's centre becomes the target.
		for (BaseWordPosts posts : groupInsData) {
			if (dragObj.postsId != posts.postsId && posts.startY < targetCenterY
					&& posts.endY > targetCenterY) {
				Log.d(TAG, posts.title);
				invalidatePostsData(dragObj, posts, x, y);
				isCenterDragIn = true;
				break;
			}
		}
		// Second attempt: a tile whose own centre lies inside the dropped span. A span of
		// 800..1100 catches a neighbour centred at 1000.
		if (!isCenterDragIn) {
			int tmpStartY = y;
			int tmpEndY = y + (dragObj.endY - dragObj.startY);
			boolean isMoved = false;
			for (BaseWordPosts posts : groupInsData) {
				if (dragObj.postsId != posts.postsId) {
					int tmpCenterY = posts.startY
							+ (posts.endY - posts.startY) / 2;
					if (tmpCenterY > tmpStartY && tmpCenterY < tmpEndY) {
						Log.d(TAG, posts.title);
						invalidatePostsData(dragObj, posts, x, y);
						isMoved = true;
						break;
					}
				}
			}
			// The drop hit nothing, so the tile slides from the drop point back to its stored
			// slot, whose coordinates are unchanged.
			if (!isMoved) {
				// 没有目标,回到原位
				moveAnimation(postsLayoutMap.get(dragObj.postsId),
						x - dragObj.startX, 0, y - dragObj.startY, 0);
			}
		}
		// Sorting again makes list order follow the rewritten postsIndex values.
		Collections.sort(groupInsData);
	}

	/**
	 * 组件移动动画
	 */
	public void moveAnimation(View view, int fromX, int toX, int fromY, int toY) {
		if (view == null) {
			return;
		}
		// Every caller passes old-minus-new offsets as the start and 0 as the end. The view is
		// laid out at its new place but starts where it used to be, so it appears to slide there
		// in 500 ms.
		TranslateAnimation translate = new TranslateAnimation(fromX, toX, fromY,
				toY);
		translate.setDuration(500);
		view.clearAnimation();
		view.startAnimation(translate);
	}

	/**
	 * Puts dragObj into targetObj's slot and shifts every tile in between one slot toward the gap.
	 * This relies on list position equalling postsIndex. When both indices are equal, nothing is
	 * rewritten or animated.
	 */
	private void invalidatePostsData(BaseWordPosts dragObj,
			BaseWordPosts targetObj, int onDragX, int onDragY) {
		UniDeskActivity2 act = (UniDeskActivity2) ctx;
		int dragIndex = dragObj.postsIndex;
		int targetIndex = targetObj.postsIndex;
		int lastEndY = dragObj.startY;
		// Dragging down: tiles dragIndex+1..targetIndex each move up one place. The first takes
		// the dragged tile's old startY, and each next one starts one margin below the previous
		// tile's new endY. Dragging from index 1 to 3 makes items 2 and 3 become 1 and 2, and the
		// dragged tile becomes 3.
		if (dragIndex < targetIndex) {
			// Saved before the loop, because the loop also decrements the target's own index and
			// row.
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
					// The tile at i - 1 was moved in the previous step, so its endY is already the
					// new value.
					lastEndY = groupInsData.get(i - 1).endY
							+ getResources().getDimensionPixelSize(R.dimen.work_space_margin);
				}
				tmpPosts.startY = lastEndY;
				tmpPosts.endY = tmpPosts.startY + height;
				moveAnimation(postsLayoutMap.get(tmpPosts.postsId), oldstartX
						- tmpPosts.startX, 0, oldstartY - tmpPosts.startY, 0);
				act.updateGroupIdMapforDel.put(tmpPosts.postsId, tmpPosts);
			}
			dragObj.postsIndex = tmpIndex;
			dragObj.row = tmpRow;
			int height = dragObj.endY - dragObj.startY;
			// The target has already moved up, so the dragged tile lands one margin below the
			// target's new bottom.
			dragObj.startY = groupInsData.get(targetIndex).endY
					+ getResources().getDimensionPixelSize(R.dimen.work_space_margin);
			dragObj.endY = dragObj.startY + height;
			moveAnimation(postsLayoutMap.get(dragObj.postsId), onDragX
					- dragObj.startX, 0, onDragY - dragObj.startY, 0);
			act.updateGroupIdMapforDel.put(dragObj.postsId, dragObj);
		} else if (dragIndex > targetIndex) {
			int tmpIndex = groupInsData.get(targetIndex).postsIndex;
			int tmpRow = groupInsData.get(targetIndex).row;
			int tmpStartY = groupInsData.get(targetIndex).startY;
			int dragHeight = dragObj.endY - dragObj.startY;
			// The target's new top is its old top plus the dragged tile's height and one margin.
			lastEndY = tmpStartY + dragHeight
					+ getResources().getDimensionPixelSize(R.dimen.work_space_margin);
			for (int i = targetIndex; i <= dragIndex; i++) {
				// groupInsData.get(dragIndex) is dragObj itself, so this last step places the
				// dragged tile instead of shifting it.
				if (i == dragIndex) {
					dragObj.postsIndex = tmpIndex;
					dragObj.row = tmpRow;
					dragObj.startY = tmpStartY;
					dragObj.endY = dragObj.startY + dragHeight;
					moveAnimation(postsLayoutMap.get(dragObj.postsId), onDragX
							- dragObj.startX, 0, onDragY - dragObj.startY, 0);
					act.updateGroupIdMapforDel.put(dragObj.postsId, dragObj);
				} else {
					BaseWordPosts tmpPosts = groupInsData.get(i);
					int oldstartX = tmpPosts.startX;
					int oldstartY = tmpPosts.startY;
					tmpPosts.postsIndex++;
					tmpPosts.row++;
					int height = tmpPosts.endY - tmpPosts.startY;
					if (i > targetIndex) {
						lastEndY = groupInsData.get(i - 1).endY
								+ getResources().getDimensionPixelSize(R.dimen.work_space_margin);
					}
					tmpPosts.startY = lastEndY;
					tmpPosts.endY = tmpPosts.startY + height;
					moveAnimation(postsLayoutMap.get(tmpPosts.postsId), oldstartX
							- tmpPosts.startX, 0, oldstartY - tmpPosts.startY, 0);
					act.updateGroupIdMapforDel.put(tmpPosts.postsId, tmpPosts);
				}
			}
		}
		// Applies the new startY values through GroupInLayout.onLayout, which the slide animations
		// start from.
		postsGroup.requestLayout();
	}

	/**
	 * 从展开的组里移除磁贴, 后面的磁贴依次上移
	 */
	public void delPosts(View obj) {
		// The tag is the object held in groupInsData, so remove finds it. Its postsIndex is the
		// list position the following items move into.
		BaseWordPosts removeObj = (BaseWordPosts) obj.getTag();
		postsLayoutMap.remove(removeObj.postsId);
		groupInsData.remove(removeObj);
		postsGroup.removeView(obj);
		Collections.sort(groupInsData);
		int lastEndY = removeObj.startY;
		// After the removal, the item at removeObj.postsIndex is the one that followed it. Each
		// later item loses one from postsIndex and row; the first takes removeObj's startY and the
		// rest stack one margin apart. Removing the last item leaves the loop empty.
		for (int i = removeObj.postsIndex; i < groupInsData.size(); i++) {
			BaseWordPosts tmpPosts = groupInsData.get(i);
			tmpPosts.postsIndex--;
			tmpPosts.row--;
			int oldstartX = tmpPosts.startX;
			int oldstartY = tmpPosts.startY;
			int height = tmpPosts.endY - tmpPosts.startY;
			if (i > removeObj.postsIndex) {
				lastEndY = groupInsData.get(i - 1).endY
						+ getResources().getDimensionPixelSize(R.dimen.work_space_margin);
			}
			tmpPosts.startY = lastEndY;
			tmpPosts.endY = tmpPosts.startY + height;

			((UniDeskActivity2) ctx).updateGroupIdMapforDel.put(tmpPosts.postsId,
					tmpPosts);
			moveAnimation(postsLayoutMap.get(tmpPosts.postsId), oldstartX
					- tmpPosts.startX, 0, oldstartY - tmpPosts.startY, 0);
		}
		postsGroup.requestLayout();
	}

	/**
	 * 组内磁贴容器: 每个磁贴按其tag(BaseWordPosts)的startX/startY摆放(相对滚动内容)
	 */
	public static class GroupInLayout extends ViewGroup {

		public GroupInLayout(Context context) {
			super(context);
		}

		public GroupInLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Its own size comes from the default handling of the incoming specs. Children measure
		 * from their own layout params, which addPostsLayoutInsGroup sets to postsWidth*2 by
		 * itemHeight.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			measureChildren(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				BaseWordPosts posts = (BaseWordPosts) child.getTag();
				// The left edge adds the group's left padding to startX. startY is used as it is,
				// measured from the top of the scrolling content. Every child must carry a
				// BaseWordPosts tag.
				int left = getPaddingLeft() + posts.startX;
				int top = posts.startY;
				child.layout(left, top, left + child.getMeasuredWidth(), top
						+ child.getMeasuredHeight());
			}
		}
	}

}
