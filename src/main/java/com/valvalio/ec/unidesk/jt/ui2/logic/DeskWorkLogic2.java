/*
 * Keeps group tiles on the ui2 desk in step with the activity's shared maps. addPostsGroupLogic
 * puts a group tile first in its category, then builds the group frame and one full-size page per
 * member. dragPostsToGroup takes a single tile out of its category and makes it page 0 of an
 * existing group. All collections live on the UniDeskActivity2 the singleton was built for, so
 * every method needs getInstance to have run with that live activity.
 */
package com.valvalio.ec.unidesk.jt.ui2.logic;

import android.app.Dialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.ui.widget.OnScreenListener;
import com.valvalio.ec.unidesk.jt.ui.widget.PageIndicator;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2;
import com.valvalio.ec.unidesk.jt.ui2.widget.GrpViewGroup2;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageView;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageViewGroup;
import com.valvalio.ec.unidesk.jt.ui2.widget.WordPostsItemView;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.ViewSize;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 磁贴桌面(UniDeskActivity2)的分组磁贴操作：建组布局、往组里加磁贴、把磁贴拖进组
 */
public class DeskWorkLogic2 {

	/**
	 * Holds at most one instance. getInstance replaces it only when a different activity asks, so
	 * sizes passed in a later call for the same activity are ignored.
	 */
	public static DeskWorkLogic2 instance;
	public static final String TAG = "UniDeskActivity2";

	UniDeskActivity2 ctx;
	Handler handler;
	int postsWidth;// 单个磁贴宽
	int postsHeight;
	int screenWidth;
	int cateHeight;
	int statusBarHeight;

	private DeskWorkLogic2() {
	}

	/**
	 * The sizes are copied once and are not re-read afterwards.
	 */
	private DeskWorkLogic2(UniDeskActivity2 act, Handler handler, int postsWidth,
			int postsHeight, int screenWidth, int cateHeight, int statusBarHeight) {
		this.ctx = act;
		this.handler = handler;
		this.postsWidth = postsWidth;
		this.postsHeight = postsHeight;
		this.screenWidth = screenWidth;
		this.cateHeight = cateHeight;
		this.statusBarHeight = statusBarHeight;
	}

	/**
	 * 同一个桌面重复调用返回同一个实例；换了桌面(或release之后)按新的参数重建
	 */
	public static DeskWorkLogic2 getInstance(UniDeskActivity2 act, Handler handler,
			int postsWidth, int postsHeight, int screenWidth, int cateHeight,
			int statusBarHeight) {
		if (instance == null || instance.ctx != act) {
			instance = new DeskWorkLogic2(act, handler, postsWidth, postsHeight,
					screenWidth, cateHeight, statusBarHeight);
		}
		return instance;
	}

	/**
	 * Also clears the static reference, so the next getInstance always builds a new object. The
	 * released object has a null ctx and must not be used again.
	 */
	public void release() {
		instance = null;
		ctx = null;
		handler = null;
	}

