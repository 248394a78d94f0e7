/*
 * Shows mails as fixed-height rows with a title, a sender and a plain-text preview of the HTML
 * body. getView inflates the mail layout only when no recycled row is offered. It caches the three
 * text views in a ViewHolder tag and rebinds all three for each position from the list passed in.
 */
package com.valvalio.ec.unidesk.jt.ui2.adapter;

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
 * 邮件列表adapter
 */
public class MailListAdapter2 extends BaseAdapter {
    /**
     * Shared with the activity by reference; it appends mails and calls notifyDataSetChanged.
     */
    private ArrayList<MailData> elements;
    private Context context;

    public MailListAdapter2(Context context, ArrayList<MailData> elements) {
        this.context = context;
        this.elements = elements;
    }

    @Override
    public int getCount() {
        // A null list gives no rows.
        return elements == null ? 0 : elements.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list, matching the zero rows from getCount.
        return elements == null ? null : elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not anything taken from the mail.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.mail_item, null);
            // Fixed row height of 70dp, converted to pixels for this screen density.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,DensityUtil
                    .dip2px(context.getApplicationContext(),70)));
            // The three views are looked up once per inflated row; later binds read them from the
            // holder.
            holder.titleText = (TextView) convertView.findViewById(R.id.mail_title);
            holder.senterText = (TextView) convertView.findViewById(R.id.mail_senter);
            holder.descText = (TextView) convertView.findViewById(R.id.mail_desc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MailData mail = elements.get(position);
        // Title and creater are passed to setText as they are, and TextView shows a null value as
        // empty text.
        holder.titleText.setText(mail.title);
        holder.senterText.setText(mail.creater);
        // The body is HTML; the row shows its text only. A null body clears the line, because
        // recycled rows keep the previous mail's text.
        if (mail.body != null) {
            // Example: a body of "<p>Hi <b>all</b></p>" becomes "Hi all". The tags are dropped and
            // the line breaks the paragraph adds are trimmed.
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
