/*
 * An about screen that shows the app version, a beta toggle and a manual update check. switchBeta
 * flips the VERSION_TYPE preference between "beta" and "official". It also rewrites the global
 * desktopUrl and packageCd. checkVersion creates an AutoUpdate and sends an upgrade request for
 * the current packageCd. MyHandler handles each UPGRADE reply. In beta mode ("2002") it first
 * sends a second request for "2001". It then keeps the higher of the two results and hands it to
 * AutoUpdate, or says the app is already up to date.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.setting;

import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.http.UpgradeInfo;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.utils.setup.AutoUpdate;

public class AboutActivity2 extends BaseActivity2 {

    AutoUpdate autoUpdate;
    /**
     * Both codes are message what values that MyHandler switches on.
     */
    public static final int IS_LATEST_VERSION = 10001;
    public static final int UPGRADE = 20001;
    private ImageView checkBetaImg;
    /**
     * This holds the best upgrade result found so far in one check. It spans the two replies of a
     * beta check and is cleared in startUpdateThread.
     */
    private UpgradeInfo updateResult;
    private TextView versionText;
    /**
     * This is the package code of the upgrade request in flight. Only "2002" makes the handler ask
     * again with "2001".
     */
    private String updateMod = "";

    public AboutActivity2() {
    }



    private class MyHandler extends CommonHandler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case IS_LATEST_VERSION:
                    CommonUtil.showMessage(ctx, "当前已是最新版本");
                    break;
                case UPGRADE:
                    UpgradeInfo result = (UpgradeInfo) msg.obj;
                    // Trace of a beta check: the first reply is stored even if null, updateMod
                    // becomes "2001", and a second request goes out. The break ends this reply.
                    // The second reply then skips this block and is compared below. An official
                    // check ("2001") goes straight to the comparison.
                    if ("2002".equals(updateMod)) {
                        updateMod = "2001";
                        updateResult = result;
                        ApiClient.upgrade(handler, UPGRADE, null, updateMod, application.versionCode, "1", null,
                                Build.VERSION.RELEASE, getString(R.string.UNIDESK_ACTION_UPGRADE));
                        break;
                    }
                    // A null reply keeps any result stored earlier.
                    if (result != null) {
                        if (updateResult != null) {
                            // Keeps whichever of the two results has the higher or equal version
                            // code; a longer digit string is higher, equal lengths compare lexically.
                            if (result.softVersoinCode.length() > updateResult.softVersoinCode.length()
                                    || (result.softVersoinCode.length() == updateResult.softVersoinCode.length()
                                    && result.softVersoinCode.compareTo(updateResult.softVersoinCode) >= 0)) {
                                // For example, "100" against "99" keeps "100" because it is
                                // longer. "120" against "115" has equal length and compares
                                // positive, so "120" is kept. On a tie, the newer reply wins.
                                updateResult = result;
                            }
                        } else {
                            updateResult = result;
                        }
                    }
                    if (updateResult != null) {
                        // The chosen result's upgradeUrl is published globally before AutoUpdate
                        // is called.
                        Constants.getInstance().desktopApkUrl = updateResult.upgradeUrl;
                        // Only the exact string "1" counts as a forced update.
                        if ("1".equals(updateResult.forceUpdate)) {
                            Log.d("BaseActivity2", "发现新版本(" + updateResult.softVersion + ")[强制更新]");
                            if (Constants.getInstance().packageCd == "2002") {
                                autoUpdate.update(true, false, updateResult);
                            } else {
                                autoUpdate.update(true, true, updateResult);
                            }
                        } else {
                            Log.d("BaseActivity2", "发现新版本(" + updateResult.softVersion + ")[非强制更新]");
                            autoUpdate.update(true, false, updateResult);
                        }
                    } else {
                        // Reaching here means no reply in this check gave a non-null result.
                        CommonUtil.showMessage(ctx, "当前已是最新版本");
                    }
                    break;
            }
        }
    }

    @Override
    public void initView() {
        setContentView(R.layout.about);
        versionText = (TextView) findViewById(R.id.version_name);
        // checkVersion hands this handler to AutoUpdate and ApiClient, so it is set up when the
        // view is built.
        handler = new MyHandler();
        versionText.setText("版本  v" + application.versionName);
        checkBetaImg = (ImageView) findViewById(R.id.check_beta_img);
        // A missing, empty or "official" preference counts as official. Any other value counts as
        // beta. switchBeta uses the same rule.
        String vType = SystemPreference.getString(ctx, Constants.getInstance().VERSION_TYPE);

        if (StringUtils.isEmpty(vType) || "official".equals(vType)) {
            checkBetaImg.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.check_beta_off));
        } else {
            checkBetaImg.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.check_beta_on));
        }

        ((ImageView) findViewById(R.id.back_img)).setBackgroundResource(R.drawable.comm_top_back);
        ((RelativeLayout) findViewById(R.id.title_layout)).setBackgroundResource(R.drawable.title_st2);
        ((TextView) findViewById(R.id.title_text)).setTextColor(Color.parseColor("#ffffff"));
    }

    @Override
    public void initData() {

    }

    /**
     * Each tap flips the mode. Besides the preference and the icon, it sets the in-memory
     * desktopUrl and packageCd that startUpdateThread reads next.
     */
    public void switchBeta(View v) {
        String vType = SystemPreference.getString(ctx, Constants.getInstance().VERSION_TYPE);
        if (StringUtils.isEmpty(vType) || "official".equals(vType)) {
            SystemPreference.setString(ctx, Constants.getInstance().VERSION_TYPE, "beta");
            checkBetaImg.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.check_beta_on));
            Constants.getInstance().desktopUrl = getResources()
                    .getString(R.string.test_desktop_url);
            // Setting "2002" here is what makes the next check a two-request beta check.
            Constants.getInstance().packageCd = "2002";
        } else {
            SystemPreference.setString(ctx, Constants.getInstance().VERSION_TYPE, "official");
            checkBetaImg.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.check_beta_off));
            Constants.getInstance().desktopUrl = getResources()
                    .getString(R.string.desktop_url);
            Constants.getInstance().packageCd = "2001";
        }
    }

    public void checkVersion(View v) {
        // A fresh AutoUpdate is made on each tap. MyHandler uses this field when an UPGRADE reply
        // arrives, so replies depend on this running first.
        autoUpdate = new AutoUpdate(this, handler);
        startUpdateThread();
    }

    /**
     * 启动升级线程
     */
    private void startUpdateThread() {
        //beta检测跟踪
        updateMod = Constants.getInstance().packageCd;
        // Clearing the result stops a previous check's result from winning the comparison in this
        // one.
        updateResult = null;
        ApiClient.upgrade(this.handler, UPGRADE, null, Constants.getInstance().packageCd,
                application.versionCode, "1", null,
                Build.VERSION.RELEASE, getString(R.string.UNIDESK_ACTION_UPGRADE));
    }

    public void back(View v) {
        onBackPressed();
    }

}
