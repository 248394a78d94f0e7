/*
 * Lists the user's system accounts and opens the edit screen for one of them. The list starts with
 * three fixed entries for sysId 1002, 1003 and 1004. initData fills in stored credentials from the
 * database, appends other stored accounts not already listed by client URI, and appends one entry
 * for each application.accessAppsMap key that is still missing. Tapping an entry passes it
 * serialized to AcctConfigEditActivity2. When that screen returns SAVE_CONFIG_RESULT_CODE,
 * onActivityResult rereads the database, copies credentials into the matching entries in place and
 * refreshes the adapter.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.ui2.adapter.AcctListAdapter2;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class AcctConfigEntranceActivity2 extends BaseActivity2 {
    
    
    /**
     * The create and edit screens use separate request codes, but onActivityResult reloads the
     * same way for both.
     */
    public static final int CREATE_CONFIG_REQUEST_CODE = 1001;
    public static final int UPDATE_CONFIG_REQUEST_CODE = 1002;
    public static final int QUERY_CALENDAR_REQUEST = 10001;
    
    
    ListView acctListView;
    AcctListAdapter2  adapter;
    
    
    /**
     * Position matters: indexes 0, 1 and 2 hold sysId 1002, 1003 and 1004, and both initData and
     * onActivityResult write to those indexes directly, so reordering these additions would put
     * credentials on the wrong entries.
     */
    ArrayList<SysAcctInfo> elements = new ArrayList<SysAcctInfo>(){
        {
            add(new SysAcctInfo("翼桶金", 1002, false,R.drawable.ico_weagent,
                    CommonApplication.getInstance().staffId));
            add(new SysAcctInfo("手机开店", 1003, false,R.drawable.ico_ms,
                    CommonApplication.getInstance().staffId));
            add(new SysAcctInfo("OA账号", 1004, false,R.drawable.ico_oa,
                    CommonApplication.getInstance().staffId));
        }
    };
    
    
    public void back(View view) {
        onBackPressed();
    }
    
    /**
     * Opens the create screen for a result; its return goes through the same reload as an edit.
     */
    public void toCreate(View view) {
        jumpToPage(AcctConfigCreateActivity2.class, null, true, CREATE_CONFIG_REQUEST_CODE, false);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void initView() {
        setContentView(R.layout.config_acct_entrance);
        
        acctListView = (ListView)findViewById(R.id.sys_acct_list);
        
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
        final ImageView backImg = (ImageView) findViewById(R.id.back_img);
        backLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    backImg.setBackgroundDrawable(ctx.getResources().getDrawable(
                            R.drawable.back_button_press));
                    break;
                case MotionEvent.ACTION_UP:
                    backImg.setBackgroundDrawable(ctx.getResources().getDrawable(
                            R.drawable.back_button));
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!backLayout.isPressed()) {
                        backImg.setBackgroundDrawable(ctx.getResources().getDrawable(
                                R.drawable.back_button));
                    }
                    break;
                default:
                    break;
                }
                return false;
            }
        });
    }

    @Override
    public void initData() {
        //读取账号配置信息
        ArrayList<SysAcctInfo> sysAcctInfos = DBManager.getInstance().obtainConfigList(application.staffId);
        // A null list from the database leaves the three fixed entries without credentials.
        if(sysAcctInfos != null) {
            //替换为有账号信息的
            for(SysAcctInfo info : sysAcctInfos) {
                if(info.sysId == 1002) {
                    elements.get(0).acctName = info.acctName;
                    elements.get(0).acctPwd = info.acctPwd;
                } else if(info.sysId == 1003) {
                    elements.get(1).acctName = info.acctName;
                    elements.get(1).acctPwd = info.acctPwd;
                } else if(info.sysId == 1004) {
                    // Only the sysId 1004 entry also carries sid, which the edit screen stores
                    // after its bind succeeds.
                    elements.get(2).acctName = info.acctName;
                    elements.get(2).acctPwd = info.acctPwd;
                    elements.get(2).sid = info.sid;
                } else {
                    // Any other stored account is appended only if no listed entry has the same
                    // clientUri; one with a null clientUri is always appended.
                    boolean isExist = false;
                    for(SysAcctInfo sys : elements) {
                        if(info.clientUri != null && info.clientUri.equals(sys.clientUri)) {
                            isExist = true;
                            break;
                        }
                    }
                    if(!isExist) {
                        elements.add(info);
                    }
                }
            }
        }
        // Each access app key not yet present as a clientUri becomes a new entry built from its
        // map value's funcName, bindAccountServiceCode, appDownloadAddress and iconName. Stored
        // accounts were added first, so an app that already has saved credentials is not listed
        // twice.
        Set<String> clientUris = application.accessAppsMap.keySet();
        Iterator<String> it = clientUris.iterator();
        while(it.hasNext()) {
            String key = it.next();
            boolean isExist = false;
            for(SysAcctInfo sys : elements) {
                if(key.equals(sys.clientUri)) {
                    isExist = true;
                    break;
                }
            }
            if(!isExist) {
                SysAcctInfo tmpAcct = new SysAcctInfo(key, 
                        application.accessAppsMap.get(key).funcName, 
                        -1, false, -1, application.staffId,
                        application.accessAppsMap.get(key).bindAccountServiceCode, 
                        application.accessAppsMap.get(key).appDownloadAddress, 
                        application.accessAppsMap.get(key).iconName);
                elements.add(tmpAcct);
            }
        }
        adapter = new AcctListAdapter2(ctx, elements);
        acctListView.setAdapter(adapter);
        acctListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Bundle bunder = new Bundle();
                // The edit screen reads the account back from the "sys_acct" extra; position
                // indexes elements directly because the adapter was built over this same list.
                bunder.putSerializable("sys_acct", elements.get(position));
                jumpToPage(AcctConfigEditActivity2.class, bunder, true, UPDATE_CONFIG_REQUEST_CODE, false);
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        // Only a result of SAVE_CONFIG_RESULT_CODE from the edit or create screen triggers a
        // reload. Cancelling with back leaves the list as it is.
        case UPDATE_CONFIG_REQUEST_CODE:
        case CREATE_CONFIG_REQUEST_CODE:
            switch(resultCode) {
            case AcctConfigEditActivity2.SAVE_CONFIG_RESULT_CODE:
                ArrayList<SysAcctInfo> sysAcctInfos = DBManager.getInstance().obtainConfigList(application.staffId);
                if(sysAcctInfos != null) {
                    //替换为有账号信息的
                    for(SysAcctInfo info : sysAcctInfos) {
                        if(info.sysId == 1002) {
                            elements.get(0).acctName = info.acctName;
                            elements.get(0).acctPwd = info.acctPwd;
                        } else if(info.sysId == 1003) {
                            elements.get(1).acctName = info.acctName;
                            elements.get(1).acctPwd = info.acctPwd;
                        } else if(info.sysId == 1004) {
                            elements.get(2).acctName = info.acctName;
                            elements.get(2).acctPwd = info.acctPwd;
                            elements.get(2).sid = info.sid;
                        } else {
                            // Unlike initData, this pass never appends: other accounts only update
                            // an entry already listed with the same clientUri, and those with an
                            // empty clientUri are skipped.
                            if(!StringUtils.isEmpty(info.clientUri)) {
                                for(SysAcctInfo sys : elements) {
                                    if(info.clientUri.equals(sys.clientUri)) {
                                        sys.acctName = info.acctName;
                                        sys.acctPwd = info.acctPwd;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The list redraws only when the database returned a list; a null result
                    // leaves the view as it was.
                    adapter.notifyDataSetChanged();
                }
                
                break;
            }
            break;
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
