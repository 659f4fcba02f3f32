package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class NotifyServerTask extends AsyncPayTask<PayResultParams, Void, CheckStatusResponse> {
    private static final String TAG = NotifyServerTask.class.getSimpleName();

    PayResultParams request;

    @Override
    protected CheckStatusResponse doWork(PayResultParams... params) throws IOException, JSONException, PayException {
        return notifyServer(params);
    }

    public NotifyServerTask(Context context) {
        super(context);
    }

    /**
     * Only obj[0] is read, and it must be a PayResultParams or the cast throws ClassCastException.
     */
    protected CheckStatusResponse notifyServer(Object... obj) throws IOException, JSONException, PayException {

        // The request is kept in a field so it stays reachable after the call.
        request = (PayResultParams) obj[0];

        DebugUtils.v(TAG, "requestUrl=" + request.toUrl());

        String requestUrl = request.toUrl();

        String resultUrl = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.v(TAG, "NGNotifyServer() json:" + resultUrl);

        // An empty or null response is reported with the SERVER_ERROR type.
        if (TextUtils.isEmpty(resultUrl)) {
            throw new PayException(PayException.ErrorType.SERVER_ERROR);
        }

        return new CheckStatusResponse(resultUrl);
    }
}
