/*
 * Describes the order-log request. Its URL is the server URL plus the log path, and toString()
 * yields the raw body given at construction.
 */
package com.prinevia.sdk;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The SDK's order log: the body is posted as is to the order log path.
 */
public class OrderLogRequest extends BaseRequest {
    private static final String TAG = OrderLogRequest.class.getName();

    private String body;


    public OrderLogRequest(String body) {
        this.body = body;
    }

    @Override
    public String toUrl() {
        Uri.Builder builder = new Uri.Builder().encodedPath(getBaseUrl());

        // Query parameters come only from getHttpParams(), which returns an empty list here, so
        // the URL is the encoded base path alone.
        for (NameValuePair pair : getHttpParams()) {
            builder.appendQueryParameter(pair.getName(), pair.getValue());
        }

        return builder.toString();
    }

    @Override
    public String getBaseUrl() {
        return serverUrl + "/api/order/log.htm";
    }

    @Override
    public String toString() {
        return body;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        return new ArrayList<NameValuePair>();
    }

}
