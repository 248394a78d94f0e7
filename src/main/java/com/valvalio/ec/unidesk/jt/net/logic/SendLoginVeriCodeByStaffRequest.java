/*
 * Asks the server to send an SMS login code for a staff account and posts a CaptchaResult to the
 * caller's Handler. The constructor stores staff id, password, area code and IMEI, then calls
 * formRequest against the matching URL in Constants. appendMainBody packs those values and the
 * current time into a JSON object, encodes it with Des3Util and sends it as the single form
 * parameter "param". onPostSuccess always posts a CaptchaResult, filled with resultCode 1 when the
 * reply cannot be parsed.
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
 * 获取短信验证码 根据用户id
 */
public class SendLoginVeriCodeByStaffRequest extends LoginRequest {
    public final String TAG = "SendLoginVeriCodeByStaffRequest";
    private String staffId;
    private String staffPwd;
    private String areaCode;
    private String imei;

    public SendLoginVeriCodeByStaffRequest(Handler handler, int wwhat, String staffId,
            String staffPwd, String areaCode, String imei) {
        super(handler, wwhat);
        this.staffId = staffId;
        this.staffPwd = staffPwd;
        this.areaCode = areaCode;
        this.imei = imei;
        // Called last so appendMainBody sees all four fields.
        formRequest(false, Constants.getInstance().sendLoginVeriCodeByStaffUrl);
    }

    @Override
    protected RequestParam appendMainBody() {
        RequestParam param = new RequestParam();
        try {
            JSONObject paramsObject = new JSONObject();
            paramsObject.put("staffId", staffId);
            paramsObject.put("staffPwd", staffPwd);
            paramsObject.put("areaCode", areaCode);
            paramsObject.put("imei", imei);
            // Current time in milliseconds, taken when the body is built, not when the object is
            // created.
            paramsObject.put("timestamp",
                    System.currentTimeMillis());
            // All fields travel inside one encoded value; the server sees only "param".
            param = param.with("param", Des3Util.encode(paramsObject.toString()));
        } catch (Exception e) {
            // If JSON building or encoding fails, the empty RequestParam is returned and no
            // "param" field is sent.
            e.printStackTrace();
        }
        return param;
    }

    @Override
    public void onPostSuccess(JSONObject response) {
        // Pre-created so the catch has an object to fill when Gson throws.
        CaptchaResult captchaResult = new CaptchaResult();
        Message msg = Message.obtain();
        msg.what = wwhat;
        try {
            captchaResult = gson.fromJson(response.toString(),
                    CaptchaResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            // resultCode here is an int, unlike the String code in SimpleResult.
            captchaResult.resultCode = 1;
            captchaResult.resultMsg = "数据格式错误";
        }
        msg.obj = captchaResult;
        handler.sendMessage(msg);
    }

    @Override
    public void onPostFail(Exception e) {
        // Transport errors are left to LoginRequest.
        super.onPostFail(e);
    }
}
