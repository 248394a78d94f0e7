/*
 * Lets the user enter or change the name and password of one system account passed in by the
 * entrance screen, then stores it. saveAcctConfig validates the fields and copies them into the
 * shared acctInfo. It then either writes to the database right away or starts a bind request, for
 * sysId 1002, 1003 or 1004 or for accounts with both a client URI and a bind service code. The
 * reply to that request reaches MyHandler. Each success path inserts when isNewAdd is true and
 * updates otherwise, then returns SAVE_CONFIG_RESULT_CODE and finishes; initData relies on the
 * views that initView looks up.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.setting;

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
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.EncodeUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.ToolUtil;

import java.util.List;

public class AcctConfigEditActivity2 extends BaseActivity2 {
    
    /**
     * Result code handed back on a successful save; the entrance screen reloads its list only when
     * it gets this value.
     */
    public static final int SAVE_CONFIG_RESULT_CODE           = 1001;
    /**
     * Each bind call uses its own request code, which comes back as Message.what so MyHandler can
     * tell the replies apart.
     */
    public static final int PORTAL_LOGIN_VERIFY_REQUEST_CODE  = 10001;
    public static final int EM_VERIFY_REQUEST_CODE            = 10002;
    public static final int BINDING_ACCT_REQUEST_CODE         = 10003;
    public static final int BIND_WE_AGENT_REQUEST_CODE        = 10004;
    
    TextView sysAcctText;
    TextView sysPwdText;
    /**
     * Account taken from the intent extras and changed in place with the typed values before any
     * request is sent, so the handler later saves whatever was typed.
     */
    SysAcctInfo acctInfo;
    /**
     * True when the incoming account lacked a name or a password; it chooses insert over update at
     * every save point.
     */
    private boolean isNewAdd;
    
    public void back(View view) {
        onBackPressed();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        super.finish();
    }
    
    
    
    @Override
    public void initView() {
        setContentView(R.layout.config_acct_edit);
        
        sysAcctText = (TextView)findViewById(R.id.sys_acct);
        sysPwdText = (TextView)findViewById(R.id.sys_pwd);
        // The handler must exist before saveAcctConfig hands it to the progress dialog and the
        // ApiClient calls.
        handler = new MyHandler();
        
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
        final ImageView backImg = (ImageView) findViewById(R.id.back_img);
        // Shows the pressed back image while touched; returning false leaves the event unconsumed,
        // so the layout still gets its normal touch and click handling.
        backLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    backImg.setBackgroundDrawable(ctx.getResources().getDrawable(
                            R.drawable.back_button_press));
                    break;
                case MotionEvent.ACTION_UP:
                    backImg.setBackgroundDrawable(ctx.getResources().getDrawable(
                            R.drawable.back_button));
                    break;
                case MotionEvent.ACTION_MOVE:
                    // During a move, restores the normal image once the layout no longer reports
                    // itself pressed, for example after the finger slides off it.
                    if (!backLayout.isPressed()) {
                        backImg.setBackgroundDrawable(ctx.getResources().getDrawable(
                                R.drawable.back_button));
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
        // Expects the account under the "sys_acct" key; without that key acctInfo stays null and
        // saveAcctConfig refuses to save.
        Bundle bunder = this.getIntent().getExtras();
        if(bunder.containsKey("sys_acct")) {
            acctInfo = (SysAcctInfo)bunder.get("sys_acct");
            // An account missing either field is treated as new and the inputs stay blank; e.g. a
            // name with an empty password still counts as new.
            if(StringUtils.isEmpty(acctInfo.acctName)
                    || StringUtils.isEmpty(acctInfo.acctPwd)) {
                isNewAdd = true;
            } else {
                sysAcctText.setText(acctInfo.acctName);
                sysPwdText.setText(acctInfo.acctPwd);
                isNewAdd = false;
            }
        }
    }
    
    /**
     * Checks run in order: missing account, empty name, empty password; each shows a message and
     * stops without saving.
     */
    public void saveAcctConfig(View view) {
        if(acctInfo == null) {
            CommonUtil.showMessage(ctx, "账号信息异常");
            return;
        }
        if(StringUtils.isEmpty(sysAcctText.getText().toString())) {
            CommonUtil.showMessage(ctx, "请输入账号");
            return;
        }
        if(StringUtils.isEmpty(sysPwdText.getText().toString())) {
            CommonUtil.showMessage(ctx, "请输入密码");
            return;
        }
        // Values go into acctInfo before any branch, so both the direct save below and the later
        // saves in MyHandler persist them.
        acctInfo.acctName = sysAcctText.getText().toString();
        acctInfo.acctPwd = sysPwdText.getText().toString();
        // These sysId checks come before the client-URI branch, so these three ids always go
        // through their own verify call, even if they also carry a client URI.
        if(acctInfo.sysId == 1004) {
            CommonUtil.showCommonProgressDialog(this, handler, "正在绑定", true);
            ApiClient.bindingOA(handler, PORTAL_LOGIN_VERIFY_REQUEST_CODE, 
                    acctInfo.acctName.toString(), acctInfo.acctPwd.toString(), 
                    getString(R.string.PORTAL_LOGIN_VERIFY));
            return;
        }
        if (acctInfo.sysId == 1002) {
            CommonUtil.showCommonProgressDialog(this, handler, "正在绑定", true);
            ApiClient.bindingWeAgent(handler, BIND_WE_AGENT_REQUEST_CODE,
                    acctInfo.acctName.toString(), acctInfo.acctPwd.toString(),
                    getString(R.string.UNIDESK_ACTION_WE_AGENT_BIND));
            return;
        }
        if(acctInfo.sysId == 1003) {
            CommonUtil.showCommonProgressDialog(this, handler, "正在绑定", true);
            ApiClient.emVerifyNumPwd(handler, EM_VERIFY_REQUEST_CODE, 
                    acctInfo.acctName.toString(), acctInfo.acctPwd.toString(),
                    application.areaCode, getString(R.string.UNIDESK_ACTION_CHECK_LOGIN_WORK_NUMBER));
            return;
        }
        // Other accounts bind through bindingAcct only when both clientUri and
        // bindAccountServiceCode are non-empty; otherwise they fall through to a plain local save.
        if(!StringUtils.isEmpty(acctInfo.clientUri) && !StringUtils.isEmpty(acctInfo.bindAccountServiceCode)) {
            CommonUtil.showCommonProgressDialog(this, handler, "正在绑定", true);
            String type = "";
            if(acctInfo.clientUri.startsWith("jsmcss-mobile://")) {
                type = "ios";
            } else {
                type = "android";
            }
            // Staff id, account name, password and area code are URL-encoded before sending; the
            // device id and service code are passed as they are.
            ApiClient.bindingAcct(handler, BINDING_ACCT_REQUEST_CODE, 
                    EncodeUtil.enURLcode(application.staffId), null,
                    EncodeUtil.enURLcode(acctInfo.acctName.toString()), 
                    EncodeUtil.enURLcode(acctInfo.acctPwd.toString()), 
                    EncodeUtil.enURLcode(application.areaCode), type,
                    ToolUtil.getDeviceId(), acctInfo.bindAccountServiceCode);
            return;
        }
        // Local save with no server check, reached only when no bind branch matched.
        if(isNewAdd) {
            DBManager.getInstance().saveSysAcctConfig(acctInfo);
        } else {
            DBManager.getInstance().modifySysAcctConfig(acctInfo);
        }
        setResult(SAVE_CONFIG_RESULT_CODE);
        finish();
    }
    
    /**
     * Handles replies to the bind requests after the base handler's own handling runs. Each case
     * saves and finishes only on its own success signal; otherwise it shows a failure message and
     * leaves the screen open for another try.
     */
    class MyHandler extends BaseActivity2.CommonHandler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            //OA账号登录
            case PORTAL_LOGIN_VERIFY_REQUEST_CODE:
                PortalLoginVerifyResult portalResult = (PortalLoginVerifyResult)msg.obj;
                if(portalResult == null) {
                    CommonUtil.showMessage(ctx, "账号绑定失败");
                } else {
                    // Here success means a non-empty sid, which is stored on the account before
                    // saving; otherwise the server's message is shown.
                    if(!StringUtils.isEmpty(portalResult.sid)) {
                        acctInfo.sid = portalResult.sid;
                        if(isNewAdd) {
                            DBManager.getInstance().saveSysAcctConfig(acctInfo);
                        } else {
                            DBManager.getInstance().modifySysAcctConfig(acctInfo);
                        }
                        setResult(SAVE_CONFIG_RESULT_CODE);
                        finish();
                    } else {
                        CommonUtil.showMessage(ctx, portalResult.message);
                    }
                }
                break;
                //手机开店账号登陆
            case EM_VERIFY_REQUEST_CODE:  
                // For this call an arg1 of 0 counts as success.
                if(msg.arg1 == 0) {
                    if(isNewAdd) {
                        DBManager.getInstance().saveSysAcctConfig(acctInfo);
                    } else {
                        DBManager.getInstance().modifySysAcctConfig(acctInfo);
                    }
                    setResult(SAVE_CONFIG_RESULT_CODE);
                    finish();
                } else {
                    CommonUtil.showMessage(ctx, "账号绑定失败");
                }
                break;
            case BINDING_ACCT_REQUEST_CODE:
                // A null result is a failure, and a non-null list also needs at least one entry to
                // count as success.
                if(msg.obj == null) {
                    CommonUtil.showMessage(ctx, "账号绑定失败");
                    break;
                }
                List<BindingAcctResult> bindingResult = (List<BindingAcctResult>)msg.obj;
                //成功 返回列表内容不为空
                if(bindingResult != null && bindingResult.size() > 0) {
                    if(isNewAdd) {
                        DBManager.getInstance().saveSysAcctConfig(acctInfo);
                    } else {
                        DBManager.getInstance().modifySysAcctConfig(acctInfo);
                    }
                    setResult(SAVE_CONFIG_RESULT_CODE);
                    finish();
                } else {
                    CommonUtil.showMessage(ctx, "账号绑定失败");
                }
                break;
            case BIND_WE_AGENT_REQUEST_CODE:
                //绑定成功 1
                if (msg.arg1 == 1) {
                    CommonUtil.showMessage(ctx, "账号绑定成功！");
                    if (isNewAdd) {
                        DBManager.getInstance().saveSysAcctConfig(acctInfo);
                    } else {
                        DBManager.getInstance().modifySysAcctConfig(acctInfo);
                    }
                    setResult(SAVE_CONFIG_RESULT_CODE);
                    finish();
                } else {
                    CommonUtil.showMessage(ctx, "账号绑定失败");
                }
                break;
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
