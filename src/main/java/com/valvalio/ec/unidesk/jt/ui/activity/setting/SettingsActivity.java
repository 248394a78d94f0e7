/*
 * A settings screen whose methods each take a View and do one action: open another screen through
 * jumpToPage, open the help page in a web view, clear the image cache, or log out. Logging out
 * clears the saved login preferences, the web cache and cookies, and the application cache, then
 * releases user data. It then finishes every activity held in the shared Constants list and opens
 * LoginActivity. The layout gets the old-style title bar and item resources, and the version label
 * is hidden.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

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
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.DataCleanManager;
import com.valvalio.ec.unidesk.jt.models.desktop.PersonalInfo;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.PersonalInfoActivity;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.utils.cache.ImageLoader;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;

import java.io.File;

public class SettingsActivity extends BaseActivity {
	public static final String TAG = "SettingsActivity";
	
	@Override
	public void initView() {
		// The layout must be set first, because every findViewById below looks up views inside it.
		setContentView(R.layout.settings);
		((ImageView)findViewById(R.id.back_img)).setBackgroundResource(R.drawable.back_button);
		((RelativeLayout) findViewById(R.id.title_layout)).setBackgroundResource(R.drawable.posts_topbar);
		((ImageView) findViewById(R.id.cur_item_image)).setBackgroundResource(R.drawable.old_setting_cur);
		((TextView) findViewById(R.id.cur_item_text)).setTextColor(getResources().getColor(R.color.cur_tool_item_old));
		((TextView) findViewById(R.id.title_text)).setTextColor(Color.parseColor("#494949"));
		// 版本说明只在新风格（SettingsActivity2）提供
		findViewById(R.id.version_name).setVisibility(View.GONE);
	}

	@Override
	public void initData() {
		
	}
	
	public void showStyleList(View view) {
		jumpToPage(StyleListActivity.class);
	}
	
	public void about(View view) {
		jumpToPage(AboutActivity.class);
	}
	
	public void modifyPwd(View view) {
		jumpToPage(ModifyPwdActivity.class);
	}

	public void showHelp(View view) {
		Bundle data = new Bundle();
		// The help address comes from the Constants singleton and is passed under the "url" key of
		// the bundle.
		data.putString("url", Constants.getInstance().helpUrl);
		jumpToPage(ECWebViewActivity.class, data, false);
		// The slide-left animation is set right after the page is started, so it applies to that
		// transition.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public void clearImageCache(View view) {
		// clearCache returns whether clearing worked, and the toast reports success or failure.
		if (ImageLoader.getInstance().clearCache()) {
			Toast.makeText(this, "图片缓存清除成功", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "图片缓存清除失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 退出登录
	 */
	public void logout(View view) {
		
		// 将记住用户名，记住密码的字段清空
		SystemPreference.setInt(ctx, "manual_login", 1);
    	
		// Removes every stored login field, so the next launch has no saved credentials or region.
		SystemPreference.remove(ctx, "commonRegionId");
		SystemPreference.remove(ctx, "commonAreacode");
		SystemPreference.remove(ctx, "checkPassword");
		SystemPreference.remove(ctx, "staffId");
		SystemPreference.remove(ctx, "password");
		SystemPreference.remove(ctx, "username");
		SystemPreference.remove(ctx, "phoneNumber");
		SystemPreference.remove(ctx, "loginMode");
		SystemPreference.remove(ctx, "staffNumber");
    	
    	// 清除缓存数据
		try {
			// 清除网页访问留下的缓存
			// 由于内核缓存是全局的因此对所有的webview都有效
			File file = getCacheDir(); 
			clearCacheFolder(file,System.currentTimeMillis());
			// 清除session中保存的Cache
			CookieSyncManager.createInstance(this);
	        // Sync is stopped before the cookies are removed, and sync() at the end writes the
	        // removal out.
	        CookieSyncManager.getInstance().stopSync();
			CookieManager.getInstance().removeAllCookie();
			CookieManager.getInstance().removeSessionCookie();
	        CookieSyncManager.getInstance().sync();
			
			// 清除 数据缓存
        	DataCleanManager.cleanApplicationCache(ctx);
		} catch(Exception e) {
			// A failure while clearing caches or cookies is only printed, so logout still
			// continues to the login screen.
			e.printStackTrace();
		}
    	
    	// 清除用户相关属性
    	releaseUserData();
    	
    	// 关闭所有已打开的activity，退出登录状态
    	for (Activity act : Constants.getInstance().activityList) {
    		// Finishes every activity tracked in the shared list, so no logged-in screen is left
    		// on the back stack.
    		act.finish();
    	}
    	Constants.getInstance().activityNameList.clear();
    	
    	Bundle bundle = new Bundle();
		// This class's TAG is passed under "from" to the login screen.
		bundle.putString("from", TAG);
		jumpToPage(LoginActivity.class, bundle, true);
	}
	
	public void back(View view) {
		onBackPressed();
	}
	
	public void toMain(View view) {
		finish();
	}
	
	/**
	 * 个人资料按钮事件
	 * @param view
	 */
	public void toPersonalInfo(View view) {
		Bundle data = new Bundle();
		PersonalInfo info = new PersonalInfo();
		// The fields cross over: realName takes the application's userName, and userName takes the
		// staffId.
		info.realName = application.userName;
		info.userName = application.staffId;
		info.areaCode = application.detailAreaCode;
		info.regionName = application.regionName;
		data.putSerializable("personalInfo", info);
		jumpToPage(PersonalInfoActivity.class, data, true);
	}
}
