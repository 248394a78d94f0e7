/*
 * Keeps the desktop's category and item coordinates in step with its views when an item is
 * inserted, dragged into a group, or a category is collapsed or expanded. One shared instance
 * works on the activity's maps and lists (mPostsMap, mPostsCate, mGroupListMap and the layout
 * maps). It recomputes startX, startY, endX and endY for items and categories from the fixed cell
 * sizes it was created with, resizes the matching views and queues moved items in the activity's
 * update maps. addPostsGroupLogic lays out the category first, then builds the group view, then
 * fills it through addPostsToGroupLayout. packupCate saves a category's height, which expansCate
 * later restores and removes.
 */
package com.valvalio.ec.unidesk.jt.ui.logic;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.ServerInfo;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.UniDeskActivity;
import com.valvalio.ec.unidesk.jt.ui.widget.GrpViewGroup;
import com.valvalio.ec.unidesk.jt.ui.widget.OnScreenListener;
import com.valvalio.ec.unidesk.jt.ui.widget.PageIndicator;
import com.valvalio.ec.unidesk.jt.ui.widget.PostsViewGroup;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.cache.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 桌面操作控制类
 */
public class DeskWorkLogic {

	/**
	 * Shared instance, built by the first getInstance call; release clears it so the next call
	 * builds one with fresh sizes.
	 */
	public static DeskWorkLogic instance;
	public static final String TAG = "UniDeskActivity";

	/**
	 * Activity whose maps, lists and views every method reads and changes; release sets it to
	 * null, and later calls that use it throw NullPointerException.
	 */
	UniDeskActivity ctx;
	/**
	 * One item cell in pixels; two-cell-wide items take twice this plus work_space_margin.
	 */
	int postsWidth;// 定义容器宽
	/**
	 * One cell's height; groups take twice this and "41" items half.
	 */
	int postsHeight;
	int screenWidth;
	/**
	 * Base category height, used for an empty category and added to the category span when sizing
	 * the container.
	 */
	int cateHeight;
	/**
	 * Header strip height: a category's first item starts this far below its top, and a collapsed
	 * category is exactly this tall.
	 */
	int cateTopHeight;

	private DeskWorkLogic() {
	}

	private DeskWorkLogic(UniDeskActivity act, int postsWidth,
			int postsHeight, int screenWidth, int cateHeight, int cateTopHeight) {
		this.postsWidth = postsWidth;
		this.postsHeight = postsHeight;
		this.ctx = act;
		this.screenWidth = screenWidth;
		this.cateHeight = cateHeight;
		this.cateTopHeight = cateTopHeight;
	}

	/**
	 * The activity and sizes are used only when no instance exists; later calls return the
	 * existing instance and ignore their arguments, even a different activity.
	 */
	public static DeskWorkLogic getInstance(UniDeskActivity act,
			int postsWidth, int postsHeight, int screenWidth, int cateHeight, int cateTopHeight) {
		if (instance == null) {
			instance = new DeskWorkLogic(act, postsWidth, postsHeight,
					screenWidth, cateHeight, cateTopHeight);
		}
		return instance;
	}
	
	/**
	 * Clears both the shared instance and this object's activity reference.
	 */
	public void release(){
		instance = null;
		ctx = null;
	}

