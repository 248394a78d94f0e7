/*
 * Screen for changing the logged-in user's password. submit validates the old, new and
 * confirmation fields in turn, encodes both passwords with Des3Util and sends them through
 * ApiClient.modifyPwd with request code MODIFY_PWD. MyHandler receives a SimpleResult; on code "0"
 * it shows the message and a second later calls logout. logout wipes the saved login preferences,
 * caches and cookies, finishes every tracked activity and opens LoginActivity.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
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
import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.Des3Util;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;

import java.io.File;

/**
 * 修改密码页面
 */
public class ModifyPwdActivity extends BaseActivity {

	private TextView oldPwdText;
	private TextView newPwdText;
	private TextView reNewPwdText;

	// 修改密码请求
	public static final int MODIFY_PWD = 10001;

	public void back(View view) {
		onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void initView() {
		setContentView(R.layout.modify_pwd);
		oldPwdText = (TextView) findViewById(R.id.old_pwd);
		newPwdText = (TextView) findViewById(R.id.new_pwd);
		reNewPwdText = (TextView) findViewById(R.id.re_new_pwd);

		// Style code 2 selects the alternate title bar and back images with white title text; any
		// other value uses the default look.
		if (2 == application.styleCode) {
			((ImageView) findViewById(R.id.back_img)).setBackgroundResource(R.drawable.comm_top_back);
			((RelativeLayout) findViewById(R.id.title_layout)).setBackgroundResource(R.drawable.title_st2);
			((TextView) findViewById(R.id.title_text)).setTextColor(Color.parseColor("#ffffff"));
		} else {
			((ImageView) findViewById(R.id.back_img)).setBackgroundResource(R.drawable.back_button);
			((RelativeLayout) findViewById(R.id.title_layout)).setBackgroundResource(R.drawable.posts_topbar);
			((TextView) findViewById(R.id.title_text)).setTextColor(Color.parseColor("#494949"));
		}

		// Must be set before submit, since both the progress dialog and modifyPwd receive this
		// handler.
		handler = new MyHandler();
	}

	@Override
	public void initData() {
	}

	/**
	 * Each failed check shows a message or returns, and no request is sent. The new and
	 * confirmation passwords must each be at least 8 characters, pass both helper checks and be
	 * equal. For example, "abc12345" typed twice passes the length and equality checks, while a
	 * 7-character entry stops at the length message.
	 */
	public void submit(View view) {
		String oldPwd = oldPwdText.getText().toString();
		if (StringUtils.isEmpty(oldPwd)) {
			CommonUtil.showMessage(ctx, "请输入旧密码");
		} else {
			String newPwd = newPwdText.getText().toString();
			if (StringUtils.isEmpty(newPwd)) {
				CommonUtil.showMessage(ctx, "请输入新密码");
			} else if (newPwd.length() < 8) {
				CommonUtil.showMessage(ctx, "请输入至少8位密码！");
				return;
			} else {
				// Both helper checks must return true; if either returns false the method returns
				// without showing a message of its own.
				if (!(countOfPwdType(newPwd) && isContinuousPwd(newPwd))) {
					return;
				}
				String reNewPwd = reNewPwdText.getText().toString();
				if (StringUtils.isEmpty(reNewPwd)) {
					CommonUtil.showMessage(ctx, "请再次输入确认密码");
				} else if (reNewPwd.length() < 8) {
					CommonUtil.showMessage(ctx, "请输入至少8位密码！");
					return;
				} else {
					if (!(countOfPwdType(reNewPwd) && isContinuousPwd(reNewPwd))) {
						return;
					}
					if (!newPwd.equals(reNewPwd)) {
						CommonUtil.showMessage(ctx, "两次输入密码不一致");
					} else {
						CommonUtil.showCommonProgressDialog(this, handler, "修改密码中", true);
						try {
							// If encoding or the call throws, a failure SimpleResult is posted to
							// the same handler. Its resultCode is "1", not "0", so MyHandler only
							// shows the message and does not log out.
							ApiClient.modifyPwd(handler, MODIFY_PWD, application.staffId, Des3Util.encode(newPwd), Des3Util.encode(oldPwd));
						} catch (Exception e) {
							SimpleResult result = new SimpleResult();
							result.sucess = false;
							result.resultCode = "1";
							result.resultMsg = "密码修改失败，请稍后再试！";
							Message msg = Message.obtain();
							msg.what = MODIFY_PWD;
							msg.obj = result;
							handler.sendMessage(msg);
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private class MyHandler extends CommonHandler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MODIFY_PWD:
				final SimpleResult resetResult = (SimpleResult) msg.obj;
				if (resetResult != null) {
					// Only "0" counts as success here, unlike the feedback screen, which uses "1".
					if ("0".equals(resetResult.resultCode)) {
						final Toast toast = CommonUtil.showMessage(ctx, resetResult.resultMsg);
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// logout runs only when showMessage returned a toast; with a null
								// toast the user stays on this screen.
								if (toast != null) {
									CommonUtil.closeMessage(toast);
									logout();
								}
							}

						}, 1000);
					} else {
						CommonUtil.showMessage(ctx, resetResult.resultMsg);
					}
				}
				break;
			}
		}
	}

	@Override
	public void logout() {
		// Preferences are updated first, so they are cleared even if the cache and cookie clearing
		// below throws.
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
		try {
			File file = getCacheDir();
			clearCacheFolder(file, System.currentTimeMillis());

			// 清除Cookie
			CookieSyncManager.createInstance(this);
			CookieSyncManager.getInstance().stopSync();
			CookieManager.getInstance().removeAllCookie();
			CookieManager.getInstance().removeSessionCookie();
			CookieSyncManager.getInstance().sync();
			// 清除应用缓存
			DataCleanManager.cleanApplicationCache(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 将缓存的数据释放
		releaseUserData();

		// Every activity in the shared Constants list is finished, including this one if it is
		// registered, and the name list is cleared to match.
		for (Activity act : Constants.getInstance().activityList) {
			act.finish();
		}
		Constants.getInstance().activityNameList.clear();

		Bundle bundle = new Bundle();
		// Tags the login screen's bundle with the value "BaseActivity" under the key "from".
		bundle.putString("from", "BaseActivity");
		jumpToPage(LoginActivity.class, bundle, true);
	}
}
