/*
 * Reads only the status field of a JSON reply, as text: optString turns a numeric 0 into "0" and a
 * missing field into "".
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a channel's result notice: status 0 starts the order polling.
 */
public class CheckStatusResponse {
    private String status;

    public CheckStatusResponse(String json) throws JSONException {
        status = new JSONObject(json).optString("status");
    }

    public String getStatus() {
        return status;
    }
}
