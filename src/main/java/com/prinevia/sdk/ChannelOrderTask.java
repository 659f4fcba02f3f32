/*
 * Runs a ChannelOrderRequest through AsyncPayTask. doWork passes its arguments to sendRequest,
 * which fetches JSON from HttpClient using the request's URL and parameters and wraps the reply in
 * a ChannelOrderResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class ChannelOrderTask  extends AsyncPayTask<ChannelOrderRequest, Void, BaseResponse> {

    private static final String TAG = ChannelOrderTask.class.getName();

    protected ChannelOrderRequest request;

    public ChannelOrderTask(Context context) {
        super(context);
    }

    protected BaseResponse sendRequest(Object... params) throws IOException, JSONException, PayException {
        // Only the first request is used, and it is kept in the field.
        request = (ChannelOrderRequest) params[0];
        DebugUtils.v(TAG, request.getBaseUrl());
        String json = HttpClient.getInstance().request(getContext(), request.getBaseUrl(), request.getHttpParams());
        DebugUtils.v(TAG, "response json=" + json);
        return new ChannelOrderResponse(json);
    }

    @Override
    protected BaseResponse doWork(ChannelOrderRequest... request) throws IOException, JSONException, PayException {
        // A ChannelOrderRequest[] is already an Object[], so Java passes the array through as
        // sendRequest's varargs without wrapping it, and params[0] is the first request.
        return sendRequest(request);
    }
}
