/*
 * Shows one mail handed over by MailListActivity: initData reads the serialized MailData stored
 * under the "mailContent" extra, then fills the title, sender and body views, rendering the body
 * as HTML.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.posts;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.desktop.MailData;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;

public class MailBodyActivity extends BaseActivity{

	MailData mailData;
	
	
	@Override
	public void initView() {
		setContentView(R.layout.mail_body);
	}

	@Override
	public void initData() {
		Bundle data = getIntent().getExtras();
		if(data != null && data.containsKey("mailContent")){
			mailData = (MailData)data.getSerializable("mailContent");
		}else{
			// Without the extra, none of the views is filled in, so each keeps whatever text the
			// layout gives it.
			return ;
		}
		
		TextView title = (TextView)findViewById(R.id.mail_title);
		TextView senter = (TextView)findViewById(R.id.mail_senter);
		TextView body = (TextView)findViewById(R.id.mail_body);
		
		title.setText(mailData.title);
		senter.setText(mailData.creater);
		if(mailData.body != null){
			body.setText(Html.fromHtml(mailData.body));
		}
	}
	/**
	 * Bound to the back control; going back only finishes the activity.
	 */
	public void back(View view) {
		onBackPressed();
	}

	public void onBackPressed() {
		finish();
	}

	public void finish() {
		super.finish();
	}
}
