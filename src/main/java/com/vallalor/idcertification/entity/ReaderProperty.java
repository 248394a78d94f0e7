package com.vallalor.idcertification.entity;

/**
 * 读卡器信息（NFC 读卡时为手机本身），随认证请求上报
 */
public class ReaderProperty {
    /** 厂商 */
    public String Name;
    /** 型号 */
    public String Model;
    /** 序列号 */
    public String SerialNumber;
    /** 固件/系统版本 */
    public String Version;
    /** 生产日期 */
    public String Date;
    /** 网络类型 */
    public String NetWork;
    /** 读卡方式：1 OTG，2 NFC，3 蓝牙 */
    public int readerType;
}
