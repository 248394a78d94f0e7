/*
 * Stand-in for com.baidu.location.BDLocation of the Baidu location SDK (BaiduLBS_Android / BaiduMapSDK_Location),
 * which is a native AAR that needs a Baidu key and Baidu's servers. Only the members the app and the
 * stand-in LocationClient use. The values come from Android's LocationManager (see LocationClient).
 */
package com.baidu.location;

public class BDLocation {

    /** GPS定位结果 */
    public static final int TypeGpsLocation = 61;
    /** 定位失败：无法获取有效定位依据 */
    public static final int TypeCriteriaException = 62;
    /** 网络定位结果 */
    public static final int TypeNetWorkLocation = 161;
    /** 定位失败：服务端/权限错误 */
    public static final int TypeServerError = 167;

    private double longitude = Double.MIN_VALUE;
    private double latitude = Double.MIN_VALUE;
    private String addrStr;
    private int locType = TypeCriteriaException;
    private String coorType;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public String getCoorType() {
        return coorType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }
}
