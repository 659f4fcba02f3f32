/*
 * Sends an e-mail binding request. requestBindEmail keeps the first argument in the request field,
 * GETs its URL and parses the reply into an EmailBindResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class BindEmailTask extends AsyncPayTask<BindEmailRequest, Void, EmailBindResponse> {
    /**
     * Holds the last request this task sent. It is set on each call, before the network step.
     */
    protected BindEmailRequest request;


    public BindEmailTask(Context context) {
        super(context);
    }

    @Override
	protected EmailBindResponse doWork(BindEmailRequest... args) throws IOException,
			JSONException, PayException {
        return requestBindEmail(args);
    }

    protected EmailBindResponse requestBindEmail(BindEmailRequest... requests) throws IOException,
            JSONException, PayException {

        request = requests[0];
        String requestUrl = request.toUrl();
        String response = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.log("LoginTask", "url=" + requestUrl);
        DebugUtils.log("LoginTask", "response=" + response);
        // A null or empty reply raises a bare PayException instead of reaching the JSON parser.
        if (TextUtils.isEmpty(response)) {
            throw new PayException();
        } else {
            return new EmailBindResponse(response);
        }
    }


}
