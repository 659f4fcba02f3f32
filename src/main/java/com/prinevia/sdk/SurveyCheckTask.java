/*
 * doWork passes its arguments to requestSurveyCheck, which accepts Object varargs and casts the
 * first one back to a SurveyCheckRequest. It then logs the URL, sends a GET through the shared
 * HttpClient, and logs the reply.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * Async task that sends one GET built from a SurveyCheckRequest and wraps the raw body in a
 * UrlCodeResponse.
 */
public class SurveyCheckTask extends AsyncPayTask<SurveyCheckRequest, Void, UrlCodeResponse> {

    private static final String TAG = SurveyCheckTask.class.getName();

    public SurveyCheckTask(Context context) {
        super(context);
    }

    @Override
    protected UrlCodeResponse doWork(SurveyCheckRequest... params) throws IOException, JSONException,
            PayException {
        return requestSurveyCheck(params);
    }

    protected UrlCodeResponse requestSurveyCheck(Object... params) throws IOException, JSONException,
            PayException {
        // Only the first argument is used, and it must be a SurveyCheckRequest or this cast
        // throws.
        SurveyCheckRequest request = (SurveyCheckRequest) params[0];
        DebugUtils.v(TAG, "url=" + request.toUrl());
        String response = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.v(TAG, "response=" + response);
        // There is no empty-body check, so a null or empty reply goes straight to UrlCodeResponse.
        return new UrlCodeResponse(response);
    }
}
