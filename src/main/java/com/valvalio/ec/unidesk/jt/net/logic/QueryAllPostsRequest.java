/*
 * Requests the full tile list for a user, area and device type and posts the parsed
 * GetAllPostsResult to the caller's Handler. Two constructors differ only in whether a cateId is
 * handed to ClientRequest; both store the fields and then call formRequest. onPostSuccess maps
 * resultParam to ResultStr, then parses its result string into GetAllPostsResult, attaches instId
 * to the Message Bundle under "cateId" and puts the numeric resultCode in arg1. Any failure sends
 * arg1 -1 with an error string as obj, so the handler must check arg1 before casting obj.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.models.http.GetAllPostsResult;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.net.ResultStr;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询所有磁贴
 */
public class QueryAllPostsRequest extends ClientRequest {
    public final String TAG = "QueryAllPostsRequest";

    /* 人员Id */
    private String userId;

    /* 地区编号 */
    private String areaCode;

    /* 设备类型 */
    private String deviceType;

    /**
     * The action code is supplied by the caller, so one class serves several server actions.
     */
    private String actionCode;

    public QueryAllPostsRequest(Handler handler, int wwhat, String userId, String areaCode,
            String deviceType, long cateId, String actionCode) {
        // Passes cateId to ClientRequest; the value read back as instId in onPostSuccess comes
        // from the parent.
        super(handler, wwhat, cateId);
        this.userId = userId;
        this.areaCode = areaCode;
        this.deviceType = deviceType;
        this.actionCode = actionCode;
        formRequest();
    }

    public QueryAllPostsRequest(Handler handler, int wwhat, String userId, String areaCode,
            String deviceType, String actionCode) {
        super(handler, wwhat);
        this.actionCode = actionCode;
        this.userId = userId;
        this.areaCode = areaCode;
        this.deviceType = deviceType;
        // formRequest is called last so the body is built from fully assigned fields.
        formRequest();
    }

    @Override
    protected JSONRequest appendMainBody() {
        JSONRequest request = new JSONRequest("", "1111", actionCode);
        JSONObject param = new JSONObject();
        try {
            param.put("userId", userId);
            param.put("areaCode", areaCode);
            param.put("deviceType", deviceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.setParam(param);
        return request;
    }

    @Override
    protected void formRequest(boolean isGet, String url) {
        // Pure delegation; behaviour is identical to ClientRequest's formRequest.
        super.formRequest(isGet, url);
    }

    @Override
    public void onPostSuccess(JSONObject response) {
        // Built before the try so what is set on both success and failure.
        Message msg = Message.obtain();
        msg.what = wwhat;
        try {
            String resultParam = response.getJSONObject("resultParam").toString();
            if (resultParam != null) { // 数据正常返回
                // reusltStrObj is an inherited field; it is overwritten on every successful reply.
                reusltStrObj = gson.fromJson(resultParam, ResultStr.class);
                GetAllPostsResult allPosts = gson.fromJson(reusltStrObj.result,
                        GetAllPostsResult.class);
                msg.obj = allPosts;
                Bundle data = new Bundle();
                data.putLong("cateId", instId);
                msg.setData(data);
                // A non-numeric resultCode throws here and is reported as the -1 failure, after
                // obj was already set, which the catch then replaces.
                msg.arg1 = Integer.valueOf(reusltStrObj.resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg.arg1 = -1;
            // On failure obj is a String, not a GetAllPostsResult.
            msg.obj = "磁贴获取失败，请稍后再试！";
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onPostFail(Exception e) {
        // Same arg1 and text as a parsing failure, so the handler sees one failure shape.
        Message msg = Message.obtain();
        msg.what = wwhat;
        msg.arg1 = -1;
        msg.obj = "磁贴获取失败，请稍后再试！";
        handler.sendMessage(msg);
    }
}
