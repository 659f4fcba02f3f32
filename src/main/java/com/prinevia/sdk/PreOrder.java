/*
 * Holds one parsed pre-order: ids, user, channel, flags and three polling limits, read once from a
 * JSONObject by the package-private constructor. After that only orderCount can change, through
 * its setter, and it is not read from JSON. Each polling limit has four getter names that return
 * the same field, so callers may use any of them. The class is Serializable, as is the
 * PreOrderResponse that holds it.
 */
package com.prinevia.sdk;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The "preOrder" object of the pre-order answer: the order ids, the user and the polling limits.
 * The polling limits are read under several names; each set of names returns the same three
 * values.
 */
public class PreOrder implements Serializable {

    private String orderId;
    private String cyOrderId;
    private String userId;
    private String userName;
    private String channelType;
    private int isCpDeal;
    private boolean tempUser;
    private boolean surveyEnabled;
    private int successRetries;
    private int failRetries;
    private long retryInterval;
    private int orderCount;

    /**
     * Missing keys read as "", 0 or false.
     */
    PreOrder(JSONObject obj) {
        this.orderId = obj.optString("orderId");
        this.cyOrderId = obj.optString("cyOrderId");
        this.userId = obj.optString("userId");
        this.userName = obj.optString("userName");
        this.channelType = obj.optString("channelType");
        // isCpDeal is an int, not a boolean; a missing key gives 0.
        this.isCpDeal = obj.optInt("isCpDeal");
        this.tempUser = obj.optBoolean("tempUser");
        this.surveyEnabled = obj.optBoolean("surveyEnabled");
        // A missing successRetries or failRetries gives 0 queries, and a missing retryInterval a
        // delay of 0 ms.
        this.successRetries = obj.optInt("successRetries");
        this.failRetries = obj.optInt("failRetries");
        this.retryInterval = obj.optLong("retryInterval");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCyOrderId() {
        return cyOrderId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getChannelType() {
        return channelType;
    }

    /**
     * 0 means the CP does not take part payments.
     */
    public int getIsCpDeal() {
        return isCpDeal;
    }

    public boolean getTempUser() {
        return tempUser;
    }

    /**
     * Whether the questionnaire check runs before the activity finishes.
     */
    public boolean isSurveyEnabled() {
        return surveyEnabled;
    }

    /**
     * Not filled from JSON; it stays 0 until this setter is called.
     */
    public void setOrderCount(int orderCount) {
        this.orderCount = orderCount;
    }

    // Number of order queries after a successful payment step.

    public int getSuccessRetries() {
        return successRetries;
    }

    public int getSuccessRetryTimes() {
        return successRetries;
    }

    /**
     * getMinQueryTimes returns successRetries and getMaxQueryTimes returns failRetries; neither
     * compares the two values.
     */
    public int getMinQueryTimes() {
        return successRetries;
    }

    public int getSuccessRetryCount() {
        return successRetries;
    }

    // Number of order queries after a failed or cancelled payment step.

    public int getFailRetries() {
        return failRetries;
    }

    public int getFailRetryTimes() {
        return failRetries;
    }

    public int getMaxQueryTimes() {
        return failRetries;
    }

    public int getFailRetryCount() {
        return failRetries;
    }

    // Delay between two order queries, in milliseconds.

    public long getRetryDelay() {
        return retryInterval;
    }

    /**
     * Despite its name, this is the delay between queries, the same value as getRetryInterval.
     */
    public long getQueryTimeMillis() {
        return retryInterval;
    }

    public long getQueryInterval() {
        return retryInterval;
    }

    public long getRetryInterval() {
        return retryInterval;
    }
}
