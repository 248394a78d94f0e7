/*
 * Holds no state; both methods act only on the WebView passed in. settingWebView is called once
 * before loading, to configure the view and attach the host's clients. destroyWebView tears it
 * down when the host is finished with it.
 */
package com.valvalio.ec.unidesk.jt.web;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * <p>
 * <b>description:</b>WebView 的设置与销毁。网页插件经 prompt() 调用，所以必须开启 JavaScript。
 * </p>
 */
public class WebViewHelper {

    @SuppressLint("SetJavaScriptEnabled")
    public void settingWebView(WebView webView, ECWebViewClient webViewClient,
                               ECWebViewActivity.ECWebChromeClient webChromeClient) {
        WebSettings settings = webView.getSettings();
        // Wide viewport with overview mode lays pages out at their own declared width and starts
        // them zoomed out to fit. Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 业务页面可能是https页面中引用http资源
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // From Android 5.0 third-party cookies are off by default, and this switch applies per
            // WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    public void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        // Loading is stopped and the chrome client dropped first, so no page callbacks reach the
        // host during teardown. The view is detached from its parent before destroy, because
        // destroy expects a WebView that is out of the view hierarchy.
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.removeAllViews();
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }
}
