/*
 * Carries one trade row, the order with its amounts and channel, as plain fields filled through
 * setters and read through getters. It does no parsing, checking or conversion of its own.
 * Serializable lets the whole record travel as one object. Six fields have a setter but no getter
 * in this class: type, channelName, the receivable amount and currency, and both CyToken fields.
 */
package com.prinevia.sdk;

import java.io.Serializable;

public class TradeRecord implements Serializable {
    private String orderId;
    /**
     * Kept as text exactly as given. No date parsing or format check happens here, so any string,
     * null included, is stored.
     */
    private String clientOrderTime;
    private String productName;
    private String appName;
    /**
     * The status is text, and nothing here restricts it to known values.
     */
    private String status;
    /**
     * The only numeric field; it stays 0 until setType is called.
     */
    private int type;
    /**
     * Amounts are strings, so no rounding or number format is applied. Receivable and received
     * each pair an amount, a currency and a CyToken, and nothing here checks that they agree.
     */
    private String receivableAmount;
    private String receivableCurrency;
    private String receivedAmount;
    private String receivedCurrency;
    private String receivableCyToken;
    private String receivedCyToken;
    /**
     * Read by getSerialId. It is set separately from orderId, and no link between the two is
     * enforced here.
     */
    private String serialId;
    private String channelName;

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getClientOrderTime() {
        return clientOrderTime;
    }

    public void setClientOrderTime(String clientOrderTime) {
        this.clientOrderTime = clientOrderTime;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setReceivableAmount(String receivableAmount) {
        this.receivableAmount = receivableAmount;
    }

    public void setReceivableCurrency(String receivableCurrency) {
        this.receivableCurrency = receivableCurrency;
    }

    public String getReceivedAmount() {
        return receivedAmount;
    }

    public void setReceivedAmount(String receivedAmount) {
        this.receivedAmount = receivedAmount;
    }

    public String getReceivedCurrency() {
        return receivedCurrency;
    }

    public void setReceivedCurrency(String receivedCurrency) {
        this.receivedCurrency = receivedCurrency;
    }

    public void setReceivableCyToken(String receivableCyToken) {
        this.receivableCyToken = receivableCyToken;
    }

    public void setReceivedCyToken(String receivedCyToken) {
        this.receivedCyToken = receivedCyToken;
    }

    public String getSerialId() {
        return serialId;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }
}
