/*
 * Reads an identity card through a Bluetooth reader and shows its fields. On Android 6.0 and later
 * it first asks for coarse location permission. It then checks that Bluetooth exists and is on,
 * and only then builds the reader dialog with the adapter. connectBt registers a receiver that
 * hands discovered unbonded devices to that dialog and then shows it. reTestDeviceClick runs a
 * card read on a worker thread, and refreshUI fills the text views and photo from a JSON string.
 * Every cancel path stores a result intent with a "msg" extra, and onDestroy disconnects each
 * reader client the dialog holds.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.tool.IdCardInfo;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardReader_BT extends Activity{
	private static String TAG = IDCardReader_BT.class.getSimpleName();
	//广播接收
	BluetoothReceiver bluetoothReceiver;//广播接收
	//上下文
	private Context mContext;
	//通信意图
	private Intent mIntent;
	//对话框
	private IDCardReader_BT_Dialog mDialog;
	//蓝牙适配器
	private BluetoothAdapter mBtAdapter;
	//当前设备
	private BluetoothDevice mCurrentDevice = null;
	//用来存放需要连接的蓝牙设备
    private List<BluetoothDevice> mList_PairedDevice = new ArrayList<BluetoothDevice>();
    //用来存放新找到的蓝牙设备
    private List<BluetoothDevice> mList_NewDevice = new ArrayList<BluetoothDevice>();
    //蓝牙是否支持布尔值
    private boolean ISBTBE = false;
    //蓝牙是否打开布尔值
    private boolean ISBTENABLE = false;
    
	/**
	 * Requested with code 100; onRequestPermissionsResult looks only at the first grant result,
	 * which belongs to this single entry.
	 */
	@SuppressLint("InlinedApi") 
	private String[] PERMISSIONS = { android.Manifest.permission.ACCESS_COARSE_LOCATION };
	//返回
	private RelativeLayout rl_back;
	//设备名称
	private TextView tvDeviceName;
	//设备状态
	private TextView tvDeviceStatus;
	//姓名
	private TextView tvName;
	//性别
	private TextView tvSex;
	//民族
	private TextView tvNation;
	//出生年月日
	private TextView tvBornDay;
	//证件地址
	private TextView tvCertAddress;
	//证件号码
	private TextView tvCertNumber;
	//证件机构
	private TextView tvCertOrg;
	//有效期开始时间
	private TextView tvEffDate;
	//有效期结束时间
	private TextView tvExpDate;
	//照片
	private ImageView ivPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		//加载视图
		setContentView(R.layout.activity_idcardreader_bt);
		//初始化界面UI
		initView();
		// On API 23 and later initData waits for the permission: checkPermission calls it at once
		// when already granted, otherwise onRequestPermissionsResult does. initListener runs in
		// every case, so the back control works even if Bluetooth never initialises.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//6.0检查权限
			checkPermission();
		}else{
			//初始化数据
			initData();	
		}
		//初始化监听事件
		initListener();
	}
		
	/**
	 * 初始化界面UI
	 */
	private void initView(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
		tvDeviceStatus = (TextView) findViewById(R.id.tvDeviceStatus);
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
	}
	
	/**
	 * 初始化数据
	 * 初始化蓝牙适配器，判断是否支持蓝牙，是否打开
	 */
	private void initData() {
        // getDefaultAdapter returns null on hardware without Bluetooth; ISBTBE then stays false,
        // and connectBt and reTestDeviceClick refuse to go on.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBtAdapter == null){
        	setResultWithMsg(RESULT_CANCELED,"设备不支持蓝牙,请选择其它证件扫描.");
        }else{
        	ISBTBE = true;
    		if (!mBtAdapter.isEnabled()) {
    			//蓝牙开关总电源是否打开
    			Intent enable_intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    			enable_intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 30);
    			// The enable prompt's result comes back to onActivityResult under code 100, which
    			// re-runs initData once the user accepts.
    			startActivityForResult(enable_intent, 100);
    			// The cancel result is stored now, so leaving before the user accepts still
    			// reports why; it also makes mIntent non-null.
    			setResultWithMsg(RESULT_CANCELED,"蓝牙未打开");
    		}else{
    			ISBTENABLE = true;
    			// The dialog exists only when Bluetooth was already on, so mDialog stays null
    			// otherwise; the ISBTENABLE checks keep callers from using it.
    			mDialog = new IDCardReader_BT_Dialog(mContext, mBtAdapter);
    		}
        }
	}
	
	/**
	 * 蓝牙状态初始化
	 */
	public void bluetoothStatueOpenInit(){
		// Dropping the old receiver first means repeated connectBt taps never leave two receivers
		// registered.
		if (bluetoothReceiver != null) {
			unregisterReceiver(bluetoothReceiver);
			bluetoothReceiver = null;
		}
		//蓝牙广播意图过滤器
		IntentFilter intentFilter = new IntentFilter();
		//找到设备的广播
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);  
		//绑定状态
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		//搜索结束的广播
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		//实例化广播接收者
		bluetoothReceiver = new BluetoothReceiver(mContext,mDialog);
		//注册广播
		registerReceiver(bluetoothReceiver, intentFilter);
	}
	
	/**
	 * 初始化监听事件
	 */
	private void initListener(){
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty message marks a plain user exit rather than a Bluetooth failure.
				setResultWithMsg(RESULT_CANCELED, "");
				finish();
			}
		});
	}
	
	/**
	 * 连接设备
	 * @param v
	 */
	public void connectBt(View v) {
		if (!ISBTBE) {
			setResultWithMsg(RESULT_CANCELED, "设备不支持蓝牙,请选择其它证件扫描.");
			return;
		}
		if (!ISBTENABLE) {
			setResultWithMsg(RESULT_CANCELED, "蓝牙未打开");
			return;
		}
		// The receiver is registered before the dialog appears, so no discovery broadcast raised
		// from the dialog is missed.
		bluetoothStatueOpenInit();
		mDialog.show();
	}
	
	/**
	 * 开始读卡器检测
	 * 
	 * @param v
	 */
	public void reTestDeviceClick(View v) {
		if (!ISBTBE) {
			setResultWithMsg(RESULT_CANCELED, "设备不支持蓝牙,请选择其它证件扫描.");
			return;
		}
		if (!ISBTENABLE) {
			setResultWithMsg(RESULT_CANCELED, "蓝牙未打开");
			return;
		}
		// mCurrentDevice stays null until setCurrentDevice receives a device.
		if(mCurrentDevice == null){
			CommonUtil.showMessage(mContext, "蓝牙未连接");
			return;
		}
		CommonUtil.showComonProgressDialog_withMsg(mContext, "读卡中...");
		// A new thread starts on each tap, so the blocking read stays off the UI thread; a second
		// tap before the first read returns starts another thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null) {
					mDialog.readCard(0);
				}
			}
		}).start();
	}
	
	public void pageSure(View v) {
		// mIntent stays null until setResultWithMsg first runs, so this button finishes only once
		// some result has been stored.
		if (mIntent == null) {
			CommonUtil.showMessage(mContext, "读卡中，请稍后");
		}else{
			finish();
		}
	}
	
	public void setCurrentDevice(BluetoothDevice device){
		mCurrentDevice = device;
		// A null device resets both labels to "无".
		if(device == null){
			tvDeviceName.setText("无");
			tvDeviceStatus.setText("无");
		}else{
			tvDeviceName.setText(device.getName());
			tvDeviceStatus.setText("已连接");
		}
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		setResultWithMsg(RESULT_CANCELED, "");
		super.onBackPressed();
	}
	
	/**
	 * 刷新界面
	 * @param result
	 */
	public void refreshUI(String result) {
		try {
			new JSONObject(result);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Gson maps the JSON onto IdCardInfo; malformed JSON is logged and leaves idcardinfo null,
		// and a null or empty string also yields null, so the views keep their old values.
		Gson gson = new Gson();
		IdCardInfo idcardinfo = null;
		try {
			idcardinfo = gson.fromJson(result, IdCardInfo.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (idcardinfo == null) {
			return;
		}
		tvName.setText(idcardinfo.getPartyName());
		// Gender code "1" shows "男" and "2" shows "女"; any other code leaves tvSex unchanged.
		if ("1".equals(idcardinfo.getGender())) {
			tvSex.setText("男");
		}else if("2".equals(idcardinfo.getGender())){
			tvSex.setText("女");
		}
		tvNation.setText(idcardinfo.getNation());
		tvBornDay.setText(idcardinfo.getBornDay());
		tvCertAddress.setText(idcardinfo.getCertAddress());
		tvCertNumber.setText(idcardinfo.getCertNumber());
		tvCertOrg.setText(idcardinfo.getCertOrg());
		tvEffDate.setText(idcardinfo.getEffDate());
		tvExpDate.setText(idcardinfo.getExpDate());
		// A photo that fails to decode leaves the previous image in place.
		Bitmap bm = StringToPic(idcardinfo.getIdentityPic());
		if (bm != null) {
			ivPhone.setImageBitmap(bm);
		}
	}
	
	/**
	 * base64转图片
	 * @param string
	 * @return
	 */
	private Bitmap StringToPic(String string) {
		// 将字符串转换成Bitmap类型
		Bitmap bitmap = null;
		try {
			byte[] bitmapArray;
			// A null string or bad base64 throws inside the try and is caught; bytes that are not
			// an image make decodeByteArray return null, so the caller gets null in each failure
			// case.
			bitmapArray = Base64.decode(string, Base64.NO_WRAP);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Code 100 is the enable-Bluetooth request sent from initData; a refusal leaves the stored
		// "蓝牙未打开" result and the flags unchanged.
		case 100:
			if(resultCode == Activity.RESULT_OK){
				// initData creates the dialog first, so the receiver registered here hands it what
				// discovery finds; connectBt registers it again before that dialog is shown.
				initData();
				bluetoothStatueOpenInit();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver exists only after connectBt or a successful enable request, hence the null
		// check before unregistering.
		if (bluetoothReceiver != null) {
			unregisterReceiver(bluetoothReceiver);
		}
		// Each reader client the dialog may hold is disconnected, so no Bluetooth link outlives
		// the activity; bt_reader is also cleared.
		if (mDialog != null) {
			if (mDialog.nmgyaClient != null) {
				mDialog.nmgyaClient.disconnectBt();
			}
			if (mDialog.jldzClient != null) {
				mDialog.jldzClient.disconnectBt();
			}
			if (mDialog.sesClient != null) {
				mDialog.sesClient.disconnectBt();
			}
			if (mDialog.invsClient != null) {
				mDialog.invsClient.disconnectBt();
			}
			if (mDialog.bt_reader != null) {
				mDialog.bt_reader.disconnectBt();
				mDialog.bt_reader.clear();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Each call replaces mIntent and the activity result, so the last call before finish is what
	 * the caller receives.
	 */
	public void setResultWithMsg(int resultStatus, String data) {
		mIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("msg", data);
		mIntent.putExtras(bundle);
		setResult(resultStatus, mIntent);
	}
	
	private void checkPermission() {
		// An already granted permission goes straight to initData; a denied one is requested
		// first, and initData waits for the answer.
		if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			requestContactsPermissions();
		} else {
			initData();
		}
	}

	private void requestContactsPermissions() {
		// When a rationale is due, an explanation dialog comes first; its cancel button only
		// dismisses, so initData never runs and both Bluetooth flags stay false.
		if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
			AlertDialog.Builder build = new AlertDialog.Builder(mContext);
			build.setTitle("提示");
			build.setMessage("请打开蓝牙权限");
			build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// mContext is this activity, so the cast holds and the answer arrives in
					// onRequestPermissionsResult with code 100.
					ActivityCompat.requestPermissions((IDCardReader_BT) mContext, PERMISSIONS, 100);
				}
			});
			build.create().show();
		} else {
			ActivityCompat.requestPermissions((IDCardReader_BT) mContext, PERMISSIONS, 100);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 100:
			// An empty grantResults, as when the request is interrupted, counts as a denial;
			// finishing then returns the default RESULT_CANCELED with no msg extra.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initData();
			} else {
				finish();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	/**
	 * 广播
	 *
	 */
	public class BluetoothReceiver extends BroadcastReceiver {
		/**
		 * This field is bound once in the constructor and is distinct from the activity's own
		 * mDialog.
		 */
		IDCardReader_BT_Dialog mDialog;
		
		public BluetoothReceiver(Context context,Dialog dialog) {
			// The cast throws ClassCastException if any other Dialog type is passed.
			mDialog = (IDCardReader_BT_Dialog) dialog;
		}
		
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            //找到设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {  
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
                //设备未配对
            	if(device.getBondState() != BluetoothDevice.BOND_BONDED){  
					//接收扫描结果
            		mDialog.addEnableDevice(device);
            	}
            //配对状态  
            }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	int connectState = device.getBondState();
            	switch (connectState) {
            	// 未配对
            	case BluetoothDevice.BOND_NONE:
            		break;
            	// 已配对
            	case BluetoothDevice.BOND_BONDED:
            		break;
            	}
            }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
            	// The end of discovery resets the dialog title and calls setBtnRestEnable(true) on
            	// the dialog.
            	mDialog.setTitle("蓝牙搜索");
            	mDialog.setBtnRestEnable(true);
            }
        }  
    }  
}
