/*
 * Reads status from the first object of a JSON array answer. An empty array, or a first element
 * that is not an object, throws JSONException.
 */
package com.prinevia.sdk;

import org.json.JSONArray;
import org.json.JSONException;

public class StatusResponse {

    String status;

    public String getStatus() {
        return status;
    }

    public StatusResponse(String response) throws JSONException {
        status = new JSONArray(response).getJSONObject(0).optString("status");
    }

}
