/*
 * Fetches the bound-card list: doWork GETs the first request's URL, logs the URL and the reply,
 * and parses the reply into a CardListResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class CardListTask extends AsyncPayTask<CardListRequest, Void, CardListResponse> {
    private static final String TAG = CardListTask.class.getName();

    public CardListTask(Context context) {
        super(context);
    }

    @Override
    protected CardListResponse doWork(CardListRequest... params) throws IOException, JSONException, PayException {
        String requestUrl = params[0].toUrl();
        String response = HttpClient.getInstance().get(requestUrl);
        DebugUtils.log(TAG, "url=" + requestUrl);
        DebugUtils.log(TAG, "response=" + response);
        // A null or empty reply raises PayException before parsing. A reply that is not JSON still
        // throws JSONException inside CardListResponse.
        if (TextUtils.isEmpty(response)) {
            throw new PayException();
        }
        return new CardListResponse(response);
    }
}