	/**
	 * 拖拽实例 添加到Group
	 * 
	 */
	public void dragPostsToGroup(BaseWordPosts dragObj, BaseWordPosts posts,
			BaseWordPosts cate, int x, int y) {
		// 在源视图中,排在dragobj后的插件的位置向前移一位
		Collections.sort(ctx.mPostsMap.get(dragObj.parentId));
		// The list is sorted first so that list position matches index; the shift below treats
		// items after position dragObj.index as the ones behind dragObj.
		ArrayList<BaseWordPosts> sourceObjs = ctx.mPostsMap
				.get(dragObj.parentId);
		BaseWordPosts tmpPosts;
		// Each later item takes its predecessor's index, e.g. with indices 0..4 and dragObj at 2,
		// item 4 gets 3 and item 3 gets 2; after the removal the list reads 0..3.
		for (int i = sourceObjs.size() - 1; i > dragObj.index; i--) {
			tmpPosts = sourceObjs.get(i);
			tmpPosts.index = sourceObjs.get(i - 1).index;
			ctx.updatePostsMap.put(tmpPosts.postsId, tmpPosts);
		}
		// 删除集合中的数据实例
		ctx.mPostsMap.get(dragObj.parentId).remove(dragObj);
		BaseWordPosts oldCate = null;
		BaseWordPosts tmpCate = null;
		// Finds the category that held dragObj; oldCate stays null when none matches.
		for (int i = 0; i < ctx.mPostsCate.size(); i++) {
			tmpCate = ctx.mPostsCate.get(i);
			if (tmpCate.postsId == dragObj.parentId) {
				oldCate = tmpCate;
				break;
			}
		}
		// dragObj.parentId still names the source category here, so the refill and invalidation
		// work on the category it is leaving.
		ctx.reFillPostsContainer(oldCate, ctx.updatePostsMap, dragObj, x, y);
		ctx.invalidatePostsEnd(dragObj.parentId, dragObj);

		// dragObj becomes the first member of the target group: every existing member moves back
		// one place, and each, like dragObj, is recorded in updateGroupIdMapforDel.
		dragObj.groupId = posts.groupId;
		dragObj.postsIndex = 0;
		// 目的group中,排在后面的插件位置向后移一位
		for (BaseWordPosts gp : ctx.mGroupListMap.get(posts.groupId)) {
			gp.postsIndex++;
			ctx.updateGroupIdMapforDel.put(gp.postsId, gp);
		}
		// Takes its vertical span and index from posts, the group item it was dropped on, so it
		// matches the group's other members.
		dragObj.startY = posts.startY;
		dragObj.endY = posts.endY;
		dragObj.index = posts.index;
		ctx.mGroupListMap.get(posts.groupId).add(0, dragObj);
		Collections.sort(ctx.mGroupListMap.get(posts.groupId));
		ctx.updateGroupIdMapforDel.put(dragObj.postsId, dragObj);
		// Builds the item view in edit mode; this also sets dragObj.parentId and parentObj to the
		// target category.
		addPostsToGroupLayout(dragObj, cate, cate.postsId, 0, 0, true);

	}

