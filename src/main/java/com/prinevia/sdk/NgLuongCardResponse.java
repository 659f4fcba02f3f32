/*
 * Splits the gateway's pipe-separated reply into a result code and an amount, and keeps both as
 * strings.
 */
package com.prinevia.sdk;

/**
 * The NganLuong gateway's answer, fields separated by '|': the result code ("00" = charged), then
 * the amount charged.
 */
public class NgLuongCardResponse {
    private String resultCode;
    private String amount;

    public NgLuongCardResponse(String response) {
        // split takes a regex, so the pipe is escaped. Trailing empty fields are dropped:
        // "00|50000" gives "00" and "50000", while "00|" or "00" give "00" and the default "0.0".
        String[] fields = response.trim().split("\\|");
        resultCode = fields[0];
        amount = fields.length > 1 ? fields[1] : "0.0";
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAmount() {
        return amount;
    }
}
