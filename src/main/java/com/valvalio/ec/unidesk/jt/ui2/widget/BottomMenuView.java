/*
 * Runs the bottom action bar of a tile desk while tiles are batch-selected. It inflates the
 * bottom_menu layout and lets the user cancel the selection, move the selected tiles to another
 * category, or delete them. Each action first re-reads the shared selection, group lists and group
 * layouts from ITransferData. It then changes the category lists, layout maps and update maps
 * handed in through loadData, so loadData (or the setters) must run before any button is tapped.
 * Layout, redraw and server-update work is passed to HandlePostsListener in the order each action
 * needs.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.ui.widget.PageIndicator;
import com.valvalio.ec.unidesk.jt.ui2.adapter.CateGridAdapterSt2;
import com.valvalio.ec.unidesk.jt.ui2.logic.DeskWorkLogic2;
import com.valvalio.ec.unidesk.jt.ui2.logic.ITransferData;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.ViewSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as click listener for its own buttons, item listener for the category grid and callback
 * for styling grid cells, so all three paths share the same chosen-category state.
 */
public class BottomMenuView extends LinearLayout implements
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		CateGridAdapterSt2.ClickConvertViewListener {

	/**
	 * These views are looked up from the inflated layout in initMenuView.
	 */
	public LinearLayout cancelLayout, moveLayout, deleteLayout;
	public LinearLayout moveOperationLayout;
	public Button moveConfirmButton, moveCancelButton;
	public GridView categoryGridView;
	private CateGridAdapterSt2 cateGridAdapter;
	/**
	 * Backing list of cateGridAdapter; move clears and refills it in place so the adapter keeps
	 * the same list.
	 */
	private ArrayList<BaseWordPosts> categoryGridData;
	/**
	 * Holds at most one chosen destination category, because onItemClick clears it before adding;
	 * moveConfirm reads its first entry.
	 */
	private ConcurrentHashMap<Long, BaseWordPosts> categoryChoosePostsMap;

	private View menuView;

	public ConcurrentHashMap<Long, View> groupLayoutMap;
	private ConcurrentHashMap<Long, View> categoryLayoutMap = new ConcurrentHashMap<Long, View>();
	private ConcurrentHashMap<Long, View> postsLayoutMap;
	private ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> groupListMap;

	/**
	 * Maps a deleted group tile's postsId to its groupId; batchDelete reads it from ITransferData
	 * and writes it back.
	 */
	private ConcurrentHashMap<Long, Long> deleteGroupIdsMap;

	private ArrayList<BaseWordPosts> deleteList;

	private ArrayList<BaseWordPosts> deleteRecommendList;

	private ArrayList<BaseWordPosts> categoryBaseWordPostsList;

	private ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> baseWordPostsListMap;

	/**
	 * Filled in deletePosts with categories whose index, row and Y range were shifted after an
	 * emptied recommend category was removed.
	 */
	private ConcurrentHashMap<Long, BaseWordPosts> updateCategoryMap = new ConcurrentHashMap<Long, BaseWordPosts>(); // 更改重新分布分类
	private ConcurrentHashMap<Long, BaseWordPosts> updateGroupIdMapforDelete;

	/**
	 * Shared with the caller through loadData; tiles whose index shifted after a move or delete
	 * are put here unless their category is recommend, and the map is passed on to
	 * HandlePostsListener.
	 */
	private ConcurrentHashMap<Long, BaseWordPosts> updateBaseWordPostsMap;

	/**
	 * Cleared at the start of each confirmed move and filled with tiles taken out of a group that
	 * did not move whole; each then gets one update request.
	 */
	private ConcurrentHashMap<Long, BaseWordPosts> memoryDragFromGroupToCategoryMap; // 存储拖入到分类中的拖拽出来的组内磁贴

	private MenuItemClickListener menuItemClickListener;

	private DeskWorkLogic2 deskLogic;
	private HandlePostsListener handlePostsListener;

	private ViewSize viewSize;

	/**
	 * Action code passed to handleSendUpdatePostsRequest for tiles taken out of a group during a
	 * move.
	 */
	public static final int UPDATE_INST_CFG_FROM_GRP = 60010;

	private ITransferData transferData;
	/**
	 * Re-read from ITransferData at the start of each action so it matches the selection made
	 * elsewhere; keys are postsId values.
	 */
	private ConcurrentHashMap<Long, BaseWordPosts> batchChoosePostsMap;
	private Activity activity;

	/**
	 * All three constructors inflate and wire the menu the same way, so the view works from XML or
	 * code; its data arrives later through loadData.
	 */
	public BottomMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMenuView();
	}

	public BottomMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMenuView();
	}

	public BottomMenuView(Context context) {
		super(context);
		initMenuView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancleLayout:
			cancel(v);
			break;
		case R.id.moveLayout:
			move(v);
			break;
		case R.id.deleteLayout:
			batchDelete(v);
			break;
		case R.id.moveConfirmButton:
			moveConfirm(v);
			break;
		case R.id.moveCancelButton:
			// The move cancel button only hides the category panel; the batch selection stays.
			moveOperationLayout.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Toggles a category as the single move target and redraws the grid. For example, with
	 * category 7 chosen, tapping 9 clears 7 and stores 9; tapping 9 again leaves the map empty.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BaseWordPosts baseWordPosts = categoryGridData.get(position);
		if (categoryChoosePostsMap.containsKey(baseWordPosts.postsId)) {
			categoryChoosePostsMap.remove(baseWordPosts.postsId);
		} else {
			if (categoryChoosePostsMap.size() > 0) {
				categoryChoosePostsMap.clear();
			}
			categoryChoosePostsMap.put(baseWordPosts.postsId, baseWordPosts);
		}
		cateGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Styles one grid cell: the chosen category gets the highlight background and text colour,
	 * every other cell the normal ones.
	 */
	@Override
	public void onClickVonvertView(BaseWordPosts baseWordPosts,
			View convertView, TextView cateNameText) {
		if (categoryChoosePostsMap.containsKey(baseWordPosts.postsId)) {
			convertView
					.setBackgroundResource(R.drawable.rect_for_grid_item_choose);
			cateNameText.setTextColor(Color.parseColor("#ffa626"));
		} else {
			convertView.setBackgroundResource(R.drawable.cate_edit_rect_bg);
			cateNameText.setTextColor(Color.parseColor("#2f65a6"));
		}
	}

	/**
	 * Inflates bottom_menu with this view as the attached parent, registers this object as
	 * listener, and builds the adapter over categoryGridData, the same list move later refills.
	 */
	private void initMenuView() {
		menuView = LayoutInflater.from(getContext()).inflate(
				R.layout.bottom_menu, this, true);
		cancelLayout = (LinearLayout) menuView.findViewById(R.id.cancleLayout);
		moveLayout = (LinearLayout) menuView.findViewById(R.id.moveLayout);
		deleteLayout = (LinearLayout) menuView.findViewById(R.id.deleteLayout);
		moveOperationLayout = (LinearLayout) menuView
				.findViewById(R.id.moveOperationLayout);
		categoryGridView = (GridView) menuView
				.findViewById(R.id.categoryGridView);
		moveConfirmButton = (Button) menuView
				.findViewById(R.id.moveConfirmButton);
		moveCancelButton = (Button) menuView.findViewById(R.id.moveCancelButton);

		cancelLayout.setOnClickListener(this);
		moveLayout.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
		moveConfirmButton.setOnClickListener(this);
		moveCancelButton.setOnClickListener(this);

		// These maps are created here rather than in loadData, so they survive repeated loadData
		// calls.
		memoryDragFromGroupToCategoryMap = new ConcurrentHashMap<Long, BaseWordPosts>();

		categoryChoosePostsMap = new ConcurrentHashMap<Long, BaseWordPosts>();
		categoryGridData = new ArrayList<BaseWordPosts>();
		cateGridAdapter = new CateGridAdapterSt2(getContext(), categoryGridData);
		cateGridAdapter.setClickConvertViewListener(this);

		categoryGridView.setOnItemClickListener(this);
		categoryGridView.setAdapter(cateGridAdapter);
	}

	/**
	 * Stores references to the caller's maps and lists; later actions change them in place, so the
	 * caller sees every change.
	 */
	public void loadData(
			ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> baseWordPostsListMap,
			ArrayList<BaseWordPosts> categoryBaseWordPostsList,
			ConcurrentHashMap<Long, BaseWordPosts> updateBaseWordPostsMap,
			ConcurrentHashMap<Long, View> postsLayoutMap,
			DeskWorkLogic2 deskLogic,
			MenuItemClickListener menuItemClickListener,
			HandlePostsListener handlePostsListener,
			ITransferData transferData, Activity activity) {
		this.baseWordPostsListMap = baseWordPostsListMap;
		this.categoryBaseWordPostsList = categoryBaseWordPostsList;
		this.updateBaseWordPostsMap = updateBaseWordPostsMap;
		this.postsLayoutMap = postsLayoutMap;
		this.deskLogic = deskLogic;
		this.menuItemClickListener = menuItemClickListener;
		this.handlePostsListener = handlePostsListener;

		this.transferData = transferData;
		this.activity = activity;
		viewSize = ViewSize.getInstance(activity);
	}

	/**
	 * Restores the normal background of each selected tile that still has a view, empties the
	 * selection, hides the move panel and notifies the listener with a null second argument.
	 */
	private void cancel(View v) {
		// 批量绑定选择Map
		batchChoosePostsMap = transferData
				.getBatchChoosePostsMap();
		Set<Long> keys = batchChoosePostsMap.keySet();
		Iterator<Long> iterator = keys.iterator();
		while (iterator.hasNext()) {
			long key = iterator.next();
			BaseWordPosts posts = batchChoosePostsMap.get(key);
			if (postsLayoutMap.containsKey(key)) {
				View postsContent = postsLayoutMap.get(key).findViewById(
						R.id.posts_content);
				if (postsContent != null) {
					postsContent.setBackgroundResource(R.drawable.post_bg); // 还原背景
				}
			}
		}
		// The emptied map is set back so ITransferData holds an empty selection.
		batchChoosePostsMap.clear();
		transferData
				.setBatchChoosePostsMap(batchChoosePostsMap);
		moveOperationLayout.setVisibility(View.GONE);
		menuItemClickListener.itemClick(v, null);
	}

	/**
	 * Collects the distinct parentId values of the selected tiles; tiles from more than one
	 * category get a message and nothing else happens.
	 */
	private void move(View v) {
		// 批量绑定选择Map
		batchChoosePostsMap = transferData
				.getBatchChoosePostsMap();
		Set<Long> keys = batchChoosePostsMap.keySet();
		Iterator<Long> iterator = keys.iterator();
		ArrayList<Long> parentIds = new ArrayList<Long>();
		while (iterator.hasNext()) {
			long key = iterator.next();
			BaseWordPosts obj = batchChoosePostsMap.get(key);
			if (!parentIds.contains(obj.parentId)) {
				parentIds.add(obj.parentId);
			}
		}

		if (parentIds.size() > 1) {
			CommonUtil.showMessage(getContext(), "请一次移动一个分类下的磁贴");
		} else {

			moveOperationLayout.setVisibility(View.VISIBLE);
			// The previous choice is cleared so a confirm needs a fresh pick from the new grid.
			categoryChoosePostsMap.clear();
			categoryGridData.clear();
			for (BaseWordPosts cate : categoryBaseWordPostsList) {
				// A candidate must not be recommend or is4G, must be editable, must not be the
				// tiles' own category and must fail CommonUtil.isCategoryDefaultId456; grid order
				// follows the category list.
				if (!cate.isRecommend && cate.postsId != parentIds.get(0)
						&& !cate.is4G && cate.isEditable) { // 推荐不显示且当前分类不显示
					if (!CommonUtil.isCategoryDefaultId456(cate)) {
						categoryGridData.add(cate);

					}
				}
			}
			cateGridAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Does nothing until a destination is chosen. It rechecks that all selected tiles share one
	 * parent and finds that parent as oldCate. Each selected tile, or whole group, then goes to
	 * the front of the destination. A recommend destination does nothing and keeps the selection.
	 */
	private void moveConfirm(View view) {
		batchChoosePostsMap = transferData
				.getBatchChoosePostsMap();
		groupListMap = transferData
				.getGroupListMap();

		if (categoryChoosePostsMap.size() >= 1) {
			Set<Long> keys = batchChoosePostsMap.keySet();
			Iterator<Long> iterator = keys.iterator();
			ArrayList<Long> parentIds = new ArrayList<Long>();
			while (iterator.hasNext()) {
				long key = iterator.next();
				BaseWordPosts obj = batchChoosePostsMap.get(key);
				if (!parentIds.contains(obj.parentId)) {
					parentIds.add(obj.parentId);
				}
			}

			if (parentIds.size() > 1) {
				CommonUtil.showMessage(getContext(), "请一次移动一个分类下的磁贴");
			} else {
				BaseWordPosts destCate = null;
				iterator = categoryChoosePostsMap.keySet().iterator();
				if (iterator.hasNext()) {
					long key = iterator.next();
					destCate = categoryChoosePostsMap.get(key);
				}
				if (!destCate.isRecommend) {
					BaseWordPosts oldCate = null;
					BaseWordPosts tmpCate = null;
					// tmpCate ends as the last category examined, which is oldCate when a match is
					// found, and is passed as the newCategoryPosts argument of handleMovePosts.
					for (int i = 0; i < categoryBaseWordPostsList.size(); i++) {
						tmpCate = categoryBaseWordPostsList.get(i);
						if (tmpCate.postsId == parentIds.get(0)) {
							oldCate = tmpCate;
							break;
						}
					}

					memoryDragFromGroupToCategoryMap.clear();
					ArrayList<Long> groupIds = new ArrayList<Long>();
					iterator = batchChoosePostsMap.keySet().iterator();
					while (iterator.hasNext()) {
						long key = iterator.next();
						BaseWordPosts obj = batchChoosePostsMap.get(key);

						if (obj.time == 4) { // 拖拽的是组内元素
							// The group moves whole only if every member in its list is selected;
							// one unselected member makes each selected member leave the group on
							// its own.
							boolean isMoveGroup = true;
							ArrayList<BaseWordPosts> pListInGrp = groupListMap
									.get(obj.groupId);
							for (BaseWordPosts postsInGrp : pListInGrp) {
								if (!batchChoosePostsMap
										.containsKey(postsInGrp.postsId)) {
									isMoveGroup = false;
								}
							}
							if (isMoveGroup) {
								// groupIds makes a group move once, although each of its selected
								// members reaches this point.
								if (!groupIds.contains(obj.groupId)) { // 整组拖拽的处理
									groupLayoutMap = transferData
											.getGroupLayoutMap();
									groupIds.add(obj.groupId);
									View grpView = groupLayoutMap
											.get(obj.groupId);
									// The group's own tile comes from the tag of its layout view;
									// that is the entry kept in the parent category list.
									BaseWordPosts moveGrp = (BaseWordPosts) grpView
											.getTag();

									Collections
											.sort(baseWordPostsListMap
													.get(moveGrp.parentId));
									ArrayList<BaseWordPosts> sourceObjs = baseWordPostsListMap
											.get(moveGrp.parentId);
									// After sorting, the loop walks from the last entry down to
									// just past position moveGrp.index, giving each entry its
									// predecessor's index. For example, with indices 0 to 3 and
									// the group at 1, entries 3 and 2 take 2 and 1.
									for (int i = sourceObjs.size() - 1; i > moveGrp.index; i--) { // 其他分类内容重新设置位置、按需更新缓存数据
										BaseWordPosts tmpPosts = sourceObjs
												.get(i);
										tmpPosts.index = sourceObjs.get(i - 1).index;
										// Tiles of a recommend category are re-indexed in memory
										// but not queued for update.
										if (!oldCate.isRecommend) {
											updateBaseWordPostsMap.put(
													tmpPosts.postsId, tmpPosts);
										}
									}

									baseWordPostsListMap.get(moveGrp.parentId)
											.remove(moveGrp);
									// 刷新其他分类移除磁贴后的界面
									handlePostsListener
											.handleResetFillPostsContainer(
													oldCate,
													updateBaseWordPostsMap,
													moveGrp, moveGrp.startX,
													moveGrp.startY);

									// removedGps copies the member list before the listener calls;
									// it is put back under the same groupId before
									// addPostsGroupLogic places the group at 0,0 in the
									// destination.
									ArrayList<BaseWordPosts> removedGps = new ArrayList<BaseWordPosts>();
									if (moveGrp.time == 4) {
										removedGps
												.addAll(groupListMap
														.get(moveGrp.groupId));
									}
									// 设置当前分类重新填充的刷新界面数据
									handlePostsListener
											.handleInvalidatePostsEnd(
													moveGrp.parentId, moveGrp);
									// 还原拖拽磁贴坐标
									moveGrp.index = 0;
									moveGrp.col = 0;
									moveGrp.row = 0;
									// parentId changes only after handleResetFillPostsContainer
									// and handleInvalidatePostsEnd, which still need the old
									// parent.
									moveGrp.parentId = destCate.postsId;

									if (moveGrp.time == 4) {
										groupListMap.put(moveGrp.groupId,
												removedGps);
										deskLogic.addPostsGroupLogic(moveGrp,
												destCate.postsId, 0, 0);
									}
									handlePostsListener.handleMovePosts(
											oldCate, moveGrp, tmpCate);
								}
							} else {
								// A partly selected group: the tile's view leaves the group now,
								// and the tile is remembered so its update request is sent after
								// the loop.
								batchDeletePostsInGroup(postsLayoutMap
										.get(obj.postsId));
								// postsIndex is reset since the tile no longer holds a slot inside
								// the group.
								obj.postsIndex = 0;
								memoryDragFromGroupToCategoryMap.put(
										obj.postsId, obj);
							}
						} else { // 拖拽的是普通元素

							// Same gap-closing as for a whole group, applied to one ungrouped tile
							// in its source category.
							Collections.sort(baseWordPostsListMap
									.get(obj.parentId));
							ArrayList<BaseWordPosts> sourceObjs = baseWordPostsListMap
									.get(obj.parentId);
							for (int i = sourceObjs.size() - 1; i > obj.index; i--) { // 其他分类内容重新设置位置、按需更新缓存数据
								BaseWordPosts tmpPosts = sourceObjs.get(i);
								tmpPosts.index = sourceObjs.get(i - 1).index;
								if (!oldCate.isRecommend) {
									updateBaseWordPostsMap.put(
											tmpPosts.postsId, tmpPosts);
								}
							}
							baseWordPostsListMap.get(obj.parentId).remove(obj);
							// 刷新其他分类移除磁贴后的界面
							handlePostsListener.handleResetFillPostsContainer(
									oldCate, updateBaseWordPostsMap, obj,
									obj.startX, obj.startY);
							// 设置当前分类重新填充的刷新界面数据
							handlePostsListener.handleInvalidatePostsEnd(
									obj.parentId, obj);
							// 还原拖拽磁贴坐标
							obj.index = 0;
							obj.col = 0;
							obj.row = 0;
							obj.parentId = destCate.postsId;
							// addPostsLogic inserts the tile at the front of the destination list
							// and asks the listener to lay it out.
							addPostsLogic(obj, destCate, 0, 0);
							handlePostsListener.handleMovePosts(oldCate, obj,
									tmpCate);
						}
					}

					// Each remembered tile gets an update request, with groupId cleared
					// and parentId set to the destination.
					if (memoryDragFromGroupToCategoryMap.size() > 0) {
						iterator = memoryDragFromGroupToCategoryMap.keySet()
								.iterator();
						while (iterator.hasNext()) {
							long key = iterator.next();
							BaseWordPosts dragObj = memoryDragFromGroupToCategoryMap
									.get(key);
							dragObj.parentId = destCate.postsId;
							dragObj.groupId = 0;
							handlePostsListener.handleSendUpdatePostsRequest(
									dragObj, destCate, UPDATE_INST_CFG_FROM_GRP);
						}
					}
					// The selection is cleared and the panel hidden only after a move; both
					// message paths leave them as they were.
					batchChoosePostsMap.clear();
					moveOperationLayout.setVisibility(View.GONE);
					menuItemClickListener.itemClick(view, null);
				}
			}
		}
	}

	/**
	 * Walks the selection once and routes each tile by kind. If the whole group is selected, the
	 * group tile is deleted. If some group members are not selected, each selected member only
	 * leaves its group. An ungrouped tile is removed from its category. The three delete
	 * collections are written back to ITransferData at the end.
	 */
	private void batchDelete(View v) {
		// 批量绑定选择Map
		batchChoosePostsMap = transferData
				.getBatchChoosePostsMap();
		deleteRecommendList = transferData
				.getDeleteRecommendList();
		deleteList = transferData.getDeleteList();
		deleteGroupIdsMap = transferData
				.getDeleteGroupIdsMap();
		groupListMap = transferData
				.getGroupListMap();
		groupLayoutMap = transferData
				.getGroupLayoutMap();

		ArrayList<Long> delGroupIds = new ArrayList<Long>();
		Set<Long> keys = batchChoosePostsMap.keySet();
		Iterator<Long> iterator = keys.iterator();
		while (iterator.hasNext()) {
			long key = iterator.next();
			BaseWordPosts obj = batchChoosePostsMap.get(key);
			if (obj.time == 4) {

				boolean isDelGroup = true;
				// A group already deleted in this batch has no members left to check.
				ArrayList<BaseWordPosts> pListInGrp = delGroupIds.contains(obj.groupId)
						? new ArrayList<BaseWordPosts>() : groupListMap.get(obj.groupId);
				for (BaseWordPosts postsInGrp : pListInGrp) {
					if (!batchChoosePostsMap.containsKey(postsInGrp.postsId)) {
						isDelGroup = false;
					}
				}
				if (isDelGroup) {
					// Only the first selected member of a group, and only for a group that has a
					// layout view, deletes the group tile; later members just leave the selection.
					if (!delGroupIds.contains(obj.groupId)
							&& groupLayoutMap.containsKey(obj.groupId)) {
						delGroupIds.add(obj.groupId);
						if (groupListMap.containsKey(obj.groupId)) {
							View grpView = groupLayoutMap.get(obj.groupId);
							BaseWordPosts delGrp = (BaseWordPosts) grpView
									.getTag();
							if (groupListMap.get(delGrp.groupId) != null) {
								if (isRecommend(delGrp)) {
									deleteRecommendList.add(delGrp);
								} else {
									deleteGroupIdsMap.put(delGrp.postsId,
											delGrp.groupId);
								}
							}
							// With true, finishDelete removes the group tile from its category
							// like an ordinary tile.
							finishDelete(true, v, delGrp);
						}
					}
					// Each member is removed from the selection here, since finishDelete removes
					// only the group tile's own id; an emptied selection closes the panel and
					// notifies the listener.
					if (batchChoosePostsMap.remove(obj.postsId) != null
							&& batchChoosePostsMap.size() < 1) {
						moveOperationLayout.setVisibility(View.GONE);
						menuItemClickListener.itemClick(v, null);
					}
				} else {
					if (isRecommend(obj)) {
						deleteRecommendList.add(obj);
					} else {
						deleteList.add(obj);
					}
					// With false, finishDelete only takes the view out of its group, leaving the
					// category list as it is.
					finishDelete(false, v, obj);
				}
			} else {
				// Category 0 is treated as the recommend category. If it is the recommend one,
				// tiles found in its list are queued there; every other ungrouped tile goes to
				// deleteList.
				if (categoryBaseWordPostsList.get(0).isRecommend && isRecommend(obj)) {
					deleteRecommendList.add(obj);
				} else {
					deleteList.add(obj);
				}
				finishDelete(true, v, obj);
			}
		}
		transferData.setDeleteList(deleteList);
		transferData.setDeleteGroupIdsMap(deleteGroupIdsMap);
		transferData.setDeleteRecommendList(deleteRecommendList);
	}

	/**
	 * Removes the tile's view by the path the flag picks, then drops the tile from the selection;
	 * emptying the selection hides the move panel and notifies the listener.
	 */
	private void finishDelete(boolean isDeleteGroup, View v,
			BaseWordPosts baseWordPosts) {
		if (isDeleteGroup) {
			deletePosts(postsLayoutMap.get(baseWordPosts.postsId));
		} else {
			View delObjView = postsLayoutMap.get(baseWordPosts.postsId);
			batchDeletePostsInGroup(delObjView);
		}
		if (batchChoosePostsMap.containsKey(baseWordPosts.postsId)) {
			batchChoosePostsMap.remove(baseWordPosts.postsId);
			if (batchChoosePostsMap.size() < 1) {
				moveOperationLayout.setVisibility(View.GONE);
				menuItemClickListener.itemClick(v, null);
			}
		}
	}

	/**
	 * Takes one tile out of its group: drops its view and data, lowers postsIndex of each later
	 * member and queues it in the group update map, then resizes the group pager. With members 0,
	 * 1, 2 and 1 removed, the member at 2 becomes 1.
	 */
	private void batchDeletePostsInGroup(View removeView) {
		groupLayoutMap = transferData
				.getGroupLayoutMap();
		updateGroupIdMapforDelete = transferData
				.getUpdateGroupIdMapforDelete();
		BaseWordPosts removeObj = (BaseWordPosts) removeView.getTag();
		View viewGroup = groupLayoutMap.get(removeObj.groupId);
		PageIndicator mGrpIndicator = (PageIndicator) viewGroup
				.findViewById(R.id.page_indicator);
		GrpViewGroup2 grpView = (GrpViewGroup2) viewGroup
				.findViewById(R.id.group_llayout);
		// The tile's entry in postsLayoutMap goes too, so later lookups by its id find nothing.
		postsLayoutMap.remove(removeObj.postsId);
		ArrayList<BaseWordPosts> grpData = groupListMap.get(removeObj.groupId);

		grpData.remove(removeObj);
		grpView.removeView(removeView);
		Collections.sort(grpData);
		for (int i = removeObj.postsIndex; i < grpData.size(); i++) {
			BaseWordPosts tmpPosts = grpData.get(i);
			tmpPosts.postsIndex--;
			updateGroupIdMapforDelete.put(tmpPosts.postsId, tmpPosts);
		}
		transferData
				.setUpdateGroupIdMapforDelete(updateGroupIdMapforDelete);
		grpView.requestLayout();
		// With no children left, the pager count and indicator are not touched.
		if (grpView.getChildCount() > 0) {
			grpView.setmScreenCount(grpView.getChildCount());
			mGrpIndicator.onSnapScreen(grpView.getChildCount(), 0);
		}
	}

	/**
	 * Removes a tile from its parent category list, closes the index gap and has the listener
	 * reposition and redraw. If the parent is recommend and its list ends empty, the category
	 * itself is removed and each later category moves up one slot.
	 */
	public void deletePosts(View postsView) {
		BaseWordPosts deletePosts = (BaseWordPosts) postsView.getTag();
		if (baseWordPostsListMap.containsKey(deletePosts.parentId)) {
			ArrayList<BaseWordPosts> postsList = baseWordPostsListMap
					.get(deletePosts.parentId);
			Collections.sort(postsList);

			BaseWordPosts parentCate = null;
			for (BaseWordPosts cate : categoryBaseWordPostsList) {
				if (cate.postsId == deletePosts.parentId) {
					parentCate = cate;
					break;
				}
			}

			// 被删磁贴之后的磁贴依次前移
			for (int i = postsList.size() - 1; i > deletePosts.index; i--) {
				BaseWordPosts tmpPosts = postsList.get(i);
				tmpPosts.index = postsList.get(i - 1).index;
				if (!parentCate.isRecommend) {
					updateBaseWordPostsMap.put(tmpPosts.postsId, tmpPosts);
				}
			}

			// A second sort after re-indexing keeps the list ordered before the removal and the
			// reposition call.
			Collections.sort(postsList);
			postsList.remove(deletePosts);

			handlePostsListener.handleResetPostPosition(parentCate, postsList,
					true);
			handlePostsListener.handleInvalidatePostsEnd(
					deletePosts.parentId, deletePosts);

			if (parentCate.isRecommend) {
				if (baseWordPostsListMap.get(deletePosts.parentId) == null
						|| baseWordPostsListMap
								.get(deletePosts.parentId).size() == 0) { // 删除分类
					baseWordPostsListMap.remove(parentCate.postsId);
					categoryLayoutMap.remove(parentCate.postsId);
					categoryBaseWordPostsList.remove(parentCate);
					Collections.sort(categoryBaseWordPostsList);

					// Each later category starts where the one before it now ends and keeps its
					// own height. For example, removing a category spanning 100 to 300 moves the
					// next one, spanning 300 to 500, to 100 to 300.
					int lastCateEndY = parentCate.startY;
					for (int i = parentCate.index; i < categoryBaseWordPostsList
							.size(); i++) { // 其他分类内容重新设置位置、按需更新缓存数据
						BaseWordPosts tmpCate = categoryBaseWordPostsList
								.get(i);
						tmpCate.index--;
						tmpCate.row--;
						int height = tmpCate.endY - tmpCate.startY;
						if (i > parentCate.index) {
							lastCateEndY = categoryBaseWordPostsList.get(i - 1).endY;
						}
						tmpCate.startY = lastCateEndY;
						tmpCate.endY = tmpCate.startY + height;

						updateCategoryMap.put(tmpCate.postsId, tmpCate);
					}

					handlePostsListener.handleAfterDeletePosts();
				}
			}
		}
	}

	/**
	 * Treats the first entry of categoryBaseWordPostsList as the recommend category and checks by
	 * postsId whether the tile is in its list; false when that category has no list.
	 */
	private boolean isRecommend(BaseWordPosts baseWordPosts) {
		boolean isRecommend = false;
		ArrayList<BaseWordPosts> recommendList = baseWordPostsListMap
				.get(categoryBaseWordPostsList.get(0).postsId);
		if (recommendList != null) {
			for (BaseWordPosts posts : recommendList) {
				if (posts.postsId == baseWordPosts.postsId) {
					isRecommend = true;
					break;
				}
			}
		}
		return isRecommend;
	}

	/**
	 * Makes an empty list for a destination seen for the first time, sorts it and puts the tile at
	 * position 0. The currently focused tab's category goes to handleRefreshPostsPosition as the
	 * old category, with isReset false and hasSendRequest true.
	 */
	private void addPostsLogic(BaseWordPosts posts,
			BaseWordPosts destCategoryPosts, int onDragX, int onDragY) {

		if (!baseWordPostsListMap.containsKey(destCategoryPosts.postsId)) {
			ArrayList<BaseWordPosts> postsList = new ArrayList<BaseWordPosts>();
			baseWordPostsListMap.put(destCategoryPosts.postsId, postsList);
		}

		ArrayList<BaseWordPosts> postsList = baseWordPostsListMap
				.get(destCategoryPosts.postsId);
		Collections.sort(postsList);
		postsList.add(0, posts);

		BaseWordPosts focusCategoryPosts = categoryBaseWordPostsList
				.get(transferData.getCurrentTabIndex());
		handlePostsListener.handleRefreshPostsPosition(focusCategoryPosts,
				destCategoryPosts, postsList, updateBaseWordPostsMap, posts,
				onDragX, onDragY, false, true);
	}

	/**
	 * Hides the inflated content and the move panel; the selection is left as it is.
	 */
	public void gone() {
		menuView.setVisibility(View.GONE);
		moveOperationLayout.setVisibility(View.GONE);
	}

	public void setMenuItemClickListener(
			MenuItemClickListener menuItemClickListener) {
		this.menuItemClickListener = menuItemClickListener;
	}

	public void setHandlePostsListener(
			HandlePostsListener handlePostsListener) {
		this.handlePostsListener = handlePostsListener;
	}

	/**
	 * Unlike loadData, this does not store the activity; it only uses it to get ViewSize.
	 */
	public void setTransferData(ITransferData transferData,
			Activity activity) {
		this.transferData = transferData;
		viewSize = ViewSize.getInstance(activity);
	}

	/**
	 * Callbacks through which the host does layout, redraw and update requests; this view only
	 * adjusts data and calls them in the order each action needs.
	 */
	public interface HandlePostsListener {

		public void handleResetPostPosition(BaseWordPosts parentCategoryPosts,
				ArrayList<BaseWordPosts> postsList, boolean needCallCenter);

		public void handleAfterDeletePosts();

		public void handleRefreshPostsPosition(
				BaseWordPosts oldCategoryPosts,
				BaseWordPosts newCategoryPosts,
				ArrayList<BaseWordPosts> postsList,
				ConcurrentHashMap<Long, BaseWordPosts> updateBaseWordPostsMap,
				BaseWordPosts postsSrc, int posX, int posY, boolean isReset, boolean hasSendRequest);

		public void handleInvalidatePostsEnd(long parentId, BaseWordPosts posts);

		public void handleResetFillPostsContainer(BaseWordPosts parentCategoryPosts,
				ConcurrentHashMap<Long, BaseWordPosts> updateBaseWordPostsMap,
				BaseWordPosts ignorePosts, int ignorePostsStartX,
				int ignorePostsStartY);

		public void handleMovePosts(BaseWordPosts oldCategoryPosts, BaseWordPosts movePosts,
				BaseWordPosts newCategoryPosts);

		public void handleSendUpdatePostsRequest(BaseWordPosts curBaseWordPosts,
				BaseWordPosts parentCategoryPosts, int action);

	}

}
