/*
 * Records usage sessions as JSON in memory and hands each finished one to a background task.
 * startSession builds an object holding an empty event list under "l" and app and device details
 * under "i"; trackEvent, trackEventWithParams and addSessionParam add to it and only log a warning
 * while no session exists. endSession detaches the session, clears the shared static field and
 * starts an EndSessionTask thread, which reaches the gzip and saved-file helpers through
 * package-level entry points. Saved statistics are a gzip-compressed JSON array in the cache
 * directory, trimmed by one entry when read past 100 entries.
 */
package mp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import mp.lib.DeviceInfo;
import mp.lib.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Статистика сессий. Позволяет вести учёт сессий пользователя, событий и
 * параметров.
 */
public class Statistics {
	/**
	 * While false, startSession, trackEventWithParams, addSessionParam and endSession all return
	 * without doing anything.
	 */
	private static boolean enabled = true;

	/**
	 * File name that saveStatisticsToDisk creates inside the cache directory it is given.
	 */
	static String sessionFileName = "session-data.file";

	// Текущая сессия.
	private static JSONObject session;

	// Package-level entry points used by EndSessionTask.
	static JSONArray readSavedStatistics(File file) {
		// Returns the saved array as loadSavedStatistics builds it, empty on any read or parse
		// error.
		return loadSavedStatistics(file);
	}

	static byte[] compressSession(String s) throws IOException {
		return gzipCompress(s);
	}
	
	public static void startSession(Context context) {
		if (!enabled) {
			return;
		}
		// Replaces any running session without saving it, so calling startSession twice discards
		// the earlier events.
		session = new JSONObject();
		try {
			session.put("l", new JSONArray());
			session.put("i", buildSessionInfo(context));
		} catch (JSONException e) {
			Logger.LOG.warn("Statistics: Error while starting session", e);
			// A failed build leaves no session, so later events are logged and dropped until the
			// next successful start.
			session = null;
		}
	}



	public static void trackEvent(String event) {
		// An empty Hashtable gives the event an empty parameter object under p.
		trackEventWithParams(event, new Hashtable<Object, Object>());
	}

	public static void trackEventWithParams(String event, Map params) {
		if (!enabled) {
			return;
		}
		if (session != null) {
			JSONObject eventObject;
			try {
				eventObject = new JSONObject();
				// params becomes a JSON object under p, ts holds the event time in milliseconds
				// and e the event name.
				eventObject.put("p", new JSONObject(params));
				eventObject.put("ts", System.currentTimeMillis());
				eventObject.put("e", event);

				// Events are appended to the list under l in call order.
				session.getJSONArray("l").put(eventObject);
			} catch (JSONException e) {
				Logger.LOG.error("Statistics: Error while adding event " + event
						+ ", " + e);
			}
		} else {
			Logger.LOG.warn("Statistics: Event " + event
					+ " was ignored, session isn't started.");
		}
	}

	public static void addSessionParam(String name, Object value) {
		if (!enabled) {
			return;
		}
		try {
			// putOpt skips the put when name or value is null, and an existing name, including one
			// written by buildSessionInfo, gets its value replaced.
			session.getJSONObject("i").putOpt(name, value);
		} catch (JSONException e) {
			Logger.LOG.error("Statistics: Error while adding param " + name + "="
					+ value);
		} catch (NullPointerException e) {
			Logger.LOG.warn("Statistics: Can't add parameter " + name
					+ ", session isn't started.");
		}
	}


	public static void endSession(Context context) {
		if (!enabled) {
			return;
		}
		if (session != null) {
			// The session is captured and the field cleared before the thread starts, so events
			// tracked afterwards never reach the ended session.
			final JSONObject endedSession = session;
			final File cache = context.getCacheDir();
			session = null;
			new Thread(new EndSessionTask(cache, endedSession, context)).start();
		} else {
			Logger.LOG.warn("Statistics: session isn't started, endSession was ignored.");
		}

	}


