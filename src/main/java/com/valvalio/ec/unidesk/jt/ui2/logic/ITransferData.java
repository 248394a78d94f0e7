/*
 * Exposes the desk's shared edit state as getter and setter pairs, so drag and menu code can read
 * and replace the same maps and lists the desk uses without depending on the desk class. The maps
 * are ConcurrentHashMap and reject null keys and values; the lists give no such guarantee. Ids in
 * the maps are tile ids or group ids, as each pair notes.
 */
package com.valvalio.ec.unidesk.jt.ui2.logic;

import android.view.View;

import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.ui2.widget.CustomViewPager;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 桌面编辑数据的传递接口：拖拽逻辑(DragLogic2)与底部菜单(BottomMenuView)通过它读写桌面持有的编辑缓存
 */
public interface ITransferData {

	/** 当前选中的分类Tab */
	public int getCurrentTabIndex();

	/** 批量选中的磁贴 */
	public void setBatchChoosePostsMap(
			ConcurrentHashMap<Long, BaseWordPosts> batchChoosePostsMap);

	/**
	 * Returns the same map type the setter takes, with a BaseWordPosts value per Long key.
	 */
	public ConcurrentHashMap<Long, BaseWordPosts> getBatchChoosePostsMap();

	/** 待删除的推荐磁贴 */
	public void setDeleteRecommendList(ArrayList<BaseWordPosts> deleteRecommendList);

	public ArrayList<BaseWordPosts> getDeleteRecommendList();

	/** 待删除的磁贴 */
	public void setDeleteList(ArrayList<BaseWordPosts> deleteList);

	public ArrayList<BaseWordPosts> getDeleteList();

	/** 待删除的组: 磁贴id -> 组id */
	public void setDeleteGroupIdsMap(
			ConcurrentHashMap<Long, Long> deleteGroupIdsMap);

	/**
	 * Each entry pairs one tile id with the id of the group to delete.
	 */
	public ConcurrentHashMap<Long, Long> getDeleteGroupIdsMap();

	/** 组id -> 组内磁贴 */
	public void setGroupListMap(
			ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> groupListMap);

	/**
	 * Each group id maps to its ordered member tiles.
	 */
	public ConcurrentHashMap<Long, ArrayList<BaseWordPosts>> getGroupListMap();

	/** 组id -> 组布局 */
	public void setGroupLayoutMap(ConcurrentHashMap<Long, View> groupLayoutMap);

	public ConcurrentHashMap<Long, View> getGroupLayoutMap();

	/** 组内位置变化待更新的磁贴 */
	public void setUpdateGroupIdMapforDelete(
			ConcurrentHashMap<Long, BaseWordPosts> updateGroupIdMapforDelete);

	public ConcurrentHashMap<Long, BaseWordPosts> getUpdateGroupIdMapforDelete();

	/** 拖入组的磁贴原来所在的组: 磁贴id -> 组id */
	public void setMemoryDragToGroupMap(
			ConcurrentHashMap<Long, Long> memoryDragToGroupMap);

	public ConcurrentHashMap<Long, Long> getMemoryDragToGroupMap();

	public void setViewPager(CustomViewPager customViewPager);

	/**
	 * The pager is passed through here so paging code can reach it without holding the desk.
	 */
	public CustomViewPager getCustomViewPager();

}
