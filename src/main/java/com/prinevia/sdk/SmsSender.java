/*
 * A single static helper with no state; the text goes out with the default service centre.
 */
package com.prinevia.sdk;

import android.app.PendingIntent;
import android.telephony.SmsManager;

/**
 * Sends the text message of the SMS channels through the default SmsManager.
 */
public class SmsSender {

    /**
     * sentIntent is broadcast once the message has gone out, deliveryIntent once it has been
     * delivered; either may be null.
     */
    public static void sendMessage(String destination, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent) {
        // A null service-centre address makes the platform use its default. SmsManager throws
        // IllegalArgumentException when destination or text is empty.
        SmsManager.getDefault().sendTextMessage(destination, null, text, sentIntent, deliveryIntent);
    }
}
