/*
 * Static helpers for the SDK. They read device and SIM data (country, operator, phone number, ids,
 * MAC, IMEI, IP, time zone, language), read the app id from manifest meta-data, hash strings to
 * lowercase hex, build query URLs, format amounts and hide the soft keyboard. getAppId,
 * getMacAddress and getIMEI keep their first non-empty result in static fields that are shared
 * process-wide. Several lookups catch their exceptions and return null or an empty string, while
 * getAppId throws when no id is found.
 */
package com.prinevia.paysdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.PayLogger;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.util.InetAddressUtils;

public class Utils {
	private final static String TAG = Utils.class.getName();
    public static final String APP_ID = "com.prinevia.sdk.ApplicationId";
    /**
     * An empty value means "not loaded yet", so a lookup that returns null or empty is tried again
     * on the next call.
     */
    private static String cachedAppId = "";
    private static String cachedMacAddress = "";
    private static String cachedImei = "";
    private static String cachedDeviceId = "";

    /**
     * Maps an upper-case currency code to the locale used for number formatting. Only IDR is
     * listed, and it uses US grouping. For example, "idr" with 1234567.5 gives "1,234,567.5",
     * while other currencies use the device's default locale.
     */
    private static final HashMap<String, Locale> currencyLocales
            = new HashMap<String, Locale>() {{
        put("IDR", Locale.US);
    }};

    /**
     * 根据类的路径判断类在工程是否存在
     *
     * @param classname 类的路径
     * @return 类在工程中是否存在
     */
    public static boolean isClassAvailable(String classname) {
        // Class.forName also initializes the class when it is found, so its static initializers
        // run. Only ClassNotFoundException gives false; other errors propagate to the caller.
        boolean available = true;
        try {
            Class.forName(classname);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            available = false;
        }
        return available;
    }

    /**
     * log Full current stack,log执行到此处堆栈的完整信息,它包含了当前线程的每一个类,函数名，行号，被嵌套执行的顺序
     *
     * @param tag 标签。用于标注这个log
     */
    public static void logStack(String tag) {
        Log.d(tag, "------------------------------------>>>>>>>>");
        StackTraceElement[] ste = Thread.getAllStackTraces().get(Thread.currentThread());

        for (StackTraceElement s : ste) {
            Log.d(tag, s + "");
        }
        Log.d(tag, "<<<<<<<<<<<------------------------------------");
    }

    /***
     * 获取国家代码
     */
    public static String getCountryIso(Context c, String countryIso) {
        // An explicit countryIso is trimmed and returned without a length check, so " id " becomes
        // "id". Otherwise the SIM country is tried first and the system locale second. Any result
        // that is not exactly two characters is replaced by "US". Case is not normalized.
        PayLogger.checkNotNull(c, "Class : Utils   Method: getCountryIso Context");
        String cc = "";
        if (!TextUtils.isEmpty(countryIso)) {
            cc = countryIso.trim();
        } else {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            //[1]获取SIM卡的国家码
            if (tm != null) {
                cc = tm.getSimCountryIso();
            }
            //[2]通过 Locale.getCountry() 获取手机系统语言设置的国家码
            if (TextUtils.isEmpty(cc)) {
                cc = getLocaleCountry(c);
            }
            if (!TextUtils.isEmpty(cc)) {
                cc = cc.trim();
            }
            // 如果没有拿到国家码 使用默认US
            if (TextUtils.isEmpty(cc) || cc.length() != 2) {
                cc = "US";
            }
        }
        return cc;
    }

    /**
     * 获取系统当前的Locale国家
     */
    private static String getLocaleCountry(Context c) {
        return c.getResources().getConfiguration().locale.getCountry();
    }

    public static String getMCCMNC(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives the SIM's MCC and MNC as one digit string, or an empty string when there is no
        // telephony service.
        return tm != null ? tm.getSimOperator() : "";
    }

