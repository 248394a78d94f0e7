/*
 * Screen where the user types feedback and submits it to the server. submit rejects empty text;
 * otherwise it shows a progress dialog and calls ApiClient.feedback with the text, staff id,
 * version name and an action string, tagged SUBMIT_FEED_BACK_REQUEST. The reply arrives at
 * MyHandler, which shows the server's message and, on result code "1", closes the screen a second
 * later.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.net.ResultStr;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

/**
 * 反馈页面
 */
public class FeedBackActivity extends BaseActivity {
	// 提交反馈
	public static final int SUBMIT_FEED_BACK_REQUEST = 10002;

	private EditText feedContentEdit;

	public void back(View view) {
		onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void initView() {
		setContentView(R.layout.feed_back);
		feedContentEdit = (EditText) findViewById(R.id.feed_content);

		// Replaced before any submit, because this handler is passed to both the progress dialog
		// and ApiClient.feedback, and MyHandler is what reacts to the reply.
		handler = new MyHandler();
		final LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
		final ImageView backImg = (ImageView) findViewById(R.id.back_img);
		backLayout.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					backImg.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.back_button_press));
					break;
				case MotionEvent.ACTION_UP:
					backImg.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.back_button));
					break;
				case MotionEvent.ACTION_MOVE:
					if(!backLayout.isPressed()){
						backImg.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.back_button));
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
	}

	public void submit(View view) {
		if (StringUtils.isEmpty(feedContentEdit.getText().toString())) {
			CommonUtil.showMessage(ctx, "请填写反馈内容");
		} else {
			CommonUtil.showCommonProgressDialog(this, handler, "提交反馈", true);

			// The request code passed here is the value MyHandler switches on when the reply
			// message arrives.
			ApiClient.feedback(handler, SUBMIT_FEED_BACK_REQUEST, null, feedContentEdit.getText().toString(), application.staffId, null, null, application.versionName, null,
					getString(R.string.UNIDESK_ACTION_FEED_BACK));
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private class MyHandler extends CommonHandler {

		@Override
		public void handleMessage(Message msg) {
			// Runs CommonHandler's handling before the request-specific switch.
			super.handleMessage(msg);
			switch (msg.what) {
			case SUBMIT_FEED_BACK_REQUEST:
				final ResultStr result = (ResultStr) msg.obj;
				// Success is result code "1": the toast stays for one second, then it is closed
				// and the screen finishes. Any other code only shows the message and leaves the
				// text in place for another try.
				if ("1".equals(result.resultCode)) {
					final Toast toast = CommonUtil.showMessage(ctx, result.result);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							CommonUtil.closeMessage(toast);
							finish();
						}

					}, 1000);
				} else {
					CommonUtil.showMessage(ctx, result.result);
				}

				break;
			}
		}
	}
}
