// STAND-IN for the Mimopay SDK class com.mimopay.merchant.Merchant. This is not the real Mimopay
// SDK: it is a small local replacement written from this project's caller (MimopayPaymentPage).
package com.mimopay.merchant;

/** Turns a configured secret into the key Mimopay uses. */
public class Merchant {

    /** The stand-in uses the configured value as the key itself; null or empty is refused. */
    public static String get(boolean staging, String encoded) {
        if (encoded == null || encoded.trim().length() == 0) {
            throw new IllegalArgumentException("no secret key");
        }
        return encoded.trim();
    }
}
