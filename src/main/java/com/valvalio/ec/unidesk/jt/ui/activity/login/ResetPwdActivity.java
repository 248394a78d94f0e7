/*
 * Runs the forgotten-password flow. The user picks an area, either prefilled from the launching
 * intent or chosen in a two-wheel province/city sheet, then enters a user name, requests a
 * verification code and submits a new password. Both requests go through ApiClient with this
 * screen's MyHandler and a request constant, and MyHandler dispatches the replies by msg.what. The
 * areaCode field is shared state: it must be non-empty before either request, and it is set from
 * the application's area code or from the wheel selection.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.desktop.CommonRegion;
import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.adapter.wheel.WheelAdapter;
import com.valvalio.ec.unidesk.jt.ui.wheel.OnWheelChangedListener;
import com.valvalio.ec.unidesk.jt.ui.wheel.OnWheelClickedListener;
import com.valvalio.ec.unidesk.jt.ui.wheel.WheelView;
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.Des3Util;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ResetPwdActivity extends BaseActivity2 {

	/**
	 * These are used both as the ApiClient request tag and as msg.what in MyHandler, so they must
	 * stay distinct.
	 */
	public static final int GETRESETPWDVERI = 10001;
	public static final int RESETPWD = 10002;

	private EditText userNameEditText;
	private TextView areaTextView;
	private CountDownTimer countDownTimer;
	private Button obtainCodeBtn;
	/**
	 * Null until initData or the area sheet sets it, and both requests are refused while it is
	 * empty.
	 */
	private String areaCode;

	@Override
	public void initView() {
		setContentView(R.layout.forget_pwd);
		areaTextView = (TextView) findViewById(R.id.textArea);
		userNameEditText = (EditText) findViewById(R.id.user_name);
		obtainCodeBtn = (Button) findViewById(R.id.obtain_code_btn);
	}

	@Override
	public void initData() {
		handler = new MyHandler();
		
		Intent intent = getIntent();
		Bundle b=intent.getExtras();
		if (b != null) {
			String areaText=b.getString("areaText");
			if(!StringUtils.isEmpty(areaText)){
				areaTextView.setText(areaText);
				// The area code is copied from the application only when an area label was passed,
				// so the label and the code arrive together.
				areaCode=CommonApplication.getInstance().areaCode;
			}
			String userName = b.getString("userName");
			if(!StringUtils.isEmpty(userName)){
				userNameEditText.setText(userName);
				userNameEditText.setSelection(userNameEditText.getText().length());
			}
		}

	}


	/**
	 * 选择地址弹出层
	 * 
	 * @param v
	 */
	public void showAreaDialog(View v) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.area_layout, null);
		final Dialog dialog = CommonUtil.showSheetDialog(this, contentView);
		contentView.setMinimumWidth(screenWidth);
		final WheelView wheelProvince = (WheelView) contentView.findViewById(R.id.wheelProvince);
		final WheelView wheelCity = (WheelView) contentView.findViewById(R.id.wheelCity);

		// Each wheel gets half the screen width minus 5 px; for example, a 1080 px screen gives
		// 535 px per wheel.
		wheelProvince.setMinimumWidth(screenWidth / 2 - 5);
		wheelCity.setMinimumWidth(screenWidth / 2 - 5);

		// 设置省份数据
		final List<CommonRegion> provinceList = DBManager.getInstance().queryRegionByUpRegionId(8100000L);
		final WheelAdapter provinceWheelAdapter = new WheelAdapter(this, provinceList);
		wheelProvince.setViewAdapter(provinceWheelAdapter);
		wheelProvince.addClickingListener(new OnWheelClickedListener() {
			
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheelProvince.setCurrentItem(itemIndex, true);
			}
		});
		wheelProvince.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// After the province changes, the city wheel is rebuilt from that province's
				// children, so any earlier city choice is dropped.
				provinceWheelAdapter.updateItems(wheelProvince.getCurrentItem());
				updateWheel(wheelCity, provinceList.get(wheelProvince.getCurrentItem()));
			}
		});
		
		// 设置城市数据
		updateWheel(wheelCity, provinceList.get(0));
		wheelCity.addClickingListener(new OnWheelClickedListener() {
			
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheelCity.setCurrentItem(itemIndex, true);
			}
		});
		wheelCity.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				@SuppressWarnings("unchecked")
				WheelAdapter temp = (WheelAdapter) wheelCity.getViewAdapter();
				temp.updateItems(wheelCity.getCurrentItem());
			}
			
		});

		Button confirm = (Button) contentView.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				@SuppressWarnings("unchecked")
				WheelAdapter provinceAdapter = (WheelAdapter) wheelProvince.getViewAdapter();
				// Both selections are read from the adapters at confirm time rather than tracked
				// in the change listeners.
				CommonRegion provinceRegion = provinceAdapter.getData(wheelProvince.getCurrentItem());

				@SuppressWarnings("unchecked")
				WheelAdapter cityAdapter = (WheelAdapter) wheelCity.getViewAdapter();
				CommonRegion cityRegion = cityAdapter.getData(wheelCity.getCurrentItem());

				showArea(provinceRegion, cityRegion);

				dialog.dismiss();
			}
		});
		Button cancel = (Button) contentView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void updateWheel(WheelView wheelView, CommonRegion commonRegion) {
		List<CommonRegion> data = new ArrayList<CommonRegion>();
		// The given region's children are loaded from the database first, and then the region
		// itself is inserted at index 0, so a whole province can be picked without choosing a
		// city.
		data.addAll(DBManager.getInstance().queryRegionByUpRegionId(commonRegion.commonRegionId));
		// 添加父区域信息
		data.add(0, commonRegion);
		wheelView.setViewAdapter(new WheelAdapter(this, data));
		// Whenever the list is rebuilt, the selection resets to that parent entry.
		wheelView.setCurrentItem(0, true);
	}

	private void showArea(CommonRegion provinceRegion, CommonRegion cityRegion) {
		StringBuffer regionBuffer = new StringBuffer();

		if (provinceRegion != null) {
			// The city's id overrides the province's, so areaCode ends up as the most specific
			// region picked. For example, a province with id 100 named A, with its own index-0
			// entry left selected on the city wheel, gives areaCode "100" and the label "A-A".
			areaCode = String.valueOf(provinceRegion.commonRegionId);
			regionBuffer.append(provinceRegion.regionName);
		}
		if (cityRegion != null) {
			areaCode = String.valueOf(cityRegion.commonRegionId);
			regionBuffer.append("-");
			regionBuffer.append(cityRegion.regionName);
		}
		areaTextView.setText(regionBuffer.toString());
	}

	/**
	 * 获取密码重置验证码
	 * 
	 * @param view
	 */
	public void getObtainCode(View view) {
		// The checks run in order with the area first, so only the first missing input is
		// reported.
		if (StringUtils.isEmpty(areaCode)) {
			CommonUtil.showMessage(ctx, "请选择地区");
		} else if (TextUtils.isEmpty(userNameEditText.getText())) {
			CommonUtil.showMessage(ctx, "请输入用户名");
		} else {
			// The reply arrives in MyHandler under GETRESETPWDVERI, which starts the resend
			// countdown on success.
			ApiClient.getResetPwdVeri(handler, GETRESETPWDVERI, userNameEditText.getText().toString(), areaCode);
		}
	}

	/**
	 * 修改密码
	 * 
	 * @param view
	 */
	public void submit(View view) {
		// Validation stops at the first rule that fails. The order is: area; user name; new
		// password (non-empty, at least 8 characters, then the countOfPwdType and isContinuousPwd
		// checks); the confirmation under the same rules; equality of the two passwords; and
		// finally the verification code.
		if (StringUtils.isEmpty(areaCode)) {
			CommonUtil.showMessage(ctx, "请选择地区");
		} else {
			String userName = StringUtils.getText(userNameEditText);
			if (StringUtils.isEmpty(userName)) {
				CommonUtil.showMessage(ctx, "请输入用户名");
			} else {
				EditText newPwdEditText = (EditText) findViewById(R.id.new_pwd);
				String newPwd = newPwdEditText.getText().toString();
				if (StringUtils.isEmpty(newPwd)) {
					CommonUtil.showMessage(ctx, "请输入新密码");
				} else if(newPwd.length() < 8){
					CommonUtil.showMessage(ctx, "请输入至少8位密码！");
				} else if (!countOfPwdType(newPwd) || !isContinuousPwd(newPwd)) {
				} else {
					EditText reNewPwdEditText = (EditText) findViewById(R.id.re_new_pwd);
					String reNewPwd = reNewPwdEditText.getText().toString();
					if (StringUtils.isEmpty(reNewPwd)) {
						CommonUtil.showMessage(ctx, "请输入确认密码");
					} else if(reNewPwd.length() < 8){
						CommonUtil.showMessage(ctx, "请输入至少8位密码！");
					} else if (!countOfPwdType(reNewPwd) || !isContinuousPwd(reNewPwd)) {
					} else if(!newPwd.equals(reNewPwd)){
						CommonUtil.showMessage(ctx, "两次输入的密码不一致");
					} else {
						EditText obtainCodeEditText = (EditText) findViewById(R.id.sms_edit);
						String obtainCode = StringUtils.getText(obtainCodeEditText);
						if (StringUtils.isEmpty(obtainCode)) {
							CommonUtil.showMessage(ctx, "请输入验证码");
						}else{
							try {
								// Only the password is passed through Des3Util.encode, while the
								// user name, area code and verification code go as entered.
								ApiClient.resetPwd(handler, RESETPWD, userName, areaCode, obtainCode, Des3Util.encode(newPwd));
							} catch (Exception e) {
								// If encoding or sending throws, a failed SimpleResult is posted
								// under RESETPWD, so the user sees the failure message through the
								// same handler path as a server reply.
								SimpleResult result=new SimpleResult();
								result.sucess=false;
								result.resultCode="1";
								result.resultMsg="密码重置失败，请稍后再试！";
								Message msg = Message.obtain();
								msg.what=RESETPWD;
								msg.obj=result;
								handler.sendMessage(msg);
							}
						}
					}
				}
					
			}
			
		}
	}

	/**
	 * 关闭 取消找回密码页面
	 * 
	 * @param view
	 */
	public void cancel(View view) {
		finish();
	}

	private void startCountDownTimer() {
		// The button is disabled and recolored for the 60-second wait, and onFinish restores its
		// clickability, label and colors.
		obtainCodeBtn.setClickable(false);
		obtainCodeBtn.setTextColor(Color.parseColor("#C1C1C1"));
		obtainCodeBtn.setBackgroundColor(Color.parseColor("#f3f3f3"));
		// The timer is created once and reused, and calling cancel before start restarts a running
		// countdown from 60 s.
		if (null == countDownTimer) {
			countDownTimer = new CountDownTimer(60000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					// Shows the whole seconds left, rounded down; for example, 42700 ms shows 42.
					obtainCodeBtn.setText("已发送(" + millisUntilFinished / 1000 + ")");
				}

				@Override
				public void onFinish() {
					obtainCodeBtn.setClickable(true);
					obtainCodeBtn.setText("发送验证码");
					obtainCodeBtn.setTextColor(Color.parseColor("#ffffff"));
					obtainCodeBtn.setBackgroundColor(Color.parseColor("#42abea"));
				}
			};
		}
		countDownTimer.cancel();
		countDownTimer.start();
	}

	private class MyHandler extends BaseActivity2.CommonHandler {

		@Override
		public void handleMessage(Message msg) {
			// The base handler runs first for every message, before the screen-specific cases.
			super.handleMessage(msg);
			switch (msg.what) {
			case GETRESETPWDVERI:
				SimpleResult getVeriResult = (SimpleResult) msg.obj;
				if (getVeriResult != null) {
					// Result code "0" marks success. The code field is cleared and the server
					// message shown in either case, but the countdown starts only on success, and
					// a null result is ignored.
					if ("0".equals(getVeriResult.resultCode)) {
						startCountDownTimer();
					}
					EditText obtainCodeEditText = (EditText) findViewById(R.id.sms_edit);
					obtainCodeEditText.setText("");
					CommonUtil.showMessage(ctx, getVeriResult.resultMsg);
				}
				break;
			case RESETPWD:
				SimpleResult resetResult = (SimpleResult) msg.obj;
				if (resetResult != null) {
					if ("0".equals(resetResult.resultCode)) {
						
						CommonUtil.showMessage(ctx, resetResult.resultMsg);
						// On success the message is shown and the screen closes 1000 ms later.
						handler.postDelayed(new Runnable(){

							@Override
							public void run() {
								finish();
							}
							
						}, 1000);
						
					} else {
						CommonUtil.showMessage(ctx, resetResult.resultMsg);
					}
				}
				break;
			default:
				break;
			}
		}

	}

}
