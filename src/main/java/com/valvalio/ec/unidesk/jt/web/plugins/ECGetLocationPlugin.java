/*
 * Handles the page's GetLocation request. On API 23 and later it first checks five runtime
 * permissions, asks the host activity for them when any is missing, and resumes in
 * onRequestPermissionsResult. The fix from a BaiduLocationManager callback is packed into a
 * CoordinateJson with three entries: HX from the raw fix, DQ via WgsToGcj02.gcj2wgs and BD via
 * Gcj02ToBD.changgeXY. It is then sent as JSON to the success callback. The callback names live in
 * fields because the permission result arrives later, in a separate call.
 */
package com.valvalio.ec.unidesk.jt.web.plugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.webkit.WebView;

import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.http.param.CoordinateInfo;
import com.valvalio.ec.unidesk.jt.models.http.param.CoordinateJson;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.coord.Gcj02ToBD;
import com.valvalio.ec.unidesk.jt.utils.coord.WgsToGcj02;
import com.valvalio.ec.unidesk.jt.web.ECInterface;
import com.valvalio.ec.unidesk.jt.web.ECPlugin;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.web.PluginManager;
import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import org.json.JSONArray;

public class ECGetLocationPlugin extends ECPlugin {

	private static final String TAG = "ECGetLocationPlugin";

	private Context mContext;
	/**
	 * Set by each GetLocation call and read again in onRequestPermissionsResult, so a newer
	 * request overwrites the callbacks an earlier, still pending one would be answered with.
	 */
	private String success, fail;
	/**
	 * Requested as one batch under code 100, so the grant array covers all five; a denial of any
	 * one blocks the location lookup.
	 */
	@SuppressLint("InlinedApi")
	private String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, // 定位权限
			Manifest.permission.READ_EXTERNAL_STORAGE, // 读外部存储权限
			Manifest.permission.WRITE_EXTERNAL_STORAGE // 写外部存储权限
	};

	public ECGetLocationPlugin(ECInterface ecInterface, WebView webView, PluginManager pm) {
		super(ecInterface, webView, pm);
		this.mContext = pm.getContext();
	}

	@Override
	public void execute(String action, JSONArray args) {
		if ("GetLocation".equals(action)) {
			success = args.optString(0);
			fail = args.optString(1);
			// Runtime permissions start at API 23; older releases grant them at install, so the
			// location is fetched directly.
			if(Build.VERSION.SDK_INT >= 23){
				showContacts(success, fail);
			}else{
				this.GetLocation(success, fail);
			}
		}
	}
	
	/**
	 * Every one of the five permissions must be granted to go straight to GetLocation; if any one
	 * is missing, the whole set is requested.
	 */
	private void showContacts(String success, String fail) {  
	    // 检查是否获得了权限（Android6.0运行时权限）  
	    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)  
	            == PackageManager.PERMISSION_GRANTED  
	            && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)  
	            == PackageManager.PERMISSION_GRANTED
	            && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)  
	            == PackageManager.PERMISSION_GRANTED
	            && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)  
	            == PackageManager.PERMISSION_GRANTED
	            && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)  
	            == PackageManager.PERMISSION_GRANTED) {  
	        // 有权限  
	        GetLocation(success, fail); 
	    } else {  
	        // 没有权限，申请权限。  
	        requestContactsPermissions();  
	    }  
	}  
	
	/** 
     * 请求权限。
     */  
    private void requestContactsPermissions() {
        // 第一次请求权限时，用户如果拒绝，下一次请求shouldShowRequestPermissionRationale()返回true  
        // 向用户解释为什么需要这个权限  
        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.ACCESS_COARSE_LOCATION)  
                &&  !ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                &&  !ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                &&  !ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                &&  !ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.READ_PHONE_STATE)) {  
            // No rationale is pending, as on a first request, so the system permission dialog
            // appears at once.
            ActivityCompat.requestPermissions((ECWebViewActivity)mContext, PERMISSIONS,100);  
        } else {  
            //用户此前拒绝过权限时，先弹框提示，确认后再重新申请
            AlertDialog.Builder build = new AlertDialog.Builder(mContext);
    		// After an earlier denial, a dialog explains the need first; Cancel only dismisses it
    		// and leaves the page without a callback, while OK issues the same request with code
    		// 100.
    		build.setTitle("提示");
    		build.setMessage("请开启定位权限");
    		build.setNegativeButton("取消",
    				new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    					}
    				}).setPositiveButton("确定",
    							new DialogInterface.OnClickListener(){
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions((ECWebViewActivity)mContext, PERMISSIONS,100);  
					}
			});
			build.create().show();
        }  
    }
    
    /** 
     * 返回权限申请的结果。 
     */  
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {  
        // Code 100 ties this result to the requests above; with an empty or partly denied result
        // nothing is called back.
        if (requestCode == 100  
                && PermissionUtil.verifyPermissions(grantResults)) {  
            GetLocation(success, fail); 
        }
    }

	/**
	 * 通过百度地图，获取当前设备的坐标，包括gcj坐标与百度坐标
	 */
	private void GetLocation(final String success, final String fail) {

		// A new manager is built per request and started at the end; a null location in its
		// callback is reported to the fail callback with a message.
		BaiduLocationManager localManager = new BaiduLocationManager(CommonApplication.getInstance(),
				new BaiduLocationManager.LocationCallBack() {
					@Override
					public void onLocationChange(BDLocation location) {
						if (location == null) {
							mPluginManager.callBack("获取位置信息失败！", fail);
							Log.e(TAG, "无法获取坐标");
						} else {
							Log.d(TAG, location.getLongitude() + "," + location.getLatitude());
							if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
								// 网络定位结果
								Log.d(TAG, location.getAddrStr());
							}
							final Gson gson = new GsonBuilder().create();
							final CoordinateJson coorJson = new CoordinateJson();
							coorJson.HX = new CoordinateInfo(String.valueOf(location.getLongitude()),
									String.valueOf(location.getLatitude()), location.getAddrStr());
							// gcj2wgs returns a map keyed lon and lat, whose values form the DQ
							// entry, with the same address string as HX.
							Map<String, Double> dqCoord = WgsToGcj02.gcj2wgs(location.getLongitude(),
									location.getLatitude());
							coorJson.DQ = new CoordinateInfo(String.valueOf(dqCoord.get("lon")),
									String.valueOf(dqCoord.get("lat")), location.getAddrStr());

							// Copied into final locals so the worker thread below can read them
							// after this callback returns.
							final double lon = location.getLongitude();
							final double lat = location.getLatitude();
							final String name = location.getAddrStr();
							// changgeXY runs on a new thread, off the location callback; the JSON
							// reaches success only after BD is set, and an exception there sends a
							// failure message to fail instead.
							new Thread() {
								@Override
								public void run() {
									try {
										Map<String, String> bdCoord = Gcj02ToBD.changgeXY(String.valueOf(lon),
												String.valueOf(lat));
										coorJson.BD = new CoordinateInfo(bdCoord.get("lon"), bdCoord.get("lat"), name);
										mPluginManager.callBack(gson.toJson(coorJson), success);
									} catch (Exception e) {
										mPluginManager.callBack("坐标获取失败！", fail);
									}
								}
							}.start();
						}
					}
				});
		localManager.openLocationTask();
	}
	/**
	 * verifyPermissions treats an empty array as refusal, as when a request is cancelled, and
	 * otherwise needs every entry granted; for example {GRANTED, DENIED} yields false.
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
