/*
 * Parses a JSON reply into code, msg and, when a "data" object exists, email and userName; the
 * email-bind check and the password update both use it.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailBindResponse {
    private int code;
    private String msg;
    private String email;
    private String userName;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }

    public EmailBindResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        // The opt getters never throw on missing keys: code becomes 0 and msg becomes empty.
        // Without "data", email and userName stay null.
        code = jsonObject.optInt("code");
        msg = jsonObject.optString("msg");
        JSONObject data = jsonObject.optJSONObject("data");
        if (data != null) {
            email = data.optString("email");
            userName = data.optString("userName");
        }
    }
}
