/*
 * Runs a card payment: doWork GETs the URL of its first request with no network check, logs the
 * URL and the reply, and parses the reply into a PayResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class CardPaymentTask extends AsyncPayTask<CardPaymentRequest, Void, PayResponse> {
    private static final String TAG = CardPaymentTask.class.getName();

    public CardPaymentTask(Context context) {
        super(context);
    }

    @Override
    protected PayResponse doWork(CardPaymentRequest... params) throws IOException, JSONException, PayException {
        // Only the first request is used and extra arguments are ignored. A call with no arguments
        // throws ArrayIndexOutOfBoundsException.
        String requestUrl = params[0].toUrl();
        String response = HttpClient.getInstance().get(requestUrl);
        DebugUtils.log(TAG, "url=" + requestUrl);
        DebugUtils.log(TAG, "response=" + response);
        // A null or empty reply becomes a bare PayException before any parsing.
        if (TextUtils.isEmpty(response)) {
            throw new PayException();
        }
        return new PayResponse(response);
    }
}
