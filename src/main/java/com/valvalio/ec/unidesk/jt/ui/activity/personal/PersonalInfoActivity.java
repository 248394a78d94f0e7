/*
 * Shows the user details passed in by the launching intent and sends taps to the role list,
 * settings or back. initView sets the layout and picks one of two title-bar skins from
 * application.styleCode. initData then fills the text views from the PersonalInfo extra, so it
 * depends on that layout already being set.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.personal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.desktop.PersonalInfo;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.SettingsActivity;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsActivity2;

public class PersonalInfoActivity extends BaseActivity {

	@Override
	public void initView() {
		setContentView(R.layout.personal_info);
		// A styleCode of 2 picks the second skin's drawables and a white title; any other value
		// falls back to the first skin with a dark grey title.
		if(2 == application.styleCode) {
			((ImageView)findViewById(R.id.back_img)).setBackgroundResource(R.drawable.comm_top_back);
			((RelativeLayout)findViewById(R.id.title_layout)).setBackgroundResource(R.drawable.title_st2);
			((ImageView)findViewById(R.id.cur_item_image)).setBackgroundResource(R.drawable.new_user_cur);
			((TextView)findViewById(R.id.cur_item_text)).setTextColor(getResources().getColor(R.color.cur_tool_item_new));
			((TextView)findViewById(R.id.title_text)).setTextColor(Color.parseColor("#ffffff"));
		} else {
			((ImageView)findViewById(R.id.back_img)).setBackgroundResource(R.drawable.back_button);
			((RelativeLayout)findViewById(R.id.title_layout)).setBackgroundResource(R.drawable.posts_topbar);
			((ImageView)findViewById(R.id.cur_item_image)).setBackgroundResource(R.drawable.old_user_cur);
			((TextView)findViewById(R.id.cur_item_text)).setTextColor(getResources().getColor(R.color.cur_tool_item_old));
			((TextView)findViewById(R.id.title_text)).setTextColor(Color.parseColor("#494949"));
		}
	}

	@Override
	public void initData() {
		Bundle data = getIntent().getExtras();
		// Without the personalInfo extra, the fields keep whatever text the layout supplies.
		if(data != null && data.containsKey("personalInfo")) {
			PersonalInfo userInfo = (PersonalInfo) data.getSerializable("personalInfo");
			// Names longer than eight characters are cut to eight plus three dots, so a
			// ten-character name shows its first eight characters and then "..."; the shortened
			// value is written back into the deserialized object.
			if (userInfo.realName.length() > 8) {
				userInfo.realName = userInfo.realName.substring(0, 8) + "...";
			}
			((TextView)findViewById(R.id.real_name)).setText(userInfo.realName);
			((TextView)findViewById(R.id.user_name)).setText(userInfo.userName);
			// fails with NumberFormatException when the area code is not numeric
			Long.parseLong(userInfo.areaCode);
			((TextView)findViewById(R.id.user_area)).setText(userInfo.regionName);
		}
	}
	
	public void back(View v) {
		onBackPressed();
	}
	
	public void roleList(View v) {
		// The role screen opens only when the application holds at least one role; with an empty
		// list the tap does nothing.
		if(application.roleList.size() > 0) {
			jumpToPage(RolesActivity.class, null, false);
		}
	}

	public void toMain(View v) {
		finish();
	}
	
	public void toSetting(View v) {
		// Settings follows the same styleCode split, opening the second-skin settings screen for a
		// code of 2.
		if(2 == application.styleCode) {
			jumpToPage(SettingsActivity2.class, null, false, 0 , true);
		} else {
			jumpToPage(SettingsActivity.class, null, false, 0 , true);
		}	
	}
}
