// STAND-IN for the Fortumo SDK class mp.MpUtils. This is not the real Fortumo SDK: it is a small
// local replacement written from this project's callers, holding only what they use.
package mp;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the "payment broadcast enabled" flag in shared preferences. */
public final class MpUtils {
    private static final String PREFS = "mp_standin";
    private static final String KEY_ENABLED = "payment_broadcast_enabled";
    private static final String KEY_PERMISSION = "payment_broadcast_permission";

    private MpUtils() {
    }

    /** Records that payment broadcasts are wanted, guarded by the given permission. */
    public static void enablePaymentBroadcast(Context context, String permission) {
        prefs(context).edit()
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_PERMISSION, permission)
                .apply();
    }

    public static boolean isPaymentBroadcastEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
