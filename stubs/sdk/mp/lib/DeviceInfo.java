// STAND-IN for the Fortumo SDK class mp.lib.DeviceInfo. This is not the real Fortumo SDK: it is
// a small local replacement written from this project's caller (mp.Statistics).
package mp.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.UUID;

/** Device facts for the statistics session. Anything that cannot be read gives null. */
public class DeviceInfo {

    public static class Operator {
        private final String mcc;
        private final String mnc;

        Operator(String mcc, String mnc) {
            this.mcc = mcc;
            this.mnc = mnc;
        }

        public String getMcc() {
            return mcc;
        }

        public String getMnc() {
            return mnc;
        }
    }

    /** From the SIM operator code ("MCC"+"MNC"); both null when there is none. */
    public static Operator getOperator(Context context) {
        TelephonyManager tm = telephony(context);
        String code = null;
        try {
            code = tm == null ? null : tm.getSimOperator();
        } catch (RuntimeException e) {
            // no permission or no telephony
        }
        if (code == null || code.length() < 4) {
            return new Operator(null, null);
        }
        return new Operator(code.substring(0, 3), code.substring(3));
    }

    /** A TelephonyManager.SIM_STATE_* value. */
    public static int getSimState(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? TelephonyManager.SIM_STATE_UNKNOWN : tm.getSimState();
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = telephony(context);
        try {
            return tm == null ? null : tm.getLine1Number();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A random id made once and kept in shared preferences. */
    public static String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mp_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", id).apply();
        }
        return id;
    }

    /** The active network's type name (e.g. "WIFI", "MOBILE"), or null when offline. */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info == null ? null : info.getTypeName();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
