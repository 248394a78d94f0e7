/*
 * Holds the desktop categories the user has removed and shows their titles as rows. Add and remove
 * only change this in-memory list and refresh the view. Picking a removed item takes it out of the
 * list and hands it to RollbackDataListener to return it to the desktop. Membership checks use the
 * list's contains, so duplicates are refused by equality.
 */
package com.valvalio.ec.unidesk.jt.ui2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;

import java.util.ArrayList;
import java.util.List;

public class DeletedCategoryPostsAdapter2 extends BaseAdapter {

	/**
	 * Starts empty, so the context-only constructor still gives a usable list.
	 */
	private List<BaseWordPosts> deletedCategoryPostsList = new ArrayList<BaseWordPosts>();
	private RollbackDataListener rollbackDataListener;

	private Context context;

	public DeletedCategoryPostsAdapter2(Context ctx) {
		context = ctx;
	}

	public DeletedCategoryPostsAdapter2(Context ctx,
			List<BaseWordPosts> deletedCategoryPostsList) {
		context = ctx;
		this.deletedCategoryPostsList = deletedCategoryPostsList;
	}

	/**
	 * 刷新被删除的板块列表
	 * 
	 * @param deletedCategoryPostsList
	 */
	public void setDeletedCategoryPostsList(
			List<BaseWordPosts> deletedCategoryPostsList) {

		// Null or empty input is ignored and the current rows remain, so this cannot be used to
		// empty the list.
		if (deletedCategoryPostsList == null
				|| deletedCategoryPostsList.size() == 0) {
			return;
		}
		// 赋值前先清空
		if (this.deletedCategoryPostsList != deletedCategoryPostsList) {
			this.deletedCategoryPostsList.clear();
		}
		this.deletedCategoryPostsList = deletedCategoryPostsList;
		notifyDataSetChanged();
	}

	/**
	 * 从被删除的category列表移除，只是UI界面交互上的，不牵涉到服务器
	 * 
	 * @param deleteCategoryPosts
	 */
	public void removeDeleteCategoryPosts(BaseWordPosts deleteCategoryPosts) {
		// Null or items not present are ignored. Otherwise the first equal element is removed and
		// the view refreshes.
		if (deleteCategoryPosts != null
				&& deletedCategoryPostsList.contains(deleteCategoryPosts)) {
			deletedCategoryPostsList.remove(deleteCategoryPosts);
			notifyDataSetChanged();
		}
	}

	/**
	 * 被删除的栏目，点击后，内存处理：被删除列表移除，返回到桌面，加到桌面列表
	 * 
	 * @param deletedCategoryPosts
	 */
	public void addDeletedBaseWordPostsToUI(BaseWordPosts deletedCategoryPosts) {
		// 从被删除列表移除
		removeDeleteCategoryPosts(deletedCategoryPosts);
		// 回到桌面
		rollbackDataListener.rollbackData(deletedCategoryPosts);
	}

	/**
	 * 加入被删除的category列表，只是UI界面交互上的，不牵涉到服务器
	 * 
	 * @param deleteCategoryPosts
	 */
	public void addDeleteCategoryPosts(BaseWordPosts deleteCategoryPosts) {
		// A null or already-present item is skipped. A new item has its focus flag cleared before
		// it is appended, so it enters the list unfocused.
		if (deleteCategoryPosts != null
				&& !deletedCategoryPostsList.contains(deleteCategoryPosts)) {
			deleteCategoryPosts.isFocusTab = false;// 去除焦点
			deletedCategoryPostsList.add(deleteCategoryPosts);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// A null list (possible through the two-argument constructor) yields zero rows.
		return deletedCategoryPostsList == null ? 0
				: deletedCategoryPostsList.size();
	}

	@Override
	public Object getItem(int position) {
		return deletedCategoryPostsList == null ? null
				: deletedCategoryPostsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflated only when no recycled view is offered. Unlike the other adapters, no fixed row
		// height is set here.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflate Layout
			convertView = LayoutInflater.from(context).inflate(
					R.layout.delete_cate_item, null);
			// 拿到控件

			holder.name = (TextView) convertView.findViewById(R.id.text_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BaseWordPosts deletedCategoryPosts = deletedCategoryPostsList
				.get(position);
		// Each row shows only the item's title.
		holder.name.setText(deletedCategoryPosts.title);
		return convertView;
	}

	/**
	 * Must be set before addDeletedBaseWordPostsToUI is called, because that method calls the
	 * listener without a null check.
	 */
	public void setRollbackDataListener(RollbackDataListener rollbackDataListener) {
		this.rollbackDataListener = rollbackDataListener;
	}

	/**
	 * 依据用户的操作，回滚数据的接口
	 */
	public interface RollbackDataListener {
		/**
		 * Receives the item after it has already been removed from the deleted list.
		 */
		void rollbackData(BaseWordPosts rollbackBasePosts);
	}

	public class ViewHolder {
		public TextView name;
	}

}
