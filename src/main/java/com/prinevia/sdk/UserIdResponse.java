package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses code, msg, data.cyUserId and data.token (the user's token, in a login's answer). Missing
 * values read as 0 through optInt and as an empty string through optString.
 */
public class UserIdResponse {

    private int code;
    private String message;
    private String cyUserId;
    private String token;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getCyUserId() {
        return cyUserId;
    }

    public String getToken() {
        return token;
    }

    public UserIdResponse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        this.code = object.optInt("code");
        this.message = object.optString("msg");
        JSONObject dataObj = object.optJSONObject("data");
        if (dataObj == null) {
            dataObj = new JSONObject();
        }
        this.cyUserId = dataObj.optString("cyUserId");
        this.token = dataObj.optString("token");
    }

}
