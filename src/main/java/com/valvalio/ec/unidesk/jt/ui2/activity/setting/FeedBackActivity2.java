/*
 * Collects free-text feedback, submits it to the server and closes the screen after a success
 * reply. submit rejects empty text, shows a progress dialog and calls ApiClient.feedback with the
 * handler created in initView. MyHandler then reads the ResultStr reply and either shows the
 * result and closes, or shows it and stays.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.setting;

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
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

public class FeedBackActivity2 extends BaseActivity2 {
    
    /**
     * Comes back as Message.what, so MyHandler can match the reply to the submit call.
     */
    public static final int SUBMIT_FEED_BACK_REQUEST = 10002;
    
    private EditText feedContentEdit;
    
    public void back(View view) {
        onBackPressed();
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
        setContentView(R.layout.feed_back);
        feedContentEdit = (EditText)findViewById(R.id.feed_content);
        // Must be created here, before submit passes it to the progress dialog and the feedback
        // call.
        handler = new MyHandler();
        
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
        
    }
    
    public void submit(View view) {
        if(StringUtils.isEmpty(feedContentEdit.getText().toString())) {
            CommonUtil.showMessage(ctx, "请填写反馈内容");
            return;
        }
        CommonUtil.showCommonProgressDialog(this, handler, "提交反馈", true);
        // Only the content, staff id, app version name and action string are sent; the other
        // parameters are passed as null.
        ApiClient.feedback(handler, SUBMIT_FEED_BACK_REQUEST, null, 
                feedContentEdit.getText().toString(), application.staffId, 
                null, null, application.versionName, null, 
                getString(R.string.UNIDESK_ACTION_FEED_BACK));
    }
    
    private class MyHandler extends BaseActivity2.CommonHandler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            case SUBMIT_FEED_BACK_REQUEST:
                ResultStr result = (ResultStr)msg.obj;
                //成功
                if("1".equals(result.resultCode)) {
                    final Toast toast = CommonUtil.showMessage(ctx, result.result);
                    // The success toast stays for 1000 ms. The same handler then runs a task that
                    // closes it and finishes the screen.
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
    
    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
