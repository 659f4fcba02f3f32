/*
 * Turns a JSON reply into a status code and a token. Both are read once in the constructor, and
 * the two getters only return them.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses code and data.token. Success means code 0; a missing token reads as an empty string.
 */
public class TokenResponse {

    private int code;
    private String token;

    public TokenResponse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        // optInt yields 0 when code is absent, so a reply with no code at all counts as a success.
        // A body that is not a JSON object throws instead.
        this.code = object.optInt("code");
        JSONObject data = object.optJSONObject("data");
        this.token = data == null ? "" : data.optString("token");
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getToken() {
        return token;
    }
}
