/*
 * Shows a dialog that lists discovered Bluetooth ID-card readers, connects one at a time through
 * the vendor SDK client chosen by the device-name prefix, and reads cards through that client.
 * addEnableDevice builds one row per device and tags its button with name, address, device and row
 * view. Button clicks go through itemDeviceClick to connectBT or disConnectBT, and mCurrentView
 * records the connected button. readCard, the SDK state callbacks, the confirm button and back all
 * read mCurrentView, so readCard only works after a successful connectBT. bootSR data is decoded
 * locally; other vendors' data goes to BTIDCardInfoRequest, whose reply reaches MyHandler before
 * the IDCardReader_BT activity receives it.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.discriminate.Const;
import com.valvalio.ec.unidesk.jt.net.logic.BTIDCardInfoRequest;
import com.valvalio.ec.unidesk.jt.tool.Des33;
import com.valvalio.ec.unidesk.jt.tool.Xml2JsonUtil;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.vallalor.idcertification.BtReaderClient;
import com.telvetor.IClientCallBack;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙连接列表
 */
public class IDCardReader_BT_Dialog extends Dialog{
	/**
	 * Must be an IDCardReader_BT activity: it is cast to Activity and to IDCardReader_BT
	 * throughout, and any other context fails with ClassCastException.
	 */
	private Context mContext;
	private BluetoothAdapter mBTAdapter;
	private LinearLayout  ll_enable_device ;
	private Button btnRest;
	private Button btnSure;
	
	/**
	 * Client for bootSR-prefixed devices; created in connectBT and set back to null in
	 * disConnectBT, so it is non-null only while such a device is connected or being connected.
	 */
	BtReaderClient bt_reader;     //森锐sdk
	/**
	 * Devices already shown as rows; exitDevice compares against it by address so repeated
	 * discovery results for the same device are dropped, and the rescan button clears it.
	 */
	private List<BluetoothDevice> mList_Device = new ArrayList<BluetoothDevice>();
	/**
	 * Holds the bState button of the connected row, not the row itself; its tags id0 to id3 give
	 * name, address, device and row view, and null means nothing is connected.
	 */
	private View mCurrentView = null;//临时记录当前连接的设备View
	String appSecret_3des="YOUR_3DES_KEY";
	String appSecret = "YOUR_APP_SECRET"; // 合作接入渠道密钥
	String appId="YOUR_APP_ID";
	/**
	 * Rewritten by getSignature just before each cloud read, so the value passed to cloudReadCert
	 * is the same one that was hashed.
	 */
	String timestamp="";                   // 毫秒时间戳
	String nonce="jfoiiuylkjljpohi";       // 通信流水
	String businessExt = "{\"busiSerial\":\"12345\",\"staffCode\":\"110011\",\"channelCode\":\"2001\",\"areaCode\":\"020\",\"teminalType\":\"PC\",\"srcSystem\":\"CRM\",\"osType\":\"\",\"browserModel\":\"\",\"clientIP\":\"\",\"deviceModel\":\"\",\"deviceSerial\":\"\"}"; // 业务链条参数 （用来透传一些特殊参数）
	StringBuffer sbData = new StringBuffer();
	String signature="";      // 校验串
	/**
	 * Created with Handler's no-argument constructor, so it posts to the Looper of the thread that
	 * constructs the dialog.
	 */
	private MyHandler myHandler = new MyHandler();
	
	/**
	 * One client per supported prefix; connectBT fills only the field matching the chosen device,
	 * and disConnectBT clears only that field.
	 */
	com.yast.yadrly001.BtReaderClient  nmgyaClient; //内蒙古银安sdk
	com.Evtator.iDRCtLib.BtReaderClient jldzClient; //精伦电子sdk
	com.brilavex.BtReaderClient  sesClient;// 山东神思sdk
	com.telvetor.BtReaderClient  invsClient;  //因纳伟盛
	
