/*
 * Reads Response.Data.RspCode and RspDesc into code and desc, and Response.PayMode.Val into
 * payMode.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelOrderResponse extends BaseResponse {

    /**
     * payMode must keep no initializer, because parseResponse runs inside the super constructor
     * before subclass initializers, and an initializer would overwrite the parsed value.
     */
    private String payMode;

    public ChannelOrderResponse(String json) {
        super(json);
    }

    @Override
    protected void parseResponse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject response = root.getJSONObject("Response");
            JSONObject joData = response.getJSONObject("Data");
            code = joData.optString("RspCode");
            desc = joData.optString("RspDesc");

            // If PayMode is missing, the exception comes after code and desc are set, so they keep
            // their values and payMode stays null.
            JSONObject joPayMode = response.getJSONObject("PayMode");
            payMode = joPayMode.optString("Val");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
