/*
 * Adapter that shows a list of ReInstType entries, one simple_text_item row each, with only the
 * name filled in. getView inflates a row only when there is no recycled view, and keeps the row's
 * views in a ViewHolder stored as the view's tag. The list is held by reference, so an outside
 * change to it shows once the list view is told the data changed.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.http.ReInstType;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

import java.util.ArrayList;

/**
 * Lists the instance types a post can take, by name; rows are 60dp high.
 */
public class InstTypeAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ReInstType> elements;

	public InstTypeAdapter(Context context, ArrayList<ReInstType> elements) {
		this.context = context;
		this.elements = elements;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return elements == null ? 0 : elements.size();
	}

	@Override
	public Object getItem(int position) {
		// Only a null list yields null here; a position outside a non-null list still throws.
		return elements == null ? null : elements.get(position);
	}

	@Override
	public long getItemId(int postion) {
		// The id is the position itself, so ids do not follow an item when the list changes.
		return postion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means there is no row to recycle; otherwise the tag set below already
		// holds this row's holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.simple_text_item, null);
			// Row height is set here because the view is inflated without a parent, which drops
			// the layout's own size.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(this.context.getApplicationContext(), 60f)));

			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.chooseImg = (ImageView) convertView.findViewById(R.id.simple_img);
			// A type list has no chosen row, so the tick is never shown.
			holder.chooseImg.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// This reads the list without a null check, which is safe only because getCount returns 0
		// for a null list and no row is then requested.
		ReInstType instType = elements.get(position);
		// The name is set on every bind, because a recycled row still shows the previous item's
		// name.
		holder.nameText.setText(instType.insttypeName);

		return convertView;
	}

	public class ViewHolder {
		public TextView nameText;
		public ImageView chooseImg;
	}
}
