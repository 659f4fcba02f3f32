/*
 * Reads the top-level code and four strings from the optional data object of a prepay answer.
 */
package com.prinevia.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a prepay request: code 0 with the SMS to send. Status "1" means the user
 * confirms before the SMS goes out.
 */
public class PrepayResponse implements Serializable {
    private int code;
    private String status;
    private String phone;
    private String content;
    private String info;

    public PrepayResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        // A missing code reads as 0.
        code = jsonObject.optInt("code");
        JSONObject data = jsonObject.optJSONObject("data");
        // Without data all four strings stay null; with data, each missing key reads as an empty
        // string, so callers see both null and "".
        if (data != null) {
            status = data.optString("status");
            phone = data.optString("phone");
            content = data.optString("content");
            info = data.optString("info");
        }
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public String getPhone() {
        return phone;
    }

    public String getContent() {
        return content;
    }

    public String getInfo() {
        return info;
    }
}
