// STAND-IN for the Fortumo SDK class mp.lib.Logger. This is not the real Fortumo SDK: it is a
// small local replacement written from this project's callers, holding only what they use.
package mp.lib;

import android.util.Log;

/** Writes to android.util.Log under the tag "mp". */
public class Logger {
    private static final String TAG = "mp";

    public static final Logger LOG = new Logger();
    /** Debug-level output, used as Logger.debug.log(...). */
    public static final DebugLog debug = new DebugLog();

    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    public void warn(String msg) {
        Log.w(TAG, msg);
    }

    public void warn(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static class DebugLog {
        public void log(String msg) {
            Log.d(TAG, msg);
        }

        public void log(String msg, Throwable t) {
            Log.d(TAG, msg, t);
        }
    }
}