	/**
	 * 添加实例Group
	 */
	public void addPostsGroupLayout(BaseWordPosts newPosts,
			final BaseWordPosts parentCate, long cateId, int onDragX,
			int onDragY) {

		// Group container that pages its items, with its own page indicator.
		final View viewGroup = ctx.mInflater.inflate(R.layout.posts_group,
				null);
		viewGroup.setTag(newPosts);

		// mGroup布局map
		ctx.mGroupLayoutMap.put(newPosts.groupId, viewGroup);

		// 设置组布局大小 width: 2个item的宽 height:2个item的高
		viewGroup.setLayoutParams(new ViewGroup.LayoutParams(postsWidth * 2
				+ ctx.getResources()
						.getDimensionPixelSize(R.dimen.work_space_margin),
				postsHeight * 2));

		// Expects a category layout for cateId whose first child is a LinearLayout holding the
		// items container at child 1; any other structure makes these casts fail.
		RelativeLayout cateLayout = (RelativeLayout) ctx.cateLayoutMap.get(cateId);
		
		PostsViewGroup group = (PostsViewGroup) ((LinearLayout)cateLayout.getChildAt(0)).getChildAt(1);
		final PageIndicator mGrpIndicator = (PageIndicator) viewGroup.findViewById(R.id.page_indicator);
		mGrpIndicator.setStyleMode(1);

		final GrpViewGroup grpView = (GrpViewGroup) viewGroup.findViewById(R.id.group_llayout);
		grpView.setOneTimeWidth(postsWidth);
		grpView.setOneTimeHeight(postsWidth);
		grpView.setmScreenWidth(screenWidth);
		grpView.setPageIndicator(mGrpIndicator);
		grpView.setScrollView(ctx.scrollView);
		group.addView(viewGroup);

		// addPostsGroupLogic has already laid out the category's items, so the heights below use
		// their new coordinates.
		newPosts.parentId = cateId;
		newPosts.parentObj = parentCate;
		who: {
			// The list must already be in mPostsMap. Height is cateHeight plus the span from the
			// first item's top to the last item's bottom, e.g. items from 90 to 400 with
			// cateHeight 60 give 370.
			ArrayList<BaseWordPosts> postsList = ctx.mPostsMap.get(cateId);
			if (postsList.size() > 0) {
				ViewGroup.LayoutParams lp = cateLayout.getLayoutParams();
				lp.height = cateHeight
						+ postsList.get(postsList.size() - 1).endY
						- postsList.get(0).startY;
				cateLayout.setLayoutParams(lp);
			}else{
				ViewGroup.LayoutParams lp = cateLayout.getLayoutParams();
				lp.height = cateHeight;
				cateLayout.setLayoutParams(lp);
			}
			
			// 拖拽添加group
			if ((onDragX > 0 && onDragY > 0)) {
				// Only a drop with both coordinates positive animates; the offsets run from the
				// drop point to the group's start, e.g. drop x 300 and startX 100 give 200.
				ctx.moveAnimation(viewGroup, onDragX - newPosts.startX, 0,
						onDragY - newPosts.startY, 0);
			}
		}
		// 改变该目录及其下面目录的坐标
		who: {
			// index stays -1 until the changed category is found; every category after it is then
			// restacked.
			int index = -1;
			Collections.sort(ctx.mPostsCate);
			for (int i = 0; i < ctx.mPostsCate.size(); i++) {
				BaseWordPosts cate = ctx.mPostsCate.get(i);
				if (cate.postsId == cateId) {
					index = i;
					ArrayList<BaseWordPosts> postsList = ctx.mPostsMap
							.get(cateId);
					if (postsList.size() > 0) {
						int startY = cate.startY;
						// Here the header height is used, e.g. startY 0, header 50 and items from
						// 50 to 350 give endY 350.
						cate.endY = startY + cateTopHeight +
								postsList.get(postsList.size() - 1).endY - postsList.get(0).startY;
					} else {
						cate.endY = cate.startY + cateHeight;
					}
				} else if (index > -1) {
					// Later categories keep their height but start where the previous one ends,
					// e.g. a 200-high category after one ending at 350 moves to 350..550; their
					// item coordinates are then refreshed.
					int height = cate.endY - cate.startY;
					cate.startY = ctx.mPostsCate.get(i - 1).endY;
					cate.endY = cate.startY + height;
					ctx.invalidatePostsCoordIfCateCoordChanged(cate.postsId);
				}
			}
			if (ctx.mPostsCate.size() > 0) {
				LinearLayout.LayoutParams cateLp = (LinearLayout.LayoutParams) ctx.cateContainer
						.getLayoutParams();
				// Container height is the span from the first category's top to the last one's
				// bottom, plus cateHeight.
				cateLp.height = ctx.mPostsCate.get(ctx.mPostsCate.size() - 1).endY
						- ctx.mPostsCate.get(0).startY + cateHeight;
				ctx.cateContainer.setLayoutParams(cateLp);
			}

			ctx.cateContainer.requestLayout();
		}

		// Registers the group view under its groupId; addPostsToGroupLayout looks it up there to
		// attach members.
		ctx.mGroupLayoutMap.put(newPosts.groupId, viewGroup);

	}

