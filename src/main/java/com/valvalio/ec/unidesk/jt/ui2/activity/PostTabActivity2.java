/*
 * Shows the post_tab layout with no data to load. It keeps the layout inflater obtained in
 * initView, and the back handler simply finishes the activity.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import android.view.LayoutInflater;
import android.view.View;

import com.valvalio.ec.unidesk.jt.R;

public class PostTabActivity2 extends BaseActivity2 {
    private LayoutInflater mInflater;

    @Override
    public void initView() {
        this.mInflater = getLayoutInflater();
        setContentView(R.layout.post_tab);
    }

    @Override
    public void initData() {

    }

    public void back(View v) {
        finish();
    }

}
