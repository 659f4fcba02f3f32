/*
 * Runs a prepay request as an AsyncPayTask. doWork builds a GET URL from the first PrepayRequest,
 * fetches it through the shared HttpClient, logs both the URL and the reply, and parses the body
 * into a PrepayResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class PrepayTask extends AsyncPayTask<PrepayRequest, Void, PrepayResponse> {
    private static final String TAG = PrepayTask.class.getSimpleName();

    public PrepayTask(Context context) {
        super(context);
    }

    /**
     * Only the first request is used.
     */
    @Override
    protected PrepayResponse doWork(PrepayRequest... params) throws IOException, JSONException, PayException {
        String url = params[0].toUrl();
        String response = HttpClient.getInstance().get(url);
        DebugUtils.log(TAG, "url=" + url);
        DebugUtils.log(TAG, "response=" + response);
        // An empty or null body fails as SERVER_ERROR before it reaches the PrepayResponse parser.
        if (TextUtils.isEmpty(response)) {
            throw new PayException(PayException.ErrorType.SERVER_ERROR);
        }
        return new PrepayResponse(response);
    }
}
