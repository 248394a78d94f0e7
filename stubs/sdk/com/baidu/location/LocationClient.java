/*
 * Stand-in for com.baidu.location.LocationClient of the Baidu location SDK (see BDLocation).
 * Instead of Baidu's network location it asks Android's LocationManager (GPS when the option asks for
 * it, and the network provider) for the first fix, converts it from WGS-84 to the option's coordinate
 * type (GCJ-02 like the real SDK, or WGS-84), looks the address up with android.location.Geocoder when
 * the option asks for it, and hands a BDLocation to the registered listeners on the main thread.
 * No fix within the option's time-out, no enabled provider or no location permission: a BDLocation
 * with an error type (TypeCriteriaException / TypeServerError), as the real SDK reports them.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private LocationManager locationManager;
    private boolean started = false;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (started) {
                // A single fix ends the request and turns isStarted() false, so this stub never
                // reports again. The Baidu SDK, with a scan span of 1000 ms or more, keeps
                // reporting until stop().
                stopUpdates();
                deliverFix(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeOutTask = new Runnable() {
        @Override
        public void run() {
            if (started) {
                stopUpdates();
                deliver(errorLocation(BDLocation.TypeCriteriaException));
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<String>();
        if (locationManager != null) {
            if (option.isOpenGps() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
        }
        if (providers.isEmpty()) {
            started = false;
            deliverLater(errorLocation(BDLocation.TypeCriteriaException));
            return;
        }
        try {
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, androidListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            stopUpdates();
            deliverLater(errorLocation(BDLocation.TypeServerError));
            return;
        }
        handler.postDelayed(timeOutTask, option.getTimeOut());
    }

    public void stop() {
        stopUpdates();
    }

    private void stopUpdates() {
        started = false;
        handler.removeCallbacks(timeOutTask);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(androidListener);
            } catch (SecurityException ignored) {
            }
        }
    }

    /** 坐标换算和地址查询在后台线程做（Geocoder 可能联网），结果回到主线程 */
    private void deliverFix(final Location location) {
        final String coorType = option.getCoorType();
        final boolean needAddress = option.isNeedAddress();
        new Thread() {
            @Override
            public void run() {
                BDLocation bd = new BDLocation();
                double lon = location.getLongitude();
                double lat = location.getLatitude();
                // Only "gcj02" is converted. Any other coorType, such as "bd09ll", keeps the
                // WGS-84 numbers while setCoorType labels them with that type, whereas the Baidu
                // SDK returns BD-09 coordinates for bd09ll.
                if ("gcj02".equalsIgnoreCase(coorType)) {
                    double[] gcj = wgsToGcj(lon, lat);
                    lon = gcj[0];
                    lat = gcj[1];
                }
                bd.setLongitude(lon);
                bd.setLatitude(lat);
                bd.setCoorType(coorType);
                bd.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
                        ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
                if (needAddress) {
                    bd.setAddrStr(lookUpAddress(location.getLatitude(), location.getLongitude()));
                }
                deliverLater(bd);
            }
        }.start();
    }

    private String lookUpAddress(double lat, double lon) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> list = new Geocoder(context, Locale.CHINA).getFromLocation(lat, lon, 1);
            if (list == null || list.isEmpty()) {
                return null;
            }
            Address address = list.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (address.getAddressLine(i) != null) {
                    sb.append(address.getAddressLine(i));
                }
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private BDLocation errorLocation(int locType) {
        BDLocation bd = new BDLocation();
        bd.setLocType(locType);
        bd.setCoorType(option.getCoorType());
        return bd;
    }

    private void deliverLater(final BDLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(location);
            }
        });
    }

    private void deliver(BDLocation location) {
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    /** WGS-84 -> GCJ-02（国测局公开算法，中国境外不偏移），同真实SDK返回 gcj02 坐标 */
    private static double[] wgsToGcj(double lon, double lat) {
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lon, lat};
        }
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double x = lon - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lon + dLon, lat + dLat};
    }
}
