/*
 * A screen that sends a text as an SMS to a list of recipients, each shown as a chip in a
 * FlowLayout and mirrored by an EditBean in data. Recipients come from the "shareTarget" extra,
 * from typed text ending in a space, from tapping a suggestion, or from the contact picker's
 * result. Suggestions come from phone and SIM contacts, which are loaded on a background task,
 * normalized, given pinyin sort letters, sorted, and then filtered as the user types. A backspace
 * on an empty input first highlights the last chip and then removes it. share() collects all the
 * numbers and sends them through ApiClient, and MyHandler reports the outcome.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.SortContactModel;
import com.valvalio.ec.unidesk.jt.models.http.SmsSendResult;
import com.valvalio.ec.unidesk.jt.models.http.param.SmsParam;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.BaseActivity;
import com.valvalio.ec.unidesk.jt.ui.adapter.InstanceContactAdapter;
import com.valvalio.ec.unidesk.jt.ui.widget.FlowLayout;
import com.valvalio.ec.unidesk.jt.utils.CharacterParser;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.PinyinComparator;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareActivity extends BaseActivity {
	public static final String TAG = "ShareActivity";
	/**
	 * Used both as the picker's request code and as the result code the picker must return.
	 */
	public static final int PICK_CONTACT = 10001;
	/**
	 * The message `what` under which the SMS send result reaches MyHandler.
	 */
	public static final int SEND_SMS = 10002;

	private EditText shareContent;
	/**
	 * Goes up in add and down on each removal.
	 */
	private int count = 0;
	private FlowLayout contactArea;
	/**
	 * Set to true after the first backspace highlights the last chip, so the next backspace
	 * removes it.
	 */
	boolean delMode = false;
	private EditText contactText;
	/**
	 * One EditBean per chip, kept in insertion order and matched to its chip through the view
	 * field.
	 */
	private List<EditBean> data;

	public void back(View view) {
		onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void initView()
	{
		setContentView(R.layout.share);
		// 特殊处理，设置返回键选中效果
		final LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
		final ImageView backImg = (ImageView) findViewById(R.id.back_img);
		// Swaps the back image on press and release, and returns false so the normal click
		// handling still runs.
		backLayout.setOnTouchListener(new View.OnTouchListener() {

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
					// During a move, restores the normal image once the layout no longer reports
					// being pressed.
					if (!backLayout.isPressed()) {
						backImg.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.back_button));
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		contactText = (EditText) findViewById(R.id.contact);
		handler = new MyHandler();
		shareContent = (EditText) findViewById(R.id.share_content);
		data = new ArrayList<EditBean>();
		contactArea = (FlowLayout) findViewById(R.id.contact_area);
		Intent intent = getIntent();
		String targetStr = intent.getStringExtra("shareTarget");
		if (targetStr != null && !targetStr.equals("")) {
			try {
				// "a;b" gives two chips, each using the text as both name and number. An empty
				// middle segment, as in "a;;b", still adds an empty chip.
				String[] contacts = targetStr.split(";");
				int len = contacts.length;
				for (int i = 0; i < len; i++) {
					add(contacts[i], contacts[i]);
				}
			} catch (Exception e) {}
		}
		String contentStr = intent.getStringExtra("shareContent");
		if (contentStr != null && !contentStr.equals("")) {
			shareContent.setText(contentStr);
		} else {
			// With no user name known, the default text drops the sender prefix.
			if (StringUtils.isEmpty(application.userName)) {
				shareContent.setText("向您推荐"+getString(R.string.app_name)+"，客户端下载地址:"+getString(R.string.share_apk_url));
			} else {
				shareContent.setText(application.userName+"向您推荐"+getString(R.string.app_name)+"，客户端下载地址:"+getString(R.string.share_apk_url));
			}
		}

		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		sourceDateList = new ArrayList<SortContactModel>();
		contactLayout = findViewById(R.id.contact_layout);

		contactListView = (ListView) findViewById(R.id.instance_contact_list);

		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's current, possibly filtered, list, not
				// sourceDateList.
				SortContactModel m = adapter.list.get(position);
				add(m.name, m.number);

				contactText.setText("");

				contactListView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void initData() {
		contactText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty input hides the suggestions. The setText("") calls below also land
				// here.
				if (s == null || s.toString().length() < 1) {
					contactListView.setVisibility(View.GONE);
					return;
				}
				// 以空格结尾时把已输入的内容作为一个联系人添加
				if (" ".equals(s.toString().substring(s.toString().length()-1)) &&
						!StringUtils.isEmpty(contactText.getText().toString().trim())) {
					add(contactText.getText().toString().trim(), contactText.getText().toString().trim());
					contactText.setText("");
					contactListView.setVisibility(View.GONE);
				}
				// Filtering waits for the contact load, because adapter stays null until
				// onPostExecute creates it.
				if (isLoadedContact && !StringUtils.isEmpty(contactText.getText().toString())) {
                	int filterCount = filterData(s.toString());
                	if (filterCount == 0) {
                		contactListView.setVisibility(View.GONE);
                	} else {
                		contactListView.setVisibility(View.VISIBLE);
                	}
                }
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(android.text.Editable arg0) {
				
			}
		});
		
		new GetContactTask().execute("");
	}

	private static final String[] PHONES_PROJECTION = new String[] {
		android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
		android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
		android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID
	};
	
	private ListView contactListView;
	private boolean isLoadedContact;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private List<SortContactModel> sourceDateList;
	private InstanceContactAdapter adapter;
	View contactLayout;
	
	private void getLocalContact() {
		ContentResolver cr = getContentResolver();
		Cursor cursor = null;

		try {
			// Each phone number is its own row, so a contact with two numbers yields two entries.
			cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null );
		
			while (cursor.moveToNext()) {
				SortContactModel cci = new SortContactModel();
				cci.name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				cci.number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				cci.number = getNumber(cci.number);
				if (StringUtils.isEmpty(cci.name)) {
					cci.name = cci.number;
				}
				
				// Duplicates are skipped by contains, which depends on SortContactModel's equals.
				if (!sourceDateList.contains(cci)) {
					sourceDateList.add(cci);
				}
				cci = null;
			}
	    } catch (Exception e) {
	    	
	    } finally {
	    	// Any exception ends the loop early and keeps what was read so far. The cursor is
	    	// closed either way.
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    }
	}
	
	private static final String[] SIM_PHONES_PROJECTION = new String[] {"name", "number"};

    /**
     * Reads name and number rows from a SIM provider URI. A null cursor or an exception leaves
     * sourceDateList unchanged.
     */
    private void getSimContact(String uriString){
    	Cursor cursor = null;
    	try {

			Intent intent = new Intent();
			intent.setData(Uri.parse(uriString));
			Uri uri = intent.getData();
			cursor = getContentResolver().query(uri, SIM_PHONES_PROJECTION,null, null, null);
			if (cursor != null) {
				int nameFieldColumnIndex;
				int numberFieldColumnIndex;
				while (cursor.moveToNext()) {
					SortContactModel sci = new SortContactModel();
					nameFieldColumnIndex = cursor.getColumnIndex("name");
					sci.name = cursor.getString(nameFieldColumnIndex);
					numberFieldColumnIndex = cursor.getColumnIndex("number");
					sci.number = cursor.getString(numberFieldColumnIndex);
					sci.number = getNumber(sci.number);
					
					if (StringUtils.isEmpty(sci.name)) {
						sci.name = sci.number;
					}
					if (!sourceDateList.contains(sci)) {
						sourceDateList.add(sci);
					}
					sci = null;
				}
			}
        }catch (Exception e) {
        	
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
    }

    /**
     * Removes dashes and spaces, then strips a leading "+86" or "86". For example "+86
     * 10-1234-5678" becomes "+861012345678" and then "1012345678". A null input returns "".
     */
    public static String getNumber(String num2) {
    	String num = "";
		if (num2 != null) {
			num2 = num2.replaceAll("-", " ");
			num = num2.replaceAll(" ", "");
			
			if(num.startsWith("+86")){
				num = num.substring(3);
			}
			else if(num.startsWith("86")){
				num = num.substring(2);
			}
			else if(num.startsWith("86")){
				num = num.substring(2);
			}
		}

		return num;
	}
	
	private class GetContactTask extends
			AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		public String doInBackground(String... params) {
			// Runs off the UI thread and fills sourceDateList from the phone and both SIM URIs,
			// one after another.
			getLocalContact();
			getSimContact("content://icc/adn");
			getSimContact("content://sim/adn");
			return "";
		}

		@Override
		public void onPostExecute(String Re) {
			// Runs on the UI thread, replaces the list with copies that carry sort letters, and
			// sorts them by pinyin.
			sourceDateList = filledData(sourceDateList);
            Collections.sort(sourceDateList, pinyinComparator);
            
            adapter = new InstanceContactAdapter(ShareActivity.this, sourceDateList);
			contactListView.setAdapter(adapter);
			// From now on, onTextChanged may filter through the adapter.
			isLoadedContact = true;
		}

	}
	
	/**
     * 为ListView填充数据
     * @param models
     * @return
     */
    private List<SortContactModel> filledData(List<SortContactModel> models){
        List<SortContactModel> mSortList = new ArrayList<SortContactModel>();
        
        for(int i=0; i<models.size(); i++){
        	SortContactModel sortModel = new SortContactModel();
        	// Builds a new model holding name and number, so the originals are not changed.
        	sortModel.name = models.get(i).name;
        	sortModel.number = models.get(i).number;
            //汉字转换成拼音
            String pinyin = characterParser.getSelling(models.get(i).name);
            // An empty pinyin string gives an empty sortString. Names whose pinyin does not
            // start with A to Z are grouped under "#".
            String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";
            
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
            	// A name whose pinyin is "zhang" gets "Z". Any other first character is grouped
            	// under "#".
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
	 * @param filterStr
	 */
	private int filterData(String filterStr) {
		List<SortContactModel> filterDateList = new ArrayList<SortContactModel>();
		
		if (TextUtils.isEmpty(filterStr)) {
			// An empty filter uses sourceDateList itself, so the sort below reorders the full list
			// in place.
			filterDateList = sourceDateList;
		} else {
			filterDateList.clear();
			for (SortContactModel sortModel : sourceDateList) {
				String name = sortModel.name;
				// Matches a substring of the name, a prefix of the lowercased pinyin (typing "zh"
				// finds names read "zhang…"), or a substring of the number.
				if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString().toLowerCase()) 
						|| sortModel.number.indexOf(filterStr.toString()) != -1) {	// 还可以根据号码模糊搜索
					filterDateList.add(sortModel);
				}
			}
		}
		
		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
		
		// The caller shows the suggestion list only when this count is non-zero.
		return filterDateList.size();
	}
	
	/**
	 * Inflates one chip view from item_editable and holds its title and delete text views.
	 */
	class Editable {

		public TextView title;
		public TextView delete;

		public View v;

		Context context;
		
		public Editable(Context context) {
			this.context = context;
			init();
		}

		private void init() {
			LayoutInflater mLayoutInflater = LayoutInflater.from(context);
			v = mLayoutInflater.inflate(R.layout.item_editable, null);
			title = (TextView) v.findViewById(R.id.title);
			delete = (TextView) v.findViewById(R.id.delete);
		}
	}

	/**
	 * Links a chip's view to the name and number sent in share(). add always sets cell to "000".
	 */
	class EditBean {
		public String name;
		public String number;
		public String cell;
		public View view;

		public EditBean(String name, String number, String cell, View view) {
			this.name = name;
			this.number = number;
			this.cell = cell;
			this.view = view;
		}
	}
	
	private class MyHandler extends CommonHandler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what)
			{
			case SEND_SMS:
				SmsSendResult result = (SmsSendResult)msg.obj;
				if(result != null) {
					// Any failed number in the result is reported as a failed share. So is a null
					// result.
					if (result.failAccNbrs != null && result.failAccNbrs.size() > 0) {
						CommonUtil.showMessage(ctx, "分享失败");
				    } else {
				    	CommonUtil.showMessage(ctx, "分享成功");
				    }
				} else {
					CommonUtil.showMessage(ctx, "分享失败");
				}
				break;
			}
		}
	}

	public void add(String title, String number) {
		// Chips are inserted at n - 1, just before the FlowLayout's last child, which therefore
		// stays at the end.
		int n = contactArea.getChildCount();
		Editable ea = new Editable(this);

		ea.title.setText(title);
		// Tapping a chip removes it, together with its EditBean.
		ea.v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete(v);
			}
		});
		
		data.add(new EditBean(title, number, "000", ea.v));
		contactArea.addView(ea.v, n - 1);
		count++;
	}

	public void delete(View v) {

		EditBean removeItem = null;
		// Finds the EditBean whose view is this chip, so the chip and its data leave together.
		for (EditBean b : data) {
			if (v.equals(b.view)) {
				removeItem = b;
			}
		}
		
		if (removeItem != null) {
			data.remove(removeItem);
		}
		
		Log.d(TAG, "del element:" + v.toString());

		// The count is lowered and the view removed even if no matching bean was found.
		count--;
		contactArea.removeView(v);

	}

	public void delete() {
		String content = contactText.getText().toString();
		Log.d(TAG, "Now content is:" + content);
		Log.d(TAG, "Now content lenght is:" + content.length());

		int flSize = contactArea.getChildCount();

		// Acts only when at least one chip sits before the last child and the input is empty.
		if (flSize > 1) {
			if ("".equals(content)) {
				
				if (delMode) {
					
					delMode = false;
					Log.d(TAG, "Now delete the last item.");

					// 删除最后的一个view
					contactArea.removeViewAt(flSize - 2);
					count--;
					
					if (data.size() > 0) {
						data.remove(data.size() - 1);
					}

				} else {
					// First backspace: marks the last chip with the focus background instead of
					// deleting it.
					contactArea.getChildAt(flSize - 2).setBackgroundResource(R.drawable.contact_edit_focus_rect_bg);
					delMode = true;
				}
			}
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case android.view.KeyEvent.KEYCODE_DEL:
			// The key is still passed to super after the chip handling.
			delete();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void pickContact(View view) {
		jumpToPage(ContactsPickActivity.class, null, true, PICK_CONTACT, false);  
	}

	public void share(View view) {
		ArrayList<String> accNrs = new ArrayList<String>();
		// Any text typed but not yet turned into a chip is also sent, with its spaces removed.
		String content = contactText.getText().toString().replaceAll(" ", "");
		if (!StringUtils.isEmpty(content)) {
			accNrs.add(content);
		}
		
		for (EditBean contact : data) {
			// Every chip's number is added, with its spaces removed.
			accNrs.add(contact.number.replaceAll(" ", ""));
		}

		if (accNrs.size() > 0) {
			CommonUtil.showCommonProgressDialog(this, handler, "分享", true);
	        SmsParam param = new SmsParam(accNrs, shareContent.getText().toString(), application.areaCode);
			// The response comes back to MyHandler under SEND_SMS.
			ApiClient.sendSMS(handler, SEND_SMS, param, getString(R.string.UNIDESK_ACTION_SMS_SEND));
		} else {
			CommonUtil.showMessage(ctx, "请输入号码！");	
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
		switch(reqCode) {
		case PICK_CONTACT:
			// The picker reports success with PICK_CONTACT as its result code, not RESULT_OK.
			if (resultCode == PICK_CONTACT) {
				Bundle bundle = data.getExtras();
				if(bundle.containsKey("picked_contacts")) {
					ArrayList<SortContactModel> pickedContacts = (ArrayList<SortContactModel>) bundle.getSerializable("picked_contacts");
					for (SortContactModel contact : pickedContacts) {
						// Each picked contact becomes a chip through add, just like a typed
						// number.
						add(contact.name, contact.number);
					}
				}
			}
			break;
		}
	}
}
