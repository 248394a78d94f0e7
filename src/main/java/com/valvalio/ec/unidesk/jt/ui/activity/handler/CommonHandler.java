/*
 * Base Handler for message handling: every message first closes the activity's progress dialog,
 * when an activity was given, and then the dialog closed through CommonUtil, before the switch on
 * what. A what of 0 logs the carried error text, and any other value is left for subclasses.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.handler;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;

/**
 * Handler base for the v1 screens (twin of ui2's CommonHandler2): closes the progress dialogs on
 * every message before the subclass dispatches on what; subclasses call super first.
 */
public class CommonHandler extends Handler {

    public static final String TAG = "CommonHandler";

    protected BaseActivity baseAct;

    /**
     * With this constructor baseAct stays null, so only the CommonUtil dialog is closed.
     */
    public CommonHandler() {
        super();
    }

    public CommonHandler(BaseActivity baseAct) {
        this.baseAct = baseAct;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (baseAct != null) {
            baseAct.closeProgressDialog();
        }
        CommonUtil.closeCommonProgressDialog();
        switch (msg.what) {
            //加载数据出错
            case 0:
                // Concatenating with "" turns a missing errorMsg into the text "null" instead of
                // passing null to the logger.
                Log.e(TAG, "" + msg.getData().getString("errorMsg"));
                break;
            default:
                break;
        }
    }
}
