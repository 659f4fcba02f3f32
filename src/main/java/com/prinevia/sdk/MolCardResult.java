/*
 * Wraps the raw JSON of a MOL card answer, reading only its resultCode and keeping the text so
 * that toString returns it.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MOL gateway's answer to a card payment: resultCode 0 means the card was accepted.
 */
public class MolCardResult {
    private String json;
    private int resultCode;

    public MolCardResult(String json) throws JSONException {
        this.json = json;
        // Text that is not a JSON object throws JSONException; a missing or non-numeric resultCode
        // reads as 0.
        resultCode = new JSONObject(json).optInt("resultCode");
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return json;
    }
}
