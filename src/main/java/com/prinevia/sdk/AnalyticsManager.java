/*
 * Sends payment analytics and keeps the server's encryption key and default token for other
 * screens. reportAnalytics reads a stored version code into the status field. It then either
 * uploads payment logs and runs a ClearCacheTask, or sends device identifiers through
 * EventTracker. If the payment-log or device-info task fails, its payload goes to a timestamped
 * file under the app's analytics cache directory, and getCachedFiles lists that directory. The key
 * and token are plain static fields, set and read with no synchronization.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.provider.Settings;

import com.prinevia.paysdk.utils.Utils;

import java.io.File;

public class AnalyticsManager {

	/**
	 * Starts at 2, so getStatus returns 2 until reportAnalytics has run once; after that it holds
	 * the version code read from PaySharedPrefs.
	 */
	private int status = 2;

	private static AnalyticsManager instance = null;

	private AnalyticsManager() {
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * 入口
	 * 
	 * @param context
	 */
	public void reportAnalytics(Context context, boolean isSync) {
		// isSync picks the branch: true uploads logs only when the status equals 2; false sends
		// device info whenever the status is not 0. For example, a stored version code of 5 skips
		// the sync uploads but still sends device info.
		if (context == null)
			return;
		if (context != null)
			status = PaySharedPrefs.getInstance(context).getVersionCode();
		if (isSync) {
			if (AnalyticsManager.getInstance().getStatus() == 2) {
				uploadPaymentLogs(context);
				uploadCachedLogs(context);
			}
		} else {
			if (AnalyticsManager.getInstance().getStatus() != 0) {
				sendDeviceInfo(context);
			}
		}
	}

	/**
	 * If the upload task fails, its deviceInfo string is written to a new cache file, where
	 * getCachedFiles can later find it.
	 */
	private void uploadPaymentLogs(final Context context) {
		DeviceInfoUploadTask upload = new DeviceInfoUploadTask(context) {
			@Override
			protected void onStart() {
				super.onStart();
			}

			@Override
			protected void onResult(Void result) {
				super.onResult(result);
			}

			@Override
			protected void onError(PayException e) {
				super.onError(e);
				NetworkFileUtils.writeFileAsync(this.deviceInfo.toString(),
						getAnalyticsPath(this.context));
			}
		};
		upload.execute();
	}

	private void uploadCachedLogs(final Context context) {
		// Nothing runs while the device is offline.
		if (NetworkFileUtils.isNetworkConnected(context)) {
			ClearCacheTask uploadCache = new ClearCacheTask(context) {

			};
			uploadCache.execute();
		}
	}

	/**
	 * The identifiers are stored on the shared EventTracker singleton before buildPayload is
	 * called, so the payload picks them up.
	 */
	private void sendDeviceInfo(final Context context) {
		EventTracker tracker = EventTracker.getInstance();
		tracker.appId = Utils.getAppId(context);
		tracker.androidId = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		tracker.macAddress = Utils.getMacAddress(context);
		tracker.imei = Utils.getIMEI(context);
		AnalyzeTask task = new AnalyzeTask(context) {
			@Override
			protected void onStart() {
				super.onStart();
			}

			@Override
			protected void onResult(Void result) {
				super.onResult(result);
			}

			@Override
			protected void onError(PayException e) {
				super.onError(e);
				// On failure the request string is written to a new timestamped cache file.
				NetworkFileUtils.writeFileAsync(request.toString(),
						getAnalyticsPath(this.context));
			}
		};
		task.execute(tracker.buildPayload());
	}

	/**
	 * Creates the cache directory if it is missing, then names the file by the current
	 * millisecond, such as ".../analytics/123456". Two calls in the same millisecond get the same
	 * path.
	 */
	private static String getAnalyticsPath(final Context context) {
		File rootDir = context.getFilesDir();
		File statsDir = new File(rootDir, "com.prinevia.paysdk/cache/analytics/");
		if (statsDir != null && !statsDir.exists()) {
			statsDir.mkdirs();
		}
		return statsDir.getAbsolutePath() + File.separator
				+ System.currentTimeMillis();
	}

	/**
	 * Returns the cached analytics files, or null if the cache directory does
	 * not exist.
	 */
	public static File[] getCachedFiles(Context context) {
		// Reads the same directory that getAnalyticsPath writes to, but never creates it.
		File rootDir = context.getFilesDir();
		File dir = new File(rootDir, "com.prinevia.paysdk/cache/analytics/");
		if (dir != null && dir.exists()) {
			return dir.listFiles();
		}
		return null;
	}

	/**
	 * The server's public key, handed out with each pre-order. The card screens encrypt with it
	 * (getKey: sign-up and bind passwords; getCardKey: card data; getEncryptKey: login, reset, pay
	 * and unbind passwords), so do the user center's login and registration. defaultToken is the
	 * token a card request falls back to: the user's token from the same pre-order answer.
	 */
	private static String encryptKey;
	private static String defaultToken;

	/**
	 * All three key getters return this one field, so a single set serves them all; they return
	 * null until it is set.
	 */
	public static void setEncryptKey(String key) {
		encryptKey = key;
	}

	public static String getKey() {
		return encryptKey;
	}

	public static String getCardKey() {
		return encryptKey;
	}

	public static String getEncryptKey() {
		return encryptKey;
	}

	/**
	 * Stored statically and returned unchanged by getDefaultToken; it is null until set.
	 */
	public static void setDefaultToken(String token) {
		defaultToken = token;
	}

	public static String getDefaultToken() {
		return defaultToken;
	}
}
