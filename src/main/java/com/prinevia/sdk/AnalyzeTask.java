/*
 * Background task that builds an OrderLogRequest from its first string argument, posts the
 * request's string form to the request's base URL through the shared HttpClient, and fails if the
 * reply is empty. doWork hands straight to analyze. The built request stays in the protected
 * request field after the call.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class AnalyzeTask extends AsyncPayTask<String, Void, Void> {

    protected OrderLogRequest request;

    public AnalyzeTask(Context context) {
        super(context);
    }

    @Override
    protected Void doWork(String... params) throws IOException,
            JSONException, PayException {
        return analyze(params);
    }

    protected Void analyze(String... param) throws IOException, JSONException,
            PayException {
        // Only the first string is used.
        request = new OrderLogRequest(param[0]);
        DebugUtils.log("AnalyzeTask", "response=" + request.toString());

        String response = HttpClient.getInstance().post(context, request.getBaseUrl(), request.toString());
        DebugUtils.log("AnalyzeTask", "response=" + response);
        // A null or empty reply body becomes a SERVER_ERROR PayException. Any non-empty body
        // counts as success, and its content is not inspected.
        if (TextUtils.isEmpty(response)) {
            throw new PayException(PayException.ErrorType.SERVER_ERROR);
        } else {
            return null;
        }
    }

}
