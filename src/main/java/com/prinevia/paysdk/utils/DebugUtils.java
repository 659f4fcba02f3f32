/*
 * Thin wrappers over android.util.Log at verbose, debug and error level, each writing only when
 * the host app's BuildConfig.DEBUG is true; String.valueOf turns a null message into the text
 * "null".
 */
package com.prinevia.paysdk.utils;

import android.util.Log;

import com.cyvatec.supertank.BuildConfig;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log output of the SDK, written only in a debug build of the host app.
 */
public class DebugUtils {

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void log(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * Not gated by DEBUG: it always renders the full stack trace text, in release builds too.
     */
    public static String printStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
