/*
 * Background task that fetches a trace record: doWork hands its arguments to requestTrace, which
 * GETs the first request's URL, logs the URL and reply, and parses a non-empty reply into
 * TraceInfo.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class MakeTraceTask extends AsyncPayTask<PayRequest, Void, TraceInfo> {

    protected PayRequest request;

    @Override
    protected TraceInfo doWork(PayRequest... params) throws IOException, JSONException, PayException {
        return requestTrace(params);
    }

    public MakeTraceTask(Context context) {
        super(context);
    }

    protected TraceInfo requestTrace(PayRequest... requests) throws IOException, JSONException, PayException {

        // Only the first request is read, and it stays in the protected request field after the
        // call.
        request = requests[0];

        String url = request.toUrl();

        String jsonResponse = HttpClient.getInstance().get(request.toUrl());

        DebugUtils.log("MakeTraceTask", "url=" + url);
        DebugUtils.log("MakeTraceTask", "response=" + jsonResponse);

        // A null or empty reply throws a PayException that carries no error type.
        if (TextUtils.isEmpty(jsonResponse)) {
            throw new PayException();
        }

        return new TraceInfo(jsonResponse);
    }
}
