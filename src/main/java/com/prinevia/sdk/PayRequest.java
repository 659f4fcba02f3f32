/*
 * Collects the fields of a payment request for a chosen channel and turns them into form
 * parameters plus an MD5 signature. The oid is taken from EventTracker once, when the object is
 * created, so buildSign and getHttpParams always use that same value. The caller sets the other
 * fields, then stores the result of buildSign with setSign before asking for the parameters.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PayRequest extends BaseRequest implements Serializable{
	private String channelId;
	private String countryCode;
	private String currency;
	private String appId;
	private String cyUserId ;
	private double receivableAmount ;
	private String cyOrderId;
	private String channelUseType;
	private String productName;
	/**
	 * The field initializer runs at construction, so a later change to EventTracker's oid does not
	 * reach a request that already exists.
	 */
	private String oid = EventTracker.getInstance().oid;
	private String sign;
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setReceivableAmount(double receivableAmount) {
		this.receivableAmount = receivableAmount;
	}
	public void setCyOrderId(String cyOrderId) {
		this.cyOrderId = cyOrderId;
	}

	public void setChannelUseType(String channelUseType) {
		this.channelUseType = channelUseType;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String buildSign(String appKey){
		StringBuilder builder = new StringBuilder();
		builder.append("appId=").append(appId);
		builder.append("&cyOrderId=").append(cyOrderId);
		// The double is appended in Java's default form, so 10 becomes "10.0"; getHttpParams
		// formats it the same way, keeping the signed text and the sent text equal.
		builder.append("&receivableAmount=").append(receivableAmount);
		builder.append("&currency=").append(currency);
		builder.append("&countryCode=").append(countryCode);
		builder.append("&channelId=").append(channelId);
		builder.append("&oid=").append(oid);
		// Only seven fields are signed: cyUserId, productName and channelUseType are sent but not
		// covered. The key follows oid with no separator.
		return Utils.md5(builder.append(appKey).toString());
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("channelId",channelId));
		list.add(new BasicNameValuePair("countryCode", countryCode));
		list.add(new BasicNameValuePair("currency",currency));
		list.add(new BasicNameValuePair("appId",appId));
		list.add(new BasicNameValuePair("cyUserId",cyUserId));
		list.add(new BasicNameValuePair("receivableAmount",""+receivableAmount));
		list.add(new BasicNameValuePair("cyOrderId",cyOrderId));
		list.add(new BasicNameValuePair("productName",productName));
		list.add(new BasicNameValuePair("oid",oid));
		list.add(new BasicNameValuePair("sign",sign));
		list.add(new BasicNameValuePair("channelUseType",channelUseType));
		list.add(new BasicNameValuePair("language",Utils.getLanguage()));
		return list;
	}

	@Override
	public String getBaseUrl() {
		return null;
	}
}
