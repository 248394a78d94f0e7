/*
 * Shows one mail passed in as a serialized MailData under the "mailContent" extra. initView sets
 * the layout. initData then fills the title, sender and body views, rendering the body as HTML.
 * initData looks views up by id, so it relies on that layout already being set.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.posts;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.desktop.MailData;
import com.valvalio.ec.unidesk.jt.ui2.activity.BaseActivity2;

public class MailBodyActivity2 extends BaseActivity2 {

    MailData mailData;

    public MailBodyActivity2() {
    }



    @Override
    public void initView() {
        setContentView(R.layout.mail_body);
    }

    @Override
    public void initData() {
        Bundle args = getIntent().getExtras();
        // With no extras, or no "mailContent" key, the views keep whatever the layout gives them.
        if (args != null && args.containsKey("mailContent")) {
            mailData = (MailData) args.getSerializable("mailContent");
            TextView mail_title = (TextView) findViewById(R.id.mail_title);
            TextView mail_senter = (TextView) findViewById(R.id.mail_senter);
            TextView mail_body = (TextView) findViewById(R.id.mail_body);

            mail_title.setText(mailData.title);
            mail_senter.setText(mailData.creater);
            // A null body leaves the body view untouched. Otherwise Html.fromHtml turns the markup
            // into styled text.
            if (mailData.body != null)
                mail_body.setText(Html.fromHtml(mailData.body));
        }
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Both the on-screen back button and the system back key just close this screen.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

}
