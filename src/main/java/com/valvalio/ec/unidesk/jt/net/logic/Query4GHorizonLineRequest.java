/*
 * Fetches the 4G horizontal-line chart data, one row per region, and posts it to the caller's
 * Handler. appendMainBody builds a JSONRequest for a fixed action code with a fixed indicator and
 * query type 1. onPostSuccess unwraps resultParam.result, which is itself a JSON string, reads the
 * regionDev array of the first indicator, maps each entry to Horizonline4GResultItem with Gson and
 * tracks the largest idtDev for the chart scale. Success sends a Horizonline4GResult; any failure
 * sends a Message with a null obj under the same what.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.models.http.Horizonline4GResult;
import com.valvalio.ec.unidesk.jt.models.http.Horizonline4GResultItem;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName Query4GHorizonLineRequest
 * @Description 查询4G水平线接口
 */
public class Query4GHorizonLineRequest extends ClientRequest {

    public final String TAG = "Query4GHorizonLineRequest";

    /** 用户id */
    private String userId;

    /**
     * Fixed action code sent as the third JSONRequest argument.
     */
    private String actionCode = "SERV_UNIDESK_QUERY_4G_INDICATOR2";

    public Query4GHorizonLineRequest(Handler handler, int wwhat, String userId) {
        super(handler, wwhat);
        this.userId = userId;
        // The URL is empty here; the request is routed by the action code in the body.
        formRequest(false, "");
    }

    @Override
    protected JSONRequest appendMainBody() {
        JSONRequest request = new JSONRequest("", "1111", actionCode);
        JSONObject param = new JSONObject();
        try {
            param.put("uname", userId);
            // Only one indicator code is requested, which is why onPostSuccess reads just index 0
            // of the indicator array.
            param.put("indicatorCds", "ODEV_2927");
            param.put("qryType", "1"); // 1 全省 2 本地网 3 网格
            // 查询时间
            param.put("beginDate", "");
            param.put("endDate", "");
        } catch (JSONException e) {
            // A failed put only logs; the request still goes out with whatever keys were added.
            e.printStackTrace();
        }
        request.setParam(param);
        return request;
    }

    @Override
    public void onPostSuccess(JSONObject response) {
        try {
            // result is a JSON document encoded as a string, so it is parsed again below rather
            // than read as an object.
            String result = response.getJSONObject("resultParam").getString("result");
            if (result != null) {
                Horizonline4GResult horigon4gResult = new Horizonline4GResult();
                // The maximum starts at 0, so if every idtDev is 0 or negative, or the array is
                // empty, maxNumber stays 0.
                horigon4gResult.maxNumber = 0;

                ArrayList<Horizonline4GResultItem> list = new ArrayList<Horizonline4GResultItem>();

                JSONObject jsonResult = new JSONObject(result);
                JSONArray jsonArray = jsonResult.getJSONArray("indicator");
                // Only the first indicator is read; any further entries in the array are ignored.
                JSONArray area = jsonArray.getJSONObject(0).getJSONObject("idtDevRank")
                        .getJSONArray("regionDev");
                int len = area.length();

                JSONObject temp = null;
                Horizonline4GResultItem item = null;
                for (int i = 0; i < len; i++) {
                    temp = area.getJSONObject(i);
                    item = gson.fromJson(temp.toString(), Horizonline4GResultItem.class);
                    list.add(item);

                    // 获取最大数
                    if (horigon4gResult.maxNumber < item.idtDev) {
                        // Example: idtDev values 120, 450, 300 leave maxNumber at 450.
                        horigon4gResult.maxNumber = item.idtDev;
                    }
                }

                // 对集合进行排序
                Collections.sort(list);

                // 赋值
                horigon4gResult.regionDev = list;

                // 发送消息
                Message msg = Message.obtain();
                msg.what = wwhat;
                msg.obj = horigon4gResult;
                handler.sendMessage(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any missing key, malformed JSON or Gson error ends up as the same null-obj message
            // as a transport failure.
            onPostFail(e);
        }
    }


    @Override
    public void onPostFail(Exception e) {
        // obj is null so the handler can tell failure from a Horizonline4GResult.
        Message msg = Message.obtain();
        msg.what = wwhat;
        msg.obj = null;
        handler.sendMessage(msg);
    }
}
