/*
 * Asks for the cards bound to a user. Two identifiers set by setters become the userId and token
 * parameters for host plus the list path, followed by the language.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lists the cards bound to a user, who is named by a token or by a user id. Both fields are added
 * even if their setter was never called.
 */
public class CardListRequest extends BaseRequest {

    private String userId;
    private String token;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/card/list.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // If neither setter was called, both pairs still go out with null values and only the
        // language carries a value.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
