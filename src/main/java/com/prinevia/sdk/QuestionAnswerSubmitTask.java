package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class QuestionAnswerSubmitTask extends BaseTask {
	private QuestionAnswerSubmitRequest request;
	

	public QuestionAnswerSubmitTask(Context context){
		super(context);
	}
	
    @Override
	protected Object doRequest(Object[] args) throws IOException,
			JSONException, PayException {
        return submitQuestionAnswer((QuestionAnswerSubmitRequest[])args);

	}

    protected QuestionAnswerSubmitResponse submitQuestionAnswer(QuestionAnswerSubmitRequest... requests) throws IOException, JSONException, PayException {
        request = requests[0];
        String requestUrl = request.toUrl();
        DebugUtils.v("QuestionAndAnswerTask", "url=" + requestUrl);
        String jsonStr = HttpManager.getInstance().doGet(requestUrl);

        DebugUtils.v("QuestionAndAnswerTask", "response=" + jsonStr);
        if (TextUtils.isEmpty(jsonStr)) {
            throw new PayException("Response is null or empty");
        }
        QuestionAnswerSubmitResponse response = new QuestionAnswerSubmitResponse(jsonStr);
        return response;
    }

}
