/*
 * Adapter that shows RoleInfo entries by roleName, one role_text_item row each, with the 50dp
 * height set in code. A row is inflated only when the list view passes no view to reuse, and its
 * single text view is kept in a ViewHolder stored as the tag. The role list is held by reference
 * and has no setter, so the adapter always shows the list given to the constructor.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.desktop.RoleInfo;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

import java.util.ArrayList;

/**
 * Lists the user's roles by name; rows are 50dp high.
 */
public class RolesAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<RoleInfo> elements;

	public RolesAdapter(Context context, ArrayList<RoleInfo> elements) {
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
		// Null only for a null list; positions outside a real list still throw.
		return elements == null ? null : elements.get(position);
	}

	@Override
	public long getItemId(int postion) {
		// The id is the position, so it does not stay with a role if the list changes.
		return postion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// The holder is made once per inflated row and read back from the tag when the row is
			// reused.
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.role_text_item, null);
			// Row height is set here because the view is inflated without a parent, which drops
			// the layout's own size.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(this.context.getApplicationContext(), 50f)));

			holder.roleNameText = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// No null check here: getCount returns 0 for a null list, so this line is never reached
		// then.
		RoleInfo role = elements.get(position);
		// Set on every bind, since a reused row would otherwise still show the earlier role's
		// name.
		holder.roleNameText.setText(role.roleName);

		return convertView;
	}

	public class ViewHolder {
		public TextView roleNameText;
	}
}
