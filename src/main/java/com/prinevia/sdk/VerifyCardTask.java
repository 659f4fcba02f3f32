/*
 * Sends a card verification request and parses the body into a BindCardResult. A null or empty
 * body ends the task with a PayException instead.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class VerifyCardTask extends AsyncPayTask<VerifyRequest, Void, BindCardResult> {
    private static final String TAG = VerifyCardTask.class.getName();

    public VerifyCardTask(Context context) {
        super(context);
    }

    @Override
    protected BindCardResult doWork(VerifyRequest... params) throws IOException, JSONException, PayException {
        String requestUrl = params[0].toUrl();
        // The GET comes before both log lines, so a request that throws logs neither the URL nor a
        // response.
        String response = HttpClient.getInstance().get(requestUrl);
        DebugUtils.log(TAG, "url=" + requestUrl);
        DebugUtils.log(TAG, "response=" + response);
        if (TextUtils.isEmpty(response)) {
            // Thrown with no message, unlike the one in TradeInfoTask.
            throw new PayException();
        }
        return new BindCardResult(response);
    }
}
