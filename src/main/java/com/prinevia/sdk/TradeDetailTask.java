/*
 * Fetches trade details. doWork passes its arguments to sendRequest, which GETs the first
 * request's URL and parses the body into an OrderListResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class TradeDetailTask extends AsyncPayTask<TradeDetailRequest, Void, OrderListResponse> {
    public TradeDetailTask(Context context) {
        super(context);
    }

	@Override
	protected OrderListResponse doWork(TradeDetailRequest... args) throws IOException,
			JSONException, PayException {
        return sendRequest(args);

	}

    protected OrderListResponse sendRequest(TradeDetailRequest... requests) throws IOException,
            JSONException, PayException {

        // Only requests[0] is read. Further requests are ignored, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        String requestUrl = requests[0].toUrl();

        String json = HttpClient.getInstance().get(requestUrl);
        // The body goes to the parser with no emptiness check first, unlike TradeInfoTask.
        return new OrderListResponse(json);
    }

}
