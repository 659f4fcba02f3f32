/*
 * Parses a JSON bind-card response, where a code of 0 means success.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCardResult {
	/**
	 * Stays -1 when the content is not valid JSON, so such content reads as a failure.
	 */
	private int code = -1;
	private String msg = "";
	
	public BindCardResult(String content) {
		parseResponse(content);
	}
	
	public boolean isSuccess(){
		return code==0;
	}
	
	public String getMsg() {
		return msg;
	}
	
	private void parseResponse(String data) {
		try {
			JSONObject json = new JSONObject(data);
			code = json.optInt("code");
			msg = json.optString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
