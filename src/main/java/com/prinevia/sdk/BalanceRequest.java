/*
 * Wallet balance query: the user id from either setter goes out as the single cyUserId parameter
 * on the balance path under the shared host.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks for a user's wallet balance.
 */
public class BalanceRequest extends BaseRequest {

    private String cyUserId;

    public void setCyUserId(String cyUserId) {
        this.cyUserId = cyUserId;
    }

    /**
     * Alias of setCyUserId; whichever setter runs last decides the value sent.
     */
    public void setUserId(String userId) {
        setCyUserId(userId);
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/virtualcoin/querybalance.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cyUserId", cyUserId));
        return params;
    }
}
