/*
 * Request for one trade's information from the querytradeinfo endpoint, keyed by a serial id and
 * sent with the current language.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TradeInfoRequest extends BaseRequest {

    private String serialId;

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/virtualcoin/querytradeinfo.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // serialId is added even when it is unset, as a null value, and always before the language
        // pair.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("serialId", serialId));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
