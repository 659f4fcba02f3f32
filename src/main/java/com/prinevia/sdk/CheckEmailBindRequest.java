/*
 * Builds the query that asks the server whether a user has an email bound, using the
 * check-email-bind endpoint with the user id and the current language as parameters.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckEmailBindRequest extends BaseRequest {
    /**
     * Left null until setCyUserId is called, and read only when getHttpParams builds the list.
     */
    private String cyUserId;

    public void setCyUserId(String cyUserId) {
        this.cyUserId = cyUserId;
    }

    @Override
    public String getBaseUrl() {
        return serverUrl + "/api/user/checkEmailBind.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("cyUserId", cyUserId));
        list.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return list;
    }
}
