/*
 * Offers a null check that throws IllegalArgumentException naming the missing argument, and a
 * verbose log call that first requires a context.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

/**
 * Guards against a missing argument: a null one fails at once with the caller's message.
 */
public class PayLogger {
    private static final String TAG = PayLogger.class.getName();

    public static void checkNotNull(Object object, String msg) {
        if (object == null) {
            // With msg "context" the message reads "context must not be null."
            throw new IllegalArgumentException(msg + " must not be null.");
        }
    }

    public static void log(Context context, String msg) {
        // msg is both the name in the error and the logged text, so log(null, "x") fails with "x
        // must not be null."
        checkNotNull(context, msg);
        DebugUtils.v(TAG, msg);
    }
}
