/*
 * Request to the findPassword endpoint that sends a user id, an email and the current language.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FindPasswordRequest extends BaseRequest {

    private String cyUserId;

    private String email;

    public void setCyUserId(String cyUserId) {
        this.cyUserId = cyUserId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/user/findPassword.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // Both setter values are sent even if they were never set, as null values, always in the
        // order cyUserId, email, language.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cyUserId", cyUserId));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
