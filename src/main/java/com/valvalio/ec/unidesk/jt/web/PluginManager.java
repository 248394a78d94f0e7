/*
 * Routes calls from web pages to plugin objects. initPluginMap must run first: it fills the
 * service-to-class map from plugin.xml and copies js entries into Constants.jsMap, and until then
 * execute finds no plugin. execute parses the argument array, fetches or lazily creates the
 * plugin, records it as current and hands over the action. Plugins reply through callBack, which
 * builds a JavaScript call and passes it to the host Activity to run.
 */
package com.valvalio.ec.unidesk.jt.web;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.webkit.WebView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * <p>
 * <b>description:</b>插件管理器。读取 res/xml/plugin.xml：
 * &lt;plugin name="服务名" value="插件类名"/&gt; 登记网页可调用的插件，
 * &lt;js name="文件名" value="assets下路径"/&gt; 登记由本地assets提供的脚本（写入 Constants.jsMap）。
 * 网页调用时按服务名取插件（首次调用时反射创建，之后复用），回调网页时执行 回调函数名('数据')。
 * </p>
 */
public class PluginManager {

    private static final String TAG = "PluginManager";

    private ECWebViewActivity mActivity;

    private WebView mWebView;

    /**
     * 服务名 -> 插件类名
     */
    private HashMap<String, String> pluginMap = new HashMap<String, String>();

    /**
     * 服务名 -> 已创建的插件
     */
    private HashMap<String, ECPlugin> pluginInstances = new HashMap<String, ECPlugin>();

    /**
     * 最近一次被调用的插件，宿主的权限申请结果交给它
     */
    private ECPlugin mCurrentPlugin = null;

    public PluginManager(ECWebViewActivity activity, WebView webView) {
        this.mActivity = activity;
        this.mWebView = webView;
    }

    /**
     * 读取插件配置 res/xml/plugin.xml
     */
    public void initPluginMap() {
        XmlResourceParser parser = mActivity.getResources().getXml(R.xml.plugin);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.getAttributeValue(null, "value");
                    // Entries missing either attribute are skipped, and a repeated name replaces
                    // the earlier value. A parse error ends reading but keeps the entries read so
                    // far.
                    if ("plugin".equals(tag) && !StringUtils.isEmpty(name) && !StringUtils.isEmpty(value)) {
                        pluginMap.put(name, value);
                    } else if ("js".equals(tag) && !StringUtils.isEmpty(name) && !StringUtils.isEmpty(value)) {
                        Constants.jsMap.put(name, value);
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "插件配置读取失败", e);
        } finally {
            parser.close();
        }
    }

    /**
     * 执行网页的插件调用
     *
     * @param service 服务名（plugin.xml 中的 name）
     * @param action  动作名
     * @param param   JSON数组文本：[成功回调函数名, 失败回调函数名, 其它参数...]
     */
    public void execute(String service, String action, String param) {
        JSONArray args;
        try {
            // An empty param gives an empty array, so optString(0) and optString(1) return "" and
            // both callbacks are skipped.
            args = StringUtils.isEmpty(param) ? new JSONArray() : new JSONArray(param);
        } catch (JSONException e) {
            Log.e(TAG, "插件参数格式错误：" + param, e);
            // A malformed array is dropped without any callback, because the callback names cannot
            // be read from it.
            return;
        }
        ECPlugin plugin = getPlugin(service);
        if (plugin == null) {
            Log.e(TAG, "插件不存在：" + service);
            // args[1] is the failure callback. It is "" when absent, and then callBack only logs.
            callBack("插件不存在：" + service, args.optString(1));
            return;
        }
        // Set before execute runs, so a permission result triggered during this call is routed to
        // this plugin.
        mCurrentPlugin = plugin;
        Log.d(TAG, "execute " + service + "." + action + " " + param);
        plugin.execute(action, args);
    }

    /**
     * 取服务名对应的插件，首次调用时创建
     */
    private ECPlugin getPlugin(String service) {
        // Instances live as long as this manager. A failed creation is not cached, so it is
        // retried and logged on every call. A service missing from plugin.xml returns null.
        ECPlugin plugin = pluginInstances.get(service);
        if (plugin == null && pluginMap.containsKey(service)) {
            try {
                Class<?> c = Class.forName(pluginMap.get(service));
                Constructor<?> constructor = c.getConstructor(ECInterface.class, WebView.class,
                        PluginManager.class);
                // mActivity is passed as the ECInterface argument, which relies on
                // ECWebViewActivity implementing that interface.
                plugin = (ECPlugin) constructor.newInstance(mActivity, mWebView, this);
                pluginInstances.put(service, plugin);
            } catch (Exception e) {
                Log.e(TAG, "插件创建失败：" + pluginMap.get(service), e);
            }
        }
        return plugin;
    }

    /**
     * 当前插件（最近一次被网页调用的插件）
     */
    public ECPlugin getPlugin() {
        return mCurrentPlugin;
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * 回调网页：执行 jsFunction('data')。可在任意线程调用，脚本在界面线程执行。
     *
     * @param data       返回给网页的数据（JSON文本或提示文字），作为字符串参数传给回调函数
     * @param jsFunction 网页回调函数名，为空时不回调
     */
    public void callBack(String data, String jsFunction) {
        if (StringUtils.isEmpty(jsFunction)) {
            Log.d(TAG, "回调函数名为空，不回调：" + data);
            return;
        }
        // loadUrl("javascript:...") 会对 %xx 做URL解码，字符串中的 % 写成 \u0025
        String quoted = JSONObject.quote(data == null ? "" : data).replace("%", "\\u0025");
        mActivity.sendJavascript(jsFunction + "(" + quoted + ");");
    }
}
