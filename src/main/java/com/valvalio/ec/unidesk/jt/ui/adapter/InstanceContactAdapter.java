/*
 * Adapter that shows SortContactModel rows, each with its name and number in
 * instance_contact_item. Rows are recycled through a ViewHolder kept in the view tag.
 * updateListView swaps the backing list and redraws, so getCount, getItem and getView always read
 * the list that is current at that moment.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.SortContactModel;

import java.util.List;

/**
 * Contacts that match what is typed in the share screen's number box, shown as name and number.
 */
public class InstanceContactAdapter extends BaseAdapter {

	/**
	 * The rows shown; the caller reads it by position, so it must stay the list given last.
	 */
	public List<SortContactModel> list = null;
	private Context context;

	public InstanceContactAdapter(Context context, List<SortContactModel> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Shows another list, e.g. the contacts left after filtering.
	 */
	public void updateListView(List<SortContactModel> list) {
		this.list = list;
		// Without this the list view keeps the old count and may ask for positions past the end of
		// a shorter list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it is not stable when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// With no recycled view, a new row is inflated and its holder stored in the tag, which is
		// read back on the next recycling.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.instance_contact_item, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.numberText = (TextView) convertView.findViewById(R.id.number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both texts are set on every bind, so a recycled row never keeps the last contact's name
		// or number.
		SortContactModel contact = list.get(position);
		holder.nameText.setText(contact.name);
		holder.numberText.setText(contact.number);

		return convertView;
	}

	public class ViewHolder {
		public TextView nameText;
		public TextView numberText;
	}
}
