/*
 * Requests the card-binding token from host plus the token path. The class keeps no fields of its
 * own, and the language parameter is read anew on each getHttpParams call.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks for the token shown in the bind-card tip of the sign-up page. It has no parameter besides
 * the language.
 */
public class CardBindingTokenRequest extends BaseRequest {

    @Override
    public String getBaseUrl() {
        return host + "/api/card/bindingToken.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
