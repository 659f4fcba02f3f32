/*
 * Describes the survey-check call: the endpoint is the inherited serverUrl plus a fixed path, and
 * the form parameters are the user id, the order id and the device language. Both ids should be
 * set before getHttpParams runs, because an id left unset is sent as a null value.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SurveyCheckRequest extends BaseRequest {

	private String userId;
	private String orderId;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	@Override
	public String getBaseUrl() {
		return serverUrl + "/api/survey/check.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cyUserId", userId));
		params.add(new BasicNameValuePair("cyOrderId", orderId));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
