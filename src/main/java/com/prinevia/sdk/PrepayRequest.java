/*
 * Collects the fields of a prepay call through setters and lists them, plus the current language,
 * as request parameters. The URL is the prepay path under serverUrl, a BaseRequest field, whereas
 * LoginRequest builds its URL on host.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the server for the number and text of the SMS that pays a prepay (79) channel.
 */
public class PrepayRequest extends BaseRequest {
    private String cyToken;
    /**
     * amount is a string and is sent exactly as the caller formatted it.
     */
    private String amount;
    private String channelCode;
    private String currency;
    private String phoneNum;
    private String mcc;
    private String mnc;

    public void setCyToken(String cyToken) {
        this.cyToken = cyToken;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    @Override
    public String getBaseUrl() {
        return serverUrl + "/api/order/prepay.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("cyToken", cyToken));
        list.add(new BasicNameValuePair("amount", amount));
        list.add(new BasicNameValuePair("channelCode", channelCode));
        list.add(new BasicNameValuePair("currency", currency));
        list.add(new BasicNameValuePair("phoneNum", phoneNum));
        // mcc and mnc go out as two separate parameters, each as given; unset ones are still added
        // with a null value.
        list.add(new BasicNameValuePair("mcc", mcc));
        list.add(new BasicNameValuePair("mnc", mnc));
        list.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return list;
    }
}
