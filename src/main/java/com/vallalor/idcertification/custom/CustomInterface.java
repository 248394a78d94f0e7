/*
 * Declares the cloud card reading operations for several reader kinds: connecting and checking NFC
 * and USB readers, authenticating through a listener callback, and reading a card by NFC tag,
 * Bluetooth or USB with the token, server list and redis address that authentication returns.
 */
package com.vallalor.idcertification.custom;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.vallalor.idcertification.entity.AuthInfo;
import com.vallalor.idcertification.entity.ReaderProperty;

import java.util.List;
import java.util.Map;

/**
 * 云端读卡接口。返回的 Map 含 resultFlag（字符串，"0" 成功）、errorMsg，
 * 读卡结果另含 resultContent（服务器给出的证件内容，由调用方解密），状态查询另含 status（0 可用，-1 不可用）。
 */
public interface CustomInterface {

    interface OnLogInListener {
        /**
         * 认证结束：resultFlag 为字符串，"0" 时 resultContent 为 JSON 文本 {token, ip（"host:port" 以逗号分隔）, redisIp}
         */
        void onLoginFinish(Map map);
    }

    Map<String, Object> nfcConnect(NfcAdapter.ReaderCallback callback);

    Map<String, Object> nfcDisconnect();

    Map<String, Object> usbConnect();

    Map<String, Object> usbDisconnect();

    Map<String, Object> usbCheckState();

    void clear();

    ReaderProperty getDevicesProperty(int readerType) throws Exception;

    /**
     * Set the listener before calling auth(), since auth reports its result only through it.
     */
    void setOnLogInListener(OnLogInListener listener);

    /**
     * 向认证服务器认证，结果经 OnLogInListener 回调（在另一线程）
     */
    void auth(AuthInfo authInfo);

    Map<String, Object> nfcReadCard(String token, List<String> servers, Tag tag, String redisIp, String busiSerial);

    Map<String, Object> btReadCard(String token, List<String> servers, String redisIp, String busiSerial);

    Map<String, Object> usbReadCard(String token, List<String> servers, String redisIp, String busiSerial);
}
