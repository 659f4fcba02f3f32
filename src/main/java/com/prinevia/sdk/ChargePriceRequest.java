/*
 * Query for the chargeprices endpoint, built from a country code, currency, version, an optional
 * phone number and a 'to' value. It also sends a fixed type of 'sdk' and the current language.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChargePriceRequest extends BaseRequest {

    private String countryCode;

    private String currency;

    private String channel;

    private String phoneNum;

    private String to;

    private String version;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/config/chargeprices.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // Pairs are appended in a fixed order: countryCode, currency, language, type, version, the
        // optional phoneNum, then to.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("countryCode", countryCode));
        params.add(new BasicNameValuePair("currency", currency));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        params.add(new BasicNameValuePair("type", "sdk"));
        params.add(new BasicNameValuePair("version", version));
        // phoneNum is sent only when it is non-empty, so a null or empty number leaves the key
        // out. Every other field, including an unset 'to', is always added, with a null value when
        // unset.
        if (!TextUtils.isEmpty(phoneNum)) {
            params.add(new BasicNameValuePair("phoneNum", phoneNum));
        }
        params.add(new BasicNameValuePair("to", to));
        return params;
    }
}
