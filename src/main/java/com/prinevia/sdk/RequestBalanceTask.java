/*
 * Background task that asks the server for a balance. doWork hands its arguments to
 * requestBalance, which GETs the first request's URL and reads the integer balance from the data
 * object of the JSON reply.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBalanceTask extends AsyncPayTask<BalanceRequest, Void, Integer> {

    @Override
    protected Integer doWork(BalanceRequest... params) throws IOException, JSONException, PayException {
        return requestBalance(params);
    }

    public RequestBalanceTask(Context context) {
        super(context);
    }

    /**
     * Only the first request is used. Malformed JSON, or a reply without a data object, throws
     * JSONException out of the task.
     */
    protected Integer requestBalance(BalanceRequest... requests) throws IOException, JSONException, PayException {
        BalanceRequest request = requests[0];
        DebugUtils.log("RequestBalanceTask", "url:" + request.toUrl());
        String response = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.log("RequestBalanceTask", "response:" + response);
        // Unlike the other tasks, this one makes no empty-reply check here, so an empty body fails
        // inside the JSONObject constructor.
        JSONObject jsonObject = new JSONObject(response);
        // optInt gives 0 when balance is absent or not numeric, so a reply of {"data":{}} yields a
        // balance of 0, not an error.
        return jsonObject.getJSONObject("data").optInt("balance");
    }
}
