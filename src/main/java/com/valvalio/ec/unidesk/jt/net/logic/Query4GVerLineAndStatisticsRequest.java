/*
 * Fetches 4G vertical-line chart data and summary figures for an area and posts a Verline4GResult
 * to the caller's Handler. appendMainBody asks for three indicator codes for the given area and
 * query type. onPostSuccess parses resultParam.result, a JSON string, into one Verline4GResultItem
 * per idtQryResult entry, keeping the largest current or parent device count seen and copying the
 * ODEV_2927 row into the parent/child summary fields. The largest count is then rounded up to a
 * readable axis limit by getRealMaxNumberStr and turned back into an int by getRealMaxNumber, and
 * a display timestamp is added. A JSON error or a transport failure sends null instead.
 */
package com.valvalio.ec.unidesk.jt.net.logic;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.models.http.Verline4GResult;
import com.valvalio.ec.unidesk.jt.models.http.Verline4GResultItem;
import com.valvalio.ec.unidesk.jt.net.ClientRequest;
import com.valvalio.ec.unidesk.jt.utils.JSONRequest;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName Query4GVerLineAndStatisticsRequest
 * @Description 查询4G竖线及统计信息接口请求类
 */
public class Query4GVerLineAndStatisticsRequest extends ClientRequest {

    public final String TAG = "Query4GVerLineAndStatisticsRequest";

    /** 用户id */
    private String userId;

    /** 区域id */
    private String areaId;

    /** 查询方式 1全省 2本地网 3网格 */
    private String qryType;

    /**
     * Fixed action code that selects this query on the server.
     */
    private String actionCode = "SERV_UNIDESK_QUERY_4G_INDICATOR1";

    public Query4GVerLineAndStatisticsRequest(Handler handler, int wwhat, String userId,
            String areaId, String qryType) {
        super(handler, wwhat);
        this.userId = userId;
        this.areaId = areaId;
        this.qryType = qryType;
        // Empty URL: routing relies on the action code inside the JSON body.
        formRequest(false, "");
    }

