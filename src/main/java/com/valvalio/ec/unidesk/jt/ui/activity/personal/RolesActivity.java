/*
 * Lists the roles held in application.roleList under a title bar skinned by styleCode, using the
 * same two-way split as the personal info screen. initView sets the layout and keeps the list
 * view, which initData then binds to a RolesAdapter.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.personal;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.adapter.RolesAdapter;

public class RolesActivity extends BaseActivity {

	/**
	 * Assigned in initView; initData relies on it already being set.
	 */
	private ListView roleList;
	
	@Override
	public void initView() {
		setContentView(R.layout.role_list);
		roleList = (ListView)findViewById(R.id.role_list);
		if(2 == application.styleCode) {
			((ImageView)findViewById(R.id.back_img)).setBackgroundResource(R.drawable.comm_top_back);
			((RelativeLayout)findViewById(R.id.title_layout)).setBackgroundResource(R.drawable.title_st2);
			((TextView)findViewById(R.id.title_text)).setTextColor(Color.parseColor("#ffffff"));
		} else {
			((ImageView)findViewById(R.id.back_img)).setBackgroundResource(R.drawable.back_button);
			((RelativeLayout)findViewById(R.id.title_layout)).setBackgroundResource(R.drawable.posts_topbar);
			((TextView)findViewById(R.id.title_text)).setTextColor(Color.parseColor("#494949"));
		}
	}

	@Override
	public void initData() {
		// The adapter is built over the application-wide role list, which PersonalInfoActivity
		// checks is non-empty before opening this screen.
		RolesAdapter adapter = new RolesAdapter(ctx, application.roleList);
		roleList.setAdapter(adapter);
	}
	
	public void back(View v) {
		onBackPressed();
	}
}
