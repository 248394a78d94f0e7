/*
 * Lets the user pick phone contacts from a searchable, letter-indexed list and returns the picked
 * ones to the caller. initView wires the views and listeners, then initData starts GetContactTask.
 * That task reads the device phonebook and two SIM contact providers into sourceDateList on a
 * background thread, then on the main thread rebuilds the list with sort letters, sorts it and
 * creates the adapter. Typing in the filter box narrows and re-sorts the adapter's list, and
 * tapping an item toggles isChecked and updates the confirm button. confirmPick returns every
 * checked entry of sourceDateList under "picked_contacts" with result code PICKED_RESULT.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.SortContactModel;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.adapter.SortContactAdapter;
import com.valvalio.ec.unidesk.jt.ui.widget.ClearEditText;
import com.valvalio.ec.unidesk.jt.ui.widget.SideBar;
import com.valvalio.ec.unidesk.jt.utils.CharacterParser;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.PinyinComparator;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 联系人选择界面
 */
public class ContactsPickActivity extends BaseActivity {

	public static final String TAG = "ContactsPickActivity";

	// 通讯录信息选择器，前两为名称和号码，最后为id
	private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };
	// Sim卡联系人信息选择器
	private static final String[] SIM_PHONES_PROJECTION = new String[] { "name", "number" };

	/**
	 * Result code that confirmPick passes to setResult together with the picked_contacts extra.
	 */
	public static final int PICKED_RESULT = 10001;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;

	/**
	 * Assigned only in GetContactTask.onPostExecute; the side bar, item click and filter listeners
	 * all dereference it, so they expect the contact load to have finished.
	 */
	private SortContactAdapter adapter;

	private ClearEditText mClearEditText;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	private SideBar sideBar;
	private TextView dialog;
	private ListView sortListView;

	private Button confirmBtn;

	/**
	 * 原始数据
	 */
	private List<SortContactModel> sourceDateList;

	@Override
	public void initView() {
		setContentView(R.layout.contacts_pick);
		final LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
		final ImageView backImg = (ImageView) findViewById(R.id.back_img);
		// Shows the pressed back drawable on touch down and restores the normal one on release, or
		// on a move once the layout is no longer pressed. Returning false leaves the event
		// unconsumed, so the layout's own click handling still runs.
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

		confirmBtn = (Button) findViewById(R.id.confirm_pick);

		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// -1 means no contact starts with that letter, so the list is left where it is.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.contact_list);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 切换选中状态，有选中项时才可确认
				SortContactModel m = adapter.list.get(position);
				m.isChecked = !m.isChecked;
				adapter.notifyDataSetChanged();
				// The button is disabled first and re-enabled only if some entry in the adapter's
				// current list is still checked, so unchecking the last one disables it again.
				confirmBtn.setEnabled(false);
				confirmBtn.setTextColor(Color.parseColor("#c3c3c3"));
				for (SortContactModel scm : adapter.list) {
					if (scm.isChecked) {
						confirmBtn.setEnabled(true);
						confirmBtn.setTextColor(Color.parseColor("#333333"));
						break;
					}
				}
			}
		});

		// Filled by the background loaders, then replaced in onPostExecute by the copies that
		// filledData returns.
		sourceDateList = new ArrayList<SortContactModel>();

		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void initData() {
		// The string argument is ignored by doInBackground.
		new GetContactTask().execute("");
	}

	/**
	 * Builds a fresh model per entry carrying only name, number and sortLetters; isChecked and any
	 * other input fields are not copied. sortLetters is the uppercased first character of
	 * getSelling(name) when that is A–Z, otherwise "#". For example, if getSelling returns
	 * "zhangsan" the letter is "Z", and a result starting with a digit gives "#".
	 */
	private List<SortContactModel> filledData(List<SortContactModel> models) {
		List<SortContactModel> mSortList = new ArrayList<SortContactModel>();

		for (int i = 0; i < models.size(); i++) {
			SortContactModel sortModel = new SortContactModel();
			sortModel.name = models.get(i).name;
			sortModel.number = models.get(i).number;

			// 汉字转换成拼音
			String selling = characterParser.getSelling(models.get(i).name);
			// An empty getSelling result gives an empty sortString, which fails the regex and
			// falls through to "#".
			String sortString = selling.length() > 0 ? selling.substring(0, 1).toUpperCase() : "";
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.sortLetters = sortString.toUpperCase();
			} else {
				sortModel.sortLetters = "#";
			}
			mSortList.add(sortModel);
		}
		return mSortList;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<SortContactModel> filterDateList = new ArrayList<SortContactModel>();

		// An empty filter reuses sourceDateList itself, so the sort below reorders the source list
		// in place; any other text builds a new list.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = sourceDateList;
		} else {
			filterDateList.clear();
			for (SortContactModel sortModel : sourceDateList) {
				String name = sortModel.name;
				// A contact matches when the raw name contains the text, when getSelling(name)
				// starts with the lower-cased text, or when the number contains the text. For
				// example, typing "138" keeps every number containing 138.
				if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString().toLowerCase()) || sortModel.number.indexOf(filterStr.toString()) != -1) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		// The entries are the same objects as in sourceDateList, so isChecked toggled in a
		// filtered view is still seen by confirmPick.
		adapter.updateListView(filterDateList);
	}

	// 得到手机通讯录联系人信息
	private void getLocalContact() {
		// Reads every phone row, so a contact with several numbers yields one model per number.
		// Each number is normalised by getNumber, and an empty name falls back to the number.
		// Duplicates are decided by contains, which uses SortContactModel.equals.
		ContentResolver cr = getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
			while (cursor.moveToNext()) {
				SortContactModel cci = new SortContactModel();
				cci.name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				cci.number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				cci.number = getNumber(cci.number);
				if (StringUtils.isEmpty(cci.name)) {
					cci.name = cci.number;
				}
				if (!sourceDateList.contains(cci)) {
					sourceDateList.add(cci);
				}
			}
		} catch (Exception e) {
		} finally {
			// The cursor is closed whether the loop finished or an exception was swallowed; a null
			// cursor from query ends up in the empty catch with nothing added.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// 得到手机SIM卡联系人人信息
	private void getSimContact(String uriStr) {
		Cursor cursor = null;
		try {
			// The string is wrapped in an Intent only to be parsed back into a Uri. A provider
			// that is absent gives a null cursor or an exception, and in either case this call
			// adds nothing.
			Intent intent = new Intent();
			intent.setData(Uri.parse(uriStr));
			Uri uri = intent.getData();
			// 获得SIM卡联系人信息
			cursor = getContentResolver().query(uri, SIM_PHONES_PROJECTION, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					SortContactModel sci = new SortContactModel();

					int nameFieldColumnIndex = cursor.getColumnIndex("name");

					sci.name = cursor.getString(nameFieldColumnIndex);

					int numberFieldColumnIndex = cursor.getColumnIndex("number");
					sci.number = cursor.getString(numberFieldColumnIndex);
					sci.number = getNumber(sci.number);
					if (StringUtils.isEmpty(sci.name)) {
						sci.name = sci.number;
					}
					if (!sourceDateList.contains(sci)) {
						sourceDateList.add(sci);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// 获取电话号码
	public static String getNumber(String rawNumber) {
		if (rawNumber != null) {
			String num = rawNumber.replaceAll("-", "");
			if (num.startsWith("+86")){
				num = num.substring(3);
			} else if (num.startsWith("86")){
				num = num.substring(2);
			} else if (num.startsWith("86")){
				num = num.substring(2);
			}
			return num;
		} else {
			return "";
		}
	}

	/**
	 * 是否是用户号码
	 * 
	 * @param num
	 * @return
	 */
	public static boolean isUserNumber(String num) {
		boolean re = false;
		if (num.length() >= 11) {
			if (num.startsWith("1")) {
				re = true;
			}
		}
		return re;
	}

	public void back(View view) {
		onBackPressed();
	}

	/**
	 * Collects from sourceDateList rather than the filtered adapter list, so contacts checked
	 * earlier but hidden by the current filter are still returned.
	 */
	public void confirmPick(View view) {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		ArrayList<SortContactModel> pickedContacts = new ArrayList<SortContactModel>();
		for (SortContactModel contact : sourceDateList) {
			if (contact.isChecked) {
				pickedContacts.add(contact);
			}
		}
		data.putSerializable("picked_contacts", pickedContacts);
		intent.putExtras(data);
		setResult(PICKED_RESULT, intent);
		finish();
	}

	/**
	 * Finishes without calling setResult, so the caller receives the default cancelled result and
	 * no extras.
	 */
	public void canclePick(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * onPreExecute shows a progress dialog, doInBackground fills sourceDateList off the UI thread,
	 * and onPostExecute closes the dialog and builds the adapter; the String params and result
	 * carry no data.
	 */
	private class GetContactTask extends AsyncTask<String, String, String> {

		/**
		 * 在doInBackground(Params...)之前被调用
		 */
		@Override
		protected void onPreExecute() {
			CommonUtil.showCommonProgressDialog(ContactsPickActivity.this, handler, "加载通讯录", true);
		}

		/**
		 * 在onPreExecute()之后立即执行，后台线程，在后台运行
		 */
		@Override
		public String doInBackground(String... params) {
			// Phonebook contacts are read first, so a SIM entry equal to one already loaded is
			// skipped by the contains check.
			getLocalContact();// 获取手机通讯录
			getSimContact("content://icc/adn");
			getSimContact("content://sim/adn");
			return "";
		}

		/**
		 * doInBackground(Params…)完成处理后，将返回值传给onPostExecute()
		 */
		@Override
		public void onPostExecute(String result) {
			CommonUtil.closeCommonProgressDialog();

			// Replaces the loaded list with the copies carrying sortLetters; the originally loaded
			// objects are dropped.
			sourceDateList = filledData(sourceDateList);
			// 根据a-z进行排序源数据
			Collections.sort(sourceDateList, pinyinComparator);
			// The adapter is given sourceDateList itself; filterData later hands it other lists
			// without replacing the source.
			adapter = new SortContactAdapter(ContactsPickActivity.this, sourceDateList);
			sortListView.setAdapter(adapter);
		}
	}
}