	/**
	 * Reads the whole file into memory, gunzips it and parses a JSON array; an empty decoded
	 * string, an I/O error such as a missing file, or invalid JSON each yield an empty array.
	 */
	private static JSONArray loadSavedStatistics(File file) {
		JSONArray result;

		FileInputStream is = null;
		ByteArrayOutputStream bios = null;
		try {
			is = new FileInputStream(file);
			bios = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (true) {
				int read = is.read(buf);
				if (read == -1) {
					break;
				}
				bios.write(buf, 0, read);
			}
			String str = gunzipToString(bios.toByteArray());
			if (str.length() > 0) {
				result = new JSONArray(str);
				// Past 100 entries only index 0 is removed, so 101 entries become 100 but 105
				// become 104; each load trims by one.
				if (result.length() > 100) {
					// Drop the oldest entry
					JSONArray trimmed = new JSONArray();
					for (int i = 1; i < result.length(); i++) {
						// Putting at trimmed.length() appends, so the remaining entries keep their
						// order.
						trimmed.put(trimmed.length(), result.get(i));
					}
					result = trimmed;
				}
			} else {
				result = new JSONArray();
			}
		} catch (IOException e) {
			Logger.LOG.warn("IO exception while loading saved statistics.", e);
			result = new JSONArray();
		} catch (JSONException e) {
			Logger.LOG.warn("Can't parse saved statistics.", e);
			result = new JSONArray();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.LOG.warn("Statistics: Error closing a stream.", e);
				}
			}
			if (bios != null) {
				try {
					bios.close();
				} catch (IOException e) {
					Logger.LOG.warn("Statistics: Error closing a stream.", e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns false when there is no active network or it is not connected.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Overwrites any earlier file; write errors are only logged, so the caller cannot tell that
	 * saving failed.
	 */
	static void saveStatisticsToDisk(byte[] data, File cache) {
		Logger.LOG.debug("writing statistics data to disk");

		try {
			File f = new File(cache, sessionFileName);
			// try-with-resources closes the stream even when write throws.
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(data);
			}
		} catch (FileNotFoundException e) {
			Logger.LOG.error("Statistics: FileNotFoundException while writing JSON to disk");
		} catch (IOException e) {
			Logger.LOG.error("Statistics: IOException while writing JSON to disk");
		}
	}

	private static byte[] gzipCompress(String text) throws IOException {
		// The character count is only the initial capacity; the buffer grows if the compressed
		// output is larger.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(text.length());
		GZIPOutputStream gos = new GZIPOutputStream(buffer);
		byte[] data = text.getBytes("UTF8");
		gos.write(data);
		// Closing the gzip stream writes its trailer, so the buffer must be read only after this
		// call.
		gos.close();

		byte[] compressed = buffer.toByteArray();
		buffer.close();
		return compressed;
	}

	private static String gunzipToString(byte[] data) throws IOException {
		ByteArrayInputStream bistream = new ByteArrayInputStream(data);
		GZIPInputStream gzipper = new GZIPInputStream(bistream);
		// All the bytes first, then one UTF-8 decoding, so no character is split between reads.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 64-byte chunks are enough because out grows as needed.
		byte[] buffer = new byte[64];
		while (true) {
			int read = gzipper.read(buffer);
			if (read == -1) {
				break;
			}
			out.write(buffer, 0, read);
		}
		gzipper.close();
		bistream.close();
		// Bytes that are not valid UTF-8 decode to replacement characters instead of throwing.
		return out.toString("UTF8");
	}

	/**
	 * Returns apk source for standalone compilations and null for normal
	 * versions. If standalone apk source is a string in format (seconds /
	 * 2 | day - 1 | minute), each value encoded as one character. Resulting
	 * apk source has 3 characters. The encoding uses following symbols:
	 * 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'; values out of range become '_'.
	 */
	private static String apkSource = null;

	/**
	 * Reads the timestamp of AndroidManifest.xml inside the installed APK; only in the year and
	 * month tested below is a three-character code built. The result is cached, but a null result
	 * is recomputed on every call, since the null check cannot tell an uncomputed value from an
	 * absent one. Example: second 46, day 5 and minute 17 encode 23, 4 and 17 as "XER".
	 */
	public static String getApkSource(Context context) {
		if (apkSource == null) {
			try {
				ApplicationInfo ai = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), 0);
				GregorianCalendar cal = new GregorianCalendar();
				ZipFile zf = new ZipFile(ai.sourceDir);
				ZipEntry ze = zf.getEntry("AndroidManifest.xml");
				// getEntry returns null when the entry is absent; the resulting exception falls
				// into the catch and yields null.
				long time = ze.getTime();
				zf.close();
				cal.setTime(new Date(time));
				if ((cal.get(Calendar.YEAR) == 2002 && (cal
						.get(Calendar.MONTH) == Calendar.FEBRUARY))) {
					apkSource = new String(new char[] {
							encodeDigit(cal.get(Calendar.SECOND) / 2),
							encodeDigit(cal.get(Calendar.DATE) - 1),
							encodeDigit(cal.get(Calendar.MINUTE)) });
				} else {
					apkSource = null;
				}
			} catch (Exception e) {
				Logger.LOG.warn("getApkSource", e);
				apkSource = null;
			}
		}
		return apkSource;
	}