    /**
     * 获取电话号码
     */
    public static String getPhoneNumber(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * 获取应用id
     */
    public static String getAppId(final Context context) {
        PayLogger.checkNotNull(context, "context");
        // Once an id has been read, later calls return the cached value without touching the
        // package manager.
        if (!TextUtils.isEmpty(cachedAppId)) {
            return cachedAppId;
        }
        // The id is read from the meta-data on PrineViaMainActivity's manifest entry. It is cached
        // after the first non-empty read.
        ComponentName cn = new ComponentName(context.getApplicationContext()
                .getPackageName(), PrineViaMainActivity.class.getName());
        try {
            cachedAppId = context.getPackageManager()
                    .getActivityInfo(cn, PackageManager.GET_META_DATA)
                    .metaData.getString(APP_ID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DebugUtils.v(TAG, "NameNotFoundException:" + e.getMessage());
        }
        // A NameNotFoundException is only logged above, so this check turns both a missing
        // activity and a missing key into a NullPointerException.
        if (TextUtils.isEmpty(cachedAppId)) {
            throw new NullPointerException("Please check AndroidManifest.xml file if there is a  meta-data" +
                    " tag named " + APP_ID + ".");
        }
        return cachedAppId;
    }

    /**
     * 获取设备id
     */
    public static String getDeviceId(Context c) {
        // Returns the cached value if one is set; otherwise it reads ANDROID_ID from secure
        // settings.
        String deviceId;
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            deviceId = cachedDeviceId;
        } else {
            android.content.ContentResolver cr = c.getContentResolver();
            deviceId = Settings.Secure.getString(cr,
                    Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * 获取时区
     *
     * @return eg:GMT+xx:xx
     */
    public static String getTimeZone() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z");
        // SimpleDateFormat formats with the default time zone, not the calendar's GMT zone, so the
        // result is the device's offset. For example, "+0530" is split into "GMT+05:30".
        String strTz = simpleDateFormat.format(c.getTime());
        return "GMT" + strTz.substring(0, 3) + ":" + strTz.substring(3, 5);
    }

    /**
     * Judge the SIM card is available or not.
     */
    public static boolean isSimCardAvailable(Context context) {

        TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        // Any state other than absent or unknown counts as available, including locked states such
        // as PIN required.
        return simState != TelephonyManager.SIM_STATE_ABSENT
                && simState != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * 加密字符串为MD5
     *
     * @param keyvalue 字符串
     * @return 小写十六进制的MD5字符串
     */
    public static String md5(String keyvalue ) {
        String r = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The input is hashed as UTF-8, and each of the 16 digest bytes becomes two lowercase
            // hex digits, giving 32 characters. A null input throws.
            byte[] bits = md.digest(keyvalue.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(bits.length * 2);

            for (byte bit : bits) {
                hex.append(String.format("%02x", bit & 0xff));
            }
            r = hex.toString();
            return r;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * 用JAVA Sha256算法加密<br/>
     *
     * @param key 需要加密的key
     * @return 加过密的字符串
     */
    public static String SHA256(String key, String algorithm) {
        // Unlike md5, the key bytes use the platform default charset. A null or empty algorithm
        // falls back to SHA-256, and an unknown algorithm returns null.
        byte[] temp = key.getBytes();
        MessageDigest messageDigest;
        String encodeStr = null;
        try {
            if (algorithm == null || algorithm.equals("")) {
                algorithm = "SHA-256";
            }
            messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(temp);
            encodeStr = bytes2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        return encodeStr;
    }


    /**
     * This method converts an array of byte value to a hex string.
     * <p>
     * the byte values to be converted
     *
     * @return the hex string
     */
    public static String byteArrayToHexString(byte[] values) {
        String s = "";
        String stmp;
        int c;
        for (int n = 0; n < values.length; n++) {
            // Adding 0x100 always yields three hex digits, and dropping the first one leaves two
            // zero-padded digits. For example, 0x0a becomes 0x10a, then "10a", then "0a".
            c = 0x100 + (values[n] & 0xff);
            stmp = Integer.toString(c, 16);
            s += stmp.substring(1);

        }
        return s;

    }

    /**
     * byte to Hex
     */
    public static String bytes2Hex(byte[] md) {
        String result = "";
        for (int aMd : md) {
            String temp = Integer.toHexString(aMd & 0xff);
            // Pads single-digit values, so 0x0f becomes "0f" and not "f".
            if (temp.length() == 1) {
                result += "0";
            }
            result += temp;
        }
        return result;
    }

    /**
     * hmap 透过http的query方式拼装。
     *
     * @param baseURL 基础的cy域名
     * @param hmap    hashmap
     * @return 带参数的查询URL
     */
    public static String buildURL(String baseURL, HashMap<String, String> hmap) {

        Uri.Builder builder = new Uri.Builder();
        // The whole baseURL is set as an encoded path and printed as is. Each key and value is
        // percent-encoded, so "pay/api" with a=1 2 gives "pay/api?a=1%202". HashMap iteration sets
        // the order of the parameters, which is not defined.
        builder = builder.encodedPath(baseURL);
        for (Map.Entry<String, String> entry : hmap.entrySet()) {
            builder = builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return builder.build().toString();
    }

    public static String formatCurrencyAmount(String currency, double amount) {

        // The currency must not be null. The lookup ignores case because the code is upper-cased
        // first.
        Locale locale = currencyLocales.get(currency.toUpperCase(Locale.US));
        if (locale == null) locale = Locale.getDefault();

        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        return numberFormat.format(amount);
    }

    /**
     * 获取Mac地址
     */
    public static String getMacAddress(Context context) {
        if (!TextUtils.isEmpty(cachedMacAddress)) {
            return cachedMacAddress;
        }
        try {
            WifiManager wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Only SecurityException is caught; any other failure here reaches the caller.
            cachedMacAddress = wifiMng.getConnectionInfo().getMacAddress();
        } catch (SecurityException e) {
            DebugUtils.e(TAG, DebugUtils.printStackTrace(e));
        }
        return cachedMacAddress;
    }

    /**
     * 获取IMEI号
     */
    public static String getIMEI(Context context) {
        if (!TextUtils.isEmpty(cachedImei)) {
            return cachedImei;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only SecurityException is caught; the result can still be null, and a null result is
            // not cached.
            cachedImei = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return cachedImei;
    }

    /**
     * 获取IP地址
     *
     * @param useIPv4 true.获取IPv4，false.获取IPv6
     * @return IP地址
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            //获取网络接口
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                //获取此网络接口关联的 IP 地址
                List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress inetAddress : inetAddresses) {
                    // Returns the first non-loopback address of the requested family, in the order
                    // the interfaces are listed, upper-cased. For IPv6 the zone suffix is cut off,
                    // so "FE80::1%WLAN0" becomes "FE80::1". Any exception, or no match, gives "".
                    if (!inetAddress.isLoopbackAddress()) {
                        String hostAddress = inetAddress.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(hostAddress);
                        if (useIPv4) {
                            if (isIPv4) return hostAddress;
                        } else {
                            if (!isIPv4) {
                                int delim = hostAddress.indexOf('%');
                                return delim < 0 ? hostAddress : hostAddress.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /**
     * 获取当前语言
     */
    public static String getLanguage() {
        // Locale.toString gives forms such as "en_US"; it is empty only when the locale has
        // neither language nor country.
        String language = Locale.getDefault().toString();
        if (TextUtils.isEmpty(language)) {
            language = "en_US";
        }
        return language;
    }

    /**
     * 获取版本名
     */
    public String getVersionName(Context context){
        // This is an instance method, so it needs a Utils object. It returns "" when the package
        // is not found.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return  versionName;
    }

    /**
     * 隐藏输入法
     */
    @SuppressLint("NewApi")
	public static void hideSoftInput(Activity activity){
        try {
			// getCurrentFocus is null when no view has focus; the resulting exception is caught,
			// so nothing is hidden. HIDE_NOT_ALWAYS leaves open a keyboard that the user opened
			// explicitly.
			InputMethodManager imm = (InputMethodManager) activity
			        .getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity
			        .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
