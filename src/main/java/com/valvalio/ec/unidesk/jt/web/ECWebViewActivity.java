/*
 * Hosts a WebView that does one of three things with its starting address: it loads an http(s)
 * page, downloads and opens a PDF, or shows any other string as selectable text with clickable web
 * links. ECWebViewClient reports page start, finish and error back here, and those reports drive a
 * shared static progress dialog and the ECWebView toolbar. It also asks this activity whether to
 * take over a navigation and whether to serve a script or stylesheet from assets.
 * ECWebChromeClient turns JavaScript alert, confirm and prompt into native dialogs, and sends
 * prompts whose default value begins with "ec-bridge-js:" to PluginManager as action, method and
 * parameter. Activity and permission results are passed back to plugins, while logout and
 * tokenInvalided wipe cookies, cache and user state, finish every registered activity and return
 * to login.
 */
package com.valvalio.ec.unidesk.jt.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.DataCleanManager;
import com.valvalio.ec.unidesk.jt.mupdf.MuPDFActivity;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.utils.setup.DownloadPDFFileTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class ECWebViewActivity extends Activity implements
        ECWebViewClient.PageStatusListener, ECInterface,
        DownloadPDFFileTask.DownloadCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private final String TAG = ECWebViewActivity.class.getSimpleName();

    private ECWebView mECWebView;

    /**
     * Configures the WebView in initWebView and tears it down in onDestroy.
     */
    private WebViewHelper mWebViewHelper = new WebViewHelper();

    /**
     * Created in initWebView once the WebView exists, so onJsPrompt and onRequestPermissionsResult
     * assume initWebView has already run.
     */
    private PluginManager mPluginManager = null;

    protected ECWebChromeClient eCWebChromeClient;

    private FrameLayout fullscreenView;

    private WebView mWebView;

    private String url;

    /**
     * Full-screen view supplied by onShowCustomView; while it is non-null the activity is in
     * full-screen mode, and the back key leaves that mode before anything else.
     */
    protected View xCustomView;

    private android.webkit.WebChromeClient.CustomViewCallback xCustomViewCallback;

    /**
     * Plugin waiting for an activity result, set by startActivityForResult(ECPlugin, ...) and
     * cleared after one delivery, so only one pending request is tracked at a time.
     */
    private ECPlugin mECPlugin = null;

    private CommonApplication application;

    private Activity mActivity;

    private DownloadPDFFileTask task;

    /**
     * Static, so it is shared by every instance: initProgressDialog replaces it, and
     * destoryProgressDialog in any instance nulls it for all of them.
     */
    public static ProgressDialog myPdDialog = null; // dialog

    public BluetoothAdapter mBTAdapter;

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webview);
        mECWebView = (ECWebView) findViewById(R.id.ec_wv);
        application = CommonApplication.getInstance();
        mActivity = this;

        // Registration lets tokenInvalided and logout finish every open screen; onDestroy removes
        // this entry again.
        Constants.getInstance().activityList.add(this);

        CookieSyncManager.createInstance(this);
        // getPhoneAndroidSDK returns 0 when the version string cannot be parsed, which skips
        // hardware acceleration.
        if (getPhoneAndroidSDK() >= 11) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Order matters: initWebView reads url, which only initData fills from the "url" extra,
        // and initWebView needs that value to be non-null.
        initData();
        initWebView();
    }

    @Override
    protected void onDestroy() {
        // The static dialog is dismissed and nulled before the window goes away.
        destoryProgressDialog();
        Constants.getInstance().activityList.remove(this);
        CookieSyncManager.getInstance().stopSync();// 停止同步cookie到webview
        if (mWebViewHelper != null)
            mWebViewHelper.destroyWebView(mWebView);
        fullscreenView.removeAllViews();
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process; onResume undoes
        // it with resumeTimers.
        mWebView.onPause();
        mWebView.pauseTimers();
    }

    public void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        mWebView.onResume();
        mWebView.resumeTimers();
    }

    @Override
    public void onPageStarted() {
        showMyProgressDialog();
    }

    @Override
    public void onPageFinished() {
        closeMyProgressDialog();
        // Whether the load succeeded or failed, the toolbar's back and forward state is refreshed
        // from the WebView history.
        mECWebView.handleForward();
        mECWebView.handleGoBack();
    }

    @Override
    public void onPageError() {
        closeMyProgressDialog();
        mECWebView.handleForward();
        mECWebView.handleGoBack();
    }

    @Override
    public boolean overrideOtherUrlLoading(String url) {
        // Returning true tells ECWebViewClient that the URL is consumed and must not be loaded;
        // false lets the WebView navigate normally.
        boolean isHandler = false;
        // The test is a substring match, so "a.pdf?x=1" or any URL with ".pdf" in its query also
        // takes the download path; the dialog shown here is closed in onSuccess, onFail or
        // onCancel.
        if (url.contains(".pdf")) {
            isHandler = true;
            showMyProgressDialog();
            task = new DownloadPDFFileTask(url, this);
            task.execute();
        }
        // 打开office文件
        else if (officeDocuments(url)) {
            Toast.makeText(this, "请安装office套件以便打开文件！", Toast.LENGTH_SHORT)
                    .show();
        }
        else if (url.startsWith("http") || url.startsWith("https")) {
            isHandler = false;
        }
        else if (CommonUtil.hasThridApp(url, this)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            isHandler = true;
        } else {
            Toast.makeText(this, "请安装app！", Toast.LENGTH_SHORT).show();
            isHandler = true;
        }
        return isHandler;
    }

    private void initData() {
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("url")) {
            url = extras.getString("url");
            System.out.println("webView URL:" + url);
        }
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.web_view);
        fullscreenView = (FrameLayout) findViewById(R.id.fullscreen_webview);
        eCWebChromeClient = new ECWebChromeClient();
        // settingWebView installs an ECWebViewClient that reports page status to this activity,
        // together with eCWebChromeClient for dialogs and full-screen views.
        mWebViewHelper.settingWebView(mWebView, new ECWebViewClient(this),
                eCWebChromeClient);
        mPluginManager = new PluginManager(this, mWebView);
        mPluginManager.initPluginMap();
        // Downloads that reach the WebView are handed to an external viewer by
        // MyWebViewDownLoadListener.
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());

        // The starting url picks the mode. Only the normal-load branch calls initProgressDialog,
        // so in the PDF and text branches showMyProgressDialog does nothing while myPdDialog is
        // null.
        if (url.contains(".pdf")) {
            task = new DownloadPDFFileTask(url, this);
            task.execute();
        }
        else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // A non-web value is shown in a selectable TextView placed inside the WebView, and the
            // web addresses inside it become clickable.
            TextView tv = new TextView(this);
            // 设置文本内容
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            tv.setTextIsSelectable(true);
            tv.setTextSize(20);
            tv.setLayoutParams(lp);
            tv.setAutoLinkMask(Linkify.WEB_URLS);// 开启文本链接功能
            mWebView.addView(tv);
            tv.setText(url);
            CharSequence text = tv.getText();
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable sp = (Spannable) tv.getText();
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                // 会把原来的超链接删除，然后重新添加；最后再对这个新的超链接进行单击事件处理.(不这样做的话点击事件不会执行)
                style.clearSpans();
                for (URLSpan urlSpan : urls) {
                    LinkClickListener listener = new LinkClickListener(
                            urlSpan.getURL());
                    style.setSpan(listener, sp.getSpanStart(urlSpan),
                            sp.getSpanEnd(urlSpan),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                tv.setText(style);
            }
        } else {
            initProgressDialog();
            mWebView.loadUrl(url);
        }
    }

    /**
     * 往网页发送javaScript指令
     *
     * @param value
     */
    public void sendJavascript(final String value) {
        if (value != null) {
            // The Thread is never started and only serves as a Runnable, so loadUrl runs on the UI
            // thread, which WebView calls require.
            Thread t = new Thread() {
                @Override
                public void run() {
                    Log.d("javascript", value);
                    mWebView.loadUrl("javascript:" + value);
                }
            };
            runOnUiThread(t);
        }
    }

    @Override
    public void startActivityForResult(ECPlugin command, Intent intent,
                                       int requestCode) {
        // The plugin is remembered so that onActivityResult can route the result back to it.
        mECPlugin = command;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] strPermissions, int[] grantResults) {
        // Permission results go first to whatever plugin PluginManager currently reports, then to
        // the superclass.
        ECPlugin plugin = mPluginManager.getPlugin();
        if (plugin != null) {
            plugin.onRequestPermissionsResult(requestCode, strPermissions,
                    grantResults);
        }
        super.onRequestPermissionsResult(requestCode, strPermissions,
                grantResults);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (mECPlugin != null) {
            mECPlugin.onActivityResult(requestCode, resultCode, intent);
            // Cleared after one delivery so a later result, such as the PDF viewer's request code
            // 10 from onSuccess, is not sent to an earlier plugin.
            mECPlugin = null;
        }
    }

    private void initProgressDialog() { // 初始化dialog
        myPdDialog = new ProgressDialog(this);
        // If showing fails, only the message is printed and setup continues on the unshown dialog.
        try {
            myPdDialog.show();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // The second call overrides the first, so touching outside never cancels; the back key
        // still can, which triggers the cancel listener below.
        myPdDialog.setCanceledOnTouchOutside(true);
        myPdDialog.setCanceledOnTouchOutside(false);
        // Called after show, this replaces the dialog's default layout with the loading layout.
        myPdDialog.setContentView(R.layout.loading_process_dialog);
        myPdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling stops both the page load and any ApiClient requests.
                mWebView.stopLoading();
                ApiClient.stop();

            }
        });
    }

    public void showMyProgressDialog() { // 显示dialog
        if (myPdDialog != null) {
            myPdDialog.show();
        }
    }

    public void closeMyProgressDialog() { // 关闭dialog
        if (myPdDialog != null && myPdDialog.isShowing()) {
            // hide keeps the dialog for reuse by the next showMyProgressDialog; only
            // destoryProgressDialog dismisses it.
            myPdDialog.hide();
        }
    }

    public void destoryProgressDialog() { // 销毁dialog
        if (myPdDialog != null) {
            myPdDialog.dismiss();
            myPdDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It first leaves full screen, then goes back in history,
        // then finishes the activity; every other key goes to the superclass.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (xCustomView != null) {
                eCWebChromeClient.onHideCustomView();
            } else if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();//退出
            }
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Handles full-screen custom views, such as video, by swapping the WebView for fullscreenView,
     * and answers JavaScript dialogs with native AlertDialogs.
     */
    protected class ECWebChromeClient extends WebChromeClient {

        public void onShowCustomView(View view,
                                     android.webkit.WebChromeClient.CustomViewCallback callback) {
            // The fullscreen flag is set and the WebView hidden before the existing-view check, so
            // both happen even when the new view is refused.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            mWebView.setVisibility(View.GONE);
            // A second custom view is refused at once through its callback, and the current one
            // stays.
            if (ECWebViewActivity.this.xCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                fullscreenView.addView(view);
                ECWebViewActivity.this.xCustomView = view;
                ECWebViewActivity.this.xCustomViewCallback = callback;
                fullscreenView.setVisibility(View.VISIBLE);
                // The toolbar is hidden during full screen and restored in onHideCustomView.
                mECWebView.handlerToolbar(false);
            }
        }

        public void onHideCustomView() {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            // Without a custom view this only clears the fullscreen flag.
            if (ECWebViewActivity.this.xCustomView != null) {
                ECWebViewActivity.this.xCustomView.setVisibility(View.GONE);
                fullscreenView.removeView(ECWebViewActivity.this.xCustomView);
                ECWebViewActivity.this.xCustomView = null;
                fullscreenView.setVisibility(View.GONE);
                // Tells the WebView that its custom view is gone, after the view has been
                // detached.
                ECWebViewActivity.this.xCustomViewCallback
                        .onCustomViewHidden();
                mWebView.setVisibility(View.VISIBLE);
                mECWebView.handlerToolbar(true);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            // While the activity is finishing no dialog is shown, yet true is still returned and
            // result is not answered.
            if (!mActivity.isFinishing()) {
                final android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(
                        mActivity);
                final JsResult finalRes = result;
                dlg.setMessage(message);
                dlg.setTitle("Alert");
                dlg.setCancelable(true);
                dlg.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finalRes.confirm();
                            }
                        });
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finalRes.cancel();
                    }
                });
                // Back confirms the alert, and returning false lets the dialog's own back handling
                // continue; every other key is swallowed.
                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finalRes.confirm();
                            return false;
                        } else
                            return true;
                    }
                });
                dlg.create();
                dlg.show();
            }
            // True tells the WebView that this code answers result itself.
            return true;
        }

        // For confirm()
        @SuppressLint("NewApi")
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {
            if (!mActivity.isFinishing()) {
                final android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(
                        mActivity);
                final JsResult finalRes = result;
                dlg.setMessage(message);
                dlg.setTitle("Confirm");
                dlg.setCancelable(true);
                dlg.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finalRes.confirm();
                            }
                        });
                dlg.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finalRes.cancel();
                            }
                        });
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finalRes.cancel();
                    }
                });
                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // In confirm, back counts as cancel, so the page's confirm() returns
                        // false.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finalRes.cancel();
                            return false;
                        } else
                            return true;
                    }
                });
                dlg.create();
                dlg.show();
            }
            return true;
        }

        // For prompt()
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            if (mActivity.isFinishing()) {
                result.cancel();
            } else if (!StringUtils.isEmpty(defaultValue)
                    && defaultValue.startsWith("ec-bridge-js:")) {
                String[] splits = defaultValue.split(":", -1);
                String param = "";
                if (splits.length >= 3) {
                    String action = splits[1];
                    String method = splits[2];
                    if (splits.length > 3)
                        param = splits[3];
                    mPluginManager.execute(action, method, param);
                }
                // Cancelled even when fewer than three parts were found, so the page's prompt()
                // gets null instead of a value.
                result.cancel();
            } else {
                final JsPromptResult finalRes = result;
                android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(
                        mActivity);
                dlg.setMessage(message);
                final EditText input = new EditText(mActivity);
                if (defaultValue != null) {
                    input.setText(defaultValue);
                }
                dlg.setView(input);
                // Not cancelable, so only OK or Cancel can answer the prompt.
                dlg.setCancelable(false);
                dlg.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String usertext = input.getText().toString();
                                finalRes.confirm(usertext);
                            }
                        });
                dlg.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finalRes.cancel();
                            }
                        });
                dlg.create();
                dlg.show();
            }
            return true;
        }

    }

    /**
     * Parses the string SDK field; if parsing fails it returns 0.
     */
    private int getPhoneAndroidSDK() {
        int version = 0;
        try {
            version = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return version;
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse loadLocationJs(String url) {
        WebResourceResponse response = null;
        try {
            InputStream in = getAssets().open(url);
            if (url.endsWith(".css")) {
                response = new WebResourceResponse("text/css", "UTF-8", in);
            } else if (url.endsWith(".js")) {
                response = new WebResourceResponse("text/javascript", "UTF-8",
                        in);
            }
        } catch (IOException e) {
            response = null;
        }
        return response;
    }

    /**
     * 释放用户数据
     */
    public void releaseUserData() {
        // unameTime becomes "" rather than null; every other listed field is nulled.
        application.staffId = null;
        application.userName = null;
        application.userAreas = null;
        application.Uname = null;
        application.areaCode = null;
        application.detailAreaCode = null;
        application.webCookies = null;
        application.userAreas = null;
        application.unameTime = "";
        application.staffNumber = null;
    }

    /**
     * 清除账户登陆信息 重新登陆
     */
    public void tokenInvalided() {
        try {
            File directory = this.getCacheDir();
            // Using the current time as the cutoff deletes every cache entry last modified before
            // this call.
            clearCacheFolder(directory, System.currentTimeMillis());
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().removeSessionCookie();
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseUserData();
        // Every registered activity, this one included, is finished before LoginActivity starts.
        for (Activity act : Constants.getInstance().activityList) {
            act.finish();
        }
        // Only activityNameList is cleared here; activityList entries leave through each
        // activity's onDestroy.
        Constants.getInstance().activityNameList.clear();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * 清除缓存目录
     *
     * @param dir     目录
     * @param numDays 当前系统时间，早于此时间修改的文件被删除
     * @return 删除的文件数
     */
    public int clearCacheFolder(File dir, long numDays) {
        // Recursive and returns the count of deleted files and directories, where numDays is an
        // absolute millisecond timestamp. For example, an old sub/ holding two old files gives 2
        // from the recursion plus 1 for sub, so 3. If an exception occurs, such as listFiles
        // returning null, the count reached so far is returned.
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    // first delete subdirectories recursively
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }

                    // then delete the files and subdirectories in this dir
                    // only empty directories can be deleted, so subdirs have
                    // been done first
                    if (child.lastModified() < numDays) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 检测屏幕的方向：纵向或横向
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 当前为横屏
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;//设置成竖屏
            newConfig.setTo(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 登录信息丢失，清除账户信息后跳转登录页
     */
    public void logout() {
        CommonUtil.showMessage(this, "登陆信息丢失，请重新登录");
        // Sets the manual_login flag to 1 and removes the saved login fields.
        SystemPreference.setInt(this, "manual_login", 1);
        SystemPreference.remove(this, "commonRegionId");
        SystemPreference.remove(this, "commonAreacode");
        SystemPreference.remove(this, "checkPassword");
        SystemPreference.remove(this, "staffId");
        SystemPreference.remove(this, "password");
        SystemPreference.remove(this, "username");
        SystemPreference.remove(this, "phoneNumber");
        SystemPreference.remove(this, "loginMode");
        SystemPreference.remove(this, "staffNumber");
        try {
            File directory = this.getCacheDir();
            clearCacheFolder(directory, System.currentTimeMillis());
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().stopSync();
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().removeSessionCookie();
            CookieSyncManager.getInstance().sync();
            // Any failure in the cache or cookie cleanup is printed and skipped, so user data is
            // still released and login still opens.
            DataCleanManager.cleanApplicationCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseUserData();
        for (Activity act : Constants.getInstance().activityList) {
            act.finish();
        }
        Constants.getInstance().activityNameList.clear();
        Bundle bundle = new Bundle();
        bundle.putString("from", "ECWebViewActivity");
        // LoginActivity receives "from" set to "ECWebViewActivity" in its bundle.
        CommonUtil.jumpToPage(this, LoginActivity.class, bundle, false, 0, true);
    }

    /**
     * 打开PDF文件
     */
    @Override
    public void onSuccess(String internetPath) {
        // The downloaded path opens in MuPDFActivity with request code 10; its result reaches
        // onActivityResult, which forwards it only if a plugin is pending.
        closeMyProgressDialog();
        Uri uri = Uri.parse(internetPath);
        Intent intent = new Intent(this, MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivityForResult(intent, 10);
    }


    /**
     * 关闭窗口
     */
    @Override
    public void onFail() {
        closeMyProgressDialog();
        CommonUtil.showMessage(this, "文件加载失败，请稍后再试！");
        // A null URL means the WebView never loaded a page, as when the activity started straight
        // on a PDF, so nothing is left to show and the activity closes.
        if (mWebView.getUrl() == null) {
            finish();
        }
    }

    /**
     * 关闭窗口
     */
    @Override
    public void onCancel() {
        closeMyProgressDialog();
        CommonUtil.showMessage(this, "加载取消！");
        if (mWebView.getUrl() == null) {
            finish();
        }
    }

    /**
     * 链接的点击事件监听
     */
    private class LinkClickListener extends ClickableSpan {

        private String url;

        public LinkClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // Only http(s) links act. When application.Uname is set, the URL first goes through
            // StringUtils.makeUrl, and the TextView is removed before loading.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                String path = StringUtils.isEmpty(application.Uname) ? url : StringUtils.makeUrl(url, application.Uname);
                mWebView.removeAllViews();
                mWebView.loadUrl(path);
            }
        }

    }

    /**
     * 下载listener
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // Every download is handed to the system as an ACTION_VIEW intent instead of being
            // fetched in the app.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private boolean officeDocuments(String url) {
        // Substring tests, so ".docx" and ".xlsx" are already matched by ".doc" and ".xls", and
        // "x.document" matches too.
        return url.contains(".doc") || url.contains(".docx") || url.contains(".xls") || url.contains(".xlsx");
    }
}
