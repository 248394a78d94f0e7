/*
 * Stand-in for com.baidu.location.LocationClientOption of the Baidu location SDK (see BDLocation).
 * Only the options the app sets and the stand-in LocationClient reads.
 */
package com.baidu.location;

public class LocationClientOption {

    private String coorType = "gcj02";
    private boolean isNeedAddress = false;
    private boolean openGps = false;
    private int timeOut = 12000;

    /** 返回坐标类型："gcj02"（国测局）或 "wgs84"（GPS原始坐标） */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public String getCoorType() {
        return coorType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public boolean isNeedAddress() {
        return isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    /** 定位超时（毫秒），超时未定位到时回调 TypeCriteriaException */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getTimeOut() {
        return timeOut;
    }
}
