/*
 * Renders DropBoxOption entries as drop-down rows on a white background, with an optional text
 * colour and size applied to every row. One optionColor and one optionSize hold for all rows, so a
 * row recycled through its ViewHolder1 tag never carries another row's styling.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.DropBoxOption;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;

public class CommOptionsAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DropBoxOption> piList;
	String optionColor;
	int optionSize;

	public CommOptionsAdapter(Context context, ArrayList<DropBoxOption> piList, int optionSize, String optionColor) {
		this.context = context;
		this.piList = piList;
		this.optionColor = optionColor;
		this.optionSize = optionSize;
	}

	@Override
	public int getCount() {
		return piList == null ? 0 : piList.size();
	}

	@Override
	public Object getItem(int position) {
		return piList == null ? null : piList.get(position);
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder1 holder = null;
		if (convertView == null) {
			holder = new ViewHolder1();
			convertView = LayoutInflater.from(context).inflate(R.layout.spiner_item, null);
			holder.textView = (TextView) convertView.findViewById(R.id.spiner_content);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder1) convertView.getTag();
		}
		convertView.setBackgroundDrawable(context.getResources().getDrawable(R.color.white));
		holder.textView.setText(piList.get(position).optionText);

		//颜色
		if (!StringUtils.isEmpty(optionColor)) {
			holder.textView.setTextColor(Color.parseColor(optionColor));
		}
		//字号
		if (optionSize > 0) {
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, optionSize);
		}

		return convertView;
	}

}
