/*
 * Lists system accounts, one row per SysAcctInfo, with an icon, a name and a bound/unbound status.
 * Rows are recycled through a ViewHolder kept in the view tag. A row without a clientUri uses a
 * bundled icon resource. A row with one shows the default app icon and then asks ApiClient to load
 * a server icon into the same ImageView.
 */
package com.valvalio.ec.unidesk.jt.ui2.adapter;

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
import com.valvalio.ec.unidesk.jt.datastore.ServerInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;

/**
 * 账号列表Adapter
 */
public class AcctListAdapter2 extends BaseAdapter {
	/**
	 * Kept by reference, so the caller's later edits show after notifyDataSetChanged.
	 */
	private ArrayList<SysAcctInfo> elements;
	private Context context;

	public AcctListAdapter2(Context context, ArrayList<SysAcctInfo> elements) {
		this.context = context;
		this.elements = elements;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of an error.
		return elements == null ? 0 : elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements == null ? null : elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when nothing can be recycled. Its height is fixed at 60dp
		// converted to pixels, and the looked-up views are cached in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.uni_acct_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(
							context.getApplicationContext(), 60)));
			holder.sysIconImg = (ImageView) convertView
					.findViewById(R.id.ic_sys);
			holder.sysNameText = (TextView) convertView
					.findViewById(R.id.sys_name);
			holder.descText = (TextView) convertView.findViewById(R.id.sys_desc);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		SysAcctInfo sysInfo = elements.get(position);
		if (StringUtils.isEmpty(sysInfo.clientUri)) {
			holder.sysIconImg.setImageResource(sysInfo.iconId);
			holder.sysNameText.setText(sysInfo.sysName);
		} else {
			// Setting the default icon first keeps a recycled row from briefly showing the
			// previous row's image while the remote icon loads.
			holder.sysIconImg.setImageResource(R.drawable.icon);
			holder.sysNameText.setText(sysInfo.sysName);
			loadAppIcon(holder.sysIconImg, sysInfo);
		}
		
		// An empty acctName shows "未绑定" (not bound) in grey. Any other value shows "已绑定" (bound)
		// in green.
		if(StringUtils.isEmpty(sysInfo.acctName)){
			holder.descText.setText("未绑定");
			holder.descText.setTextColor(Color.parseColor("#c8c8c8"));
		}else{
			holder.descText.setText("已绑定");
			holder.descText.setTextColor(Color.parseColor("#21c593"));
		}

		return convertView;
	}

	public class ViewHolder {
		public ImageView sysIconImg;
		public TextView sysNameText;
		public TextView descText;
	}

	private void loadAppIcon(ImageView sysIconImg, SysAcctInfo sysInfo) {
		// Loads nothing when iconName is empty, so the default icon stays. Otherwise the URL is
		// ICON_URL_ST2 followed by the name, so "a.png" gives ICON_URL_ST2 + "a.png".
		if (!StringUtils.isEmpty(sysInfo.iconName)) {
			ApiClient.loadImage(ServerInfo.ICON_URL_ST2 + sysInfo.iconName,
					sysIconImg);
		}
	}
}
