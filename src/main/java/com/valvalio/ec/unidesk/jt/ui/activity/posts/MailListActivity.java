/*
 * Fetches the mails for a session id, lists them, and opens the one the user taps. initData starts
 * a mail-list request through ApiClient with the shared handler, and sends a visit-log request
 * when a post is passed in. MyHandler takes the MAIL_LIST_REQUEST_TYPE reply, appends the mails to
 * mailList, refreshes the adapter and writes a count line with the number shown in orange. A
 * tapped row is passed to MailBodyActivity as the "mailContent" extra.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.posts;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.desktop.MailData;
import com.valvalio.ec.unidesk.jt.models.desktop.Mails;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.adapter.MailListAdapter;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;

public class MailListActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private ListView mailListView;
	
	TextView mailTips;
	/**
	 * Message code for the visit-log request; MyHandler has no case for it, so its reply only goes
	 * through CommonHandler.
	 */
	private final int VISIT_TEMPLATE_LOG = 10000;	//----流程轨迹
	private String tips = "最近{0}封邮件";
	private String totalTips = "共{0}封邮件";		//----当收取小于10条邮件时，显示总共的邮件条数
	public final int MAIL_LIST_REQUEST_TYPE = 10001;
	
	/**
	 * The adapter is built on this same list, so rows appear by adding to it and calling
	 * notifyDataSetChanged.
	 */
	ArrayList<MailData> mailList = new ArrayList<MailData>();
	
	MailListAdapter adapter;
	@Override
	public void initView() {
		
		setContentView(R.layout.mail_list);
		mailListView = (ListView)findViewById(R.id.mail_list);
		mailTips = (TextView)findViewById(R.id.mail_list_tips);
		adapter = new MailListAdapter(ctx,mailList);
		mailListView.setAdapter(adapter);
		
		// The handler is assigned here, and initData passes it to ApiClient, so it must exist
		// before initData runs.
		handler = new MyHandler();
		mailListView.setOnItemClickListener(this);
	}

	@Override
	public void initData() {
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey("sid")){
				String sid = bundle.getString("sid");
				CommonUtil.showCommonProgressDialog(this, handler, "收取邮件", true);
				// The "10" sent here matches the 10 that the count line uses as its cap.
				ApiClient.getMailListRequest(handler, MAIL_LIST_REQUEST_TYPE, sid, "10", getString(R.string.UNIDESK_ACTION_GET_MAIL_LIST));
			}
			if(bundle.containsKey("posts")){
				BaseWordPosts inst = (BaseWordPosts) bundle.getSerializable("posts");
				ApiClient.visitTemplateLogRequest(handler, VISIT_TEMPLATE_LOG, application.staffId,application.areaCode, 
						String.valueOf(inst.postsId),	String.valueOf(inst.funcId),inst.title,inst.serviceCode,inst.serviceParam,inst.insttypeId,
						"android", Build.VERSION.RELEASE, application.versionCode, application.versionName, Build.MODEL, getString(R.string.UNIDESK_ACTION_USER_VISIT_TEMPLATE_LOG));
			
			}
		}
		
	}
	public void back(View view) {
		onBackPressed();
	}
	
	public void onBackPressed() {
		finish();
	}

	public void finish() {
		super.finish();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Bundle data = new Bundle();
		// This is the key that MailBodyActivity reads.
		data.putSerializable("mailContent", mailList.get(position));
		jumpToPage(MailBodyActivity.class, data, false);
	}
	
	class MyHandler extends CommonHandler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			 switch (msg.what) {
             case MAIL_LIST_REQUEST_TYPE:
            	 Mails result = (Mails)msg.obj;
				if(result != null && result.mail != null && result.mail.data != null){
					// addAll appends, so a second reply would add its mails after the first
					// instead of replacing them.
					mailList.addAll(result.mail.data);
					adapter.notifyDataSetChanged();
					
					SpannableString spanStr;
					// Above ten mails the text is fixed at 10; otherwise it shows the real count.
					if(mailList.size() > 10){
						String mailStr = MessageFormat.format(tips,10);
						spanStr = new SpannableString(mailStr);
						// The span runs from just after "近" up to "封", which covers the digits:
						// "最近10封邮件" gives start 2 and end 4, colouring "10".
						spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7f00")), mailStr.indexOf("近")+1, mailStr.indexOf("封"), Spanned.SPAN_EXCLUSIVE_INCLUSIVE); 
					}else{
						String mailStr = MessageFormat.format(totalTips,mailList.size());
						spanStr = new SpannableString(mailStr);
						// With 7 mails, "共7封邮件" gives start 1 and end 2, colouring "7".
						spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7f00")), mailStr.indexOf("共")+1, mailStr.indexOf("封"), Spanned.SPAN_EXCLUSIVE_INCLUSIVE); 
					}
					
					mailTips.setText(spanStr);
				}
				break;
             }
		}
	}
}
