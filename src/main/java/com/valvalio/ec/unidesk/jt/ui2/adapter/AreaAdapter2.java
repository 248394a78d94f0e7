/*
 * Lists areas for choosing a default, one fixed-height row per AreaInfo. The shown name is looked
 * up from the area code in Constants.areaCodeNameMap. A row whose isChoose flag is set gets green
 * text and a visible check image. Rows are recycled through a ViewHolder stored in the view tag.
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
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.desktop.AreaInfo;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

import java.util.ArrayList;

/**
 * 默认区域adapter
 */
public class AreaAdapter2 extends BaseAdapter {
    /**
     * Kept by reference, so the caller updates isChoose flags in place and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<AreaInfo> elements;
    private Context context;

    public AreaAdapter2(Context context, ArrayList<AreaInfo> elements) {
        this.context = context;
        this.elements = elements;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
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
        // A row is inflated only when no recycled view is offered. Its height is 60dp in pixels,
        // and its views are cached in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.simple_text_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,DensityUtil
                    .dip2px(context.getApplicationContext(),60)));
            holder.areaNameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.chooseImg= (ImageView) convertView.findViewById(R.id.simple_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AreaInfo areaInfo = elements.get(position);
        // The area code is only a key. The displayed text comes from the shared code-to-name map.
        holder.areaNameText.setText(Constants.areaCodeNameMap.get(areaInfo.areaCode));
        // Both branches set color and image visibility, so a recycled row never keeps the chosen
        // look of its previous item.
        if(areaInfo.isChoose){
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
