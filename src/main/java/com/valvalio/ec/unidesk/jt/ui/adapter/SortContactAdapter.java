/*
 * Feeds a list view with contact rows that are already in sort-letter order, and answers section
 * queries so that the first row of each letter shows a heading. getView decides on the heading by
 * calling getSectionForPosition and then getPositionForSection. getPositionForSection scans from
 * the top, so if rows of one letter are not adjacent, only the first of them gets the heading.
 * updateListView replaces the list and asks the view to refresh. Rows are recycled through a
 * ViewHolder that is stored in each row's tag.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.SortContactModel;

import java.util.List;

/**
 * Contacts sorted by the first pinyin letter of their names. The first row of each letter shows
 * that letter as a heading; each row shows name, number and a picked or unpicked marker.
 */
public class SortContactAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * The rows shown; the caller reads it by position, so it must stay the list given last.
	 */
	public List<SortContactModel> list = null;
	/**
	 * Used both to inflate rows and to load the two marker drawables.
	 */
	private Context context;

	public SortContactAdapter(Context context, List<SortContactModel> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Shows another list, e.g. the contacts left after filtering.
	 */
	public void updateListView(List<SortContactModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Only a null list is guarded here; a position outside the list still throws from
		// List.get.
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow a contact when updateListView brings
		// in a differently ordered list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A fresh row is inflated once and its child lookups are cached in the tag; recycled rows
		// skip findViewById entirely.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_item, null);
			holder.catalogText = (TextView) convertView.findViewById(R.id.catalog);
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.numberText = (TextView) convertView.findViewById(R.id.number);
			holder.checkImg = (ImageView) convertView.findViewById(R.id.check_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getCount returns 0 for a null list, so getView is never reached in that case.
		SortContactModel contact = list.get(position);

		// The letter heading is shown only on the first row of its letter.
		int section = getSectionForPosition(position);
		// Example: with letters A, A, B, position 1 has section 'A', whose first row is 0, so its
		// heading is hidden; position 2 has section 'B', whose first row is 2, so its heading is
		// shown.
		if (position == getPositionForSection(section)) {
			holder.catalogText.setText(contact.sortLetters);
			holder.catalogText.setVisibility(View.VISIBLE);
		} else {
			holder.catalogText.setVisibility(View.GONE);
		}

		holder.nameText.setText(contact.name);
		holder.numberText.setText(contact.number);
		// Both branches set the marker, so a recycled row never keeps the previous contact's state.
		if (contact.isChecked) {
			holder.checkImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.choose));
		} else {
			holder.checkImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.unchoose));
		}

		return convertView;
	}

	/**
	 * The section of a row is the char code of its sort letter ('A'..'Z' or '#').
	 */
	@Override
	public int getSectionForPosition(int position) {
		// sortLetters must be non-empty, otherwise charAt(0) throws; the value returned is the raw
		// char code, for example 65 for 'A'.
		return list.get(position).sortLetters.charAt(0);
	}

	/**
	 * The first row whose sort letter is the given section, or -1 when no contact has that letter.
	 */
	@Override
	public int getPositionForSection(int section) {
		// This is a linear scan over all rows on every call, and getView calls it once per row it
		// binds.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).sortLetters;
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// No section objects are provided; callers that only use the two position lookups are
		// unaffected.
		return null;
	}

	public class ViewHolder {
		public TextView catalogText;
		public TextView nameText;
		public TextView numberText;
		public ImageView checkImg;
	}
}
