/*
 * Background task that pre-places an order. doWork hands its arguments to prePlaceOrder, which
 * GETs the URL of the first PreOrderParams, logs both the URL and the reply, and turns a non-empty
 * reply into a PreOrderResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class PrePlaceOrderTask extends AsyncPayTask<PreOrderParams, Void, PreOrderResponse> {

    @Override
    protected PreOrderResponse doWork(PreOrderParams... params) throws IOException, JSONException, PayException {
        return prePlaceOrder(params);
    }

    public PrePlaceOrderTask(Context context) {
        super(context);
    }

    protected PreOrderResponse prePlaceOrder(PreOrderParams... params) throws IOException, JSONException, PayException {
        // Only params[0] is used, so an empty argument list throws ArrayIndexOutOfBoundsException.
        String url = params[0].toUrl();

        DebugUtils.log("PrePlaceOrderTask", "url=" + url);

        String jsonResponse = HttpClient.getInstance().get(url);

        DebugUtils.log("PrePlaceOrderTask", "response=" + jsonResponse);

        // A null or empty body becomes SERVER_ERROR before PreOrderResponse parses it.
        if (TextUtils.isEmpty(jsonResponse)) {
            throw new PayException(PayException.ErrorType.SERVER_ERROR);
        }

        // Parsing the reply body is left to the PreOrderResponse constructor.
        return new PreOrderResponse(jsonResponse);
    }
}
