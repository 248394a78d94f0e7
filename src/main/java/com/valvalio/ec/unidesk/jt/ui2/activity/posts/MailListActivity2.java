/*
 * Fetches a mail list for the session id given in the "sid" extra and shows it through
 * MailListAdapter2. The reply comes back to MyHandler as MAIL_LIST_REQUEST_TYPE and is appended to
 * mailList. That list is shared with the adapter, and a tip line shows the count. A "posts" extra
 * also triggers a visit-log request. Tapping a row opens MailBodyActivity2 with that mail.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.posts;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;
import com.valvalio.ec.unidesk.jt.ui2.adapter.MailListAdapter2;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;

public class MailListActivity2 extends BaseActivity2 implements AdapterView.OnItemClickListener {

    MailListAdapter2 adapter;
    private ListView mailListView;
    /**
     * This is the message code for the visit-log request. MyHandler has no case for it, so its
     * reply gets only the base handler's handling.
     */
    private final int VISIT_TEMPLATE_LOG = 10000;
    TextView mailTips;
    /**
     * Both templates go through MessageFormat, which puts the count in place of {0}.
     */
    private String tips = "最近{0}封邮件";
    private String totalTips = "共{0}封邮件";
    public final int MAIL_LIST_REQUEST_TYPE = 10001;

    public MailListActivity2() {
    }

    /**
     * The adapter holds this same list instance. It must be changed in place and followed by
     * notifyDataSetChanged, never replaced.
     */
    ArrayList<MailData> mailList = new ArrayList<MailData>();

    class MyHandler extends CommonHandler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MAIL_LIST_REQUEST_TYPE:
                    Mails mails = (Mails) msg.obj;
                    // If any level of the reply is null, both the list and the tip line stay
                    // unchanged.
                    if (mails != null && mails.mail != null && mails.mail.data != null) {
                        // addAll appends, so a second reply would add to the mails already shown
                        // rather than replace them.
                        mailList.addAll(mails.mail.data);
                        adapter.notifyDataSetChanged();
                        SpannableString sp = null;
                        // Above 10 mails, the tip always says the latest 10. At 10 or fewer, it
                        // gives the real total. For example, 7 mails produce "共7封邮件", and the span
                        // from index 1 up to the index of "封" (2) colours just "7".
                        if (mailList.size() > 10) {
                            String tipsS = MessageFormat.format(tips, 10);
                            sp = new SpannableString(tipsS);
                            // The span starts right after "近" and ends before "封", so only the
                            // number is coloured orange.
                            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7f00")), tipsS.indexOf("近") + 1, tipsS.indexOf("封"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        } else {
                            String tipsS = MessageFormat.format(totalTips, mailList.size());
                            sp = new SpannableString(tipsS);
                            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7f00")), tipsS.indexOf("共") + 1, tipsS.indexOf("封"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        mailTips.setText(sp);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void initView() {
        setContentView(R.layout.mail_list);
        mailListView = (ListView) findViewById(R.id.mail_list);
        mailTips = (TextView) findViewById(R.id.mail_list_tips);
        // The adapter is built on mailList itself, so list positions match row positions in
        // onItemClick.
        adapter = new MailListAdapter2(ctx, mailList);
        mailListView.setAdapter(adapter);
        // initData passes this handler to its requests, so the handler must be created before
        // initData runs.
        handler = new MyHandler();
        mailListView.setOnItemClickListener(this);
    }

    @Override
    public void initData() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            if (args.containsKey("sid")) {
                String sid = args.getString("sid");
                CommonUtil.showCommonProgressDialog(this, handler, "收取邮件", true);
                // The string "10" and the action string go with the sid. The reply arrives on the
                // handler tagged MAIL_LIST_REQUEST_TYPE.
                ApiClient.getMailListRequest(handler, MAIL_LIST_REQUEST_TYPE, sid, "10", getString(R.string.UNIDESK_ACTION_GET_MAIL_LIST));
            }
            // This check is separate from the "sid" check, so one launch can send both requests.
            if (args.containsKey("posts")) {
                // The "posts" extra must hold a non-null BaseWordPosts. Its fields, plus the
                // staff, area, platform, OS release, app version and device model, go into a
                // visit-log request tagged VISIT_TEMPLATE_LOG.
                BaseWordPosts inst = (BaseWordPosts)args.getSerializable("posts");
                //发送请求——进入页面访问统计
                ApiClient.visitTemplateLogRequest(
                        handler,
                        VISIT_TEMPLATE_LOG,
                        application.staffId,
                        application.areaCode,
                        String.valueOf(inst.postsId),
                        String.valueOf(inst.funcId),
                        inst.title,
                        inst.serviceCode,
                        inst.serviceParam,
                        inst.insttypeId,
                        "android",
                        Build.VERSION.RELEASE,
                        application.versionCode,
                        application.versionName,
                        Build.MODEL,
                        getString(R.string.UNIDESK_ACTION_USER_VISIT_TEMPLATE_LOG)
                );
            }
        }
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        // position indexes mailList directly because the adapter shows that very list.
        bundle.putSerializable("mailContent", mailList.get(position));
        jumpToPage(MailBodyActivity2.class, bundle, false);
    }
}
