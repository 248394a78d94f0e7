/*
 * Turns a list of SysAcctInfo records into 60dp rows, each showing a system icon, its name and
 * whether an account is bound to it. getView reuses recycled rows through the ViewHolder stored as
 * the view's tag. It picks a local or server icon depending on clientUri and colours the bound or
 * unbound label. loadAppIcon fetches the server icon through ApiClient.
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
import com.valvalio.ec.unidesk.jt.datastore.ServerInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;

public class AcctListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SysAcctInfo> elements;

	public AcctListAdapter(Context context, ArrayList<SysAcctInfo> elements) {
		this.context = context;
		this.elements = elements;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.uni_acct_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(this.context.getApplicationContext(), 60f)));

			holder.sysIconImg = (ImageView) convertView.findViewById(R.id.ic_sys);
			holder.sysNameText = (TextView) convertView.findViewById(R.id.sys_name);
			holder.descText = (TextView) convertView.findViewById(R.id.sys_desc);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SysAcctInfo sysInfo = elements.get(position);

		// With no clientUri the icon is a local drawable resource. Otherwise the default icon is
		// set first, so a recycled row does not keep the previous system's image while the server
		// icon is requested.
		if (StringUtils.isEmpty(sysInfo.clientUri)) {
			holder.sysIconImg.setImageResource(sysInfo.iconId);
			holder.sysNameText.setText(sysInfo.sysName);
		}else{
			holder.sysIconImg.setImageResource(R.drawable.icon);
			holder.sysNameText.setText(sysInfo.sysName);
			loadAppIcon(holder.sysIconImg, sysInfo);
		}
		// An empty acctName shows the grey "not bound" label and any other value the green "bound"
		// label. Both branches set text and colour because rows are recycled.
		if (StringUtils.isEmpty(sysInfo.acctName)) {
			holder.descText.setText("未绑定");
			holder.descText.setTextColor(Color.parseColor("#c8c8c8"));
		} else {
			holder.descText.setText("已绑定");
			holder.descText.setTextColor(Color.parseColor("#21c593"));
		}

		return convertView;
	}

	private void loadAppIcon(ImageView sysIconImg, SysAcctInfo sysInfo) {
		// With no iconName nothing is requested and the default icon stays; otherwise the name is
		// appended to ServerInfo.ICON_URL_ST2 to form the address.
		if (!StringUtils.isEmpty(sysInfo.iconName)) {
			ApiClient.loadImage(ServerInfo.ICON_URL_ST2 + sysInfo.iconName, sysIconImg);
		}
	}

	public class ViewHolder {
		public ImageView sysIconImg;
		public TextView sysNameText;
		public TextView descText;
	}
}
