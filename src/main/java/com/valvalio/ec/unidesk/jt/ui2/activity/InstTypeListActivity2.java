/*
 * Lists the ReInstType entries carried by the "new_posts" extra and lets the user pick one. The
 * choice is copied into the post, and both posts are returned with RESULT_CODE 10001. Backing out
 * finishes without setting a result.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.http.ReInstType;
import com.valvalio.ec.unidesk.jt.ui2.adapter.InstTypeAdapter2;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;

public class InstTypeListActivity2 extends BaseActivity2 {
    public static final int RESULT_CODE = 10001;
    ListView instTypeListView;
    BaseWordPosts newPosts;
    BaseWordPosts postsCate;
    InstTypeAdapter2 adapter;
    ArrayList<ReInstType> elements = new ArrayList<ReInstType>();

    public void back(View v) {
        this.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void initView() {
        setContentView(R.layout.inst_type_list);
        instTypeListView = (ListView) findViewById(R.id.inst_type_list);
    }

    @Override
    public void initData() {
        Bundle extras = getIntent().getExtras();
        // The list is filled only when both extras are present and reInstType is non-null;
        // otherwise it stays empty.
        newPosts = (BaseWordPosts) extras.getSerializable("new_posts");
        postsCate = (BaseWordPosts) extras.getSerializable("posts_cate");
        if (postsCate != null) {
            if (newPosts != null) {
                if (newPosts.reInstType != null) {
                    elements.addAll(newPosts.reInstType);
                }
            }
        }

        adapter = new InstTypeAdapter2(ctx, elements);
        instTypeListView.setAdapter(adapter);
        instTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Title and clickUrl are replaced only by non-empty values. serviceCode,
                // insttypeId and serviceParam are always copied, even when empty.
                ReInstType instType = elements.get(position);
                if (!StringUtils.isEmpty(instType.insttypeName)) {
                    newPosts.title = instType.insttypeName;
                }

                if (!StringUtils.isEmpty(instType.clickUrl)) {
                    newPosts.clickUrl = instType.clickUrl;
                }

                newPosts.serviceCode = instType.serviceCode;
                newPosts.insttypeId = instType.insttypeId;
                newPosts.serviceParam = instType.serviceParam;
                Bundle b = new Bundle();
                b.putSerializable("new_posts", newPosts);
                b.putSerializable("posts_cate", postsCate);
                Intent intent = new Intent();
                intent.putExtras(b);
                // The caller tells a selection apart from a plain back press by this custom code
                // rather than RESULT_OK.
                setResult(RESULT_CODE, intent);
                finish();
            }
        });
    }

}
