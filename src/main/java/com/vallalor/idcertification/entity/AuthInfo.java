/*
 * Plain holder for an authentication request's text fields. Each field is public and defaults to
 * null, and the accessors read and write the fields directly without any checks.
 */
package com.vallalor.idcertification.entity;

public class AuthInfo {
    /**
     * Public fields are readable and writable without the getters and setters below.
     */
    public String AppId;
    public String Timestamp;
    public String Nonce;
    public String BusinessExt;
    public String Signature;
    public String CardReaderInfo;

    public String getAppId() {
        return AppId;
    }

    public void setAppId(String appId) {
        AppId = appId;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }

    public String getNonce() {
        return Nonce;
    }

    public void setNonce(String nonce) {
        Nonce = nonce;
    }

    public String getBusinessExt() {
        return BusinessExt;
    }

    public void setBusinessExt(String businessExt) {
        BusinessExt = businessExt;
    }

    public String getSignature() {
        return Signature;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    public String getCardReaderInfo() {
        return CardReaderInfo;
    }

    public void setCardReaderInfo(String cardReaderInfo) {
        CardReaderInfo = cardReaderInfo;
    }
}