	/**
	 * 拖拽实例 添加到Group
	 * 
	 * @param dragObj 被拖的磁贴(只有它自己的组)
	 * @param posts 目标组磁贴
	 * @param cate 所在分类
	 */
	public void dragPostsToGroup(BaseWordPosts dragObj, BaseWordPosts posts,
			BaseWordPosts cate, int x, int y) {
		// 在源分类中,排在dragObj后的磁贴的位置向前移一位
		Collections.sort(ctx.mPostsMap.get(dragObj.parentId));
		// Sorting first lines list positions up with index values, assuming indexes run 0, 1, 2 in
		// sorted order. Example: five tiles with dragObj at index 2: tile 4 takes index 3 and tile
		// 3 takes index 2, and each moved tile is queued in updatePostsMap.
		ArrayList<BaseWordPosts> sourceObjs = ctx.mPostsMap.get(dragObj.parentId);
		BaseWordPosts tmpPosts;
		for (int i = sourceObjs.size() - 1; i > dragObj.index; i--) {
			tmpPosts = sourceObjs.get(i);
			tmpPosts.index = sourceObjs.get(i - 1).index;
			ctx.updatePostsMap.put(tmpPosts.postsId, tmpPosts);
		}
		// 删除集合中的数据实例
		sourceObjs.remove(dragObj);
		// The source category is looked up by id in mPostsCate. If none matches, oldCate stays
		// null and is passed on as null.
		BaseWordPosts oldCate = null;
		for (BaseWordPosts tmpCate : ctx.mPostsCate) {
			if (tmpCate.postsId == dragObj.parentId) {
				oldCate = tmpCate;
				break;
			}
		}
		// 先按原来的parentId重排源分类并移除原来的组布局,再改写组信息
		ctx.handleResetFillPostsContainer(oldCate, ctx.updatePostsMap, dragObj, x, y);
		ctx.invalidatePostsEnd(dragObj.parentId, dragObj);

		dragObj.groupId = posts.groupId;
		// 放到目标组的最前面,组内原有磁贴依次后移
		dragObj.postsIndex = 0;
		// Every existing member moves one page back and is queued in updateGroupIdMapforDel with
		// its new postsIndex.
		for (BaseWordPosts gp : ctx.mGroupListMap.get(posts.groupId)) {
			gp.postsIndex++;
			ctx.updateGroupIdMapforDel.put(gp.postsId, gp);
		}
		// The dragged tile takes the group tile's vertical bounds and index, so it sits in the
		// group's slot.
		dragObj.startY = posts.startY;
		dragObj.endY = posts.endY;
		dragObj.index = posts.index;
		// This requires mGroupListMap to already hold a list for posts.groupId.
		ctx.mGroupListMap.get(posts.groupId).add(0, dragObj);
		Collections.sort(ctx.mGroupListMap.get(posts.groupId));
		ctx.updateGroupIdMapforDel.put(dragObj.postsId, dragObj);
		// The tile's parentId becomes the target category's id, and its page is built in editing
		// style.
		addPostsToGroupLayout(dragObj, cate, cate.postsId, 0, 0, true);
	}

	/**
	 * 添加组布局到分类页
	 */
	public void addPostsGroupLayout(BaseWordPosts newPosts,
			final BaseWordPosts parentCate, long cateId, int onDragX,
			int onDragY) {
		// The category page must already exist; addPostsGroupLogic returns before this call when
		// it does not.
		PageView pageView = ctx.cateLayoutMap.get(cateId);
		PageViewGroup pageViewGroup = pageView.getPageViewGroup();

		final View viewGroup = LayoutInflater.from(ctx).inflate(
				R.layout.posts_group_st2, null);
		viewGroup.setTag(newPosts);
		// The frame is registered by groupId so addPostsToGroupLayout can find it and add member
		// pages.
		ctx.mGroupLayoutMap.put(newPosts.groupId, viewGroup);

		// 组布局大小: 宽为2个磁贴宽, 高为分组磁贴的高
		viewGroup.setLayoutParams(new ViewGroup.LayoutParams(postsWidth * 2,
				groupHeight(newPosts)));

		PageIndicator mGrpIndicator = (PageIndicator) viewGroup
				.findViewById(R.id.page_indicator);
		// Style 1 gives the group's page dots the white colour pair.
		mGrpIndicator.setStyleMode(1);
		GrpViewGroup2 grpView = (GrpViewGroup2) viewGroup
				.findViewById(R.id.group_llayout);
		initGrpView(grpView, mGrpIndicator);
		pageViewGroup.addView(viewGroup);

		newPosts.parentId = cateId;
		newPosts.parentObj = parentCate;

		// 重新计算分类页高度
		ArrayList<BaseWordPosts> postsList = ctx.mPostsMap.get(cateId);
		if (postsList != null && postsList.size() > 0) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pageViewGroup
					.getLayoutParams();
			// Page height is the title bar plus the span from the first tile's top to the last
			// tile's bottom, which depends on the list order. Example: cateHeight 100, first
			// startY 200 and last endY 1400 give 1300. That value is then raised to at least the
			// screen height minus the title bar and category bar heights.
			lp.height = cateHeight + postsList.get(postsList.size() - 1).endY
					- postsList.get(0).startY;
			int minHeight = ViewSize.getInstance(ctx).screenHeight
					- ctx.getDimensionPixelSize(R.dimen.top_title_height)
					- ctx.getDimensionPixelSize(R.dimen.cate_top_height);
			if (lp.height < minHeight) {
				lp.height = minHeight;
			}
			pageViewGroup.setLayoutParams(lp);
		}

