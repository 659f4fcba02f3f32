/*
 * Registers a user as an AsyncPayTask. doWork hands all its arguments to sendRequest, which sends
 * a GET for the first RegisterRequest and parses the body into a UserIdResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class RegisterTask extends AsyncPayTask<RegisterRequest, Void, UserIdResponse> {
    public RegisterTask(Context context) {
        super(context);
    }

    @Override
    protected UserIdResponse doWork(RegisterRequest... args) throws IOException, JSONException, PayException {
        return sendRequest(args);

    }

    protected UserIdResponse sendRequest(RegisterRequest... requests) throws IOException,
            JSONException, PayException {

        String requestUrl = requests[0].toUrl();

        // There is no empty-body check, so whatever comes back goes straight to UserIdResponse.
        String json = HttpClient.getInstance().get(requestUrl);
        return new UserIdResponse(json);
    }
}
