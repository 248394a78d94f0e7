/*
 * Reads an identity card over NFC, shows its fields on screen and hands the card data back to the
 * caller as a JSON string under the result extra "msg". initData checks the NFC adapter and builds
 * a ReaderCallback, and onResume registers it through CloudReaderClient.connect. Each discovered
 * tag is handled on a pool thread: getSignature sets timestamp and signs the request,
 * CloudReadCert reads the card, Des33 decrypts the content and Xml2JsonUtil turns it into JSON.
 * refreshUI then runs on the UI thread. Every outcome, success or failure, stores a result Intent
 * in mIntent, and pageSure uses a non-null mIntent as the sign that a result exists.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.tool.Des33;
import com.valvalio.ec.unidesk.jt.tool.IdCardInfo;
import com.valvalio.ec.unidesk.jt.tool.Xml2JsonUtil;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.vallalor.idcertification.CloudReaderClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IDCardReader_NFC extends Activity {
	private static String TAG = "IDCardReader_NFC";
	private Context mContext;
	private RelativeLayout rl_back;
	private TextView tvName;
	private TextView tvSex;
	private TextView tvNation;
	private TextView tvBornDay;
	private TextView tvCertAddress;
	private TextView tvCertNumber;
	private TextView tvCertOrg;
	private TextView tvEffDate;
	private TextView tvExpDate;
	private ImageView ivPhone;
	private Button btnRest;

	/**
	 * Key passed to Des33.decode1 to decrypt the card content returned by CloudReadCert.
	 */
	String appSecret_3des = "YOUR_3DES_KEY";
	/**
	 * Used only inside the signature hash; it is not passed to CloudReadCert itself.
	 */
	String appSecret = "YOUR_APP_SECRET";
	String appId = "YOUR_APP_ID";
	/**
	 * Overwritten by getSignature just before each read, so the timestamp sent always matches the
	 * one that was hashed.
	 */
	String timestamp = "";
	String nonce = "jfoiiuylkjljpohi";
	String businessExt = "{\"busiSerial\":\"12345\",\"staffCode\":\"110011\",\"channelCode\":\"2001\","
			+ "\"areaCode\":\"020\",\"teminalType\":\"PC\",\"srcSystem\":\"CRM\",\"osType\":\"\","
			+ "\"browserModel\":\"\",\"clientIP\":\"\",\"deviceModel\":\"\",\"deviceSerial\":\"\"}";
	/**
	 * Rebuilt from scratch on every getSignature call, so earlier requests leave nothing behind in
	 * it.
	 */
	StringBuffer sbData = new StringBuffer();
	String signature = "";

	NfcAdapter mNfcAdapter;
	NfcAdapter.ReaderCallback nfcCallBack;
	public PendingIntent pendingIntent;
	private CloudReaderClient reader;
	//线程池
	private ExecutorService pool = Executors.newCachedThreadPool();
	public IntentFilter[] FILTERS = {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),};

	private Intent mIntent = null;
	/**
	 * Written on a pool thread and then read on the UI thread by the posted refreshUI task.
	 */
	private String mIDCardJson = "";

	/**
	 * Begin/end pairs for the three timed stages. A stage that did not run keeps its old values,
	 * so on a first failed read it logs 0.
	 */
	private long beginTime1 = 0;
	private long endTime1 = 0;
	private long beginTime2 = 0;
	private long endTime2 = 0;
	private long beginTime3 = 0;
	private long endTime3 = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_idcardreader_nfc);

		initView();
		initData();
		initListener();
	}

	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tvName = (TextView) findViewById(R.id.tvName);
		tvSex = (TextView) findViewById(R.id.tvSex);
		tvNation = (TextView) findViewById(R.id.tvNation);
		tvBornDay = (TextView) findViewById(R.id.tvBornDay);
		tvCertAddress = (TextView) findViewById(R.id.tvCertAddress);
		tvCertNumber = (TextView) findViewById(R.id.tvCertNumber);
		tvCertOrg = (TextView) findViewById(R.id.tvCertOrg);
		tvEffDate = (TextView) findViewById(R.id.tvEffDate);
		tvExpDate = (TextView) findViewById(R.id.tvExpDate);
		ivPhone = (ImageView) findViewById(R.id.ivPhone);
		btnRest = (Button) findViewById(R.id.btnRest);
	}

	private void initData() {
		// 获取NfcAdapter实例化对象，就是用于检测NFC功能接口。
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Targets this same activity with SINGLE_TOP, so a delivered intent reuses the running
		// instance instead of starting another one.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
		// With no adapter, or with NFC switched off, a cancel result is set but the activity stays
		// open. mIntent is now non-null, so pageSure will close it.
		if (mNfcAdapter == null) {
			CommonUtil.showMessage(mContext, "该设备不支持NFC！");
			mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("msg", "该设备不支持NFC！");
			mIntent.putExtras(bundle);
			setResult(RESULT_CANCELED, mIntent);
		} else if (!mNfcAdapter.isEnabled()) {
			CommonUtil.showMessage(mContext, "请在系统设置中先启用NFC功能");
			mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("msg", "请在系统设置中先启用NFC功能");
			mIntent.putExtras(bundle);
			setResult(RESULT_CANCELED, mIntent);
		} else {
			reader = new CloudReaderClient(this);
			try {
				nfcCallBack = new NfcAdapter.ReaderCallback() {
					public void onTagDiscovered(final Tag tag) {
						// Once a tag arrives, foreground dispatch is turned off for this activity
						// and the callback path handles the read.
						if (tag != null) {
							mNfcAdapter.disableForegroundDispatch((Activity) mContext);
						}
						//run()方法在独立的线程中运行
						pool.execute(new Runnable() {
							public void run() {
								// Must run before CloudReadCert, because it also updates the
								// timestamp field that is passed alongside the signature.
								signature = getSignature();
								beginTime1 = System.currentTimeMillis();
								Map resultMap = reader.CloudReadCert(appId, timestamp, nonce, businessExt, signature, 2, tag);
								endTime1 = System.currentTimeMillis();
								if (resultMap != null) {
									int resultFlag = Integer.valueOf(resultMap.get("resultFlag").toString());
									// A resultFlag of 0 means the read succeeded. Any other value
									// returns the reader's errorMsg as a cancel result.
									if (resultFlag == 0) {
										try {
											beginTime2 = System.currentTimeMillis();
											String IdCodeContent_decryp = Des33.decode1((String) resultMap.get("resultContent"), appSecret_3des);
											endTime2 = System.currentTimeMillis();
											beginTime3 = System.currentTimeMillis();
											String m_XML_json = Xml2JsonUtil.xml2JSON(IdCodeContent_decryp);
											endTime3 = System.currentTimeMillis();
											// refreshUI looks up the key "id_info", so this rename
											// must stay in step with it.
											mIDCardJson = m_XML_json.replace("\"certificate\"", "\"id_info\"");
											mIntent = new Intent();
											Bundle bundle = new Bundle();
											// Re-parsing with JSONObject also validates the
											// converted text. Malformed JSON throws here and ends
											// in the "parse failed" cancel result.
											bundle.putString("msg", new JSONObject(mIDCardJson).toString());
											mIntent.putExtras(bundle);
											setResult(RESULT_OK, mIntent);
											((IDCardReader_NFC) mContext).runOnUiThread(new Runnable() {
												public void run() {
													refreshUI(mIDCardJson);
												}
											});
										} catch (Exception e) {
											mIntent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putString("msg", "身份证信息解析失败");
											mIntent.putExtras(bundle);
											setResult(RESULT_CANCELED, mIntent);
											e.printStackTrace();
										}

									} else {
										mIntent = new Intent();
										Bundle bundle = new Bundle();
										bundle.putString("msg", (String) resultMap.get("errorMsg"));
										mIntent.putExtras(bundle);
										setResult(RESULT_CANCELED, mIntent);
									}
								}
								// 各阶段耗时：读卡、解密、XML转JSON
								Log.e(TAG, "1------" + (endTime1 - beginTime1));
								Log.e(TAG, "2------" + (endTime2 - beginTime2));
								Log.e(TAG, "3------" + (endTime3 - beginTime3));
							}
						});

					}
				};
			} catch (java.lang.NoClassDefFoundError e) {
				mIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("msg", "安卓系统版本过低，请使用android 4.4及以上系统");
				mIntent.putExtras(bundle);
				setResult(RESULT_CANCELED, mIntent);
				e.printStackTrace();
			}
		}
	}

	private void initListener() {
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("msg", "");
				mIntent.putExtras(bundle);
				setResult(RESULT_CANCELED, mIntent);
				IDCardReader_NFC.this.finish();
			}
		});
	}

	/**
	 * Until any read outcome or error has set mIntent, the button only shows a "reading, please
	 * wait" message.
	 */
	public void pageSure(View v) {
		if (mIntent == null) {
			CommonUtil.showMessage(mContext, "读卡中，请稍后");
		} else {
			finish();
		}
	}

	public void reTestDeviceClick(View v) {
	}

	/**
	 * Pulls the "id_info" string out of the JSON and maps it with Gson onto IdCardInfo. Gender "1"
	 * shows 男 and "2" shows 女; any other code leaves the previous text in place.
	 */
	private void refreshUI(String idCardJson) {
		try {
			new JSONObject(idCardJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		IdCardInfo cardInfo = null;
		Gson gson = new Gson();
		try {
			cardInfo = gson.fromJson(new JSONObject(idCardJson).getString("id_info"), IdCardInfo.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If the card cannot be parsed, the screen keeps whatever it showed before.
		if (cardInfo == null) {
			return;
		}
		tvName.setText(cardInfo.getPartyName());
		if ("1".equals(cardInfo.getGender())) {
			tvSex.setText("男");
		} else if ("2".equals(cardInfo.getGender())) {
			tvSex.setText("女");
		}
		tvNation.setText(cardInfo.getNation());
		tvBornDay.setText(cardInfo.getBornDay());
		tvCertAddress.setText(cardInfo.getCertAddress());
		tvCertNumber.setText(cardInfo.getCertNumber());
		tvCertOrg.setText(cardInfo.getCertOrg());
		tvEffDate.setText(cardInfo.getEffDate());
		tvExpDate.setText(cardInfo.getExpDate());
		// An undecodable photo returns null, and the earlier image stays on screen.
		Bitmap bp = StringToPic(cardInfo.getIdentityPic());
		if (bp != null) {
			ivPhone.setImageBitmap(bp);
		}
	}

	/**
	 * Decodes Base64 with NO_WRAP and then into a Bitmap. Any exception yields null, and
	 * BitmapFactory also returns null when the bytes are not an image.
	 */
	private Bitmap StringToPic(String picStr) {
		Bitmap image = null;
		try {
			byte[] buffer = Base64.decode(picStr, Base64.NO_WRAP);
			image = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	@Override
	protected void onResume() {
		// The callback exists only when NFC is present and enabled and the Android version is high
		// enough, so on every other path nothing is registered.
		if (nfcCallBack != null) {
		    reader.connect(2, nfcCallBack);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the reader client and drops the callback together with it.
		if (reader != null) {
		    reader.clear();
			reader = null;
			nfcCallBack = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Overwrites any earlier result, so backing out even after a successful read returns
		// RESULT_CANCELED with an empty msg.
		mIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("msg", "");
		mIntent.putExtras(bundle);
		setResult(RESULT_CANCELED, mIntent);
		super.onBackPressed();
	}
	

	/**
	 * Concatenates appId, appSecret, businessExt, nonce and a fresh millisecond timestamp in that
	 * order, then returns its SHA-1 as 40 lowercase hex characters. Changing the order changes the
	 * signature.
	 */
	private String getSignature() {

		timestamp = System.currentTimeMillis() + "";
		Log.i("timestamp", timestamp);

		sbData = new StringBuffer();
		sbData.append(appId).append(appSecret).append(businessExt).append(nonce).append(timestamp);
		return DigestUtils.shaHex(sbData.toString());
	}

}
