/*
 * Fetches the current user's customer-service questions in the background. doWork delegates to
 * requestMyQuestions, which sends a GET to the request URL and parses the JSON into a
 * QuestionListResponse. An empty body raises a PayException typed SERVER_ERROR, not the untyped
 * one the other tasks throw. I/O and JSON errors propagate unchanged.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class MyQuestionTask extends AsyncPayTask<CustomerQuestionsRequest, Void, QuestionListResponse> {
	private static final String TAG = MyQuestionTask.class.getSimpleName();
	/**
	 * Package-private field that requestMyQuestions sets to the request it is running.
	 */
	CustomerQuestionsRequest request;



    public MyQuestionTask(Context context) {
        super(context);
    }


	@Override
	protected QuestionListResponse doWork(CustomerQuestionsRequest... args) throws IOException,
			JSONException, PayException {
		return requestMyQuestions(args);
	}
    protected QuestionListResponse requestMyQuestions(CustomerQuestionsRequest... requests)
            throws IOException, JSONException, PayException {

        // Only the first request is read; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        request = requests[0];
        DebugUtils.v(TAG, "requestUrl=" + request.toUrl());
        String requestUrl = request.toUrl();
        String json = HttpClient.getInstance().get(requestUrl);
        DebugUtils.v(TAG, "MyQuestionTask() json:" + json);
        if(TextUtils.isEmpty(json)) {
            throw new PayException(PayException.ErrorType.SERVER_ERROR);
        } else {
            return new QuestionListResponse(json);
        }
    }
}
