package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses code, msg and data.cyUserId. Missing values read as 0 through optInt and as an empty
 * string through optString.
 */
public class UserIdResponse {

    private int code;
    private String message;
    private String cyUserId;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getCyUserId() {
        return cyUserId;
    }

    public UserIdResponse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        this.code = object.optInt("code");
        this.message = object.optString("msg");
        JSONObject dataObj = object.optJSONObject("data");
        this.cyUserId = dataObj.optString("cyUserId");
    }

}
