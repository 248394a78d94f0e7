/*
 * Lets the user type an account and password for each of two fixed systems and save them.
 * chooseSysAcct opens a dialog listing the systems. Picking one stores the text fields into the
 * previously chosen SysAcctInfo and loads the picked one into the fields, so the fields edit
 * currentAcct. saveAcctConfig copies the fields once more, saves each entry that has an account
 * name through DBManager, and finishes with SAVE_CONFIG_RESULT_CODE.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.adapter.SysAcctAdapter;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;

public class AcctConfigCreateActivity extends BaseActivity{

	
	public static final int QUERY_CALENDAR_REQUEST = 10001;
	
	public static final int SAVE_CONFIG_RESULT_CODE = 1001;
	
	TextView sysNameText;
	TextView sysAcctText;
	TextView sysPwdText;
	
	SysAcctInfo currentAcct;
	
	/**
	 * Fixed list of systems, each tied to the current staffId; the entries hold the typed
	 * credentials in memory until they are saved.
	 */
	ArrayList<SysAcctInfo> elements = new ArrayList<SysAcctInfo>(){{
		add(new SysAcctInfo("微代理",1002,false,R.drawable.ico_weagent,CommonApplication.getInstance().staffId));
		add(new SysAcctInfo("手机开店",1003,false,R.drawable.ico_ms,CommonApplication.getInstance().staffId));
	}};
	
	@Override
	public void finish() {
		super.finish();
	}

	public void back(View view) {
		onBackPressed();
	}
	
	@Override
	public void initView() {
		setContentView(R.layout.config_acct_create);
		sysNameText = (TextView)findViewById(R.id.sys_name);
		sysAcctText = (TextView)findViewById(R.id.sys_acct);
		sysPwdText = (TextView)findViewById(R.id.sys_pwd);
		
	}

	@Override
	public void initData() {
		
	}
	
	
	public void chooseSysAcct(View view){
		//----校验当前的账号密码信息
		if(currentAcct != null ){
			// Once a system is chosen, both fields must be filled before switching, so switching
			// away cannot leave that entry with a blank account or password.
			if(StringUtils.isEmpty(sysAcctText.getText().toString())){
				CommonUtil.showMessage(ctx, "请输入账号");
				return ;
			}else if(StringUtils.isEmpty(sysPwdText.getText().toString())){
				CommonUtil.showMessage(ctx, "请输入密码");
				return ;
			}
		}
		//----打开选择账号界面
		if(dialog != null && dialog.isShowing()){
			// A dialog already on screen blocks opening a second one.
			return ;
		}
		View v = getLayoutInflater().inflate(R.layout.system_acct_choose, null);
		ListView listView = (ListView)v.findViewById(R.id.sys_acct_list);
		final SysAcctAdapter adapter = new SysAcctAdapter(ctx, elements);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View currView, int position, long arg3) {
				SysAcctInfo info = elements.get(position);
				View imgView = currView.findViewById(R.id.sys_choose_img);
				
				if(!info.isChoose){
					imgView.setBackgroundDrawable(getResources().getDrawable(R.drawable.choose));
				}else{
					imgView.setBackgroundDrawable(getResources().getDrawable(R.drawable.unchoose));
				}
				
				// The choice flags act as a single selection: the tapped entry toggles, every
				// other entry is cleared, and the adapter redraws.
				info.isChoose = !info.isChoose;
				for(int i=0;i<elements.size();i++){
					if(i != position){
						elements.get(i).isChoose = false;
					}
				}
				adapter.notifyDataSetChanged();
				
				//----保存旧的
				if(currentAcct != null){
					// This must run before currentAcct is replaced, or the text typed for the
					// previous system would be lost.
					currentAcct.acctName = sysAcctText.getText().toString();
					currentAcct.acctPwd = sysPwdText.getText().toString();
				}
				
				//----赋值
				sysNameText.setText(info.sysName);
				// The fields now show the picked system's stored values, which are empty if it was
				// never edited.
				sysAcctText.setText(info.acctName);
				sysPwdText.setText(info.acctPwd);
				
				currentAcct = info;
				
				closeDialog();
			}
		});
		dialog = CommonUtil.showDialog(this, v, DensityUtil.dip2px(ctx, 250), DensityUtil.dip2px(ctx, 150));
		dialog.setCanceledOnTouchOutside(true);
	}
	
	public void saveAcctConfig(View view){
		if(currentAcct != null){
			currentAcct.acctName = sysAcctText.getText().toString();
			currentAcct.acctPwd = sysPwdText.getText().toString();
		}
		
		for(SysAcctInfo info : elements){
			// Entries without an account name are skipped, so systems the user never filled in are
			// not written.
			if(!StringUtils.isEmpty(info.acctName)){
				DBManager.getInstance().saveSysAcctConfig(info);
			}
		}
		
		setResult(SAVE_CONFIG_RESULT_CODE);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

}
