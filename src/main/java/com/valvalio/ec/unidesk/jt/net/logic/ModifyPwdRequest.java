/*
 * Sends a password change for a staff member and hands the parsed reply to the caller's Handler.
 * The constructor stores the staff id, new and old passwords, then calls formRequest against the
 * update-password URL from Constants. appendMainBody turns those fields, plus the area code held
 * by the application singleton, into form parameters. A reply is always delivered as a
 * SimpleResult in a Message whose what is wwhat, even when parsing fails.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.net.LoginRequest;

import org.json.JSONObject;

/**
 * @ClassName: ModifyPwdRequest
 * @Description: 修改密码
 */
public class ModifyPwdRequest extends LoginRequest {

    /**
     * Set only by the constructor, before formRequest runs, so the request body always sees the
     * caller's values.
     */
    private String staffId, staffPwd, orgPwd;

    @Override
    protected RequestParam appendMainBody() {
        RequestParam requestParam = new RequestParam();
        requestParam.with("staffId", staffId);
        requestParam.with("staffPwd", staffPwd);
        requestParam.with("orgPwd", orgPwd);
        // areaCode is read from CommonApplication when the body is built, not passed by the
        // caller.
        requestParam.with("areaCode", CommonApplication.getInstance().areaCode);
        return requestParam;
    }

    public ModifyPwdRequest(Handler handler, int wwhat, String staffId, String staffPwd,
            String orgPwd) {
        super(handler, wwhat);
        this.staffId = staffId;
        this.staffPwd = staffPwd;
        this.orgPwd = orgPwd;
        // Called last so every field the body depends on is already assigned.
        formRequest(false, Constants.getInstance().updatePwdUrl);
    }

    @Override
    public void onPostSuccess(JSONObject response) {
        SimpleResult result;
        try {
            String resultStr = response.toString();
            // The whole response object is mapped onto SimpleResult, not a nested resultParam as
            // in the JSON action requests.
            result = gson.fromJson(resultStr, SimpleResult.class);
        } catch (Exception e) {
            // Any parse failure becomes a failed SimpleResult with resultCode "1", so the handler
            // never receives null from this path.
            result = new SimpleResult();
            result.sucess = false;
            result.resultCode = "1";
            result.resultMsg = "密码修改失败，请稍后再试！";
        }
        Message msg = Message.obtain();
        msg.what = wwhat;
        msg.obj = result;
        handler.sendMessage(msg);
    }

    @Override
    public void onPostFail(Exception e) {
        // Transport failures are left to LoginRequest's handling.
        super.onPostFail(e);
    }
}
