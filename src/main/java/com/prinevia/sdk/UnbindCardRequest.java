/*
 * Builds the card unbind call. Three setters fill the fields, getBaseUrl appends the unbind path
 * to host, and getHttpParams lists the fields together with the current language.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Unbinds one card (cardNo is the card's id) from the user named by the token. The password is
 * encrypted by the caller.
 */
public class UnbindCardRequest extends BaseRequest {

    private String token;
    private String cardNo;
    private String password;

    public void setToken(String token) {
        this.token = token;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/card/unbind.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // A new list is built on every call, in a fixed order: token, cardNo, password, language.
        // A field that was never set is still added, with a null value, and the password goes
        // exactly as set.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("cardNo", cardNo));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
