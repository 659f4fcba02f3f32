/*
 * Parses a JSON order response string into an order record. A response code of -1 is reported to
 * the event tracker, and nothing else is read. Otherwise the message and the order fields come
 * from the "data" object. Payment state is looked up from the numeric status, and the received
 * checks are built on that state.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.PaymentState;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo {
    private int code;
    private String message;
    private String orderId;
    private String cpOrderId;
    private String merchantId;
    private String appId;
    private double receivedAmount;
    private String receivedCurrency;
    private int partPay;
    private String productName;
    private String productDetail;
    private String deviceDetail;
    private String cpOrderTime;
    private int status;
    private int consumeStatus;
    private String cpNotifyUrl;
    private String cpReturnUrl;
    private double rate;

    /**
     * A consumeStatus of 2 counts as consumed. Any other value, including 0 when the field is
     * absent, does not.
     */
    public boolean isConsumed() {
        return consumeStatus == 2;
    }

    public OrderInfo(String string) throws JSONException {
        JSONObject jsonObject = new JSONObject(string);
        this.code = jsonObject.optInt("code");
        // With code -1, error report 104 is tracked with "(code:-1)". The message and every data
        // field keep their Java defaults: null strings, and 0 or 0.0 for numbers.
        if (code == -1) {
            ErrorReport report = new ErrorReport(104);
            report.put(EventKey.ExceptionMsg,"(code:-1)");
            EventTracker.getInstance().track(report);
        } else {
            this.message = jsonObject.optString("msg");

            // A missing or non-object "data" becomes an empty object. The reads below then yield
            // the org.json defaults: an empty string, 0, or NaN for the doubles.
            JSONObject data = jsonObject.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            this.orderId = data.optString("orderId");
            this.cpOrderId = data.optString("cpOrderId");
            this.merchantId = data.optString("merchantId");
            this.appId = data.optString("appId");
            this.receivedAmount = data.optDouble("receivedAmount");
            this.receivedCurrency = data.optString("receivedCurrency");
            // For example, data {"currency":"USD"} with no receivedCurrency first gives "", then
            // falls back to "USD".
            if (TextUtils.isEmpty(receivedCurrency)) {
                this.receivedCurrency = data.optString("currency");
            }
            this.partPay = data.optInt("partPay");
            this.productName = data.optString("productName");
            this.productDetail = data.optString("productDetail");
            this.deviceDetail = data.optString("deviceDetail");
            this.cpOrderTime = data.optString("cpOrderTime");
            this.status = data.optInt("status");
            this.consumeStatus = data.optInt("consumeStatus");
            this.cpNotifyUrl = data.optString("cpNotifyUrl");
            this.cpReturnUrl = data.optString("cpReturnUrl");
            this.rate = data.optDouble("rate");
        }
    }

    public double getRate() {
        return rate;
    }
    
    public int getCode() {
        return code;
    }

    public double getReceivedAmount() {
        return receivedAmount;
    }

    public String getReceivedCurrency() {
        return receivedCurrency;
    }

    /** The same value as getReceivedAmount(). */
    public double getRealAmount() {
        return receivedAmount;
    }

    /** The same value as getReceivedCurrency(). */
    public String getRealCurrency() {
        return receivedCurrency;
    }

    public PaymentState getPaymentState() {
        // The numeric status from the response is mapped to a PaymentState through
        // PaymentStatusMap.statusMap.
        return PaymentStatusMap.statusMap.get(status);
    }

    /**
     * True only for the excess, full and part states. Every other state counts as not received.
     */
    public boolean isReceived() {
        PaymentState state = getPaymentState();
        if (state == PaymentState.STATUS_EXCESS || state == PaymentState.STATUS_FULL || state == PaymentState.STATUS_PART) {
            return true;
        } else {
            return false;
        }
    }

    /** The same test as isReceived(). */
    public boolean isFinished() {
        return isReceived();
    }
}
