/*
 * Sends a coordinate pair to a conversion service whose base URL comes from a string resource, and
 * reads back the converted point. It returns a map holding "lon" and "lat" only when the reply's
 * status is "0"; any other reply, and any network or JSON error, leaves the map empty.
 */
package com.valvalio.ec.unidesk.jt.utils.coord;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;

import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Gcj02ToBD {

    /**
     * Never returns null, so callers must check for missing keys rather than catch an exception.
     */
    public static HashMap<String, String> changgeXY(String xx, String yy) {
        HashMap<String, String> resultMap = new HashMap<String, String>();
        try {
            // xx and yy are joined with a comma in that order and are not URL-encoded.
            String str = CommonApplication.getInstance().getString(R.string.obtain_coord) + "?coords=" + xx + "," + yy + "&from=3&to=5&ak=YOUR_BAIDU_AK";
            HttpPost httpPost = new HttpPost(str);

            HttpResponse response = new DefaultHttpClient().execute(httpPost);

            HttpEntity httpEntity = response.getEntity();
            String result = EntityUtils.toString(httpEntity);
            JSONObject jsonObject = new JSONObject(result);
            if ("0".equals(jsonObject.getString("status"))) {
                JSONArray resultArray = jsonObject.getJSONArray("result");
                // Only the first converted point in the result array is read.
                JSONObject locationJson = (JSONObject) resultArray.get(0);
                resultMap.put("lon", locationJson.getString("x"));
                resultMap.put("lat", locationJson.getString("y"));
            }
            System.out.println(result);

        } catch (Exception ex) {
            
            // Errors are swallowed here, so the empty map is the only failure signal.
            ex.printStackTrace();
        }
        return resultMap;
    }
}
