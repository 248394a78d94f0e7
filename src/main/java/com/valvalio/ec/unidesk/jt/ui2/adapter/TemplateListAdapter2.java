/*
 * Adapts a list of desktop template types into ListView rows showing the type name, how many
 * templates it holds and an optional count of new templates. As with the account list, a null list
 * is reported as empty. getView inflates a 49 dp row only when no recycled view is given, keeps
 * its three TextViews in a ViewHolder on the view's tag, and binds them from the TemplateType at
 * that position. The new-template badge is hidden whenever the entry has no such count.
 */
package com.valvalio.ec.unidesk.jt.ui2.adapter;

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

/**
 * 标题 : 桌面模板类型列表 - 适配器<br>
 * 描述 : 数据, 加入适配器.<br>
 */
public class TemplateListAdapter2 extends BaseAdapter {

    private Context context;

    /**
     * Stored by reference as given, so changes to the caller's list appear after a refresh.
     */
    private ArrayList<TemplateType> elements;

    // ======================================================================================================
    // 视图控件 ***************************************************************************************************
    // ======================================================================================================

    public class ViewHolder {

        public TextView nameText; // 此项名称

        public TextView tempSizeText; // 模板个数

        public TextView newTempSizeText; // 新增模板个数

    }

    // ======================================================================================================
    // 方法定义 ***************************************************************************************************
    // ======================================================================================================

    public TemplateListAdapter2(Context pContext, ArrayList<TemplateType> pElements) {
        context = pContext;
        elements = pElements;
    }

    @Override
    public int getCount() {
        // A null list means no rows, so getView is never called in that case.
        return (elements == null) ? 0 : elements.size();
    }

    @Override
    public Object getItem(int pPosition) {
        // Returns null for a null list; a position outside the list throws from ArrayList.get.
        return (elements == null) ? null : elements.get(pPosition);
    }

    @Override
    public long getItemId(int pPosition) {
        // Ids are just positions and are not stable across list changes.
        return pPosition;
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        ViewHolder _holder = null;
        if (pConvertView == null) {
            _holder = new ViewHolder();
            // Inflated without a parent, so the XML root's layout params are lost and are replaced
            // on the next line.
            pConvertView = LayoutInflater.from(context).inflate(R.layout.template_type_item, null);
            // Matches the list width with a fixed 49 dp height, converted to pixels.
            pConvertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(context.getApplicationContext(), 49)));

            // 控件加载
            _holder.nameText = (TextView) pConvertView.findViewById(R.id.template_type_name);
            _holder.tempSizeText = (TextView) pConvertView.findViewById(R.id.template_size);
            _holder.newTempSizeText = (TextView) pConvertView.findViewById(R.id.new_template_size);

            // Caching the holder lets recycled rows reuse the looked-up TextViews.
            pConvertView.setTag(_holder);
        } else {
            _holder = (ViewHolder) pConvertView.getTag();
        }

        // 赋值绑定
        TemplateType _info = elements.get(pPosition);

        _holder.nameText.setText(_info.tempTypeName);

        // The count is the size of the template list, for example 4 for four templates; when that
        // list is null the text is left untouched, so a recycled row keeps the count it last
        // showed.
        if (_info.deskTopFuncTmpList != null) {
            _holder.tempSizeText.setText(String.valueOf(_info.deskTopFuncTmpList.size()));
        }

        // The badge is shown only when StringUtils.isEmpty says the new-template count is not
        // empty.
        if (!StringUtils.isEmpty(_info.newFuncTempNum)) {
            _holder.newTempSizeText.setText(_info.newFuncTempNum);
            _holder.newTempSizeText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
            // between entries.
            _holder.newTempSizeText.setVisibility(View.INVISIBLE);
        }

        return pConvertView;
    }

}