    @Override
    protected JSONRequest appendMainBody() {
        JSONRequest request = new JSONRequest("", "1111", actionCode);
        JSONObject param = new JSONObject();
        try {
            param.put("areaId", areaId);
            param.put("uname", userId);
            // Three indicator codes in one comma-separated value; each comes back as its own
            // idtQryResult row.
            param.put("indicatorCds", "ODEV_2927,PDEV_3047,ODEV_3048");
            param.put("qryType", qryType);
            // 查询时间
            param.put("beginDate", "");
            param.put("endDate", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.setParam(param);
        return request;
    }

    @Override
    public void onPostSuccess(JSONObject response) {
        // Created before parsing so the message always carries an object unless a JSONException
        // replaces it with null.
        Verline4GResult verline4GResult = new Verline4GResult();
        try {
            String result = response.getJSONObject("resultParam").getString("result");
            if (result != null) {
                verline4GResult.maxNumber = 0;

                ArrayList<Verline4GResultItem> items = new ArrayList<Verline4GResultItem>();
                JSONObject jsonObject = new JSONObject(result);
                JSONArray idtQryResult = jsonObject.getJSONArray("idtQryResult");

                int len = idtQryResult.length();
                JSONObject temp = null;
                Verline4GResultItem item = null;
                for (int i = 0; i < len; i++) {
                    temp = idtQryResult.getJSONObject(i);
                    item = new Verline4GResultItem();

                    // 当前组织登录用户设备量
                    try {
                        // optString falls back to "", which parseInt rejects, so a missing or
                        // non-numeric count becomes 0 instead of aborting the loop.
                        item.currentOrgDev = Integer.parseInt(temp.optString("currentOrgDev", ""));
                    } catch (Exception e) {
                        item.currentOrgDev = 0;
                    }

                    // 当前组织名称
                    item.currentOrgName = temp.optString("currentOrgName", "");
                    // 业务指标项编码
                    item.indicatorCd = temp.optString("indicatorCd", "");
                    // 业务指标名称
                    item.indicatorName = temp.optString("indicatorName", "");

                    // 当前组织的父级组织用户设备量
                    try {
                        // Same fallback as currentOrgDev: absent or non-numeric values become 0.
                        item.parentOrgDev = Integer.parseInt(temp.optString("parentOrgDev", ""));
                    } catch (Exception e) {
                        item.parentOrgDev = 0;
                    }

                    // 当前组织的父级组织名称
                    item.parentOrgName = temp.optString("parentOrgName", "");

                    // A JSON null read through optString arrives as the text "null"; it is blanked
                    // so it is never shown as a name.
                    if (item.parentOrgName.equals("null")) {
                        item.parentOrgName = "";
                    }


                    // 获取最大值，构造竖线坐标系
                    if (verline4GResult.maxNumber < item.currentOrgDev) {
                        // Both counts feed one maximum, so the axis fits the tallest bar of either
                        // parent or current organisation.
                        verline4GResult.maxNumber = item.currentOrgDev;
                    }
                    // 获取最大值，构造竖线坐标系
                    if (verline4GResult.maxNumber < item.parentOrgDev) {
                        verline4GResult.maxNumber = item.parentOrgDev;
                    }

                    // Every row is kept, whatever its indicator code.
                    items.add(item);

                    // 保存ODEV_2927 下的组织名称及用户设备量
                    if (item.indicatorCd.equals("ODEV_2927")) {
                        /** 父级组织名称 */
                        verline4GResult.parentName = item.parentOrgName;
                        /** 当前组织名称 */
                        verline4GResult.childName = item.currentOrgName;
                        /** 父级组织设备量 */
                        verline4GResult.parentNumber = item.parentOrgDev;
                        /** 当前组织设备量 */
                        verline4GResult.childNumber = item.currentOrgDev;
                    }

                }

                // 获取最终值
                verline4GResult.maxNumberStr = getRealMaxNumberStr(verline4GResult.maxNumber);
                // 更新最终值
                verline4GResult.maxNumber = getRealMaxNumber(verline4GResult.maxNumberStr);
                // 更新时间
                verline4GResult.updateTime = getUpdateTime();
                // 赋值
                verline4GResult.idtQryResult = items;
            }

        } catch (JSONException e) {
            // Only JSON errors are caught here; the handler receives null for them.
            verline4GResult = null;
        }

        Message msg = Message.obtain();
        msg.what = wwhat;
        msg.obj = verline4GResult;
        handler.sendMessage(msg);
    }

    /**
     * @return String
     * @Description 获取更新时间
     */
    private String getUpdateTime() {
        // Indexed by DAY_OF_WEEK minus 1, since Calendar counts Sunday as 1 through Saturday as 7.
        String[] weeks = {
                "星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"
        };

        StringBuffer sbf = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        // MONTH is zero-based in Calendar, hence the +1. Example output: 2-digit hour and minute
        // are appended as plain ints, followed by the update label.
        sbf.append(cal.get(Calendar.YEAR)).append("-").append(cal.get(Calendar.MONTH) + 1)
                .append("-").append(cal.get(Calendar.DAY_OF_MONTH)).append(" ");
        sbf.append(weeks[cal.get(Calendar.DAY_OF_WEEK) - 1]).append(" ");
        sbf.append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(cal.get(Calendar.MINUTE))
                .append(" 更新");

        return sbf.toString();
    }

    /**
     * @param maxNumberStr
     * @return int
     * @Description 返回坐标系的最大值
     */
    private int getRealMaxNumber(String maxNumberStr) {
        // maxNumberStr含带"万"字时，去掉这个字，乘以10000；其他情况直接转成int返回
        if (maxNumberStr == null || maxNumberStr.length() == 0) {
            // An empty label, which getRealMaxNumberStr produces for counts of nine or more
            // digits, gives an axis top of 0.
            return 0;
        } else if (maxNumberStr.contains("万")) {
            // Strips the trailing unit character and scales by 10000, for example "10万" gives
            // 100000 and "40万" gives 400000.
            return Integer.parseInt(maxNumberStr.substring(0, maxNumberStr.length() - 1)) * 10000;
        } else {
            return Integer.parseInt(maxNumberStr);
        }
    }

    /**
     * @param maxNumber
     * @return String
     * @Description 输入坐标轴的最大值，输出字符串
     */
    private String getRealMaxNumberStr(int maxNumber) {
        // Stays empty when no case matches, that is for counts of nine or more digits.
        String realMaxNumber = "";
        String maxNumberText = maxNumber + "";
        int len = maxNumberText.length();

        // 取首位
        String firstStr = maxNumberText.charAt(0) + "";

        switch (len) {
            case 1:
                // Any single-digit count, including 0, rounds up to an axis of 10.
                realMaxNumber = "10";
                break;

            case 2:
            case 3:
            case 4:
            case 5:
                int firstInt = Integer.parseInt(firstStr);
                if (len == 5) {
                    // 首位为9时，以万为单位最大可显示10万
                    if (firstStr.equals("9")) {
                        // 9xxxx would round to 100000, which is written with the ten-thousand unit
                        // as "10万".
                        realMaxNumber = "10万";
                    } else {
                        // 首位不为9时，首位加1
                        StringBuffer zeroSbf = new StringBuffer();
                        for (int i = 0; i < len - 1; i++) {
                            zeroSbf.append("0");
                        }

                        // Example: 34567 gives first digit 3, four zeros, so "40000".
                        realMaxNumber = (firstInt + 1) + zeroSbf.toString();
                    }

                } else {
                    StringBuffer zeroSbf = new StringBuffer();
                    for (int i = 0; i < len - 1; i++) {
                        zeroSbf.append("0");
                    }

                    // Examples: 87 gives "90", 95 gives "100", 4567 gives "5000".
                    realMaxNumber = (firstInt + 1) + zeroSbf.toString();
                }

                break;

            case 6:
            case 7:
            case 8:
                int firstIntHigh = Integer.parseInt(firstStr);

                // Six to eight digits are expressed in units of ten thousand, so five fewer zeros
                // are needed.
                int highLen = len - 5;
                StringBuffer zeroSbfHigh = new StringBuffer();
                for (int i = 0; i < highLen; i++) {
                    zeroSbfHigh.append("0");
                }

                zeroSbfHigh.append("万");

                // Example: 345678 gives "4" + "0" + "万" = "40万"; 9876543 gives "10" + "00万" =
                // "1000万", that is 10000000.
                realMaxNumber = (firstIntHigh + 1) + zeroSbfHigh.toString();

                break;

            default:
                break;
        }

        return realMaxNumber;
    }

    @Override
    public void onPostFail(Exception e) {
        // Null obj marks failure, the same signal used for a JSONException in onPostSuccess.
        Message msg = Message.obtain();
        msg.what = wwhat;
        msg.obj = null;
        handler.sendMessage(msg);
    }
}
