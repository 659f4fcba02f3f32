/*
 * Background task that fetches user information with a GET on the first request's URL and wraps
 * the body in a UserInfoResponse. That constructor swallows bad JSON instead of throwing it.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class UserInfoTask extends AsyncPayTask<UserInfoRequest, Void, UserInfoResponse> {

    private static final String TAG = UserInfoTask.class.getName();

    public UserInfoTask(Context context) {
        super(context);
    }

    @Override
    protected UserInfoResponse doWork(UserInfoRequest... params) throws IOException,
            JSONException, PayException {
        return requestUserInfo(params);
    }

    protected UserInfoResponse requestUserInfo(UserInfoRequest... requests) throws IOException,
            JSONException, PayException {
        // Only requests[0] is used and any further requests are ignored. An empty array throws
        // ArrayIndexOutOfBoundsException before any network call.
        UserInfoRequest request = requests[0];
        DebugUtils.v(TAG, "url=" + request.toUrl());
        String response = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.v(TAG, "response=" + response);
        return new UserInfoResponse(response);
    }

}
