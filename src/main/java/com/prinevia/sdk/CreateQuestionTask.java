/*
 * Submits a customer-service question in the background. doWork delegates to
 * requestCreateQuestion, which sends a GET to the request's URL and wraps the reply in a
 * StatusResponse. An empty reply throws PayException, while I/O and JSON failures propagate as the
 * declared exceptions.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class CreateQuestionTask extends AsyncPayTask<CreateQuestionRequest, Void, StatusResponse> {
    protected CreateQuestionRequest request;


    public CreateQuestionTask(Context context) {
        super(context);
    }

    @Override
	protected StatusResponse doWork(CreateQuestionRequest... args) throws IOException,
			JSONException, PayException {
        return requestCreateQuestion(args);
    }

    protected StatusResponse requestCreateQuestion(CreateQuestionRequest... requests) throws IOException,
            JSONException, PayException {

        // Only the first argument matters; calling execute with no request fails here with
        // ArrayIndexOutOfBoundsException.
        request = requests[0];
        String requestUrl = request.toUrl();
        String response = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.log("CreateQuestionTask", "url=" + requestUrl);
        DebugUtils.log("CreateQuestionTask", "response=" + response);
        if (TextUtils.isEmpty(response)) {
            throw new PayException();
        } else {
            return new StatusResponse(response);
        }
    }
}
