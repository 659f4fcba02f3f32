/*
 * Background task that replays cached log requests. clearCache takes each file from
 * AnalyticsManager.getCachedFiles, rebuilds a CachedLogRequest from its JSON text, posts it
 * through the shared HttpClient to the request's own base URL, and then deletes the file.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class ClearCacheTask extends AsyncPayTask<Object, Void, Void> {
	private static final String TAG = ClearCacheTask.class.getName();

	public ClearCacheTask(Context context) {
		super(context);
	}

	@Override
	protected Void doWork(Object... objects) throws IOException,
			JSONException, PayException {
		return clearCache(objects);
	}

	protected Void clearCache(Object... objects) throws IOException,
			JSONException, PayException {
		/* send the cached requests, then delete their files */
		File[] fileList = AnalyticsManager.getCachedFiles(context);
		if (fileList != null && fileList.length > 0) {
			for (File file : fileList) {
				String json = NetworkFileUtils.readFile(file.getAbsolutePath());
				
				CachedLogRequest req = new CachedLogRequest(json);
				
				HttpClient.getInstance().post(context, req.getBaseUrl(), req.toString());

				// Nothing in the loop catches, so a failure while reading, parsing or posting
				// leaves this file and every later one on disk.
				boolean deleted = file.delete();
				DebugUtils.log(TAG, "delete file:"
						+ file.getAbsolutePath() + " " + deleted);
			}
		}

		return null;
	}

}
