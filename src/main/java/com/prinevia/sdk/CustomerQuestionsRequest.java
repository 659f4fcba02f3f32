/*
 * Request for the customerallquesbyid endpoint that sends a user id, a user type and the current
 * language. Both values come only from their setters and stay null until they are set.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomerQuestionsRequest extends BaseRequest {

    private String cyUserId;
    private String userType;

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setCyUserId(String cyUserId) {
        this.cyUserId = cyUserId;
    }

    @Override
    public String getBaseUrl() {

        return host + "/api/virtualcoin/customerallquesbyid.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // Keys are added in a fixed order (cyUserId, userType, language), with no check for
        // missing values.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cyUserId", cyUserId));
        params.add(new BasicNameValuePair("userType", userType));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
