/*
 * Builds the card verification call: host plus the verify path, with cardInfo and the current
 * language as its only parameters.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks whether a card just paid with (its encrypted card info) can be bound.
 */
public class VerifyRequest extends BaseRequest {

    private String cardInfo;

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/card/verify.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // A fresh list is built on each call. cardInfo goes as set, which is null if setCardInfo
        // was never called, and the language is read anew each time.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cardInfo", cardInfo));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
