/*
 * Holds one trace reply as Serializable fields. All of them are filled once in the constructor
 * from a JSON object and never changed after, and the getters only return them. getSerialId shares
 * its field with getSerialNumber, and getPhone shares its field with getPhoneNum. An instance
 * reaches the card channel activity as its "trace" extra.
 */
package com.prinevia.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the trace request: the serial number the channel pays against, and the amount,
 * currency and phone number some channels show or send. Missing keys read as "", 0 or NaN.
 */
public class TraceInfo implements Serializable {

    private int code;
    private int status;
    private String serialNumber;
    private String traceId;
    private String transactionId;
    private double amount;
    private String currency;
    private String phone;

    public TraceInfo(String json) throws JSONException {
        // A body that is not a JSON object throws JSONException here, before any field is set, so
        // no half-filled instance is returned.
        JSONObject obj = new JSONObject(json);
        this.code = obj.optInt("code");
        // status is read the same way as code, so an absent key and a status of 0 cannot be told
        // apart.
        this.status = obj.optInt("status");
        this.serialNumber = obj.optString("serialNumber");
        this.traceId = obj.optString("traceId");
        this.transactionId = obj.optString("transactionId");
        // NaN compares unequal to everything, itself included, so a test such as amount == 0 is
        // false for a missing amount. Double.isNaN is the check that detects it.
        this.amount = obj.optDouble("amount");
        this.currency = obj.optString("currency");
        this.phone = obj.optString("phone");
    }

    /**
     * Only code 0 is a success. A missing code reads as 0.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    /**
     * The wallet channel goes on only with status 0.
     */
    public int getStatus() {
        return status;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The same value as getSerialNumber().
     */
    public String getSerialId() {
        return serialNumber;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPhoneNum() {
        return phone;
    }

    /**
     * The same value as getPhoneNum().
     */
    public String getPhone() {
        return phone;
    }
}
