/*
 * Parses code, msg and the data.serial object of a JSON answer in its constructor. Only the code
 * and the channel name have getters.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeSerialResponse {

    private int code;
    private String message;

    private String orderId;
    private String serialId;
    private String channelName;

    public int getCode() {
        return code;
    }

    public String getChannelName() {
        return channelName;
    }

    public TradeSerialResponse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        this.code = object.optInt("code");
        this.message = object.optString("msg");
        JSONObject dataObj = object.optJSONObject("data");
        JSONObject serialObj = dataObj == null ? null : dataObj.optJSONObject("serial");
        // A missing data object or serial object is replaced by an empty one. orderId, serialId
        // and channelName then become empty strings instead of the parse failing.
        if (serialObj == null) {
            serialObj = new JSONObject();
        }
        this.orderId = serialObj.optString("orderId");
        this.serialId = serialObj.optString("serialId");
        this.channelName = serialObj.optString("channelName");
    }

}
