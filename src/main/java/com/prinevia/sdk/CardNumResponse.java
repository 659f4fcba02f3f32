/*
 * Parses the card-number pattern reply once, in the constructor, into code, message and pattern,
 * which the getters then return.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses code, msg and data.cardPattern, a card number in which each '_' is a digit to type, e.g.
 * "12__5678". Success means code 0.
 */
public class CardNumResponse {

    private int code;
    private String message;
    private String cardPattern;

    public CardNumResponse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        this.code = object.optInt("code");
        this.message = object.optString("msg");
        JSONObject data = object.optJSONObject("data");
        // Both a missing data object and a data object without cardPattern give "", so
        // getCardPattern never returns null. A missing msg also gives "", and a missing code gives
        // 0, which counts as success.
        this.cardPattern = data == null ? "" : data.optString("cardPattern");
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getMessage() {
        return message;
    }

    public String getCardPattern() {
        return cardPattern;
    }
}
