/*
 * Performs the login call in the background. doWork passes the LoginRequest array to requestLogin,
 * which sends a GET to the request's full URL and parses the reply into a UserIdResponse. An empty
 * reply throws PayException, so the caller gets either a parsed response or an exception.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class UserAuthTask extends AsyncPayTask<LoginRequest, Void, UserIdResponse> {
	
	protected LoginRequest request;


    public UserAuthTask(Context context) {
        super(context);
    }


	@Override
	protected UserIdResponse doWork(LoginRequest... args) throws IOException,
			JSONException, PayException {
		return requestLogin(args);
	}
    protected UserIdResponse requestLogin(LoginRequest... loginRequests) throws IOException, JSONException, PayException {

        // Only the first LoginRequest is used and stored in the field; an empty array throws
        // ArrayIndexOutOfBoundsException.
        request = loginRequests[0];
        String requestUrl = request.toUrl();
        String response = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.log("LoginTask", "url=" + requestUrl);
        DebugUtils.log("LoginTask", "response=" + response);
        if (TextUtils.isEmpty(response)) {
            throw new PayException();
        } else {
            return new UserIdResponse(response);
        }
    }

}