	//因纳伟盛
	IClientCallBack invsCallBack = new IClientCallBack(){
		public void onBtState(boolean is_connect) {
			Log.e("因纳伟盛监听", is_connect +"");
			((Activity)mContext).runOnUiThread(new Runnable() {
				
			
				public void run() {
					if (!is_connect) {
						disConnectBT_nomal(mCurrentView);
					}
				}


			});
		}
	};
	

	
	//森锐监听
	BtReaderClient.IClientCallBack srCallBack =  new BtReaderClient.IClientCallBack(){
		public void onBtState(boolean is_connect) {
			Log.e("森锐监听", is_connect +"");
			((Activity)mContext).runOnUiThread(new Runnable() {
				
			
				public void run() {
					if (!is_connect) {
						disConnectBT_nomal(mCurrentView);
					}
				}


			});
		}
	};

	//内蒙古银安		
	com.yast.yadrly001.IClientCallBack nmgyaCallBack = new com.yast.yadrly001.IClientCallBack(){
		public void onBtState(boolean is_connect) {
			Log.e("内蒙古银安监听", is_connect +"");
			((Activity)mContext).runOnUiThread(new Runnable() {
				
			
				public void run() {
					if (!is_connect) {
						disConnectBT_nomal(mCurrentView);
					}
				}


			});
		}
	};	
	
	
	//精伦电子
	com.Evtator.iDRCtLib.IClientCallBack jldzCallBack = new com.Evtator.iDRCtLib.IClientCallBack(){
		public void onBtState(boolean is_connect) {
			Log.e("精伦电子监听", is_connect +"");
			((Activity)mContext).runOnUiThread(new Runnable() {

				
				public void run() {
					if (!is_connect) {
						disConnectBT_nomal(mCurrentView);
					}
				}


			});
		}
	};

			
	
	//山东神思
	com.brilavex.IClientCallBack sesCallBack = new com.brilavex.IClientCallBack(){
		public void onBtState(boolean is_connect) {
			Log.e("山东神思监听", is_connect +"");
			((Activity)mContext).runOnUiThread(new Runnable() {

				
				public void run() {
					if (!is_connect) {
						disConnectBT_nomal(mCurrentView);
					}
				}


			});
		}
	};

	
	/**
	 * The dialog cannot be cancelled by touching outside, so it closes only through the confirm
	 * button or back, and both report the selected device to the activity first.
	 */
	public IDCardReader_BT_Dialog(Context context,BluetoothAdapter blutoothAdapter) {
		super(context);
		
		this.mContext = context;
		this.mBTAdapter = blutoothAdapter;
		this.setCanceledOnTouchOutside(false);
		
		// The content view must be set before initView, because findViewById searches this layout.
		setContentView(R.layout.dialog_device_list);
		initView();
		initListener();
	}
	private void initView() {
		ll_enable_device = (LinearLayout) findViewById(R.id.ll_enable_device);
		btnRest = (Button)findViewById(R.id.btnRest);
		btnSure = (Button)findViewById(R.id.btnSure);
	}
	
