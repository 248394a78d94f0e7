/*
 * Lists instance types by name, one fixed-height row per ReInstType in the list passed in. Each
 * row is inflated once from a shared single-text layout with its check image hidden. The name and
 * image views are cached in a ViewHolder tag, so a recycled row only has its text rebound.
 */
package com.valvalio.ec.unidesk.jt.ui2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.http.ReInstType;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

import java.util.ArrayList;

/**
 * 实例类型列表adapter
 */
public class InstTypeAdapter2 extends BaseAdapter {
    private ArrayList<ReInstType> elements;
    private Context context;

    public InstTypeAdapter2(Context context, ArrayList<ReInstType> elements) {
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
        // Same null rule as getCount. For a non-null list, an out-of-range position throws from
        // ArrayList.get.
        return elements == null ? null : elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not anything taken from the type.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.simple_text_item, null);
            // Fixed row height of 60dp, converted to pixels for this screen density.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,DensityUtil
                    .dip2px(context.getApplicationContext(),60)));
            // These lookups happen only when a row is first created; recycled rows reuse the
            // holder.
            holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.chooseImg = (ImageView) convertView.findViewById(R.id.simple_img);
            // A type list has no chosen row, so the tick is never shown.
            holder.chooseImg.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ReInstType instType = elements.get(position);
        // Only the name is rebound. The check image stays hidden because no code here makes it
        // visible again.
        holder.nameText.setText(instType.insttypeName);
        return convertView;
    }

    public class ViewHolder {
        public TextView nameText;
        public ImageView chooseImg;
    }

}
