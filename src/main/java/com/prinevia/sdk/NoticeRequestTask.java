package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class NoticeRequestTask extends BaseTask {
    public NoticeRequestTask(Context context) {
        super(context);
    }

	@Override
	protected Object doRequest(Object[] args) throws IOException,
			JSONException, PayException {
        return sendRequest((NoticeRequest[])args);

	}

    protected NoticeResponse sendRequest(NoticeRequest... requests) throws IOException,
            JSONException, PayException {

        String requestUrl = requests[0].toUrl();

        String json = HttpManager.getInstance().doGet(requestUrl);
        NoticeResponse response = new NoticeResponse(json);

        return response;
    }

}