	private void initListener() {
		btnRest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// startDiscovery only starts an asynchronous scan; rows appear later as devices
				// are passed to addEnableDevice.
				boolean bool = mBTAdapter.startDiscovery();
				if (!bool)
				{
					CommonUtil.showMessage(mContext, "蓝牙搜索失败，蓝牙资源被占用");
				}
				
				if (mCurrentView != null)
				{
					// The connected device is disconnected before its row is removed, since
					// disConnectBT needs the row's button tags and parent views.
					disConnectBT(mCurrentView);
				}
				ll_enable_device.removeAllViews();
				mList_Device.clear();
				setTitle("搜索设备中...");

				// The button stays disabled until something calls the public
				// setBtnRestEnable(true).
				setBtnRestEnable(false);
			}
		});
		
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the connected BluetoothDevice from tag id2 to the activity, or null when
				// nothing is connected.
				if (mCurrentView != null)
				{
					((IDCardReader_BT)mContext).setCurrentDevice((BluetoothDevice) mCurrentView.getTag(R.id.id2));
				}
				else
				{
					((IDCardReader_BT)mContext).setCurrentDevice(null);
				}
				
				IDCardReader_BT_Dialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Two filters apply: exitDevice rejects null, unnamed, already-listed or unknown devices, then
	 * only the five prefixes that have an SDK client are shown. For example, a name starting with
	 * bootHSDZ passes exitDevice but fails the second test, so it never gets a row.
	 */
	public void addEnableDevice(BluetoothDevice device){
		if (device != null && !exitDevice(device, mList_Device))
		{
			String device_name = device.getName();
			// The trimmed address is the device's identity: itemDeviceClick and exitDevice compare
			// devices by it.
			final String device_address =  device.getAddress().trim();
			// 只列出支持的读卡器厂商设备
			if (device_name != null && (device_name.startsWith(Const.getConst().bootYA)
					|| device_name.startsWith(Const.getConst().bootJLDZ)
					|| device_name.startsWith(Const.getConst().bootSES)
					|| device_name.startsWith(Const.getConst().bootINVS)
					|| device_name.startsWith(Const.getConst().bootSR)))
			{
				// Added to the list before the row is built, so a second discovery event for the
				// same address is rejected by exitDevice.
				mList_Device.add(device);
				final View item_view = LayoutInflater.from(mContext).inflate(R.layout.item_device,null);
				final TextView  tvDeviceName = (TextView)item_view.findViewById(R.id.tvDeviceName);
				final TextView  tvDeviceState = (TextView)item_view.findViewById(R.id.tvDeviceState);
				final Button  bState = (Button)item_view.findViewById(R.id.bState);
				if (device_name == null)
				{
					tvDeviceName.setText(device_address);
				}
				else
				{
					tvDeviceName.setText(device_name);
				}

				device.getBondState();

				// These tags let click handlers find the device without searching mList_Device;
				// connectBT reads id3 to update the status text of the row.
				bState.setTag(R.id.id0,device_name);
				bState.setTag(R.id.id1,device_address);
				bState.setTag(R.id.id2,device);
				bState.setTag(R.id.id3,item_view);
				
				if (mCurrentView != null)
				{
					
					tvDeviceState.setText("已连接");
					bState.setBackgroundResource(R.drawable.btn_selector_red);
				}
				else
				{
					tvDeviceState.setText("未连接");
				}

				bState.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						itemDeviceClick(v);
					}
				});
				ll_enable_device.addView(item_view);
			}
		}
	}
	
	/**
	 * 检查设备列表中是否已有该蓝牙设备，名称为空或不是读卡器设备时同样返回true
	 * @param bluetoothDevice
	 * @return
	 */
	public boolean exitDevice(BluetoothDevice bluetoothDevice,List<BluetoothDevice> deviceList)
	{
		if (bluetoothDevice.getName() == null)
		{
			return true;
		}

		boolean bSpp = bluetoothDevice.getName().toString().trim().startsWith(Const.getConst().bootHD);
		boolean bKt8000 = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootKE);
		boolean ydr = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootYA);
		boolean hsdz = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootHSDZ);
		boolean whxby = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootWHXBY);
		boolean bjzd = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootBJZD);
		boolean jldz = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootJLDZ);  //精伦电子
		boolean st = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootST);
		boolean pt = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootPT);
		boolean ses = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootSES);  // 神思电子
		boolean invs = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootINVS);  // 因纳伟盛
		boolean sr = bluetoothDevice.getName().toString().startsWith(Const.getConst().bootSR);  // 森锐
		if (!bSpp && !bKt8000 && !ydr && !hsdz && !whxby && !bjzd && !jldz && !st && !pt && !ses && !invs && !sr)
		{
			return true;
		}
		// Linear scan by address, so two entries with different names but the same address still
		// count as one.
		for (BluetoothDevice pDevice : deviceList)
		{
			if (pDevice.getAddress().equals(bluetoothDevice.getAddress()))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * 设备项被点击事件
	 * @param v
	 */
	private void itemDeviceClick(View v)
	{
		v.setEnabled(false);
		if (mCurrentView == null)
		{
			connectBT(v);
		}
		else if (mCurrentView.getTag(R.id.id1).equals(v.getTag(R.id.id1)))
		{
			disConnectBT(v);
		}
		else
		{
			disConnectBT(mCurrentView);
			connectBT(v);
		}
		v.setEnabled(true);
	}

	/**
	 * 连接设备
	 * @param v
	 */
	private void connectBT(final View v)
	{	
	
		CommonUtil.showComonProgressDialog_withMsg(mContext, "连接蓝牙中...");

		// Both phases test the prefixes in the same order, so the thread always uses the client
		// created here.
		if (v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootYA))
		{
			nmgyaClient = new com.yast.yadrly001.BtReaderClient(mContext);
			nmgyaClient.setCallBack(nmgyaCallBack);
		}
		else if (v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootJLDZ))
		{
			jldzClient = new com.Evtator.iDRCtLib.BtReaderClient(mContext);
			jldzClient.setCallBack(jldzCallBack);
		}
		else if (v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootSES))
		{
			sesClient = new com.brilavex.BtReaderClient((Activity)mContext);
			sesClient.setCallBack(sesCallBack);
		}
		else if (v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootINVS))
		{
			invsClient = new com.telvetor.BtReaderClient(mContext);
			invsClient.setCallBack(invsCallBack);
		}
		else if (v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootSR))
		{
			
			bt_reader = new BtReaderClient(mContext);
			bt_reader.setCallBack(srCallBack);
			
		}

		new Thread()
		{
			@Override
			public void run()
			{
				boolean bConnectBT = false;
				
				if (v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootYA))
				{
					bConnectBT = nmgyaClient.connectBt((String) v.getTag(R.id.id1));
				}
				else if (v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootJLDZ))
				{
					String mac_ad = (String) v.getTag(R.id.id1);
					bConnectBT = jldzClient.connectBt((String) v.getTag(R.id.id1));
				}
				else if (v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootSES))
				{
					bConnectBT = sesClient.connectBt((String) v.getTag(R.id.id1));
				}
				else if (v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootINVS))
				{
					bConnectBT = invsClient.connectBt((String) v.getTag(R.id.id1));
				}
				else if (v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootSR))
				{
					
					bConnectBT = bt_reader.connectBt((String) v.getTag(R.id.id1));
				}

				// The outcome is applied on the UI thread, and the progress dialog opened at the
				// start is closed on either path.
				if(bConnectBT)
				{
					((Activity)mContext).runOnUiThread(new Runnable()
					{
						public void run()
						{
							CommonUtil.showMessage(mContext,"蓝牙链接成功...");
				
							final  View item_view = (View) v.getTag(R.id.id3);
							
							final   TextView  tvDeviceState = (TextView)item_view.findViewById(R.id.tvDeviceState);
							tvDeviceState.setText("已连接");
							((Button)v).setText("断开");
							((Button)item_view.findViewById(R.id.bState)).setBackgroundResource(R.drawable.btn_selector_red);
							// mCurrentView is set only here, after a confirmed connection, so
							// readCard reports a missing view until then.
							mCurrentView = v;
							CommonUtil.closeCommonProgressDialog();
						}
					});
				}
				else
				{
					((Activity)mContext).runOnUiThread(new Runnable()
					{
						public void run()
						{
							// A failed attempt leaves no current device, even if one was connected
							// before itemDeviceClick disconnected it.
							mCurrentView = null;
							CommonUtil.closeCommonProgressDialog();
							
							CommonUtil.showMessage(mContext,"蓝牙链接失败...");
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 读取证件信息
	 * 根据当前连接设备的名称选择对应SDK读卡；森锐设备在本地解密，其余设备将读到的内容发往服务器解密。
	 * 首次读取失败时重试一次。
	 */
	public void readCard(final int callNumber)
	{
		// Pass 0 for the first attempt: a non-zero resultFlag then triggers readCard(1), and a
		// second failure shows errorMsg and reports RESULT_CANCELED. For example, resultFlag 1 on
		// the first read and again on the retry ends with the error toast.
		if (mCurrentView == null)
		{
			Toast.makeText(mContext, "--当前View为空--",2000).show();
		}
		else
		{
			if (mCurrentView.getTag(R.id.id0) == null)
			{
				Toast.makeText(mContext, "--当前TAG为空--",2000).show();
			}
			else
			{
				Map result_card = null;
				// firm records the matched prefix and is sent with the card data so the server
				// side knows which vendor produced it.
				String firm = "";
				try
				{
					if (mCurrentView.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootYA))
					{
						firm = Const.getConst().bootYA;
						result_card = nmgyaClient.readCert();
					}
					else if (mCurrentView.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootJLDZ))
					{
						firm = Const.getConst().bootJLDZ;
						result_card = jldzClient.readCert();
					}
					else if (mCurrentView.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootSES))
					{
						firm = Const.getConst().bootSES;
						result_card = sesClient.readCert();
					}
					else if (mCurrentView.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootINVS))
					{
						firm = Const.getConst().bootINVS;
						result_card = invsClient.readCert();
					}
					else if (mCurrentView.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootSR))
					{
						firm = Const.getConst().bootSR;
						// getSignature refreshes timestamp before hashing, so the timestamp and
						// signature sent together always match.
						signature=getSignature();
						result_card = bt_reader.cloudReadCert(appId,timestamp,nonce,businessExt,signature);
					}
					else
					{
						Log.i("返回的结果MAP内容为", ""+result_card);
						return;
					}
				}
				catch (Exception e)
				{
					result_card = null;
					Log.i("返回的结果MAP内容为", ""+result_card);
					((IDCardReader_BT)mContext).runOnUiThread(new Runnable() {
						public void run() {
							((IDCardReader_BT)mContext).setResultWithMsg(Activity.RESULT_CANCELED, "身份证信息读取失败");
							CommonUtil.closeCommonProgressDialog();
						}
					});
					return;
				}
				
				// resultFlag is parsed as an integer; only 0 counts as success, and every other
				// value goes to the retry branch.
				int resultCode = Integer.valueOf(result_card.get("resultFlag").toString());
				
				if (resultCode ==0) //成功读取到信息
				{
					if (mCurrentView == null)
					{
						Toast.makeText(mContext, "当前View为空",2000).show();
					}
					else
					{
						if (mCurrentView.getTag(R.id.id0) == null)
						{
							Toast.makeText(mContext, "当前TAG为空",2000).show();
						}
						else
						{
							// resultContent is decoded with Des33.decode1 and appSecret_3des, then
							// converted from XML to JSON, and "certificate" is renamed to
							// "id_info" so the result has the same {"id_info":{...}} shape as the
							// server path.
							if (mCurrentView.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootSR))
							{
													try
													{
														String jsonString = Xml2JsonUtil.xml2JSON(Des33.decode1((String) result_card.get("resultContent"), appSecret_3des)).replace("\"certificate\"", "\"id_info\"");
														// identityPic is removed only from obj, which goes
														// to setResultWithMsg; refreshUI re-parses
														// jsonString, so the UI still receives the picture.
														JSONObject obj = new JSONObject(jsonString);
														((JSONObject) obj.get("id_info")).remove("identityPic");
														((IDCardReader_BT)mContext).setResultWithMsg(Activity.RESULT_OK,obj.toString());
														
														//刷新界面，显示读取的证件信息
														((IDCardReader_BT)mContext).runOnUiThread(new Runnable() {
															public void run() {
																try {
																	((IDCardReader_BT)mContext).refreshUI(new JSONObject(jsonString).getString("id_info"));
																} catch (JSONException e) {
																	e.printStackTrace();
																}
																CommonUtil.closeCommonProgressDialog();
															}
														});
													}
													catch (Exception e)
													{
														((IDCardReader_BT)mContext).setResultWithMsg(Activity.RESULT_CANCELED,"身份证信息解析失败");
														e.printStackTrace();
														((IDCardReader_BT)mContext).runOnUiThread(new Runnable() {
															public void run() {
																CommonUtil.closeCommonProgressDialog();
															}
														});
													}
							}
							else
							{
								// 发往服务器解密
								try
								{
													// Other vendors' raw content is sent unchanged apart
													// from trimming.
													String jsonString = (String) result_card.get("resultContent");
													jsonString = jsonString.toString().trim();
							
													((IDCardReader_BT)mContext).runOnUiThread(new Runnable() {
														public void run() {
															CommonUtil.showComonProgressDialog_withMsg(mContext,"解密中...");
														}
													});
							
													// The request reports through
													// jsonHttpResponseHandler, which posts a what=1
													// message to myHandler, so the result arrives later
													// in MyHandler.
													BTIDCardInfoRequest request = new BTIDCardInfoRequest(mContext, myHandler, 1, firm, jsonString, jsonHttpResponseHandler);
													request.start();

								} catch (Exception e)
								{
													e.printStackTrace();
													((IDCardReader_BT)mContext).runOnUiThread(new Runnable() {
														public void run() {
															CommonUtil.closeCommonProgressDialog();
														}
													});
								}
								
							
							}
						}
						
					}
	
				} //end if
				else
				{
					// 读取证件信息失败
					if(callNumber == 0)
					{
						readCard(1);
					}
					else
					{
						// A final copy is needed for the anonymous Runnable.
						final Map errorResult = result_card;
						((IDCardReader_BT)mContext).runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mContext, errorResult.get("errorMsg").toString(),Toast.LENGTH_LONG).show();
								((IDCardReader_BT)mContext).setResultWithMsg(Activity.RESULT_CANCELED, errorResult.get("errorMsg").toString());
								CommonUtil.closeCommonProgressDialog();
							}
						});
					}
					
				}
			}
		}
	}

	/**
	* 服务器读取身份证信息结果JSON --  AsyncHttpResponseHandler
	*/
	JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler()
	{
		
		public void onSuccess(int statusCode, Header[] headers,JSONObject response)
		{
			switch(statusCode)
			{
				// Only status 200 carries data to parse; other success statuses go to the default
				// error message.
				case 200:
					{
									String result = response.toString();
									Message msg = Message.obtain();
									msg.what = 1;
									msg.arg1 =1;
									msg.obj = result;
									myHandler.sendMessage(msg);
									break;
					}
				default:
				{
					Message msg = Message.obtain();
					msg.arg1 =-1;
					msg.what = 1;
					msg.obj = "服务器异常，请稍后再试";
					myHandler.sendMessage(msg);
				}
			}
		}
	
		public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable)
		{
			// Calls the base implementation before reporting the same -1 message as a non-200
			// status.
			super.onFailure(statusCode, headers, responseString, throwable);
			Message msg = Message.obtain();
			msg.arg1 =-1;
			msg.what = 1;
			msg.obj = "服务器异常，请稍后再试";
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * 消息处理器
	 */
	public class MyHandler extends Handler
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			//readCardID
			case 1:
				if(msg.arg1 == 1)
				{
					CommonUtil.showMessage(mContext, "身份证信息读取成功");
					
					try
					{
						//服务器返回身份证信息
						JSONObject rootObject = new JSONObject(msg.obj.toString().replace("\"userInfo\"", "\"id_info\""));
						JSONObject id_info = rootObject.getJSONObject("data").getJSONObject("id_info");
						((IDCardReader_BT)mContext).refreshUI(id_info.toString());
						id_info.remove("identityPic");
						
						JSONObject object = new JSONObject();
						object.put("id_info", id_info);
						((IDCardReader_BT)mContext).setResultWithMsg(Activity.RESULT_OK, object.toString());
						
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				} else if (msg.arg1 == -1)
				{
					CommonUtil.showMessage(mContext, "身份证信息读取失败");
				} 

				CommonUtil.closeCommonProgressDialog();
				break;
			// what=2 leaves the progress dialog open, while unknown codes close it.
			case 2: 
				break;
			default:
				//--- 关闭对话框 ---
				CommonUtil.closeCommonProgressDialog();
				break;
			}
		}
	}
	
	/**
	 * 设置蓝牙按钮是否能被点
	 * @param bool
	 */
	public void setBtnRestEnable(boolean bool)
	{
		btnRest.setEnabled(bool);
		if(bool)
		{
			btnRest.setBackgroundResource(R.drawable.btn_selector_red);
		}
		else
		{
			btnRest.setBackgroundResource(R.drawable.btn_shape_red1);
		}
	}
	
	@Override
	public void onBackPressed(){
		if (mCurrentView != null)
		{
			((IDCardReader_BT)mContext).setCurrentDevice((BluetoothDevice)(mCurrentView.getTag(R.id.id2)));
		}
		else
		{
			((IDCardReader_BT)mContext).setCurrentDevice(null);
		}
		super.onBackPressed();
	}
	
	@Override
	public void show()
	{
		if (mList_Device.size() <= 0)
		{
			boolean bool = true;
			if (mBTAdapter != null) {
				bool = mBTAdapter.startDiscovery();
			}
			if (!bool)
			{
				CommonUtil.showMessage(mContext, "蓝牙搜索失败");
			}
			setTitle("搜索设备中...");
			setBtnRestEnable(false);
		}
		super.show();
	}
	
	/**
	 * 断开连接
	 * @param v
	 */
	public void disConnectBT(View v)
	{
		if(v != null)
		{
			CommonUtil.showComonProgressDialog_withMsg(mContext, "蓝牙断开中...");

			if(v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootYA))
			{
				nmgyaClient.disconnectBt();
				nmgyaClient = null;
			}
			else if(v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootJLDZ))
			{
				jldzClient.disconnectBt();
				jldzClient = null;
			}
			else if(v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootSES))
			{
				sesClient.disconnectBt();
				sesClient = null;
			}
			else if(v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootINVS))
			{
				invsClient.disconnectBt();
				invsClient = null;

			}
			else if(v.getTag(R.id.id0).toString().trim().startsWith(Const.getConst().bootSR))
			{
				bt_reader.disconnectBt();
				bt_reader = null;
			}

			Button bStatus = (Button)v;
			bStatus.setText("连接");
			bStatus.setBackgroundResource(R.drawable.btn_selector_green);
			
			final   TextView  tvDeviceState = (TextView)(((LinearLayout)(bStatus.getParent().getParent())).findViewById(R.id.tvDeviceState));
			
			tvDeviceState.setText("未连接");
			mCurrentView = null;
			CommonUtil.closeCommonProgressDialog();
		}
	}
	
	/**
	 * 异常断开连接  设备主动断开了
	 * @param v
	 */
	public void disConnectBT_nomal(View v)
	{
		if(v != null)
		{
			Button bStatus = (Button)v;
			bStatus.setText("连接");
			bStatus.setBackgroundResource(R.drawable.btn_selector_green);
			
			final   TextView  tvDeviceState = (TextView)(((LinearLayout)(bStatus.getParent().getParent())).findViewById(R.id.tvDeviceState));
			
			tvDeviceState.setText("未连接");
			mCurrentView = null;
			CommonUtil.closeCommonProgressDialog();
		}
	}
	
	/**
	 * 森锐云端读卡签名：刷新时间戳后对appId、appSecret、businessExt、nonce、timestamp拼接串做SHA1
	 * @return
	 */		
	 private String getSignature(){
		  timestamp=System.currentTimeMillis()+"";    
		  Log.i("timestamp", timestamp);
		  sbData = new StringBuffer();
		  sbData.append(appId);
		  sbData.append(appSecret);
		  sbData.append(businessExt);
		  sbData.append(nonce);
		  sbData.append(timestamp);
		  String enVa = null;
		  enVa = DigestUtils.shaHex(sbData.toString());
		  return enVa;
		 }
}
