/*
 * Collects the values for one channel order and turns them into the URL and name-value list that
 * ChannelOrderTask hands to HttpClient.request.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChannelOrderRequest extends BaseRequest {

    private String secureCode;
    private String deviceId;
    private String serialId;
    private String channelId;

    @Override
    public String getBaseUrl() {
        // serverUrl comes from BaseRequest, and the fixed order path is appended to it unchanged.
        return serverUrl + "/api/order/channelOrder.htm";
    }

    public void setSecureCode(String secureCode) {
        this.secureCode = secureCode;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // Each call builds a fresh list in the same order, and the language is read from Utils at
        // that moment rather than stored on the request.
        List<NameValuePair> para = new ArrayList<NameValuePair>();
        para.add(new BasicNameValuePair("channelId", channelId));
        para.add(new BasicNameValuePair("serialId", serialId));
        para.add(new BasicNameValuePair("deviceId", deviceId));
        // The secure code is sent under the short parameter name "sc".
        para.add(new BasicNameValuePair("sc", secureCode));
        para.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return para;
    }
}
