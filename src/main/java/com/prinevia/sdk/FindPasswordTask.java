/*
 * Sends a find-password request. requestFindPassword keeps the first argument in the request
 * field, GETs its URL and parses the reply into an EmailBindResponse, the same reply type that
 * e-mail binding uses.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class FindPasswordTask extends AsyncPayTask<FindPasswordRequest, Void, EmailBindResponse> {
    protected FindPasswordRequest request;


    public FindPasswordTask(Context context) {
        super(context);
    }

    @Override
	protected EmailBindResponse doWork(FindPasswordRequest... args) throws IOException,
			JSONException, PayException {
        return requestFindPassword(args);
    }

    protected EmailBindResponse requestFindPassword(FindPasswordRequest... requests) throws IOException,
            JSONException, PayException {

        request = requests[0];
        String requestUrl = request.toUrl();
        // Logging follows the request, so a request that throws leaves no URL line.
        String response = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.log("LoginTask", "url=" + requestUrl);
        DebugUtils.log("LoginTask", "response=" + response);
        // A null or empty reply becomes a bare PayException.
        if (TextUtils.isEmpty(response)) {
            throw new PayException();
        } else {
            return new EmailBindResponse(response);
        }
    }

}
