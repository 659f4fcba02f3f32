/*
 * Reads a card charge's JSON answer into four values: the top-level code and msg, and two fields
 * inside the optional data object.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a card charge's answer: code (228 = the card's password is needed), msg, and
 * data.userId (the user the card is bound to, empty if none) and data.processing (the charge was
 * taken and the order can be polled).
 */
public class PayResponse {

    private int code;
    private String message;
    private String userId;
    private boolean processing;

    public PayResponse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        // A missing code reads as 0 and a missing msg as an empty string.
        this.code = object.optInt("code");
        this.message = object.optString("msg");
        JSONObject data = object.optJSONObject("data");
        // Without a data object, userId stays null and processing stays false; with one, a missing
        // userId reads as "" and a missing processing as false.
        if (data != null) {
            this.userId = data.optString("userId");
            this.processing = data.optBoolean("processing");
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isProcessing() {
        return processing;
    }
}
