/*
 * Shows the institution types carried in the incoming new_posts object. When one is tapped, its
 * fields are copied into new_posts, which goes back to the caller with the untouched posts_cate
 * object under result code 10001. initView must run before initData, because initData binds the
 * adapter to the ListView that initView finds.
 */
package com.valvalio.ec.unidesk.jt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.http.ReInstType;
import com.valvalio.ec.unidesk.jt.ui.adapter.InstTypeAdapter;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;

public class InstTypeListActivity extends BaseActivity {

	
	ListView instTypeListView;
	ArrayList<ReInstType> elements = new ArrayList<ReInstType>();
	InstTypeAdapter adapter;
	/**
	 * Passed to setResult as the result code, so the caller must compare against 10001 rather than
	 * RESULT_OK.
	 */
	public static final int RESULT_CODE = 10001;
	BaseWordPosts newPosts;
	BaseWordPosts postsCate;
	
	public void back(View v) {
		onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void initView() {
		setContentView(R.layout.inst_type_list);

		instTypeListView = (ListView) findViewById(R.id.inst_type_list);
	}

	@Override
	public void initData() {
		Bundle b = getIntent().getExtras();
		newPosts = (BaseWordPosts) b.getSerializable("new_posts");
		postsCate =  (BaseWordPosts) b.getSerializable("posts_cate");
		// The list stays empty unless both extras and the type list are present, and with an empty
		// list no tap can reach the click handler below, which writes into newPosts.
		if(postsCate!=null&&newPosts!=null&&newPosts.reInstType!=null)
			elements.addAll(newPosts.reInstType);
		adapter = new InstTypeAdapter(ctx, elements);
		instTypeListView.setAdapter(adapter);
		instTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {
				ReInstType r = elements.get(index);
				// Title and click URL keep their new_posts values when the chosen type's values
				// are empty, while the three fields below are overwritten even with null.
				if(!StringUtils.isEmpty(r.insttypeName))
					newPosts.title = r.insttypeName;
				if(!StringUtils.isEmpty(r.clickUrl))
					newPosts.clickUrl = r.clickUrl;
				newPosts.serviceCode = r.serviceCode;
				newPosts.insttypeId = r.insttypeId;
				newPosts.serviceParam = r.serviceParam;
				Bundle b = new Bundle();
				b.putSerializable("new_posts", newPosts);
				b.putSerializable("posts_cate", postsCate);
				Intent i = new Intent();
				i.putExtras(b);
				setResult(RESULT_CODE, i);
				finish();
			}
			
		});
		
	}
	
	
	@Override
	public void onBackPressed() {
	
		finish();
	}


}
