/*
 * Points the trace request at the order trace path under serverUrl; everything else comes from the
 * parent class unchanged.
 */
package com.prinevia.sdk;

/**
 * The trace request built for a chosen channel. The same URL answers JSON to MakeTraceTask and is
 * loaded as a page by WebPagePaymentUI.
 */
public class TraceRequest extends TraceBean {

    @Override
    public String getBaseUrl() {
        return serverUrl + "/api/order/trace.htm";
    }
}
