/*
 * Request for the FAQ endpoint under the inherited host. Its only parameter is the current
 * language, so two instances built under the same language produce the same parameters.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FaqRequest extends BaseRequest {

    @Override
    public String getBaseUrl() {
        return host + "/api/virtualcoin/faq.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
