/*
 * Reports a payment result to a URL the caller supplies, sending the serial id, amount, status,
 * the current oid and the language; no signature is attached.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PayResultParams extends BaseRequest{
	private String serialId;
	private String cash;
	private String status;
	private String baseUrl;
	
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	public void setSerialId(String serialId){
		this.serialId = serialId;
	}
	
	public void setCash(String cash) {
		this.cash = cash;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}

	/** The same as setCash. */
	public void setAmount(String amount) {
		setCash(amount);
	}

	/** The same as setSerialId. */
	public void setSerialNumber(String serialNumber) {
		setSerialId(serialNumber);
	}

	/** The same as setStatus. */
	public void setResultCode(String resultCode) {
		setStatus(resultCode);
	}

	/** The same as setBaseUrl. */
	public void setBackUrl(String backUrl) {
		setBaseUrl(backUrl);
	}

	@Override
	public String getBaseUrl() {
		// Null until setBaseUrl or setBackUrl is called; there is no default under serverUrl.
		return baseUrl;
	}
	
	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("serialId",serialId));
		// Sent exactly as the caller's text, with no formatting or checks.
		params.add(new BasicNameValuePair("cash",cash));
		params.add(new BasicNameValuePair("status",status));
		// Read from EventTracker each time the list is built rather than stored in the object.
		params.add(new BasicNameValuePair("oid",EventTracker.getInstance().oid));
		params.add(new BasicNameValuePair("language",Utils.getLanguage()));
		return params;
	}

}
