/*
 * Resets a staff password using a validation code and posts a SimpleResult to the caller's
 * Handler. The constructor stores staff id, area code, code and new password, then calls
 * formRequest against the reset-password URL from Constants. appendMainBody chains those four
 * values into form parameters. A parse failure yields a failed SimpleResult, while transport
 * failures go to LoginRequest.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.net.LoginRequest;

import org.json.JSONObject;

/**
 * @ClassName: ResetPwdRequest
 * @Description: 重置密码
 */
public class ResetPwdRequest extends LoginRequest {

    /**
     * Unlike ModifyPwdRequest, areaCode is supplied by the caller rather than read from the
     * application.
     */
    private String staffId, areaCode, validatecode, staffPwd;

    @Override
    protected RequestParam appendMainBody() {
        return new RequestParam().with("staffId", staffId).with("areaCode", areaCode)
                .with("validatecode", validatecode).with("staffPwd", staffPwd);
    }

    public ResetPwdRequest(Handler handler, int wwhat, String staffId, String areaCode,
            String validatecode, String staffPwd) {
        super(handler, wwhat);
        this.staffId = staffId;
        this.areaCode = areaCode;
        this.validatecode = validatecode;
        this.staffPwd = staffPwd;
        // Runs after all fields are set so the body carries the caller's values.
        formRequest(false, Constants.getInstance().resetPwdUrl);
    }

    @Override
    public void onPostSuccess(JSONObject response) {
        SimpleResult result;
        try {
            String resultStr = response.toString();
            // The full response body is mapped onto SimpleResult.
            result = gson.fromJson(resultStr, SimpleResult.class);
        } catch (Exception e) {
            // Any parse failure becomes sucess false with resultCode "1" and a reset-specific
            // message, so obj is never null here.
            result = new SimpleResult();
            result.sucess = false;
            result.resultCode = "1";
            result.resultMsg = "密码重置失败，请稍后再试！";
        }
        Message msg = Message.obtain();
        msg.what = wwhat;
        msg.obj = result;
        handler.sendMessage(msg);
    }

    @Override
    public void onPostFail(Exception e) {
        // Network errors are handled by LoginRequest.
        super.onPostFail(e);
    }
}
