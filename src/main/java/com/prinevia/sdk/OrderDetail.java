/*
 * Holds one order or payment-channel record as plain mutable state, filled through setters and
 * read back through getters. After the ordinary getters, a block of alias getters reads the same
 * fields under other names, so one stored value can appear through several accessors; setRemark,
 * for example, feeds both getChannelCode and getChannelParam. The paid flag is kept as an int and
 * exposed as a boolean. PricePoint items build up in a list through addItem. Apart from isPaid,
 * nothing is checked or derived, so every getter returns exactly what the last setter stored.
 */
package com.prinevia.sdk;

import com.prinevia.sdk.ChargePriceList.PricePoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderDetail implements Serializable{

	private String orderId;
	private String appId;
	private String remark; //备注
	private String subject;//主题
	private int payType;
	private String body;
	private int status;
	private String extra;
	private String signature;
	private String callbackUrl;
	private String clientIp;
	private String deviceId;
	private String currency;

	private String channelCode;
	private String channelName;
	private String tradeNo;
	private double amount;
	private int count;
	private String productId;
	private String productType;
	
	private String productDesc;
	private String productUrl;
	
	private int payStatus;
	private int refundStatus;
	private int errorCode;
	
	/**
	 * Stored as an int rather than a boolean; isPaid counts only 1 as paid, so the default 0 reads
	 * as unpaid.
	 */
	private int paid = 0;
	private int retryCount;
	
	private String token;
	private String memo;

	/**
	 * Created with the object, so addItem never meets a null list; entries keep insertion order
	 * and duplicates are kept.
	 */
	private List<PricePoint> items = new ArrayList<PricePoint>();
	public String getOrderId() {
		return orderId;
	}


	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}


	public String getAppId() {
		return appId;
	}


	public void setAppId(String appId) {
		this.appId = appId;
	}


	public void setRemark(String remark) {
		this.remark = remark;
	}


	public String getSubject() {
		return subject;
	}


	public void setSubject(String subject) {
		this.subject = subject;
	}


	public int getPayType() {
		return payType;
	}


	public void setPayType(int payType) {
		this.payType = payType;
	}


	public String getBody() {
		return body;
	}


	public void setBody(String body) {
		this.body = body;
	}


	public void setStatus(int status) {
		this.status = status;
	}


	public String getExtra() {
		return extra;
	}


	public void setExtra(String extra) {
		this.extra = extra;
	}


	public void setSignature(String signature) {
		this.signature = signature;
	}


	public String getCallbackUrl() {
		return callbackUrl;
	}


	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}


	public String getClientIp() {
		return clientIp;
	}


	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}


	public String getDeviceId() {
		return deviceId;
	}


	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}


	public String getCurrency() {
		return currency;
	}


	public void setCurrency(String currency) {
		this.currency = currency;
	}



	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}


	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}


	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}


	public double getAmount() {
		return amount;
	}


	public void setAmount(double amount) {
		this.amount = amount;
	}


	public int getCount() {
		return count;
	}


	public void setCount(int count) {
		this.count = count;
	}


	public String getProductId() {
		return productId;
	}


	public void setProductId(String productId) {
		this.productId = productId;
	}


	public String getProductType() {
		return productType;
	}


	public void setProductType(String productType) {
		this.productType = productType;
	}


	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}


	public void setProductUrl(String productUrl) {
		this.productUrl = productUrl;
	}


	public int getPayStatus() {
		return payStatus;
	}


	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}


	public int getRefundStatus() {
		return refundStatus;
	}


	public void setRefundStatus(int refundStatus) {
		this.refundStatus = refundStatus;
	}


	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}





	/**
	 * Compares with 1 exactly: setPaid(1) gives true, while 0, 2 or -1 all give false.
	 */
	public boolean isPaid() {
		return paid == 1;
	}


	public void setPaid(int paid) {
		this.paid = paid;
	}


	public String getToken() {
		return token;
	}


	public void setToken(String token) {
		this.token = token;
	}


	public int getRetryCount() {
		return retryCount;
	}


	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	public void addItem(PricePoint item){
		items.add(item);
	}
	
	/**
	 * Returns the backing list itself, so adding to or clearing the result changes this order's
	 * items.
	 */
	public List<PricePoint> getItems(){
		return items;
	}
	
	public String getMemo() {
		return memo;
	}


	public void setMemo(String memo) {
		this.memo = memo;
	}

	// Aliases named after the JSON keys of the channel object; each returns the field that
	// ChargePriceTask.parseChannel fills from that key.

	/** JSON channelId. */
	public String getChannelId() {
		// Reads orderId, so setOrderId is the way to set this value.
		return orderId;
	}

	/** JSON channelType. */
	public String getChannelType() {
		return subject;
	}

	/** JSON channelName. */
	public String getChannelName() {
		return appId;
	}

	/** JSON channelKey. */
	public String getChannelCode() {
		return remark;
	}

	/** JSON channelKey. */
	public String getChannelParam() {
		// Returns remark, the same value as getChannelCode, so setRemark changes both together.
		return remark;
	}

	/** JSON pricePointId. */
	public String getPayId() {
		return body;
	}

	/** JSON logoUrl. */
	public String getIconUrl() {
		// Reads extra, which getExtra also returns.
		return extra;
	}

	/** JSON paymentUrl. */
	public String getPayUrl() {
		// Reads deviceId, which getDeviceId also returns.
		return deviceId;
	}

	/** JSON returnUrl. */
	public String getBackUrl() {
		// Reads productUrl, which has no getter of its own and is set only through setProductUrl.
		return productUrl;
	}

	/** JSON merchantId. */
	public String getMerchantId() {
		return productType;
	}

	/** JSON environment. */
	public int getEnvironment() {
		// Returns count, so the environment is whatever setCount stored, or 0 when it was never
		// set.
		return count;
	}

	/** JSON other. */
	public String getExtraJson() {
		return productId;
	}

	/** JSON other. */
	public String getExtraConfig() {
		return productId;
	}

	/** JSON other. */
	public String getRetryConfig() {
		// getExtraJson, getExtraConfig and this method all return productId, so they can never
		// differ from each other or from getProductId.
		return productId;
	}

	/** JSON channelMethod. */
	public int getPayMode() {
		// Returns payStatus, which getPayStatus also returns; 0 by default.
		return payStatus;
	}

	/** JSON checkType. */
	public int getDisplayMode() {
		// Returns retryCount, so setRetryCount also changes the display mode.
		return retryCount;
	}
}
