/*
 * Background task that reports a payment result to the server. doWork hands its arguments to
 * notifyServer, which GETs the URL built from the first PayResultParams, logs it, and parses a
 * non-empty reply into a CheckStatusResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class NotifyServerTask extends AsyncPayTask<PayResultParams, Void, CheckStatusResponse> {
    private static final String TAG = NotifyServerTask.class.getSimpleName();

    /**
     * Package-private field holding the params of the latest notifyServer call.
     */
    PayResultParams request;

    @Override
    protected CheckStatusResponse doWork(PayResultParams... params) throws IOException, JSONException, PayException {
        return notifyServer(params);
    }

    public NotifyServerTask(Context context) {
        super(context);
    }

    /**
     * Only params[0] is read, and it must be a PayResultParams or the cast throws ClassCastException.
     */
    protected CheckStatusResponse notifyServer(Object... params) throws IOException, JSONException, PayException {

        request = (PayResultParams) params[0];

        DebugUtils.v(TAG, "requestUrl=" + request.toUrl());

        String response = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.v(TAG, "NGNotifyServer() json:" + response);

        // A null or empty reply throws a PayException of type SERVER_ERROR instead of being
        // parsed.
        if (TextUtils.isEmpty(response)) {
            throw new PayException(PayException.ErrorType.SERVER_ERROR);
        }

        // Any parse failure inside CheckStatusResponse is left to its constructor and can surface
        // as the declared JSONException.
        return new CheckStatusResponse(response);
    }
}
