package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class QuestionAnswerQueryTask extends BaseTask {
    private QuestionAnswerQueryRequest request;


    public QuestionAnswerQueryTask(Context context) {
        super(context);
    }

    @Override
	protected Object doRequest(Object[] args) throws IOException,
			JSONException, PayException {
        return queryQuestionAnswers((QuestionAnswerQueryRequest[])args);
    }

    protected QuestionAnswerQueryResponse queryQuestionAnswers(QuestionAnswerQueryRequest... tasks) throws IOException, JSONException, PayException {

        request = tasks[0];
        String requestUrl = request.toUrl();
        DebugUtils.v("QuestionAndAnswerTask", "url=" + requestUrl);
        String jsonStr = HttpManager.getInstance().doGet(requestUrl);

        DebugUtils.v("QuestionAndAnswerTask", "response=" + jsonStr);
        if (TextUtils.isEmpty(jsonStr)) {
            throw new PayException("Response is null or empty");
        }
        QuestionAnswerQueryResponse  response = new QuestionAnswerQueryResponse(jsonStr);
        return response;
    }

}
