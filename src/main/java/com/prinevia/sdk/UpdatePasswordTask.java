/*
 * Changes a user's password in the background. requestUpdatePassword sends the base URL and
 * parameter list through HttpClient.request with the task's context. It parses the reply with
 * EmailBindResponse, which has the code, msg and data shape shared with the email-bind check. An
 * empty reply throws PayException, while JSON and I/O errors propagate.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class UpdatePasswordTask extends AsyncPayTask<UpdatePasswordRequest, Void, EmailBindResponse> {
    protected UpdatePasswordRequest request;


    public UpdatePasswordTask(Context context) {
        super(context);
    }

    @Override
	protected EmailBindResponse doWork(UpdatePasswordRequest... args) throws IOException,
			JSONException, PayException {
        return requestUpdatePassword(args);
    }

    protected EmailBindResponse requestUpdatePassword(UpdatePasswordRequest... requests) throws IOException,
            JSONException, PayException {

        request = requests[0];
        // the passwords go in the POST form body, not in the URL
        String response = HttpClient.getInstance().request(context, request.getBaseUrl(), request.getHttpParams());
        // Only the base URL is logged, so the password parameters do not appear in this log line.
        DebugUtils.log("LoginTask", "url=" + request.getBaseUrl());
        DebugUtils.log("LoginTask", "response=" + response);
        if (TextUtils.isEmpty(response)) {
            throw new PayException();
        } else {
            return new EmailBindResponse(response);
        }
    }

}
