/*
 * Builds the request for the order query endpoint under serverUrl, carrying two ids, the app id,
 * an optional serial id and an MD5 signature. The caller computes the signature with buildSign and
 * stores it with setSign before getHttpParams runs, because the parameter list sends only the
 * stored sign.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderQueryParams extends BaseRequest {

	private String orderId;
	private String oid;
	private String appId;// 商户appId
	private String sign;
	private String serialId;

	public void setOrderId(String orderId) {

		this.oid = orderId;
	}

	/**
	 * 
	 * CP签名算法：需要使用你的应用key ｛参数｝ appKey
	 */
	public String buildSign(String appKey) {
		StringBuilder builder = new StringBuilder();
		builder.append("orderId=").append(orderId);
		builder.append("&oid=").append(oid);
		// The key is appended with no separator, so orderId A, oid B and key k hash
		// "orderId=A&oid=Bk"; a null id is written as the text null.
		return Utils.md5(builder.append(appKey).toString());
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public String getBaseUrl() {
		return serverUrl + "/api/order/query.htm";
	}

	public void setOid(String orderId) {
		this.orderId = orderId;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	/** The same as setOid: the CY order id, sent as "orderId". */
	public void setCyOrderId(String cyOrderId) {
		setOid(cyOrderId);
	}

	/** The same as setOrderId: the operate id, sent as "oid". */
	public void setOperateId(String operateId) {
		setOrderId(operateId);
	}

	/** The same as setSerialId. */
	public void setSerialNumber(String serialNumber) {
		setSerialId(serialNumber);
	}

	/** The same as buildSign. */
	public String generateSign(String appKey) {
		return buildSign(appKey);
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("orderId", orderId));
		list.add(new BasicNameValuePair("appId", appId));
		list.add(new BasicNameValuePair("oid", oid));
		list.add(new BasicNameValuePair("sign", sign));
		// TextUtils.isEmpty is true for both null and "", so either one leaves serialId out of the
		// request.
		if (!TextUtils.isEmpty(serialId)){
			list.add(new BasicNameValuePair("serialId", serialId));
		}
		// Language is read when the list is built and is not part of the signature.
		list.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return list;
	}

	@Override
	public String toUrl() {
		return super.toUrl();
	}
}
