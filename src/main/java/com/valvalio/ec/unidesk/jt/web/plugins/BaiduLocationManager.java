/*
 * Wraps one Baidu LocationClient for single fixes. The constructor sets the client's options once:
 * gcj02 coordinates, address lookup, GPS and the timeout. openLocationTask clears the reported
 * flag, registers the listener and starts the client. The first callback after that stops the
 * client, removes the listener and passes the location, or null, to LocationCallBack. The reported
 * flag ties these together, so each call to openLocationTask leads to at most one report.
 */
package com.valvalio.ec.unidesk.jt.web.plugins;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.valvalio.ec.unidesk.jt.utils.Log;

/**
 * 百度定位封装：每次 openLocationTask 定位一次，结果（gcj02坐标和地址）回调一次；
 * 定位失败时回调 null。
 */
public class BaiduLocationManager {

	private static final String TAG = "BaiduLocationManager";

	/** 定位超时时间（毫秒） */
	private static final int TIME_OUT = 15000;

	private LocationClient mLocationClient;

	private LocationCallBack mCallBack;

	/** 本次定位是否已回调 */
	private boolean reported = false;

	private BDLocationListener mListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Any callback after the first is dropped until openLocationTask clears the flag
			// again.
			if (reported) {
				return;
			}
			reported = true;
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(mListener);
			// Only GPS and network fix types count as success. A null location or any other type
			// is logged with its type and reported as null.
			if (location != null && (location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation)) {
				mCallBack.onLocationChange(location);
			} else {
				Log.e(TAG, "定位失败，locType=" + (location == null ? "null" : location.getLocType()));
				mCallBack.onLocationChange(null);
			}
		}
	};

	public BaiduLocationManager(Context context, LocationCallBack callBack) {
		this.mCallBack = callBack;
		mLocationClient = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("gcj02");// 返回国测局坐标
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setTimeOut(TIME_OUT);
		mLocationClient.setLocOption(option);
	}

	/**
	 * 开始定位
	 */
	public void openLocationTask() {
		reported = false;
		mLocationClient.registerLocationListener(mListener);
		mLocationClient.start();
	}

	public interface LocationCallBack {
		void onLocationChange(BDLocation location);
	}
}