		// 拖拽添加group
		if (onDragX > 0 && onDragY > 0) {
			CommonUtil.moveAnimation(viewGroup, onDragX - newPosts.startX, 0,
					onDragY - newPosts.startY, 0);
		}
		pageViewGroup.requestLayout();
	}

	/**
	 * 添加磁贴到组布局
	 */
	public void addPostsToGroupLayout(final BaseWordPosts newPosts,
			final BaseWordPosts parentCate, long cateId, int onDragX, int onDragY,
			boolean isEditing) {
		final View viewGroup = ctx.mGroupLayoutMap.get(newPosts.groupId);
		newPosts.parentId = cateId;
		newPosts.parentObj = parentCate;

		WordPostsItemView wordPostsItemView = new WordPostsItemView(ctx,
				newPosts, 10001, handler);
		final View view = wordPostsItemView.loadPostsNormalStyle(handler,
				isEditing, postsWidth, postsHeight);
		// 组内每个磁贴占满组布局, 一个磁贴一页
		BaseWordPosts groupPosts = viewGroup != null ? (BaseWordPosts) viewGroup
				.getTag() : newPosts;
		view.setLayoutParams(new ViewGroup.LayoutParams(postsWidth * 2,
				groupHeight(groupPosts)));
		view.setClickable(true);

		// 如果组布局不存在,只记录磁贴View
		if (viewGroup != null) {
			PageIndicator mGrpIndicator = (PageIndicator) viewGroup
					.findViewById(R.id.page_indicator);
			mGrpIndicator.setStyleMode(1);
			GrpViewGroup2 grpView = (GrpViewGroup2) viewGroup
					.findViewById(R.id.group_llayout);
			// The frame is re-initialised for every member added, rewiring the indicator and pager
			// with the same values.
			initGrpView(grpView, mGrpIndicator);
			grpView.addView(view);
			// The page count follows the child count, and the indicator is reset to page 0 after
			// each add.
			grpView.setmScreenCount(grpView.getChildCount());
			mGrpIndicator.onSnapScreen(grpView.getChildCount(), 0);
		}

		// The page view is stored under the tile id whether or not a frame was found.
		ctx.postsLayoutMap.put(newPosts.postsId, view);

		// 删除按钮: 删除整个组
		wordPostsItemView
				.setClickDeletePostsListener(new WordPostsItemView.ClickDeletePostsListener() {
					@Override
					public void clickDeletePosts(BaseWordPosts baseWordPosts) {
						// Delete is ignored while a template view, template list or expanded group
						// is showing. Long press and click use the same guard.
						if (!ctx.isShowTemp && !ctx.isShowTempList
								&& !ctx.isExpansGroup) {
							showDelGroupDialog(newPosts, parentCate, viewGroup);
						}
					}
				});

		wordPostsItemView
				.setClickLongPostsListener(new WordPostsItemView.ClickLongPostsListener() {
					@Override
					public boolean clickLongPosts(BaseWordPosts baseWordPosts) {
						if (!ctx.isShowTemp && !ctx.isShowTempList
								&& !ctx.isExpansGroup) {
							return ctx.onGroupLongClick(view);
						} else {
							return false;
						}
					}
				});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ctx.isShowTemp && !ctx.isShowTempList && !ctx.isExpansGroup) {
					View postsContent = view.findViewById(R.id.posts_content);
					// Opens the group using the posts_content child when the layout has one,
					// otherwise the whole page view.
					ctx.onGroupClick(newPosts, postsContent != null ? postsContent
							: view, parentCate.isRecommend);
				}
			}
		});
	}

	/**
	 * 分组磁贴放到分类最前面, 其余磁贴依次后移, 再建组布局和组内磁贴
	 */
	public void addPostsGroupLogic(BaseWordPosts newPosts, long cateId,
			int onDragX, int onDragY) {
		BaseWordPosts parentCate = null;

		if (!ctx.mPostsMap.containsKey(cateId)) {
			ctx.mPostsMap.put(cateId, new ArrayList<BaseWordPosts>());
		}
		ArrayList<BaseWordPosts> postsList = ctx.mPostsMap.get(cateId);
		Collections.sort(postsList);
		// The new group tile takes list position 0, then refreshPagePostsPosition repositions the
		// whole list and queues the tiles that moved.
		postsList.add(0, newPosts);

		// 获取该分类
		for (BaseWordPosts cate : ctx.mPostsCate) {
			if (cate.postsId == cateId) {
				parentCate = cate;
				break;
			}
		}

		// 重置磁贴位置(后面的磁贴记入待更新)
		ctx.refreshPagePostsPosition(parentCate, postsList, ctx.updatePostsMap,
				newPosts, onDragX, onDragY, false, true);
		// The data maps are already updated at this point; only the view work is skipped when the
		// page has not been built.
		if (ctx.cateLayoutMap.get(cateId) == null) {
			// 分类页尚未生成, 生成时按mPostsMap和mGroupListMap加载
			return;
		}

		BaseWordPosts groupTag = newPosts;
		addPostsGroupLayout(groupTag, parentCate, cateId, onDragX, onDragY);
		// Members are sorted, renumbered 0..n-1 and given the group tile's vertical bounds before
		// their pages are built, so the pages are added in that order.
		ArrayList<BaseWordPosts> groupPostsList = ctx.mGroupListMap
				.get(groupTag.groupId);
		if (groupPostsList != null) {
			Collections.sort(groupPostsList);
			for (int j = 0; j < groupPostsList.size(); j++) {
				BaseWordPosts gPosts = groupPostsList.get(j);
				gPosts.postsIndex = j;
				gPosts.startY = groupTag.startY;
				gPosts.endY = groupTag.endY;
				addPostsToGroupLayout(gPosts, parentCate, cateId, 0, 0, true);
			}
		}
	}

	private void initGrpView(GrpViewGroup2 grpView, PageIndicator mGrpIndicator) {
		grpView.setOneTimeWidth(postsWidth);
		grpView.setOneTimeHeight(postsHeight);
		grpView.setmScreenWidth(screenWidth);
		grpView.setStatusBarHeight(statusBarHeight);
		grpView.setPageIndicator(mGrpIndicator);
		grpView.setCateScrollMap(ctx.cateScrollMap);
		grpView.setPager(ctx.mPager);
		// The screen-change callback does nothing.
		grpView.setScreenListener(new OnScreenListener() {

			@Override
			public void onScreenChanged(int screen) {

			}
		});
	}

	/**
	 * Example: a group tile from startY 300 to endY 600 gives 300. A zero or negative span means
	 * bounds are not set yet and falls back to 1.5 tiles, so postsHeight 200 gives 300.
	 */
	private int groupHeight(BaseWordPosts groupPosts) {
		int height = groupPosts.endY - groupPosts.startY;
		if (height <= 0) {
			height = postsHeight * 3 / 2;
		}
		return height;
	}

	private void showDelGroupDialog(final BaseWordPosts newPosts,
			final BaseWordPosts parentCate, final View viewGroup) {
		View delInstView = LayoutInflater.from(ctx).inflate(
				R.layout.del_category_dialog_st2, null);
		TextView tip = (TextView) delInstView.findViewById(R.id.tip);
		tip.setText(ctx.getString(R.string.del_inst_tip));
		// The dialog is as wide as the screen minus a margin on each side, and 180dp tall.
		final Dialog dialog = CommonUtil.showDialog(ctx, delInstView,
				screenWidth - ctx.getDimensionPixelSize(R.dimen.dialog_margin) * 2,
				DensityUtil.dip2px(ctx, 180));

		Button confirm = (Button) delInstView.findViewById(R.id.confirmBtn);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewGroup != null) {
					ctx.delView = viewGroup;
					// A group is queued for deletion only if it still has a member list.
					// Recommended categories collect the tile; others map tile id to group id. The
					// frame's delete animation runs either way.
					if (ctx.mGroupListMap.get(newPosts.groupId) != null) {
						if (parentCate.isRecommend) {
							// 推荐分类
							ctx.delRecommendInsts.add(newPosts);
						} else {
							ctx.delGroupIdsMap.put(newPosts.postsId, newPosts.groupId);
						}
					}
					// The frame is stored in ctx.delView before the animation starts, and
					// DEL_GROUP is passed along with the handler.
					CommonUtil.deleteAnimation(ctx, handler, viewGroup,
							UniDeskActivity2.DEL_GROUP);
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});

		Button cancel = (Button) delInstView.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the dialog and queues nothing.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

}