	/**
	 * 添加插件
	 * 
	 * @param parentCate
	 */
	public void addPostsToGroupLayout(final BaseWordPosts newPosts,
			BaseWordPosts parentCate, long cateId, int onDragX, int onDragY,
			boolean isEditing) {

		// Posts内容显示
		int resource = R.layout.word_posts_3;
		// Empty defShowUrl keeps word_posts_3; "1" picks word_posts_1, anything containing "http"
		// word_posts_2, "3" word_posts_44, and any other value keeps word_posts_3.
		if (!StringUtils.isEmpty(newPosts.defShowUrl)) {
			if ("1".equals(newPosts.defShowUrl)) {
				resource = R.layout.word_posts_1;
			} else if (newPosts.defShowUrl.contains("http")) {
				resource = R.layout.word_posts_2;// 网页
			} else if ("3".equals(newPosts.defShowUrl)) {
				resource = R.layout.word_posts_44;
			}
		}

		final View view = ctx.mInflater.inflate(resource, null);
		view.setTag(newPosts);
		final LinearLayout iconDel = (LinearLayout) view.findViewById(R.id.ic_del);
		final View postsContent = view.findViewById(R.id.posts_content);
		final ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
		loadingImg.setBackgroundResource(R.anim.loading);
		final AnimationDrawable animationDrawable = (AnimationDrawable) loadingImg.getBackground(); 
		// Starting is posted to the view's message queue, so it runs after the current call
		// returns.
		loadingImg.post(new Runnable() {    
		    @Override    
		    public void run() {    
		    	animationDrawable.start();  
		    }    
		 }); 
		final TextView postTitle = (TextView) view.findViewById(R.id.post_title);
		postTitle.setText(newPosts.title);
		// bgColor is hex without the leading "#"; Color.parseColor throws IllegalArgumentException
		// on a value it cannot parse. The same colour goes on the background and on the text of
		// tv1 to tv3.
		if(!StringUtils.isEmpty(newPosts.bgColor)){
			Log.e(TAG, newPosts.bgColor);
			postsContent.setBackgroundColor(Color.parseColor("#"+newPosts.bgColor));
			// Not every layout has these text views, hence the null checks.
			TextView tv1 = (TextView) view.findViewById(R.id.tv1);
			TextView tv2 = (TextView) view.findViewById(R.id.tv2);
			TextView tv3 = (TextView) view.findViewById(R.id.tv3);
			
			if(tv1!=null){				
				tv1.setTextColor(Color.parseColor("#"+newPosts.bgColor));
			}
			if(tv2!= null){				
				tv2.setTextColor(Color.parseColor("#"+newPosts.bgColor));
			}
			if(tv3!= null){				
				tv3.setTextColor(Color.parseColor("#"+newPosts.bgColor));
			}
		}
		
		// Only the default layout loads an icon, and only when iconName is set; otherwise this
		// method does not stop the loading animation, which initPostsDataInGrp receives below.
		if(resource == R.layout.word_posts_3){
			ImageView icon = (ImageView) view.findViewById(R.id.ic_posts);
			if(!StringUtils.isEmpty(newPosts.iconName)){
				ImageLoader.ImageLoaderCallback callback = new ImageLoader.ImageLoaderCallback(){
					@Override
					public void callback(Bitmap bitmap, ImageView imageView) {
						// A failed load falls back to the bundled icon; either way the loading
						// indicator is stopped and hidden.
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setImageBitmap(BitmapFactory.decodeResource(CommonApplication.getInstance().getResources(), R.drawable.icon));
						}
						animationDrawable.stop();
						loadingImg.clearAnimation(); 
						loadingImg.setVisibility(View.GONE);
					}
				};
				ApiClient.loadImage(ServerInfo.ICON_URL + newPosts.iconName, icon, callback);				
			}
		}
		
		// 如果是编辑状态，显示删除实例按钮
		if (isEditing) {
			iconDel.setVisibility(View.VISIBLE);
		}
		
		// time 4 marks a group-sized item: two cells wide plus work_space_margin1 and two cells
		// high; other items keep the layout's own size.
		if(newPosts.time == 4){
			view.setLayoutParams(new ViewGroup.LayoutParams(postsWidth*2 + ctx.getResources()
					.getDimensionPixelSize(R.dimen.work_space_margin1), postsHeight *2));
		}
		view.setClickable(true);
		// 插件添加
		final View viewGroup = ctx.mGroupLayoutMap.get(newPosts.groupId);
		// The view is attached only when a group layout is registered for its groupId; otherwise
		// it is built and wired but placed in no container.
		if (viewGroup != null) {
			PageIndicator mGrpIndicator = (PageIndicator) viewGroup
					.findViewById(R.id.page_indicator);
			mGrpIndicator.setStyleMode(1);

			GrpViewGroup grpView = (GrpViewGroup) viewGroup
					.findViewById(R.id.group_llayout);
			grpView.setOneTimeWidth(postsWidth);
			grpView.setOneTimeHeight(postsWidth);
			grpView.setmScreenWidth(screenWidth);
			grpView.setPageIndicator(mGrpIndicator);
			grpView.setScreenListener(new OnScreenListener() {
				
				@Override
				public void onScreenChanged(int screen) {
					
				}
			});
			grpView.addView(view);
			// The page count is set to the child count and the indicator reset to page 0, e.g.
			// three items give three pages with the first shown.
			grpView.setmScreenCount(grpView.getChildCount());
			mGrpIndicator.onSnapScreen(grpView.getChildCount(), 0);
		}

		newPosts.parentId = cateId;
		newPosts.parentObj = parentCate;
		// Registered by postsId so addPostsGroupLogic can find the view to animate its moves.
		ctx.postsLayoutMap.put(newPosts.postsId, view);

