package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelOrderResponse extends BaseResponse {

    private String payMode;

    public ChannelOrderResponse(String json) {
        super(json);
    }

    @Override
    protected void parseResponse(String json) {
        try {
            JSONObject joResponse = new JSONObject(json);
            JSONObject jo = joResponse.getJSONObject("Response");
            JSONObject joData = jo.getJSONObject("Data");
            code = joData.optString("RspCode");
            desc = joData.optString("RspDesc");

            JSONObject joPayMode = jo.getJSONObject("PayMode");
            payMode = joPayMode.optString("Val");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
