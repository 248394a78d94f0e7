/*
 * Lets the user type an account name and password for one of the fixed systems in elements, picked
 * from a dialog list. chooseSysAcct checks the fields for the entry being edited and opens the
 * chooser. A pick saves the typed text into the previous entry, marks the new one chosen and loads
 * its stored values into the fields. saveAcctConfig writes the fields into the current entry and
 * stores each entry that has an account name. It then returns SAVE_CONFIG_RESULT_CODE and closes.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.setting;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.ui2.adapter.SysAcctAdapter2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;

public class AcctConfigCreateActivity2 extends BaseActivity2 {

    /**
     * This is the result code the calling screen receives after a save.
     */
    public static final int SAVE_CONFIG_RESULT_CODE = 1001;
    TextView sysNameText;
    TextView sysAcctText;
    TextView sysPwdText;
    /**
     * currentAcct stays null until the first pick. After that it is the entry whose values the
     * text fields are editing.
     */
    SysAcctInfo currentAcct;

    public void back(View v) {
        onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * This is a double-brace initialised list. Both entries read staffId from CommonApplication
     * when this activity is created.
     */
    ArrayList<SysAcctInfo> elements = new ArrayList<SysAcctInfo>() {{
        add(new SysAcctInfo("微代理", 1002, false, R.drawable.ico_weagent, CommonApplication.getInstance().staffId));
        add(new SysAcctInfo("手机开店", 1003, false, R.drawable.ico_ms, CommonApplication.getInstance().staffId));
    }};

    @Override
    public void initView() {
        setContentView(R.layout.config_acct_create);
        sysNameText = (TextView) findViewById(R.id.sys_name);
        sysAcctText = (TextView) findViewById(R.id.sys_acct);
        sysPwdText = (TextView) findViewById(R.id.sys_pwd);
    }

    @Override
    public void initData() {
    }

    public void chooseSysAcct(View v) {
        // Checks run only once a system has been picked. With a blank account or password, a
        // message shows and the chooser does not open.
        if (currentAcct != null) {
            if (StringUtils.isEmpty(sysAcctText.getText().toString())) {
                CommonUtil.showMessage(ctx, "请输入账号");
                return;
            }
            if (StringUtils.isEmpty(sysPwdText.getText().toString())) {
                CommonUtil.showMessage(ctx, "请输入密码");
                return;
            }
        }
        // The shared dialog field is reused, so a second tap while the chooser is open does
        // nothing.
        if (dialog == null || !dialog.isShowing()) {
            View view = getLayoutInflater().inflate(R.layout.system_acct_choose, null);
            ListView listView = (ListView) view.findViewById(R.id.sys_acct_list);
            // The adapter wraps elements itself, so the isChoose changes below appear after
            // notifyDataSetChanged.
            final SysAcctAdapter2 adapter = new SysAcctAdapter2(ctx, elements);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View currView, int position, long id) {
                    SysAcctInfo info = elements.get(position);
                    View imgView = currView.findViewById(R.id.sys_choose_img);
                    // The tapped row's image is set at once from the flag before it flips.
                    if (!info.isChoose) {
                        imgView.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.choose));
                    } else {
                        imgView.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.unchoose));
                    }
                    //记录哪一个是选择的状态，方便恢复的时候处理
                    info.isChoose = !info.isChoose;
                    //将其他的恢复为未选状态
                    for (int i = 0; i < elements.size(); i++) {
                        // After this loop, at most the tapped entry is marked chosen.
                        if (i != position) {
                            elements.get(i).isChoose = false;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The previous entry keeps what was typed before the fields show what is
                    // stored for the new one.
                    if (currentAcct != null) {
                        currentAcct.acctName = sysAcctText.getText().toString();
                        currentAcct.acctPwd = sysPwdText.getText().toString();
                    }
                    sysNameText.setText(info.sysName);
                    sysAcctText.setText(info.acctName);
                    sysPwdText.setText(info.acctPwd);
                    currentAcct = info;
                    closeDialog();
                }

            });
            // The chooser is 250 by 150 dp, converted to pixels. Touching outside it dismisses it.
            dialog = CommonUtil.showDialog(this, view, DensityUtil.dip2px(ctx, 250),
                    DensityUtil.dip2px(ctx, 150));
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Unlike chooseSysAcct, saving does not check the fields, so blank values can be written into
     * the current entry.
     */
    public void saveAcctConfig(View v) {
        if (currentAcct != null) {
            //等于null表示未选择系统
            currentAcct.acctName = sysAcctText.getText().toString();
            currentAcct.acctPwd = sysPwdText.getText().toString();
        }
        for (SysAcctInfo info : elements) {
            // Entries with an empty account name are skipped. That includes one the user picked
            // and then cleared.
            if (!StringUtils.isEmpty(info.acctName)) {
                DBManager.getInstance().saveSysAcctConfig(info);
            }
        }
        // The result is set before finish so the caller receives it.
        setResult(SAVE_CONFIG_RESULT_CODE);
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public final static int QUERY_CALENDAR_REQUEST = 10001;
}