		// 用户删除按钮
		iconDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting, long-clicking and clicking all do nothing while a template, template
				// list or expanded group is shown.
				if (!ctx.isShowTemp && !ctx.isShowTempList && !ctx.isExpansGroup) {
					View delInstView = ctx.mInflater.inflate(
							R.layout.del_category_dialog, null);
					TextView tip = (TextView) delInstView.findViewById(R.id.tip);
					tip.setText(ctx.getString(R.string.del_inst_tip));
					// Dialog width is the screen width less two dialog margins; height is 180 dp.
					final Dialog dialog = CommonUtil.showDialog(ctx,
							delInstView, screenWidth - ctx.getResources().getDimensionPixelSize(R.dimen.dialog_margin) * 2, DensityUtil.dip2px(
									ctx, 180));

					// "确定"按钮
					Button confirm = (Button) delInstView.findViewById(R.id.confirmBtn);
					confirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// "确定"删除
							if (newPosts.time == 4) {
					    		// Only group items (time 4) are queued for deletion; for any other
					    		// item, confirming only closes the dialog.
					    		ctx.delView = viewGroup;
					            if (ctx.mGroupListMap.get(newPosts.groupId) != null) {
					            	// A recommended category records the item itself, a custom one
					            	// maps postsId to groupId; delAnimation runs for time 4 even
					            	// when no group list exists.
					            	if(parentCate.isRecommend) {
					            		// 如果是推荐
					            		ctx.delRecommendInsts.add(newPosts);
					            	}else {
					            		// 如果是自定义目录
					    				ctx.delGroupIdsMap.put(newPosts.postsId, newPosts.groupId);
					            	}
					            }
								ctx.delAnimation(100011);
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
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
				}
			}
		});
		

		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (!ctx.isShowTemp && !ctx.isShowTempList && !ctx.isExpansGroup) {
					// Returns the activity's result in normal mode, and false otherwise so the
					// long press is not consumed.
					return ctx.onGroupLongClick();
				} else {
					return false;
				}
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ctx.isShowTemp && !ctx.isShowTempList && !ctx.isExpansGroup) {
					ctx.onGroupClick(newPosts, parentCate.isRecommend);
				}
			}
		});
		
		// Hands the loading animation and the chosen layout to the activity to fill the item's
		// content.
		ctx.initPostsDataInGrp(newPosts, animationDrawable, loadingImg,
				resource);

	}

	/**
	 * Inserts newPosts at the front of a category, relays out every item, then builds the group
	 * view and its members. The category must be in mPostsCate and newPosts' group in
	 * mGroupListMap, or the lookups below throw NullPointerException.
	 */
	public void addPostsGroupLogic(BaseWordPosts newPosts, long cateId,
			int onDragX, int onDragY) {

		BaseWordPosts parentCate = null;

		ArrayList<BaseWordPosts> postsList;
		if (!ctx.mPostsMap.containsKey(cateId)) {
			postsList = new ArrayList<BaseWordPosts>();
			ctx.mPostsMap.put(cateId, postsList);
		}
		postsList = ctx.mPostsMap.get(cateId);
		// Sorted before inserting, so newPosts sits at position 0 and the rest keep their order.
		Collections.sort(postsList);
		postsList.add(0, newPosts);

		// 获取该目录
		for (BaseWordPosts cate : ctx.mPostsCate) {
			if (cate.postsId == cateId) {
				parentCate = cate;
				break;
			}
		}

		// 重置插件数组(给在此实例下面的实例位置 向后移位)
		BaseWordPosts posts = null;
		BaseWordPosts lastPosts = null;
		int lastStartY = 0;
		int lastEndY = 0;
		// Items are placed in order, each relative to the one before, which already holds its new
		// coordinates.
		for (int i = 0; i < postsList.size(); i++) {
			posts = postsList.get(i);
			int oldstartX = posts.startX;
			int oldstartY = posts.startY;
			who: {
				// 记录新的位置坐标
				if (i == 0) {
					posts.col = i % 2;
					posts.row = i / 2;
					break who;
				} else {
					// Every item after the new one moves back one place.
					posts.index++;
					lastPosts = postsList.get(i - 1);
					lastStartY = lastPosts.startY;
					lastEndY = lastPosts.endY;
					// An item starts a new row in column 0 when the previous item is time 4, time
					// 2 or "41", or sits in column 1, or when the item itself is time 4, time 2 or
					// "41"; only two plain time 1 items share a row, the second in column 1.
					if(lastPosts.time == 4){
						posts.col = 0;
						posts.row = lastPosts.row + 1;
					}else if(lastPosts.time == 2){
						posts.col = 0;
						posts.row = lastPosts.row + 1;
					}else if (lastPosts.time == 1 && ("41".equals(lastPosts.showSize))){
						posts.col = 0;
						posts.row = lastPosts.row + 1;
					}else if (lastPosts.col == 1) {
						posts.col = 0;
						posts.row = lastPosts.row + 1;
					}else if (posts.time == 4) {
						posts.col = 0;
						posts.row = lastPosts.row + 1;
					}else if(posts.time == 2){
						posts.col = 0;
						posts.row = lastPosts.row + 1;
					}else if (posts.time == 1 && ("41".equals(posts.showSize))){
						posts.col = 0;
						posts.row = lastPosts.row + 1;
					}else {
						posts.col = 1;
						posts.row = lastPosts.row;
					}
				}
			}
			if (i == 0) {
				posts.startY = parentCate.startY + cateTopHeight;
			} else {
				// A plain time 1 item after a plain time 1 item in column 0 shares its top; every
				// other item starts work_space_margin below the previous item's bottom.
				if (lastPosts.time == 1 && !("41".equals(lastPosts.showSize))) {
					if (lastPosts.col == 0) {
						if (posts.time == 1 && !("41".equals(posts.showSize))) {
							posts.startY = lastStartY;
						} else {
							posts.startY = lastEndY
									+ ctx.getResources().getDimensionPixelSize(
											R.dimen.work_space_margin);
						}
					} else {
						posts.startY = lastEndY
								+ ctx.getResources().getDimensionPixelSize(
										R.dimen.work_space_margin);
					}
				} else {
					posts.startY = lastEndY
							+ ctx.getResources().getDimensionPixelSize(
									R.dimen.work_space_margin);
				}
			}

			// Heights: "41" half a cell, time 1 or 2 one cell, time 4 two cells; any other time
			// keeps its old endY.
			if (posts.time == 1 && "41".equals(posts.showSize)) {
				posts.endY = posts.startY + postsHeight / 2;
			} else if (posts.time == 1 || posts.time == 2) {
				posts.endY = posts.startY + postsHeight;
			} else if (posts.time == 4) {
				posts.endY = posts.startY + 2 * postsHeight;
			}
			
			// Widths: time 1 one cell; "41", time 2 and time 4 two cells plus the margin. With
			// 100x100 cells, margin 10, category at (0,0) and header 40, a leading group gets y
			// 40..240, x 0..210; a plain item after it gets y 250..350, x 0..100; a second plain
			// one gets the same y at x 110..210.
			posts.startX = parentCate.startX
					+ posts.col
					* (postsWidth + ctx.getResources().getDimensionPixelSize(
							R.dimen.work_space_margin));
			if (posts.time == 1 && "41".equals(posts.showSize)) {
				posts.endX = posts.startX + 2 * postsWidth
						+ ctx.getResources().getDimensionPixelSize(
								R.dimen.work_space_margin);
			} else if (posts.time == 1) {
				posts.endX = posts.startX + postsWidth;
			} else if (posts.time == 2 || posts.time == 4) {
				posts.endX = posts.startX + 2 * postsWidth
						+ ctx.getResources().getDimensionPixelSize(
								R.dimen.work_space_margin);
			}
			Log.e(TAG, posts.startX + "    ,   " + posts.startY);
			Log.e(TAG, posts.endX + "    ,   " + posts.endY);

			// Every member of a group gets the group's vertical span.
			if (posts.time == 4) {
				ArrayList<BaseWordPosts> listInGrp = ctx.mGroupListMap.get(posts.groupId);
				for (BaseWordPosts pInGrp : listInGrp) {
					pInGrp.startY = posts.startY;
					pInGrp.endY = posts.endY;
				}
			}

			who: {
				// The new item at position 0 is not animated; each moved item is queued in
				// updatePostsMap and animated from its old to its new place, using the group
				// layout for groups.
				if (i > 0) {
					ctx.updatePostsMap.put(posts.postsId, posts);
					View postsView = null;
					postsView = ctx.postsLayoutMap.get(posts.postsId);
					if (posts.time == 4) {
						postsView = ctx.mGroupLayoutMap.get(posts.groupId);
					}
					ctx.moveAnimation(postsView, oldstartX - posts.startX, 0,
							oldstartY - posts.startY, 0);
				}
			}
		}

		// Built after the loop so the category height uses the new coordinates, and before the
		// members so addPostsToGroupLayout finds it in mGroupLayoutMap.
		addPostsGroupLayout(postsList.get(0), parentCate, cateId, onDragX,
				onDragY);
		for (BaseWordPosts gPosts : ctx.mGroupListMap.get(postsList.get(0).groupId)) {
			addPostsToGroupLayout(gPosts, parentCate, parentCate.postsId, 0,
					0, true);
		}


	}
	
	/**
	 * 收起分类
	 */
	public void packupCate(int cateIndex) {
		// Collapses the category at list position cateIndex to its header and moves every later
		// category up; sorting first makes cateIndex a position in the ordered list.
		Collections.sort(ctx.mPostsCate);
		BaseWordPosts cate;
		ArrayList<BaseWordPosts> postsList;
		BaseWordPosts posts;
		for(int i=0;i<ctx.mPostsCate.size();i++){
			if(i<cateIndex){
				continue;
			}else{
				cate = ctx.mPostsCate.get(i);
				if(i == cateIndex){
					// Saves the full height for expansCate, e.g. a category 0..300 with header 50
					// stores 300 and becomes 0..50, and a following 200-high category moves to
					// 50..250.
					ctx.mCatesHeightMap.put(cate.postsId, (cate.endY - cate.startY));
					cate.endY = cate.startY + cateTopHeight;
					ctx.cateLayoutMap.get(cate.postsId).setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, cateTopHeight));
				}else{
					int tmpHeight = cate.endY - cate.startY;
					BaseWordPosts lastCate = ctx.mPostsCate.get(i-1);
					cate.startY = lastCate.endY;
					cate.endY = cate.startY + tmpHeight;
				}
				// Item Y values are redone only for later categories, with the same stacking rule
				// as addPostsGroupLogic; X is unchanged, and the collapsed category's items keep
				// their coordinates.
				if(i>cateIndex){
					postsList = ctx.mPostsMap.get(cate.postsId);
					if(postsList!=null && postsList.size()>0){
						Collections.sort(postsList);
						BaseWordPosts lastPosts = null;
						for(int index=0;index<postsList.size();index++){
							posts = postsList.get(index);
							if(index == 0){
								posts.startY = cate.startY + cateTopHeight;
							}else{
								lastPosts = postsList.get(index-1);
								int lastStartY = lastPosts.startY;
								int lastEndY = lastPosts.endY;
								if(lastPosts.time == 1 && !("41".equals(lastPosts.showSize))){
									if(lastPosts.col == 0){
										if(posts.time == 1  && !("41".equals(posts.showSize))){
											posts.startY = lastStartY;
										}else{
											posts.startY = lastEndY + 
													ctx.getResources().getDimensionPixelSize(R.dimen.work_space_margin);
										}
									}else{
										posts.startY = lastEndY + 
												ctx.getResources().getDimensionPixelSize(R.dimen.work_space_margin);
									}
								}else{
									posts.startY = lastEndY + 
											ctx.getResources().getDimensionPixelSize(R.dimen.work_space_margin);
								}
							}
							if(posts.time == 1 && "41".equals(posts.showSize)){
								posts.endY = posts.startY + postsHeight/2;
							}else if(posts.time == 1 || posts.time == 2){
								posts.endY = posts.startY + postsHeight;
							}else if(posts.time == 4){
								posts.endY = posts.startY + 2*postsHeight;
							}
							
							if(posts.time == 4){
								ArrayList<BaseWordPosts> listInGrp = ctx.mGroupListMap.get(posts.groupId);
								for(BaseWordPosts pInGrp:listInGrp){
									pInGrp.startY = posts.startY;
									pInGrp.endY = posts.endY;
								}
							}
						}
					}
				}
			}
		}
		// The container is resized only when there is more than one category.
		if(ctx.mPostsCate.size()>1){
			LinearLayout.LayoutParams cateLp = (LinearLayout.LayoutParams)ctx.cateContainer.getLayoutParams();
			cateLp.height = ctx.mPostsCate.get(ctx.mPostsCate.size() - 1).endY
					- ctx.mPostsCate.get(0).startY + cateHeight;
			ctx.cateContainer.setLayoutParams(cateLp);
		}	
		
	}
	
	/**
	 * 展开分类
	 */
	public void expansCate(BaseWordPosts cateInfo) {
		// Does nothing unless packupCate saved a height for this category.
		if(ctx.mCatesHeightMap.size() <1){
			return;
		}
		if(!ctx.mCatesHeightMap.containsKey(cateInfo.postsId)){
			return;
		}
		
		BaseWordPosts cate;
		ArrayList<BaseWordPosts> postsList;
		BaseWordPosts posts;
		// cateInfo.index is used as a position in mPostsCate, which is not re-sorted here, so it
		// must still match the order packupCate sorted into.
		int cateIndex = cateInfo.index;
		for(int i=0;i<ctx.mPostsCate.size();i++){
			if(i<cateIndex){
				continue;
			}else{
				cate = ctx.mPostsCate.get(i);
				if(i == cateIndex){
					if(ctx.mCatesHeightMap.containsKey(cate.postsId)){
						int startY = cate.startY;
						// Restores the saved height and then removes it, so a later collapse
						// stores a fresh value.
						cate.endY = startY + ctx.mCatesHeightMap.get(cate.postsId);
					}else{
						cate.endY = cate.startY + cateTopHeight;
					}
					ctx.cateLayoutMap.get(cate.postsId).setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, cate.endY - cate.startY));
					ctx.mCatesHeightMap.remove(cate.postsId);
					
				}else{
					int tmpHeight = cate.endY - cate.startY;
					BaseWordPosts lastCate = ctx.mPostsCate.get(i-1);
					cate.startY = lastCate.endY;
					cate.endY = cate.startY + tmpHeight;
				}
				postsList = ctx.mPostsMap.get(cate.postsId);
				// As in packupCate, only later categories get new item Y values.
				if(i>cateIndex){
					if(postsList!=null && postsList.size()>0){
						Collections.sort(postsList);
						BaseWordPosts lastPosts = null;
						for(int index=0;index<postsList.size();index++){
							posts = postsList.get(index);
							if(index == 0){
								posts.startY = cate.startY + cateTopHeight;
							}else{
								lastPosts = postsList.get(index-1);
								int lastStartY = lastPosts.startY;
								int lastEndY = lastPosts.endY;
								if(lastPosts.time == 1 && !("41".equals(lastPosts.showSize))){
									if(lastPosts.col == 0){
										if(posts.time == 1 && !("41".equals(posts.showSize))){
											posts.startY = lastStartY;
										}else{
											posts.startY = lastEndY + 
													ctx.getResources().getDimensionPixelSize(R.dimen.work_space_margin);
										}
									}else{
										posts.startY = lastEndY + 
												ctx.getResources().getDimensionPixelSize(R.dimen.work_space_margin);
									}
								}else{
									posts.startY = lastEndY + 
											ctx.getResources().getDimensionPixelSize(R.dimen.work_space_margin);
								}
							}
							if(posts.time == 1 && "41".equals(posts.showSize)){
								posts.endY = posts.startY + postsHeight/2;
							}else if(posts.time == 1 || posts.time == 2){
								posts.endY = posts.startY + postsHeight;
							}else if(posts.time == 4){
								posts.endY = posts.startY + 2*postsHeight;
							}
							
							if(posts.time == 4){
								ArrayList<BaseWordPosts> listInGrp = ctx.mGroupListMap.get(posts.groupId);
								for(BaseWordPosts pInGrp:listInGrp){
									pInGrp.startY = posts.startY;
									pInGrp.endY = posts.endY;
								}
							}
						}
					}
				}
				
			}
		}
		// Container height follows the same rule as in packupCate.
		if(ctx.mPostsCate.size()>1){
			LinearLayout.LayoutParams cateLp = (LinearLayout.LayoutParams)ctx.cateContainer.getLayoutParams();
			cateLp.height = ctx.mPostsCate.get(ctx.mPostsCate.size() - 1).endY
					- ctx.mPostsCate.get(0).startY + cateHeight;
			ctx.cateContainer.setLayoutParams(cateLp);
		}		
		
	}

}
