/*
 * Handles messages for an activity. Every message first closes the activity's own progress dialog
 * and the shared common one. A message whose what is 0 then logs the "errorMsg" string from its
 * data bundle.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.handler;

import android.os.Handler;
import android.os.Message;

import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;

public class CommonHandler2 extends Handler {

    protected BaseActivity2 baseAct;

    /**
     * baseAct stays null with this constructor, and handleMessage calls it without a check, so any
     * message needs baseAct set first.
     */
    public CommonHandler2() {
        super();
    }

    public CommonHandler2(BaseActivity2 baseAct) {
        this.baseAct = baseAct;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        baseAct.closeProgressDialog();
        CommonUtil.closeCommonProgressDialog();
        switch (msg.what) {
            //加载数据出错
            case 0:
                Log.e(msg.getData().getString("errorMsg"), true);
                break;
            default:
                break;
        }
    }
}