	private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

	.toCharArray();

	/**
	 * Maps 0 to 35 by index, 0 to 'A', 25 to 'Z', 26 to '0' and 35 to '9'; anything else, such as
	 * minute 40, becomes '_'.
	 */
	private static char encodeDigit(int digit) {
		if (digit < 0 || digit >= ALPHABET.length) {
			return '_';
		}
		return ALPHABET[digit];
	}

	/**
	 * Collects app, build and device details for the session's i object; a JSONException from any
	 * put propagates to startSession, which then drops the session.
	 */
	private static JSONObject buildSessionInfo(Context context)
			throws JSONException {
		JSONObject sessionInfo = new JSONObject();
		// put with a null value removes the key, so src is absent when getApkSource returns null.
		sessionInfo.put("src", getApkSource(context));
		sessionInfo.put("v", "9.1");
		// The literal "2" has one to three digits, so b is "2" and plugin is JSON null.
		if ("2".matches("[0-9]{1,3}")) {
			sessionInfo.put("b", "2");
			sessionInfo.put("plugin", JSONObject.NULL);
		} else {
			sessionInfo.put("b",
					new String("2".substring(0, "2".length() - 2)));
			if ("2".matches("[0-9]{1,3}-c")) {
				sessionInfo.put("plugin", "corona");
			}
			if ("2".matches("[0-9]{1,3}-m")) {
				sessionInfo.put("plugin", "marmalade");
			}
			if ("2".matches("[0-9]{1,3}-u")) {
				sessionInfo.put("plugin", "unity");
			}
		}
		sessionInfo.put("ts", System.currentTimeMillis());
		sessionInfo.put("d", false);
		// device info
		sessionInfo.put("brand", Build.BRAND);
		sessionInfo.put("model", Build.MODEL);
		sessionInfo.put("android", Build.VERSION.RELEASE);
		sessionInfo.put("android id", Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID));
		sessionInfo.put("package", context.getPackageName());
		String installer = getInstallerPackage(context);
		// JSONObject.NULL keeps the key present with an explicit null, whereas a Java null would
		// remove it.
		sessionInfo.put("installer",
				installer == null ? JSONObject.NULL : installer);
		sessionInfo.put("locale", context.getResources().getConfiguration().locale
				.toString());
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		int width, height;
		// API level 13 and later use getSize; older releases fall back to the separate width and
		// height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = wm.getDefaultDisplay().getWidth();
			height = wm.getDefaultDisplay().getHeight();
		}
		sessionInfo.put("scw", width);
		sessionInfo.put("sch", height);

		DeviceInfo.Operator operator = DeviceInfo.getOperator(context);
		sessionInfo.put("mcc", operator.getMcc());
		sessionInfo.put("mnc", operator.getMnc());
		sessionInfo.put("sim", DeviceInfo.getSimState(context));
		sessionInfo.put("tablet", DeviceInfo.isTablet(context));
		// The number is fetched twice; an empty or null number stores false under msisdn and JSON
		// null under phone number.
		boolean msisdnAvailable = !TextUtils.isEmpty(DeviceInfo.getPhoneNumber(context));
		sessionInfo.put("msisdn", msisdnAvailable);
		sessionInfo.put("phone number",
				msisdnAvailable ? DeviceInfo.getPhoneNumber(context) : JSONObject.NULL);
		sessionInfo.put("user id", DeviceInfo.getUserId(context));
		sessionInfo.put("network", DeviceInfo.getNetworkType(context));
		sessionInfo.put("nfc", hasSystemFeature(context,"android.hardware.nfc"));
		sessionInfo.put("telephony", hasSystemFeature(context,"android.hardware.telephony"));
		sessionInfo.put("brc", MpUtils.isPaymentBroadcastEnabled(context));
		
		return sessionInfo;
	}

	private static boolean hasSystemFeature(Context ctx, String feature) {
		PackageManager pm = ctx.getPackageManager();
		return pm.hasSystemFeature(feature);
	}

	private static String getInstallerPackage(Context ctx) {
		String packageName = ctx.getPackageName();
		PackageManager pm = ctx.getPackageManager();
		// Returns null when no installer is recorded, which buildSessionInfo stores as JSON null.
		return pm.getInstallerPackageName(packageName);
	}

}
