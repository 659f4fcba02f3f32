/*
 * Keeps two static lookup tables of bundled drawable names, filled once when the class loads. Both
 * maps are public and mutable, so any change is seen by every caller.
 */
package com.prinevia.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel icons bundled with the SDK, so the channel lists need not download them. Values are
 * drawable names. A channel is looked up first by the lower-case file name of its logo URL, then by
 * its channel type; a channel found in neither map has its logo downloaded.
 */
public class ChannelIcons {

    /** Lower-case file name of the channel's logo URL, e.g. "credit_card.png", to drawable name. */
    public static Map<String, String> iconsByFileName = new HashMap<String, String>();

    /** Channel type (65 credit card, 79 and 80 SMS) to drawable name. */
    public static Map<String, String> iconsByChannelType = new HashMap<String, String>();

    static {
        // Keys are exact lower-case file names with the extension, so "Credit_Card.png" matches
        // only once the caller lower-cases it.
        iconsByFileName.put("credit_card.png", "com_prinevia_paysdk_credit_card");
        iconsByFileName.put("credit_card_payment.png", "com_prinevia_paysdk_credit_card_payment");
        iconsByFileName.put("mobile_payment.png", "com_prinevia_paysdk_mobile_payment");

        // Types are stored as decimal strings, so an int type must become text before lookup, e.g.
        // 65 becomes "65". Types 79 and 80 share one drawable.
        iconsByChannelType.put("65", "com_prinevia_paysdk_credit_card_payment");
        iconsByChannelType.put("79", "com_prinevia_paysdk_mobile_payment");
        iconsByChannelType.put("80", "com_prinevia_paysdk_mobile_payment");
    }
}
