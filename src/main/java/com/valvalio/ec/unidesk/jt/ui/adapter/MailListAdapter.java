/*
 * Adapter that shows MailData rows with title, sender and a plain-text preview of the HTML body.
 * getView inflates mail_item only when there is no recycled view, forces the 70dp height, and
 * keeps the three text views in a ViewHolder in the view tag. Every bind rewrites all three texts,
 * including the empty-body case, so a reused row holds nothing from an earlier mail.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.desktop.MailData;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

import java.util.ArrayList;

/**
 * Lists mails with title, sender and the first line of the body as plain text; rows are 70dp
 * high.
 */
public class MailListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<MailData> elements;

	public MailListAdapter(Context context, ArrayList<MailData> elements) {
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
		// getItem returns null only for a null list; a bad position in a real list still throws.
		return elements == null ? null : elements.get(position);
	}

	@Override
	public long getItemId(int postion) {
		// Position doubles as id, so ids change when mails are added or removed.
		return postion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.mail_item, null);
			// Row height is set here because the view is inflated without a parent, which drops
			// the layout's own size.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(this.context.getApplicationContext(), 70f)));

			holder.titleText = (TextView) convertView.findViewById(R.id.mail_title);
			holder.senterText = (TextView) convertView.findViewById(R.id.mail_senter);
			holder.descText = (TextView) convertView.findViewById(R.id.mail_desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// This does not check for a null list; it is reached only when getCount was above 0.
		MailData mail = elements.get(position);
		holder.titleText.setText(mail.title);
		// The sender shown is the mail's creater field.
		holder.senterText.setText(mail.creater);
		// The body is HTML; the row shows its text only, and nothing for a null body, so a
		// recycled row never keeps the previous mail's text.
		if (mail.body != null) {
			// fromHtml drops the tags, and trim removes the line breaks it leaves around block
			// elements; for example "<p>Hi</p>" shows as just "Hi".
			holder.descText.setText(Html.fromHtml(mail.body).toString().trim());
		} else {
			holder.descText.setText("");
		}

		return convertView;
	}

	public class ViewHolder {
		public TextView titleText;
		public TextView senterText;
		public TextView descText;
	}
}
