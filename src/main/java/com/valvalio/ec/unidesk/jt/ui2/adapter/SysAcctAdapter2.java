/*
 * Adapts a list of system account entries into ListView rows, each showing the system's name and a
 * chosen or unchosen marker image. getCount and getItem treat a null list as empty, so the
 * ListView then never asks for a row. getView inflates a fixed-height row only when no recycled
 * view is offered, caches its widgets in a ViewHolder stored as the view's tag, and rebinds both
 * widgets from the entry on every call.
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
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;

import java.util.ArrayList;

/**
 * 标题 : 接入系统帐号列表 - 适配器<br>
 * 描述 : 数据, 加入适配器.<br>
 */
public class SysAcctAdapter2 extends BaseAdapter {

    private Context context;

    /**
     * Kept as the reference passed to the constructor, so edits the caller makes to that list show
     * up once the ListView refreshes.
     */
    private ArrayList<SysAcctInfo> elements;

    // ======================================================================================================
    // 视图控件 ***************************************************************************************************
    // ======================================================================================================

    public class ViewHolder {

        public TextView sysNameText; // 此项名称

        public ImageView chooseImg; // 选中状态图片

    }

    // ======================================================================================================
    // 方法定义 ***************************************************************************************************
    // ======================================================================================================

    public SysAcctAdapter2(Context pContext, ArrayList<SysAcctInfo> pElements) {
        context = pContext;
        elements = pElements;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, which is why getView need not check for null itself.
        return (elements == null) ? 0 : elements.size();
    }

    @Override
    public Object getItem(int pPosition) {
        // A null list yields null; an index outside the list throws from ArrayList.get.
        return (elements == null) ? null : elements.get(pPosition);
    }

    @Override
    public long getItemId(int pPosition) {
        // The position doubles as the id, so ids shift whenever entries are inserted or removed.
        return pPosition;
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        ViewHolder _holder = null;
        if (pConvertView == null) {
            _holder = new ViewHolder();
            // Inflating with a null parent drops the root layout params from the XML, so the next
            // line sets width and height explicitly.
            pConvertView = LayoutInflater.from(context).inflate(R.layout.sys_acct_item, null);
            // Full width and a fixed 75 dp height, converted to pixels for this screen.
            pConvertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(context.getApplicationContext(), 75)));

            // 控件加载
            _holder.sysNameText = (TextView) pConvertView.findViewById(R.id.sys_name);
            _holder.chooseImg = (ImageView) pConvertView.findViewById(R.id.sys_choose_img);

            // The holder rides on the tag so a recycled row skips the findViewById lookups.
            pConvertView.setTag(_holder);
        } else {
            _holder = (ViewHolder) pConvertView.getTag();
        }

        // 赋值绑定
        SysAcctInfo _info = elements.get(pPosition);

        // Both branches set the image, so a recycled row never keeps the previous entry's marker.
        if (_info.isChoose) {
            _holder.chooseImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.choose));
        } else {
            _holder.chooseImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.unchoose));
        }

        _holder.sysNameText.setText(_info.sysName);

        return pConvertView;
    }

}
