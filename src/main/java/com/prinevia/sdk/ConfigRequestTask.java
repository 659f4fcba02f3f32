package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class ConfigRequestTask extends BaseTask {
    public ConfigRequestTask(Context context) {
        super(context);
    }

    @Override
    protected Object doRequest(Object[] args) throws IOException, JSONException, PayException {
        return sendRequest((ConfigRequest[]) args);

    }

    protected ConfigResponse sendRequest(ConfigRequest... requests) throws IOException,
            JSONException, PayException {

        String requestUrl = requests[0].toUrl();

        String json = HttpManager.getInstance().doGet(requestUrl);
        ConfigResponse response = new ConfigResponse(json);

        return response;
    }
}
