/*
 * Asks the server to send an SMS login code to a phone number and posts a CaptchaResult to the
 * caller's Handler. The constructor stores phone and area code, then calls formRequest against the
 * phone-based URL in Constants. appendMainBody puts phone, area code and a millisecond timestamp
 * into JSON, encodes it with Des3Util and sends it as the single parameter "param". The reply
 * handling matches SendLoginVeriCodeByStaffRequest: parse into CaptchaResult, or report resultCode
 * 1 on a format error.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.desktop.CaptchaResult;
import com.valvalio.ec.unidesk.jt.net.LoginRequest;
import com.valvalio.ec.unidesk.jt.utils.Des3Util;

import org.json.JSONObject;

/**
 * 获取短信验证码 根据手机号
 */
public class SendLoginVeriCodeRequest extends LoginRequest {
    public final String TAG = "SendLoginVeriCodeRequest";
    private String phone;
    private String areaCode;

    public SendLoginVeriCodeRequest(Handler handler, int wwhat, String phone,
            String areaCode) {
        super(handler, wwhat);
        this.phone = phone;
        this.areaCode = areaCode;
        // Runs after both fields are assigned so the encoded body includes them.
        formRequest(false, Constants.getInstance().sendLoginVeriCodeUrl);
    }

    @Override
    protected RequestParam appendMainBody() {
        RequestParam param = new RequestParam();
        try {
            JSONObject paramsObject = new JSONObject();
            paramsObject.put("phone", phone);
            paramsObject.put("areaCode", areaCode);
            // Millisecond time taken at body-building time and sent inside the encoded payload.
            paramsObject.put("timestamp",
                    System.currentTimeMillis());
            param = param.with("param", Des3Util.encode(paramsObject.toString()));
        } catch (Exception e) {
            // On any failure the returned RequestParam is empty, so the request carries no "param"
            // value.
            e.printStackTrace();
        }
        return param;
    }

    @Override
    public void onPostSuccess(JSONObject response) {
        // Exists before parsing so the catch can mark it failed instead of posting null.
        CaptchaResult captchaResult = new CaptchaResult();
        Message msg = Message.obtain();
        msg.what = wwhat;
        try {
            captchaResult = gson.fromJson(response.toString(),
                    CaptchaResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            // resultCode 1 with a format-error message is the only failure value this method
            // produces.
            captchaResult.resultCode = 1;
            captchaResult.resultMsg = "数据格式错误";
        }
        msg.obj = captchaResult;
        handler.sendMessage(msg);
    }

    @Override
    public void onPostFail(Exception e) {
        // Network failures are handled by LoginRequest.
        super.onPostFail(e);
    }
}
