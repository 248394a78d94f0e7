/*
 * Lists the current staff member's account entries and opens AcctConfigEditActivity for the tapped
 * one. The list starts with three fixed entries at indices 0, 1 and 2, for sysIds 1002, 1003 and
 * 1004. initData fills their credentials from the database, appends other stored entries, then
 * adds a blank entry for each clientUri in application.accessAppsMap not yet listed. When an edit
 * or create returns SAVE_CONFIG_RESULT_CODE, onActivityResult rereads the database, updates
 * entries in place and refreshes the adapter.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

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
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.adapter.AcctListAdapter;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class AcctConfigEntranceActivity extends BaseActivity {
	
	
	/**
	 * Both codes are accepted by onActivityResult, so a create and an edit refresh the list the
	 * same way.
	 */
	public static final int CREATE_CONFIG_REQUEST_CODE=1001;
	public static final int UPDATE_CONFIG_REQUEST_CODE=1002;
	

	public static final int QUERY_CALENDAR_REQUEST=10001;

	/**
	 * The order of these three entries matters: initData and onActivityResult address them by
	 * index 0, 1 and 2, not by sysId. Their staffId is read when this activity instance is
	 * constructed.
	 */
	ArrayList<SysAcctInfo> elements=new ArrayList<SysAcctInfo>(){{
		add(new SysAcctInfo("翼桶金", 1002, false, R.drawable.ico_weagent,CommonApplication.getInstance().staffId));
		add(new SysAcctInfo("手机开店", 1003, false, R.drawable.ico_ms,CommonApplication.getInstance().staffId));
		add(new SysAcctInfo("OA账号", 1004, false, R.drawable.ico_oa,CommonApplication.getInstance().staffId));
		
	}};
	
	AcctListAdapter adapter;
	
	ListView acctListView;
	
	public void back(View view){
		onBackPressed();
	}
	
	public void toCreate(View view){
		this.jumpToPage(AcctConfigCreateActivity.class, null, true, CREATE_CONFIG_REQUEST_CODE, false);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void initView() {
		setContentView(R.layout.config_acct_entrance);
		
		acctListView=(ListView)findViewById(R.id.sys_acct_list);
		final LinearLayout backLayout=(LinearLayout)findViewById(R.id.back_layout);
		final ImageView backImg=(ImageView)findViewById(R.id.back_img);
		backLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					backImg.setBackgroundDrawable(ctx.getResources().
							getDrawable(R.drawable.back_button_press));
					break;

				case MotionEvent.ACTION_UP:
					backImg.setBackgroundDrawable(ctx.getResources().
							getDrawable(R.drawable.back_button));
					break;
				case MotionEvent.ACTION_MOVE:
					if(!backLayout.isPressed()){
						backImg.setBackgroundDrawable(ctx.getResources().
								getDrawable(R.drawable.back_button));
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
		// Database rows for the fixed sysIds overwrite credentials at their hard-coded index, and
		// only the 1004 entry also takes sid. Other rows are appended unless an entry with the
		// same non-null clientUri is already present; a row with a null clientUri is always
		// appended.
		ArrayList<SysAcctInfo> sysAcctInfos=DBManager.getInstance().obtainConfigList(application.staffId);
		if(sysAcctInfos!=null){
			for(SysAcctInfo info:sysAcctInfos){
				if(info.sysId==1002){
					elements.get(0).acctName=info.acctName;
					elements.get(0).acctPwd=info.acctPwd;
				}
				else if(info.sysId==1003){
					elements.get(1).acctName=info.acctName;
					elements.get(1).acctPwd=info.acctPwd;
				}
				else if(info.sysId==1004){
					elements.get(2).acctName=info.acctName;
					elements.get(2).acctPwd=info.acctPwd;
					elements.get(2).sid=info.sid;
				}
				else{
					boolean isExist=false;
					for(SysAcctInfo sys:elements){
						if(info.clientUri!=null&&info.clientUri.equals(sys.clientUri)){
							isExist=true;
							break;
						}
					}
					if(!isExist){
						elements.add(info);
					}
				}
			}
		}
		// Adds a placeholder with sysId -1 and no credentials for each accessible app not already
		// listed. For example, if the map holds keys A and B and a stored row already has
		// clientUri A, only B is appended.
		Set<String> clientUris=application.accessAppsMap.keySet();
		Iterator<String> it=clientUris.iterator();
		while(it.hasNext()){
			String key=it.next();
			boolean isExist=false;
			for(SysAcctInfo sys:elements){
				if(key.equals(sys.clientUri)){
					isExist=true;
					break;
				}
			}
			if(!isExist){
				SysAcctInfo tmpAcct=
						new SysAcctInfo(key, application.accessAppsMap.get(key).funcName, -1, false, -1, application.staffId, application.accessAppsMap.get(key).bindAccountServiceCode
								,application.accessAppsMap.get(key).appDownloadAddress,application.accessAppsMap.get(key).iconName);
				elements.add(tmpAcct);
			}
		}
		
		// The adapter is built on the same elements list, so the in-place updates in
		// onActivityResult appear after notifyDataSetChanged.
		adapter=new AcctListAdapter(ctx, elements);
		acctListView.setAdapter(adapter);
		
		acctListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle data=new Bundle();
				// The tapped entry is put under the "sys_acct" key, which
				// AcctConfigEditActivity.initData reads; edits come back by rereading the
				// database, not through this object.
				data.putSerializable("sys_acct", elements.get(position));
				jumpToPage(AcctConfigEditActivity.class, data, true, UPDATE_CONFIG_REQUEST_CODE, false);
				
			}
			
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other result codes, such as the default cancelled result left when the edit screen is
		// closed with back, leave the list untouched.
		if(requestCode==UPDATE_CONFIG_REQUEST_CODE||requestCode==CREATE_CONFIG_REQUEST_CODE){
			switch (resultCode) {
			case AcctConfigEditActivity.SAVE_CONFIG_RESULT_CODE:
				ArrayList<SysAcctInfo> sysAcctInfos=DBManager.getInstance().obtainConfigList(application.staffId);
				if(sysAcctInfos!=null){
					for(SysAcctInfo info:sysAcctInfos){
						if(info.sysId==1002){
							elements.get(0).acctName=info.acctName;
							elements.get(0).acctPwd=info.acctPwd;
						}
						else if(info.sysId==1003){
							elements.get(1).acctName=info.acctName;
							elements.get(1).acctPwd=info.acctPwd;
						}
						else if(info.sysId==1004){
							elements.get(2).acctName=info.acctName;
							elements.get(2).acctPwd=info.acctPwd;
							elements.get(2).sid=info.sid;
						}
						else if(!StringUtils.isEmpty(info.clientUri)){
							for(SysAcctInfo sys:elements){
								if(info.clientUri.equals(sys.clientUri)){
									sys.acctName=info.acctName;
									sys.acctPwd=info.acctPwd;
									break;
								}
							}
						}
					}
					// The refresh happens only when the database returned a list; a null list
					// leaves the adapter as it was.
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
