package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class QueryOrderTask extends AsyncPayTask<OrderQueryParams, Void, OrderInfo> {

    @Override
    protected OrderInfo doWork(OrderQueryParams... params) throws IOException, JSONException, PayException {
        return queryOrder((OrderQueryParams[]) params);
    }

    public QueryOrderTask(Context context) {
        super(context);
    }

    /**
     * Only the first params object is used.
     */
    protected OrderInfo queryOrder(OrderQueryParams... paramses) throws IOException, JSONException, PayException {

        String url = paramses[0].toUrl();
        DebugUtils.v("QuerryOrderTask", "url=" + url);

        String json = HttpClient.getInstance().get(url);

        DebugUtils.v("QuerryOrderTask", "response=" + json);

        // A null or empty body raises a PayException with a message instead of an error type.
        // BasePaymentFlowFragment retries on any such error.
        if (TextUtils.isEmpty(json)) {
            throw new PayException("Response is null or empty");
        }

        return new OrderInfo(json);
    }
}
