package com.prinevia.sdk;

/**
 * The trace request built for a chosen channel. The same URL answers JSON to MakeTraceTask and is
 * loaded as a page by WebPagePaymentUI.
 */
public class TraceRequest extends TraceBean {

    /** Sent as receivableAmount. */
    public void setAmount(double amount) {
        setReceivableAmount(amount);
    }

    /** Sent as countryCode. */
    public void setCountry(String country) {
        setCountryCode(country);
    }

    /** Sent as cyOrderId. */
    public void setOrderId(String orderId) {
        setCyOrderId(orderId);
    }

    /** Sent as cyUserId. */
    public void setUserId(String userId) {
        setCyUserId(userId);
    }

    /** Sent as channelUseType: "user_click", "top_up" or "easy_pay". */
    public void setMemo(String memo) {
        setChannelUseType(memo);
    }

    @Override
    public String getBaseUrl() {
        return serverUrl + "/api/order/trace.htm";
    }
}
