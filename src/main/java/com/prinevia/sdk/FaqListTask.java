/*
 * Fetches the FAQ list: requestFaqList keeps the first request in a field, GETs its URL and parses
 * the reply into a FaqListResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class FaqListTask extends AsyncPayTask<FaqRequest, Void, FaqListResponse> {
	private FaqRequest request;
	

	public FaqListTask(Context context){
		super(context);
	}
	
    @Override
	protected FaqListResponse doWork(FaqRequest... args) throws IOException,
			JSONException, PayException {
        return requestFaqList(args);

	}

    protected FaqListResponse requestFaqList(FaqRequest... requests) throws IOException, JSONException, PayException {
        request = requests[0];
        String requestUrl = request.toUrl();
        // The URL is logged before the request, so it appears even when the request throws.
        DebugUtils.v("QuestionAndAnswerTask", "url=" + requestUrl);
        String jsonStr = HttpClient.getInstance().get(requestUrl);

        DebugUtils.v("QuestionAndAnswerTask", "response=" + jsonStr);
        // A null or empty reply raises PayException with a message, where the other tasks throw a
        // bare one.
        if (TextUtils.isEmpty(jsonStr)) {
            throw new PayException("Response is null or empty");
        }
        return new FaqListResponse(jsonStr);
    }

}
