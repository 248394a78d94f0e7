/*
 * Edits one account entry handed over by the calling screen and, depending on its sysId, either
 * checks the typed credentials with a remote call before storing them or stores them directly.
 * initData reads the SysAcctInfo from the intent extras and decides whether it is new.
 * saveAcctConfig copies the typed values into that same object and picks a path. MyHandler
 * receives the asynchronous reply keyed by the request code used for the call. Every success path
 * ends the same way: insert or update through DBManager according to isNewAdd, set
 * SAVE_CONFIG_RESULT_CODE, then finish so the caller reloads its list.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.models.http.BindingAcctResult;
import com.valvalio.ec.unidesk.jt.models.http.PortalLoginVerifyResult;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.EncodeUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.ToolUtil;

import java.util.List;

public class AcctConfigEditActivity extends BaseActivity {
	
	public static final int BIND_WE_AGENT_REQUEST_CODE=10004;
	SysAcctInfo acctInfo;
	TextView sysAcctText;
	/**
	 * True when the received entry lacked a name or a password; every success path uses it to
	 * choose saveSysAcctConfig (insert) over modifySysAcctConfig (update).
	 */
	private boolean isNewAdd;
	
	TextView sysPwdText;
	
	public void back(View view){
		onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void initView() {
		setContentView(R.layout.config_acct_edit);
		sysAcctText=(TextView)findViewById(R.id.sys_acct);
		sysPwdText=(TextView)findViewById(R.id.sys_pwd);
		// saveAcctConfig hands this handler to the progress dialog and to every ApiClient call, so
		// it must exist before the save button is used.
		handler=new MyHandler();
		final LinearLayout backLayout=(LinearLayout)findViewById(R.id.back_layout);
		final ImageView backImg=(ImageView)findViewById(R.id.back_img);
		// Swaps the back image between pressed and normal drawables; returning false leaves the
		// touch unconsumed, so the layout still gets its normal press and click handling.
		backLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					backImg.setBackgroundDrawable(ctx.getResources().
							getDrawable(R.drawable.back_button_press));
					break;

				case MotionEvent.ACTION_UP:
					backImg.setBackgroundDrawable(ctx.getResources().
							getDrawable(R.drawable.back_button));
					break;
				case MotionEvent.ACTION_MOVE:
					// Restores the normal image once the layout reports it is no longer pressed,
					// for example when the finger slides off it.
					if(!backLayout.isPressed()){
						backImg.setBackgroundDrawable(ctx.getResources().
								getDrawable(R.drawable.back_button));
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		
	}
	
	@Override
	public void initData() {
		Bundle data=this.getIntent().getExtras();
		if(data.containsKey("sys_acct")){
			acctInfo=(SysAcctInfo)data.get("sys_acct");
			// An entry counts as new if either field is empty; an entry with a name but no
			// password is inserted rather than updated, and its text fields stay blank.
			if(StringUtils.isEmpty(acctInfo.acctName)||StringUtils.isEmpty(acctInfo.acctPwd)){
				isNewAdd=true;
			}
			else{
				sysAcctText.setText(acctInfo.acctName);
				sysPwdText.setText(acctInfo.acctPwd);
				isNewAdd=false;
			}
		}
	}

	/**
	 * Each request code is passed to ApiClient with the handler and comes back as msg.what, so the
	 * four codes must stay distinct for MyHandler to tell the replies apart.
	 */
	public static final int PORTAL_LOGIN_VERIFY_REQUEST_CODE=10001;
	public static final int EM_VERIFY_REQUEST_CODE=10002;
	public static final int BINDING_ACCT_REQUEST_CODE=10003;
	public void saveAcctConfig(View v){
		// Checks run in order and only the first failure is shown; nothing is sent or saved unless
		// acctInfo exists and both fields are non-empty.
		if(acctInfo==null){
			CommonUtil.showMessage(ctx, "账号信息异常");
		}
		else if(StringUtils.isEmpty(sysAcctText.getText().toString())){
			CommonUtil.showMessage(ctx, "请输入账号");
		}
		else if(StringUtils.isEmpty(sysPwdText.getText().toString())){
			CommonUtil.showMessage(ctx, "请输入密码");
		}
		else{
			// The typed values are written into acctInfo before any remote call, because the
			// handler later persists acctInfo itself and not the text fields.
			acctInfo.acctName=sysAcctText.getText().toString();
			acctInfo.acctPwd=sysPwdText.getText().toString();
			// sysId 1004 expects a PortalLoginVerifyResult, 1002 replies through arg1, and 1003
			// also sends the area code. Entries carrying both clientUri and bindAccountServiceCode
			// go through bindingAcct. Anything else is stored locally with no remote check.
			if(acctInfo.sysId==1004){
				CommonUtil.showCommonProgressDialog(this, handler, "正在绑定", true); 
				ApiClient.bindingOA(handler, PORTAL_LOGIN_VERIFY_REQUEST_CODE, acctInfo.acctName, acctInfo.acctPwd, getString(R.string.PORTAL_LOGIN_VERIFY));
			}else if(acctInfo.sysId==1002){//bind weagent account
				
				ApiClient.bindingWeAgent(handler, BIND_WE_AGENT_REQUEST_CODE, acctInfo.acctName, acctInfo.acctPwd, getString(R.string.UNIDESK_ACTION_WE_AGENT_BIND));
			}
			else if(acctInfo.sysId==1003){
				CommonUtil.showCommonProgressDialog(this, handler, "正在绑定", true); 
				ApiClient.emVerifyNumPwd(handler, EM_VERIFY_REQUEST_CODE,
						acctInfo.acctName, acctInfo.acctPwd, application.areaCode,
						getString(R.string.UNIDESK_ACTION_CHECK_LOGIN_WORK_NUMBER));
			}
			else if(!StringUtils.isEmpty(acctInfo.clientUri)&&!StringUtils.isEmpty(acctInfo.bindAccountServiceCode)){
				
			
				CommonUtil.showCommonProgressDialog(this, handler, "正在绑定", true); 
				String type=null;
				if(acctInfo.clientUri.startsWith("jsmcss-mobile://")){
					type="ios";
				}
				else{
					type="android";
				}
				// Staff id, account name, password and area code are URL-encoded; the service code
				// and device id are passed unencoded.
				ApiClient.bindingAcct(handler, BINDING_ACCT_REQUEST_CODE, EncodeUtil.enURLcode(application.staffId), null, EncodeUtil.enURLcode(acctInfo.acctName), EncodeUtil.enURLcode(acctInfo.acctPwd),
						EncodeUtil.enURLcode(application.areaCode), type, ToolUtil.getDeviceId(), acctInfo.bindAccountServiceCode);
			}else{
				if(isNewAdd){
					DBManager.getInstance().saveSysAcctConfig(acctInfo);
				}
				else{
					DBManager.getInstance().modifySysAcctConfig(acctInfo);
				}
				// The calling list screen refreshes only when it receives this result code.
				setResult(SAVE_CONFIG_RESULT_CODE);
				finish();
			}
		}
	}
	
	public static final int SAVE_CONFIG_RESULT_CODE=1001;
	@Override
	public void onBackPressed() {
		finish();
	}
	
	class MyHandler extends CommonHandler{

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PORTAL_LOGIN_VERIFY_REQUEST_CODE:
				// Success needs a non-empty sid, which is copied onto acctInfo so it is stored
				// with the account; otherwise the server's message is shown and the screen stays
				// open.
				PortalLoginVerifyResult plvr=(PortalLoginVerifyResult)msg.obj;
				if(plvr==null){
					CommonUtil.showMessage(ctx, "账号绑定失败");
				}
				else{
					if(!StringUtils.isEmpty(plvr.sid)){
						acctInfo.sid=plvr.sid;
						if(isNewAdd){
							DBManager.getInstance().saveSysAcctConfig(acctInfo);
						}
						else{
							DBManager.getInstance().modifySysAcctConfig(acctInfo);
						}
						setResult(SAVE_CONFIG_RESULT_CODE);
						finish();
					}
					else{
						CommonUtil.showMessage(ctx, plvr.message);
					}
					
				}
				break;
			case EM_VERIFY_REQUEST_CODE:
				// Here arg1 of 0 means success, whereas the BIND_WE_AGENT reply treats arg1 of 1
				// as success.
				if(msg.arg1==0){
					if(isNewAdd){
						DBManager.getInstance().saveSysAcctConfig(acctInfo);
					}
					else{
						DBManager.getInstance().modifySysAcctConfig(acctInfo);
					}
					setResult(SAVE_CONFIG_RESULT_CODE);
					finish();
				}else{
					CommonUtil.showMessage(ctx, "账号绑定失败");
				}
				break;
			case BINDING_ACCT_REQUEST_CODE:
				if(msg.obj==null){
					CommonUtil.showMessage(ctx, "账号绑定失败");
				}
				else{
					List<BindingAcctResult> bindingResult=(List<BindingAcctResult>)msg.obj;
					// Any non-empty list counts as success; its elements are not inspected.
					if(bindingResult==null||bindingResult.size()<=0){
						CommonUtil.showMessage(ctx, "账号绑定失败");
					}
					else{
						if(isNewAdd){
							DBManager.getInstance().saveSysAcctConfig(acctInfo);
						}
						else{
							DBManager.getInstance().modifySysAcctConfig(acctInfo);
						}
						
						setResult(SAVE_CONFIG_RESULT_CODE);
						finish();
					}
				}
				
				
				break;
			case BIND_WE_AGENT_REQUEST_CODE:
				if(msg.arg1==1){
					CommonUtil.showMessage(ctx, "账号绑定成功！");
					if(isNewAdd){
						DBManager.getInstance().saveSysAcctConfig(acctInfo);
					}
					else{
						DBManager.getInstance().modifySysAcctConfig(acctInfo);
					}
					setResult(SAVE_CONFIG_RESULT_CODE);
					finish();
				}else{
					CommonUtil.showMessage(ctx, "账号绑定失败");
				}
				
				break;
			default:
				break;
			}
			
		}
		
	}

}
