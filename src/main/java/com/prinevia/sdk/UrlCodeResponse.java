/*
 * Parses a JSON reply into a status code and a URL, and counts it as a success only when the code
 * is 0 and the URL is non-empty. A body that fails to parse keeps code -1, so isSuccess returns
 * false.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlCodeResponse {

	private int code = -1;
	private String url = null;

	public UrlCodeResponse(String body) {
		parseJson(body);
	}

	public boolean isSuccess() {
		return code == 0 && !TextUtils.isEmpty(url);
	}

	public String getUrl() {
		return url;
	}

	private void parseJson(String body) {
		try {
			JSONObject jsonObj = new JSONObject(body);
			code = jsonObj.optInt("code");
			url = jsonObj.optString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
