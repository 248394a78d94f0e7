/*
 * Lists TemplateType entries as 49dp rows, each with the type name, the number of templates in its
 * deskTopFuncTmpList and an optional count of new templates. getView reuses rows through the
 * ViewHolder tag and fills the three text views from the model.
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
import com.valvalio.ec.unidesk.jt.models.http.TemplateType;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;

public class TemplateListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<TemplateType> elements;

	public TemplateListAdapter(Context context, ArrayList<TemplateType> elements) {
		this.context = context;
		this.elements = elements;
	}

	@Override
	public int getCount() {
		// A null list yields no rows and a null item.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.template_type_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(this.context.getApplicationContext(), 49f)));

			holder.nameText = (TextView) convertView.findViewById(R.id.template_type_name);
			holder.tempSizeText = (TextView) convertView.findViewById(R.id.template_size);
			holder.newTempSizeText = (TextView) convertView.findViewById(R.id.new_template_size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TemplateType tempInfo = elements.get(position);
		holder.nameText.setText(tempInfo.tempTypeName);
		
		// The count is the list's size, so a type with three templates shows "3"; with a null list
		// the text is left as it was.
		if(tempInfo.deskTopFuncTmpList != null){
			holder.tempSizeText.setText(String.valueOf(tempInfo.deskTopFuncTmpList.size()));
		}
		
		// newFuncTempNum is shown as given, not parsed. When it is empty the badge is INVISIBLE
		// rather than GONE, so it keeps its space in the row's layout.
		if(!StringUtils.isEmpty(tempInfo.newFuncTempNum)){
			holder.newTempSizeText.setText(tempInfo.newFuncTempNum);
			holder.newTempSizeText.setVisibility(View.VISIBLE);
		}else{
			holder.newTempSizeText.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	public class ViewHolder {
		public TextView nameText;
		public TextView tempSizeText;
		public TextView newTempSizeText;
	}
}
