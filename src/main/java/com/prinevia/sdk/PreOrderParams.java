/*
 * Builds the pre-order request sent to the preorder endpoint under serverUrl, covering the order,
 * the device, timing and an optional token charge. buildSign hashes six fields plus the app key.
 * Its result must be stored with setSign before getHttpParams runs, because that method sends the
 * stored value. Both methods read the oid from EventTracker when called, so the tracker's oid has
 * to stay the same between the two calls for the signature to match. Token fields are sent only
 * when chargeType is 1.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PreOrderParams extends BaseRequest{

	private String version;
	/**
	 * Starts as an empty string, so the cpUserId parameter is sent empty rather than null when it
	 * was never set.
	 */
	private String cpUserId = "";
	private String appId;
	private int deviceType;
	private String countryCode;
	private String currency;
	private String cpOrderId;
	private double receivableAmount;
	private int partPay;
	private String productName;
	private String deviceDetail;
	private String cpOrderTime;
	private String clientOrderTime;
	private String extraInfo;
	private String productDetail;
	private int isCpDeal;
	private String to ;
	private String sign;
	private String sdkVersion;
	private String timeZone;
	/**
	 * 0 by default; only the value 1 adds the four token parameters in getHttpParams.
	 */
	private int chargeType = 0;
	private int cyToken;
	private int isCard;
	private int cytokenSetId;

	private String phoneNum;

	public void setChargeType(int chargeType) {
		this.chargeType = chargeType;
	}
	public void setCyToken(int cyToken) {
		this.cyToken = cyToken;
	}
	public void setIsCard(int isCard) {
		this.isCard = isCard;
	}
	public void setCytokenSetId(int cytokenSetId) {
		this.cytokenSetId = cytokenSetId;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	@Override
	public String getBaseUrl() {
		return serverUrl+"/api/order/preorder.htm";
	}
	public void setCpUserId(String cpUserId) {
		this.cpUserId = cpUserId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}
	public void setReceivableAmount(double receivableAmount) {
		this.receivableAmount = receivableAmount;
	}
	public void setPartPay(int partPay) {
		this.partPay = partPay;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public void setDeviceDetail(String deviceDetail) {
		this.deviceDetail = deviceDetail;
	}
	public void setCpOrderTime(String cpOrderTime) {
		this.cpOrderTime = cpOrderTime;
	}
	public void setClientOrderTime(String clientOrderTime) {
		this.clientOrderTime = clientOrderTime;
	}
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setProductDetail(String productDetail) {
		this.productDetail = productDetail;
	}

	public void setIsCpDeal(int isCpDeal) {
		this.isCpDeal = isCpDeal;
	}

	public void setTo(String to) {
		this.to = to;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * format string: appId={appId}&cpOrderId={cpOrderId}&receivableAmount={
	 * receivableAmount}&currency={currency}&countryCode={countryCode}
	 * &oid={oid} + appKey, MD5 hashed
	 */
	public String buildSign(String appKey) {
		StringBuffer sb = new StringBuffer();
		sb.append("appId=").append(appId);
		sb.append("&cpOrderId=").append(cpOrderId);
		sb.append("&receivableAmount=").append(receivableAmount);
		sb.append("&currency=").append(currency);
		sb.append("&countryCode=").append(countryCode);
		// Read at call time rather than stored, unlike PayRequest, which keeps its own copy.
		sb.append("&oid=").append(EventTracker.getInstance().oid);
		// The key follows the oid with no separator. With appId a, cpOrderId c, amount 6.0,
		// currency USD, countryCode US and oid o, the hashed text is
		// "appId=a&cpOrderId=c&receivableAmount=6.0&currency=USD&countryCode=US&oid=o" plus the
		// key.
		sb.append(appKey);
		return Utils.md5(sb.toString());
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("cpUserId", cpUserId));
		list.add(new BasicNameValuePair("appId",appId));
		list.add(new BasicNameValuePair("countryCode", countryCode));
		list.add(new BasicNameValuePair("currency", currency));
		// Int fields are sent as decimal text, so an unset deviceType goes out as "0"; the amount
		// uses the same double format as the signature.
		list.add(new BasicNameValuePair("deviceType", deviceType+""));
		list.add(new BasicNameValuePair("cpOrderId", cpOrderId));
		list.add(new BasicNameValuePair("receivableAmount",receivableAmount+""));
		list.add(new BasicNameValuePair("partPay", partPay+""));
		list.add(new BasicNameValuePair("productName", productName));
		list.add(new BasicNameValuePair("deviceDetail", deviceDetail));
		list.add(new BasicNameValuePair("cpOrderTime", cpOrderTime));
		list.add(new BasicNameValuePair("clientOrderTime", clientOrderTime));
		list.add(new BasicNameValuePair("language", Utils.getLanguage()));
		list.add(new BasicNameValuePair("productDetail", productDetail));
		list.add(new BasicNameValuePair("isCpDeal", isCpDeal+""));
		list.add(new BasicNameValuePair("to", to));
		// Read again here, so it matches the signature only if EventTracker's oid has not changed
		// since buildSign ran.
		list.add(new BasicNameValuePair("oid", EventTracker.getInstance().oid));
		list.add(new BasicNameValuePair("sign", sign));
		list.add(new BasicNameValuePair("version", version));
		list.add(new BasicNameValuePair("sdkVersion", sdkVersion));
		list.add(new BasicNameValuePair("timeZone", timeZone));
		if (!TextUtils.isEmpty(phoneNum)){ //只有次字段不为空的时候 才会上报
			list.add(new BasicNameValuePair("phoneNum", phoneNum));
		}
		// chargeType itself is added only inside this branch, so when it is present it is always
		// "1"; the other three go out as 0 if their setters were never called.
		if (chargeType == 1){
			list.add(new BasicNameValuePair("cyToken", String.valueOf(cyToken)));
			list.add(new BasicNameValuePair("chargeType", String.valueOf(chargeType)));
			list.add(new BasicNameValuePair("isCard", String.valueOf(isCard)));
			list.add(new BasicNameValuePair("cytokenSetId", String.valueOf(cytokenSetId)));
		}
		return list;
	}
}
