/*
 * Lists SysAcctInfo systems as 75dp rows, each with a name and a choose or unchoose image that
 * shows the record's isChoose flag. Views are inflated once and reused through the ViewHolder tag,
 * and getView redraws both the image and the name on every call.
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
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

import java.util.ArrayList;

public class SysAcctAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SysAcctInfo> elements;

	public SysAcctAdapter(Context context, ArrayList<SysAcctInfo> elements) {
		this.context = context;
		this.elements = elements;
	}

	@Override
	public int getCount() {
		// With a null list the adapter reports zero rows, so getView, which reads elements
		// directly, is not asked for any.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.sys_acct_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(this.context.getApplicationContext(), 75f)));

			holder.sysNameText = (TextView) convertView.findViewById(R.id.sys_name);
			holder.chooseImg = (ImageView) convertView.findViewById(R.id.sys_choose_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SysAcctInfo sysInfo = elements.get(position);
		// The image is set in both branches, so a recycled row that showed a chosen system shows
		// the unchosen image when reused.
		if (sysInfo.isChoose) {
			holder.chooseImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.choose));
		}else{
			holder.chooseImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.unchoose));
		}
		holder.sysNameText.setText(sysInfo.sysName);

		return convertView;
	}

	public class ViewHolder {
		public TextView sysNameText;
		public ImageView chooseImg;
	}
}
