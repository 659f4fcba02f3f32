package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class LoginTask2 extends BaseTask {
    protected LoginRequest request;


    public LoginTask2(Context context) {
        super(context);
    }

    @Override
	protected Object doRequest(Object[] args) throws IOException,
			JSONException, PayException {
        return requestLogin((LoginRequest[])args);
    }

    protected LoginResponse requestLogin(LoginRequest... loginRequests) throws IOException,
            JSONException, PayException {

        request = loginRequests[0];
        String requestUrl = request.toUrl();
        String response = HttpManager.getInstance().doGet(request.toUrl());
        DebugUtils.log("LoginTask", "url=" + requestUrl);
        DebugUtils.log("LoginTask", "response=" + response);
        if (TextUtils.isEmpty(response)) {
            throw new PayException();
        } else {
            LoginResponse queryResponse = new LoginResponse(response);
            return queryResponse;
        }
    }


}
