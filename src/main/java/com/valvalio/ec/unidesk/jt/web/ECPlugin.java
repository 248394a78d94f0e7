/*
 * Base class for plugins that web pages can call. PluginManager creates one instance per service
 * name and reuses it, calling execute on every page request. The host Activity forwards activity
 * results and permission results to the plugin; a plugin answers the page through
 * mPluginManager.callBack.
 */
package com.valvalio.ec.unidesk.jt.web;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;

/**
 * <p>
 * <b>description:</b>网页插件基类。PluginManager 按 res/xml/plugin.xml 中登记的类名反射创建插件，
 * 网页通过 prompt("", "ec-bridge-js:服务名:动作:[成功回调名,失败回调名,...]") 调用 execute。
 * </p>
 */
public abstract class ECPlugin {

    /**
     * 宿主Activity（ECWebViewActivity），插件通过它启动需要返回结果的界面
     */
    protected ECInterface mECInterface;

    protected WebView mWebView;

    /**
     * 插件管理器，回调网页用 mPluginManager.callBack(数据, 回调函数名)
     */
    protected PluginManager mPluginManager;

    /**
     * PluginManager looks up a public constructor with exactly these parameter types by
     * reflection. Every subclass must declare one, or creating it fails and the service stays
     * unavailable.
     */
    public ECPlugin(ECInterface ecInterface, WebView webView, PluginManager pluginManager) {
        this.mECInterface = ecInterface;
        this.mWebView = webView;
        this.mPluginManager = pluginManager;
    }

    /**
     * 执行网页请求的动作
     *
     * @param action 动作名
     * @param args   参数，args[0] 为成功回调函数名，args[1] 为失败回调函数名
     */
    public abstract void execute(String action, JSONArray args);

    /**
     * 插件通过 ECInterface.startActivityForResult 启动的界面返回时调用；不需要返回结果的插件不必重写
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 默认不处理
    }

    /**
     * 宿主收到的权限申请结果转给当前插件；不申请权限的插件不必重写
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 默认不处理
    }
}
