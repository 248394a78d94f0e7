/*
 * Opens one of two ID-card reader activities for the page's IDCardRead action and returns the
 * reader's result to the page. The third argument chooses the reader. With 0, IDCardReader_BT
 * opens under request code 101, after the location permissions are confirmed on API 23 and later.
 * With 1, IDCardReader_NFC opens under request code 100. The callback names are kept in fields
 * because the answer arrives later, through onRequestPermissionsResult or onActivityResult.
 */
package com.valvalio.ec.unidesk.jt.web.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.webkit.WebView;

import com.valvalio.ec.unidesk.jt.ui2.activity.IDCardReader_BT;
import com.valvalio.ec.unidesk.jt.ui2.activity.IDCardReader_NFC;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.web.ECInterface;
import com.valvalio.ec.unidesk.jt.web.ECPlugin;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.web.PluginManager;

import org.json.JSONArray;
import org.json.JSONException;

public class ECNFCPlugin extends ECPlugin {
	private Context mContext;
	/**
	 * Empty until the first IDCardRead call; each call replaces them, so a pending reader's result
	 * goes to the latest callbacks.
	 */
	private String mSuccess = "", mFail = "";
	/**
	 * Only these two location permissions are requested, with code 100, before the Bluetooth
	 * reader opens.
	 */
	private String[] PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, // 定位权限
	};

	public ECNFCPlugin(ECInterface ecInterface, WebView webView, PluginManager pm) {
		super(ecInterface, webView, pm);
		this.mContext = pm.getContext();
	}

	@Override
	public void execute(String action, JSONArray args) {
		if (action.equals("IDCardRead")) {
			mSuccess = args.optString(0);
			mFail = args.optString(1);
			// A missing or non-integer third argument leaves systemId at 0, so the Bluetooth path
			// is taken; values other than 0 or 1 do nothing.
			int systemId = 0;
			try {
				systemId = args.getInt(2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (systemId == 0) {
				if(Build.VERSION.SDK_INT >= 23){
					showContacts(mSuccess, mFail);
				}else{
					IDCardBlueToothRead(mSuccess, mFail);
				}
			} else if (systemId == 1) {
				IDCardNFCRead(mSuccess, mFail);
			}
		}
	}
	
	/**
	 * Both location permissions must be held to open the Bluetooth reader directly; otherwise they
	 * are requested and the reader opens from onRequestPermissionsResult.
	 */
	private void showContacts(String success, String fail) {  
	    // 检查是否获得了权限（Android6.0运行时权限）  
	    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)  
	            == PackageManager.PERMISSION_GRANTED  
	            && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)  
	            == PackageManager.PERMISSION_GRANTED) {  
	        // 有权限  
	        IDCardBlueToothRead(mSuccess, mFail);  
	    } else {  
	        // 没有权限，申请权限。  
	        requestContactsPermissions();  
	    }  
	}  
	
	/** 
     * 请求权限。
     */  
    private void requestContactsPermissions() {
        //第一次请求权限时，用户如果拒绝，下一次请求shouldShowRequestPermissionRationale()返回true 
        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.ACCESS_COARSE_LOCATION)  
                &&  !ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                &&  !ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                &&  !ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                &&  !ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.READ_PHONE_STATE)) {  
            // Both branches issue the same request with code 100, so the rationale check does not
            // change the outcome.
            ActivityCompat.requestPermissions((ECWebViewActivity)mContext, PERMISSIONS,100);  
        } else {  
        	ActivityCompat.requestPermissions((ECWebViewActivity)mContext, PERMISSIONS,100);
        }  
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {  
        // This 100 is the permission request code, separate from the activity request code 100
        // used for the NFC reader; a denied or empty result sends a message to fail.
        if (requestCode == 100  
                && PermissionUtil.verifyPermissions(grantResults)) {  
        	IDCardBlueToothRead(mSuccess, mFail);  
        } else if (requestCode == 100) {
        	mPluginManager.callBack("请打开蓝牙权限", mFail);
        }
    }

	private void IDCardNFCRead(String success, String fail) {
		Intent intent = new Intent(mContext, IDCardReader_NFC.class);
		// This plugin is passed with code 100, the value onActivityResult checks for the NFC
		// reader.
		mECInterface.startActivityForResult(this, intent, 100);
	}

	/***
	 * 获取读卡器返回的数据并回调到web
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both reader codes are handled the same way; the result text is read from the msg extra,
		// and a missing intent or extras leave it null.
		if (requestCode == 100 || requestCode == 101) {// 处理返回值
			// A reader that finishes without a result intent (e.g. permission refused) has no "msg".
			Bundle bundle2 = data == null ? null : data.getExtras();
			String jsonResult = bundle2 == null ? null : bundle2.getString("msg");
			// RESULT_OK passes msg to success even when it is null; RESULT_CANCELED reports to
			// fail only when msg has text, so a silent cancel sends nothing; any other code sends
			// a fixed message to fail.
			if (resultCode == Activity.RESULT_OK) {
				mPluginManager.callBack(jsonResult, mSuccess);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (!StringUtils.isEmpty(jsonResult)) {
					mPluginManager.callBack(jsonResult, mFail);
				}
			} else {
				mPluginManager.callBack("Did not complete!", mFail);
			}
		}
	}

	private void IDCardBlueToothRead(String success, String fail) {
		Intent intent = new Intent(mContext, IDCardReader_BT.class);
		mECInterface.startActivityForResult(this, intent, 101);
	}
	/**
	 * Same rule as the location plugin's helper: an empty array counts as refusal, and every entry
	 * must be granted.
	 */
	public static class PermissionUtil {  
		  
	    /** 
	     * 判断权限集合 
	     *  
	     * @param grantResults 
	     */  
	    public static boolean verifyPermissions(int[] grantResults) {  
	        // At least one result must be checked.  
	        if(grantResults.length < 1){  
	            return false;  
	        }  
	  
	        // Verify that each required permission has been granted, otherwise return false.  
	        for (int result : grantResults) {  
	            if (result != PackageManager.PERMISSION_GRANTED) {  
	                return false;  
	            }  
	        }  
	        return true;  
	    }  
	  
	}
}
