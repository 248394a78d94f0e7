/*
 * Shared constants: result codes, reader types, result-map keys and step numbers. AUTH_SERVER,
 * TIME_OUT, RELEASE, SDKVersion and DIALOG_ISSHOW are non-final statics that any code can
 * reassign.
 */
package com.vallalor.idcertification.constant;

public class Constant {
    public static String AUTH_SERVER;

    /**
     * These match the resultFlag values BltBase.readCert puts into its map.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = -1;

    public static final int READER_TYPE_OTG = 1;  //OTG
    public static final int READER_TYPE_NFC = 2;  //NFC
    public static final int READER_TYPE_BT = 3;  //蓝牙


    /**
     * BltBase.readCert writes the same literal keys for flag, content and error text.
     */
    public static final String RESULT_MAP_KEY_FLAG = "resultFlag";  //结果标志 key值
    public static final String RESULT_MAP_KEY_CONTENT = "resultContent";  //返回的内容 key值
    public static final String RESULT_MAP_KEY_STATUS = "status";  //状态 key值
    public static final String RESULT_MAP_KEY_ERRORMESSAGE = "errorMsg";  //请求返回错误信息
    /**
     * Its values are the READER_STEP_ constants below.
     */
    public static final String STEP_MAP_KEY_FLAG = "stepFlag";  //步骤信息 取值下边的 步骤常量

    public static final int READER_STEP_1 = 1;  //步骤1
    public static final int READER_STEP_2 = 2;  //步骤2
    public static final int READER_STEP_3 = 3;  //步骤3
    public static final int READER_STEP_4 = 4;  //步骤4

    /**
     * No initializer, so it stays 0 until assigned.
     */
    public static long TIME_OUT;
    public static boolean RELEASE = true;
    public static String SDKVersion = "smz.android.ctsi.2017519";
    public static boolean DIALOG_ISSHOW = true;
}
