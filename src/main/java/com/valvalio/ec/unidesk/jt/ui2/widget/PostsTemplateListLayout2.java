/*
 * A template library panel that lists template types and offers a search bar. It makes no requests
 * itself and passes every user choice to TemplateListCallback2. The owner fills the list through
 * initData and forwards search results through onSearchTempSuccess, which hands them straight to
 * the callback. The title area switches between a normal bar and a search bar, and leaving search
 * clears the keyword.
 */
package com.valvalio.ec.unidesk.jt.ui2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.http.DeskTopFuncTmp;
import com.valvalio.ec.unidesk.jt.models.http.TemplateType;
import com.valvalio.ec.unidesk.jt.models.http.TemplateTypeResult;
import com.valvalio.ec.unidesk.jt.ui2.adapter.TemplateListAdapter2;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板库：模板类型列表与模板搜索。选中类型、搜索、退出都交给 TemplateListCallback2 处理
 */
public class PostsTemplateListLayout2 extends RelativeLayout implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener {

	/**
	 * Supplied in the constructor and called by every event handler without a null check, so it
	 * must not be null.
	 */
	private TemplateListCallback2 callback;

	private View mContentView;
	private View nomalTitleLayout;
	private View searchTitleLayout;
	private EditText keyEdit;
	private ListView templateListView;

	/**
	 * The same list instance is handed to the adapter. initData refills this instance instead of
	 * replacing it, so the adapter keeps seeing the current data.
	 */
	private ArrayList<TemplateType> templateTypes;
	private TemplateListAdapter2 mAdapter;

	public PostsTemplateListLayout2(Context context, AttributeSet attrs,
			TemplateListCallback2 callback) {
		super(context, attrs);
		this.callback = callback;
		initView();
	}

	private void initView() {
		mContentView = LayoutInflater.from(getContext()).inflate(
				R.layout.template_list_st2, this, true);
		// 挡住下面的桌面
		setClickable(true);

		nomalTitleLayout = mContentView.findViewById(R.id.nomal_title_layout);
		searchTitleLayout = mContentView.findViewById(R.id.search_title_layout);
		keyEdit = (EditText) mContentView.findViewById(R.id.key_edit);
		templateListView = (ListView) mContentView
				.findViewById(R.id.cate_template_list);

		mContentView.findViewById(R.id.close_layout).setOnClickListener(this);
		mContentView.findViewById(R.id.search_layout).setOnClickListener(this);
		mContentView.findViewById(R.id.search_back_layout)
				.setOnClickListener(this);
		mContentView.findViewById(R.id.search2_layout).setOnClickListener(this);
		keyEdit.setOnEditorActionListener(this);

		templateTypes = new ArrayList<TemplateType>();
		mAdapter = new TemplateListAdapter2(getContext(), templateTypes);
		templateListView.setAdapter(mAdapter);
		templateListView.setOnItemClickListener(this);
	}

	/**
	 * 显示模板类型
	 */
	public void initData(TemplateTypeResult result) {
		templateTypes.clear();
		// A null result or null resultObj leaves the list empty, and the adapter is still
		// notified.
		if (result != null && result.resultObj != null) {
			templateTypes.addAll(result.resultObj);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 模板(按类型或搜索)查询成功
	 */
	public void onSearchTempSuccess(List<DeskTopFuncTmp> templates) {
		callback.onSearchTemplateSuccess(templates);
	}

	public TemplateListAdapter2 getmAdapter() {
		return mAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes templateTypes directly, which relies on the ListView having no header
		// views.
		callback.onTemplateItemSelected(templateTypes.get(position));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_layout:
			hideKeyboard();
			callback.exitTemplate();
			break;
		case R.id.search_layout:
			// Only the title bars change here; the type list stays as it was.
			nomalTitleLayout.setVisibility(View.GONE);
			searchTitleLayout.setVisibility(View.VISIBLE);
			keyEdit.requestFocus();
			break;
		case R.id.search_back_layout:
			hideKeyboard();
			// Clearing the keyword makes the next search bar start empty; the list is not reset.
			keyEdit.setText("");
			searchTitleLayout.setVisibility(View.GONE);
			nomalTitleLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.search2_layout:
			search();
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Both the search and done keyboard actions run the search, whichever action the field's
		// IME options declare. Any other action returns false and gets default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_DONE) {
			search();
			return true;
		}
		return false;
	}

	private void search() {
		hideKeyboard();
		// The keyword is trimmed and may be empty; how an empty keyword is treated is left to the
		// callback.
		callback.searchTemplate(keyEdit.getText().toString().trim());
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses keyEdit's window token, so the keyboard is hidden whichever view in the window
			// opened it.
			imm.hideSoftInputFromWindow(keyEdit.getWindowToken(), 0);
		}
	}

}
