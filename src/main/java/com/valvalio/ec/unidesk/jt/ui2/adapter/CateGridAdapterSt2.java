/*
 * Feeds a grid with category titles from the list passed in, which is kept without copying. Row
 * views are reused through a ViewHolder stored in each view's tag. After the title is bound,
 * getView hands the category, the row and its title view to an optional listener, which styles the
 * row. Without a listener, rows show only the title.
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

/**
 * 批量移动磁贴时可选的目标分类表格 - 适配器
 */
public class CateGridAdapterSt2 extends BaseAdapter {

	private Context context;

	private ArrayList<BaseWordPosts> cateList;

	private ClickConvertViewListener clickConvertViewListener;

	public CateGridAdapterSt2(Context context, ArrayList<BaseWordPosts> cateList) {
		this.context = context;
		this.cateList = cateList;
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid, and getItem returns null for it instead of throwing.
		return cateList == null ? 0 : cateList.size();
	}

	@Override
	public Object getItem(int position) {
		return cateList == null ? null : cateList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with a null parent means the item root's own layout parameters are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.cate_grid_item, null);
			holder.cateName = (TextView) convertView
					.findViewById(R.id.cate_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getView is called only for positions below getCount, so a null list never reaches this
		// line.
		BaseWordPosts cate = cateList.get(position);
		holder.cateName.setText(cate.title);
		// 选中状态由使用者决定(背景、文字颜色)
		if (clickConvertViewListener != null) {
			// This runs on every bind, recycled rows included. The listener must therefore set
			// both the selected and the unselected look, or a recycled row keeps the last style it
			// was given.
			clickConvertViewListener.onClickVonvertView(cate, convertView,
					holder.cateName);
		}
		return convertView;
	}

	public void setClickConvertViewListener(
			ClickConvertViewListener clickConvertViewListener) {
		this.clickConvertViewListener = clickConvertViewListener;
	}

	public interface ClickConvertViewListener {
		void onClickVonvertView(BaseWordPosts baseWordPosts, View convertView,
				TextView cateNameText);
	}

	public class ViewHolder {
		public TextView cateName;
	}

}
