/*
 * Runs the settings screen. Each public method that takes a View is a click target, named by the
 * layout, and each one starts another screen or does a local action. Style, about and password
 * open their screens directly. Version notes and help open a web view with a URL built from
 * Constants. Clearing the image cache reports its result in a toast. logout resets stored login
 * data, caches and cookies, finishes the tracked activities and then opens the login screen.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.setting;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.DataCleanManager;
import com.valvalio.ec.unidesk.jt.models.desktop.PersonalInfo;
import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.PersonalInfoActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.ModifyPwdActivity;
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.utils.cache.ImageLoader;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;

import java.io.File;

public class SettingsActivity2 extends BaseActivity2 {
	public static final String TAG = "SettingsActivity2";
	@Override
	public void initView() {
		// Loads the settings layout and restyles the shared header: back arrow, title background,
		// white title text, and the highlighted state of the current bottom-bar item.
		setContentView(R.layout.settings);
		((ImageView) findViewById(R.id.back_img))
				.setBackgroundResource(R.drawable.comm_top_back);
		((RelativeLayout) findViewById(R.id.title_layout))
				.setBackgroundResource(R.drawable.title_st2);
		((ImageView) findViewById(R.id.cur_item_image))
				.setBackgroundResource(R.drawable.new_setting_cur);
		((TextView) findViewById(R.id.cur_item_text))
				.setTextColor(getResources().getColor(R.color.cur_tool_item_new));
		((TextView) findViewById(R.id.title_text)).setTextColor(Color
				.parseColor("#ffffff"));
	}

	@Override
	public void initData() {
	}

	public void showStyleList(View v) {
		jumpToPage(StyleListActivity2.class);
	}
	
	public void versionExplain(View v){
		Bundle bundle = new Bundle();
		// The URL is the configured versionExplain prefix, then the logged-in Uname, then a fixed
		// terminal-type parameter. For example, Uname "u1" gives versionExplain +
		// "u1&myTerminalType=1".
		bundle.putString(
				"url",
				Constants.getInstance().versionExplain
						+ ((CommonApplication) getApplication()).Uname
						+ "&myTerminalType=1");
		jumpToPage(ECWebViewActivity.class, bundle, false);
		// Called right after the new activity is started, so the slide-left animation replaces the
		// default transition.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void about(View v) {
		jumpToPage(AboutActivity2.class);
	}

	public void modifyPwd(View v) {
		jumpToPage(ModifyPwdActivity.class);
	}

	public void showHelp(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("url", Constants.getInstance().helpUrl);
		jumpToPage(ECWebViewActivity.class, bundle, false);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void clearImageCache(View v) {
		// clearCache reports success as a boolean, and that boolean picks the success or failure
		// toast.
		if (ImageLoader.getInstance().clearCache()) {
			Toast.makeText(this, "图片缓存清除成功", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "图片缓存清除失败", Toast.LENGTH_SHORT).show();
		}
	}

	public void logout(View view) {
		// Marks the next login as manual, then removes each stored login and region key so the
		// next session starts without saved credentials.
		SystemPreference.setInt(ctx, "manual_login", 1);
		SystemPreference.remove(ctx, "commonRegionId");
		SystemPreference.remove(ctx, "commonAreacode");
		SystemPreference.remove(ctx, "checkPassword");
		SystemPreference.remove(ctx, "staffId");
		SystemPreference.remove(ctx, "password");
		SystemPreference.remove(ctx, "username");
		SystemPreference.remove(ctx, "phoneNumber");
		SystemPreference.remove(ctx, "loginMode");
		SystemPreference.remove(ctx, "staffNumber");
		SystemPreference.remove(ctx, "commonRegionName");
		SystemPreference.remove(ctx, "commonSalesCode");
		SystemPreference.remove(ctx, "commonOrgId");
		// Cache and cookie cleanup sits in one try block, so an exception there is only logged and
		// the rest of logout still runs.
		try {
			// 清除缓存和Cookie
			File file = getCacheDir();
			clearCacheFolder(file, System.currentTimeMillis());
			// CookieSyncManager.getInstance requires an earlier createInstance call, so
			// createInstance must stay first.
			CookieSyncManager.createInstance(this);
			CookieSyncManager.getInstance().stopSync();
			CookieManager.getInstance().removeAllCookie();
			CookieManager.getInstance().removeSessionCookie();
			CookieSyncManager.getInstance().sync();

			DataCleanManager.cleanApplicationCache(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Releases in-memory user data before the screens holding it are finished.
		releaseUserData();

		// 关闭当前所有界面
		for (Activity act : Constants.getInstance().activityList) {
			// Finishes every activity registered in the shared list, so no earlier screen remains
			// under the login page.
			act.finish();
		}
		// 清空当前所有界面名称
		Constants.getInstance().activityNameList.clear();
		Bundle bundle = new Bundle();
		bundle.putString("from", "SettingsActivity2");
		// Tags the login launch with this screen's name as its origin.
		jumpToPage(LoginActivity.class, bundle, true);
	}

	public void back(View v) {
		onBackPressed();
	}

	public void toMain(View v) {
		// Only finishes this screen, so the user returns to whatever activity lies beneath it.
		finish();
	}

	// 查看个人信息
	public void toPersonalInfo(View v) {
		Bundle bundle = new Bundle();
		// Copies application fields into a PersonalInfo in this pairing: realName from userName,
		// userName from staffId, then areaCode and regionName.
		PersonalInfo info = new PersonalInfo();
		info.realName = application.userName;
		info.userName = application.staffId;
		info.areaCode = application.detailAreaCode;
		info.regionName = application.regionName;
		bundle.putSerializable("personalInfo", info);
		jumpToPage(PersonalInfoActivity.class, bundle, true);
	}
}
