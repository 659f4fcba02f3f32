/*
 * Fetches a trade's serial information. doWork delegates to queryTradeInfo, which GETs the first
 * request's URL, logs the URL and the raw body, and parses that body into a TradeSerialResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class TradeInfoTask extends AsyncPayTask<TradeInfoRequest, Void, TradeSerialResponse> {
    private TradeInfoRequest request;


    public TradeInfoTask(Context context) {
        super(context);
    }

    @Override
	protected TradeSerialResponse doWork(TradeInfoRequest... args) throws IOException,
			JSONException, PayException {
        return queryTradeInfo(args);
    }

    protected TradeSerialResponse queryTradeInfo(TradeInfoRequest... requests) throws IOException, JSONException, PayException {

        // The first request is stored in the field before the call, so the task keeps the last
        // request it ran even if the call then fails.
        request = requests[0];
        String requestUrl = request.toUrl();
        DebugUtils.v("QuestionAndAnswerTask", "url=" + requestUrl);
        String jsonStr = HttpClient.getInstance().get(requestUrl);

        DebugUtils.v("QuestionAndAnswerTask", "response=" + jsonStr);
        // TextUtils.isEmpty is true for null and "" alike, so both end as a PayException with a
        // message instead of reaching the parser.
        if (TextUtils.isEmpty(jsonStr)) {
            throw new PayException("Response is null or empty");
        }
        return new TradeSerialResponse(jsonStr);
    }

}
