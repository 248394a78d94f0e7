/*
 * Shows the app version, switches between the beta and official builds, and checks for upgrades.
 * switchBeta flips the VERSION_TYPE preference and swaps desktopUrl and packageCd in the Constants
 * singleton. checkVersion builds an AutoUpdate and sends an UPGRADE request for the current
 * packageCd. On beta ("2002"), MyHandler keeps the first reply and asks again for official
 * ("2001"), then keeps the higher of the two. It passes the result to AutoUpdate, or reports that
 * the version is current.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.http.UpgradeInfo;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.utils.setup.AutoUpdate;

public class AboutActivity extends BaseActivity{

	
	AutoUpdate autoUpdate;
	private TextView versionText; // 版本号文本
	/**
	 * Package code of the request in flight; MyHandler reads it to decide whether a second,
	 * official request is still due.
	 */
	private String updateMod = ""; // 更新类型
	
	private ImageView checkBetaImg;
	
	/** 检查当前版本*/
	public static final int IS_LATEST_VERSION = 10001;
	/** 版本升级*/
	public static final int UPGRADE = 20001;
	
	/**
	 * Best reply so far across the beta and official requests.
	 */
	private UpgradeInfo updateResult;
	@Override
	public void initView() {
		setContentView(R.layout.about);
		versionText = (TextView) findViewById(R.id.version_name);
		handler = new MyHandler();
		
		versionText.setText("版本  v"+application.versionName);
		
		checkBetaImg = (ImageView)findViewById(R.id.check_beta_img);
		String vType = SystemPreference.getString(ctx, Constants.getInstance().VERSION_TYPE);
		// An unset preference counts as official, the same rule switchBeta uses.
		if(StringUtils.isEmpty(vType) || "official".equals(vType)){
			checkBetaImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_beta_off));
		}else{
			checkBetaImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_beta_on));
		}
		
		//----标题栏样式
		ImageView backImg = (ImageView)findViewById(R.id.back_img);
		backImg.setBackgroundResource(R.drawable.back_button);
		RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.title_layout);
		titleLayout.setBackgroundResource(R.drawable.posts_topbar);
		TextView titleText = (TextView)findViewById(R.id.title_text);
		titleText.setTextColor(Color.parseColor("#494949"));
	}

	@Override
	public void initData() {
		
	}
	
	public void switchBeta(View view){
		String vType = SystemPreference.getString(ctx, Constants.getInstance().VERSION_TYPE);
		if(StringUtils.isEmpty(vType) || "official".equals(vType)){
			SystemPreference.setString(ctx,Constants.getInstance().VERSION_TYPE,"beta");
			checkBetaImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_beta_on));
			
			// Besides saving the preference, this changes desktopUrl and packageCd in Constants at
			// once, so the next upgrade check uses the new package code.
			Constants.getInstance().desktopUrl = getResources().getString(R.string.test_desktop_url);
			Constants.getInstance().packageCd = "2002";
		}else{
			SystemPreference.setString(ctx,Constants.getInstance().VERSION_TYPE,"official");
			checkBetaImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_beta_off));
			
			Constants.getInstance().desktopUrl = getResources().getString(R.string.desktop_url);
			Constants.getInstance().packageCd = "2001";
		}
	}
	

	public void checkVersion(View view) {
		// MyHandler later calls autoUpdate.update on this object, so it must be created before the
		// UPGRADE reply is handled.
		autoUpdate = new AutoUpdate(this,handler);
		startUpdateThread();
	}
	
	private void startUpdateThread() {
		// Both resets matter on a repeat check. Resetting updateMod lets a beta user get the
		// two-step check again, and clearing updateResult stops the last check's reply from
		// winning the comparison.
		updateMod = Constants.getInstance().packageCd;
		updateResult = null;
		
		ApiClient.upgrade(handler, UPGRADE, null,  Constants.getInstance().packageCd, application.versionCode, "1", null, 
				Build.VERSION.RELEASE, getString(R.string.UNIDESK_ACTION_UPGRADE));
	}

	public void back(View view) {
		onBackPressed();
	}
	
	private class MyHandler extends CommonHandler{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			 switch (msg.what) {
             case IS_LATEST_VERSION:
            	 CommonUtil.showMessage(ctx, "当前已是最新版本");
            	 break;
             case UPGRADE:
            	UpgradeInfo result = (UpgradeInfo)msg.obj;
         		
				// First, beta reply: store it, even if null, switch to "2001" and request again;
				// nothing is shown until the official reply arrives.
				if ("2002".equals(updateMod)) {
					updateMod = "2001";
					
					updateResult = result;
					
					ApiClient.upgrade(handler, UPGRADE, null,  updateMod, application.versionCode, "1", null, 
							Build.VERSION.RELEASE, getString(R.string.UNIDESK_ACTION_UPGRADE));
					return;
				}
				if (result != null) {
					// With beta "105" and official "99", the shorter official code loses; with
					// official "110", it wins, since "110" compares at or above "105".
					if (updateResult != null) {
						// After both replies, the official one wins when its version code is equal
						// or higher; a longer digit string is higher, equal lengths compare as text.
						if (result.softVersoinCode.length() > updateResult.softVersoinCode.length()
								|| (result.softVersoinCode.length() == updateResult.softVersoinCode.length()
								&& result.softVersoinCode.compareTo(updateResult.softVersoinCode) >= 0)) {
							updateResult = result;
						}
					} else {
						updateResult = result;
					}
				}

				// updateResult also holds a lone official reply, so null here means that neither
				// request returned upgrade info.
				if(updateResult != null){
					Constants.getInstance().desktopApkUrl = updateResult.upgradeUrl;
					if ("1".equals(updateResult.forceUpdate)) {
						Log.d("BaseActivity", "发现新版本("+updateResult.softVersion+")[强制更新]");
						// A forced update on the beta package passes false as the second flag,
						// unlike the official package.
						if("2002".equals(Constants.getInstance().packageCd)){
							autoUpdate.update(true,false, updateResult);
						}else{
							autoUpdate.update(true,true, updateResult);
						}
					} else {
						Log.d("BaseActivity", "发现新版本("+updateResult.softVersion+")[非强制更新]");
						autoUpdate.update(true,false, updateResult);
					}
				}else{
					CommonUtil.showMessage(ctx, "当前已是最新版本");
				}
				break;
             }
		}
	}
	
}
