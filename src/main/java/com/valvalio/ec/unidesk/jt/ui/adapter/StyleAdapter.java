/*
 * Shows StyleModel rows with the style name and marks the chosen one with green text and a tick
 * image. The adapter holds StyleListActivity's own list, so after that activity changes isChoose
 * flags, notifyDataSetChanged makes getView redraw each row from those flags. Rows are 60dp high
 * and recycled through a ViewHolder tag.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.StyleModel;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

import java.util.ArrayList;

public class StyleAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<StyleModel> elements;

	public StyleAdapter(Context context, ArrayList<StyleModel> elements) {
		this.context = context;
		this.elements = elements;
	}

	@Override
	public int getCount() {
		// A null list reports no rows; item ids are plain positions.
		return elements == null ? 0 : elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements == null ? null : elements.get(position);
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.simple_text_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(this.context.getApplicationContext(), 60f)));

			holder.areaNameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.chooseImg = (ImageView) convertView.findViewById(R.id.simple_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		StyleModel style = elements.get(position);
		holder.areaNameText.setText(style.styleName);
		// Both branches reset colour and tick visibility, because a recycled row may still show
		// the previous style's tick. GONE removes the tick's space for unchosen rows.
		if (style.isChoose) {
			holder.areaNameText.setTextColor(Color.parseColor("#21c593"));
			holder.chooseImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.edit_ok));
			holder.chooseImg.setVisibility(View.VISIBLE);
		}else{
			holder.areaNameText.setTextColor(Color.parseColor("#494949"));
			holder.chooseImg.setVisibility(View.GONE);
		}

		return convertView;
	}

	public class ViewHolder {
		public TextView areaNameText;
		public ImageView chooseImg;
	}
}
